/*
 * Loads site.properties and then env.properties from the app assets into one Properties object,
 * then copies known keys into public static fields. loadProperties must run before any field is
 * read. Until then the fields are null, except GA_PROPERTY_ID and FB_APP_ID, which start as "".
 * get_settings and get_settings_list read the same Properties object.
 */
package se.bradavo.SelvevikCore.connetion;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public final class BLEnvironment {

    private static Properties properties;

    public static String API_VERSION;
    public static String API_KEY;
    public static String API_ID;
    public static String API_URL;
    public static String API_URL2;
    public static String API_ADWATCH_URL;
    public static String API_MYPAGES;
    public static String SITE_NAME;
    public static String ENCODING;
    public static String LANG;
    public static String XTSD;
    public static String XTSITE;
    /**
     * Default value kept when the properties files have no ga_property_id.
     */
    public static String GA_PROPERTY_ID = "";
    public static String FB_APP_ID = "";

    public static Properties getProperties() {
        return properties;
    }

    public static void loadProperties(Context context) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream config = assetManager.open("properties/site.properties");
            properties = new Properties();
            properties.load(config);
            config.close();
            // Loaded into the same object after site.properties, so a key present in both files
            // takes the env.properties value.
            InputStream env_settings = assetManager.open("properties/env.properties");
            properties.load(env_settings);
            env_settings.close();
            // A key missing from both files sets its field to null.
            BLEnvironment.API_VERSION = properties.getProperty("api_version");
            BLEnvironment.API_KEY = properties.getProperty("api_key");
            BLEnvironment.API_ID = properties.getProperty("api_id");
            BLEnvironment.API_URL = properties.getProperty("api_url");
            BLEnvironment.API_URL2 = properties.getProperty("api_url2");
            BLEnvironment.API_ADWATCH_URL = properties.getProperty("adwatch_url");
            BLEnvironment.SITE_NAME = properties.getProperty("site_name");
            BLEnvironment.ENCODING = properties.getProperty("encoding");
            BLEnvironment.LANG = properties.getProperty("language");
            BLEnvironment.XTSD = properties.getProperty("xtsd");
            BLEnvironment.XTSITE = properties.getProperty("xtsite");
			// Assigned only when the key exists, so the "" default is never replaced by null.
			if(properties.containsKey("ga_property_id")){
				BLEnvironment.GA_PROPERTY_ID = properties.getProperty("ga_property_id");
			}
			if(properties.containsKey("fb_app_id")){
				BLEnvironment.FB_APP_ID = properties.getProperty("fb_app_id");
			}
        } catch (IOException e) {
            System.err.println("Failed to open property file");
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when properties were not loaded or the key is absent, never null for those cases.
     */
    public static String get_settings(String key) {
        String key_value = "";
        if (properties != null && properties.containsKey(key)) {
            key_value = properties.getProperty(key);
        }
        return key_value;
    }

    /**
     * Matches by substring on key names: "tab" picks up "tab_1" and "tab_2", and also any name
     * merely containing "tab". The order follows the Properties enumeration, not the order of
     * lines in the file.
     */
    public static ArrayList<String> get_settings_list(String key) {
        ArrayList<String> tabs = new ArrayList<String> ();
        if (properties != null) {
            Enumeration<?> keys = properties.propertyNames();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                if (name.contains(key)) {
                    tabs.add(properties.getProperty(name));
                }
            }
        }
        return tabs;
    }
}
