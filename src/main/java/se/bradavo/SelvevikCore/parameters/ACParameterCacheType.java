/*
 * Builds the parameter set for one cache type from a JSON object, for either the list view or the
 * new-ad form, depending on the app type passed in. The constructor reads the type id and then
 * calls addInformationFromJSONObject. That method fills exactly one of the two parameter lists per
 * call. For list parameters, and for new-ad parameters given as an array, entries that share a key
 * are merged through addNewParameterToList and findDuplicateParameter. New-ad parameters given as
 * an object carry a max item count and extra parameters, which are kept without merging.
 */
package se.bradavo.SelvevikCore.parameters;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ACParameterCacheType {

    private String typeId;

    /**
     * Stays null unless a "list" array has been read, so callers may get null from
     * getListParameters.
     */
    private ArrayList<ACParameter> listParameters;
    /**
     * Stays null unless "newad" was read as either an array or an object.
     */
    private ArrayList<ACParameter> newAdParameters;
    /**
     * Only the object form of "newad" sets this; otherwise it keeps its previous value, which is 0
     * on a new instance.
     */
    private int maxItems;

    public ACParameterCacheType() {

    }

    /**
     * optString gives "" rather than null when "id" is missing, so typeId is never null after this
     * constructor.
     */
    public ACParameterCacheType(JSONObject cacheTypeObject, int appType) {
        // Get type id
        setTypeId(cacheTypeObject.optString("id"));
        // Continue adding information from object
        addInformationFromJSONObject(cacheTypeObject, appType);
    }

    /**
     * appType is compared against two constants, so at most one branch runs and the other list is
     * left untouched. A second call for the same type replaces that list instead of adding to it.
     * Any other appType value changes nothing.
     */
    public void addInformationFromJSONObject(JSONObject cacheTypeObject, int appType) {
        // Check if it has "list" parameters and add them
        if(appType == ACParameterCache.PARAMETER_APP_TYPE_LIST) {
            JSONArray listParametersJSONArray = cacheTypeObject.optJSONArray("list");
            if(listParametersJSONArray != null) {
                // For example, entries {key "a", values [x]} and {key "a", values [y]} come out as
                // a single parameter "a" with values [x, y].
                ArrayList<ACParameter> tmpListParameters = new ArrayList<ACParameter>(listParametersJSONArray.length());
                for(int i = 0; i < listParametersJSONArray.length(); i++) {
                    ACParameter tmpParameter = new ACParameter(listParametersJSONArray.optJSONObject(i));
                    // Regroup parameters
                    addNewParameterToList(tmpListParameters, tmpParameter);
                }
                // Add parameters to object
                setListParameters(tmpListParameters);
            }
        }
        // Check if it has "new ad" parameters and add them
        if(appType == ACParameterCache.PARAMETER_APP_TYPE_NEW_AD) {
            JSONArray newAdParametersJSONArray = cacheTypeObject.optJSONArray("newad");
            if(newAdParametersJSONArray != null) {
                ArrayList<ACParameter> tmpNewAdParameters = new ArrayList<ACParameter>(newAdParametersJSONArray.length());
                for(int i = 0; i < newAdParametersJSONArray.length(); i++) {
                    ACParameter tmpParameter = new ACParameter(newAdParametersJSONArray.optJSONObject(i));
                    // Regroup parameters
                    addNewParameterToList(tmpNewAdParameters, tmpParameter);
                }
                // Add parameters to object
                setNewAdParameters(tmpNewAdParameters);

            } else {
                // This is reached only when "newad" is not an array. If it is neither an array nor
                // an object, the new-ad fields keep their previous values.
                JSONObject newAdParametersJSONObject = cacheTypeObject.optJSONObject("newad");
                if (newAdParametersJSONObject != null) {
                    // Get max items, and parse it to int... In some cases it comes as String and sometimes as Int
                    try {
                        // optString turns both a JSON number and a JSON string into text. A
                        // missing key gives "", and "" or any non-integer text throws
                        // NumberFormatException, so maxItems becomes 0.
                        setMaxItems(Integer.valueOf(newAdParametersJSONObject.optString("max_items")));
                    } catch (NumberFormatException e) //catch the exception if the value is not an int
                    {
                        setMaxItems(0);
                    }

                    ArrayList<ACParameter> tmpNewAdParameters = new ArrayList<ACParameter>();
                    JSONArray newAdParametersJSONArray2 = newAdParametersJSONObject.optJSONArray("extra_params");
                    if(newAdParametersJSONArray2 != null) {
                        for (int index2 = 0; index2 < newAdParametersJSONArray2.length(); index2++) {
                            JSONObject cParameterJsonObject = newAdParametersJSONArray2.optJSONObject(index2);
                            if (cParameterJsonObject != null) {
                                ACParameter tmpParameter = new ACParameter(cParameterJsonObject);
                                // Extra parameters always start with an empty default, and they
                                // skip duplicate merging, so repeated keys stay as separate
                                // entries.
                                tmpParameter.setDefaultValue("");
                                tmpNewAdParameters.add(tmpParameter);
                            }
                        }
                    }
                    // This is set even when "extra_params" is missing, leaving an empty list
                    // rather than null.
                    setNewAdParameters(tmpNewAdParameters);
                }
            }
        }
    }

    /**
     * A parameter that has values is merged into an earlier entry with the same key if one exists.
     * Otherwise it is appended. A parameter without values is always appended, even if its key is
     * already present.
     */
    private void addNewParameterToList(ArrayList<ACParameter> listToCheckDuplicates, ACParameter newParameter) {
        if(newParameter != null) {
            if (newParameter.values != null && newParameter.values.size() > 0) {
                ACParameter duplicateParameter = findDuplicateParameter(listToCheckDuplicates, newParameter.getKey());
                if (duplicateParameter != null) {
                    // The new values are appended in place to the earlier parameter's own list.
                    // newParameter itself is dropped, so the earlier parameter's other fields,
                    // such as title and type, are the ones kept.
                    ArrayList<ACParameterValue> tmpValues = duplicateParameter.values;
                    tmpValues.addAll(newParameter.values);
                    duplicateParameter.values = tmpValues;
                } else {
                    listToCheckDuplicates.add(newParameter);
                }
            } else {
                listToCheckDuplicates.add(newParameter);
            }
        }
    }

    /**
     * Performs a linear scan that returns the first entry whose key equals the given key exactly
     * (compareTo is 0), or null if none matches. Entries without values can also match here.
     */
    private ACParameter findDuplicateParameter(ArrayList<ACParameter> listToCheck, String key) {
        for(int i = 0; i < listToCheck.size(); i++) {
            ACParameter tmpParameter = listToCheck.get(i);
            if(tmpParameter.getKey().compareTo(key) == 0) {
                return tmpParameter;
            }
        }
        return null;
    }

    public void setTypeId(String p_typeId) {
        this.typeId = p_typeId;
    }
    public String getTypeId() {
        return this.typeId;
    }

    public void setListParameters(ArrayList<ACParameter> p_listParameters) {
        this.listParameters = p_listParameters;
    }
    public ArrayList<ACParameter> getListParameters() {
        return this.listParameters;
    }

    public void setNewAdParameters(ArrayList<ACParameter> p_newAdParameters) {
        this.newAdParameters = p_newAdParameters;
    }
    public ArrayList<ACParameter> getNewAdParameters() {
        return this.newAdParameters;
    }

    public void setMaxItems(int p_maxItems) {
        this.maxItems = p_maxItems;
    }
    public int getMaxItems() {
        return this.maxItems;
    }
}
