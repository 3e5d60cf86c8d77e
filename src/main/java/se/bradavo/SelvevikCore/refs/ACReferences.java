/*
 * Holds app-wide navigation, search, region, insert-ad and ad-watch state in one shared instance
 * returned by getACReferences. Four parameter-value maps, one per ParameterType, are static.
 * getHashMap, addHashMapValue, getHashMapValue, removeHashMapValue and replaceParameters each pick
 * the map for the given type through the same if/else chain. The maps are created only on the
 * first getACReferences call, so that call must come before any map access. clearACReferences
 * resets only the instance fields, while the static maps and flags keep their contents.
 */
package se.bradavo.SelvevikCore.refs;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import se.bradavo.SelvevikCore.datasets.ACCategory;
import se.bradavo.SelvevikCore.datasets.ACMunicipality;
import se.bradavo.SelvevikCore.datasets.ACSubarea;
import se.bradavo.SelvevikCore.datasets.ACSubcategory;

public class ACReferences {

    public ArrayList<ACCategory> categories;

    /**
     * Each constant selects one of the four static parameter-value maps. A null type matches no
     * branch in the helpers below.
     */
    public enum ParameterType {
        LIST_PARAMETER_VALUES,
        INSERT_AD_PARAMETER_VALUES,
        EDIT_AD_PARAMETER_VALUES,
        EDIT_AD_WATCH_PARAMETER_VALUES
    }

    /**
     * Because this is static, it keeps its value through clearACReferences.
     */
    public static boolean categoriesFetched = false;

    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 0;

    /**
     * The shared instance is created lazily by getACReferences and replaced by clearACReferences.
     */
    private static ACReferences acReferences;

    /*
        Region related
     */
    public static boolean regionsFetched = false;
    public String region_name;
    public String region_id = "0";
    public ArrayList<ACMunicipality> municipalities;
    public String municipality_name;

    /*
        Search related
     */
    public ArrayList<ACSubcategory> subcategories;
    public ArrayList<ACSubarea> subareas;

    public String category_id;
    public String category_group_id;
    public String category_name;
    public String category_group_name;
    public String subcategory_name;
    public String city_name;
    public String search_string;

    private static HashMap<String, Object> listParameterValues;
    public static boolean hasZipcode = false;
    public static boolean hasUseWhatsapp = false;
    /**
     * Returns the live map, not a copy, so changes through it affect every later lookup. It
     * returns null for any type before getACReferences has run.
     */
    public static HashMap<String, Object> getHashMap(ParameterType type) {
        HashMap<String, Object> tmpHashMap = null;
        if(type == ParameterType.LIST_PARAMETER_VALUES) {
            tmpHashMap = listParameterValues;
        } else if(type == ParameterType.INSERT_AD_PARAMETER_VALUES) {
            tmpHashMap = insertAdParameterValues;
        } else if(type == ParameterType.EDIT_AD_PARAMETER_VALUES) {
            tmpHashMap = editAdParameterValues;
        } else if(type == ParameterType.EDIT_AD_WATCH_PARAMETER_VALUES) {
            tmpHashMap = editAdWatchParameterValues;
        }
        return tmpHashMap;
    }
    /**
     * Puts the value into the map for the given type, replacing any earlier value under the same
     * key. The maps must already exist, meaning getACReferences has been called.
     */
    public static void addHashMapValue(String key, Object value, ParameterType parameterType) {
        if(parameterType == ParameterType.LIST_PARAMETER_VALUES) {
            listParameterValues.put(key, value);
        } else if(parameterType == ParameterType.INSERT_AD_PARAMETER_VALUES) {
            insertAdParameterValues.put(key, value);
        } else if(parameterType == ParameterType.EDIT_AD_PARAMETER_VALUES) {
            editAdParameterValues.put(key, value);
        } else if(parameterType == ParameterType.EDIT_AD_WATCH_PARAMETER_VALUES) {
            editAdWatchParameterValues.put(key, value);
        }
    }
    public static Object getHashMapValue(String key, ParameterType parameterType) {
        Object temp = null;
        if(parameterType == ParameterType.LIST_PARAMETER_VALUES) {
            temp = listParameterValues.get(key);
        } else if(parameterType == ParameterType.INSERT_AD_PARAMETER_VALUES) {
            temp = insertAdParameterValues.get(key);
        } else if(parameterType == ParameterType.EDIT_AD_PARAMETER_VALUES) {
            temp = editAdParameterValues.get(key);
        } else if(parameterType == ParameterType.EDIT_AD_WATCH_PARAMETER_VALUES) {
            temp = editAdWatchParameterValues.get(key);
        }
        return temp;
    }
    /**
     * A key that is absent leaves the map unchanged.
     */
    public static void removeHashMapValue(String key, ParameterType parameterType) {
        if(parameterType == ParameterType.LIST_PARAMETER_VALUES) {
            if (listParameterValues.containsKey(key)) {
                listParameterValues.remove(key);
            }
        } else if(parameterType == ParameterType.INSERT_AD_PARAMETER_VALUES) {
            if (insertAdParameterValues.containsKey(key)) {
                insertAdParameterValues.remove(key);
            }
        } else if(parameterType == ParameterType.EDIT_AD_PARAMETER_VALUES) {
            if(editAdParameterValues.containsKey(key)) {
                editAdParameterValues.remove(key);
            }
        } else if(parameterType == ParameterType.EDIT_AD_WATCH_PARAMETER_VALUES) {
            if(editAdWatchParameterValues.containsKey(key)) {
                editAdWatchParameterValues.remove(key);
            }
        }
    }

    /**
     * Installs the caller's map object itself, so later changes the caller makes to it are seen
     * here. Passing null makes later add and remove calls for that type fail until a map is
     * installed again.
     */
    public static void replaceParameters(HashMap<String, Object> parameters, ParameterType parameterType) {
        if(parameterType == ParameterType.LIST_PARAMETER_VALUES) {
            listParameterValues = parameters;
        } else if(parameterType == ParameterType.INSERT_AD_PARAMETER_VALUES) {
            insertAdParameterValues = parameters;
        } else if(parameterType == ParameterType.EDIT_AD_PARAMETER_VALUES) {
            editAdParameterValues = parameters;
        } else if(parameterType == ParameterType.EDIT_AD_WATCH_PARAMETER_VALUES) {
            editAdWatchParameterValues = parameters;
        }
    }

    /**
     * Instance fields like this one return to their initial values, here 1, when clearACReferences
     * creates a new instance.
     */
    public int ads_list_page = 1;

    public int category_groups_clicked;
    public int previous_list_view_check = 1;


    // Bitmap cache
    public Bitmap cachedImage;
    public int cachedImageOutputStreamSize;
    /**
     * Unlike cachedImage, this is static and survives clearACReferences.
     */
    public static ByteArrayInputStream cachedImageInputStream;


    /*
        Edit ad watch related
     */
    public static int ad_watches_list_page = 1;
    public static int ad_watch_footer_check = 0;
    public static int ad_watch_footer_check2 = 0;
    private static HashMap<String, Object> editAdWatchParameterValues;
    public String editAdWatchSearchString;
    public String editAdWatchSubcategoryName;
    public int editAdWatchAdsListPage = 1;
    public String editAdWatchCityName;
    public String editAdWatchCategoryName;
    public int editAdWatchCategoryGroupsClicked;
    public String editAdWatchCategoryGroupId;
    public String editAdWatchRegionId = "0";
    public String editAdWatchRegionName;
    public String editAdWatchCategoryGroupName;

    /*
        GPS related
     */
    public int gps_checked = 0;

    /*
        Insert ad related
     */
    private static HashMap<String, Object> insertAdParameterValues;
    private static HashMap<String, Object> editAdParameterValues;
    public int insert_ad_category_group_remove = 0;
    /**
     * The insert-ad ids start at -1 and are set back to -1 by clearACReferences.
     */
    public int insert_ad_category_id = -1;
    public int insert_ad_subcategory_id = -1;
    public int insert_ad_exif_info = 0;
    public String insert_ad_region_name;
    public String insert_ad_municipality_name;
    public String insert_ad_subarea_name;
    public int insert_ad_municipality_id = -1;
    public int insert_ad_subarea_id = -1;

    public int allow_area = 0;

    /**
     * On the first call, this creates the instance and all four static maps together. Later calls
     * return the same instance, or the one installed by clearACReferences.
     */
    public static ACReferences getACReferences() {
        if (acReferences == null) {
            acReferences = new ACReferences();
            listParameterValues = new HashMap<String, Object>();
            insertAdParameterValues = new HashMap<String, Object>();
            editAdParameterValues = new HashMap<String, Object>();
            editAdWatchParameterValues = new HashMap<String, Object>();
        }
        return acReferences;
    }

    /**
     * Only the instance is replaced. The static maps, fetch flags and other static fields keep
     * their contents, and because acReferences is non-null afterward, getACReferences will not
     * recreate the maps.
     */
    public static void clearACReferences() {
        acReferences = new ACReferences();
    }



}
