/*
 * Runs one authenticated REST call through the ACRESTClient base. It appends ".json" to the
 * resource unless the resource ends in ".php". It adds app_id and any hash to the GET or POST
 * parameters and sends the request. If the reply holds an "authorize" object, it takes the SHA-1
 * of the challenge plus the API key, saves that hash in ACSettings and sends the request once
 * more. Because the hash lives in ACSettings, later instances send it from the start.
 */
package se.bradavo.SelvevikCore.connetion;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import se.bradavo.SelvevikCore.settings.ACSettings;

public class ACRESTClientAuth extends ACRESTClient {

	private ACSettings mACSettings;
	/**
	 * Optional hash supplied through setHash; it is added to the parameters before the stored
	 * settings hash is looked up.
	 */
	String hash;
	
	public ACRESTClientAuth(Context context) {
		super();
		mACSettings = ACSettings.getACSettings(context);
	}

	public JSONObject makeSynchronousRESTCallWithError() {

		JSONObject result = null;

		// For a resource such as "ads" the request goes to "ads.json"; "login.php" is left as it
		// is.
		if (getResource() != null && !getResource().endsWith(".php")) {
			setResource(getResource() + ".json");
		} else {
			setResource(getResource());
		}

		HashMap<String, Object> newGetParameters = getGetParameters();
		HashMap<String, Object> newPostParameters = getPostParameters();

		if (newGetParameters == null) {
			newGetParameters	= new HashMap<String, Object>();
		}
		if (newPostParameters == null) {
			newPostParameters = new HashMap<String, Object>();
		}

		// Only "GET" and "POST" get app_id and the hash; any other method gets neither.
		if (method.equals("GET")) {
			newGetParameters.put("app_id", BLEnvironment.API_ID);
			if (hash != null) {
				newGetParameters.put("hash", hash);
			}
			setGetParameters(newGetParameters);
		} else if (method.equals("POST")) {
			newPostParameters.put("app_id", BLEnvironment.API_ID);
			if (hash != null) {
				newPostParameters.put("hash", hash);
			}
			setPostParameters(newPostParameters);
		}

		// This local shadows the field. When ACSettings holds a hash, it replaces the field's
		// value under the same "hash" key.
		String hash = mACSettings.getAuthHash();

		if (hash != null) {
			addAuthHashParameter(hash);
		}

		result = jsonRequest();

		// A reply with an "authorize" object means the sent hash was missing or not accepted. The
		// request is repeated once only, so a second challenge is returned to the caller.
		if (result != null && result.optJSONObject("authorize") != null) {
			String challenge = result.optJSONObject("authorize").optString("challenge");
			hash = generateSHA1(challenge+BLEnvironment.API_KEY);
			addAuthHashParameter(hash);
			mACSettings.setAuthHash(hash);
			result = jsonRequest();
		}

		return result;
	}

	/**
	 * Writes into the maps returned by the getters. The setters called earlier ensure those maps
	 * are not null for GET and POST.
	 */
	private void addAuthHashParameter(String hash) {

		if (method.equals("GET")) {
			getGetParameters().put("hash", hash);
		} else if (method.equals("POST")) {
			getPostParameters().put("hash", hash);
		}
	}

	/**
	 * Returns null when there is no response or entity, or when reading or JSON parsing fails; the
	 * caller cannot tell these cases apart.
	 */
	private JSONObject jsonRequest() {
		JSONObject result = null;
		try {
			HttpResponse response = httpRequest();
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = entity.getContent();

					String inputString = makeStringFromStream(inputStream);
					result = new JSONObject(inputString);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Encodes the text with BLEnvironment.ENCODING and hashes it. Returns null if that encoding or
	 * SHA-1 is unavailable.
	 */
	public String generateSHA1(String val) {
		String sha1 = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(val.getBytes(BLEnvironment.ENCODING), 0, val.length());
			sha1 = convertToHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sha1;
	}

	/**
	 * Turns each byte into two lowercase hex digits, high nibble first. For example, 0x3A gives
	 * '3' then 'a', so a 20-byte SHA-1 digest becomes 40 characters.
	 */
	private static String convertToHex(byte[] data) { 
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) { 
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				if ((0 <= halfbyte) && (halfbyte <= 9)) 
					buf.append((char) ('0' + halfbyte));
				else 
					buf.append((char) ('a' + (halfbyte - 10))); 
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		} 
		return buf.toString();
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getHash() {
		return hash;
	}
}
