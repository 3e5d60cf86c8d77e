package se.bradavo.SelvevikCore.utils;

import android.content.Context;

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
		StringBuilder stb=new StringBuilder();
		int read;
		try 
		{
			// Reads 1000-byte chunks until read returns -1. Each chunk is turned into a String
			// with the default charset.
			while((read = inputStream.read(buffer)) >= 0)
			{
			        String bufferString = new String(buffer, 0, read);
			        stb.append(bufferString);
			}
		} catch (IOException e1) {
				e1.printStackTrace();
		}
		
		String str= stb.toString();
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
