/*
 * Models one category group built from a JSON object: its name, its id and a map of categories
 * keyed by category id. Each category is constructed from its own JSON object with the same
 * appType, which in turn builds that category's subcategories and types.
 */
package se.bradavo.SelvevikCore.parameters;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ACParameterCacheCategoryGroup {
	
	private HashMap<String,ACParameterCacheCategory> categories;	
	
	private String name;
	private String categoryGroupId;
	
	public ACParameterCacheCategoryGroup() {
		
	}
	
	/**
	 * Expects a "categories" array in the JSON, since its length is read before any entry is
	 * built.
	 */
	public ACParameterCacheCategoryGroup(JSONObject categoryGroupJSONObject, int appType) {
		this.setName(categoryGroupJSONObject.optString("name"));
		this.setCategoryGroupId(categoryGroupJSONObject.optString("id"));
	
		JSONArray categoriesJSONArray = categoryGroupJSONObject.optJSONArray("categories");
		// Categories are filed under their own id, so a repeated id in the array keeps only the
		// last entry.
		HashMap<String,ACParameterCacheCategory> newCategories = new HashMap<String,ACParameterCacheCategory>(categoriesJSONArray.length());
		for (int a = 0;a < categoriesJSONArray.length();a++) {
			ACParameterCacheCategory groupCategory = new ACParameterCacheCategory(categoriesJSONArray.optJSONObject(a),appType);
			newCategories.put(groupCategory.getCategoryId(), groupCategory);
		}
		this.setCategories(newCategories);
	}
	
	
	/**
	 * @param categories the categories to set
	 */
	public void setCategories(HashMap<String, ACParameterCacheCategory> categories) {
		this.categories = categories;
	}

	/**
	 * @return the categories
	 */
	public HashMap<String, ACParameterCacheCategory> getCategories() {
		return categories;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param categoryGroupId the categoryGroupId to set
	 */
	public void setCategoryGroupId(String categoryGroupId) {
		this.categoryGroupId = categoryGroupId;
	}

	/**
	 * @return the categoryGroupId
	 */
	public String getCategoryGroupId() {
		return categoryGroupId;
	}
}
