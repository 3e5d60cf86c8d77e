/*
 * Shows the images of an ad, passed as the serialized "acAd" extra, in a horizontal gallery that
 * opens at the optional "position" extra. ImageAdapter builds each cell from the static imageUrls
 * list that onCreate fills, and it passes each URL to one shared ImageDownloader together with the
 * progress bar. Each time a cell is selected, its index goes into the static lastSelectedImage,
 * into the activity result as "currentPosition", and into an "n/total" counter. onStart reports an
 * image view for the intent's "categoryId" through ACTNSSIFOHelper, so onCreate must have set
 * intent and acTNSSIFOHelper first.
 */
package se.bradavo.Selvevik.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.customclasses.ACCustomGallery;
import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SelvevikCore.imageloader.ImageDownloader;
import se.bradavo.SelvevikCore.sifo.ACTNSSIFOHelper;
import se.bradavo.SCMV.R;

public class ACImageGallery extends Activity {

	/**
	 * A single downloader instance serves every cell the adapter creates or reuses.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	/**
	 * Static, so the adapter and the selection listener read the list that the most recent
	 * onCreate assigned.
	 */
	public static ArrayList<String> imageUrls;

	public static ArrayList<Bitmap> images;

	View.OnTouchListener gestureListener;

	private Context context;

	private int position;

	ACAd acAd;
	
	LayoutInflater layoutInflater;

	Bundle bundle;
	
	Intent intent;

	ACTNSSIFOHelper acTNSSIFOHelper;

	Thread background;
	
	int screenWidth;

	ProgressDialog progressDialog;

	public ACCustomGallery gallery;
	
	public static int lastSelectedImage;

	public ProgressBar prog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_ad_gallery);
		
		prog = (ProgressBar)findViewById(R.id.img_progressbar);

		context = this;

		intent = getIntent();
		acAd = (ACAd) intent.getSerializableExtra("acAd");
		bundle = intent.getExtras();
		imageUrls = acAd != null ? acAd.getImages() : null;

		acTNSSIFOHelper = ACTNSSIFOHelper.getACTNSSIFOHelper();
		

		gallery = (ACCustomGallery) findViewById(R.id.gallery);
		
		// Without an ad or with an empty image list, the gallery gets no adapter and no listeners,
		// and the screen stays empty.
		if(acAd != null && imageUrls != null && imageUrls.size() > 0) {

			int position = 0;
			if(bundle != null && bundle.containsKey("position")) {
				
				System.out.println("PASSING POSITION: " + bundle.getInt("position"));
				
				position = bundle.getInt("position");
				
			}
			gallery.setAdapter(new ImageAdapter(this));
			
			gallery.setSelection(position);
			
			gestureDetector = new GestureDetector(new MyGestureDetector());
	        // Every touch on the gallery is fed to the gesture detector first. When the detector
	        // returns false, the gallery handles the event itself.
	        gestureListener = new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	                return gestureDetector.onTouchEvent(event);
	            }
	        };
	        gallery.setOnTouchListener(gestureListener);
	        
	        // With this set, the selection listener fires while a fling is still moving, so the
	        // counter keeps up during fast scrolling.
	        gallery.setCallbackDuringFling(true);

	        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	                public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
	                	lastSelectedImage = position;
	                	
	                	// The activity's own intent is reused as the result, so the caller gets
	                	// back the original extras plus "currentPosition".
	                	Intent rIntent = getIntent();
	                	rIntent.putExtra("currentPosition", lastSelectedImage);
	                	
	                	// setting result of the gallery
	                	setResult(RESULT_OK, rIntent);
	                	
	                	// The additions run left to right, so index 2 of 5 images gives 2 + 1 = 3
	                	// and then "3/5".
	                	String counterString = lastSelectedImage + 1 + "/" + imageUrls.size();

	            		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            		inflater.inflate(R.layout.ad_view_gallery_image, null);

	            		TextView gallery_title = (TextView) ACImageGallery.this.findViewById(R.id.gallery_title);

	            		gallery_title.setText(counterString);
	                }

	            public void onNothingSelected(AdapterView<?> parentView) {
	            }
	        });
		}

		Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	@Override
	protected void onStart() {
		super.onStart();

		System.out.println("CATEGORYID:" + intent.getStringExtra("categoryId"));
		// Uses the intent stored in onCreate, which always runs before onStart.
		acTNSSIFOHelper.sendImageViewMessageForAd(intent.getStringExtra("categoryId"));
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Shows the dialog only while the activity is not finishing.
	 */
	protected void showDialogSafe(int id) {
		if (!isFinishing()) {
			showDialog(id);
		}
	}

	public int getCount() {
		return 1;
	}

	public Object getItem(int i) {
		return i;
	}

	public long getItemId(int i) {
		return i;
	}

	/**
	 * Adapter with one cell per URL; the item and its id are both just the position.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void notifyDataSetInvalidated() {
			System.out.println("notifyDataSetInvalidated: " + ACImageGallery.class.getSimpleName());
			super.notifyDataSetInvalidated();
		}

		@Override
		public void notifyDataSetChanged() {

			System.out.println("notifyDataSetChanged: " + ACImageGallery.class.getSimpleName());

			super.notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ACViewHolder holder;
			// A new cell is inflated only when no recycled view is offered; otherwise the holder
			// stored in the view's tag is reused.
			if (convertView == null) {
				layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.ad_view_gallery_image, null); 

				holder = new ACViewHolder();

				holder.image = (ImageView) convertView.findViewById(R.id.ad_view_gallery_image_view);

				holder.image_url = imageUrls.get(position);

				convertView.setTag(holder);
			} else {
				holder = (ACViewHolder) convertView.getTag();
			}

			// Called for recycled views as well, so a reused cell is pointed at the URL of its new
			// position.
			imageDownloader.download(imageUrls.get(position), holder.image, null, prog);

			Gallery.LayoutParams params = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
			// Each image is 30 pixels narrower than the screen, with side padding of a thirtieth
			// of that width. On a 720-pixel screen that is width 690 and padding 23 on each side.
			int width = (getResources().getDisplayMetrics().widthPixels) - 30;

			holder.image.setLayoutParams(new Gallery.LayoutParams(width, Gallery.LayoutParams.FILL_PARENT));
			holder.image.setPadding(width/30, 0, width/30, 0);
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			

			return convertView;
		} 


	}  

	/**
	 * Turns density-independent units into pixels, truncating the result: 10 at density 1.5 gives
	 * 15.
	 */
	public int convertDensityPixel(int pix) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int)(pix * scale);
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {
	        try {
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                return false;
	            
	        } catch (Exception e) {
	        }
	        return false;
	    }

	}
	/**
	 * Gives other screens the index of the image last selected in any instance, since the field is
	 * static.
	 */
	public static int getLastSelectedImage() {
		
		return lastSelectedImage;
		
	}
    private GestureDetector gestureDetector;
    private static final int SWIPE_MAX_OFF_PATH = 35;
    
}
