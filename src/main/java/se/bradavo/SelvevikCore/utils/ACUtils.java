/*
 * Groups unrelated static helpers around resources, images, map positions, relative time text,
 * hashing, streams and number checks. The image helper fetches the same URL twice through
 * ACRESTClient: once to read only the dimensions, and once to decode with a sample size chosen
 * from them. The methods share no state. Most failures are printed and turned into null, an empty
 * string or false rather than thrown.
 */
package se.bradavo.SelvevikCore.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import se.bradavo.SelvevikCore.connetion.ACRESTClient;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;

public class ACUtils 
{
	
	public static String getStringResourceByName(Context context, String name) 
    {
		// getIdentifier returns 0 when no string has that name. getString(0) then throws
		// NotFoundException, which is swallowed, so the method returns an empty string.
		int resId = context.getResources().getIdentifier(context.getPackageName() + ":string/" + name, null, null);
		String text = new String();
		try
		{
			text =  context.getString(resId);
		}
		catch(Resources.NotFoundException r)
		{
		}
		return text;
	}
	
	public static Bitmap getResizedBitmapFromUrl(String imageUrl, int viewWidth, int viewHeight) 
	{
		ACRESTClient acRESTClient = new ACRESTClient();
		// The full image URL goes in as the resource, with an empty base.
		acRESTClient.setBaseUrl("");
		acRESTClient.setMethod("GET");
		acRESTClient.setResource(imageUrl);
		
		try 
		{
			HttpResponse response = acRESTClient.httpRequest();
			if(response != null) 
			{
				HttpEntity entity = response.getEntity();
				if(entity != null)	
				{
					InputStream inStream = entity.getContent();
					if(inStream != null)
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
					    // A bounds-only decode fills outWidth and outHeight without allocating
					    // pixels, but it consumes the stream, which is why the image is requested
					    // again below for the real decode.
					    options.inJustDecodeBounds = true;
					   
					    BitmapFactory.decodeStream(inStream, null, options);
					
					    int width = options.outWidth;
					    int height = options.outHeight;
					
					    // If the bounds decode fails, outWidth and outHeight are -1, so the image
					    // counts as fitting and is decoded at full size.
					    boolean fitsView = true;
					    int factor = 1;
					    if(width > viewWidth || height > viewHeight)
					    	fitsView = false;
					    
					    if(!fitsView)
					    {
					    	// The sample size comes from the larger side only. Example: a 1000x600
					    	// image for a 400x400 view gives 1000/400 = 2.5, rounded to 3. A
					    	// 500-wide image for a 400-wide view gives 1.25, rounded to 1, so it
					    	// is decoded at full size even though it does not fit.
					    	if(width>=height)
					    	{
					    		float f = (float)width/viewWidth;
								factor = Math.round(f);
								
					    		BitmapFactory.Options options2 = new BitmapFactory.Options();
								options2.inSampleSize = factor;
					
					    		ACRESTClient acRESTClient2 = new ACRESTClient();
					    		acRESTClient2.setBaseUrl("");
					    		acRESTClient2.setMethod("GET");
					    		acRESTClient2.setResource(imageUrl);
					    		
					    		HttpResponse response2 = acRESTClient2.httpRequest();
								if(response2 != null) 
								{
									HttpEntity entity2 = response2.getEntity();
									if(entity2 != null)	
									{
										InputStream inStream2 = entity2.getContent();
										if(inStream2 != null)
										{
											return BitmapFactory.decodeStream(inStream2, null, options2);
										}
									}
								}
					    	}
					    	else
					    	{
					    		float f = (float)height/viewHeight;
								factor = Math.round(f);
								
					    		BitmapFactory.Options options2 = new BitmapFactory.Options();
								options2.inSampleSize = factor;
					
					    		ACRESTClient acRESTClient2 = new ACRESTClient();
					    		acRESTClient2.setBaseUrl("");
					    		acRESTClient2.setMethod("GET");
					    		acRESTClient2.setResource(imageUrl);
					    		
					    		HttpResponse response2 = acRESTClient2.httpRequest();
								if(response2 != null) 
								{
									HttpEntity entity2 = response2.getEntity();
									if(entity2 != null)	
									{
										InputStream inStream2 = entity2.getContent();
										if(inStream2 != null)
										{
											return BitmapFactory.decodeStream(inStream2, null, options2);
										}
									}
								}
					    	}
					    }
					    else
					    {
					    	// The image already fits the view, so it is decoded without
					    	// downsampling.
					    	BitmapFactory.Options options2 = new BitmapFactory.Options();
					    	options2.inSampleSize = 1;
							
							ACRESTClient acRESTClient2 = new ACRESTClient();
							acRESTClient2.setBaseUrl("");
							acRESTClient2.setMethod("GET");
							acRESTClient2.setResource(imageUrl);
					    	
							HttpResponse response2 = acRESTClient2.httpRequest();
							if(response2 != null) 
							{
								HttpEntity entity2 = response2.getEntity();
								if(entity2 != null)	
								{
									InputStream inStream2 = entity2.getContent();
									if(inStream2 != null)
									{
										return BitmapFactory.decodeStream(inStream2, null, options2);
									}
								}
							}
					    }
					}
				}
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// Reached when either request yields no response, entity or stream, or after an
		// IOException.
		return null;
	}
	
	/**
	 * Counts position down while walking the entries, so position 2 returns the third key in the
	 * map's iteration order, which for a plain HashMap is not insertion order. A negative or
	 * too-large position returns null.
	 */
	public static Object getKeyFromHashMapAt(Map<Object, Object> hashMap, int position) 
	{
		Iterator<Map.Entry<Object, Object>> it = hashMap.entrySet().iterator();
		while (it.hasNext()) 
		{
			Map.Entry<Object, Object> pairs = it.next();
			if(position == 0)
			{
				return pairs.getKey();
			}
			position--;
		}
		return null;
	}
	
	/**
	 * Same walk as getKeyFromHashMapAt, but returns the value instead of the key.
	 */
	public static Bitmap getValueFromHashMapAt(Map<String, Bitmap> hashMap, int position) 
	{
		Iterator<Map.Entry<String, Bitmap>> it = hashMap.entrySet().iterator();
		while (it.hasNext()) 
		{
			Map.Entry<String, Bitmap> pairs = it.next();
			if(position == 0)
			{
				return pairs.getValue();
			}
			position--;
		}
		return null;
	}
	
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel for positive input: 3 at density
	 * 1.5 gives 4.5 + 0.5 = 5.
	 */
	public static int convertToDensityPixels(Context context, int px)
	{
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (px * scale + 0.5f);
	}
	
	// fromDate is a timestamp in seconds
	public static String timeAgoInWords(double fromDate)
	{
		boolean future = false;
		// Integer division by 1000L drops the milliseconds before the result becomes a double.
		double now = System.currentTimeMillis() / 1000L;
		// Rounded to whole minutes, so the gaps between bands (89 to 90, 1439 to 1440, and so on)
		// are never hit. A negative difference means fromDate lies in the future.
		double distanceInMinutes = Math.round((now - fromDate) / 60.0);
		if(distanceInMinutes < 0.0)
		{
			future = true;
			distanceInMinutes *= -1.0;
		}
		String words;
		// Band sizes in minutes: an hour is 60, a day 1440, a month 43200 (30 days) and a year
		// 525600 (365 days). Example: 150 minutes gives Math.round(2.5) = 3, so "3 Hours ago"; 0
		// minutes gives "0 Minutes ago".
		if(distanceInMinutes <= 60.0)
			words = Math.round(distanceInMinutes) + " Minutes";
		else if(distanceInMinutes <= 89.0)
			words = "1 Hour";
		else if(distanceInMinutes >= 90.0 && distanceInMinutes <= 1439.0)
			words = Math.round(distanceInMinutes / 60.0) + " Hours";
		else if(distanceInMinutes >= 1440.0 && distanceInMinutes <= 2879.0)
			words = "1 Day";
		else if(distanceInMinutes >= 2880.0 && distanceInMinutes <= 43199.0)
			words = Math.round(distanceInMinutes / 1440.0) + " Days";
		else if(distanceInMinutes >= 43200.0 && distanceInMinutes <= 86399.0)
			words = "1 Month";
		else if(distanceInMinutes >= 86400.0 && distanceInMinutes <= 525599.0)
			words = Math.round(distanceInMinutes / 43200.0) + " Months";
		else if(distanceInMinutes >= 525600.0 && distanceInMinutes <= 1051199.0)
			words = "1 Year";
		else
			words = Math.round(distanceInMinutes / 525600.0) + " Years";
		// Future times get a prefix instead of the suffix, for example "About 5 Minutes".
		return future ? "About " + words : words + " ago";
	}
	
	public static String md5(String s) 
	{
	    try 
	    {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
	        // on that charset.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++)
	            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
	        return hexString.toString();
	
	    }
	    catch (NoSuchAlgorithmException e) 
	    {
	        e.printStackTrace();
	    }
	    // Returned only when the MD5 algorithm is unavailable.
	    return "";
	}
	
	public static String makeStringFromStream(InputStream stream)
	{
		String text = null;
		// A null stream yields null, not an empty string.
		if(stream != null)
		{
			BufferedReader reader = null;
			try 
			{
				reader = new BufferedReader(new InputStreamReader(stream, BLEnvironment.ENCODING));
			} 
			catch (UnsupportedEncodingException e1) 
			{
				e1.printStackTrace();
			}
			StringBuilder sb = new StringBuilder();
	
			String line = null;
			try 
			{
				while ((line = reader.readLine()) != null) 
				{
					// readLine strips the line terminator, so every line, including the last, ends
					// with "\n" in the result, and "\r\n" endings become "\n".
					sb.append(line + "\n");
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 
			finally 
			{
				try 
				{
					// Closed in finally so the stream is released even when reading fails; the
					// caller cannot reuse it afterwards.
					stream.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			text = sb.toString();
		}
		return text;
	}
	
	/**
	 * Uses Java serialization, so obj and everything it references must be Serializable, or
	 * writeObject throws NotSerializableException.
	 */
	public static byte[] getBytes(Object obj) throws IOException
	{
	      ByteArrayOutputStream bos = new ByteArrayOutputStream();
	      ObjectOutputStream out = new ObjectOutputStream(bos);   
	      out.writeObject(obj);
	      out.flush();
	      out.close();
	      bos.close();
	      byte[] buf = bos.toByteArray();
	      return buf;
	}
	
	public static byte[] getByteArrayFromByteArrayInputStream(ByteArrayInputStream byteArrayInputStream)
	{
		// available() on a ByteArrayInputStream is the count of unread bytes, so the buffer holds
		// exactly the rest of the stream.
		byte[] buffer = new byte[byteArrayInputStream.available()];
		try 
		{
			byteArrayInputStream.read(buffer);
		} catch (IOException e1) 
		{
			e1.printStackTrace();
		}
		// reset moves back to the mark, which is the start of the stream unless mark was called,
		// so the caller can read the same bytes again.
		byteArrayInputStream.reset();
		return buffer;
	}
	
	/**
	 * parseInt throws NumberFormatException for null, empty, non-digit or out-of-range text such
	 * as "2147483648", and each of these gives false.
	 */
	public static boolean isIntNumber (String num) 
	{
		boolean b = false;
		try
		{
			Integer.parseInt(num);
			b = true;
		}
		catch (NumberFormatException nfe)
		{
		}
	    return b;   
	}
	
	private static String convertToHex(byte[] data) 
	{ 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) 
        { 
            // Each byte yields its high nibble, then its low nibble, because the do-while runs
            // exactly twice per byte. Example: 0x3F gives '3' then 'f'.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do 
            { 
                if ((0 <= halfbyte) && (halfbyte <= 9))
                        buf.append((char) ('0' + halfbyte));
                else 
                	buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } 
            while(two_halfs++ < 1);               
        } 
        return buf.toString();
	} 


	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{ 
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // Encodes with BLEnvironment.ENCODING rather than the default charset. The 20-byte digest
        // becomes 40 lowercase hex characters.
        md.update(text.getBytes(BLEnvironment.ENCODING));
        sha1hash = md.digest();
        return convertToHex(sha1hash);
	}
	
}
