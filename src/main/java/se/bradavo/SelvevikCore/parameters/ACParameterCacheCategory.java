/*
 * Models one category node built from a JSON object: name, price and id, optional subcategories
 * and types each keyed by their own id, optional extra-image limits and a hide-price flag. The
 * subcategory and type maps stay null when the JSON has no matching array, and ACParameterCache
 * both reads these maps during lookups and inserts merged nodes into them.
 */
package se.bradavo.SelvevikCore.parameters;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ACParameterCacheCategory {
	
	/**
	 * Not set by the JSON constructor; it is only filled in through setParent.
	 */
	private ACParameterCacheCategoryGroup parent;
	private String name;
	private String categoryId;
	private String price;
	
	/**
	 * Both maps are null unless the constructor found the array or a setter was called, so callers
	 * must allow for null.
	 */
	private HashMap<String,ACParameterCacheSubcategory> subcategories;
	private HashMap<String,ACParameterCacheType> types;
	
	private int extraImagesMax;
	private int extraImagesPrice;
		
	/**
	 * Taken from "no_price_param"; stays 0 when that key is absent.
	 */
	private int hidePrice;
	
	public ACParameterCacheCategory() {
		
	}
	
	public ACParameterCacheCategory(JSONObject categoryJSONObject,int appType) {
		
		this.setName(categoryJSONObject.optString("name"));
		this.setPrice(categoryJSONObject.optString("price"));
		this.setCategoryId(categoryJSONObject.optString("id"));
		
		JSONArray subcategoriesJSONArray = categoryJSONObject.optJSONArray("subcategories");
		if (subcategoriesJSONArray != null) {
			// Entries go in by their own id, so a later array entry with a repeated id replaces
			// the earlier one.
			HashMap<String,ACParameterCacheSubcategory> newSubcategories = new HashMap<String,ACParameterCacheSubcategory>(subcategoriesJSONArray.length());	
			for (int a = 0;a < subcategoriesJSONArray.length();a++) {
				ACParameterCacheSubcategory categorySubcategory = new ACParameterCacheSubcategory(subcategoriesJSONArray.optJSONObject(a), appType);
				newSubcategories.put(categorySubcategory.getSubcategoryId(), categorySubcategory);
			}
			this.setSubcategories(newSubcategories);
		}
		
		JSONArray typesJSONArray = categoryJSONObject.optJSONArray("types");
		if (typesJSONArray != null) {
			HashMap<String,ACParameterCacheType> newTypes = new HashMap<String,ACParameterCacheType>(typesJSONArray.length());
			for (int a = 0;a < typesJSONArray.length();a++) {
				ACParameterCacheType categoryType = new ACParameterCacheType(typesJSONArray.optJSONObject(a),appType);
				newTypes.put(categoryType.getTypeId(), categoryType);
			}
			this.setTypes(newTypes);
		}
		
		JSONObject extraImagesJSONObject = categoryJSONObject.optJSONObject("extra_images");
		
		if (extraImagesJSONObject != null) {
			// The limits are read as strings and parsed with Integer.valueOf, so a "max" of 3 or
			// "3" yields 3, while a value that is not a decimal integer string throws
			// NumberFormatException; without "extra_images" both limits stay 0.
			this.setExtraImagesMax(Integer.valueOf(extraImagesJSONObject.optString("max")));
			this.setExtraImagesPrice(Integer.valueOf(extraImagesJSONObject.optString("price")));
		}
		
		// The has check keeps the default of 0 when the key is missing; optInt also yields 0 for a
		// value it cannot read as a number.
		if (categoryJSONObject.has("no_price_param")) {
			this.setHidePrice(categoryJSONObject.optInt("no_price_param"));
		}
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
	 * @param parent the parent to set
	 */
	public void setParent(ACParameterCacheCategoryGroup parent) {
		this.parent = parent;
	}

	/**
	 * @return the parent
	 */
	public ACParameterCacheCategoryGroup getParent() {
		return parent;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * @param categoryId the categoryId to set
	 */
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * @return the categoryId
	 */
	public String getCategoryId() {
		return categoryId;
	}

	/**
	 * @param subcategories the subcategories to set
	 */
	public void setSubcategories(HashMap<String,ACParameterCacheSubcategory> subcategories) {
		this.subcategories = subcategories;
	}

	public void setHidePrice(int hidePrice) {
		this.hidePrice = hidePrice;
	}
	
	public int getHidePrice() {
		return hidePrice;
	}

	/**
	 * @return the subcategories
	 */
	public HashMap<String, ACParameterCacheSubcategory> getSubcategories() {
		return subcategories;
	}

	/**
	 * @param types the types to set
	 */
	public void setTypes(HashMap<String, ACParameterCacheType> types) {
		this.types = types;
	}

	/**
	 * @return the types
	 */
	public HashMap<String, ACParameterCacheType> getTypes() {
		return types;
	}

	/**
	 * @param extraImagesMax the extraImagesMax to set
	 */
	public void setExtraImagesMax(int extraImagesMax) {
		this.extraImagesMax = extraImagesMax;
	}

	/**
	 * @return the extraImagesMax
	 */
	public int getExtraImagesMax() {
		return extraImagesMax;
	}

	/**
	 * @param extraImagesPrice the extraImagesPrice to set
	 */
	public void setExtraImagesPrice(int extraImagesPrice) {
		this.extraImagesPrice = extraImagesPrice;
	}

	/**
	 * @return the extraImagesPrice
	 */
	public int getExtraImagesPrice() {
		return extraImagesPrice;
	}

	
}
