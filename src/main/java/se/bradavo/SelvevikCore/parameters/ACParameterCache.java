/*
 * Holds an in-memory tree of category groups, categories, subcategories and types built from
 * server JSON, and answers lookups against it from a hash map of selected ids. addCacheJSONObject
 * merges one payload into the tree, creating only the nodes whose ids are not yet present and
 * passing already known types to addInformationFromJSONObject. The lookup methods share one path:
 * "category_group" picks a group, "category" picks a category in it, and "subcategory", when given
 * and found, takes precedence over the category. An unknown id or missing key ends the walk early
 * with null, an empty collection or 0, depending on the method.
 */
package se.bradavo.SelvevikCore.parameters;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import se.bradavo.SelvevikCore.connetion.BLEnvironment;

public class ACParameterCache {
	
	/**
	 * Selects which parameter list parametersFromHashMap returns from a type, and is passed to
	 * every node constructor and to addInformationFromJSONObject.
	 */
	public static final int PARAMETER_APP_TYPE_LIST = 0;
	public static final int PARAMETER_APP_TYPE_NEW_AD = 1;
	
	/**
	 * Keyed by category group id. It is null until the first addCacheJSONObject, setCategoryGroups
	 * or lookup call, and each lookup first replaces null with an empty map so the walk can run.
	 */
	private HashMap<String,ACParameterCacheCategoryGroup> categoryGroups;
	
	/**
	 * Empties the existing map rather than replacing it, so a map obtained from getCategoryGroups
	 * sees the change. Before any addCacheJSONObject or setCategoryGroups call, the map is still
	 * null and there is nothing to clear.
	 */
	public void clearCache() {
		if (this.categoryGroups != null) {
			this.categoryGroups.clear();
		}
	}
	
	/**
	 * Walks groups, then categories, then both the category's types and its subcategories with
	 * their types, reusing nodes already stored under the same id so several payloads build one
	 * tree. A newly created group's constructor already builds its nested categories,
	 * subcategories and types from this same JSON, so the inner loops find them present and pass
	 * each of those types to addInformationFromJSONObject with the JSON it was built from.
	 */
	public void addCacheJSONObject(JSONObject cacheJSONObject,int appType) {
		
		if (this.categoryGroups == null) {
			this.categoryGroups = new HashMap<String,ACParameterCacheCategoryGroup>();
		}
			
		// The group array sits under the language code held in BLEnvironment.LANG; a payload
		// without that key adds nothing, though the map has been created by this point.
		JSONArray categoryGroupJSONArray = cacheJSONObject.optJSONArray(BLEnvironment.LANG);
		
		if (categoryGroupJSONArray == null) {
			return;
		}
		for (int a = 0;a < categoryGroupJSONArray.length();a++) {
			JSONObject categoryGroupJSONObject = categoryGroupJSONArray.optJSONObject(a);
			if (categoryGroupJSONObject == null) {
				continue;
			}
			String categoryGroupId = categoryGroupJSONObject.optString("id");
			// A group that already exists keeps the name from the payload that created it; only
			// its nested content is merged from later payloads.
			ACParameterCacheCategoryGroup categoryGroup = this.categoryGroups.get(categoryGroupId);
			if (categoryGroup == null) {
				categoryGroup = new ACParameterCacheCategoryGroup(categoryGroupJSONObject, appType);
				this.categoryGroups.put(categoryGroupId, categoryGroup);
			}
			
			JSONArray categoriesJSONArray = categoryGroupJSONObject.optJSONArray("categories");
			
			if (categoriesJSONArray == null) {
				continue;
			}
			
			for (int b = 0;b < categoriesJSONArray.length();b++) {
				JSONObject categoryJSONObject = categoriesJSONArray.optJSONObject(b);
				
				if (categoryJSONObject == null) {
					continue;
				}
				
				String categoryId = categoryJSONObject.optString("id");
				ACParameterCacheCategory category = categoryGroup.getCategories().get(categoryId);
				if (category == null) {
					category = new ACParameterCacheCategory(categoryJSONObject, appType);
					categoryGroup.getCategories().put(categoryId, category);
				}
				
				JSONArray typesJSONArray = categoryJSONObject.optJSONArray("types");
				
				
				if (typesJSONArray != null) {
					for (int c = 0;c < typesJSONArray.length();c++) {
						JSONObject typeJSONObject = typesJSONArray.optJSONObject(c);
						
						if (typeJSONObject == null) {
							continue;
						}
						
						String typeId = typeJSONObject.optString("id");
						// An unseen type id gets a new node; a known one is extended with this
						// payload's data for appType.
						ACParameterCacheType type = category.getTypes().get(typeId);
						if (type == null) {
							type = new ACParameterCacheType(typeJSONObject, appType);
							category.getTypes().put(typeId, type);
						} else {
							type.addInformationFromJSONObject(typeJSONObject, appType);
						}
					}
				}
				
				JSONArray subcategoriesJSONArray = categoryJSONObject.optJSONArray("subcategories");
				
				if (subcategoriesJSONArray != null) {
					for (int d = 0; d < subcategoriesJSONArray.length();d++) {
						JSONObject subcategoryJSONObject = subcategoriesJSONArray.optJSONObject(d);
						
						if (subcategoryJSONObject == null) {
							continue;
						}
						
						String subcategoryId = subcategoryJSONObject.optString("id");
						ACParameterCacheSubcategory subcategory = category.getSubcategories().get(subcategoryId);
						if (subcategory == null) {
							subcategory = new ACParameterCacheSubcategory(subcategoryJSONObject, appType);
							category.getSubcategories().put(subcategoryId, subcategory);
						}
						
						JSONArray subcategorysTypesJSONArray = subcategoryJSONObject.optJSONArray("types");
						
						if (subcategorysTypesJSONArray != null) {
							for (int e = 0;e < subcategorysTypesJSONArray.length();e++) {
								JSONObject typeJSONObject = subcategorysTypesJSONArray.optJSONObject(e); 
								
								if (typeJSONObject == null) {
									continue;
								}
								
								String typeId = typeJSONObject.optString("id");
								ACParameterCacheType type = subcategory.getTypes().get(typeId);
								if (type == null) {
									type = new ACParameterCacheType(typeJSONObject, appType);
									subcategory.getTypes().put(typeId, type);
								} else {
									type.addInformationFromJSONObject(typeJSONObject, appType);
								}
							}
						}
					}
				}
				
			}	
		}
	}
	
	/**
	 * Example: {"category_group":"g1","category":"c1","type":"t1"} with appType 0 resolves the
	 * types of c1 in g1, takes t1 and returns its getListParameters. The result is null when
	 * typesFromHashMap gives null, when appType matches neither constant, or when the chosen list
	 * is null; it is an empty list when there is no "type" key or the type id is unknown.
	 */
	public ArrayList<ACParameter> parametersFromHashMap(HashMap<String,Object> parametersHashMap,int appType) {

		HashMap<String,ACParameterCacheType> types = this.typesFromHashMap(parametersHashMap);
		if (types == null) {
			return null;
		}
		
		// HashMap.get compares keys with equals, so the value under "type" must be a String
		// matching the stored id; an Integer 5 does not find "5".
		if (parametersHashMap.get("type") != null) {
			
			ACParameterCacheType type = types.get(parametersHashMap.get("type"));
			
			if (type == null) {
				return new ArrayList<ACParameter>();
			}
			ArrayList<ACParameter> typeParameters = null;
					
			if (appType == ACParameterCache.PARAMETER_APP_TYPE_LIST) {
				typeParameters = type.getListParameters();
			} else if (appType == ACParameterCache.PARAMETER_APP_TYPE_NEW_AD) {
				typeParameters = type.getNewAdParameters();
			}
			
			if (typeParameters == null) {
				return null;
			}
			
			return typeParameters;
			
		} else {
			return new ArrayList<ACParameter>();
		}
	}
	
	/**
	 * Returns an empty map when "category_group" is absent, or when the group is found but
	 * "category" is absent, and null when the group or the category id is unknown. With
	 * {"category_group":"g1","category":"c1","subcategory":"s9"} and no s9 under c1, the types of
	 * c1 are returned instead, which may themselves be null if c1 had no types array.
	 */
	public HashMap<String,ACParameterCacheType> typesFromHashMap(HashMap<String,Object> typesHashMap) {
		
		if (this.categoryGroups == null) {
			this.categoryGroups = new HashMap<String,ACParameterCacheCategoryGroup>();
		}
		
		if (typesHashMap.get("category_group") != null) {
			ACParameterCacheCategoryGroup categoryGroup = this.categoryGroups.get(typesHashMap.get("category_group"));
			
			if (categoryGroup == null) {
				return null;
			}
			
			if (typesHashMap.get("category") != null) {
				ACParameterCacheCategory category = categoryGroup.getCategories().get(typesHashMap.get("category"));
				
				ACParameterCacheSubcategory subcategory = null;
				
				if (typesHashMap.get("subcategory") != null && category != null) {
					subcategory = category.getSubcategories().get(typesHashMap.get("subcategory"));
				}
				
				if (subcategory != null) {
					return subcategory.getTypes();
				} else {
					if (category != null) {
						return category.getTypes();
					} else {
						return null;
					}
				}
			}
		}
		return new HashMap<String, ACParameterCacheType>();
	}
	
	/**
	 * Delegates to typesFromHashMap; appType is not used and the raw map is passed on through an
	 * unchecked conversion.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public HashMap<String,ACParameterCacheType> typeIdsFromHashMap(HashMap typeIdsHashMap,int appType) {
		return this.typesFromHashMap(typeIdsHashMap);
	}
	
	/**
	 * @param categoryGroups the categoryGroups to set
	 */
	public void setCategoryGroups(HashMap<String, ACParameterCacheCategoryGroup> categoryGroups) {
		// The given map becomes the tree itself, so later merges write into it and clearCache
		// empties it.
		this.categoryGroups = categoryGroups;
	}

	/**
	 * @return the categoryGroups
	 */
	public HashMap<String, ACParameterCacheCategoryGroup> getCategoryGroups() {
		return categoryGroups;
	}

	
	
	/**
	 * Follows the same walk as typesFromHashMap, with 0 in place of every null or empty result; a
	 * found subcategory supplies the value, otherwise the category.
	 */
	@SuppressWarnings("rawtypes")
	public int getExtraImagesMax(HashMap hashMap) {
			
		if (this.categoryGroups == null) {
			this.categoryGroups = new HashMap<String,ACParameterCacheCategoryGroup>();
		}
		
		if (hashMap.get("category_group") != null) {
			ACParameterCacheCategoryGroup categoryGroup = this.categoryGroups.get(hashMap.get("category_group"));
			
			if (categoryGroup == null) {
				return 0;
			}
			
			if (hashMap.get("category") != null) {
				ACParameterCacheCategory category = categoryGroup.getCategories().get(hashMap.get("category"));
				
				ACParameterCacheSubcategory subcategory = null;
				
				if (hashMap.get("subcategory") != null && category != null) {
					subcategory = category.getSubcategories().get(hashMap.get("subcategory"));
				}
				
				if (subcategory != null) {
					return subcategory.getExtraImagesMax();
				} else {
					if (category != null) {
						return category.getExtraImagesMax();
					} else {
						return 0;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Same walk and fallbacks as getExtraImagesMax, reading the price field instead.
	 */
	@SuppressWarnings("rawtypes")
	public int getExtraImagesPrice(HashMap hashMap) {
			
		if (this.categoryGroups == null) {
			this.categoryGroups = new HashMap<String,ACParameterCacheCategoryGroup>();
		}
		
		if (hashMap.get("category_group") != null) {
			ACParameterCacheCategoryGroup categoryGroup = this.categoryGroups.get(hashMap.get("category_group"));
			
			if (categoryGroup == null) {
				return 0;
			}
			
			if (hashMap.get("category") != null) {
				ACParameterCacheCategory category = categoryGroup.getCategories().get(hashMap.get("category"));
				
				ACParameterCacheSubcategory subcategory = null;
				
				if (hashMap.get("subcategory") != null && category != null) {
					subcategory = category.getSubcategories().get(hashMap.get("subcategory"));
				}
				
				if (subcategory != null) {
					return subcategory.getExtraImagesPrice();
				} else {
					if (category != null) {
						return category.getExtraImagesPrice();
					} else {
						return 0;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Looks only among the category's own types, never a subcategory's, and needs a "type" key; a
	 * found category with a missing or unknown type falls through to the final return of 0.
	 */
	@SuppressWarnings("rawtypes")
	public int getMaxItems(HashMap hashMap) {
			
		if (this.categoryGroups == null) {
			this.categoryGroups = new HashMap<String,ACParameterCacheCategoryGroup>();
		}
		
		if (hashMap.get("category_group") != null) {
			ACParameterCacheCategoryGroup categoryGroup = this.categoryGroups.get(hashMap.get("category_group"));
			
			if (categoryGroup == null) {
				return 0;
			}
			
			if (hashMap.get("category") != null) {
				ACParameterCacheCategory category = categoryGroup.getCategories().get(hashMap.get("category"));
				
				if (category != null) {
					HashMap<String,ACParameterCacheType> categoryTypes = category.getTypes();
	
					if (categoryTypes != null && hashMap.get("type") != null && categoryTypes.get(hashMap.get("type")) != null) {
						ACParameterCacheType type = categoryTypes.get(hashMap.get("type"));
						return type.getMaxItems();
					}
				} else {
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Read from the category only; any "subcategory" key is ignored.
	 */
	@SuppressWarnings("rawtypes")
	public int getHidePrice(HashMap hashMap) {
			
		if (this.categoryGroups == null) {
			this.categoryGroups = new HashMap<String,ACParameterCacheCategoryGroup>();
		}
		
		if (hashMap.get("category_group") != null) {
			ACParameterCacheCategoryGroup categoryGroup = this.categoryGroups.get(hashMap.get("category_group"));
			
			if (categoryGroup == null) {
				return 0;
			}
			
			if (hashMap.get("category") != null) {
				ACParameterCacheCategory category = categoryGroup.getCategories().get(hashMap.get("category"));
				
				if (category != null) {
					return category.getHidePrice();
				} else {
					return 0;
				}
			}
		}
		return 0;
	}
}
