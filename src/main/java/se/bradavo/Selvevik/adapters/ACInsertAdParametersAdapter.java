package se.bradavo.Selvevik.adapters;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

import se.bradavo.Selvevik.activities.ACInsertAd;
import se.bradavo.Selvevik.viewholders.ACParameterViewHolder;
import se.bradavo.SelvevikCore.parameters.ACParameter;
import se.bradavo.SelvevikCore.parameters.ACParameterValue;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SCMV.R;

/**
 * Builds one row per ACParameter by its type code (1 spinner, 3 and 6 checkbox, 7 text, 8 single
 * line, 9 price, 10 multiple lines, 14 divider), and stores what the user enters in ACReferences
 * under the parameter key, scoped by the ParameterType given to the constructor.
 */
public class ACInsertAdParametersAdapter extends BaseAdapter{

	/**
	 * The constructor always overwrites this default.
	 */
	private ACReferences.ParameterType parameterType = ACReferences.ParameterType.INSERT_AD_PARAMETER_VALUES;
	private Context context;
	private ArrayList<ACParameter> acParameters;
	ArrayList<ACParameterViewHolder> paramHolders = new ArrayList<ACParameterViewHolder>();
	/**
	 * Maps row position to the spinner selection recorded when the row was built or last changed,
	 * so that selection is not treated as a user choice.
	 */
	Hashtable<Integer, Integer> lastPositions = new Hashtable<Integer, Integer>();
	AdapterView.OnItemSelectedListener onItemSelectedListenerOne;
	View.OnClickListener onClickListenerForSpinner; 
	View.OnClickListener onCheckedTextViewClickListener;
	
	public ACInsertAdParametersAdapter(Context context, ACReferences.ParameterType type){
		super();
		
		this.context = context;
		
		parameterType = type;
		
		acParameters = new ArrayList<ACParameter>();
		
		// Reads the row position from the Spinner's tag, which getView sets to the row position;
		// the selected item view's parent must be that Spinner.
		onItemSelectedListenerOne = new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				int spinner_id = -1;
				
				// The selected item view is a child of the spinner that holds the parameter position as tag
				Spinner spinner = (Spinner)view.getParent();
				Object spin_tag = spinner.getTag();
				spinner_id = Integer.valueOf(spin_tag.toString());
				
				setParameterValues(spinner_id, position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		};
		
		onClickListenerForSpinner = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		};
		
		// A stored true under the key means checked; unchecking removes the key. The tag must hold
		// the row position.
		onCheckedTextViewClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				CheckedTextView checkedTextView = (CheckedTextView)v;
				Object tag = checkedTextView.getTag();
				int position = Integer.valueOf(tag.toString());
				
				if(acParameters != null){
					if(checkedTextView.isChecked()){
						if(ACReferences.getHashMap(parameterType).containsKey(acParameters.get(position).getKey()))
							ACReferences.removeHashMapValue(acParameters.get(position).getKey(), parameterType);
						checkedTextView.setChecked(false);
					} 
					else {
						ACReferences.addHashMapValue(acParameters.get(position).getKey(), true, parameterType);
						checkedTextView.setChecked(true);
					}
				}
			}
		};
	}
	
	/**
	 * Only handles type 1 rows. Nothing is stored while lastPositions is empty or while the
	 * position equals the one recorded at build time or at the last change.
	 */
	public void setParameterValues(int spinner_id, int position){
		
		ACParameter spinnerParameter = null;
		
		if(acParameters != null && acParameters.get(spinner_id) != null){
			spinnerParameter = acParameters.get(spinner_id);
			
			if(spinnerParameter.getType() == ACParameter.PARAMETER_TYPE_SPINNER){
				// Spinner
				if(spinnerParameter.getValues() != null){
					// Check if a value is selected
					
					if(lastPositions != null 
						&& lastPositions.size() > 0
						&& lastPositions.get(spinner_id) != position){
					
						Object hashMapValue;
						ArrayList<String> paramValuesArray;
						// With a title, adapter position 0 is the title, so position 3 maps to
						// value index 2 and position 0 gives -1.
						int arrayPosition = 0;
						if(spinnerParameter.getTitle() != null)
							arrayPosition = position - 1; // Because the title is one position
						else
							arrayPosition = position;
						// Choosing the title clears a stored String value, as no value is chosen.
						if(arrayPosition == -1){ 
							// The title field was selected
							String key = spinnerParameter.getKey();
							hashMapValue = ACReferences.getHashMapValue(key, parameterType);
							if(hashMapValue != null && hashMapValue.getClass() == ArrayList.class){ 
								paramValuesArray = (ArrayList<String>)hashMapValue;
								ACReferences.addHashMapValue(key, paramValuesArray, parameterType);
							} else if(hashMapValue != null)
								ACReferences.removeHashMapValue(key, parameterType);
						} else {
							// Values with an empty title are not in the spinner, so they are stepped over.
							for(int i = 0; i <= arrayPosition && i < spinnerParameter.getValues().size(); i++)
								if(spinnerParameter.getValues().get(i).getTitle().length() == 0)
									arrayPosition++;
							String key = spinnerParameter.getKey();
							String value = spinnerParameter.getValues().get(arrayPosition).getValue();
							if(value != null){
								hashMapValue = ACReferences.getHashMapValue(key, parameterType);
								if(hashMapValue != null){
									if(hashMapValue.getClass() == String.class)
										ACReferences.addHashMapValue(key, value, parameterType);
									else if(hashMapValue.getClass() == ArrayList.class){ 
										paramValuesArray = (ArrayList<String>)hashMapValue;
										ACReferences.addHashMapValue(key, paramValuesArray, parameterType);
									}
								} else {
									ACReferences.addHashMapValue(key, value, parameterType);
								}
							}
						}
						// This choice is the one later selections are compared against.
						lastPositions.put(spinner_id, position);
						// The context must be an ACInsertAd or the cast throws. Only the key
						// "type" passes true as the second argument.
						if(spinnerParameter.getNeedsReload()){
							if(spinnerParameter.getKey().equals("type")){
								// If we have selected a value in a spinner
								// check to see if the parameter is allowed to reload
								// If it is then reload the insert ad parameters
								((ACInsertAd)context).createNewInsertAdParameters(false, true);
							} else {
								((ACInsertAd)context).createNewInsertAdParameters(false, false);
							}
						}
					} 
				}
			}
		}
	}
	
    protected Dialog onCreateDialog(int id){
        return null;
    }
	
    /**
     * Matches each holder to the "<key>_error_label" entry in status; optString gives "" when the
     * entry is missing, which hides the error.
     */
    public void setParamErrors(JSONObject status, int setFocus){
    	String error_msg = null;
    	ACParameterViewHolder holder;
    	ACParameter acParameter;
    	for(int i = 0; i < paramHolders.size(); i++){
    		holder = paramHolders.get(i);
    		// Rows without an error view (checkbox, text, divider) are skipped and do not change
    		// setFocus.
    		if(holder != null && holder.error_text != null){
    			acParameter = holder.acParameter;
    			error_msg = status.optString(acParameter.getKey()+"_error_label");
    			if(error_msg.length() > 0){
					holder.error_text.setText(error_msg);
					holder.error_text.setVisibility(View.VISIBLE);
					// Set focus on the first element that has an error
					if(setFocus == 1){
						switch(acParameter.getType()){
							case ACParameter.PARAMETER_TYPE_SPINNER: // spinner
								// Without focusableInTouchMode, requestFocus does nothing while
								// the device is in touch mode.
								holder.spinner_one.setFocusableInTouchMode(true);
								holder.spinner_one.requestFocus();
								setFocus = 0; // Here we set the last focus (we have focus on the error field)
								break;
							case ACParameter.PARAMETER_TYPE_EDITTEXT: // single line text
								holder.edit_text.setFocusableInTouchMode(true);
								holder.edit_text.requestFocus();
								setFocus = 0; // Here we set the last focus (we have focus on the error field)
								break;
							case ACParameter.PARAMETER_TYPE_EDITTEXT_NUMBER: // price
								holder.edit_text.setFocusableInTouchMode(true);
								holder.edit_text.requestFocus();
								setFocus = 0; // Here we set the last focus (we have focus on the error field)
								break;
							case ACParameter.PARAMETER_TYPE_EDITTEXT_MULTIPLE_LINES: // multiple lines text
								holder.edit_text.setFocusableInTouchMode(true);
								holder.edit_text.requestFocus();
								setFocus = 0; // Here we set the last focus (we have focus on the error field)
								break;
						}
					}
				} else {
					holder.error_text.setVisibility(View.GONE);
					setFocus = 1; // If we are here we can give focus to the next field with an error
				}
    		}
    	}
    	
    }
    
    @Override
	public View getView(int pos, View view, ViewGroup parent){
    	
    	// Elements
    	final EditText editText;
    	final ACParameter param;
    	
		ACParameterViewHolder holder = null;
		
		int type = -1;
		
		// Data
		ACParameter acParameter = null;
		ArrayAdapter<String> dataAdapter = null;
		
		ArrayList<String> valueArray = null;
		
		if(acParameters != null){
			acParameter = acParameters.get(pos);
			if(acParameter != null){
				type = acParameter.getType();
			}
		}
		
		// Make sure that any parameter that has a default value
		// either has it set in ACReferences (if this is the first 
		// time we are running the app) or that the parameters uses
		// the value that is alreay set in ACReferences
		if(ACReferences.getHashMapValue(acParameter.getKey(), this.parameterType) == null){
			if(acParameter.getDefaultValue() != null)
				ACReferences.addHashMapValue(acParameter.getKey(), acParameter.getDefaultValue(), this.parameterType);
		} else if(ACReferences.getHashMapValue(acParameter.getKey(), this.parameterType).getClass() == ArrayList.class){
			valueArray = (ArrayList<String>)ACReferences.getHashMapValue(acParameter.getKey(), this.parameterType);
			if(valueArray != null)
				ACReferences.addHashMapValue(acParameter.getKey(), valueArray, this.parameterType);
		}
		
		
		holder = new ACParameterViewHolder();

		// Every call inflates a new row and ignores the passed-in view, so each row gets its own
		// listeners and tag.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Create the correct view for a parameter type
		switch(type){
			case ACParameter.PARAMETER_TYPE_SPINNER: // spinner
				view = inflater.inflate(R.layout.insert_ad_parameters_spinner, null, false);
				holder.spinner_one = (Spinner)view.findViewById(R.id.insert_ad_parameters_spinner_one);
				holder.spinner_one_title = (TextView)view.findViewById(R.id.insert_ad_parameters_spinner_one_title);
				holder.error_text = (TextView)view.findViewById(R.id.insert_ad_parameters_spinner_error);
				break;
			case ACParameter.PARAMETER_TYPE_TEXT: // text
				view = inflater.inflate(R.layout.insert_ad_parameters_text_view, null, false);
				holder.text_view = (TextView)view.findViewById(R.id.insert_ad_parameters_text_view);
				break;
			case ACParameter.PARAMETER_TYPE_DIVIDER: // divider
				view = inflater.inflate(R.layout.insert_ad_parameters_divider, null, false);
				// Nothing to be done here
				break;
			case ACParameter.PARAMETER_TYPE_EDITTEXT: // single line text
				view = inflater.inflate(R.layout.insert_ad_parameters_edit_text, null, false);
				holder.edit_text_title = (TextView)view.findViewById(R.id.insert_ad_parameters_edit_text_title);
				holder.edit_text = (EditText)view.findViewById(R.id.insert_ad_parameters_edit_text);
				holder.error_text = (TextView)view.findViewById(R.id.insert_ad_parameters_edit_error);
				break;
			case ACParameter.PARAMETER_TYPE_EDITTEXT_NUMBER: // price
				view = inflater.inflate(R.layout.insert_ad_parameters_edit_text, null, false);
				holder.edit_text_title = (TextView)view.findViewById(R.id.insert_ad_parameters_edit_text_title);
				holder.edit_text = (EditText)view.findViewById(R.id.insert_ad_parameters_edit_text);
				holder.error_text = (TextView)view.findViewById(R.id.insert_ad_parameters_edit_error);
				break;
			case ACParameter.PARAMETER_TYPE_EDITTEXT_MULTIPLE_LINES: // multiple lines text
				view = inflater.inflate(R.layout.insert_ad_parameters_edit_text_multiple_lines, null, false);
				holder.edit_text_title = (TextView)view.findViewById(R.id.insert_ad_parameters_edit_text_title);
				holder.edit_text = (EditText)view.findViewById(R.id.insert_ad_parameters_edit_text);
				holder.error_text = (TextView)view.findViewById(R.id.insert_ad_parameters_edit_error);
				break;
			case ACParameter.PARAMETER_TYPE_CHECKBOX: // checkbox
				view = inflater.inflate(R.layout.insert_ad_parameters_checkbox, null, false);
				holder.checkedTextView = (CheckedTextView)view.findViewById(R.id.text1);
				break;
			case ACParameter.PARAMETER_TYPE_CHECKBOX_EXTRA_LINES: // checkbox with extra lines
				view = inflater.inflate(R.layout.insert_ad_parameters_checkbox_extra_lines, null, false);
				holder.checkedTextView = (CheckedTextView)view.findViewById(R.id.text1);
				break;
		}
		
		view.setTag(holder);
		
		if(acParameters != null && acParameter != null){

			holder.acParameter = acParameter;
			
			// Set the data
			if(type == ACParameter.PARAMETER_TYPE_SPINNER){
				dataAdapter = new ArrayAdapter<String>(context, 
						R.layout.simple_spinner_item);
				dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

				int size = acParameter.getValues().size();
				ArrayList<ACParameterValue> parameterValues = acParameter.getValues();
				// The title becomes adapter item 0, which is why stored values are looked up one
				// position further on.
				if(acParameter.getTitle() != null){
					dataAdapter.add(acParameter.getTitle());
					holder.spinner_one_title.setText(acParameter.getTitle());
					if(acParameter.getSuffix() != null && acParameter.getSuffix().length() > 0)
						holder.spinner_one_title.append(" ("+acParameter.getSuffix()+")");
					if(acParameter.getOptional() == 1)
						holder.spinner_one_title.append(" "+context.getString(R.string.insert_ad_optional));
				} else {
					holder.spinner_one_title.setVisibility(TextView.GONE);
				}
				// Values with an empty title are not added to the spinner.
				for(int i = 0; i < size; i++){
					if(parameterValues.get(i).getTitle().length() > 0){
						dataAdapter.add(parameterValues.get(i).getTitle());
					}
				} 
				
				holder.spinner_one.setAdapter(dataAdapter);
				
				// Set the value from the hashmap
				String setValue;
				Object hashMapValue = ACReferences.getHashMapValue(acParameter.getKey(), this.parameterType);
				if(hashMapValue != null){
					if(hashMapValue.getClass() == String.class){
						setValue = (String)hashMapValue;
						if(setValue != null){
							// Restores the stored value: with a title, value index 2 selects
							// adapter position 3, less the values before it with an empty title.
							int skipped = 0;
							for(int i = 0; i < size; i++){
								if(parameterValues.get(i).getTitle().length() == 0){
									skipped++;
									continue;
								}
								int arrayPosition;
								if(acParameter.getTitle() != null)
									arrayPosition = i + 1; // Because the title is one position
								else
									arrayPosition = i;
								String value = parameterValues.get(i).getValue();
								if(setValue.equals(value)){
									holder.spinner_one.setSelection(arrayPosition - skipped);
									break; // Break as we have found the correct value
								}
							}
						}
					} else if(hashMapValue.getClass() == ArrayList.class){
						valueArray = (ArrayList<String>)hashMapValue;
						if(valueArray != null){
							for(int i = 0; i < size; i++){
								int arrayPosition;
								if(acParameter.getTitle() != null)
									arrayPosition = i + 1; // Because the title is one position
								else
									arrayPosition = i;
							}
						}
					}
				}
				
				
				// Fix the spinner so we do not get any random values in the field when creating
				// the view
				lastPositions.put(pos, holder.spinner_one.getSelectedItemPosition());
				
				// Set all listeners on elements
				holder.spinner_one.setOnItemSelectedListener(onItemSelectedListenerOne);
				
				// This will hold the spinner_one id
				holder.spinner_one.setTag(pos);
				
				// A spinner with zero or one value is hidden together with its title.
				if(size < 2){
					holder.spinner_one_title.setVisibility(View.GONE);
					holder.spinner_one.setVisibility(View.GONE);
				}
			} else if(type == ACParameter.PARAMETER_TYPE_CHECKBOX){
				
				// Html.fromHtml(...).toString() strips markup so the checkbox shows plain text;
				// type 6 shows the title as given.
				holder.checkedTextView.setText(Html.fromHtml(acParameter.getTitle()).toString());
				
				holder.checkedTextView.setOnClickListener(onCheckedTextViewClickListener);

				holder.checkedTextView.setTag(pos);
				// A stored value means checked, as the click listener keeps it.
				holder.checkedTextView.setChecked(ACReferences.getHashMapValue(acParameter.getKey(), this.parameterType) != null);
				
			} else if(type == ACParameter.PARAMETER_TYPE_CHECKBOX_EXTRA_LINES){
				
				holder.checkedTextView.setText(acParameter.getTitle());
				
				holder.checkedTextView.setOnClickListener(onCheckedTextViewClickListener);
				
				holder.checkedTextView.setTag(pos);
				holder.checkedTextView.setChecked(ACReferences.getHashMapValue(acParameter.getKey(), this.parameterType) != null);

			} else if(type == ACParameter.PARAMETER_TYPE_EDITTEXT){
				holder.edit_text_title.setText(Html.fromHtml(acParameter.getTitle()));
				if(acParameter.getSuffix() != null && acParameter.getSuffix().length() > 0)
					holder.edit_text_title.append(" ("+acParameter.getSuffix()+")");
				if(acParameter.getOptional() == 1)
					holder.edit_text_title.append(" "+context.getString(R.string.insert_ad_optional));
				holder.edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
				holder.edit_text.setTag(pos); // This will hold the edit_text id
				
				// Get the last value if it exists
				String setValue;
				Object edit_text_value;
				edit_text_value = ACReferences.getHashMapValue(acParameter.getKey(), this.parameterType);
				if(edit_text_value != null && edit_text_value.getClass() == String.class){
					setValue = (String)edit_text_value;
					if(setValue != null){
						holder.edit_text.setText(setValue);
					}
				}
				
				// Final copies let the anonymous TextWatcher capture the view and the parameter.
				editText = holder.edit_text;

				param = acParameter;
				// The watcher is added after the restored text is set, so restoring does not write
				// the value back.
				holder.edit_text.addTextChangedListener(new TextWatcher(){
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						Object tag = editText.getTag();
						int position = Integer.valueOf(tag.toString());
						
						// With a default, the text is stored only when the stored value is already
						// a String; without a default, it is always stored.
						if(param.getDefaultValue() != null){
							Object return_obj = ACReferences.getHashMapValue(param.getKey(), ACInsertAdParametersAdapter.this.parameterType);
							if(return_obj != null){
								if(return_obj.getClass() == String.class){ 
									ACReferences.addHashMapValue(acParameters.get(position).getKey(), s.toString(), ACInsertAdParametersAdapter.this.parameterType);
								} else if(return_obj.getClass() == ArrayList.class){ 
									ArrayList<String> valueArray = (ArrayList<String>)return_obj;
									ACReferences.addHashMapValue(param.getKey(), valueArray, ACInsertAdParametersAdapter.this.parameterType);
								}
							}
						} else {
							ACReferences.addHashMapValue(acParameters.get(position).getKey(), s.toString(), ACInsertAdParametersAdapter.this.parameterType);
						}
					}
				});
			} else if(type == ACParameter.PARAMETER_TYPE_EDITTEXT_NUMBER){
				holder.edit_text_title.setText(Html.fromHtml(acParameter.getTitle()));
				if(acParameter.getSuffix() != null && acParameter.getSuffix().length() > 0)
					holder.edit_text_title.append(" ("+acParameter.getSuffix()+")");
				if(acParameter.getOptional() == 1)
					holder.edit_text_title.append(" "+context.getString(R.string.insert_ad_optional));
				holder.edit_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				// Set after the input type, this key listener limits entry to the digits 0 to 9.
				holder.edit_text.setKeyListener(new DigitsKeyListener(){});
				holder.edit_text.setTag(pos); // This will hold the edit_text id
				
				// Get the last value if it exists
				String setValue;
				Object edit_text_value;
				edit_text_value = ACReferences.getHashMapValue(acParameter.getKey(), this.parameterType);
				if(edit_text_value != null && edit_text_value.getClass() == String.class){
					setValue = (String)edit_text_value;
					if(setValue != null){
						holder.edit_text.setText(setValue);
					}
				}
				
				editText = holder.edit_text;

				param = acParameter;
				holder.edit_text.addTextChangedListener(new TextWatcher(){
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						Object tag = editText.getTag();
						int position = Integer.valueOf(tag.toString());
						
						if(param.getDefaultValue() != null){
							Object return_obj = ACReferences.getHashMapValue(param.getKey(), ACInsertAdParametersAdapter.this.parameterType);
							if(return_obj != null){
								if(return_obj.getClass() == String.class){ 
									ACReferences.addHashMapValue(acParameters.get(position).getKey(), s.toString(), ACInsertAdParametersAdapter.this.parameterType);
								} else if(return_obj.getClass() == ArrayList.class){ 
									ArrayList<String> valueArray = (ArrayList<String>)return_obj;
									ACReferences.addHashMapValue(param.getKey(), valueArray, ACInsertAdParametersAdapter.this.parameterType);
								}
							}
						} else {
							ACReferences.addHashMapValue(acParameters.get(position).getKey(), s.toString(), ACInsertAdParametersAdapter.this.parameterType);
						}
					}
				});
			} else if(type == ACParameter.PARAMETER_TYPE_EDITTEXT_MULTIPLE_LINES){
				holder.edit_text_title.setText(Html.fromHtml(acParameter.getTitle()));
				// The input type is set only when an extended type exists; "url" gets the URI
				// keyboard variation.
				if(acParameter.getExtendedType() != null){
					if(acParameter.getExtendedType().equals("url"))
						holder.edit_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
					else
						holder.edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				holder.edit_text.setMinLines(3);
				holder.edit_text.setSingleLine(false);
				holder.edit_text.setTag(pos); // This will hold the edit_text id
				
				// Get the last value if it exists
				String setValue;
				Object edit_text_value;
				edit_text_value = ACReferences.getHashMapValue(acParameter.getKey(), this.parameterType);
				if(edit_text_value != null && edit_text_value.getClass() == String.class){
					setValue = (String)edit_text_value;
					if(setValue != null){
						// The stored value is the plain text the watcher stored, line breaks included.
						holder.edit_text.setText(setValue);
					}
				}
				
				editText = holder.edit_text;

				param = acParameter;
				holder.edit_text.addTextChangedListener(new TextWatcher(){
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						Object tag = editText.getTag();
						int position = Integer.valueOf(tag.toString());
						
						if(param.getDefaultValue() != null){
							Object return_obj = ACReferences.getHashMapValue(param.getKey(), ACInsertAdParametersAdapter.this.parameterType);
							if(return_obj != null){
								if(return_obj.getClass() == String.class){ 
									ACReferences.addHashMapValue(acParameters.get(position).getKey(), s.toString(), ACInsertAdParametersAdapter.this.parameterType);
								} else if(return_obj.getClass() == ArrayList.class){ 
									ArrayList<String> valueArray = (ArrayList<String>)return_obj;
									ACReferences.addHashMapValue(param.getKey(), valueArray, ACInsertAdParametersAdapter.this.parameterType);
								}
							}
						} else {
							ACReferences.addHashMapValue(acParameters.get(position).getKey(), s.toString(), ACInsertAdParametersAdapter.this.parameterType);
						}
					}
				});
			}
		}
		
		// Holders are collected so that setParamErrors can reach the rows' error views.
		if(holder != null)
			paramHolders.add(holder);
		
		return view;
	}
    
	/** 
	 * Set the parameters of the object
	 * @param parameters takes an ArrayList of ACParameter
	 */
	public void addParameters(ArrayList<ACParameter> parameters){
		// Keeps the caller's list reference and leaves lastPositions as it is.
		acParameters = parameters;
		notifyDataSetChanged();
	}
	
	public void removeParameters(){
		acParameters = new ArrayList<ACParameter>();
		// Cleared so positions recorded for old rows cannot suppress selections in the new ones,
		// and errors and focus go to the new rows only.
		lastPositions = new Hashtable<Integer, Integer>();
		paramHolders.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Get the number of parameters
	 * @return Returns (int) the number of parameters
	 */
	@Override
	public int getCount() { 
		return acParameters.size();
	}
			
	/**
	 * Get a data element by position
	 * @param Takes the (int) position of a data element
	 * @return Returns (Object) as this is the standard implementation
	 */
	@Override
	public Object getItem(int position) {
		// Returns the position, not the ACParameter; use acParameters to get the parameter.
		return position;
	}
			
	/**
	 * Get the id of an item from an item position
	 * @param Takes a (int) position
	 * @return Returns (long) id as this is the standard implementation
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
}
