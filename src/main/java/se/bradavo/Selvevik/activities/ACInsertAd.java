/*
 * Runs the form for inserting an ad, or for editing or renewing one when an editAd extra is given.
 * Form values collect in the shared map ACReferences.getHashMap(parameterType): checkFields copies
 * the text fields, and onActivityResult folds in what the region, category and picture choosers
 * return. createNewInsertAdParameters fetches the parameter list on a background thread, and
 * fetchInsertAdParamsHandler draws it into the middle list. Pictures live in buttonArray, index 0
 * being the main one, with their ids under image_id0, image_id1 and so on in the nested
 * extra_image_hash map. Continue validates the map, then opens the confirmation view or, when
 * editing, sends the edit action itself.
 */
package se.bradavo.Selvevik.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import se.bradavo.Selvevik.adapters.ACInsertAdParametersAdapter;
import se.bradavo.Selvevik.application.SelvevikApplication;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.datasets.ACCategory;
import se.bradavo.SelvevikCore.datasets.ACCategoryGroup;
import se.bradavo.SelvevikCore.datasets.ACEditAd;
import se.bradavo.SelvevikCore.datasets.ACRegion;
import se.bradavo.SelvevikCore.datasets.ACSubcategory;
import se.bradavo.SelvevikCore.parameters.ACAdParameter;
import se.bradavo.SelvevikCore.parameters.ACParameter;
import se.bradavo.SelvevikCore.parameters.ACParameterValue;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SelvevikCore.sifo.ACTNSSIFOHelper;
import se.bradavo.SelvevikCore.utils.ACUtils;
import se.bradavo.SCMV.R;
import se.selvevik.Selvevik.utilities.BLXITIUtil;

/**
 * Displays options for inserting a new ad
 *
 */
public class ACInsertAd extends Activity {
	/**
	 * Preference file name
	 */
	public static final String PREFS_NAME = "selvevik";
	Context context;

	/**
	 * SharedPreferences editor
	 */
	SharedPreferences.Editor editor;

	/**
	 * Constant for retrieving the correct choice of region
	 */
	public static final int REGION = 1;

	/**
	 * Constant for retrieving the correct choice of category
	 */
	public static final int CATEGORY = 2;

	/**
	 * Constant for obtaining the uniqueId of a chosen image
	 */
	public static final int IMAGE = 3;

	/**
	 * Constant for sending the insert ad parameters forward
	 */
	public static final int INSERT = 4;

	/**
	 * Constant for adding an extra image to the ad
	 */
	public static final int EXTRA_IMAGE = 5;

	/**
	 * Constant for change of image
	 */
	public static final int CHANGE_IMAGE = 6;

	/**
	 * Constant for completing a published ad
	 */
	public static final int INSERT_COMPLETE = 100;

	/**
	 * Token for inserting an ad
	 */
	public static final String ACTION_INSERT_AD = "insert_ad";

	/**
	 * Token for editing an ad
	 */
	public static final String ACTION_EDIT_AD = "edit_ad";

	/**
	 * Token for renewing an ad
	 */
	public static final String ACTION_RENEW_AD = "renew_ad";

	/**
	 * Token for uploading an image
	 */
	public static final String ACTION_UPLOAD_IMAGE = "upload_image";

	/**
	 * Token for validating an ad
	 */
	public static final String ACTION_VALIDATE_AD = "validate_ad";

	/**
	 * AD object that is used when editing an ad
	 */
	ACEditAd editAd;

	/**
	 * String representation of an action 
	 */
	String action;

	/**
	 * Catch incoming sifo messages
	 */
	ACTNSSIFOHelper acTNSSIFOHelper;

	/**
	 * Contains general references 
	 */
	ACReferences ref;

	/**
	 * Contains all parameter data for the current ad
	 */
	ArrayList<ACParameter> parameters = new ArrayList<ACParameter>();

	/**
	 * Takes GUI data and binds it to different views by using custom adapters
	 */
	public ACInsertAdParametersAdapter acInsertAdParameterAdapter;

	/**
	 * Name field
	 */
	EditText name;

	/**
	 * Email field
	 */
	EditText email;

	/**
	 * Phone number field
	 */
	EditText phone;

	/**
	 * Set if the phone number should be hidden
	 */
	CheckBox hidePhone;

	/**
	 * Set if the user wants to number to be usable on whatsapp
	 */
	private CheckBox mUseWhatsappCheckBox;

	/**
	 * Set the region and area
	 */
	Button regionButton;

	/**
	 * Zipcode
	 */
	public EditText zipcode;

	/**
	 * Title of the zipcode field
	 */
	public TextView zipcodeTitle;

	/**
	 * Password field, for editing an ad
	 */
	String passwd;

	/**
	 * Set the category
	 */
	Button categoryAndTypeButton;

	/**
	 * The parameter set this form works on
	 */
	private ACReferences.ParameterType parameterType = ACReferences.ParameterType.INSERT_AD_PARAMETER_VALUES;

	/**
	 * True until the form page tag has been sent for a new ad
	 */
	private boolean newAdStarted = true;

	/**
	 * Upload the ad
	 */
	Button continueButton;

	/**
	 * Upload an image
	 */
	Button imageButton;

	/**
	 * Button that remains when you upload an image
	 */
	Button imageButtonHolder;

	/**
	 * Filled by the image loader thread in onStart. The key is the position of the URL in
	 * editAd.getImages() and the value is the text after its last slash. Positions whose URL is
	 * empty, ends in a slash or gives no bitmap are left out, so the keys can have gaps.
	 */
	HashMap<Integer, String> imageIdMap;
	/**
	 * Gets the same keys as imageIdMap at the same moment, each holding the picture scaled to 80
	 * by 60 dp; imageHandler pairs the two maps to rebuild the picture buttons.
	 */
	HashMap<Integer, Bitmap> imageBitmapMap;
	/**
	 * Picture buttons in display order. Index 0 is imageButtonHolder, the main picture, and an
	 * index i of 1 or more is an extra picture shown in extraImageTable at the cell
	 * buttonToRowConverter(i) gives. A button's index matches its image_id key in
	 * extra_image_hash, and removals shift both together.
	 */
	ArrayList<Button> buttonArray;

	/**
	 * layout for the parmeters
	 */
	LinearLayout parameterMiddleList;

	/**
	 * The id of the uploaded image
	 */
	String image_id;

	/**
	 * The holder for keeping the id of the previous uploaded image
	 */
	String old_image_id = "";

	/**
	 * Container for optinal images;
	 */
	TableLayout extraImageTable;

	/**
	 * If we have more than the first imago to show
	 */
	TextView extraImageInfoView;

	/**
	 * Upload an extra image
	 */
	Button addExtraImageButton;

	/**
	 * Main Scrollview
	 */
	public ScrollView mainScrollView;

	/**
	 * Progress dialog holder
	 */
	ProgressDialog progressDialog;

	/**
	 * True until the images of the edited ad have been loaded
	 */
	boolean firstStart = true;

	/**
	 * ACSettings
	 */
	ACSettings acSettings;

	/**
	 * int to hold the index for the last clicked button
	 */
	int lastClickedButton = 0;

	/**
	 * View that takes the focus away from the input fields
	 */
	public EditText focus_fix;

	/**
	 * Is set by the extra image price info
	 */
	public int extraImgPriceInfo = 0;

	/**
	 * Is set by the maximum number of allowed extra images
	 */
	public int numOfAllowedExtraImg = 0;

	/**
	 * Keeps track of the current scroll state when updating parameters
	 */
	public int scrollXState = 0;

	/**
	 * Keeps track of the current scroll state when updating parameters
	 */
	public int scrollYState = 0;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, so this comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// A plain new ad may arrive without extras; an edit brings editAd, action and passwd, plus
		// parameterType and editing when set.
		Bundle bundle = getIntent().getExtras();

		if(bundle != null) {
			editAd = (ACEditAd)bundle.getSerializable("editAd");
			action = bundle.getString("action");
			passwd = bundle.getString("passwd");
			if (bundle.getString("parameterType") != null) {
				// valueOf throws IllegalArgumentException for a name outside the enum, so the
				// extra must be an exact constant name such as name() produces.
				parameterType = ACReferences.ParameterType.valueOf(bundle.getString("parameterType"));
			}
			String editing = bundle.getString("editing");
			if(editing != null) {
				// Only the two known editing values send a form page tag here; a new ad sends its
				// tag on the first category click instead.
				if (editing.compareTo("editAd") == 0)
					xitiTag("edit_ad.form");
				else if (editing.compareTo("renewAd") == 0)
					xitiTag("renew_ad.form");
			}
		}

		ACSelvevikConnection.getACSelvevikConnection(this);
		acTNSSIFOHelper = ACTNSSIFOHelper.getACTNSSIFOHelper();
		context = this;
		setContentView(R.layout.insert_ad_main);
		// Keeps the soft keyboard closed when the form first appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Created before anything that adds picture buttons; disableVitalButtonsWhileLoading walks
		// it during the first parameter fetch below.
		buttonArray = new ArrayList<Button>();

		ref = ACReferences.getACReferences();
		acSettings = ACSettings.getACSettings(this);

		this.mainScrollView = (ScrollView) this.findViewById(R.id.insert_ad_main_scroll_view);

		// Instantiate adapter
		acInsertAdParameterAdapter = new ACInsertAdParametersAdapter(this, this.parameterType);

		// Where to put the views on the insert ad page
		LinearLayout parameterTopList = (LinearLayout)this.findViewById(R.id.insert_ad_parameter_top_list);
		View header = View.inflate(this, R.layout.insert_ad_header, null);
		parameterTopList.addView(header);

		// Where to put the views on the insert ad page
		LinearLayout parameterBottomList = (LinearLayout)this.findViewById(R.id.insert_ad_parameter_bottom_list);
		View footer = View.inflate(this, R.layout.insert_ad_footer, null);
		parameterBottomList.addView(footer);

		// Set the middle list
		this.parameterMiddleList = (LinearLayout)this.findViewById(R.id.insert_ad_parameter_middle_list);

		TextView priceInfo = (TextView)this.findViewById(R.id.insert_ad_price_title);
		// SITE_NAME fills the placeholder in the price info string.
		priceInfo.setText(getString(R.string.insert_ad_info_text, BLEnvironment.SITE_NAME));

		// Set the preferences for some of the data
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// One editor is shared by every focus and check listener below, and each of them commits
		// right after its put.
		this.editor = settings.edit();

		// Set name field
		this.name = (EditText)this.findViewById(R.id.insert_ad_personal_information_name_text);
		// The contact fields start from the values the focus listeners saved earlier; in edit mode
		// the ad's own values overwrite them further down.
		this.name.setText(settings.getString("user_name", ""));
		this.name.setOnFocusChangeListener(this.nameOnFocusChangeListener);

		// Set email field
		this.email = (EditText)this.findViewById(R.id.insert_ad_personal_information_email_text);
		this.email.setText(settings.getString("user_email", ""));
		this.email.setOnFocusChangeListener(this.emailOnFocusChangeListener);

		// Set phone number
		this.phone = (EditText)this.findViewById(R.id.insert_ad_personal_information_phone_number_text);
		this.phone.setText(settings.getString("user_phone_number", ""));
		this.phone.setOnFocusChangeListener(this.phoneOnFocusChangeListener);

		// Set hide phone
		this.hidePhone = (CheckBox)this.findViewById(R.id.insert_ad_personal_information_hide_phone_number_check_box);
		this.hidePhone.setChecked(settings.getBoolean("user_hide_phonenumber", false));
		// Attached only after the saved value is restored, so that restore writes nothing back.
		// The edit-mode setChecked further down does fire it and stores the ad's setting in the
		// preferences.
		this.hidePhone.setOnCheckedChangeListener(this.hidePhoneOnCheckedChangeListener);

		// Take care of region
		this.regionButton = (Button)this.findViewById(R.id.insert_ad_location_region_button);
		this.regionButton.setOnClickListener(this.regionButtonListener);

		// Set zipcode
		this.zipcodeTitle = (TextView)this.findViewById(R.id.insert_ad_location_zipcode_title); 
		this.zipcode = (EditText)this.findViewById(R.id.insert_ad_location_zipcode_text);
		this.zipcode.setOnFocusChangeListener(this.zipcodeOnFocusChangeListener);

		// focus_fix is where the click listeners move focus, so the focused text field loses focus
		// and its listener saves it before a chooser opens or the form is sent.
		this.focus_fix = (EditText)this.findViewById(R.id.focus_fix); 

		// Take care of category
		this.categoryAndTypeButton = (Button)this.findViewById(R.id.insert_ad_ad_information_category_and_type_button);
		this.categoryAndTypeButton.setOnClickListener(this.categoryAndTypeButtonListener);

		// Take care of images
		this.imageButton     = (Button)this.findViewById(R.id.insert_ad_picture_add_picture_button);
		this.imageButton.setOnClickListener(this.imageButtonListener);
		this.imageButtonHolder     = (Button)this.findViewById(R.id.insert_ad_picture_add_picture_image_holder);
		// Until a main picture is shown, the holder uses the remove listener; the IMAGE result and
		// addEditAdImageButton switch it to changeImageButtonListener.
		this.imageButtonHolder.setOnClickListener(this.removeExtraImageButtonListener);

		// Take care of continuation
		this.continueButton = (Button)this.findViewById(R.id.insert_ad_continue_button);
		this.continueButton.setOnClickListener(this.continueButtonListener);

		// Take care of extra image
		this.addExtraImageButton = (Button)this.findViewById(R.id.insert_ad_picture_add_extra_picture_button);
		this.addExtraImageButton.setOnClickListener(this.addExtraImageButtonListener);

		// Set up extra images table
		this.extraImageTable = (TableLayout)this.findViewById(R.id.insert_ad_picture_table);
		this.extraImageInfoView = (TextView)this.findViewById(R.id.insert_ad_extra_picture_info_textview);
		// numOfAllowedExtraImg is still 0 at this point; enableVitalButtonsWhileNotLoading
		// rewrites this text once the fetch has set the real limit.
		this.extraImageInfoView.setText(getString(R.string.insert_ad_picture_extra_picture_info, this.numOfAllowedExtraImg));

		// Set up usewhatsapp checkbox
		mUseWhatsappCheckBox = (CheckBox)this.findViewById(R.id.insert_ad_usewhatsapp_checkbox);

		// If we want to edit an ad
		if(editAd != null) {
			// Runs before the fetch so the ad's category, region and zipcode are already in the
			// shared map, which the fetch thread passes to the extra image limit and price calls.
			this.prepareForEditAd();
			this.createNewInsertAdParameters(false, false);

			// The ad's values replace the saved preferences only when they are present and
			// non-empty.
			if(editAd.getName() != null && !editAd.getName().equals("")) {
				this.name.setText(editAd.getName());
			}
			if(editAd.getEmail() != null && !editAd.getEmail().equals("")) {
				this.email.setText(editAd.getEmail());
			}
			if(editAd.getPhone() != null && !editAd.getPhone().equals("")) {
				this.phone.setText(editAd.getPhone());
			}
			if(editAd.getPhoneHidden() != null && !editAd.getPhoneHidden().equals("")) {
				// phone_hidden is a numeric string: 0 leaves the box unchecked, any other number
				// checks it, and a non-numeric value throws NumberFormatException.
				this.hidePhone.setChecked(Integer.valueOf(editAd.getPhoneHidden()).intValue() == 0 ? false : true);
			}

			// ArrayList of the fields that can't be edited
			if(editAd.getNotEditable() != null) {
				// Each listed name locks its control. Names not matched here, such as type, are
				// handled in fetchInsertAdParamsHandler once the parameter views exist.
				ArrayList<String> notEditableArrayList = editAd.getNotEditable();
				for(int i = 0; i < notEditableArrayList.size(); i++) {
					String notEditable = notEditableArrayList.get(i);
					if(notEditable.equals("category")) {
						this.categoryAndTypeButton.setEnabled(false);
					}
					else if(notEditable.equals("name")) {
						this.name.setEnabled(false);
					}
					else if(notEditable.equals("email")) {
						this.email.setEnabled(false);
					}
					else if(notEditable.equals("phone")) {
						this.phone.setEnabled(false);
					}
					else if(notEditable.equals("phone_hidden")) {
						this.hidePhone.setEnabled(false);
					}
					else if(notEditable.equals("region")) {
						this.regionButton.setEnabled(false);
					}
				}
			}
		}
		else {
			// A new ad fetches with extraHardReset true, the edit branch above with both flags
			// false.
			this.createNewInsertAdParameters(true, false); 
		}
		// Empties any extra_image_hash left in the shared map by an earlier form. onCreate runs
		// before onStart, so in edit mode the loaded images are stored after this clear.
		clearExtraImageIds();
	}

	/**
	 * Prepare sending xiti tag
	 * @param page_name
	 */
	private void xitiTag(String page_name) 
	{
		// Page type and language are set on the BLXITIUtil object just before each send, so every
		// tag from this form goes out as others, with BLEnvironment.LANG, under ACTION_INSERT_AD.
		BLXITIUtil.xitiUtil(this).setPageType("others");

		BLXITIUtil.xitiUtil(this).setLanguage(BLEnvironment.LANG);

		BLXITIUtil.xitiUtil(this).sendTag(ACTION_INSERT_AD, page_name);
	}

	/**
	 * The spinner cannot be cancelled, so it stays until imageHandler dismisses it through the
	 * progressDialog field.
	 */
	private void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();		
	}

	/**
	 * Prepare hash, region hashs and Category for editing an ad
	 */
	private void prepareForEditAd() {
		// A null or empty id is skipped, so a partly filled ad leaves the matching map keys and
		// names untouched.
		if(editAd.getCategoryId() != null && !editAd.getCategoryId().equals("")) {
			String categoryId = editAd.getCategoryId();
			this.setCategoryNameFromId(categoryId);
		}

		// Picks the most specific complete set: a subarea needs an area and a region, and an area
		// needs a region. Missing parts go in as null, which never equals a non-null id in the
		// lookup.
		if(editAd.getSubarea() != null && !editAd.getSubarea().equals("") && editAd.getArea() != null && !editAd.getArea().equals("") && editAd.getRegion() != null && !editAd.getRegion().equals("")) {
			String subareaId = editAd.getSubarea();
			String areaId = editAd.getArea();
			String regionId = editAd.getRegion();
			this.setRegionAreaAndSubareaNameFromId(regionId, areaId, subareaId);
		}
		else if(editAd.getArea() != null && !editAd.getArea().equals("") && editAd.getRegion() != null && !editAd.getRegion().equals("")) {
			String areaId = editAd.getArea();
			String regionId = editAd.getRegion();
			this.setRegionAreaAndSubareaNameFromId(regionId, areaId, null);
		}
		else if(editAd.getRegion() != null && !editAd.getRegion().equals("")) {
			String regionId = editAd.getRegion();
			this.setRegionAreaAndSubareaNameFromId(regionId, null, null);
		}

		// The zipcode comes from the shared map rather than from editAd, and only a non-empty
		// value is shown.
		if(ACReferences.getHashMap(this.parameterType).containsKey("zipcode") && !ACReferences.getHashMap(this.parameterType).get("zipcode").equals("")) {
			this.zipcode.setText((String) ACReferences.getHashMap(this.parameterType).get("zipcode"));	
		}
	}

	/**
	 * After retrieved the ad data we convert the id's to data for the estimate call to work
	 * @param categoryId
	 */
	public void setCategoryNameFromId(String categoryId) {
		// Get category tree
		ArrayList<ACCategoryGroup> categoryGroups = ((ACSettings.getACSettings(this)).getCategoriesDataSet()).getCategoryGroups();

		// Searches groups, then each group's categories, then their subcategories, stopping at the
		// first id match that has a name; a match with a null name is passed over. For a
		// subcategory match under category C of group G, the map gets category_group G, category
		// C, the subcategory id and the subcategory's name as category_name.
		for(int i = 0; i < categoryGroups.size(); i++) {
			if(categoryGroups.get(i).getId() != null && categoryGroups.get(i).getId().equals(categoryId)) {
				if(categoryGroups.get(i).getName() != null) {
					ACReferences.getHashMap(this.parameterType).put("category_group", categoryGroups.get(i).getId());
					ACReferences.getHashMap(this.parameterType).put("category_name", categoryGroups.get(i).getName());
					// break leaves the outer loop, so a group match sets only category_group and
					// category_name. onWindowFocusChanged then keeps the default category text,
					// because neither category nor subcategory is set.
					break;
				}
			}

			ArrayList<ACCategory> categories = categoryGroups.get(i).getCategories();

			for(int j = 0; j < categories.size(); j++) {
				if(categories.get(j).getId() != null && categories.get(j).getId().equals(categoryId)) {
					if(categories.get(j).getName() != null) {
						ACReferences.getHashMap(this.parameterType).put("category_group", categoryGroups.get(i).getId());
						ACReferences.getHashMap(this.parameterType).put("category", categories.get(j).getId());
						ACReferences.getHashMap(this.parameterType).put("category_name", categories.get(j).getName());
						return;
					}
				}

				ArrayList<ACSubcategory> subCategories = categories.get(j).getSubcategories();

				for(int k = 0; k < subCategories.size(); k++) {
					if(subCategories.get(k).getId() != null && subCategories.get(k).getId().equals(categoryId)) {
						if(subCategories.get(k).getName() != null) {
							ACReferences.getHashMap(this.parameterType).put("category_group", categoryGroups.get(i).getId());
							ACReferences.getHashMap(this.parameterType).put("category", categories.get(j).getId());
							ACReferences.getHashMap(this.parameterType).put("subcategory", subCategories.get(k).getId());
							ACReferences.getHashMap(this.parameterType).put("category_name", subCategories.get(k).getName());
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * After retrieved the ad data we convert the id's to real names for the estimate call to work
	 * @param areaId
	 * @param regionId 
	 */
	public void setRegionAreaAndSubareaNameFromId(String regionId, String areaId, String subareaId) {
		// The list is cloned so that dropping its first entry leaves the list held by ACSettings
		// unchanged. ArrayList.clone is shallow, so the region objects are shared. An empty list
		// makes remove(0) throw IndexOutOfBoundsException.
		ArrayList<ACRegion> regions = (ArrayList<ACRegion>)(this.acSettings.getRegionsDataSet()).getRegions().clone(); 
		// Remove first value (usually Nothing Selected)
		regions.remove(0);

		// Every region, municipality and subarea is scanned without stopping, and a later match
		// overwrites names set by an earlier one. A subarea match also sets its municipality and
		// region names, so the three stay consistent. Results go to ref, where
		// onWindowFocusChanged reads them for the region button.
		for(int i = 0; i < regions.size(); i++) {
			if(regions.get(i) != null) {
				if(regions.get(i).getId() != null && regions.get(i).getId().equals(regionId)) {
					if(regions.get(i).getName() != null) {
						ref.insert_ad_region_name = regions.get(i).getName();
					}
				}
				if(regions.get(i).getMunicipalities() != null) {
					for(int j = 0; j < regions.get(i).getMunicipalities().size(); j++) {
						if(regions.get(i).getMunicipalities().get(j) != null) {
							if(regions.get(i).getMunicipalities().get(j).getId() != null && regions.get(i).getMunicipalities().get(j).getId().equals(areaId)) {
								if(regions.get(i).getMunicipalities().get(j).getName() != null) {
									ref.insert_ad_region_name = regions.get(i).getName();
									ref.insert_ad_municipality_name = regions.get(i).getMunicipalities().get(j).getName();
								}
							}
							if(regions.get(i).getMunicipalities().get(j).getSubareas() != null) {
								for(int k = 0; k < regions.get(i).getMunicipalities().get(j).getSubareas().size(); k++) {
									if(regions.get(i).getMunicipalities().get(j).getSubareas().get(k) != null && regions.get(i).getMunicipalities().get(j).getSubareas().get(k).getId() != null && regions.get(i).getMunicipalities().get(j).getSubareas().get(k).getId().equals(subareaId)) {
										if(regions.get(i).getMunicipalities().get(j).getSubareas().get(k).getName() != null) {
											ref.insert_ad_region_name = regions.get(i).getName();
											ref.insert_ad_municipality_name = regions.get(i).getMunicipalities().get(j).getName();
											ref.insert_ad_subarea_name = regions.get(i).getMunicipalities().get(j).getSubareas().get(k).getName();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Load the images of the edited ad, only on the first start
		if((this.editAd != null) && this.firstStart) {
			// Both maps are recreated for this load; imageHandler reads them only after the thread
			// posts its message at the end of the loop.
			if(editAd.getImages() != null) {
				showProgressDialog(getString(R.string.edit_ad_progress_dialog_edit_ad_load_images_message));
				imageIdMap = new HashMap<Integer, String>();
				imageBitmapMap = new HashMap<Integer, Bitmap>();
				// The loader keeps its own reference, since onDestroy drops editAd while it may
				// still run.
				final ACEditAd loadingAd = editAd;
				Thread background = new Thread(new Runnable() {
					public void run() {
						Bitmap resizedBitmap;
						for(int i = 0; i < loadingAd.getImages().size(); i++) {
							String imageUrl = loadingAd.getImages().get(i);

							if(imageUrl == null || imageUrl.equals("")) {
								continue;
							}

							// The fetch is made with 100 by 100 passed to ACUtils, and the result
							// is then scaled to the 80 by 60 dp thumbnail size the picture buttons
							// use. A null result skips the position.
							Bitmap image = ACUtils.getResizedBitmapFromUrl(imageUrl, 100, 100);
							if(image == null) {
								// The image could not be fetched
								continue;
							}

							resizedBitmap = Bitmap.createScaledBitmap(image, convertDensityPixel(80), convertDensityPixel(60), false);
							String imageId = "";
							// The id is the text after the last slash, so for example
							// .../img/abc.jpg gives abc.jpg. A URL ending in a slash has nothing
							// after it and is skipped.
							if((imageUrl.lastIndexOf("/") + 1) < imageUrl.length()) {
								imageId = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length()); 
							}
							else {
								// The url has no image id after the last slash
								continue;
							}
							if(resizedBitmap != null) {
								// Keys are list positions, so a skipped image leaves a gap, for
								// example positions 0 and 2 with no 1.
								imageIdMap.put(Integer.valueOf(i), imageId);							
								imageBitmapMap.put(Integer.valueOf(i), resizedBitmap);
							}
						}
						// Exactly one message goes out after the whole loop, even when every image
						// failed, because the handler is also what dismisses the progress dialog.
						imageHandler.sendMessage(imageHandler.obtainMessage());
					}
				});
				background.start();
			}
			// Set whether or not the ad had images, so a later onStart never loads them again.
			firstStart = false;
		}

	}

	/**
	 * Runs on the main thread after the loader's single message and turns the loaded maps into
	 * picture buttons.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message message) {
			// Once the form is destroyed (editAd dropped) its window is gone: nothing is shown.
			if(editAd == null) {
				return;
			}
			// The two maps always receive the same keys together, so stepping their key iterators
			// side by side pairs each id with its bitmap. The first pair becomes the main picture,
			// and every later pair becomes an extra picture that takes its own free slot in
			// extra_image_hash.
			boolean isFirst = true;
			if(imageIdMap.size() > 0 && imageBitmapMap.size() > 0) {
				Iterator<Integer> imageIdIterator = imageIdMap.keySet().iterator();
				Iterator<Integer> imageBitmapIterator = imageBitmapMap.keySet().iterator();
				while(imageIdIterator.hasNext() && imageBitmapIterator.hasNext()) {
					int imageIdKey = imageIdIterator.next().intValue();
					int imageBitmapKey = imageBitmapIterator.next().intValue();
					if((imageIdKey >= 0) && (imageBitmapKey >= 0) && imageIdMap.get(Integer.valueOf(imageIdKey)) != null && imageBitmapMap.get(Integer.valueOf(imageBitmapKey)) != null) {
						if(isFirst) {
							addEditAdImageButton(imageIdMap.get(imageIdKey), imageBitmapMap.get(imageBitmapKey));
							isFirst = false;
						}	
						else {
							addEditAdExtraImageButton(imageIdMap.get(imageIdKey), imageBitmapMap.get(imageBitmapKey));
						}
					}
				}
			}
			// Dismissed even when nothing was loaded, since the dialog was shown before the thread
			// started.
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, including each return from a chooser activity, for the current
		// parameter set.
		this.acTNSSIFOHelper.sendInsertAdMessage(this.parameterType);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.editAd = null;
		this.action = null;
		this.passwd = null;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back on a new ad switches ACMain.tabHost to tab index 1 and keeps this activity; back
		// while editing finishes it. super.onKeyDown is not called for any key, and false is
		// returned for all of them.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(this.editAd == null) {
				ACMain.tabHost.setCurrentTab(1);
			}
			else {
				this.finish();
			}
		}
		return false;
	}

	/**
	 * Called before each parameter fetch, so no picture, category, continue or add-extra click
	 * runs while the list is rebuilt; enableVitalButtonsWhileNotLoading undoes it from the
	 * handler.
	 */
	public void disableVitalButtonsWhileLoading() {
		try{
			// A NullPointerException from this loop is printed, and the four fixed buttons below
			// are still disabled.
			for(Button button : buttonArray) {
				button.setEnabled(false);
			}
		}   
		catch(NullPointerException npe) {
			npe.printStackTrace();
		}
		this.addExtraImageButton.setEnabled(false);
		this.categoryAndTypeButton.setEnabled(false);
		this.continueButton.setEnabled(false);
		this.imageButton.setEnabled(false);
	}

	public void enableVitalButtonsWhileNotLoading() {
		this.extraImageInfoView.setText(getString(R.string.insert_ad_picture_extra_picture_info, this.numOfAllowedExtraImg));
		try{
			for(Button button : buttonArray) {
				button.setEnabled(true);
			}
		}   
		catch(NullPointerException npe) {
			npe.printStackTrace();
		}
		// The add-extra button is shown only when the limit is above 0, more extras are allowed
		// than the buttonArray size minus one, and a main picture exists. For example, a limit of
		// 3 with size 2 (main plus one extra) gives 3 > 1 and shows it; a size of 0 leaves it as
		// it was.
		if((this.numOfAllowedExtraImg > (this.buttonArray.size() - 1)) && (this.numOfAllowedExtraImg != 0)) {
			if(buttonArray.size() > 0) {
				this.addExtraImageButton.setEnabled(true);
				this.addExtraImageButton.setVisibility(View.VISIBLE);
				this.extraImageInfoView.setVisibility(View.VISIBLE);
			}
		}
		// Enabled here without condition; fetchInsertAdParamsHandler disables it again afterwards
		// when editAd lists category as not editable.
		this.categoryAndTypeButton.setEnabled(true);
		this.continueButton.setEnabled(true);
		this.imageButton.setEnabled(true);
	}

	/**
	 * Shows a loading row, then fetches the parameter list on a new thread and hands it to
	 * fetchInsertAdParamsHandler; both flags go unchanged to acSettings.insertAdParameter. New ads
	 * pass extraHardReset true, edits and category changes pass both false, and the resets after a
	 * finished ad pass hardReset true.
	 */
	public void createNewInsertAdParameters(boolean extraHardReset, boolean hardReset) {
		// The scroll position is saved before the list is emptied and restored by the handler
		// after the redraw, so a refetch keeps the user's place.
		scrollYState = mainScrollView.getScrollY();
		scrollXState = mainScrollView.getScrollX();
		
		this.disableVitalButtonsWhileLoading();

		if(this.acInsertAdParameterAdapter != null) {
			parameterMiddleList.removeAllViews();
			this.acInsertAdParameterAdapter.hasStableIds();
			this.acInsertAdParameterAdapter.removeParameters();
		}
		// A loading footer fills the middle list until the handler clears it and adds the
		// parameter rows.
		parameterMiddleList.addView(View.inflate(this, R.layout.ad_view_listview_load_footer, null));
		
		final Thread fetchInsertAdParamThread = new Thread(new Runnable() {
			public void run() {
				// Runs off the main thread. parameters, ref.allow_area and the two extra image
				// values are written here and read by fetchInsertAdParamsHandler after the message
				// arrives.
				parameters = acSettings.insertAdParameter(extraHardReset, hardReset, parameterType);
				ref.allow_area = 0;
				// Take care of Currency
				try {
					// Each allowed currency entry is split on commas into id and value, so an
					// entry a,b gives id a and value b. An entry without a comma throws inside the
					// try, and the empty catch then leaves the currency parameter out completely.
					ArrayList<String> currencies = BLEnvironment.get_settings_list("multicurrency.allowed_currencies");

					if(currencies.size() > 0) {
						// The currency parameter is built as a required spinner keyed currency and
						// is appended after all fetched parameters.
						ACParameter parCurrencies = new ACParameter(); 
						parCurrencies.setTitle(getString(R.string.insert_ad_currency_title));
						parCurrencies.setType(ACParameter.PARAMETER_TYPE_SPINNER);
						parCurrencies.setOptional(0);
						parCurrencies.setKey("currency");
						parCurrencies.setSuffix("");

						ArrayList<ACParameterValue> newParameterValues = new ArrayList<ACParameterValue>(currencies.size());

						for(int i = 0; i < currencies.size(); i++) {
							JSONObject one = new JSONObject();
							String[] oneCurrency = currencies.get(i).split(",");
							one.put("id", oneCurrency[0]);
							one.put("value", oneCurrency[1]);

							ACParameterValue parameterValue = new ACParameterValue(one, parCurrencies);
							newParameterValues.add(parameterValue);
						}

						parCurrencies.setValues(newParameterValues);
						parameters.add(parCurrencies);
					}			
				} catch (Exception e) { }

				for(int i = 0; i < parameters.size(); i++) {
					ACParameter parameter = parameters.get(i);
					// allow_area is 1 only when some fetched parameter has the key area; the reset
					// to 0 above keeps the value of an earlier fetch from lasting.
					if(parameter != null && parameter.getKey() != null && parameter.getKey().equals("area")) {
						ref.allow_area = 1;
						break;
					}
				}
				// The limit and price are read using the current map, so they follow the category
				// in place when this fetch started.
				numOfAllowedExtraImg = ACSelvevikConnection.fetchAdInsertionExtraImagesMax(ACReferences.getHashMap(parameterType));
				extraImgPriceInfo = ACSelvevikConnection.fetchAdInsertionExtraImagesPrice(ACReferences.getHashMap(parameterType));
				Message msg = new Message();
				// arg1 set to 1 is the only value the handler acts on.
				msg.arg1 = 1;
				fetchInsertAdParamsHandler.sendMessage(msg);
			}
		});
		if(!fetchInsertAdParamThread.isAlive()) {
			fetchInsertAdParamThread.start();
		}
	}

	/**
	 * Handler that shows the fetched insert ad parameters
	 */
	Handler fetchInsertAdParamsHandler = new Handler() {
	
		public void handleMessage(Message message) {
			if(message.arg1 == 1) {
				// Zipcode and use_whatsapp visibility follow static flags on ACReferences, read
				// again on every redraw.
				if(ACReferences.hasZipcode) {
					zipcode.setVisibility(View.VISIBLE);
					zipcodeTitle.setVisibility(View.VISIBLE);
				} else {
					zipcode.setVisibility(View.GONE);
					zipcodeTitle.setVisibility(View.GONE);
				}
				if(ACReferences.hasUseWhatsapp) {
					mUseWhatsappCheckBox.setVisibility(View.VISIBLE);
				} else {
					mUseWhatsappCheckBox.setVisibility(View.GONE);
				}
				// Clearing here drops the loading footer, and the adapter is emptied before the
				// new parameters go in, so rows are never doubled; one view per adapter row is
				// then appended in order.
				if (acInsertAdParameterAdapter != null) {
					parameterMiddleList.removeAllViews();
					acInsertAdParameterAdapter.hasStableIds();
					acInsertAdParameterAdapter.removeParameters();
				}
				acInsertAdParameterAdapter.addParameters(parameters);
				for (int i = 0; i < acInsertAdParameterAdapter.getCount(); i++) {
					parameterMiddleList.addView(acInsertAdParameterAdapter.getView(i, null, parameterMiddleList));
				}
				// The trim runs before the buttons are re-enabled, so a lower limit for the new
				// category removes surplus extra pictures first.
				extraImagesTrim();
				enableVitalButtonsWhileNotLoading();
				
				// Posted so the scroll happens after the new rows have been laid out.
				mainScrollView.post(new Runnable() {
				    public void run() {
				    	mainScrollView.scrollTo(scrollXState, scrollYState);
				    }
				});
				
				// Not-editable flags are applied again because enableVitalButtonsWhileNotLoading
				// has just enabled the category button. The type entry disables child 1 of the
				// first parameter row, which must be a LinearLayout.
				if (editAd != null && editAd.getNotEditable() != null) {
					ArrayList<String> notEditableArrayList = editAd.getNotEditable();
					for (int i = 0; i < notEditableArrayList.size(); i++) {
						String notEditable = notEditableArrayList.get(i);
						if (notEditable.equals("category")) {
							categoryAndTypeButton.setEnabled(false);
						}
						if (notEditable.equals("type")) {
							if (parameterMiddleList.getChildCount() > 0) {
								if (parameterMiddleList.getChildAt(0) != null) {
									if (((LinearLayout) parameterMiddleList.getChildAt(0)).getChildAt(1) != null) {
										((LinearLayout) parameterMiddleList.getChildAt(0)).getChildAt(1).setEnabled(false);
									}
								}
							}
						}
					}
				}
			}				
		}
			
	};

	/**
	 * Set Listener for name
	 */
	protected View.OnFocusChangeListener nameOnFocusChangeListener = 
		new View.OnFocusChangeListener() {
		// Name, email, phone and zipcode are each saved to the preferences when their field loses
		// focus; moving focus to focus_fix is what forces that loss before a chooser opens or the
		// form is sent.
		public void onFocusChange(View view, boolean hasFocus) {
			if(!hasFocus) {
				ACInsertAd.this.editor.putString("user_name", ACInsertAd.this.name.getText().toString());
				ACInsertAd.this.editor.commit();
				getCurrentFocus();
			}
			else {
				getCurrentFocus();
			}
		}
	};

	/**
	 * Set Listener for email field
	 */
	protected View.OnFocusChangeListener emailOnFocusChangeListener = 
		new View.OnFocusChangeListener() {
		public void onFocusChange(View view, boolean hasFocus) {
			if(!hasFocus) {
				ACInsertAd.this.editor.putString("user_email", ACInsertAd.this.email.getText().toString());
				ACInsertAd.this.editor.commit();
			}
		}
	};

	/**
	 * Set Listener for phone field
	 */
	protected View.OnFocusChangeListener phoneOnFocusChangeListener = 
		new View.OnFocusChangeListener() {
		public void onFocusChange(View view, boolean hasFocus) {
			if(!hasFocus) {
				ACInsertAd.this.editor.putString("user_phone_number", ACInsertAd.this.phone.getText().toString());
				ACInsertAd.this.editor.commit();
			}
		}
	};

	/**
	 * Set Listener for hide phone
	 */
	protected CompoundButton.OnCheckedChangeListener hidePhoneOnCheckedChangeListener = 
		new CompoundButton.OnCheckedChangeListener() {
		// Fires on every change, including the setChecked in onCreate's edit branch, so an edited
		// ad's setting is also saved as the user's default.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ACInsertAd.this.editor.putBoolean("user_hide_phonenumber", ACInsertAd.this.hidePhone.isChecked());
			ACInsertAd.this.editor.commit();
		}
	};

	/**
	 * Click on choose region button
	 */
	protected View.OnClickListener regionButtonListener =
		new View.OnClickListener() {
		// The parameter set's name travels with the intent, as it does for the category chooser;
		// the REGION result is handled in onActivityResult.
		public void onClick(View controlView) {
			Intent intent = new Intent(ACInsertAd.this, ACInsertAdRegionChooser.class);
			intent.putExtra("parameterType", ACInsertAd.this.parameterType.name());
			ACInsertAd.this.startActivityForResult(intent, ACInsertAd.REGION);
			BLXITIUtil.xitiUtil(ACInsertAd.this).sendActionClick(ACInsertAd.ACTION_INSERT_AD, "regions");
		}
	};

	/**
	 * Click on zipcode field
	 */
	protected View.OnFocusChangeListener zipcodeOnFocusChangeListener = 
		new View.OnFocusChangeListener() {
		public void onFocusChange(View view, boolean hasFocus) {
			if(!hasFocus) {
				// Stored under user_zipcode. The zipcode field is filled from the shared map in
				// edit mode, not from this preference.
				ACInsertAd.this.editor.putString("user_zipcode", ACInsertAd.this.zipcode.getText().toString());
				ACInsertAd.this.editor.commit();
			}
		}
	};

	/**
	 * Click on category button
	 */
	protected View.OnClickListener categoryAndTypeButtonListener =
		new View.OnClickListener() {
		public void onClick(View controlView) {
			Intent intent = new Intent(ACInsertAd.this, ACInsertAdCategoryGroupChooser.class);
			intent.putExtra("parameterType", ACInsertAd.this.parameterType.name());
			ACInsertAd.this.startActivityForResult(intent, ACInsertAd.CATEGORY);
			BLXITIUtil.xitiUtil(ACInsertAd.this).sendActionClick(ACInsertAd.ACTION_INSERT_AD, "categories");
			// newAdStarted lets the form tag and screen view go out once per new ad; handing off
			// to the confirmation view sets it back to true for the next one.
			if (newAdStarted) {
				newAdStarted = false;
				xitiTag("insert_ad.form");
				// Send GA screen view
				SelvevikApplication.sendGAScreenView("AI form");
			}
		}
	};

	/**
	 * Click on image button
	 */
	protected View.OnClickListener imageButtonListener =
		new View.OnClickListener() {
		public void onClick(View controlView) {
			// Moving focus first makes the focused text field's listener save its value before the
			// chooser covers the form.
			focus_fix.requestFocus();
			Intent intent = new Intent(ACInsertAd.this, ACInsertAdPictureChooser.class);
			ACInsertAd.this.startActivityForResult(intent, ACInsertAd.IMAGE);
		}
	};

	/**
	 * Click on continue button
	 */
	protected View.OnClickListener continueButtonListener =
		new View.OnClickListener() {
		public void onClick(View controlView) {
			// Keep backup
			HashMap backup = (HashMap) ACReferences.getHashMap(parameterType).clone();
			HashMap<String, Object> modifiedParameterValues = ACReferences.getHashMap(parameterType);
			// Focus leaves the text fields and checkFields copies them into the map before
			// validation, so the request reflects what is on screen.
			ACInsertAd.this.focus_fix.requestFocus();  
			ACInsertAd.this.checkFields();
			// Validation sends the validate_ad action with the whole map; the real insert or edit
			// follows only a TRANS_OK status.
			JSONObject jsonResponse = ACSelvevikConnection.newAdCallWithAction(BLEnvironment.API_URL2, ACInsertAd.ACTION_VALIDATE_AD, ACInsertAd.this.parameterType);
			if(jsonResponse != null) {
				JSONObject statusJson = jsonResponse.optJSONObject("newad");
				if(statusJson != null) {
					String errorMessage = new String();
					for(Iterator<String> i = statusJson.keys(); i.hasNext(); ) {
						String label = i.next();
						if(label.equals("licenseplate_no_licenseplate_error_label")) {
							errorMessage += ACUtils.getStringResourceByName(ACInsertAd.this, label);
							if(i.hasNext()){
								errorMessage += "\n";
							}
						}
						else if(label.endsWith("_label")) {
							errorMessage += statusJson.optString(label);
							if(i.hasNext()){
								errorMessage += "\n";
							}
						}
					}
					String statusValue = statusJson.optString("status");				
					if(statusValue.equals("TRANS_OK")) {
						// The edit path needs editAd plus a non-empty passwd and action. If any of
						// them is missing, a TRANS_OK goes on to the confirmation view as for a
						// new ad.
						if((ACInsertAd.this.editAd != null) && (ACInsertAd.this.passwd != null) && (!ACInsertAd.this.passwd.equals("")) && (ACInsertAd.this.action != null) && (!ACInsertAd.this.action.equals(""))) {
							// ad_id and passwd are added, then checkForChangedFields strips
							// unchanged and locked values, so the action sends only what changed.
							modifiedParameterValues.put("ad_id", ACInsertAd.this.editAd.getListId());
							modifiedParameterValues.put("passwd", ACInsertAd.this.passwd);
							ACInsertAd.this.checkForChangedFields();
							JSONObject response = ACSelvevikConnection.newAdCallWithAction(BLEnvironment.API_URL2, ACInsertAd.this.action, ACInsertAd.this.parameterType);
							if(response != null) {
								if(response.optJSONObject("newad") != null) {
									if(response.optJSONObject("newad").optString("status") != null && response.optJSONObject("newad").optString("status").equals("TRANS_OK")) {
										AlertDialog alert = new AlertDialog.Builder(ACInsertAd.this)
										.setIcon(R.drawable.ic_dialog_menu_generic)
										.setTitle(R.string.insert_ad_confirmation_view_dialog_title)
										.setMessage(ACInsertAd.this.getString(R.string.insert_ad_confirmation_view_dialog_message, BLEnvironment.SITE_NAME))
										.setNegativeButton(R.string.insert_ad_confirmation_view_dialog_ok_button,
											new DialogInterface.OnClickListener() {
												// Clearing the map and the location names, then
												// refetching with hardReset true, leaves a blank
												// form before RESULT_OK goes back and the activity
												// finishes.
												public void onClick(DialogInterface dialog, int whichButton) {

													// Clear the hashMap
													ACReferences.getHashMap(parameterType).clear();
													ref.insert_ad_region_name = null;
													ref.insert_ad_municipality_name = null;
													ref.insert_ad_subarea_name = null;
													ACInsertAd.this.createNewInsertAdParameters(false, true);

													ACInsertAd.this.sendEditPageView();

													dialog.dismiss();	
													Intent intent = new Intent(ACInsertAd.this, ACEditAdView.class);
													ACInsertAd.this.setResult(RESULT_OK, intent);
													ACInsertAd.this.finish();
												}
										}).create();
										alert.show();
										// The finished message goes out as soon as the success
										// dialog is shown, not when it is dismissed.
										ACInsertAd.this.acTNSSIFOHelper.sendInsertAdFinishedMessageForContext(ACInsertAd.this.parameterType);
									}
									else {
										AlertDialog alert = new AlertDialog.Builder(ACInsertAd.this)
										.setIcon(R.drawable.ic_dialog_alert)
										.setTitle(R.string.insert_ad_something_went_wrong_title)
										.setMessage(R.string.insert_ad_something_went_wrong_error)
										.setNegativeButton(R.string.insert_ad_confirmation_view_dialog_ok_button,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													dialog.dismiss();
												}
										}).create();
										alert.show();
									}
								}    
							}
							// A failed edit puts back what checkForChangedFields stripped, so another
							// try sends the whole form again.
							if(response == null || response.optJSONObject("newad") == null || !response.optJSONObject("newad").optString("status").equals("TRANS_OK")) {
								modifiedParameterValues.clear();
								modifiedParameterValues.putAll(backup);
							}
							// Re-enable button, unless the category is not editable
							if(ACInsertAd.this.editAd.getNotEditable() == null || !ACInsertAd.this.editAd.getNotEditable().contains("category")) {
								// Reached after every edit attempt, whatever its outcome.
								ACInsertAd.this.categoryAndTypeButton.setEnabled(true);
							}
						}
						else {
							Intent intent = new Intent(ACInsertAd.this, ACInsertAdConfirmationView.class);
							// has_account is true only when the validation status carries the
							// string 1; the confirmation view answers with request code INSERT.
							intent.putExtra("has_account", (statusJson.optString("has_account").compareTo("1") == 0) ? true: false);	
							ACInsertAd.this.startActivityForResult(intent, ACInsertAd.INSERT);
							newAdStarted = true;
						}
					}
					else if(statusValue.equals("TRANS_ERROR")) {
						// TRANS_ERROR marks each failing field on the form; any other status is
						// shown as a single alert.
						ACInsertAd.this.setErrors(statusJson);
					}
					else {
						// An unknown status is looked up as a string resource name, and when that
						// gives an empty string the raw status is shown instead.
						String translatedMessage = ACUtils.getStringResourceByName(ACInsertAd.this, statusValue);
						if(translatedMessage.equals("")) {
							translatedMessage = statusValue;
						}

						AlertDialog alert = new AlertDialog.Builder(ACInsertAd.this)
						.setIcon(R.drawable.ic_dialog_alert)
						.setTitle(R.string.insert_ad_check_information)
						.setMessage(translatedMessage)
						.setNegativeButton(R.string.insert_ad_confirmation_view_dialog_ok_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
						}).create();
						alert.show();
					}
				}
			}
			else {
				// A null validation response gives only the generic error.
				AlertDialog alert = new AlertDialog.Builder(ACInsertAd.this)
				.setIcon(R.drawable.ic_dialog_alert)
				.setTitle(R.string.insert_ad_something_went_wrong_title)
				.setMessage(R.string.insert_ad_something_went_wrong_error)
				.setNegativeButton(R.string.insert_ad_confirmation_view_dialog_ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
				}).create();
				alert.show();
			}
		}
	};

	/**
	 * Click on add extra image button
	 */
	protected View.OnClickListener addExtraImageButtonListener = new View.OnClickListener() {
		public void onClick(View controlView) {
			// Picks an extra picture; the EXTRA_IMAGE result stores it in the first free image_id
			// slot.
			focus_fix.requestFocus();  
			Intent intent = new Intent(ACInsertAd.this, ACInsertAdPictureChooser.class);
			ACInsertAd.this.startActivityForResult(intent, ACInsertAd.EXTRA_IMAGE);
		}
	};

	/**
	 * Change an added image
	 */
	protected View.OnClickListener changeImageButtonListener =
		new View.OnClickListener() {
		public void onClick(View controlView) {
			// The clicked button is found by id: the main holder by its layout id, extra buttons
			// by the slot number given with setId. The loop does not stop at a match, so the last
			// button with that id wins. lastClickedButton tells the CHANGE_IMAGE result which slot
			// to replace or delete.
			for(int i = 0; i < buttonArray.size(); i++) {
				if(controlView.getId() == buttonArray.get(i).getId()) {
					lastClickedButton = i;
				}
			}
			Intent intent = new Intent(ACInsertAd.this, ACInsertAdPictureChooser.class);
			// The change extra marks this request as a replacement of an existing picture.
			intent.putExtra("change", true);
			ACInsertAd.this.startActivityForResult(intent, ACInsertAd.CHANGE_IMAGE);
		}
	};  

	/**
	 * Close an added image
	 */
	protected View.OnClickListener removeExtraImageButtonListener = 
		new View.OnClickListener() {
		public void onClick(View controlView) {
			focus_fix.requestFocus();  
			addExtraImageButton.setEnabled(true);
			controlView.getId();
			int numImage = 0;
			// numImage counts the keys present from image_id0 up to image_id<size>, one past the
			// map size, so the count still reaches the last slot when the numbering has one gap.
			for(int l = 0; l < (((HashMap)ACReferences.getHashMapValue("extra_image_hash", parameterType)).size() + 1); l++) {			
				if(((HashMap)ACReferences.getHashMapValue("extra_image_hash", parameterType)).containsKey("image_id" + l)) {
					numImage++;
				}
			}
			for(int i = 0; i < buttonArray.size(); i++) {
				if(controlView.getId() == buttonArray.get(i).getId()) {
					int x = i;
					// If the button is the last extra image
					if((x == (numImage - 1)) && (numImage == ((HashMap)ACReferences.getHashMapValue("extra_image_hash", parameterType)).size())) { 
						// The table cell comes from buttonToRowConverter, and a row left empty is
						// removed so that rows stay filled from the start.
						int[] row_butt = buttonToRowConverter(x + 1);
						((TableRow)extraImageTable.getChildAt(row_butt[0])).removeViewAt(row_butt[1]);
						if (((TableRow)extraImageTable.getChildAt(row_butt[0])).getChildCount() == 0) {
							extraImageTable.removeViewAt(row_butt[0]);
						}
						buttonArray.remove(x);
						((HashMap)ACReferences.getHashMapValue("extra_image_hash", parameterType)).remove("image_id" + x);						
					}
					else {
						// Shifting example: ids at 0, 1 and 2 with x 1. At y 1, slot 2's drawable
						// and id move to slot 1 and key 2 is dropped; at y 2, the cell for
						// buttonArray.size(), 3, at row 0 column 2, is removed along with the last
						// button, leaving keys 0 and 1.
						for(int y = x; y < numImage ; y++) {
							if(y != (numImage - 1)) {
								Drawable[] copyDrawableArray = buttonArray.get(y + 1).getCompoundDrawables();
								buttonArray.get(y).setCompoundDrawablesWithIntrinsicBounds(null, copyDrawableArray[1], null, null);
								if(((HashMap)ACReferences.getHashMapValue("extra_image_hash", parameterType)).containsKey("image_id" + (y + 1))) {
								}
								((HashMap)ACReferences.getHashMapValue("extra_image_hash", parameterType)).put("image_id" + y, ((HashMap)ACReferences.getHashMapValue("extra_image_hash", parameterType)).get("image_id" + (y + 1)));
								((HashMap)ACReferences.getHashMapValue("extra_image_hash", parameterType)).remove("image_id" + (y + 1));
							}
							else {
								int[] row_butt = buttonToRowConverter(buttonArray.size());
								((TableRow)extraImageTable.getChildAt(row_butt[0])).removeViewAt(row_butt[1]);

								buttonArray.remove(buttonArray.size() - 1);
								if (((TableRow)extraImageTable.getChildAt(row_butt[0])).getChildCount() == 0) {
									extraImageTable.removeViewAt(row_butt[0]);
								}
							}
						}
						break;
					}
				}
			}
			// Add-extra is enabled again when the limit is at least the map size minus one.
			if(numOfAllowedExtraImg >= (((HashMap)ACReferences.getHashMapValue("extra_image_hash", parameterType)).size() - 1)) {
				addExtraImageButton.setEnabled(true);
			}
		}
	};  

	/**
	 * Clear the stored extra image ids when the activity starts
	 */
	public void clearExtraImageIds() {
		// Emptied in place, so the same map object stays under the extra_image_hash key.
		if(ACReferences.getHashMap(parameterType).containsKey("extra_image_hash")){
			((HashMap<String, String>)ACReferences.getHashMap(parameterType).get("extra_image_hash")).clear();
		}
	}


	/**
	 * Remove the extra images above the allowed number of extra images
	 */
	public void extraImagesTrim() {
		// Acts only when more extras exist (size minus one) than the limit allows.
		if(numOfAllowedExtraImg < buttonArray.size() - 1) {
			HashMap<String, String> imageHash = (HashMap<String, String>)ACReferences.getHashMap(parameterType).get("extra_image_hash"); 
			// Walks down from the last extra to the limit plus one, so removing from the end never
			// shifts an index still to be visited. Example: a limit of 1 with size 4 removes i 3
			// at row 0 column 2 and i 2 at row 0 column 1, keeping the main picture and one extra.
			for(int i  = buttonArray.size() - 1; i > numOfAllowedExtraImg ; i--) {
				buttonArray.remove(i);
				if(imageHash != null) {
					imageHash.remove("image_id" + i);
				}
				int[] row_butt = buttonToRowConverter(i);
				((TableRow)extraImageTable.getChildAt(row_butt[0])).removeViewAt(row_butt[1]);
				if (((TableRow)extraImageTable.getChildAt(row_butt[0])).getChildCount() == 0) {
					extraImageTable.removeViewAt(row_butt[0]);
				}
			}
		}
	}

	/**
	 * Update the region and category button texts
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The window regains focus on return from a chooser, so names the choosers left in ref and
		// the map show up here.
		if(hasFocus) {
			HashMap<String, Object> parameterValues = ACReferences.getHashMap(parameterType);
			// Label precedence: municipality and subarea, then region and municipality, then
			// region alone, then the default text.
			if (ACInsertAd.this.ref.insert_ad_municipality_name != null && ACInsertAd.this.ref.insert_ad_subarea_name != null) {
				ACInsertAd.this.regionButton.setText(ACInsertAd.this.ref.insert_ad_municipality_name + " - " + ACInsertAd.this.ref.insert_ad_subarea_name);
			}
			else if (ACInsertAd.this.ref.insert_ad_region_name != null && ACInsertAd.this.ref.insert_ad_municipality_name != null) {
				ACInsertAd.this.regionButton.setText(ACInsertAd.this.ref.insert_ad_region_name + " - " + ACInsertAd.this.ref.insert_ad_municipality_name);
			}
			else if (ACInsertAd.this.ref.insert_ad_region_name != null) {
				ACInsertAd.this.regionButton.setText(ACInsertAd.this.ref.insert_ad_region_name);
			}
			else {
				ACInsertAd.this.regionButton.setText(R.string.insert_ad_location_region);
			}
			// category_name alone, as left by a group-level match, keeps the default label; a
			// category or subcategory key is needed as well.
			if(parameterValues.containsKey("category_name") && (parameterValues.containsKey("category") || parameterValues.containsKey("subcategory"))) {
				ACInsertAd.this.categoryAndTypeButton.setText(getString(R.string.insert_ad_category) + " - " + parameterValues.get("category_name"));
			}
			else {
				ACInsertAd.this.categoryAndTypeButton.setText(R.string.insert_ad_ad_information_category_and_type_button);
			}
		}
	}

	/**
	 * Converts buttonArray numbering to table view container numbering
	 * @return the row and the position in the row
	 */
	public static int[] buttonToRowConverter(int i) {
		// Maps a buttonArray index i of 1 or more to row (i - 1) / 3 and column (i - 1) % 3 of
		// extraImageTable, three buttons per row. Example: 3 gives row 0 column 2, 4 gives row 1
		// column 0, and 7 gives row 2 column 0. An input of 0 gives row 0 column 0, the same cell
		// as 1.
		int decreaser = i;
		int increaser = 0;
		int[] result = new int[2];
		while(decreaser > 3) {
			decreaser = decreaser - 3;
			increaser++;
		}
		result[0] = increaser;
		if(decreaser > 0) {
			result[1] = decreaser - 1;
		}
		else {
			result[1] = decreaser; 
		}
		return result;
	}

	/**
	 * When activity is finished
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A result other than OK clears the choices only for REGION and CATEGORY; the other cases
		// do nothing on a cancel.
		switch(requestCode) {
			case REGION:
			{
				TextView err_region;
				// Cancelling the region chooser drops the region, area and subarea keys and names,
				// so the button goes back to its default text.
				if(resultCode != RESULT_OK) {
					ref.insert_ad_region_name = null;
					ref.insert_ad_municipality_name = null;
					ref.insert_ad_subarea_name = null;
					ACReferences.removeHashMapValue("region", this.parameterType);
					ACReferences.removeHashMapValue("area", this.parameterType);
					ACReferences.removeHashMapValue("subarea", this.parameterType);
					this.regionButton.setText(R.string.insert_ad_location_region);
				}
				else {
					// On OK only the error label is hidden; onWindowFocusChanged shows the new
					// names.
					err_region = (TextView)findViewById(R.id.insert_ad_region_error);
					err_region.setVisibility(View.GONE);
				}
				break;
			}
			case CATEGORY:
				TextView err_category;
				if(resultCode == RESULT_OK) {
					// A chosen category refetches the parameter list and the extra image limit for
					// it.
					this.createNewInsertAdParameters(false, false);
					err_category = (TextView)findViewById(R.id.insert_ad_category_error);
					err_category.setVisibility(View.GONE);
				}
				else {
					// Any other result clears all four category keys, so both the label and later
					// fetches fall back to no category.
					ACReferences.removeHashMapValue("category_group", this.parameterType);
					ACReferences.removeHashMapValue("category", this.parameterType);
					ACReferences.removeHashMapValue("subcategory", this.parameterType);
					ACReferences.removeHashMapValue("category_name", this.parameterType);
					this.categoryAndTypeButton.setText(R.string.insert_ad_ad_information_category_and_type_button);
				}
				break;
			case IMAGE:
			{
				if(resultCode == RESULT_OK) {
					Bundle bundle = intent.getExtras();
					if(bundle != null) {
						// Get the uniqueId of the image
						this.image_id = bundle.getString("image_id");
						// A missing or empty id means the upload gave nothing, and the error alert
						// below is shown.
						if(this.image_id != null && !this.image_id.equals("")) {
							// Draw title image
							if(this.ref.cachedImage != null) {
								// The thumbnail is scaled from ref.cachedImage to 80 by 60 dp,
								// which is 160 by 120 pixels at a density of 2.0.
								Bitmap resizedBitmap = Bitmap.createScaledBitmap(this.ref.cachedImage, convertDensityPixel(80), convertDensityPixel(60), false);
								BitmapDrawable bitmapDrawable = new BitmapDrawable(resizedBitmap);

								this.imageButtonHolder.setCompoundDrawablesWithIntrinsicBounds(null, bitmapDrawable, null, null); 
								this.imageButtonHolder.setText(R.string.insert_ad_picture_edit_picture);
								this.imageButtonHolder.setVisibility(View.VISIBLE);
								this.imageButtonHolder.setOnClickListener(this.changeImageButtonListener);
								this.imageButton.setVisibility(View.GONE);
								// The holder becomes slot 0 of buttonArray and its id goes under
								// image_id0, with the nested map created first when absent.
								this.buttonArray.add(imageButtonHolder);
								if(!ACReferences.getHashMap(parameterType).containsKey("extra_image_hash")){

									HashMap<String, Object> extra_image_hash = new HashMap<String, Object>();
									ACReferences.getHashMap(parameterType).put("extra_image_hash", extra_image_hash);
									((HashMap<String,String>)ACReferences.getHashMap(parameterType).get("extra_image_hash")).put("image_id0", this.image_id);
								}
								else {
									((HashMap<String,String>)ACReferences.getHashMap(parameterType).get("extra_image_hash")).put("image_id0", this.image_id);
								}
								this.old_image_id = this.image_id;
							}
							else {
								// Without a cached bitmap only the drawable is cleared; no id is
								// stored and no button is added.
								this.imageButtonHolder.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
							}
							// The check uses the limit already known; the limit and price are then
							// fetched again from the current map for the info text.
							if(numOfAllowedExtraImg > 0) {
								this.addExtraImageButton.setVisibility(View.VISIBLE);
								this.addExtraImageButton.setEnabled(true);
								this.extraImageInfoView.setVisibility(View.VISIBLE);
								this.numOfAllowedExtraImg = ACSelvevikConnection.fetchAdInsertionExtraImagesMax(ACReferences.getHashMap(parameterType));
								this.extraImgPriceInfo = ACSelvevikConnection.fetchAdInsertionExtraImagesPrice(ACReferences.getHashMap(parameterType));
								this.extraImageInfoView.setText(getString(R.string.insert_ad_picture_extra_picture_info, this.numOfAllowedExtraImg));
							}
						}
						else {
							AlertDialog alert = new AlertDialog.Builder(this)
							.setIcon(R.drawable.ic_dialog_alert)
							.setTitle(R.string.insert_ad_image_error_title)
							.setMessage(R.string.insert_ad_image_error_message)
							.setNegativeButton(R.string.insert_ad_confirmation_view_dialog_ok_button,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
							}).create();
							alert.show();
						}
					}
				}
				break;
			}
			case INSERT:
			{
				// The confirmation view returned OK, so the form is reset for a further ad that
				// keeps only the region and area keys.
				if(resultCode == RESULT_OK) {
					// Remove all images when you refill the form
					removeAllImages();

					// Clear hash before creating new parameters to add back some hashs if user set them
					String regionId = (String)ACReferences.getHashMapValue("region", this.parameterType);
					String areaId = (String)ACReferences.getHashMapValue("area", this.parameterType);
					ACReferences.getHashMap(parameterType).clear();
					// Region and area were read before the map was cleared and are put back before
					// the parameter fetch starts, so the next ad keeps the location. The subarea is
					// not kept, so its name goes too.
					ACReferences.addHashMapValue("region", regionId, this.parameterType);
					ACReferences.addHashMapValue("area", areaId, this.parameterType);
					ACInsertAd.this.createNewInsertAdParameters(false, true);
					ref.insert_ad_subarea_name = null;
					ACInsertAd.this.categoryAndTypeButton.setText(R.string.insert_ad_ad_information_category_and_type_button);
					ACInsertAd.this.imageButton.setText(R.string.insert_ad_picture_add_picture);
					ACInsertAd.this.imageButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					ACInsertAd.this.ref.cachedImage = null;
				}
				break;
			}
			case EXTRA_IMAGE:
			{
				if(resultCode == RESULT_OK) {
					// x ends at the lowest image_id slot that has no key, counting from 0; the
					// loop always finds one, since the map holds finitely many keys. Example: keys
					// image_id0 and image_id1 give x 2.
					boolean imageDone = false;
					int x = 0;
					Bundle bundle = intent.getExtras();
					if(bundle != null) {
						// Get the uniqueId of the image
						this.image_id = bundle.getString("image_id");
						if(this.image_id != null && !this.image_id.equals("")) {
							while(!imageDone) {
								if(!ACReferences.getHashMap(parameterType).containsKey("extra_image_hash")){

									HashMap<String, Object> extra_image_hash = new HashMap<String, Object>();
									ACReferences.getHashMap(parameterType).put("extra_image_hash", extra_image_hash);
									((HashMap<String,String>)ACReferences.getHashMap(parameterType).get("extra_image_hash")).put("image_id" + x, this.image_id);
									break;
								}
								else {
									if(!((HashMap<String,String>)ACReferences.getHashMap(parameterType).get("extra_image_hash")).containsKey("image_id" + x)) {
										((HashMap<String,String>)ACReferences.getHashMap(parameterType).get("extra_image_hash")).put("image_id" + x, this.image_id);
										break;
									}
								}
								x++;
							}
							// A button is added only when a bitmap is cached and the id differs
							// from the last one placed, so an id equal to old_image_id is not
							// added twice.
							if((this.ref.cachedImage != null) && !this.old_image_id.equals(this.image_id)) {
								Bitmap resizedBitmap = Bitmap.createScaledBitmap(this.ref.cachedImage, convertDensityPixel(80), convertDensityPixel(60), false);
								BitmapDrawable bitmapDrawable = new BitmapDrawable(resizedBitmap);
								Button newButt = new Button(this);
								// New extra buttons are 92 dp wide and carry id x, which the
								// change and remove listeners match against.
								newButt.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, getResources().getDisplayMetrics()));
								newButt.setOnClickListener(this.changeImageButtonListener);
								newButt.setCompoundDrawablesWithIntrinsicBounds(null, bitmapDrawable, null, null);
								newButt.setText(R.string.insert_ad_picture_edit_picture);
								newButt.setId(x);
								this.buttonArray.add(newButt);
								// The button goes into the first row holding fewer than three
								// buttons, or into a new row when every row is full.
								if (extraImageTable.getChildCount() > 0) {
									for (int i = 0; i < extraImageTable.getChildCount(); i++) {
										if (((TableRow)extraImageTable.getChildAt(i)).getChildCount() < 3) {
											((TableRow)extraImageTable.getChildAt(i)).addView(newButt);
											break;
										}
										else if (i == extraImageTable.getChildCount() -1) {
											TableRow newRow = new TableRow(this);
											newRow.addView(newButt);
											extraImageTable.addView(newRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
											break;
										}
									}
								} else {
									TableRow newRow = new TableRow(this);
									newRow.addView(newButt);
									extraImageTable.addView(newRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
								}
								this.old_image_id = this.image_id;
							}
							else {
								try {
								this.buttonArray.get(x).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
								} catch (NullPointerException npe) {
									// Do nothing
								} catch (IndexOutOfBoundsException ioobe) {
									// Slot x is new, so it has no button yet
								}
								// No button is added, so the id leaves its slot x again.
								((HashMap<String,String>)ACReferences.getHashMap(parameterType).get("extra_image_hash")).remove("image_id" + x);
							}
							// Add-extra is disabled once the number of extras, the map size minus
							// one, reaches the limit; with a limit of 2, keys 0, 1 and 2 give 2 <=
							// 2.
							if(numOfAllowedExtraImg <= (((HashMap)ACReferences.getHashMap(parameterType).get("extra_image_hash")).size() - 1)) {
								addExtraImageButton.setEnabled(false);
							}	
						}
						else {
							AlertDialog alert = new AlertDialog.Builder(this)
							.setIcon(R.drawable.ic_dialog_alert)
							.setTitle(R.string.insert_ad_image_error_title)
							.setMessage(R.string.insert_ad_image_error_message)
							.setNegativeButton(R.string.insert_ad_confirmation_view_dialog_ok_button,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
							}).create();
							alert.show();
						}
					}
				}
				break;
			}	
			case CHANGE_IMAGE:
			{
				if(resultCode == RESULT_OK) {
					Bundle bundle = intent.getExtras();
					if(bundle != null) {
						// Without a new upload (no id, or a file that gave no bitmap) the picture
						// stays as it was.
						if(bundle.containsKey("change") && bundle.getString("image_id") != null && !bundle.getString("image_id").equals("") && this.ref.cachedImage != null) {
							// The changed picture's slot takes the id of the new upload.
							this.image_id = bundle.getString("image_id");
							Bitmap resizedBitmap = Bitmap.createScaledBitmap(this.ref.cachedImage, convertDensityPixel(80), convertDensityPixel(60), false);
							BitmapDrawable bitmapDrawable = new BitmapDrawable(resizedBitmap);
							this.buttonArray.get(lastClickedButton).setCompoundDrawablesWithIntrinsicBounds(null, bitmapDrawable, null, null);
							((HashMap<String,String>)ACReferences.getHashMap(parameterType).get("extra_image_hash")).put("image_id" + lastClickedButton, this.image_id);
						}
						// Change and delete are checked separately, so a result carrying both
						// first replaces the slot and then removes it.
						if(bundle.containsKey("delete")) {
							removeImage(lastClickedButton);
						}
					}
				}
				break;
			}
			// Request code 7 has no named constant in this class; the row is rebuilt through the
			// adapter at the same index and put back in place.
			case 7:
			{
				// Redraw the parameter row at the returned position
				if(resultCode == RESULT_OK) {
					Bundle bundle = intent.getExtras();
					if(bundle != null) {
						parameterMiddleList.removeViewAt(bundle.getInt("position"));
						parameterMiddleList.addView(acInsertAdParameterAdapter.getView(bundle.getInt("position"), null, null), bundle.getInt("position"));
					}
				}
				break;
			}
			// Same reset as INSERT, except that ref.insert_ad_subarea_name is left as it is.
			case INSERT_COMPLETE:
			{
				if(resultCode == RESULT_OK) {
					// Remove all images when you refill the form
					removeAllImages();

					// Clear hash before creating new parameters to add back some hashs if user set them
					String regionId = (String)ACReferences.getHashMapValue("region", this.parameterType);
					String areaId = (String)ACReferences.getHashMapValue("area", this.parameterType);
					ACReferences.getHashMap(parameterType).clear();
					ACReferences.addHashMapValue("region", regionId, this.parameterType);
					ACReferences.addHashMapValue("area", areaId, this.parameterType);
					ACInsertAd.this.createNewInsertAdParameters(false, true);
					ACInsertAd.this.categoryAndTypeButton.setText(R.string.insert_ad_ad_information_category_and_type_button);
					ACInsertAd.this.imageButton.setText(R.string.insert_ad_picture_add_picture);
					ACInsertAd.this.imageButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					ACInsertAd.this.ref.cachedImage = null;
				}
				break;
			}	
		}
	}

	/**
	 * Remove all images from a add
	 */
	public void removeAllImages() {
		// Returns the picture area to its empty state: no ids and no buttons, the add button shown
		// and the extra controls hidden. The extra_image_hash map itself stays in place.
		if(ACReferences.getHashMap(parameterType).containsKey("extra_image_hash")) {
			HashMap<String, Object> hashMap = (HashMap<String, Object>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType);
			if(hashMap != null) {
				hashMap.clear();
			}
		}
		if(this.buttonArray!=null){
			this.buttonArray.clear();
		}
		this.imageButtonHolder.setVisibility(View.GONE);
		this.imageButton.setVisibility(View.VISIBLE);
		this.addExtraImageButton.setVisibility(View.GONE);
		this.extraImageInfoView.setVisibility(View.GONE);
		this.extraImageTable.removeAllViews();
	}

	/**
	 * Remove a selected image
	 * @param clickedInt
	 */
	public void removeImage(int clickedInt){
		int x = clickedInt;
		int numImage = 0;
		// Counts the keys present over one slot past the map size, as the remove listener does.
		for(int l = 0; l < ((HashMap<String, Object>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).size() + 1; l++) {			
			if(((HashMap<String, Object>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).containsKey("image_id" + l)) {
				numImage++;
			}
		}
		// Only the main picture was left: slot 0 has no table cell, so the holder is just hidden
		// and the add button shown again.
		if((x == 0) && (numImage == 1)) {
			buttonArray.remove(x);
			((HashMap<String, Object>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).remove("image_id" + x);
			this.imageButtonHolder.setVisibility(View.GONE);
			this.imageButton.setVisibility(View.VISIBLE);
			this.addExtraImageButton.setVisibility(View.GONE);
			this.extraImageInfoView.setVisibility(View.GONE);
		}
		else {
			// Example: keys 0, 1 and 2 with x 2 meet this case, and buttonToRowConverter(2) gives
			// row 0 column 1, the second extra's cell.
			if((x == (numImage - 1)) && (numImage == ((HashMap)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).size())) { 
				int[] row_butt = buttonToRowConverter(x);
				((TableRow)extraImageTable.getChildAt(row_butt[0])).removeViewAt(row_butt[1]);
				if (((TableRow)extraImageTable.getChildAt(row_butt[0])).getChildCount() == 0) {
					extraImageTable.removeViewAt(row_butt[0]);
				}
				buttonArray.remove(x);
				((HashMap<String, Object>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).remove("image_id" + x);						
			}
			else {
				// Removing x 0 out of three moves slot 1 into 0 and slot 2 into 1, so the first
				// extra becomes the main picture; the last step removes the cell for size minus
				// one, here 2 at row 0 column 1.
				for(int y = x; y < numImage ; y++) {
					if(y != (numImage - 1)) {
						Drawable[] copyDrawableArray = buttonArray.get(y + 1).getCompoundDrawables();
						buttonArray.get(y).setCompoundDrawablesWithIntrinsicBounds(null, copyDrawableArray[1], null, null);
						if(((HashMap<String, Object>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).containsKey("image_id" + (y + 1))) {

						}
						((HashMap<String,String>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).put("image_id" + y, (String)((HashMap<String, Object>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).get("image_id" + (y + 1)));
						((HashMap<String, Object>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).remove("image_id" + (y + 1));
					}
					else {
						int[] row_butt = buttonToRowConverter(buttonArray.size() - 1);
						((TableRow)extraImageTable.getChildAt(row_butt[0])).removeViewAt(row_butt[1]);
						buttonArray.remove(buttonArray.size() - 1);
						if (((TableRow)extraImageTable.getChildAt(row_butt[0])).getChildCount() == 0) {
							extraImageTable.removeViewAt(row_butt[0]);
						}
					}
				}
			}
		}
		// Add-extra is enabled again when the extras fall below the limit and at least one button
		// remains.
		if(numOfAllowedExtraImg > (((HashMap<String, Object>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).size() - 1)) {
			if(buttonArray.size() > 0) {
				addExtraImageButton.setEnabled(true);
			}
		}
	}

	/**
	 * Convert a dp value to pixels
	 * @param dip
	 * @return
	 */
	public int convertDensityPixel(int dip) {
		// Convert the dps to pixels, based on density scale
		final float scale = getResources().getDisplayMetrics().density;
		// The product is truncated toward zero, so 60 dp at density 1.5 gives 90 pixels and 1 dp
		// at 0.75 gives 0.
		return (int) (dip * scale);
	}

	/**
	 * check all fields
	 */
	public void checkFields() {
		// An empty field removes its key, so a value cleared on screen does not linger in the map
		// from an earlier send.
		if(!this.name.getText().toString().equals("")) {
			ACReferences.addHashMapValue("name", this.name.getText().toString(), this.parameterType);
		}
		else {
			ACReferences.removeHashMapValue("name", this.parameterType);
		}

		if(!this.email.getText().toString().equals("")) {
			ACReferences.addHashMapValue("email", this.email.getText().toString(), this.parameterType);
		}
		else {
			ACReferences.removeHashMapValue("email", this.parameterType);
		}

		if(!this.phone.getText().toString().equals("")) {
			ACReferences.addHashMapValue("phone", this.phone.getText().toString(), this.parameterType);
		}
		else {
			ACReferences.removeHashMapValue("phone", this.parameterType);
		}

		// phone_hidden is always set, as a boolean taken from the checkbox.
		ACReferences.addHashMapValue("phone_hidden", this.hidePhone.isChecked(), this.parameterType);

		// use_whatsapp is sent only while checked.
		if(mUseWhatsappCheckBox.isChecked()) {
			ACReferences.addHashMapValue("use_whatsapp", this.mUseWhatsappCheckBox.isChecked(), this.parameterType);
		}
		else {
			ACReferences.removeHashMapValue("use_whatsapp", this.parameterType);
		}

		if(!this.zipcode.getText().toString().equals("")) {
			ACReferences.addHashMapValue("zipcode", this.zipcode.getText().toString(), this.parameterType);
		}
		else {
			ACReferences.removeHashMapValue("zipcode", this.parameterType);
		}
	}

	/**
	 * Compare hash values against editAd values if there are any changes
	 */
	public void checkForChangedFields() {
		// The category keys are always removed, so an edit never sends the category.
		if(ACReferences.getHashMap(this.parameterType).containsKey("category_group")) {
			ACReferences.removeHashMapValue("category_group", this.parameterType);
		}
		if(ACReferences.getHashMap(this.parameterType).containsKey("category")) {
			ACReferences.removeHashMapValue("category", this.parameterType);
		}
		if(ACReferences.getHashMap(this.parameterType).containsKey("subcategory")) {
			ACReferences.removeHashMapValue("subcategory", this.parameterType);
		}
		// Body, subject and price are dropped when the map value equals the ad's original; a null
		// or empty original keeps whatever the map holds.
		if(this.editAd.getBody() != null && !this.editAd.getBody().equals("")) {
			if(ACReferences.getHashMap(this.parameterType).containsKey("body")) {
				if(ACReferences.getHashMapValue("body", this.parameterType).equals(this.editAd.getBody())) {
					ACReferences.removeHashMapValue("body", this.parameterType);
				}
			}
		}
		if(this.editAd.getSubject() != null && !this.editAd.getSubject().equals("")) {
			if(ACReferences.getHashMap(this.parameterType).containsKey("subject")) {
				if(ACReferences.getHashMapValue("subject", this.parameterType).equals(this.editAd.getSubject())) {
					ACReferences.removeHashMapValue("subject", this.parameterType);
				}
			}
		}
		if(this.editAd.getPrice() != null && !this.editAd.getPrice().equals("")) {
			if(ACReferences.getHashMap(this.parameterType).containsKey("price")) {
				if(ACReferences.getHashMapValue("price", this.parameterType).equals(this.editAd.getPrice())) {
					ACReferences.removeHashMapValue("price", this.parameterType);
				}
			}
		}
		// Contact values are compared against the text fields rather than the map, and dropped
		// when unchanged.
		if(this.editAd.getName() != null && !this.editAd.getName().equals("")) {
			if(this.name.getText().toString().equals(this.editAd.getName())) {
				ACReferences.removeHashMapValue("name", this.parameterType);
			}
		}
		if(this.editAd.getEmail() != null && !this.editAd.getEmail().equals("")) {
			if(this.email.getText().toString().equals(this.editAd.getEmail())) {
				ACReferences.removeHashMapValue("email", this.parameterType);
			}
		}
		if(this.editAd.getPhone() != null && !this.editAd.getPhone().equals("")) {
			if(this.phone.getText().toString().equals(this.editAd.getPhone())) {
				ACReferences.removeHashMapValue("phone", this.parameterType);
			}
		}
		if(this.editAd.getPhoneHidden() != null && !this.editAd.getPhoneHidden().equals("")) {
			// The ad holds a numeric string, so the checkbox is turned into 0 or 1 for the
			// comparison; for example, an original 1 with the box checked drops phone_hidden.
			if(Integer.valueOf(this.editAd.getPhoneHidden()).intValue() == (this.hidePhone.isChecked() ? 1 : 0)) {
				ACReferences.removeHashMapValue("phone_hidden", this.parameterType);
			}
		}
		// Ad parameters are matched by id against map keys of the same name, and each equal value
		// is removed.
		if(this.editAd.getParameters() != null) {
			ArrayList<ACAdParameter> parameters = this.editAd.getParameters();
			for(int i = 0; i < parameters.size(); i++) {
				if(parameters.get(i) != null) {
					ACAdParameter parameter = parameters.get(i);
					if(parameter != null && parameter.getId() != null && parameter.getValue() != null) {
						if(ACReferences.getHashMap(this.parameterType).containsKey(parameter.getId())) {
							if(ACReferences.getHashMapValue(parameter.getId(), this.parameterType).equals(parameter.getValue())) {
								ACReferences.removeHashMapValue(parameter.getId(), this.parameterType);
							}
						}
					}
				}
			}
		}
		// Any key named in the not-editable list is removed last, whether it changed or not.
		if(this.editAd.getNotEditable() != null) {
			ArrayList<String> notEditable = this.editAd.getNotEditable();
			for(int i = 0; i < notEditable.size(); i++) {
				if(notEditable.get(i) != null) {
					String notEdtiableString = notEditable.get(i);
					if(notEdtiableString != null) {
						if(ACReferences.getHashMap(this.parameterType).containsKey(notEdtiableString)) {
							ACReferences.removeHashMapValue(notEdtiableString, this.parameterType);
						}
					}
				}
			}
		}
	}

	private void sendEditPageView() {
		// Reads the editing extra again from the starting intent and sends the matching confirm
		// tag; getString is called on the extras directly, so they must exist.
		Bundle bundle = getIntent().getExtras();
		String editing = bundle.getString("editing");
		if (editing != null) {
			if (editing.compareTo("editAd") == 0)
				xitiTag("edit_ad.confirm");
			else if (editing.compareTo("renewAd") == 0)
				xitiTag("renew_ad.confirm");
		}
	}

	/**
	 * Sorts out errors with view. The function runs through all items form the ACInsertAdParameterAdapter
	 * @param status
	 */
	private void setErrors(JSONObject status) {
		// setFocus stays 1 until a field takes focus, so focus lands on the first failing field in
		// the order category, name, email, phone, region.
		int setFocus = 1;
		//set category error if any
		TextView err_category = (TextView)findViewById(R.id.insert_ad_category_error);

		if(status.has("category_error_label")){
			err_category.setText(status.optString("category_error_label"));
			err_category.setVisibility(View.VISIBLE);
			Button focusObj = (Button)findViewById(R.id.insert_ad_ad_information_category_and_type_button);
			focusObj.setFocusableInTouchMode(true);
			focusObj.requestFocus();
			setFocus = 0;
		}
		else{
			err_category.setVisibility(View.GONE);

		}
		//set name error if any
		TextView err_name = (TextView)findViewById(R.id.insert_ad_name_error);

		if(status.has("name_error_label")){
			err_name.setText(status.optString("name_error_label"));
			err_name.setVisibility(View.VISIBLE);
			if(setFocus == 1){
				TextView focusObj = (TextView)findViewById(R.id.insert_ad_personal_information_name_text);
				focusObj.setFocusableInTouchMode(true);
				focusObj.requestFocus();
				setFocus = 0;
			}

		}
		else{
			err_name.setVisibility(View.GONE);
		}
		//set email error if any
		TextView err_email = (TextView)findViewById(R.id.insert_ad_email_error);

		if(status.has("email_error_label")){
			err_email.setText(status.optString("email_error_label"));
			err_email.setVisibility(View.VISIBLE);
			if(setFocus == 1){
				TextView focusObj = (TextView)findViewById(R.id.insert_ad_personal_information_email_text);
				focusObj.setFocusableInTouchMode(true);
				focusObj.requestFocus();
				setFocus = 0;
			}

		}
		else{
			err_email.setVisibility(View.GONE);
		}
		//set phone error if any
		TextView err_phone = (TextView)findViewById(R.id.insert_ad_phone_error);

		if(status.has("phone_error_label")){
			err_phone.setText(status.optString("phone_error_label"));
			err_phone.setVisibility(View.VISIBLE);
			if(setFocus == 1){
				TextView focusObj = (TextView)findViewById(R.id.insert_ad_personal_information_phone_number_text);
				focusObj.setFocusableInTouchMode(true);
				focusObj.requestFocus();
				setFocus = 0;
			}

		}
		else{
			err_phone.setVisibility(View.GONE);
		}
		//set region error if any
		TextView err_region = (TextView)findViewById(R.id.insert_ad_region_error);

		if(status.has("region_error_label")){
			err_region.setText(status.optString("region_error_label"));
			err_region.setVisibility(View.VISIBLE);
			if(setFocus == 1){
				Button focusObj = (Button)findViewById(R.id.insert_ad_location_region_button);
				focusObj.setFocusableInTouchMode(true);
				focusObj.requestFocus();
				setFocus = 0;
			}

		}
		else{
			err_region.setVisibility(View.GONE);
		}

		// setFocus is passed on with the status; it is still 1 only when none of the five fields
		// above reported an error.
		this.acInsertAdParameterAdapter.setParamErrors(status, setFocus);

	}

	private void addEditAdImageButton(String image_id, Bitmap bitmap) {
		// Does what the IMAGE result does, but with a bitmap from the loader instead of
		// ref.cachedImage.
		if(image_id != null && !image_id.equals("")) {
			// Draw title image
			BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);

			this.imageButtonHolder.setCompoundDrawablesWithIntrinsicBounds(null, bitmapDrawable, null, null); 
			this.imageButtonHolder.setText(R.string.insert_ad_picture_edit_picture);
			this.imageButtonHolder.setVisibility(View.VISIBLE);
			this.imageButtonHolder.setOnClickListener(this.changeImageButtonListener);
			this.imageButton.setVisibility(View.GONE);
			this.buttonArray.add(imageButtonHolder);
			if(!ACReferences.getHashMap(parameterType).containsKey("extra_image_hash")) {

				HashMap<String, Object> extra_image_hash = new HashMap<String, Object>();
				ACReferences.addHashMapValue("extra_image_hash", extra_image_hash, this.parameterType);
				((HashMap<String,String>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).put("image_id0", image_id);
			}
			else {
				((HashMap<String,String>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).put("image_id0", image_id);
			}

			this.old_image_id = image_id;

			// numOfAllowedExtraImg may still be 0 if the parameter fetch has not finished.
			// Add-extra then stays hidden here, and enableVitalButtonsWhileNotLoading shows it
			// when the fetch ends, because the main picture is already in buttonArray.
			if(this.numOfAllowedExtraImg > 0) {
				this.addExtraImageButton.setVisibility(View.VISIBLE);
				this.addExtraImageButton.setEnabled(true);
				this.extraImageInfoView.setVisibility(View.VISIBLE);
				this.numOfAllowedExtraImg = ACSelvevikConnection.fetchAdInsertionExtraImagesMax(ACReferences.getHashMap(parameterType));
				this.extraImgPriceInfo = ACSelvevikConnection.fetchAdInsertionExtraImagesPrice(ACReferences.getHashMap(parameterType));
				this.extraImageInfoView.setText(getString(R.string.insert_ad_picture_extra_picture_info, this.numOfAllowedExtraImg));
			}
		}
		else {
			AlertDialog alert = new AlertDialog.Builder(ACInsertAd.this)
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.insert_ad_image_error_title)
			.setMessage(R.string.insert_ad_image_error_message)
			.setNegativeButton(R.string.insert_ad_confirmation_view_dialog_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
			}).create();
			alert.show();
		}
	}

	private void addEditAdExtraImageButton(String image_id, Bitmap bitmap) {
		boolean imageDone = false;
		int x = 0;
		if(image_id != null && !image_id.equals("")) {
			// Uses the same free-slot search as the EXTRA_IMAGE result: the id goes under the
			// lowest image_id key not yet present.
			while(!imageDone) {
				if(!ACReferences.getHashMap(parameterType).containsKey("extra_image_hash")){
					HashMap<String, Object> extra_image_hash = new HashMap<String, Object>();
					ACReferences.addHashMapValue("extra_image_hash", extra_image_hash, this.parameterType);
					((HashMap<String,String>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).put("image_id" + x, image_id);
					break;
				}
				else {
					if(!((HashMap<String,String>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).containsKey("image_id" + x)) {
						((HashMap<String,String>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).put("image_id" + x, image_id);
						break;
					}
				}
				x++;
			}
			BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);

			Button newButt = new Button(this);
			newButt.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, getResources().getDisplayMetrics()));
			newButt.setOnClickListener(this.changeImageButtonListener);
			newButt.setCompoundDrawablesWithIntrinsicBounds(null, bitmapDrawable, null, null);
			newButt.setText(R.string.insert_ad_picture_edit_picture);
			newButt.setId(x);
			this.buttonArray.add(newButt);
			// Placed like a newly picked extra: in the first row with fewer than three buttons,
			// otherwise in a new row.
			if (extraImageTable.getChildCount() > 0) {
				for (int i = 0; i < extraImageTable.getChildCount(); i++) {
					if (((TableRow)extraImageTable.getChildAt(i)).getChildCount() < 3) {
						((TableRow)extraImageTable.getChildAt(i)).addView(newButt);
						break;
					}
					else if (i == extraImageTable.getChildCount() -1) {
						TableRow newRow = new TableRow(this);
						newRow.addView(newButt);
						extraImageTable.addView(newRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
						break;
					}
				}
			} else {
				TableRow newRow = new TableRow(this);
				newRow.addView(newButt);
				extraImageTable.addView(newRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}
			this.old_image_id = image_id;
			// Disables add-extra once the extras reach the limit, as the EXTRA_IMAGE result does.
			if(numOfAllowedExtraImg <= (((HashMap<String, Object>)ACReferences.getHashMapValue("extra_image_hash", this.parameterType)).size() - 1)) {
				addExtraImageButton.setEnabled(false);
			}
		}
		else {
			AlertDialog alert = new AlertDialog.Builder(ACInsertAd.this)
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.insert_ad_image_error_title)
			.setMessage(R.string.insert_ad_image_error_message)
			.setNegativeButton(R.string.insert_ad_confirmation_view_dialog_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
			}).create();
			alert.show();
		}
	}

}
