/*
 * Lets the user supply one ad picture, from the camera or picked from the media store, and hands
 * it back to ACInsertAd. Both paths meet in onActivityResult. There the file path is looked up,
 * readExifOrientation stores the orientation in ref.insert_ad_exif_info, and the bitmap is decoded
 * downsampled so its longer side is near 640 pixels. getRotatedImage then turns it upright, and
 * the JPEG bytes go to ACReferences.cachedImageInputStream. The result intent carries "image_id".
 * A "change" launch extra also shows a delete button, whose result carries "delete".
 */
package se.bradavo.Selvevik.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;

import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SCMV.R;
import se.selvevik.Selvevik.utilities.BLXITIUtil;

public class ACInsertAdPictureChooser extends Activity {

	Button takePicture;
	Button browseImage;
	Button deleteImage;
	Uri imageUri;
	ACReferences ref;
	/**
	 * True when the screen was opened with a "change" extra; the result intent then also carries
	 * "change".
	 */
	Boolean change = false;
	HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Stays null unless a decoded image was compressed, in which case the result's "image_id" is
	 * null.
	 */
	String imageId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insert_ad_picture_chooser);
		
		ref = ACReferences.getACReferences();

		takePicture = (Button) findViewById(R.id.insert_ad_picture_chooser_take_picture_button);
		takePicture.setOnClickListener(takePictureListener);

		browseImage = (Button) findViewById(R.id.insert_ad_picture_chooser_get_picture_button);
		browseImage.setOnClickListener(browseImageListener);
		
		deleteImage = (Button) findViewById(R.id.insert_ad_picture_chooser_delete_picture_button);
		deleteImage.setOnClickListener(deleteImageListener);
		// When the intent has no extras, getExtras() returns null and the call throws. The empty
		// catch then leaves change false and the delete button as the layout defines it.
		try
		{
			if(getIntent().getExtras().containsKey("change"))
			{
				deleteImage.setVisibility(View.VISIBLE);
				change = true;
			}
			else
			{
				deleteImage.setVisibility(View.GONE);
				change = false;
			}
		}
		catch(Exception e2)
		{}
		
	}

	protected View.OnClickListener takePictureListener = new View.OnClickListener() {
		public void onClick(View view) {
			
			ContentValues values = new ContentValues();
			// An empty row is inserted first so the camera app gets a target URI through
			// EXTRA_OUTPUT. The same URI, kept in imageUri, is read back under request code 1,
			// because the camera result does not have to carry it.
			imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, 1);
			
			BLXITIUtil.xitiUtil(ACInsertAdPictureChooser.this).sendActionClick("insert_ad","take_photo");
		}
	};

	protected View.OnClickListener browseImageListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Request code 2 marks a gallery pick; the chosen item's URI comes back as the
			// returned intent's data.
			Intent browse = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			browse.setType("image/*");
			startActivityForResult(browse, 2);
			
			BLXITIUtil.xitiUtil(ACInsertAdPictureChooser.this).sendActionClick("insert_ad","choose_from_album");
		}
	};
	
	protected View.OnClickListener deleteImageListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			// The delete button is only visible in change mode. It finishes with RESULT_OK,
			// "delete" set to true and no image id.
			Intent delete = new Intent(ACInsertAdPictureChooser.this, ACInsertAd.class);
			delete.putExtra("delete", true);
			ACInsertAdPictureChooser.this.setResult(RESULT_OK, delete);
			ACInsertAdPictureChooser.this.finish();
		}
	};
	
	/**
	 * Writes the EXIF orientation tag of a JPEG into ref.insert_ad_exif_info. It writes 0 on
	 * platform level 3 or lower, or when the metadata is not JPEG (the cast fails), the tag is
	 * missing or its description is not an integer. Every such failure lands in the catch. 0
	 * matches no case in getRotatedImage, so the image stays as decoded.
	 */
	@SuppressWarnings("deprecation")
	public void readExifOrientation(String filename)
	{
		if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() > 3)
        {
			try {
				IImageMetadata metadata = null;
				JpegImageMetadata jpegmetadata;
				
				metadata = Sanselan.getMetadata(new File(filename));
				
					jpegmetadata = (JpegImageMetadata) metadata;
				
				TiffField field = jpegmetadata.findEXIFValue(TiffConstants.TIFF_TAG_ORIENTATION);
				// The tag's value description is parsed as the number. For example "6" becomes 6,
				// which getRotatedImage turns into a 90-degree rotation.
				ref.insert_ad_exif_info = Integer.parseInt(field.getValueDescription());
			} 
			catch(Exception e)
			{
				ref.insert_ad_exif_info = 0;
			}
		}
		else
		{
			ref.insert_ad_exif_info = 0;
		}
	};
	
	/**
	 * Maps orientation values in pairs: 3 and 4 to 180 degrees, 5 and 6 to 90, and 7 and 8 to 270.
	 * Each builds a new, filtered bitmap through the matrix. Any other value returns the input
	 * bitmap unchanged.
	 */
	private Bitmap getRotatedImage(Bitmap bitmap, int exif_info)
	{
		Matrix matrix = new Matrix();
		
		// rotate bitmap if needed
		// rotate 180 degrees
		switch(exif_info)
		{
			case 3: matrix.postRotate(180); 
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					break;

			case 4: matrix.postRotate(180);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					break;
					
			// rotate 90 degrees
			case 5: matrix.postRotate(90);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					break;
			
			case 6: matrix.postRotate(90);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					break;
					
			// rotate 270 degrees
			case 7: matrix.postRotate(270);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					break;
					
			case 8: matrix.postRotate(270);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					break;
					
			default:
				break;
		}
		return bitmap;
	}
	
	@SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		// take photo
		case 1:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageUri;

				if (selectedImage != null) {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// The DATA column gives the file path on disk, which both Sanselan and
					// BitmapFactory read from.
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath = cursor.getString(columnIndex);

					// check for exif info (not supported below Donut, ie 1.6)
					readExifOrientation(filePath);
					
					cursor.close();

					BitmapFactory.Options o = new BitmapFactory.Options();
					// This bounds-only pass fills outWidth and outHeight without allocating
					// pixels, so the sample size can be chosen before the real decode.
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, o);
					
					int width = o.outWidth;
					int height = o.outHeight;
					
					boolean fitsMaxSize = width <= 640 && height <= 640;
					float scaling = 0;
					
					if(!fitsMaxSize)
					{
						if(width >= height)
						{
							// The sample size is the longer side divided by 640, rounded. A
							// 2048x1536 photo gives 3.2, which rounds to 3. A 700-pixel side gives
							// 1.09, which rounds to 1, so that image decodes at full size.
							scaling = (float) width/640;
							int resample = Math.round(scaling);
							
							BitmapFactory.Options o2 = new BitmapFactory.Options();
							o2.inSampleSize = resample;
							
							ref.cachedImage = getRotatedImage(BitmapFactory.decodeFile(filePath, o2), ref.insert_ad_exif_info);
						}
						else
						{
							scaling = (float) height/640;
							int resample = Math.round(scaling);
							
							BitmapFactory.Options o2 = new BitmapFactory.Options();
							o2.inSampleSize = resample;
							
							ref.cachedImage = getRotatedImage(BitmapFactory.decodeFile(filePath, o2), ref.insert_ad_exif_info);
						}
					}
					else
					{
						BitmapFactory.Options o2 = new BitmapFactory.Options();
						o2.inSampleSize = 1;
						
						ref.cachedImage = getRotatedImage(BitmapFactory.decodeFile(filePath), ref.insert_ad_exif_info);
					}
					
					// A decode that returns null skips compression, and imageId keeps its previous
					// value.
					if(ref.cachedImage != null)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    		// Quality is 60. The bytes are kept in the static
			    		// ACReferences.cachedImageInputStream, while the bitmap itself stays in
			    		// ref.cachedImage.
			    		ref.cachedImage.compress(Bitmap.CompressFormat.JPEG, 60, baos);
			    		ACReferences.cachedImageInputStream = new ByteArrayInputStream(baos.toByteArray());
			    		
			    		if(ACReferences.cachedImageInputStream != null)
			    			imageId = ACSelvevikConnection.newAdInsertImageForImageId();
					}
					
					runOnUiThread(new Runnable() { 
						public void run() {
							// setResult delivers this intent to whichever activity started this
							// one; the named class only labels it.
							Intent intent = new Intent(ACInsertAdPictureChooser.this, ACInsertAd.class);
							intent.putExtra("image_id", imageId);
							if(change)
								intent.putExtra("change", true);
							
							ACInsertAdPictureChooser.this.setResult(RESULT_OK, intent);
							ACInsertAdPictureChooser.this.finish();
						}
					});
				}

				break;
			} else if (resultCode == RESULT_CANCELED) {

				Intent intent = new Intent(this, ACInsertAd.class);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;

		case 2:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);

				// check for exif info (not supported below Donut, ie 1.6)
				readExifOrientation(filePath);
				
				cursor.close();

				// The same bounds pass, downsampling to about 640 pixels, rotation and compression
				// as the camera path, here applied to the picked file.
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, o);
				
				int width = o.outWidth;
				int height = o.outHeight;
				
				boolean fitsMaxSize = width <= 640 && height <= 640;
				float scaling = 0;
				
				if(!fitsMaxSize)
				{
					if(width >= height)
					{
						scaling = (float) width/640;
						int resample = Math.round(scaling);
						
						BitmapFactory.Options o2 = new BitmapFactory.Options();
						o2.inSampleSize = resample;
						
						ref.cachedImage = getRotatedImage(BitmapFactory.decodeFile(filePath, o2), ref.insert_ad_exif_info);
					}
					else
					{
						scaling = (float) height/640;
						int resample = Math.round(scaling);
						
						BitmapFactory.Options o2 = new BitmapFactory.Options();
						o2.inSampleSize = resample;
						
						ref.cachedImage = getRotatedImage(BitmapFactory.decodeFile(filePath, o2), ref.insert_ad_exif_info);
					}
				}
				else
				{
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inSampleSize = 1;
					
					ref.cachedImage = getRotatedImage(BitmapFactory.decodeFile(filePath, o2), ref.insert_ad_exif_info);
				}
				
				if(ref.cachedImage != null)
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    		ref.cachedImage.compress(Bitmap.CompressFormat.JPEG, 60, baos);
		    		ACReferences.cachedImageInputStream = new ByteArrayInputStream(baos.toByteArray());
		    		
		    		if(ACReferences.cachedImageInputStream != null)
		    			imageId = ACSelvevikConnection.newAdInsertImageForImageId();
				}
				
				runOnUiThread(new Runnable() { 
					public void run() {
						Intent intent = new Intent(ACInsertAdPictureChooser.this, ACInsertAd.class);
						intent.putExtra("image_id", imageId);
						if(change)
							intent.putExtra("change", true);
						
						ACInsertAdPictureChooser.this.setResult(RESULT_OK, intent);
						ACInsertAdPictureChooser.this.finish();
					}
				});

				break;
			} else if (resultCode == RESULT_CANCELED) {

				Intent intent = new Intent(this, ACInsertAd.class);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}

	}

}
