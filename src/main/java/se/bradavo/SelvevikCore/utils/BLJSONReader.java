package se.bradavo.SelvevikCore.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BLJSONReader 
{

	// Reads a raw resource and parses it as a JSON object
	public static JSONObject readJSONFromResourceId(Context context, int resourceId)
	{
		JSONObject jsonObject = null;
		
		InputStream inputStream = context.getResources().openRawResource(resourceId);
		
		byte buffer[] = new byte[1000];
		ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
		int read;
		try 
		{
			// Reads 1000-byte chunks until read returns -1. The whole text is turned into a String
			// with the default charset once all chunks are read.
			while((read = inputStream.read(buffer)) >= 0)
			{
			        outputStream.write(buffer, 0, read);
			}
			inputStream.close();
		} catch (IOException e1) {
				e1.printStackTrace();
		}
		
		String str= outputStream.toString();
		try 
		{
			jsonObject = new JSONObject(str);
		} 
		catch (JSONException e2) 
		{
			e2.printStackTrace();
		} 
		return jsonObject;
	}
}
