/*
 * Builds tracking parameter maps for screens and user actions and hands each one to
 * sendTNSSIFOMessageWithParameters. Each public send method pairs a two-letter code under the "id"
 * key with a category id under the "category" key. The category comes from the caller, from a
 * fixed "0", or from an ACReferences lookup that falls back from subcategory to category to
 * category_group and finally to "0". sendTNSSIFOMessageWithParameters then works on a new
 * background thread: it copies the map, adds the "cpid" and "type" entries, and sets up an
 * ACRESTClient for a GET with the copy as its query parameters.
 */
package se.bradavo.SelvevikCore.sifo;

import java.util.HashMap;

import se.bradavo.SelvevikCore.connetion.ACRESTClient;
import se.bradavo.SelvevikCore.refs.ACReferences;

public class ACTNSSIFOHelper{
	
	/**
	 * Shared instance, created on the first call to getACTNSSIFOHelper and returned by every later
	 * call.
	 */
	static ACTNSSIFOHelper acTNSSIFOHelper;
	ACReferences acReferences;
	
	/**
	 * Page codes, each sent as the value of the "id" parameter to tell which screen was shown.
	 */
	private String acTNSPageKeyAdList 			= "LI";
	private String acTNSPageKeyAdView 			= "VI";
	private String acTNSPageKeyImageView 		= "IV";
	private String acTNSPageKeyAdWatches 		= "AW";
	private String acTNSPageKeySavedAds 		= "AS";
	private String acTNSPageKeyInsertAd 		= "AI";
	
	/**
	 * Action codes go under the same "id" key as the page codes, so one message carries either a
	 * page code or an action code.
	 */
	private String acTNSActionKeyMail 			= "AR";
	private String acTNSActionKeyTip 			= "AT";
	private String acTNSActionKeyAdInserted  	= "AV";
	
	/**
	 * Query parameter names. The first and last are filled in on the background thread, and the
	 * middle two by the public send methods.
	 */
	private String acTNSSIFOHelperKeyCPID 		= "cpid";
	private String acTNSSIFOHelperKeyCategoryId = "category";
	private String acTNSSIFOHelperKeyContentId 	= "id";
	private String acTNSSIFOHelperKeyContentType = "type";


	
	private String CPID 						= "YOUR_CPID";
	
	/**
	 * Sent as the "type" value in every message.
	 */
	private String device 						= "application_android";

	
	// Singleton
	public ACTNSSIFOHelper() 
	{	
		super();
		acReferences = ACReferences.getACReferences();
	}
	
	public static ACTNSSIFOHelper getACTNSSIFOHelper()
	{
		if(acTNSSIFOHelper == null)
			acTNSSIFOHelper = new ACTNSSIFOHelper();
		
		return acTNSSIFOHelper;
	}
	
	// App Methods
	public void sendTNSSIFOMessageWithParameters(final HashMap<String, Object> parameters)
	{
		// The caller returns at once, while the copy and the client setup run on a new thread for
		// each message.
		final Thread background = new Thread(new Runnable() 
		{
			public void run() 
			{
				ACRESTClient acRESTClient = new ACRESTClient();
				
				// Shallow copy, so the added cpid and type entries never appear in the caller's
				// map.
				HashMap<String, Object> newParameters = (HashMap<String, Object>) parameters.clone();
				// These puts come after the copy, so they replace any cpid or type the caller
				// supplied.
				newParameters.put(acTNSSIFOHelperKeyCPID, CPID);
				newParameters.put(acTNSSIFOHelperKeyContentType, device);
		        
				acRESTClient.setMethod("GET");
				acRESTClient.setBaseUrl("http://bh.mobiletech.no/sifo/img");
				acRESTClient.setGetParameters(newParameters);
			}
		});
		background.start();
	}
	
	// Converts search parameters to categoryIds for tracking
	public String categoryIdInSearchParameters()
	{
		// Tries the most specific category first. Example: with no subcategory stored and category
		// "1040", the result is "1040"; with none of the three stored, it is "0". A stored value
		// that is not a String makes the cast throw ClassCastException.
		String categoryIdString = (String) ACReferences.getHashMapValue("subcategory", 	ACReferences.ParameterType.LIST_PARAMETER_VALUES);
		if(categoryIdString == null)
			categoryIdString = (String) ACReferences.getHashMapValue("category", 		ACReferences.ParameterType.LIST_PARAMETER_VALUES);
		if(categoryIdString == null)
			categoryIdString = (String) ACReferences.getHashMapValue("category_group", 	ACReferences.ParameterType.LIST_PARAMETER_VALUES);
		if(categoryIdString == null)
			categoryIdString = "0";
		return categoryIdString;
	}

	/**
	 * Uses the same fallback as categoryIdInSearchParameters, but reads from the parameter set the
	 * caller names instead of the list parameters.
	 */
	public String categoryIdInInsertAdParameters(ACReferences.ParameterType parameterType)
	{
		String categoryIdString = (String) ACReferences.getHashMapValue("subcategory", 		parameterType);
		if(categoryIdString == null)
			categoryIdString = (String) ACReferences.getHashMapValue("category", 			parameterType);
		if(categoryIdString == null)
			categoryIdString = (String) ACReferences.getHashMapValue("category_group", 		parameterType);
		if(categoryIdString == null)
			categoryIdString = "0";
		return categoryIdString;
	}
	
	// Public App Methods
	public void sendAdListMessageForContext()
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(acTNSSIFOHelperKeyContentId, acTNSPageKeyAdList);
		// The ad list reports the category taken from the current search parameters.
		parameters.put(acTNSSIFOHelperKeyCategoryId, categoryIdInSearchParameters());
		sendTNSSIFOMessageWithParameters(parameters);
	}
	
	public void sendAdWatchListMessage()
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(acTNSSIFOHelperKeyContentId, acTNSPageKeyAdWatches);
		// Lists not tied to a category report "0", the same value the lookups fall back to.
		parameters.put(acTNSSIFOHelperKeyCategoryId, "0");
		sendTNSSIFOMessageWithParameters(parameters);
	}
	
	/**
	 * Sends the same AW code as sendAdWatchListMessage and differs only in carrying the caller's
	 * category instead of "0".
	 */
	public void sendAdWatchMessageForAdWatch(String categoryId)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(acTNSSIFOHelperKeyContentId, acTNSPageKeyAdWatches);
		parameters.put(acTNSSIFOHelperKeyCategoryId, categoryId);
		sendTNSSIFOMessageWithParameters(parameters);
	}
	
	public void sendAdViewMessageForAd(String categoryId)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(acTNSSIFOHelperKeyContentId, acTNSPageKeyAdView);
		parameters.put(acTNSSIFOHelperKeyCategoryId, categoryId);
		sendTNSSIFOMessageWithParameters(parameters);
	}
	
	public void sendImageViewMessageForAd(String categoryId)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(acTNSSIFOHelperKeyContentId, acTNSPageKeyImageView);
		parameters.put(acTNSSIFOHelperKeyCategoryId, categoryId);
		sendTNSSIFOMessageWithParameters(parameters);
	}
	
	public void sendMailSentMessageForAd(String categoryId)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(acTNSSIFOHelperKeyContentId, acTNSActionKeyMail);
		parameters.put(acTNSSIFOHelperKeyCategoryId, categoryId);
		sendTNSSIFOMessageWithParameters(parameters);
	}
	
	public void sendTipSentMessageForAd(String categoryId)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(acTNSSIFOHelperKeyContentId, acTNSActionKeyTip);
		parameters.put(acTNSSIFOHelperKeyCategoryId, categoryId);
		sendTNSSIFOMessageWithParameters(parameters);
	}
	
	public void sendSavedAdsListMessage()
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(acTNSSIFOHelperKeyContentId, acTNSPageKeySavedAds);
		parameters.put(acTNSSIFOHelperKeyCategoryId, "0");
		sendTNSSIFOMessageWithParameters(parameters);
	}
	
	public void sendInsertAdMessage(ACReferences.ParameterType parameterType)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		// Page code for the insert-ad screen. sendInsertAdFinishedMessageForContext sends the
		// action code AV instead, and both take the category from the given parameter set.
		parameters.put(acTNSSIFOHelperKeyContentId, acTNSPageKeyInsertAd);
		parameters.put(acTNSSIFOHelperKeyCategoryId, categoryIdInInsertAdParameters(parameterType));
		sendTNSSIFOMessageWithParameters(parameters);
	}
	
	public void sendInsertAdFinishedMessageForContext(ACReferences.ParameterType parameterType)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(acTNSSIFOHelperKeyContentId, acTNSActionKeyAdInserted);
		parameters.put(acTNSSIFOHelperKeyCategoryId, categoryIdInInsertAdParameters(parameterType));
		sendTNSSIFOMessageWithParameters(parameters);
	}
	
}
