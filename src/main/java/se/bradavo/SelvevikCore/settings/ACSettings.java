/*
 * Holds the category and region data sets passed in through setters, and builds from them the
 * ordered ACParameter lists that drive the ad-insertion and search forms. It also draws on the
 * shared per-type maps in ACReferences and on fetches through ACSelvevikConnection. A single
 * instance is shared through getACSettings, so the data sets and the grouping scratch map persist
 * across calls. Lookup methods walk the group, category and subcategory tree or the region list.
 * The form builders prune the per-type map on a reset, fetch type ids and parameters, wrap them in
 * fixed fields, then splice in subparameters for the values currently chosen. It also sorts
 * number-led strings and keeps an auth hash in the default shared preferences.
 */
package se.bradavo.SelvevikCore.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SelvevikCore.datasets.ACCategoriesDataSet;
import se.bradavo.SelvevikCore.datasets.ACCategory;
import se.bradavo.SelvevikCore.datasets.ACCategoryGroup;
import se.bradavo.SelvevikCore.datasets.ACMunicipality;
import se.bradavo.SelvevikCore.datasets.ACRegion;
import se.bradavo.SelvevikCore.datasets.ACRegionsDataSet;
import se.bradavo.SelvevikCore.datasets.ACSubcategory;
import se.bradavo.SelvevikCore.parameters.ACParameter;
import se.bradavo.SelvevikCore.parameters.ACParameterValue;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.refs.ACReferences.ParameterType;
import se.bradavo.SelvevikCore.utils.ACUtils;

public class ACSettings {

	/**
	 * Instance handed out by getACSettings; it is created on the first call and then kept,
	 * together with the Context from that first call.
	 */
	private static ACSettings acSettings;

	private ACRegionsDataSet regionsDataSet;
	private ACCategoriesDataSet categoriesDataSet;
	/**
	 * Search parameters that share a non-empty group, keyed by group name; rebuilt on each
	 * searchParameter call and filled by prepareSearchParameter.
	 */
	HashMap<String, ArrayList<ACParameter>> tempMultiParameters;

	JSONArray settingsInvalidCategories;
	
	/**
	 * Resolves string resources by name in insertAdParameter and opens the default shared
	 * preferences for the auth hash.
	 */
	Context context;

    /**
     * Preference key under which getAuthHash and setAuthHash keep the value.
     */
    private static String AUTH_HASH_KEY = "auth_hash";
	
	public ACSettings(Context context) {
		this.context = context;
		
	}

	/**
	 * Creates the shared instance on the first call only; later calls return it unchanged and
	 * ignore their context argument, so the first caller's Context is the one kept.
	 */
	public static ACSettings getACSettings(Context context) {
		if (acSettings == null) {
			acSettings = new ACSettings(context);
		} 
		return acSettings;
	}

	public ACCategoriesDataSet getCategoriesDataSet() {
		return this.categoriesDataSet;
	}

	/**
	 * Searches only the categories inside each group, not group or subcategory ids, and returns
	 * the first group that holds a category with that id, or null when none does. The categories
	 * data set must be set beforehand.
	 */
	public ACCategoryGroup getCategoryGroupForCategoryId(String categoryId) 
	{
		ACCategoryGroup foundCategoryGroup = null;
		
		ArrayList<ACCategoryGroup> categoryGroups = this.categoriesDataSet.getCategoryGroups();
		for (ACCategoryGroup categoryGroup : categoryGroups)
		{
			ArrayList<ACCategory> categories = categoryGroup.getCategories();
			
			for (ACCategory category : categories)
			{
				if (category.getId().equals(categoryId))
				{
					foundCategoryGroup = categoryGroup;
					// Ends the category loop; the check below then ends the group loop too, so the
					// first match wins.
					break;
				}
			}
			if (foundCategoryGroup != null)
			{
				break;
			}
		}
		
		
		return foundCategoryGroup;		
	}
	
	/**
	 * Walks the tree depth-first, testing each group, then its categories and each category's
	 * subcategories before moving on, and returns the first name whose id equals the argument.
	 * Gives null when the data set is unset or nothing matches.
	 */
	public String getCategoryName(String id) 
	{
		
		String returnString = null;
		
		if (this.categoriesDataSet != null)
		{
			ArrayList<ACCategoryGroup> categoryGroups = this.categoriesDataSet.getCategoryGroups();
			for (int i = 0; i < categoryGroups.size(); i++)
			{
				if (categoryGroups.get(i).getId() != null)
				{
					if (categoryGroups.get(i).getId().compareTo(id) == 0)
					{
						return categoryGroups.get(i).getName();
					}
				}
				
				ArrayList<ACCategory> categories = categoryGroups.get(i).getCategories();
				for (int j = 0; j < categories.size(); j++)
				{
					if (categories.get(j).getId() != null)
					{
						if (categories.get(j).getId().compareTo(id) == 0)
						{
							return categories.get(j).getName();
						}	
					}

					ArrayList<ACSubcategory> subCategories = categories.get(j).getSubcategories();
					for (int k = 0; k < subCategories.size(); k++)
					{
						if (subCategories.get(k).getId() != null)
						{
							if (subCategories.get(k).getId().compareTo(id) == 0)
							{
								return subCategories.get(k).getName();
							}	
						}
					}
				}
			}
		}
		
		return returnString;
	}
	
	
	/**
	 * Returns the names from the group down to the matched node: one name for a group id, two for
	 * a category, three for a subcategory. For subcategory S under category C in group G the
	 * result is [G, C, S]. An unmatched id gives an empty list; an unset data set gives null.
	 */
	public ArrayList<String> getCategorySequence(String categoryId) 
	{
		ArrayList<String> categorySequence = new ArrayList<String>();
		
		if (this.categoriesDataSet != null)
		{
			ArrayList<ACCategoryGroup> categoryGroups = this.categoriesDataSet.getCategoryGroups();
			for (int i = 0; i < categoryGroups.size(); i++)
			{
				ACCategoryGroup cg = categoryGroups.get(i);
				
				if (cg.getId() != null && cg.getId().compareTo(categoryId) == 0)
				{
					categorySequence.add(cg.getName());
					return categorySequence;
				} 
				else 
				{
					if (cg.getCategories() != null)
					{
						for (int j = 0; j < cg.getCategories().size(); j++)
						{
							ACCategory c = cg.getCategories().get(j);
							if (c.getId() != null && c.getId().compareTo(categoryId) == 0)
							{
								categorySequence.add(cg.getName());
								categorySequence.add(c.getName());
								return categorySequence;
							} 
							else 
							{
								if (c.getSubcategories() != null)
								{
									for (int k = 0; k < c.getSubcategories().size(); k++)
									{
										ACSubcategory sc = c.getSubcategories().get(k);
										if (sc.getId() != null && sc.getId().compareTo(categoryId) == 0)
										{
											categorySequence.add(cg.getName());
											categorySequence.add(c.getName());
											categorySequence.add(sc.getName());
											return categorySequence;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		else 
		{
			return null;
		}

		return categorySequence;
	}

	/**
	 * Maps a category or subcategory id to the id of its depth-one category: a category returns
	 * its own id, a subcategory returns its parent's. Group ids are never matched. An unknown id
	 * gives an empty string, while a missing data set or group list gives null.
	 */
	public String getDepthOneCategoryId(String categoryId)
	{
		String id = "";
		
		if (this.categoriesDataSet != null && this.categoriesDataSet.getCategoryGroups() != null)
		{

			ArrayList<ACCategoryGroup> categoryGroups = this.categoriesDataSet.getCategoryGroups();
			for (int i = 0; i < categoryGroups.size(); i++)
			{
				ACCategoryGroup cg = categoryGroups.get(i);

				if (cg.getCategories() != null)
				{
					for (int j = 0; j < cg.getCategories().size(); j++)
					{
						ACCategory c = cg.getCategories().get(j);
						if (c.getId() != null && c.getId().compareTo(categoryId) == 0)
						{
							id = c.getId();
							return id;
						} 
						else 
						{
							if (c.getSubcategories() != null)
							{
								for (int k = 0; k < c.getSubcategories().size(); k++)
								{
									ACSubcategory sc = c.getSubcategories().get(k);
									if (sc.getId() != null && sc.getId().compareTo(categoryId) == 0)
									{
										// A subcategory hit reports the enclosing category's id,
										// not its own; for subcategory S under category C the
										// result is C's id.
										id = c.getId();
										return id;
									}
								}
							}

						}
					}
				}
			}
		} else {
			id = null;
		}

		return id;
	}
	
	
	public ACRegionsDataSet getRegionsDataSet() {
		return this.regionsDataSet;
	}
	
	
	/**
	 * Builds the ad-insertion form for the given map type. Returns an empty list when no type ids
	 * are fetched or the map lacks a category, because the whole form is built only once the type
	 * spinner has values.
	 */
	public ArrayList<ACParameter> insertAdParameter(boolean extraHardReset, boolean hardReset, ParameterType type)
	{
		// The clone is a snapshot taken before any reset. The key loops iterate over it while
		// removals go to the map from ACReferences, and the type and parameter fetches below still
		// see the keys a reset removes.
		HashMap<String, Object> clonedParameterValues = (HashMap<String, Object>) ACReferences.getHashMap(type).clone();
		HashMap<String, Object> modifiedParameterValues = ACReferences.getHashMap(type);
		
		Iterator<String> parameterValueKeysIterator = clonedParameterValues.keySet().iterator();
		
		// Keys are gathered first and removed afterwards in a second loop.
		ArrayList<String> keysToRemove = new ArrayList<String>();
		
		// extraHardReset takes precedence over hardReset when both are true; either one keeps the
		// same 17 keys listed below and drops every other key.
		if(extraHardReset)
		{
			// Remove all keys except "name", "email", "phone", "phone_hidden", "regionExtent", "region", "area", "subarea", "city", "category_name", "category_group", "category", "subcategory", "query", "parent", "type", "extra_image_hash"
			while(parameterValueKeysIterator.hasNext())
			{
				String key = parameterValueKeysIterator.next();
				if(!key.equals("name") && !key.equals("email") && !key.equals("phone") 
						&& !key.equals("phone_hidden") && !key.equals("regionExtent") && !key.equals("region") 
						&& !key.equals("area") && !key.equals("subarea") && !key.equals("city") && !key.equals("category_name") 
						&& !key.equals("category_group") && !key.equals("category") && !key.equals("subcategory") 
						&& !key.equals("query") && !key.equals("parent") && !key.equals("type") && !key.equals("extra_image_hash"))
				{
					keysToRemove.add(key);
				}
			}
			
			for (int i = 0; i < keysToRemove.size(); i++)
			{
				modifiedParameterValues.remove(keysToRemove.get(i));
			}
		} 
		else if(hardReset)
		{
			
			// Remove all keys except "name", "email", "phone", "phone_hidden", "regionExtent", "region", "area", "subarea", "city", "category_name", "category_group", "category", "subcategory", "query", "parent", "type", "extra_image_hash"
			while(parameterValueKeysIterator.hasNext())
			{
				String key = parameterValueKeysIterator.next();
				if(!key.equals("name") && !key.equals("email") && !key.equals("phone") 
						&& !key.equals("phone_hidden") && !key.equals("regionExtent") && !key.equals("region") 
						&& !key.equals("area") && !key.equals("subarea") && !key.equals("city") && !key.equals("category_name") 
						&& !key.equals("category_group") && !key.equals("category") && !key.equals("subcategory") 
						&& !key.equals("query") && !key.equals("parent") && !key.equals("type") && !key.equals("extra_image_hash"))
				{
					keysToRemove.add(key);
				}
			}
			
			for (int i = 0; i < keysToRemove.size(); i++)
			{
				modifiedParameterValues.remove(keysToRemove.get(i));
			}
		} 

		
		// These two values are written on every call, whether or not a reset ran, but only into
		// the map from ACReferences; the clone used for the fetches does not get them.
		modifiedParameterValues.put("company_ad", "0");
		modifiedParameterValues.put("pay_type", "free");
		
		ArrayList<ACParameter> returnParameters = new ArrayList<ACParameter>();
		ArrayList<ACParameterValue> typeParameterValues = null;
		
		// Type ids come from the clone; insertAdTypeParameterValues turns them into spinner
		// values, or gives null when the clone has no category.
		String[] types = ACSelvevikConnection.fetchAdInsertionTypeIdsForHashMap(clonedParameterValues);
		if (types != null)
		{
			typeParameterValues = this.insertAdTypeParameterValues(clonedParameterValues, types);
		}
		
		if (typeParameterValues != null)
		{
			
			ACParameter typeParameter = new ACParameter();
			typeParameter.setKey("type");
			typeParameter.setType(ACParameter.PARAMETER_TYPE_SPINNER);
			
			typeParameter.setValues(typeParameterValues);
			typeParameter.setNeedsReload(true);
			// Defaults to "s", and the clone also gets "s" when it has no type, so the parameter
			// fetch below always sends a type.
			typeParameter.setDefaultValue("s");

			
			if (!clonedParameterValues.containsKey("type"))
			{
				clonedParameterValues.put("type", "s");
			}
			
			// Form order is fixed: type spinner, subject field, divider, fetched parameters, body
			// field, then price when allowed.
			returnParameters.add(typeParameter);
			
			/* 
			 * Fetches the ACParameters that this particular ad insertion HashMap requires.
			 */
			ArrayList<ACParameter> parameters = ACSelvevikConnection.fetchAdInsertionParametersForHashMap(clonedParameterValues);
			
			ACParameter headerParameter = new ACParameter();
			headerParameter.setKey("subject");
			headerParameter.setType(ACParameter.PARAMETER_TYPE_EDITTEXT);
			headerParameter.setTitle(ACUtils.getStringResourceByName(context, "insert_ad_ad_information_header"));
			returnParameters.add(headerParameter);
			
			ACParameter divider = new ACParameter();
			divider.setType(ACParameter.PARAMETER_TYPE_DIVIDER);
			returnParameters.add(divider);
			
            if (parameters != null)
            {
            	// Both flags are cleared before the loop so they reflect only this fetch; when the
            	// fetch returns null they keep their earlier values.
            	ACReferences.hasZipcode = false;
				ACReferences.hasUseWhatsapp = false;
            	
            	for (int j = 0; j < parameters.size(); j++)
    			{	
    				//The parameter is added into the returnParameters Array if it returned any.
    				ACParameter parameter = prepareInsertAdParameter(parameters.get(j));
    				if (parameter != null)
    				{
						// zipcode and use_whatsapp are not added as form rows; they only set the
						// ACReferences flags.
						if (parameter.getKey().equals("zipcode")) {
							ACReferences.hasZipcode = true;
						} else if (parameter.getKey().equals("use_whatsapp")) {
							ACReferences.hasUseWhatsapp = true;
						} else {
							returnParameters.add(parameter);
						}
    				}
    			}                	
            }
			
    		ACParameter messageParameter = new ACParameter();
    		messageParameter.setKey("body");
    		messageParameter.setType(ACParameter.PARAMETER_TYPE_EDITTEXT_MULTIPLE_LINES);
    		messageParameter.setTitle(ACUtils.getStringResourceByName(context, "insert_ad_ad_information_text"));
    		returnParameters.add(messageParameter);
            
            
            
            if (!clonedParameterValues.containsKey("type"))
            {
            	clonedParameterValues.put("type", "s");
            }
            
            // hide_price is read from the map of the type passed. Price is
            // offered only for type "s" when hide_price is not 1.
            int hide_price = ACSelvevikConnection.fetchAdInsertionHidePrice(ACReferences.getHashMap(type));
            
            if (clonedParameterValues.get("type").equals("s") && hide_price != 1)
            {
            	ACParameter priceParameter = new ACParameter();
            	priceParameter.setKey("price");
            	priceParameter.setType(ACParameter.PARAMETER_TYPE_EDITTEXT_NUMBER);
            	priceParameter.setTitle(ACUtils.getStringResourceByName(context, "insert_ad_ad_information_price"));
            	returnParameters.add(priceParameter);
            }
            
		}
		
		
        
        // Splices each subparameter in right after the parameter whose current value chose it.
        // count grows with each insert, so the loop also visits the inserted row, and a chosen
        // value of that subparameter can expand its own subparameter in turn. Example: in a 5-row
        // list where row 0's stored value "s" has subparameter X, the list becomes 6 rows with X
        // at index 1, and i = 1 then examines X.
        int count = returnParameters.size();
		for (int i = 0; i < count; i++) 
		{
			ACParameter parameter = returnParameters.get(i);

			Object value = ACReferences.getHashMap(type).get(parameter.getKey());
			// Only String values are matched, so non-string values such as checkbox states never
			// expand a row; the value is read from ACReferences, not from the clone.
			if (value != null && value.getClass() == String.class)
			{
				String valueString = (String) value;
				
				
		        if (parameter.getValues() != null)
		        {
		            ArrayList<ACParameterValue> values = parameter.getValues();
		            int size = values.size();
		            for (int j = 0; j < size; j++)
		            {
		            	ACParameterValue parameterValue = values.get(j);
		            	
		        		if (parameterValue.getValue().equals(valueString))
		        		{
		        			if (parameterValue.getSubparameter() != null)
		        			{
		        				returnParameters.add(i + 1, parameterValue.getSubparameter());
		        				count++;
		        				// Stops at the first matching value that has a subparameter, so
		        				// each row inserts at most one.
		        				break;
		        			}
		        		}
			        }                	
		        }
			}
		}	
		
        
		return returnParameters;
	}
	
	
	/**
	 * Returns one value per type id, titled with the string resource of that name and valued with
	 * the id itself; ids {"s","k"} give two entries with values "s" and "k". Returns null when the
	 * map has no category, which leaves the insertion form empty.
	 */
	public ArrayList<ACParameterValue> insertAdTypeParameterValues(HashMap<String, Object> insertAdParameterValues, String[] types)
	{

		ArrayList<ACParameterValue> typeValues = null;

		if (insertAdParameterValues.containsKey("category"))
		{
			typeValues = new ArrayList<ACParameterValue>();
			
			for (int i = 0; i < types.length; i++) 
			{
				ACParameterValue type = new ACParameterValue();
				type.setTitle(ACUtils.getStringResourceByName(context, types[i]));
				type.setValue(types[i]);
				typeValues.add(type);
			}
		}
		
		return typeValues;
	}

	
	
	/**
	 * Returning null here would drop the parameter, because insertAdParameter skips null results.
	 */
	public ACParameter prepareInsertAdParameter(ACParameter parameter)
	{
		return parameter; // Insert-ad parameters are passed through unchanged.
	}
	
	
	/**
	 * Builds the search form for the given map type. Unlike insertAdParameter, a hard reset prunes
	 * the map in ACReferences before the clone is taken, so the clone already lacks the removed
	 * keys. Titles are resolved with the context argument, which shadows the stored field.
	 */
	public ArrayList<ACParameter> searchParameter(Context context, Boolean hardReset, ParameterType type) 
	{
		ArrayList<ACParameter> returnParameters = new ArrayList<ACParameter>();
		
		// Recreated on every call so groups from an earlier search do not carry into this one; it
		// must exist before prepareSearchParameter runs.
		this.tempMultiParameters = new HashMap<String, ArrayList<ACParameter>>();
		
		Iterator<String> parameterValueKeysIterator = ACReferences.getHashMap(type).keySet().iterator();
		
		ArrayList<String> keysToRemove = new ArrayList<String>();

		// A hard reset keeps only the 12 keys listed below; the keys to drop are collected while
		// iterating and removed only after the loop ends.
		if(hardReset)
		{
			
			// Remove all keys except "regionExtent", "region", "city", "municipality", "category_group", "category", "subcategory", "query", "commercialAds", "sortByPrice", "type", "parent"
			while(parameterValueKeysIterator.hasNext())
			{
				String key = parameterValueKeysIterator.next();
				if(!key.equals("regionExtent") && !key.equals("region") && !key.equals("city") && !key.equals("municipality") && !key.equals("category_group") 
						&& !key.equals("category") && !key.equals("subcategory") && !key.equals("query") 
						&& !key.equals("commercialAds") && !key.equals("sortByPrice") && !key.equals("type") && !key.equals("parent"))
				{
					keysToRemove.add(key);
				}
			}
			
			for (int i = 0; i < keysToRemove.size(); i++)
			{
				ACReferences.removeHashMapValue(keysToRemove.get(i), type);
			}
		}

		
		
		HashMap<String, Object> parameterValues = (HashMap<String, Object>) ACReferences.getHashMap(type).clone();
		
		// The extent spinner appears only when a region other than "0" is chosen. Its values are
		// "0" for the chosen city (only when one is set), "1" for the region, "2" for neighbouring
		// regions and "3" for the whole country.
		if (parameterValues.get("region") != null && !parameterValues.get("region").equals("0"))
		{
			ACParameter regionExtent = new ACParameter();
			regionExtent.setKey("regionExtent");
			regionExtent.setType(ACParameter.PARAMETER_TYPE_SPINNER);
			
			String regionId = (String)parameterValues.get("region");
			ArrayList<ACParameterValue> parameterValueArray = new ArrayList<ACParameterValue>();
			
			ACParameterValue cityValue = null; 
			
			if (parameterValues.get("city") != null)
			{
				cityValue = new ACParameterValue();
				// The city value is parsed as an int and used as an index into the region's city
				// list rather than matched against ids, so city "2" names the third city. The
				// regions data set must be set.
				int cityId = Integer.valueOf((String)parameterValues.get("city"));
				cityValue.setTitle(this.regionsDataSet.getRegionById(regionId).getCities().get(cityId).getName());
				cityValue.setValue("0");
				
			}

			ACParameterValue regionValue = new ACParameterValue();
			regionValue.setTitle(this.regionsDataSet.getRegionById(regionId).getName());
			regionValue.setValue("1");
			
			ACParameterValue neighboringRegionValue = new ACParameterValue();
			neighboringRegionValue.setTitle(ACUtils.getStringResourceByName(context, "NEIGHBOURING_REGIONS"));
			neighboringRegionValue.setValue("2");
			
			ACParameterValue countryValue = new ACParameterValue();
			countryValue.setTitle(ACUtils.getStringResourceByName(context, "ENTIRE_COUNTRY"));
			countryValue.setValue("3");
			
			if (cityValue != null)
			{
				parameterValueArray.add(cityValue);
			}
			parameterValueArray.add(regionValue);
			parameterValueArray.add(neighboringRegionValue);
			parameterValueArray.add(countryValue);
			
			regionExtent.setValues(parameterValueArray);
			returnParameters.add(regionExtent);
		}
		
        /*
         * The ad type defaults to "s" when none is set.
         */        
        if (!parameterValues.containsKey("type"))
        {
        	// This default goes only into the clone, which later decides whether the price-sort
        	// checkbox appears; the map in ACReferences is handled below.
        	parameterValues.put("type", "s");
        }
        
        String[] types = ACSelvevikConnection.fetchSearchTypeIdsForHashMap(ACReferences.getHashMap(type));
        // With no type ids fetched, the spinner falls back to the two ids "s" and "k".
        if (types.length == 0)
        {
        	types = new String[2];
        	types[0] = "s";
        	types[1] = "k";
        }
        
		ACParameter typeParameter = new ACParameter();
		typeParameter.setKey("type");
		typeParameter.setType(ACParameter.PARAMETER_TYPE_SPINNER);
		typeParameter.setNeedsReload(true);
		
		ArrayList<ACParameterValue> typeValues = new ArrayList<ACParameterValue>();
		
		for (int i = 0; i < types.length; i++) 
		{
			ACParameterValue typeValue = new ACParameterValue();
			typeValue.setTitle(ACUtils.getStringResourceByName(context, types[i]));
			typeValue.setValue(types[i]);
			typeValues.add(typeValue);
		}
		
		typeParameter.setValues(typeValues);
		
		// When the map from ACReferences has no type yet, "s" is written into it through
		// addHashMapValue before the parameter fetch below reads that map.
		if (typeParameter.getDefaultValue() == null && !ACReferences.getHashMap(type).containsKey("type"))
		{
			typeParameter.setDefaultValue("s");
			ACReferences.addHashMapValue("type", "s", type);
		} 
		
		returnParameters.add(typeParameter);
		
		

		/* 
		 * Fetches the ACParameters that this particular search HashMap requires.
		 */
		ArrayList<ACParameter> parameters = ACSelvevikConnection.fetchSearchParametersForHashMap(ACReferences.getHashMap(type));
        
        
        
        
        if (parameters != null)
        {
        	// prepareSearchParameter returns null for grouped parameters, which it holds in
        	// tempMultiParameters instead.
        	for (int j = 0; j < parameters.size(); j++)
			{	
				//The parameter is added into the returnParameters Array if it returned any.
				ACParameter parameter = prepareSearchParameter(parameters.get(j));
				if (parameter != null)
				{
					returnParameters.add(parameter);
				}
			}                	
        }
        
        
    	// Adding support for multi-parameters
        if (this.tempMultiParameters.size() > 0)
        {
    		// Only groups with exactly two members become a double spinner: the first member
    		// supplies the key, title and values, and the second supplies the second ones. Groups
    		// of any other size are left out of the form. Groups are visited in HashMap order, not
    		// fetch order.
    		Iterator<String> keys = this.tempMultiParameters.keySet().iterator();
    		while (keys.hasNext())
    		{
    			String key = keys.next();
    			
    			ArrayList<ACParameter> multiParameters = this.tempMultiParameters.get(key);
    			if (multiParameters != null && multiParameters.size() == 2)
    			{

        			ACParameter multiSpinner= new ACParameter();
        			multiSpinner.setType(ACParameter.PARAMETER_TYPE_DOUBLE_SPINNER);
        			
        			multiSpinner.setKey(multiParameters.get(0).getKey());
        			multiSpinner.setSecondKey(multiParameters.get(1).getKey());
        			multiSpinner.setTitle(multiParameters.get(0).getTitle());
        			multiSpinner.setSecondTitle(multiParameters.get(1).getTitle());

        			multiSpinner.setValues(multiParameters.get(0).getValues());	
        			multiSpinner.setSecondValues(multiParameters.get(1).getValues());	
        			
        			if (multiSpinner != null)
        			{
        				returnParameters.add(multiSpinner);
        			}    				
    			}
    			
    		}

        }
		
    	// Because the clone always holds a type by this point, this is true for types "a", "s",
    	// "u" and "h"; any other type gets no price-sort checkbox and loses any stored sortByPrice
    	// value.
    	if (parameterValues.containsKey("type") && parameterValues.get("type").equals("a") || parameterValues.get("type").equals("s") || parameterValues.get("type").equals("u") || parameterValues.get("type").equals("h"))
    	{
    		ACParameter showCheapestFirst = new ACParameter();
    		showCheapestFirst.setKey("sortByPrice");
    		showCheapestFirst.setType(ACParameter.PARAMETER_TYPE_CHECKBOX);
    		showCheapestFirst.setTitle(ACUtils.getStringResourceByName(context, "showCheapestFirst"));
    		showCheapestFirst.setDefaultValue(false);
            returnParameters.add(showCheapestFirst);
    	}
    	else
    	{
        	if (ACReferences.getHashMap(type).containsKey("sortByPrice"))
        	{
        		ACReferences.removeHashMapValue("sortByPrice", type);
        	}
    	}
		
    	// The commercial-ads checkbox is added on every call and defaults to checked.
    	ACParameter companyAds = new ACParameter();
    	companyAds.setKey("commercialAds");
    	companyAds.setType(ACParameter.PARAMETER_TYPE_CHECKBOX);
    	companyAds.setTitle(ACUtils.getStringResourceByName(context, "companyAdsTitle"));
    	companyAds.setDefaultValue(true);
        returnParameters.add(companyAds);
		
		
		// Same subparameter splicing as in insertAdParameter, with values read from ACReferences
		// after any reset and default writes above.
		int count = returnParameters.size();
		for (int i = 0; i < count; i++) 
		{
			ACParameter parameter = returnParameters.get(i);
			
			Object value = ACReferences.getHashMap(type).get(parameter.getKey());
			
			if (value != null && value.getClass() == String.class)
			{
				String valueString = (String) value;
				
				if (parameter.getValues() != null)
				{
					ArrayList<ACParameterValue> values = parameter.getValues();
					int size = values.size();
					for (int j = 0; j < size; j++)
					{
						ACParameterValue parameterValue = values.get(j);
						
						if (parameterValue.getValue().equals(valueString))
						{
							if (parameterValue.getSubparameter() != null)
							{
								returnParameters.add(i + 1, parameterValue.getSubparameter());
								count++;
								break;
							}
						}
					}
				}
			}
		}
		
        
		return returnParameters;
	}
	
	
	
	public void setCategoriesDataSet(ACCategoriesDataSet categoriesDataSet) {
		this.categoriesDataSet = categoriesDataSet;
	}
	
	public void setRegionsDataSet(ACRegionsDataSet regionsDataSet) {
		this.regionsDataSet = regionsDataSet;
	}

	/**
	 * Resolves an ad's region id from the first non-empty of its region name, area or subarea,
	 * checked in that order. The loops never stop early, so when several entries match, the last
	 * one wins. Returns an empty string when nothing matches or all three fields are empty or
	 * null.
	 */
	public String getRegionId(ACAd ad)
	{
		String id = "";
		
		ArrayList<ACRegion> regions = this.regionsDataSet.getRegions();
		
		if (ad.getRegionName() != null && ad.getRegionName().compareTo("") != 0)
		{
			for (int i = 0; i < regions.size(); i++)
			{
				if (regions.get(i).getName().compareTo(ad.getRegionName()) == 0)
				{
					id = regions.get(i).getId();
				}
			}
		}
		else if (ad.getArea() != null && ad.getArea().compareTo("") != 0)
		{
			// Check the region, city and municipality names against the area,
			// when found - assign that region's id to id
			for (int i = 0; i < regions.size(); i++)
			{
				ACRegion region = regions.get(i);

				// The area is compared with the region name and with every city and municipality
				// name in that region; a hit on any of them yields the region's id.
				if (region.getName().compareTo(ad.getArea()) == 0)
				{
					id = region.getId();
				}

				for (int j = 0; j < region.getCities().size(); j++)
				{
					if (region.getCities().get(j).getName().compareTo(ad.getArea()) == 0)
					{
						id = region.getId();
					}
				}

				for (int j = 0; j < region.getMunicipalities().size(); j++)
				{
					if (region.getMunicipalities().get(j).getName().compareTo(ad.getArea()) == 0)
					{
						id = region.getId();
					}
				}
			}
		}
		else if (ad.getSubarea() != null && ad.getSubarea().compareTo("") != 0)
		{
			// Loop through the subareas of all municipalities, check the name against the subarea,
			// when found - assign that region's id to id
			for (int i = 0; i < regions.size(); i++)
			{
				ACRegion region = regions.get(i);

				for (int j = 0; j < region.getMunicipalities().size(); j++)
				{
					ACMunicipality municipality = region.getMunicipalities().get(j);
					
					for (int k = 0; k < municipality.getSubareas().size(); k++)
					{
						if (municipality.getSubareas().get(k).getName().compareTo(ad.getSubarea()) == 0)
						{
							id = region.getId();
						}	
					}
				}
			}
			
		}
		
		return id;
	}
	
	
	/**
	 * Returns the name of the first region with that id, or null when none matches; the loop
	 * condition stops at the first hit.
	 */
	public String getRegionName(String id)
	{
		String regionName = null;
		
		ArrayList<ACRegion> regions = this.regionsDataSet.getRegions();
		
		for (int i = 0; i < regions.size() && regionName == null; i++)
		{
			if (regions.get(i).getId().compareTo(id) == 0)
			{
				regionName = regions.get(i).getName();
			}
		}
		
		return regionName;
	}
	
	
    
    /**
     * A parameter with a non-empty group is held back in tempMultiParameters under that group, in
     * arrival order, and null is returned so the caller leaves it out; an ungrouped parameter
     * comes back unchanged. tempMultiParameters must already exist, as searchParameter creates it
     * before calling this.
     */
    public ACParameter prepareSearchParameter(ACParameter parameter)
    {

    	if (!parameter.getGroup().equals(""))
    	{
			
        	String group = parameter.getGroup();
        	if (this.tempMultiParameters.containsKey(group))
        	{
        		ArrayList<ACParameter> parameterGroup = this.tempMultiParameters.get(group);
        		parameterGroup.add(parameter);
        		this.tempMultiParameters.put(group, parameterGroup);
        	} 
        	else if (!group.equals(""))
        	{
        		ArrayList<ACParameter> parameterGroup = new ArrayList<ACParameter>();
        		parameterGroup.add(parameter);
        		this.tempMultiParameters.put(group, parameterGroup);
        	}
        	
        	parameter = null;
        	
    	}


		return parameter;
    }


	
	
	/**
	 * Sorts the list in place with the comparator below and returns the same list object.
	 */
	public List<String> sort(List<String> strings )
    {
            Collections.sort( strings, new Comparator<Object>()
                    {

                            @Override
                            public int compare(Object lhs, Object rhs) {
                                    String p1 = (String)lhs;
                                    String p2 = (String)rhs;

                                    // Simple greater, less equal check, smartly splitted by the numbers and chars
                                    // Create set of numbers and chars

                                    String[] seperatedStringsP1 = p1.split( "[^0-9]" );
                                    String[] seperatedStringsP2 = p2.split( "[^0-9]" );

                                    String[] seperatedCharsP1 = p1.split( "[0-9]+" );
                                    String[] seperatedCharsP2 = p2.split( "[0-9]+" );


                                    // If one of them has no leading number, consider them equal
                                    int numberEquals = (seperatedStringsP1.length > 0 && seperatedStringsP2.length > 0 && !seperatedStringsP1[ 0 ].equals( "" ) && !seperatedStringsP2[ 0 ].equals( "" )) ? 0 : 1;

                                    // 0 means both strings have a leading number, so the numeric
                                    // comparison applies; the leading numbers must fit in an int,
                                    // since Integer.parseInt throws otherwise.
                                    if( numberEquals == 0 )
                                    {
                                            // Compare the leading numbers
                                            Integer p1n = new Integer( Integer.parseInt( seperatedStringsP1[ 0 ] ) );
                                            Integer p2n = new Integer( Integer.parseInt( seperatedStringsP2[ 0 ] ) );

                                            // Index 0 of each seperatedChars array is the empty
                                            // text before the leading number, so index 1 holds the
                                            // text after it; a string made only of digits compares
                                            // as "".
                                            if( p1n.equals( p2n ) )
                                            {
                                                    // Equal numbers are ordered by the text that follows them
                                                    return ( seperatedCharsP1.length > 1 ? seperatedCharsP1[ 1 ] : "" ).compareTo( seperatedCharsP2.length > 1 ? seperatedCharsP2[ 1 ] : "" );
                                            }
                                            else
                                            {
                                            	if( p1n < p2n)
                                            	{
                                            		return -1;
                                            	}else
                                            	{
                                            		return 1;
                                            	}
                                            }
                                    }

                                    return 0;
                            }

                    } );
            return strings;
    }

	/**
	 * Reads the hash from the app's default shared preferences; returns null when none has been
	 * stored.
	 */
	public String getAuthHash(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(this.AUTH_HASH_KEY, null);
	}

	/**
	 * commit writes synchronously, so the value is stored by the time this returns.
	 */
	public void setAuthHash(String value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(this.AUTH_HASH_KEY, value);
		editor.commit();
	}
}
