/*
 * Represents one selectable value of a parameter, built from a JSON object whose "value" gives the
 * display text and whose "id" gives the stored value. Any other key besides those two and "label"
 * is read as a nested subparameter. That subparameter is a spinner one level deeper than the
 * parent, and its own values are built by recursively calling this same constructor. When a nested
 * value has further subvalues, the subparameter is flagged as needing reload.
 */
package se.bradavo.SelvevikCore.parameters;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACParameterValue implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This is true only when the JSON constructor found an extra key, or when setHasSubvalues sets
     * it.
     */
    private boolean hasSubvalues;

    /**
     * Holds the display text, taken from the JSON "value" key after entity replacement.
     */
    String title;
    /**
     * Holds the identifier, taken from the JSON "id" key.
     */
    String value;

    /**
     * Stays null when the JSON object has no keys besides value, id and label.
     */
    private ACParameter subparameter;

    public ACParameterValue() {

    }

    /**
     * For example, {"id":"1","value":"Cars","label":"Body","body":[{"id":"s","value":"Sedan"}]}
     * gives title "Cars" and value "1". It also creates a spinner subparameter with key "body",
     * title "Body" and one value, "Sedan". parentParameter is only read when such an extra key
     * exists.
     */
    public ACParameterValue(JSONObject parameterValueObject, ACParameter parentParameter) {
        this.title = replacingHTMLEntities(parameterValueObject.optString("value"));
        this.value = parameterValueObject.optString("id");

        JSONObject cParameterValueObject = null;
        try {
            // The copy lets keys be removed without altering the input object, which is read again
            // below for "label" and the subparameter data. If parsing fails, the copy stays null
            // and no subparameter is built.
            cParameterValueObject = new JSONObject(parameterValueObject.toString());
            cParameterValueObject.remove("value");
            cParameterValueObject.remove("id");
            cParameterValueObject.remove("label");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any key left besides value, id and label describes a subparameter
        if (cParameterValueObject != null && cParameterValueObject.length() > 0) {
            // Only one remaining key becomes the subparameter. If several remain, which one is
            // chosen depends on the key iteration order of JSONObject.
            String subparameterKey = cParameterValueObject.keys().next();
            this.hasSubvalues = true;
            ACParameter subparameter = new ACParameter();
            subparameter.setType(ACParameter.PARAMETER_TYPE_SPINNER);
            subparameter.setKey(subparameterKey);
            // The nesting depth grows by one per level, so a value under a top-level parameter at
            // level 0 creates a level-1 subparameter.
            subparameter.setSubparameterLevel(parentParameter.getSubparameterLevel()+1);
            // Add label if exists
            if (parameterValueObject.has("label")) {
                subparameter.setTitle(parameterValueObject.optString("label"));
            } else {
                subparameter.setTitle(subparameterKey);
            }
            if (parameterValueObject.has(subparameterKey)) {
                // The data under the key can be an array of values or an object that wraps a
                // "values" array. Any other type, such as a plain string, leaves the subparameter
                // without values.
                if (parameterValueObject.opt(subparameterKey).getClass() == JSONArray.class) {
                    JSONArray subparameterValuesJSONArray = (JSONArray) parameterValueObject.opt(subparameterKey);
                    ArrayList<ACParameterValue> subparameterValues = new ArrayList<ACParameterValue>(subparameterValuesJSONArray.length());

                    for (int i = 0; i < subparameterValuesJSONArray.length(); i++) {
                        if (subparameterValuesJSONArray.optJSONObject(i) != null) {
                            ACParameterValue newParameterValue = new ACParameterValue(subparameterValuesJSONArray.optJSONObject(i), subparameter);
                            // The flag is set if at least one nested value has its own
                            // subparameter, which marks a third or deeper level.
                            if(newParameterValue.hasSubvalues) {
                                subparameter.setNeedsReload(true);
                            }
                            subparameterValues.add(newParameterValue);
                        }
                    }

                    subparameter.setValues(subparameterValues);
                } else if (parameterValueObject.opt(subparameterKey).getClass() == JSONObject.class) {
                    JSONObject subparameterJSONObject = (JSONObject) parameterValueObject.opt(subparameterKey);

                    // In the object form, a "label" inside the nested object overrides the outer
                    // label. Without one, the title falls back to the key even if an outer label
                    // was set.
                    if(subparameterJSONObject.has("label")) {
                        subparameter.setTitle(subparameterJSONObject.optString("label"));
                    } else {
                        subparameter.setTitle(subparameterKey);
                    }

                    // The object form expects its values under "values" as an array.
                    JSONArray subparameterValuesJSONArray = (JSONArray) subparameterJSONObject.opt("values");
                    ArrayList<ACParameterValue> subparameterValues = new ArrayList<ACParameterValue>(subparameterValuesJSONArray.length());
                    
                    for (int i = 0; i < subparameterValuesJSONArray.length(); i++) {
                        if (subparameterValuesJSONArray.optJSONObject(i) != null) {
                            ACParameterValue newParameterValue = new ACParameterValue(subparameterValuesJSONArray.optJSONObject(i), subparameter);
                            if(newParameterValue.hasSubvalues) {
                                subparameter.setNeedsReload(true);
                            }
                            subparameterValues.add(newParameterValue);
                        }
                    }

                    subparameter.setValues(subparameterValues);
                }
            }
            this.subparameter = subparameter;
        }
    }

    public boolean getHasSubvalues() {
        return this.hasSubvalues;
    }
    public void setHasSubvalues(boolean p_hasSubvalues) {
        this.hasSubvalues = p_hasSubvalues;
    }

    public void setValue(String p_value) {
        this.value = p_value;
    }
    public String getValue() {
        return this.value;
    }

    public void setTitle(String p_title) {
        this.title = p_title;
    }
    public String getTitle() {
        return this.title;
    }

    public void setSubparameter(ACParameter p_parameter) {
        this.subparameter = p_parameter;
    }
    public ACParameter getSubparameter() {
        return this.subparameter;
    }

    /**
     * replaceAll takes regular expressions; these patterns hold no special characters, so
     * "10&ndash;20" becomes "10 - 20".
     */
    private String replacingHTMLEntities(String p_string) {
        // The JSON constructor passes an optString result, which is "" rather than null for a
        // missing key.
        String returnString = p_string;
        // "&ndash;" to " - "
        returnString = returnString.replaceAll("&ndash;", " - ");
        // "&thinsp;" to " "
        returnString = returnString.replaceAll("&thinsp;", " ");
        return returnString;
    }

}
