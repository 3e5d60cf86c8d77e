package se.bradavo.SelvevikCore.parameters;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leaf under a category holding its own types and extra-image limits. The cache prefers these over
 * the category's when the subcategory id matches.
 */
public class ACParameterCacheSubcategory {
	
	private String name;
	private String price;
	private String subcategoryId;

	private HashMap<String,ACParameterCacheType> types;
	
	private int extraImagesMax;
	private int extraImagesPrice;
	
	public ACParameterCacheSubcategory() {
		
	}
	
	/**
	 * Unlike a category, it has no hide-price flag and no nested subcategories.
	 */
	public ACParameterCacheSubcategory(JSONObject subcategoryJSONObject,int appType) {
		this.setName(subcategoryJSONObject.optString("name"));
		this.setPrice(subcategoryJSONObject.optString("price"));
		this.setSubcategoryId(subcategoryJSONObject.optString("id"));
		
		// types stays null without a "types" array. Repeated type ids keep the last entry.
		JSONArray typesJSONArray = subcategoryJSONObject.optJSONArray("types");
		if (typesJSONArray != null) {
			HashMap<String,ACParameterCacheType> newtypes = new HashMap<String,ACParameterCacheType>(typesJSONArray.length());	
			for (int a = 0; a < typesJSONArray.length();a++) {
				ACParameterCacheType subcategoryType = new ACParameterCacheType(typesJSONArray.optJSONObject(a), appType);
				newtypes.put(subcategoryType.getTypeId(), subcategoryType);
			}
			this.setTypes(newtypes);
		}
		
		JSONObject extraImagesJSONObject = subcategoryJSONObject.optJSONObject("extra_images");
		
		// Same rule as the category: "max" and "price" must both parse as integers, or
		// Integer.valueOf throws NumberFormatException.
		if (extraImagesJSONObject != null) {
			this.setExtraImagesMax(Integer.valueOf(extraImagesJSONObject.optString("max")));
			this.setExtraImagesPrice(Integer.valueOf(extraImagesJSONObject.optString("price")));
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
	 * @param subcategoryId the subcategoryId to set
	 */
	public void setSubcategoryId(String subcategoryId) {
		this.subcategoryId = subcategoryId;
	}
	/**
	 * @return the subcategoryId
	 */
	public String getSubcategoryId() {
		return subcategoryId;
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
