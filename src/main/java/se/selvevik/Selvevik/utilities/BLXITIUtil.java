package se.selvevik.Selvevik.utilities;

import android.content.Context;
import android.content.res.AssetManager;

import com.at.ATParams;
import com.at.ATTag;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import se.bradavo.SelvevikCore.connetion.BLEnvironment;

/**
 * Shared instance that turns short keys into Xiti level, page, click and custom-criteria values
 * read from xiti.properties.
 */
public class BLXITIUtil {
	
	private Context context;
	
	// Properties file
	private static Properties properties;
	
	// Instance of BLXITIUtil class
	static BLXITIUtil xitiUtil;
	
    private static String SUBDOMAIN = BLEnvironment.XTSD; 
    private static String SITEID = BLEnvironment.XTSITE;
	
	// ATTag-Android object
	private static ATTag attag = null;
	
	// Storing data in hashtables
	Hashtable<String, String> xtn2	    = new Hashtable<String, String>();
	Hashtable<String, String> xtpage    = new Hashtable<String, String>();
	Hashtable<String, String> xtclick   = new Hashtable<String, String>();
	Hashtable<String, String> xtmultc   = new Hashtable<String, String>();
	Hashtable<String, String> xtmultc_vars = new Hashtable<String, String>();
	Hashtable<String, String> xtmap     = new Hashtable<String, String>();
	
	
	/**
	 * This method initiates the Xiti Util and loads settings
	 * @param context context used to initialize the tag and read the assets
	 */
	
    private BLXITIUtil(final Context context) {

    	 /* The first method to call to initialize Xiti Tag-ASC. */
        attag = ATTag.init(context, SUBDOMAIN, SITEID);

        /* Disable AT Tag Debug mode. */
        attag.setModeDebug(false);

        loadSettings(context);
    }
    
    /**
     * This method loads settings from the xiti.properties file.
     * @param context context whose assets hold the properties file
     */
    private void loadSettings(Context context) {
    	AssetManager assetManager = context.getAssets();
    	InputStream inputStream;
    	try{
    		inputStream = assetManager.open("properties/xiti.properties");
    		properties = new Properties();
    		properties.load(inputStream);
    		inputStream.close();
    		Enumeration<?> e = properties.propertyNames();
    		while (e.hasMoreElements()) {
    			String prop_key = (String) e.nextElement();
    			// Keys are matched with contains(), not as prefixes, so the order of these checks
    			// decides which table a key lands in. Keys matching none of the names are ignored.
    			// For example, "xtpage.home" is stored in xtpage under "home".
    			if(prop_key.contains("xtn2")){
    				this.xtn2.put(prop_key.replace("xtn2.", ""),properties.getProperty(prop_key));
    			}else if(prop_key.contains("xtpage")){
    				this.xtpage.put(prop_key.replace("xtpage.", ""),properties.getProperty(prop_key));
    			}else if(prop_key.contains("xtmultc")){
    				this.xtmultc.put(prop_key.replace("xtmultc.", ""),properties.getProperty(prop_key));
    			}else if(prop_key.contains("xtmap")){
    				this.xtmap.put(prop_key.replace("xtmap.", ""),properties.getProperty(prop_key));
    			}else if(prop_key.contains("xtclick")){
    				this.xtclick.put(prop_key.replace("xtclick.", ""),properties.getProperty(prop_key));
    			}
    		} 
    	}catch(IOException io){
    		// If the file cannot be opened, every table stays empty and all key lookups return
    		// null.
    		System.err.println("Failed to open property file");
    		io.printStackTrace();
    	}
    }
    
    // Returns the shared instance, creating it on first use
    public static BLXITIUtil xitiUtil (Context context){
    	// Only the context from the first call is kept; contexts passed later are ignored.
    	if(xitiUtil == null){
    		xitiUtil = new BLXITIUtil(context);
    		xitiUtil.context = context;
    	}
    	return xitiUtil;

    }
    
    /**
     * This Method Sends a tag to Xiti through the Xiti-Android library.
     * 
     * @param xtn2_key key of the level 2 value
     * @param xtpage_key key of the page value
     */
    public void sendTag(String xtn2_key,String xtpage_key){
    	/* Class to store or create the specific tag (page/click tag) information. */
        ATParams atp = new ATParams();
        
        /* Set level 2 and page name. */
        atp.setLevel2(this.xtn2.get(xtn2_key));
        atp.setPage(this.xtpage.get(xtpage_key));
        
        /* Add all custom criteria to this point. */ 
        if(xtmultc_vars != null && !xtmultc_vars.isEmpty()){
        	String xtmultc_pos;
        	String xtmultc_val;
        	 Enumeration<String> positions = xtmultc.keys();
             while(positions.hasMoreElements()){
            	 xtmultc_pos = positions.nextElement();
            	 xtmultc_val = this.xtmultc.get(xtmultc_pos);
            	 // xtmultc maps a criterion position to a variable name. Only variables already
            	 // set through the setters below are sent. Values persist on the shared instance,
            	 // so they carry over into every later tag until overwritten.
            	 if(xtmultc_vars.containsKey(xtmultc_val)){
            		 atp.setCustomCritera(xtmultc_pos, xtmultc_vars.get(xtmultc_val));
            	 }
             }
        }
 
        /* Send tag to Xiti. */
        atp.xt_sendTag();
    }
    
    /**
     * Sends a click tag without the custom criteria that sendTag attaches.
     */
    public void sendActionClick(String xtn2_key,String xtclick_key){
    	
    	/* Class to store or create the specific tag (page/click tag) information. */
        ATParams atp = new ATParams();

        /* Collecting specific action click tag information. */
        atp.xt_click(this.xtn2.get(xtn2_key), this.xtclick.get(xtclick_key), ATParams.clicType.action);

        /* Send tag to Xiti to track the action. */
        atp.xt_sendTag();
    }
    
    // Page variables
    
    public void setPageType(String page_type){
    	// Only values with an xtmap entry are stored. For example, "page_type.x" must exist for
    	// "x" to be accepted. An unmapped value leaves any earlier value in place.
    	if(page_type != null && this.xtmap.get("page_type."+page_type) != null){
    		this.xtmultc_vars.put("page_type", this.xtmap.get("page_type."+page_type));
    	}
    }
    
    /**
     * Stored as given, without an xtmap translation.
     */
    public void setRegion(String region){
    	if(region != null){
    		this.xtmultc_vars.put("region", region);
    	}
    }
    
    
    public void setAdType(String ad_type){
    	if(ad_type != null && this.xtmap.get("ad_type."+ad_type) != null){
    		this.xtmultc_vars.put("ad_type", this.xtmap.get("ad_type."+ad_type));
    	}
    }
    
    public void setAdId(String ad_id){
    	if(ad_id != null){
    		this.xtmultc_vars.put("ad_id", ad_id);
    	}
    }
    
    public void setResultAdType(String result_ad_type){
    	if(result_ad_type != null && this.xtmap.get("result_ad_type."+result_ad_type) != null){
    		this.xtmultc_vars.put("result_ad_type", this.xtmap.get("result_ad_type."+result_ad_type));
    	}
    }
    
    public void setResultScope(String result_scope){
    	if(result_scope != null){
    		this.xtmultc_vars.put("result_scope", result_scope);
    	}
    }
    
    public void setKeyword(String keyword){
    	if(keyword != null){
    		this.xtmultc_vars.put("keyword", keyword);
    	}
    }
    
    public void setLanguage(String language){
    	if(language != null){
    		this.xtmultc_vars.put("language", language);
    	}
    }
    
    public void setSellerType(String company_ad){
    	if(company_ad != null && company_ad.equals("1")){
    		// Both "seller_type.pro" and "seller_type.private" must exist in xiti.properties,
    		// since a Hashtable rejects null values.
    		this.xtmultc_vars.put("seller_type", this.xtmap.get("seller_type.pro"));
    	} else {
    		this.xtmultc_vars.put("seller_type", this.xtmap.get("seller_type.private"));
    	}
    }

    public void setResultSellerType(String result_seller_type){
    	if(result_seller_type != null && this.xtmap.get("result_seller_type."+result_seller_type) != null){
    		this.xtmultc_vars.put("result_seller_type", this.xtmap.get("result_seller_type."+result_seller_type));
    	}
    }
}
