/*
 * Wraps the classified-ad HTTP API for an Android client: account ("my pages") requests, ad and
 * ad-list fetching, the category and region trees, per-category parameter lookup, ad insertion and
 * image upload. Every request builds a fresh ACRESTClientAuth from the static threadContext, so
 * the constructor or getACSelvevikConnection must run first; that also creates the shared
 * parameterCache. Each myPagesAccount method makes one blocking call on a new thread, updates the
 * User singleton on some successes, and reports through postRunnableToUiThread. The other fetch
 * and ad methods block the caller and return parsed objects or raw JSON. fetchCategories and
 * fetchRegions fill ACSettings and then notify queued Handlers under a lock.
 */
package se.bradavo.SelvevikCore.connetion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.bradavo.SelvevikCore.customclasses.User;
import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SelvevikCore.datasets.ACAdWatch;
import se.bradavo.SelvevikCore.datasets.ACAdsDataSet;
import se.bradavo.SelvevikCore.datasets.ACCategoriesDataSet;
import se.bradavo.SelvevikCore.datasets.ACCategory;
import se.bradavo.SelvevikCore.datasets.ACCategoryGroup;
import se.bradavo.SelvevikCore.datasets.ACCity;
import se.bradavo.SelvevikCore.datasets.ACEditAd;
import se.bradavo.SelvevikCore.datasets.ACListAd;
import se.bradavo.SelvevikCore.datasets.ACMunicipality;
import se.bradavo.SelvevikCore.datasets.ACPublishedAd;
import se.bradavo.SelvevikCore.datasets.ACRegion;
import se.bradavo.SelvevikCore.datasets.ACRegionsDataSet;
import se.bradavo.SelvevikCore.datasets.ACSubarea;
import se.bradavo.SelvevikCore.datasets.ACSubcategory;
import se.bradavo.SelvevikCore.datasets.ACUnpublishedAd;
import se.bradavo.SelvevikCore.handlers.ACAdsHandler;
import se.bradavo.SelvevikCore.parameters.ACParameter;
import se.bradavo.SelvevikCore.parameters.ACParameterCache;
import se.bradavo.SelvevikCore.parameters.ACParameterCacheType;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SelvevikCore.utils.ACUtils;

public class ACSelvevikConnection {
	
	/**
	 * Resource names for the account endpoints. Each myPagesAccount method sets exactly one of
	 * them as the resource under MY_PAGES_BASE_URL.
	 */
	public final static String MY_PAGES_ACCOUNT_ADWATCHES = "account_adwatches";
	public final static String MY_PAGES_ACCOUNT_GET_ADWATCH_ADS = "account_get_adwatch_ads";
	public final static String MY_PAGES_ACCOUNT_ADWATCH_CREATE = "account_adwatch_create";
	public final static String MY_PAGES_ACCOUNT_ADWATCH_DELETE = "account_adwatch_delete";
	public final static String MY_PAGES_ACCOUNT_SAVE_AD = "account_save_ad";
	public final static String MY_PAGES_ACCOUNT_DELETE_SAVE_AD = "account_delete_save_ad";
	public final static String MY_PAGES_ACCOUNT_GET_SAVED_ADS = "account_get_saved_ads";
	public final static String MY_PAGES_ACCOUNT_GET_PUBLISHED_ADS = "account_get_published_ads";
	public final static String MY_PAGES_ACCOUNT_GET_UNPUBLISHED_ADS = "account_get_unpublished_ads";
	public final static String MY_PAGES_ACCOUNT_LOGIN = "account_login";
	public static final String MY_PAGES_ACCOUNT_CREATE = "account_create";
	public static final String MY_PAGES_ACCOUNT_INFO = "account_info";
	public final static String MY_PAGES_ACCOUNT_MODIFY = "account_modify";
	public final static String MY_PAGES_ACCOUNT_CHANGE_PASSWORD = "account_change_password";
	public final static String MY_PAGES_ACCOUNT_LOST_PASSWORD = "account_lost_password";
	/**
	 * Base URL set on every myPagesAccount request. fetchAd, fetchAds, deleteAdWithId and the
	 * category, region and parameter calls set no base URL, so they use whatever ACRESTClientAuth
	 * uses by default.
	 */
	public final static String MY_PAGES_BASE_URL = BLEnvironment.API_MYPAGES;
	/**
	 * Form keys that callers put into the parameter maps they pass to the account methods. Several
	 * share a value ("email", "passwd"), so one map can serve login, account creation and the
	 * lost-password request.
	 */
	public final static String LOGIN_EMAIL = "email";
	public final static String LOGIN_PASSWORD = "passwd";
	public final static String CREATE_ACCOUNT_EMAIL = "email";
	public final static String CREATE_ACCOUNT_EMAIL_CHECK = "email_rep";
	public final static String CREATE_ACCOUNT_PASSWORD = "passwd";
	public final static String CREATE_ACCOUNT_PASSWORD_CHECK = "password_confirm";
    /**
     * Base URL for the "newad" POSTs in adCallWithActionAndParameters and
     * newAdInsertImageForImageId. newAdCallWithAction takes its base URL from the caller instead.
     */
    public final static String SELVEVIK_WWW2_BASE_URL = BLEnvironment.API_URL2;
	public final static String CREATE_EDIT_ACCOUNT_NAME = "name";
	public final static String CREATE_EDIT_ACCOUNT_ADDRESS = "address";
	public final static String CREATE_EDIT_ACCOUNT_POSTAL_CODE = "zipcode";
	public final static String CREATE_EDIT_ACCOUNT_REGION = "region";
	public final static String CREATE_EDIT_ACCOUNT_MUNICIPALITY = "munic";
	public final static String CREATE_EDIT_ACCOUNT_SUBAREA = "subarea";
	public final static String CREATE_EDIT_ACCOUNT_PHONE_NUMBER = "phone";
	public final static String FORGOT_PASSWORD_EMAIL = "email";

	/**
	 * Picks the language array inside the category and region JSON, and is sent as "lang" with
	 * each newAdCallWithAction request.
	 */
	public final static String LANG = BLEnvironment.LANG;
	/**
	 * These three are read from BLEnvironment settings once, when the class loads.
	 * newAdCallWithAction adds each to the request only when it is non-null and non-empty.
	 */
	public final static String UTF8 = BLEnvironment.get_settings("adparam.utf8");
	public final static String SOURCE = BLEnvironment.get_settings("adparam.source");
	public final static String DEVICE = BLEnvironment.get_settings("adparam.device");
	
	/**
	 * Created by the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs the connection. That thread must have a Looper, or construction fails.
	 */
	Handler handler;
	
	/**
	 * Lazily created singleton returned by getACSelvevikConnection.
	 */
	public static ACSelvevikConnection acSelvevikConnection;
	
	/**
	 * Shared cache of category parameter definitions, filled by cacheParametersForHashMapIfNeeded.
	 * It is null until an instance is constructed, and it is replaced, which drops all entries,
	 * whenever the constructor runs again.
	 */
	public static ACParameterCache parameterCache;
	
	public final static String PREFS_NAME = "selvevik";
	
	/**
	 * The Context handed to every ACRESTClientAuth in this class, except in fetchRegions. It is
	 * static and set only by the constructor, so the most recently constructed instance decides
	 * which Context all requests use.
	 */
	static Context threadContext = null;
	/**
	 * Each lock guards the matching handler list below. Callers register handlers on their own
	 * threads while the fetch thread iterates over the list and clears it.
	 */
	static ReentrantLock regionHandlerLock = new ReentrantLock(), categoryHandlerLock = new ReentrantLock();
	
	/**
	 * Handlers waiting for the category or region fetch to finish. The fetch thread sends each one
	 * a single Message, with arg1 set to 1 on success or 0 on failure, and then empties the list
	 * so no handler is notified twice.
	 */
	static ArrayList<Handler> fetchRegionHandlers = new ArrayList<Handler>(), fetchCategoryHandlers = new ArrayList<Handler>();
	
	static SharedPreferences settings = null;
	
	/**
	 * Sets the static threadContext and parameterCache as side effects. Constructing a second
	 * instance therefore discards every cached parameter set and redirects all later requests to
	 * the new Context.
	 */
	public ACSelvevikConnection(Context context) {
		
		parameterCache = new ACParameterCache();
		handler = new Handler();
		threadContext = context;
	}
	
	/**
	 * Returns the existing instance once one exists. The context argument is ignored on later
	 * calls, so threadContext keeps the context given to the first call.
	 */
	public static ACSelvevikConnection getACSelvevikConnection(Context context) {
		if (acSelvevikConnection == null) {
			acSelvevikConnection = new ACSelvevikConnection(context);
		}
		
		return acSelvevikConnection;
	}
		
	/**
	 * Sends the caller's map as POST form data. A null response, or one with an "error" key, means
	 * failure. The failure response takes its title from "error" and its message from
	 * "error_error_label"; when there is no response at all, both stay unset. On success the User
	 * singleton is updated with the values that were submitted, not with anything the server
	 * returned.
	 */
	public static void myPagesAccountCreate(final ISelvevikConnectionAccount callback, final HashMap<String, Object> parameterValues) {
		     
        Thread accountCreateThread = new Thread(new Runnable() {
		     
		     public void run() {
		    	 
		    	 // Each worker thread builds its own client, so concurrent account calls share no
		    	 // request state, only the static threadContext.
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("POST");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_CREATE);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setPostParameters(parameterValues);
		         
		         // Blocks this worker thread until the server answers. A null result is treated as
		         // failure by every branch below.
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         if (response == null ||
		        	(response != null && response.has("error"))) {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 
		        		 public void run() {
		        			 SelvevikConnectionResponse connectionResponse = new SelvevikConnectionResponse();
		        			 if (response != null) {
		        				 connectionResponse.setTitle(response.optString("error"));
		        				 connectionResponse.setMessage(response.optString("error_error_label"));	        				 
		        			 }
		        			 callback.didFailToCreateAccount(connectionResponse);
		        		 }
		        	 });		        	 
		         } else {
		        	 // User is updated on the worker thread before the success callback is posted.
		        	 // By the time didCreateAccount runs on the UI thread, the new values are
		        	 // already visible through User.getInstance().
		        	 User.getInstance().update(parameterValues);
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 
		        		 public void run() {
		        			 callback.didCreateAccount();
		        		 }
		        	 });
		         }
		     }
		});
		accountCreateThread.start();
	}
	
	/**
	 * Fetches account details with the caller's map as query parameters. A "status" key in the
	 * response marks failure: its text becomes the message and the title is set to an empty
	 * string. Otherwise every top-level key is copied as a string into a fresh map that updates
	 * the User singleton, and then didFetchAccountInfo is posted.
	 */
	public static void myPagesAccountInfo(final ISelvevikConnectionAccount callback, final HashMap<String, Object> parameterValues) {
	     
        Thread accountInfoThread = new Thread(new Runnable() {
		     
		     public void run() {
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_INFO);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         if (response == null ||
		        	(response != null && response.has("status"))) {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 
		        		 public void run() {
		        			 SelvevikConnectionResponse connectionResponse = new SelvevikConnectionResponse();
		        			 if (response != null) {
		        				 connectionResponse.setTitle("");
		        				 connectionResponse.setMessage(response.optString("status"));
		        			 }
		        			 callback.didFailToFetchAccountInfo(connectionResponse);
		        		 }
		        	 });
		         } else {
		        	 // Keys come from response.keys(), so each one exists. A value that getString
		        	 // rejects is logged and left out, and the rest are still passed to
		        	 // User.update.
		        	 HashMap<String, Object> pairs = new HashMap<String, Object>();
		        	 Iterator iter = response.keys();
		        	 while(iter.hasNext()) {
		        		 String key = (String)iter.next();
		        		 try {
							pairs.put(key, response.getString(key));
						} catch (JSONException e) {
							e.printStackTrace();
						}
		        	 }
		        	 User.getInstance().update(pairs);		        	 
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 
		        		 public void run() {		        			 
		        			 callback.didFetchAccountInfo();
		        		 }
		        	 });
		         }
		     }
		});
		accountInfoThread.start();
	}
	
	/**
	 * Sends the caller's map as GET parameters. Success requires a "status" equal to "TRANS_OK". A
	 * missing "status" makes getString throw, which leaves ok false, so it counts as failure. The
	 * failure callback gets a SelvevikConnectionResponse with nothing set. On success the
	 * submitted values, not the server's, are written into User.
	 */
	public static void myPagesAccountModify(final ISelvevikConnectionAccount callback, final HashMap<String, Object> parameterValues) {
	     
        Thread accountModifyThread = new Thread(new Runnable() {
		     
		     public void run() {
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_MODIFY);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         boolean ok = false;
		         final SelvevikConnectionResponse connectionResponse = new SelvevikConnectionResponse();
		         
		         // getString throws when "status" is absent. The catch below only keeps ok at
		         // false, so a response without a status takes the failure path.
		         try {
			         if (response != null && response.getString("status").equals("TRANS_OK")) {
			        	 ok = true;
			         } else {
			        	 ok = false;
			         }
		         } catch (final JSONException e) {
		        	 
		         }
		         
		         if (ok) {
		        	 User.getInstance().update(parameterValues);
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 
		        		 public void run() {
		        			 callback.didModifyAccount();
		        		 }
		        	 });
		         } else {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 
		        		 public void run() {
		        			 callback.didFailToModifyAccount(connectionResponse);
		        		 }
		        	 });
		         }
		     }
		});
		accountModifyThread.start();
	}
	
	/**
	 * Uses the same GET pattern with the caller's map. User is not touched on either outcome, and
	 * neither callback carries response details.
	 */
	public static void myPagesAccountChangePassword(final ISelvevikConnectionAccount callback, final HashMap<String, Object> parameterValues) {
	     
        Thread accountChangePasswordThread = new Thread(new Runnable() {
		     
		     public void run() {
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_CHANGE_PASSWORD);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         // A missing response and a response with "error" both fail.
		         if (response != null && !response.has("error")) {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 public void run() {
		        			 callback.didChangePassword();
		        		 }
		        	 });
		         } else {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 public void run() {
		        			 callback.didFailToChangePassword();
		        		 }
		        	 });
		         }
		     }
		});
		accountChangePasswordThread.start();
	}
	
	/**
	 * A null response, or one carrying "error", fails. The failure callback gets an empty
	 * SelvevikConnectionResponse, so no server text reaches the UI for this call.
	 */
	public static void myPagesAccountLostPassword(final ISelvevikConnectionAccount callback, final HashMap<String, Object> parameterValues) {
	     
        Thread accountLostPasswordThread = new Thread(new Runnable() {
		     
		     public void run() {
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_LOST_PASSWORD);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         if (response == null || (response != null && response.has("error"))) {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 public void run() {
		        			 SelvevikConnectionResponse connectionResponse = new SelvevikConnectionResponse();
		        			 callback.didFailToResetPassword(connectionResponse);
		        		 }
		        	 });
		         } else {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 public void run() {
		        			 callback.didResetPassword();
		        		 }
		        	 });
		         }
		     }
		});
		accountLostPasswordThread.start();
	}
	
	/**
	 * Adds the session id as "account_token" to the caller's own map, so that map is changed after
	 * the call. Success needs "status" equal to "TRANS_OK"; a missing status counts as failure. On
	 * failure the message is the "error" text, which optString turns into an empty string when the
	 * key is absent.
	 */
	public static void myPagesAccountAdWatchCreate(final ISelvevikConnectionAdWatchCreate callback, final HashMap<String, Object> parameterValues) {
			
		Thread accountAdWatchCreateThread = new Thread(new Runnable() {
		     
		     public void run() {
		    	 
		    	 // Runs on the worker thread, so the caller should not read or change
		    	 // parameterValues until a callback arrives.
		    	 parameterValues.put("account_token", User.getInstance().getSessionId());
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_ADWATCH_CREATE);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         final SelvevikConnectionResponse connectionResponse = new SelvevikConnectionResponse();
		         
		         // opt returns the raw value, so only a status value equal to the string
		         // "TRANS_OK" passes. Any other value, or no value, takes the failure branch.
		         if (response == null ||
		        	(response != null && (response.opt("status") == null || !response.opt("status").equals("TRANS_OK")))) {
		        	 
		        	 if (response != null) {
		        		 connectionResponse.setMessage(response.optString("error"));
		        	 }
		        	 
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 public void run() {
		        			 callback.didFailToCreateAdWatch(connectionResponse);
		        		 }
		        	 });
		        	 
		         } else {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 public void run() {
		        			 callback.didCreateAdWatch();
		        		 }
		        	 });
		         }
		     }
		});
		accountAdWatchCreateThread.start();
		
	}
	
	/**
	 * Builds its own map from the session token and the adwatch's id under "wid". Both callbacks
	 * receive the same ACAdWatch the caller passed in, so the UI can find the row to update. On a
	 * non-"TRANS_OK" status the message comes from "error".
	 */
	public static void myPagesAccountAdWatchDelete(final ISelvevikConnectionAdWatch callback, final ACAdWatch adwatch) {
		
		Thread accountAdWatchDeleteThread = new Thread(new Runnable() {
		     
		     public void run() {
		    	 
		    	 HashMap<String, Object> parameterValues = new HashMap<String, Object>();
		    	 parameterValues.put("account_token", User.getInstance().getSessionId());
		    	 parameterValues.put("wid", adwatch.getAdwatchId());
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_ADWATCH_DELETE);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         boolean ok = false;
		         final SelvevikConnectionResponse connectionResponse = new SelvevikConnectionResponse();
		         
		         // When "status" or "error" is missing, getString throws and the catch leaves ok
		         // false. A response without a status therefore fails with no message.
		         if (response != null) {
			         try {
				         if (response.getString("status").equals("TRANS_OK")) {
				        	 ok = true;
				         } else {
				        	 ok = false;
				        	 connectionResponse.setMessage(response.getString("error"));
				         }
			         } catch (final JSONException e) {
			        	 
			         }
		         }
		         
		         if (ok) {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 public void run() {
		        			 callback.didRemoveAdwatch(adwatch);
		        		 }
		        	 });
		         } else {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 public void run() {
		        			 callback.didFailToRemoveAdwatch(adwatch, connectionResponse);
		        		 }
		        	 });
		         }
		     }
		});
		accountAdWatchDeleteThread.start();
	}
	
	/**
	 * Requests the account's ad watches with just the session token. The response must contain an
	 * "adwatches" array; when it is missing, getJSONArray throws and the call fails. An empty
	 * array succeeds with an empty list.
	 */
	public static void myPagesAccountAdWatches(final ISelvevikConnectionAdWatch callback) {
			
		Thread accountAdWatchesThread = new Thread(new Runnable() {
			     
		     public void run() {
		    	 
		    	 HashMap<String, Object> parameterValues = new HashMap<String, Object>();
		    	 parameterValues.put("account_token", User.getInstance().getSessionId());
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_ADWATCHES);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         final ArrayList<ACAdWatch> adwatches = new ArrayList<ACAdWatch>();
		         boolean ok = false;
		         
		         try {
			         if (response != null) {
			        	 
			        	 JSONArray jsonAdwatches = response.getJSONArray("adwatches");
			        	 
			        	 // ok is set before the entries are parsed. An entry missing any of the
			        	 // fields read below throws, which ends the loop, and the watches parsed
			        	 // before it are still delivered through didFetchAdwatches.
			        	 ok = true;
			        	 
			        	 if (jsonAdwatches != null) {
			        		 for (int i=0; i<jsonAdwatches.length(); i++) {
			        			 
			        			 JSONObject jsonAdwatch = jsonAdwatches.getJSONObject(i);
			        			
			        			 ACAdWatch adwatch = new ACAdWatch();
			        			 
			        			 adwatch.setAdwatchId(jsonAdwatch.getString("adwatch_id"));
			        			 // Boolean.valueOf yields true only for "true", ignoring case. Any
			        			 // other text, such as "1" or "yes", becomes false.
			        			 adwatch.setHasNewAds(Boolean.valueOf(jsonAdwatch.getString("has_new_ads")));
			        			 adwatch.setCreatedAt(jsonAdwatch.getString("created_at"));
			        			 adwatch.setLastView(jsonAdwatch.getString("last_view"));
			        			 adwatch.setQuery(jsonAdwatch.getString("query_name"));
			        			 adwatch.setQueryString(jsonAdwatch.getString("query_string"));
			        			 adwatch.setSmsActive(jsonAdwatch.getString("sms_active"));
			        			 adwatch.setSmsUserStatus(jsonAdwatch.getString("sms_user_status"));
			        			 adwatch.setWatchQuerySmsStatus(jsonAdwatch.getString("watch_query_sms_status"));
			        			 adwatch.setWatchQuerySmsToday(jsonAdwatch.getString("watch_query_sms_today"));
			        			 
			        			 adwatches.add(adwatch);
			        		 }
			        	 }
			         } else {
			        	 ok = false;
			         }
		         } catch (final JSONException e) {
		        	 e.printStackTrace();
		         }
		         
		         if (ok) {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 public void run() {
		        			 callback.didFetchAdwatches(adwatches);
		        		 }
		        	 });
		         } else {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 public void run() {
		        			 callback.didFailToFetchAdwatches();
		        		 }
		        	 });
		         }
		     }
		});
		accountAdWatchesThread.start();

		
	}
	
	/**
	 * Asks for one page of the ads matching an ad watch; the page comes from
	 * ACReferences.ad_watches_list_page, sent as "o". Success requires a non-empty "adwatch_ads"
	 * array, so a watch with no matches reaches didFailToFetchAdwatchAds. Each entry goes straight
	 * to the ACListAd constructor.
	 */
	public static void myPagesAccountGetAdWatchAds(final ISelvevikConnectionAdWatch callback, final ACAdWatch adwatch) {
		
		Thread accountGetAdWatchAdsThread = new Thread(new Runnable() {
		    
		     public void run() {
		    	 
		    	 HashMap<String, Object> parameterValues = new HashMap<String, Object>();
		    	 parameterValues.put("account_token", User.getInstance().getSessionId());
		    	 parameterValues.put("adwatch_id", adwatch.getAdwatchId());
		    	 parameterValues.put("o", ACReferences.ad_watches_list_page);
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_GET_ADWATCH_ADS);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         final ACAdsDataSet adwatchAds = new ACAdsDataSet();
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         boolean ok = false;
		         
		         if (response != null) {
		        	 
		        	 JSONArray jsonAds = response.optJSONArray("adwatch_ads");
		        	 
		        	 ArrayList<ACListAd> ads = new ArrayList<ACListAd>();
		        		
		        	 if (jsonAds != null && jsonAds.length() > 0) {
		        		 
		        		 ok = true;
		        		 
						 for (int i = 0; i < jsonAds.length(); i++) {
								ACListAd ad = new ACListAd(jsonAds.optJSONObject(i));
								ads.add(ad);
						}
						
						adwatchAds.setAds(ads);
						// total and search_total are copied as strings and default to "" when
						// absent. They are set only on the success path, so the dataset passed to
						// the callback always has them set.
						adwatchAds.setTotal(response.optString("total", ""));
						adwatchAds.setSearchTotal(response.optString("search_total", ""));
		        	 }
		        	 
		         }
		         
		         if (ok) {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 
		        		 public void run() {
		        			 callback.didFetchAdwatchAds(adwatch, adwatchAds);
		        		 }
		        	 });
		         } else {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 
		        		 public void run() {
		        			 callback.didFailToFetchAdwatchAds();
		        		 }
		        	 });
		         }
		     }
		});
		accountGetAdWatchAdsThread.start();
		
	}
	
	/**
	 * Saves an ad for the logged-in account, sending the ad's list id as a string under "ad_id".
	 * Only a "status" of "TRANS_OK" succeeds. When "status" is missing, get throws, the exception
	 * is logged and the failure callback runs. Both callbacks get the same ACAd back.
	 */
	public static void myPagesAccountSaveAd(final ISelvevikConnectionSaveAd callback, final ACAd ad) {
		
		Thread accountSaveAdThread = new Thread(new Runnable() {
		    
		     public void run() {
		    	 
		    	 HashMap<String, Object> parameterValues = new HashMap<String, Object>();
		    	 parameterValues.put("account_token", User.getInstance().getSessionId());
		    	 parameterValues.put("ad_id", String.valueOf(ad.getListId()));
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_SAVE_AD);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         boolean ok = false;
		         
		         if (response != null) {
		        	 
		        	 try {
						if (response.get("status").equals("TRANS_OK")) {
							ok = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}		        	 
		         }
		         
		         if (ok) {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 
		        		 public void run() {
		        			 callback.didSaveAd(ad);
		        		 }
		        	 });

		         } else {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		
		        		 public void run() {
		        			 callback.didFailToSaveAd(ad);
		        		 }
		        	 });
		        	 
		         }
		     }
		});
		accountSaveAdThread.start();
	}
	
	/**
	 * The reverse of myPagesAccountSaveAd. Here getListId() goes into the map as returned, without
	 * String.valueOf. A missing "status" is swallowed silently and leads to
	 * didFailToRemoveSavedAd.
	 */
	public static void myPagesAccountDeleteSaveAd(final ISelvevikConnectionSaveAd callback, final ACListAd listAd) {
		Thread accountDeleteSaveAdThread = new Thread(new Runnable() {
		     
		     public void run() {
		    	 
		    	 HashMap<String, Object> parameterValues = new HashMap<String, Object>();
		    	 parameterValues.put("account_token", User.getInstance().getSessionId());
		    	 parameterValues.put("ad_id", listAd.getListId());
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_DELETE_SAVE_AD);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         boolean ok = false;
		         
		         if (response != null) {
		        	 
		        	 try {
						if (response.get("status").equals("TRANS_OK")) {
							ok = true;
						}
					} catch (JSONException e) {
						
					}		        	 
		         }
		         
		         if (ok) {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 
		        		 public void run() {
		        			 callback.didRemoveSavedAd(listAd);
		        		 }
		        	 });

		         } else {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 
		        		 public void run() {
		        			 callback.didFailToRemoveSavedAd(listAd);
		        		 }
		        	 });
		        	 
		         }
		     }
		});
		accountDeleteSaveAdThread.start();
	}
	
	/**
	 * A "status" of "TRANS_ERROR" fails at once. Otherwise the call succeeds only with a non-empty
	 * "account_get_saved_ads" array, so an account with no saved ads gets didFailToFetchSavedAds.
	 * The success callback is posted inside the try, and the shared !ok check below covers every
	 * failure.
	 */
	public static void myPagesAccountGetSavedAds(final ISelvevikConnectionSaveAd callback) {
		Thread accountGetSavedAdsThread = new Thread(new Runnable() {
		     
		     public void run() {
		    	 
		    	 HashMap<String, Object> parameterValues = new HashMap<String, Object>();
		    	 parameterValues.put("account_token", User.getInstance().getSessionId());
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_GET_SAVED_ADS);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         boolean ok = false;
		         
		         
		         if (response != null) {
		        	 
		        	 try {
		        		 if (response.has("status") && response.get("status").equals("TRANS_ERROR")) {
		        			 ok = false;
		        		 } else {
		        		 
		        			 JSONArray jsonAds = response.optJSONArray("account_get_saved_ads");
		        			 final ArrayList<ACListAd> savedAds = new ArrayList<ACListAd>();
		        		
		        			 if (jsonAds != null && jsonAds.length() > 0) {
		        		 
		        				 ok = true;
		        		 
		        				 for (int i = 0; i < jsonAds.length(); i++) {
		        					 // Each entry is built as an ACAd but stored in an
		        					 // ArrayList<ACListAd>, which compiles only because ACAd is
		        					 // assignable to ACListAd.
		        					 ACAd ad = new ACAd(jsonAds.optJSONObject(i));
		        					 savedAds.add(ad);
		        				 }
		        				 
		        				 postRunnableToUiThread(callback, new Runnable() {
		        	        		 
		        					 public void run() {
		        						 callback.didFetchSavedAds(savedAds);
		        					 }
		        				 });
		        			 }
		        		 }
					} catch (JSONException e) {
						e.printStackTrace();
					}		        	 
		         } 
		         		        
		         if (!ok) {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 
		        		 public void run() {
		        			 callback.didFailToFetchSavedAds();
		        		 }
		        	 });		        	 
		         }
		     }
		});
		accountGetSavedAdsThread.start();
	}
	
	/**
	 * An "error" key fails, and its text becomes the response message. Without it the
	 * "account_get_unpublished_ads" array must exist, since a missing array throws and fails.
	 * Unlike the saved-ads call, an empty array still succeeds with an empty list.
	 */
	public static void myPagesAccountGetUnpublishedAds(final ISelvevikConnectionMyAds callback) {
		Thread accountGetUnpublishedAdsThread = new Thread(new Runnable() {
		     
		     public void run() {
		    	 
		    	 HashMap<String, Object> parameterValues = new HashMap<String, Object>();
		    	 parameterValues.put("account_token", User.getInstance().getSessionId());
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_GET_UNPUBLISHED_ADS);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         boolean ok = false;
		         final SelvevikConnectionResponse connectionResponse = new SelvevikConnectionResponse();
		         
		         if (response != null) {
		        	 
		        	 try {
		        		 if (response.has("error")) {
		        			 connectionResponse.setMessage(response.getString("error"));
		        			 ok = false;
		        		 } else {
		        			 
		        			 ok = true;
		        			 
		        			 JSONArray jsonUnpublishedAds = response.getJSONArray("account_get_unpublished_ads");
		        			 
		        			 final ArrayList<ACUnpublishedAd> unpublishedAds = new ArrayList<ACUnpublishedAd>();
		        			 
		        			 // Any entry that is not a JSON object throws before the success
		        			 // runnable is posted. ok then drops to false in the catch, so exactly
		        			 // one callback runs.
		        			 for (int i=0;i<jsonUnpublishedAds.length();i++) {
		        				 unpublishedAds.add(new ACUnpublishedAd(jsonUnpublishedAds.getJSONObject(i)));
		        			 }
		        			 
		        			 postRunnableToUiThread(callback, new Runnable() {
		        				 public void run() {
		        					 callback.didFetchUnpublishedAds(unpublishedAds);
		        				 }
		        			 });
		        		 }
					} catch (JSONException e) {
						ok = false;
					}		        	 
		         } 
		         		        
		         if (!ok) {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 public void run() {
		        			 callback.didFailToFetchUnpublishedAds(connectionResponse);
		        		 }
		        	 });		        	 
		         }
		     }
		});
		accountGetUnpublishedAdsThread.start();
		
	}
	
	/**
	 * Mirrors myPagesAccountGetUnpublishedAds for the "account_get_published_ads" array. An
	 * "error" text is reported, a missing array fails, and an empty array succeeds with an empty
	 * list.
	 */
	public static void myPagesAccountGetPublishedAds(final ISelvevikConnectionMyAds callback) {
		Thread accountGetPublishedAdsThread = new Thread(new Runnable() {
		     
		     public void run() {
		    	 
		    	 HashMap<String, Object> parameterValues = new HashMap<String, Object>();
		    	 parameterValues.put("account_token", User.getInstance().getSessionId());
		    	 
		    	 ACRESTClientAuth RESTClient = new ACRESTClientAuth(threadContext);
		    	 RESTClient.setBaseUrl(MY_PAGES_BASE_URL);
		         RESTClient.setMethod("GET");
		         RESTClient.setResource(MY_PAGES_ACCOUNT_GET_PUBLISHED_ADS);
		         RESTClient.setEncoding(BLEnvironment.ENCODING);
		         RESTClient.setGetParameters(parameterValues);
		         
		         JSONObject response = RESTClient.makeSynchronousRESTCallWithError();
		         
		         boolean ok = false;
		         final SelvevikConnectionResponse connectionResponse = new SelvevikConnectionResponse();
		         
		         if (response != null) {
		        	 
		        	 try {
		        		 if (response.has("error")) {
		        			 ok = false;
		        			 connectionResponse.setMessage(response.getString("error"));
		        		 } else {
		        			 ok = true;
		        			 
		        			 JSONArray jsonPublishedAds = response.getJSONArray("account_get_published_ads");
		        			 
		        			 final ArrayList<ACPublishedAd> publishedAds = new ArrayList<ACPublishedAd>();
		        			 
		        			 for (int i=0;i<jsonPublishedAds.length();i++) {
		        				 publishedAds.add(new ACPublishedAd(jsonPublishedAds.getJSONObject(i)));
		        			 }
		        			 
		        			 postRunnableToUiThread(callback, new Runnable() {
		        				 public void run() {
		        					 callback.didFetchPublishedAds(publishedAds);
		        				 }
		        			 });
		        		 }
					} catch (JSONException e) {
						ok = false;
					}		        	 
		         } 
		         		        
		         if (!ok) {
		        	 postRunnableToUiThread(callback, new Runnable() {
		        		 public void run() {
		        			 callback.didFailToFetchPublishedAds(connectionResponse);
		        		 }
		        	 });		        	 
		         }
		     }
		});
		accountGetPublishedAdsThread.start();
	}
	
	/**
	 * Blocks the calling thread and returns one of four things. It returns null when there is no
	 * response, and the raw JSONObject when the response has a "status". Otherwise it returns an
	 * ACEditAd when the query includes "passwd", or an ACAd. Callers must tell these apart with
	 * instanceof.
	 */
	public static Object fetchAd(HashMap<String, Object> getParameters) {
    	
    	ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(threadContext);
    	acRESTClientAuth.setMethod("GET");
    	acRESTClientAuth.setResource("view");
    	acRESTClientAuth.setEncoding(BLEnvironment.ENCODING);
    	acRESTClientAuth.setGetParameters(getParameters);
    	
    	JSONObject object = acRESTClientAuth.makeSynchronousRESTCallWithError();
    	
    	// A response carrying a status is handed back as it is
    	Object o = object;
    	
    	if (object != null) {

    		if (!object.has("status")) {
    			
    			if (getParameters.containsKey("passwd")) {
    				// With a password the ad is fetched for editing
    				prepareEditAdParameters(object);
    				o = new ACEditAd(object);
    			} else {
    				o = new ACAd(object);
    			}
	    	}
    	}
    	
    	return o;
    }
	
	/**
	 * Refills the shared EDIT_AD_PARAMETER_VALUES map in ACReferences, which other screens read to
	 * prefill the edit form. optString gives an empty string for a missing key, so only fields
	 * with text are stored. Fields written later in this method overwrite same-named keys from the
	 * "parameters" array; for example a parameter with id "price" is replaced by a non-empty
	 * top-level "price".
	 */
	public static void prepareEditAdParameters(JSONObject editAdJSON) {
		HashMap<String, Object> editParameters = ACReferences.getHashMap(ACReferences.ParameterType.EDIT_AD_PARAMETER_VALUES);
		
		// Clear the dictionary
		editParameters.clear();
		
		// Parse the Ad object here
		String body = editAdJSON.optString("body");
		if (body != null && !body.equals("")) {
			editParameters.put("body", body);
		}
		
		String name = editAdJSON.optString("name");
		if (name != null && !name.equals("")) {
			editParameters.put("name", name);
		}
		
		String region = editAdJSON.optString("region");
		if (region != null && !region.equals("")) {
			editParameters.put("region", region);
		}
		
		String area = editAdJSON.optString("area");
		if (area != null && !area.equals("")) {
			editParameters.put("area", area);
		}
		
		String subarea = editAdJSON.optString("subarea");
		if (subarea != null && !subarea.equals("")) {
			editParameters.put("subarea", subarea);
		}
		
		JSONArray parameters = editAdJSON.optJSONArray("parameters");
		
		if (parameters != null) {
			// Entries that are not objects, or that have an empty id or value, are skipped without
			// affecting the others.
			for (int i = 0;i < parameters.length();i++) {
				JSONObject parameter = parameters.optJSONObject(i);
			
				if (parameter != null) {
					String id = parameter.optString("id");
					String value = parameter.optString("value");
					if (id != null && !id.equals("") &&
						value != null && !value.equals("")) {
							// Only the last character is tested and removed. Ids "size1" = "S" and
							// "size2" = "M" both collect under "size" as ["S", "M"], in array
							// order. An id ending "12" would group under a key ending "1".
							if (ACUtils.isIntNumber(id.substring(id.length() - 1))) {
								// This parameter has a number in the end of the name, meaning it needs to be handled specially
								String idSubstringedStart = id.substring(0, id.length()-1);
								if (!editParameters.containsKey(idSubstringedStart)) {
										ArrayList<String> array = new ArrayList<String>();
										array.add(value);
										editParameters.put(idSubstringedStart, array);
								} else {
									// The list already stored under this key is appended in place.
									// The put that follows stores the same reference again.
									ArrayList array = (ArrayList<String>)editParameters.get(idSubstringedStart);
									if (array != null) {
										array.add(value);
										editParameters.put(idSubstringedStart, array);
									}
								}
							} else {
								// Standard parameter
								editParameters.put(id, value);
							}
					}
				}
			}
		}
		
		String email = editAdJSON.optString("email");
		if (email != null && !email.equals("")) {
			editParameters.put("email", email);
		}
		
		String phoneHidden = editAdJSON.optString("phone_hidden");
		if (phoneHidden != null && !phoneHidden.equals("")) {
			editParameters.put("phone_hidden", phoneHidden);
		}
		
		String phone = editAdJSON.optString("phone");
		if (phone != null && !phone.equals("")) {
			editParameters.put("phone", phone);
		}
		
		String type = editAdJSON.optString("type");
		if (type != null && !type.equals("")) {
			editParameters.put("type", type);
		}
		
		String subject = editAdJSON.optString("subject");
		if (subject != null && !subject.equals("")) {
			editParameters.put("subject", subject);
		}

		String price = editAdJSON.optString("price");
		if (price != null && !price.equals("")) {
			editParameters.put("price", price);
		}
	}
	
	/**
	 * Blocks while requesting the "list" resource with the caller's query and the configured
	 * encoding. It returns null when no response arrives, otherwise an ACAdsDataSet built from the
	 * whole response.
	 */
	public static ACAdsDataSet fetchAds(Context context, HashMap<String, Object> getParameters) {
	
		ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(threadContext);
		acRESTClientAuth.setMethod("GET");
		acRESTClientAuth.setResource("list");
		acRESTClientAuth.setGetParameters(getParameters);
		acRESTClientAuth.setEncoding(BLEnvironment.ENCODING);
		JSONObject responseJSON = acRESTClientAuth.makeSynchronousRESTCallWithError();
		
		ACAdsDataSet acAdsDataSet = null;
		
		if (responseJSON != null) {
			acAdsDataSet = new ACAdsDataSet(responseJSON);
		}
		return acAdsDataSet;
	}
	
	/**
	 * Same request as fetchAds but without setting an encoding. Like fetchAds, it returns null
	 * when no response arrives.
	 */
	public static ACAdsDataSet fetchExtraAds(HashMap<String, Object> getParameters) {
		
		ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(threadContext);
		acRESTClientAuth.setMethod("GET");
		acRESTClientAuth.setResource("list");
		acRESTClientAuth.setGetParameters(getParameters);
		
		JSONObject responseJSON = acRESTClientAuth.makeSynchronousRESTCallWithError();
		
		ACAdsDataSet acAdsDataSet = null;
		
		if (responseJSON != null) {
			acAdsDataSet = new ACAdsDataSet(responseJSON);
		}
		return acAdsDataSet;
	}
	
	/**
	 * Downloads an XML document and parses it with ACAdsHandler. A SAXException is dropped
	 * silently and an IOException is logged. In both cases the method still returns whatever the
	 * handler had collected before parsing stopped.
	 */
	public static ACAdsDataSet fetchExtraAds(String url, byte[] data) {
		XMLReader xmlReader = makeXMLReader();
    	ACAdsHandler acAdsHandler = new ACAdsHandler();
    	xmlReader.setContentHandler(acAdsHandler);
    	try {
			xmlReader.parse(new InputSource(ACRESTClient.fetchXMLDocument(url, data)));
		} catch (SAXException e) {
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		return acAdsHandler.getParsedACAdsDataSet();
	}
	
	/**
	 * Builds the category tree group → category → subcategory from the array under LANG, stores it
	 * through ACSettings, sets ACReferences.categoriesFetched, and then notifies every queued
	 * handler. A missing response or a missing LANG array sends arg1 = 0 to each handler instead.
	 * Entries that are not JSON objects are still added as empty objects, so list positions match
	 * the server's array.
	 */
	public static void fetchCategories(final Context context, final Handler categoryHandler) {
		final Thread fetchCategoriesThread = new Thread(new Runnable() {
     
		     public void run() {
		    	 
		        ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(threadContext);
		        acRESTClientAuth.setMethod("GET");
		        acRESTClientAuth.setResource("categories");
		        JSONObject responseJSON = acRESTClientAuth.makeSynchronousRESTCallWithError();
		
		        if (responseJSON != null) {
		        	JSONArray categoryGroups = responseJSON.optJSONArray(LANG);
		        	if (categoryGroups != null) {
		
		        		ArrayList<ACCategoryGroup> categoryGroupsArray = new ArrayList<ACCategoryGroup>();
		
		        		for (int i = 0; i < categoryGroups.length(); i++) {
		
		        			ACCategoryGroup acCategoryGroup = new ACCategoryGroup();
		        			JSONObject categoryGroup = categoryGroups.optJSONObject(i);
		
		        			if (categoryGroup != null) {
		
		        				acCategoryGroup.setId(categoryGroup.optString("id"));
		        				acCategoryGroup.setName(categoryGroup.optString("name"));
		
		        				if (categoryGroup.has("categories")) {
		        					JSONArray categories = categoryGroup.optJSONArray("categories");
		        					if (categories != null) {
		
		        						ArrayList<ACCategory> categoriesArray = new ArrayList<ACCategory>();
		
		        						for (int j = 0; j < categories.length(); j++) {
		        							ACCategory acCategory = new ACCategory();
		        							JSONObject category = categories.optJSONObject(j);
		
		        							if (category != null) {
		        								acCategory.setId(category.optString("id"));
		        								acCategory.setName(category.optString("name"));
		        								acCategory.setParent(category.optString("parent"));
		
		        								if (category.has("subcategories")) {
		
		        									JSONArray subcategories = category.optJSONArray("subcategories");
		        									if (subcategories != null) {
		
		        										ArrayList<ACSubcategory> subcategoriesArray = new ArrayList<ACSubcategory>();
		        										ArrayList<ACSubcategory> insertAdSubcategoriesArray = new ArrayList<ACSubcategory>();
		
		        										for (int k = 0; k < subcategories.length(); k++) {
		        											ACSubcategory acSubcategory = new ACSubcategory();
		        											ACSubcategory acInsertAdSubcategory = new ACSubcategory();
		        											JSONObject subcategory = subcategories.optJSONObject(k);
		        											if (subcategory != null) {
		        												acSubcategory.setId(subcategory.optString("id"));
		        												acSubcategory.setName(subcategory.optString("name"));
		        												acSubcategory.setParent(subcategory.optString("parent"));
		
		        											}
		        											// Added even when the entry is not an object, to
		        											// keep indexes aligned with the server order. Each
		        											// insertAdSubcategoriesArray entry is an empty
		        											// ACSubcategory, built in step with the filled list.
		        											subcategoriesArray.add(acSubcategory);
		        											insertAdSubcategoriesArray.add(acInsertAdSubcategory);
		        										}
		        										acCategory.setSubcategories(subcategoriesArray);
		        									}
		        								}
		        							}
		        							categoriesArray.add(acCategory);
		        						}
		        						acCategoryGroup.setCategories(categoriesArray);
		        					}
		        				}
		        			}
		        			categoryGroupsArray.add(acCategoryGroup);
		        		}
		
		        		ACCategoriesDataSet acCategoriesDataSet = new ACCategoriesDataSet();
		        		acCategoriesDataSet.setCategoryGroups(categoryGroupsArray);
		        		ACSettings acSettings = ACSettings.getACSettings(context);
		        		acSettings.setCategoriesDataSet(acCategoriesDataSet);
		        		// The flag is set before the handlers are notified. A handler reacting to
		        		// the message therefore sees the flag already true, and a later
		        		// fetchCategories call does not start a new request.
		        		ACReferences.categoriesFetched = true;
		        		
		            	// The lock is held while messages are sent and the list is cleared. A
		            	// handler registered at the same moment is either notified in this pass or
		            	// stays queued, and is never dropped between the send and the clear.
		            	categoryHandlerLock.lock();
		            	try {
		
		    		    	Iterator<Handler> iterator = fetchCategoryHandlers.iterator();
		    		    	while (iterator.hasNext()) {
		    		    		Handler handler = iterator.next();
		    		    		Message msg = new Message();
		    		    		msg.arg1 = 1;
		    		    		handler.sendMessage(msg);
		    		    	}
		    		    	fetchCategoryHandlers.clear();
		            	} finally {
		            		categoryHandlerLock.unlock();
		            	} 		
		        	} else {
		        		
		        		categoryHandlerLock.lock();
		            	try {
		    		    	Iterator<Handler> iterator = fetchCategoryHandlers.iterator();
		    		    	while (iterator.hasNext()) {
		    		    		Handler handler = iterator.next();
		    		    		Message msg = new Message();
		    		    		msg.arg1 = 0;
		    		    		handler.sendMessage(msg);
		    		    	}
		    		    	fetchCategoryHandlers.clear();
		            	} finally {
		            		categoryHandlerLock.unlock();
		            	}
		        	}
		        } else {
		        	categoryHandlerLock.lock();
	            	try {
	    		    	Iterator<Handler> iterator = fetchCategoryHandlers.iterator();
	    		    	while (iterator.hasNext()) {
	    		    		Handler handler = iterator.next();
	    		    		Message msg = new Message();
	    		    		msg.arg1 = 0;
	    		    		handler.sendMessage(msg);
	    		    	}
	    		    	fetchCategoryHandlers.clear();
	            	} finally {
	            		categoryHandlerLock.unlock();
	            	}
		        }
		     }
		});
		
		
		// The handler is queued before the thread may start. The thread's notification pass
		// therefore includes this caller even if the fetch finishes quickly.
		categoryHandlerLock.lock();
    	try {
    		fetchCategoryHandlers.add(categoryHandler);
    	} finally {
    		categoryHandlerLock.unlock();
    	}
		
		// The thread is created fresh on each call, and it starts only while categoriesFetched is
		// false. Once categories have loaded, later calls just queue their handler.
		if (!fetchCategoriesThread.isAlive() && !ACReferences.categoriesFetched) {
			fetchCategoriesThread.start();
		}
	}
	
	/**
	 * Same pattern as fetchCategories for the "areas" resource, but the client is built from the
	 * context argument rather than threadContext. The tree is region → cities, and region →
	 * municipalities → subareas. Non-object entries are kept as empty objects so their positions
	 * stay aligned.
	 */
	public static void fetchRegions(final Context context, final Handler regionHandler) {
		final Thread fetchRegionsThread = new Thread(new Runnable() {
	     
		     public void run() {
		    	 
		        ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(context);
		        acRESTClientAuth.setMethod("GET");
		        acRESTClientAuth.setResource("areas");
		        JSONObject responseJSON = acRESTClientAuth.makeSynchronousRESTCallWithError();
		        
		        if (responseJSON != null) {
		        	JSONObject regions = responseJSON.optJSONObject("regions");
		
		        	if (regions != null) {
		
		        		JSONArray root = regions.optJSONArray(LANG);
		
		        		if (root != null) {
		
		        			ArrayList<ACRegion> regionsArray = new ArrayList<ACRegion>();
		
		        			for (int i = 0; i < root.length(); i++) {
		
		        				ACRegion acRegion = new ACRegion();
		        				JSONObject region = root.optJSONObject(i);
		
		        				if (region != null) {
		        					acRegion.setId(region.optString("id"));
		        					acRegion.setName(region.optString("name"));
		
		        					if (region.has("cities")) {
		
		        						JSONArray cities = region.optJSONArray("cities");
		
		        						if (cities != null) {
		        							ArrayList<ACCity> citiesArray = new ArrayList<ACCity>();
		        							for (int j = 0; j < cities.length(); j++) {
		
		        								ACCity acCity = new ACCity ();
		        								JSONObject city = cities.optJSONObject(j);
		
		        								if (city != null) {
		        									acCity.setId(city.optString("id"));
		        									acCity.setName(city.optString("name"));
		        								}
		        								citiesArray.add(acCity);
		        							}
		        							acRegion.setCities(citiesArray);
		        						}
		        					}
		
		        					if (region.has("municipalities")) {
		        						JSONArray municipalities = region.optJSONArray("municipalities");
		
		        						if (municipalities != null) {
		        							ArrayList<ACMunicipality> municipalitiesArray = new ArrayList<ACMunicipality>();
		
		        							for (int j = 0; j < municipalities.length(); j++) {
		
		        								ACMunicipality acMunicipality = new ACMunicipality();
		
		        								JSONObject municipality = municipalities.optJSONObject(j);
		
		        								if (municipality != null) {
		        									acMunicipality.setId(municipality.optString("id"));
		        									acMunicipality.setName(municipality.optString("name"));
		
		        									if (municipality.has("subareas")) {
		        										JSONArray subareas = municipality.optJSONArray("subareas");
		
		        										if (subareas != null) {
		        											ArrayList<ACSubarea> subareasArray = new ArrayList<ACSubarea>();
		
		        											for (int k = 0; k < subareas.length(); k++) {
		
		        												ACSubarea acSubarea = new ACSubarea();
		
		        												JSONObject subarea = subareas.optJSONObject(k);
		        												if (subarea != null) {
		        													acSubarea.setId(subarea.optString("id"));
		        													acSubarea.setName(subarea.optString("name"));
		        												}
		        												subareasArray.add(acSubarea);
		        											}
		        											acMunicipality.setSubareas(subareasArray);
		        										}
		        									}
		        								}
		        								municipalitiesArray.add(acMunicipality);
		        							}
		        							acRegion.setMunicipalities(municipalitiesArray);
		        						}
		        					}
		        				}
		        				regionsArray.add(acRegion);
		        			}
		
		        			ACRegionsDataSet acRegionsDataSet = new ACRegionsDataSet();
		        			acRegionsDataSet.setRegions(regionsArray);
		        			ACSettings acSettings = ACSettings.getACSettings(context);
		        			acSettings.setRegionsDataSet(acRegionsDataSet);
		        			// Set before the handler loop, so a handler reading
		        			// ACReferences.regionsFetched while handling the message sees true.
		        			ACReferences.regionsFetched = true;
		
		        			regionHandlerLock.lock();
		        			try {
		        		    	Iterator<Handler> iterator = fetchRegionHandlers.iterator();
		        		    	while (iterator.hasNext()) {
		        		    		Handler handler = iterator.next();
		        		    		Message msg = new Message();
		        		    		msg.arg1 = 1;
		        		    		handler.sendMessage(msg);
		        		    	}
		        		    	fetchRegionHandlers.clear();
		        			} finally {
		        				regionHandlerLock.unlock();
		        			}
		        		}
		        	} else {
		        		regionHandlerLock.lock();
						try {
				    		Iterator<Handler> iterator = fetchRegionHandlers.iterator();
				    		while (iterator.hasNext()) {
				    			Handler handler = iterator.next();
				    			Message msg = new Message();
				    			msg.arg1 = 0;
				    			handler.sendMessage(msg);
				    		}
				    		fetchRegionHandlers.clear();
						} finally {
							regionHandlerLock.unlock();
						}
		        	}
		        } else {
		        	regionHandlerLock.lock();
					try {
			    		Iterator<Handler> iterator = fetchRegionHandlers.iterator();
			    		while (iterator.hasNext()) {
			    			Handler handler = iterator.next();
			    			Message msg = new Message();
			    			msg.arg1 = 0;
			    			handler.sendMessage(msg);
			    		}
			    		fetchRegionHandlers.clear();
					} finally {
						regionHandlerLock.unlock();
					}
		        }
		     }
		});
		
		regionHandlerLock.lock();
		try {
			fetchRegionHandlers.add(regionHandler);
		} finally {
			regionHandlerLock.unlock();
		}
		
		// Only a call made while regionsFetched is false starts the download. Every call queues
		// its handler under regionHandlerLock first.
		if (!fetchRegionsThread.isAlive() && !ACReferences.regionsFetched) {
			fetchRegionsThread.start();			
		}
	}
	
	/**
	 * May block on the network: if the cache has no list-type parameters for this category
	 * selection, one request fills it. The result is then read from parameterCache for the same
	 * map and app type.
	 */
	public static ArrayList fetchSearchParametersForHashMap(HashMap hashMap) {
		cacheParametersForHashMapIfNeeded(hashMap, ACParameterCache.PARAMETER_APP_TYPE_LIST);
		ArrayList<ACParameter> returnArray = parameterCache.parametersFromHashMap(hashMap, ACParameterCache.PARAMETER_APP_TYPE_LIST);
		return returnArray;
	}
	
	public static ArrayList fetchAdInsertionParametersForHashMap(HashMap hashMap) {
		cacheParametersForHashMapIfNeeded(hashMap, ACParameterCache.PARAMETER_APP_TYPE_NEW_AD);
		ArrayList<ACParameter> returnArray = parameterCache.parametersFromHashMap(hashMap, ACParameterCache.PARAMETER_APP_TYPE_NEW_AD);
		return returnArray;
	}
	
	/**
	 * Returns the keys of the type map in HashMap iteration order, which is unspecified. When the
	 * cache has nothing for this selection, it returns an empty array instead of null.
	 */
	public static String[] fetchSearchTypeIdsForHashMap(HashMap hashMap) {
		cacheParametersForHashMapIfNeeded(hashMap, ACParameterCache.PARAMETER_APP_TYPE_LIST);
		HashMap<String, ACParameterCacheType> returnArray = parameterCache.typeIdsFromHashMap(hashMap, ACParameterCache.PARAMETER_APP_TYPE_LIST);
		if (returnArray != null) {
			return returnArray.keySet().toArray(new String[returnArray.size()]);
		} else {
			return new String[0];
		}
	}
	
	/**
	 * New-ad counterpart of fetchSearchTypeIdsForHashMap. It gives an empty array when the cache
	 * has no type map for the selection.
	 */
	public static String[] fetchAdInsertionTypeIdsForHashMap(HashMap hashMap) {
		cacheParametersForHashMapIfNeeded(hashMap, ACParameterCache.PARAMETER_APP_TYPE_NEW_AD);
		HashMap<String, ACParameterCacheType> returnArray = parameterCache.typeIdsFromHashMap(hashMap, ACParameterCache.PARAMETER_APP_TYPE_NEW_AD);
		if (returnArray != null) {
			return returnArray.keySet().toArray(new String[returnArray.size()]);
		} else {
			return new String[0];
		}
	}
	
	/**
	 * Each of these four getters first makes sure the new-ad parameters for the map's category are
	 * cached, possibly with a blocking request, then reads one number from parameterCache.
	 */
	public static int fetchAdInsertionExtraImagesMax(HashMap hashMap) {
		cacheParametersForHashMapIfNeeded(hashMap, ACParameterCache.PARAMETER_APP_TYPE_NEW_AD);
		int extraImagesMax = parameterCache.getExtraImagesMax(hashMap);
		return extraImagesMax;
	}
	
	public static int fetchAdInsertionExtraImagesPrice(HashMap hashMap) {
		cacheParametersForHashMapIfNeeded(hashMap, ACParameterCache.PARAMETER_APP_TYPE_NEW_AD);
		int extraImagesPrice = parameterCache.getExtraImagesPrice(hashMap);
		return extraImagesPrice;
	}
	
	public static int fetchAdInsertionMaxItems(HashMap hashMap) {
		cacheParametersForHashMapIfNeeded(hashMap, ACParameterCache.PARAMETER_APP_TYPE_NEW_AD);
		int maxItems = parameterCache.getMaxItems(hashMap);
		return maxItems;
	}
	
	public static int fetchAdInsertionHidePrice(HashMap hashMap) {
		cacheParametersForHashMapIfNeeded(hashMap, ACParameterCache.PARAMETER_APP_TYPE_NEW_AD);
		int hidePrice = parameterCache.getHidePrice(hashMap);
		return hidePrice;
	}
	
	/**
	 * Returns at once on a cache hit. On a miss it sends one blocking "category_params" request
	 * and adds any response to the cache under appType. For example, {category: "20", subcategory:
	 * "21"} sends cat = "21". Any appType other than PARAMETER_APP_TYPE_LIST is sent as "newad". A
	 * failed request leaves the cache as it was, so the next lookup tries again.
	 */
	public static void cacheParametersForHashMapIfNeeded(HashMap hashMap, int appType) {
		ArrayList<ACParameter> cachedParameters = parameterCache.parametersFromHashMap(hashMap, appType);
		
		if (cachedParameters == null) {

			HashMap<String, Object> parameters = new HashMap<String, Object>();
		
			// Use the most specific category that is set
			if (hashMap.get("subcategory") != null) {
				parameters.put("cat", hashMap.get("subcategory"));
			} else if (hashMap.get("category") != null) {
				parameters.put("cat", hashMap.get("category"));
			} else if (hashMap.get("category_group") != null) {
				// Fall back to the category group
				parameters.put("cat", hashMap.get("category_group"));
			} else {
				// With no category of any level selected, nothing is requested and the cache is
				// left unchanged.
				parameters.clear();
				return;
			}
		
			if (appType == ACParameterCache.PARAMETER_APP_TYPE_LIST) {
				parameters.put("app", "list");
			} else {
				parameters.put("app", "newad");
			}
		
			ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(threadContext);
			acRESTClientAuth.setMethod("GET");
			acRESTClientAuth.setResource("category_params");
			acRESTClientAuth.setGetParameters(parameters);
		
			JSONObject jsonObject = acRESTClientAuth.makeSynchronousRESTCallWithError();
		
			if (jsonObject != null) {
        		parameterCache.addCacheJSONObject(jsonObject, appType);
        	}
		}
	}
	
	/**
	 * Empties the shared cache, so the next parameter lookup for any category triggers a fresh
	 * request.
	 */
	public static void clearParameterCache() {
		parameterCache.clearCache();
	}
	
	/**
	 * clone() makes a shallow copy, so the stored map keeps its keys, while list values inside it
	 * are shared with the copy. For example, area "3" and subarea "17" become area "3:17" with
	 * subarea removed. A missing area is concatenated as "null".
	 */
	public static HashMap<String,Object> fixAdParameterValues(ACReferences.ParameterType paramtype) {
		HashMap<String, Object> parameterValues = (HashMap<String, Object>)(ACReferences.getHashMap(paramtype)).clone();
		
		// These values should not be sent in the API call
		parameterValues.remove("category_name");
		parameterValues.remove("category_group");
		
		// Fix the weird parameters that the selvevik API uses
		if (parameterValues.containsKey("subcategory")) {
			parameterValues.put("category", parameterValues.get("subcategory"));
			parameterValues.remove("subcategory");
		}
		
		if (parameterValues.containsKey("subarea")) {
			parameterValues.put("area", parameterValues.get("area") + ":" + parameterValues.get("subarea"));
			parameterValues.remove("subarea");
		}
		
		return parameterValues;
	}
	
	/**
	 * Posts the stored ad parameters, form-encoded, to "newad" under the caller's base URL. It
	 * adds the action and lang, plus utf8, source and device when they are configured. It blocks
	 * the caller and returns the raw response, or null, leaving all interpretation to the caller.
	 */
	public static JSONObject newAdCallWithAction(String delegate_url, String action, final ACReferences.ParameterType paramtype) {
		
		final ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(threadContext);
		acRESTClientAuth.setBaseUrl(delegate_url);
		acRESTClientAuth.setMethod("POST");
		acRESTClientAuth.setResource("newad");
		
		// Grab a copy of the stored ad parameters
		final HashMap<String, Object> insertAdParameterValues = fixAdParameterValues(paramtype);
		
		insertAdParameterValues.put("action", action);
		insertAdParameterValues.put("lang", LANG);
		
		if (UTF8 != null && UTF8.length() != 0)
			insertAdParameterValues.put("utf8", UTF8);
		
		if (SOURCE != null && SOURCE.length() != 0)
			insertAdParameterValues.put("source", SOURCE);
		
		if (DEVICE != null && DEVICE.length() != 0)
			insertAdParameterValues.put("device", DEVICE);
		
		acRESTClientAuth.setPostParameters(insertAdParameterValues);
		
		final HashMap<String, String> insertAdHeaders = new HashMap<String, String>();
		insertAdHeaders.put("Content-Type", "application/x-www-form-urlencoded");
		acRESTClientAuth.setHeaders(insertAdHeaders);
		
		JSONObject responseJSON = acRESTClientAuth.makeSynchronousRESTCallWithError();
		
		return responseJSON;
	}
	
	/**
	 * Writes "action" into the caller's map itself, since insertAdParameterValues is the same
	 * object. That key remains in the map after the call. The request goes to
	 * SELVEVIK_WWW2_BASE_URL as a blocking form POST.
	 */
	public static JSONObject adCallWithActionAndParameters(String action, HashMap<String, Object> parameters)
	{
		ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(threadContext);
		final HashMap<String, Object> insertAdParameterValues = parameters;
		final HashMap<String, String> insertAdHeaders = new HashMap<String, String>();
		
		acRESTClientAuth.setBaseUrl(SELVEVIK_WWW2_BASE_URL);
		acRESTClientAuth.setMethod("POST");
		acRESTClientAuth.setResource("newad");
		
		insertAdParameterValues.put("action", action);
		acRESTClientAuth.setPostParameters(insertAdParameterValues);
		insertAdHeaders.put("Content-Type", "application/x-www-form-urlencoded");
		acRESTClientAuth.setHeaders(insertAdHeaders);
		JSONObject responseJSON = acRESTClientAuth.makeSynchronousRESTCallWithError();
		
		return responseJSON;
	}
	
	/**
	 * Blocking form POST of the caller's parameters to "deletead" with no base URL set. It returns
	 * the raw response or null.
	 */
	public static JSONObject deleteAdWithId(HashMap<String, Object> parameters)
	{
		
		ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(threadContext);
		HashMap<String, String> insertAdHeaders = new HashMap<String, String>();
		
		acRESTClientAuth.setMethod("POST");
		acRESTClientAuth.setResource("deletead");
		acRESTClientAuth.setPostParameters(parameters);
		insertAdHeaders.put("Content-Type", "application/x-www-form-urlencoded");
		acRESTClientAuth.setHeaders(insertAdHeaders);
		JSONObject responseJSON = acRESTClientAuth.makeSynchronousRESTCallWithError();
		
		return responseJSON;
	}
	
	public static String newAdInsertImageForImageId() {
		// Uploads the cached image and returns the image id given by the API
		
		ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(threadContext);
		HashMap<String, Object> postParameters = new HashMap<String, Object>();
		HashMap<String, String> headers = new HashMap<String, String>();
		acRESTClientAuth.setBaseUrl(SELVEVIK_WWW2_BASE_URL);
		acRESTClientAuth.setMethod("POST");
		acRESTClientAuth.setResource("newad");
		postParameters.put("action", "upload_image");
		acRESTClientAuth.setPostParameters(postParameters);
		// The stream in ACReferences.cachedImageInputStream must already hold the image. It is
		// sent as file "image.jpg" under the form key "image", alongside the "upload_image"
		// action.
		acRESTClientAuth.setFileInputStream(ACReferences.cachedImageInputStream);
		acRESTClientAuth.setFileName("image.jpg");
		acRESTClientAuth.setFileKey("image");
		acRESTClientAuth.setHeaders(headers);
		
		JSONObject responseJSON = acRESTClientAuth.makeSynchronousRESTCallWithError();
		
		// The id is returned only when "newad" is an object whose status is exactly "OK".
		// optString gives an empty string rather than null for a missing "image_id", so that case
		// returns "" and every other failure returns null.
		if (responseJSON != null) {
			if (responseJSON.has("newad")) {
				JSONObject newAd = responseJSON.optJSONObject("newad");
				if (newAd != null) {
					if (newAd.optString("status").equals("OK")) {
						String s = newAd.optString("image_id");
						if (s != null)
							return s;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null when the factory cannot create a parser. If only the entity features are
	 * rejected, that error is logged and the reader is still returned, without those settings.
	 */
	private static XMLReader makeXMLReader() {
    	XMLReader xmlReader = null;
    	try {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			SAXParser saxParser = saxParserFactory.newSAXParser();
			xmlReader = saxParser.getXMLReader();
			// Keep external entities out of the parsed documents
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return xmlReader;
    }
	
	/**
	 * Blocks while requesting "related_ads" for one ad id. It returns null when there is no
	 * response, otherwise a dataset whose ad list is cut down as below.
	 */
	public static ACAdsDataSet fetchRelatedAds(String adId) {
		
		ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(threadContext);
		HashMap<String, Object> getParameters = new HashMap<String, Object>();
		getParameters.put("ad_id", adId);
		
		acRESTClientAuth.setMethod("GET");
		acRESTClientAuth.setResource("related_ads");
		acRESTClientAuth.setGetParameters(getParameters);
		
		JSONObject responseJSON = acRESTClientAuth.makeSynchronousRESTCallWithError();

		ACAdsDataSet acAdsDataSet = null;
		
		// Keep at most five related ads
		if (responseJSON != null) {
			acAdsDataSet = new ACAdsDataSet(responseJSON);
			
			// For example, 8 related ads keep the first 5 in server order, 3 keep all 3, and 0
			// leave an empty list. getAds() must not return null here.
			ArrayList<ACListAd> relatedAds = acAdsDataSet.getAds();
			ArrayList<ACListAd> newRelatedAds = new ArrayList<ACListAd>();
			
			if (relatedAds.size() > 5) {
				for (int i = 0; i < 5; i++) {
					newRelatedAds.add(relatedAds.get(i));
				}
			} else {
				if (relatedAds.size() > 0) {
					for (int i = 0; i < relatedAds.size(); i++) {
						newRelatedAds.add(relatedAds.get(i));
					}
				}
			}
			acAdsDataSet.setAds(newRelatedAds);
		}
					
		return acAdsDataSet;
	}
	
	/**
	 * Thin pass-through to ACRESTClient.fetchAdditionalAds. A JSONException propagates to the
	 * caller instead of being handled here.
	 */
	public static JSONArray fetchJSON(String urlString, byte[] byteArray) throws JSONException {
		JSONArray jsonArray = ACRESTClient.fetchAdditionalAds(urlString, byteArray);
		return jsonArray;
	}
	
	/**
	 * Pass-through to ACRESTClient.methodPOST, returning its JSONArray result unchanged.
	 */
	public static JSONArray methodPOST(String urlString, String content)
	{
		return ACRESTClient.methodPOST(urlString, content);
	}
	
	/**
	 * Delivers a result only when the callback is an Activity. runOnUiThread queues the runnable
	 * from a worker thread, or runs it at once when already on the UI thread. For any other
	 * callback object the runnable is dropped, so neither its success nor its failure method is
	 * called.
	 */
	private static void postRunnableToUiThread(Object callback, Runnable runnable) {
		if (callback instanceof Activity) {
			Activity callbackContext = (Activity) callback;
			callbackContext.runOnUiThread(runnable);
		}
	}
}
