package se.bradavo.SelvevikCore.parameters;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A form field definition built from one parameter JSON object. The type field picks the widget
 * kind from the PARAMETER_TYPE_ constants.
 */
public class ACParameter implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The codes are not contiguous. The JSON constructor only produces SPINNER, CHECKBOX,
	 * EDITTEXT_NUMBER, EDITTEXT and EDITTEXT_MULTIPLE_LINES; the other codes only arrive through
	 * setType.
	 */
	public static final int PARAMETER_TYPE_SPINNER = 1;
	public static final int PARAMETER_TYPE_DOUBLE_SPINNER = 2;
	public static final int PARAMETER_TYPE_CHECKBOX = 3;
	public static final int PARAMETER_TYPE_CHECKBOX_EXTRA_LINES = 6;
	public static final int PARAMETER_TYPE_EDITTEXT = 8;
	public static final int PARAMETER_TYPE_EDITTEXT_NUMBER = 9;
	public static final int PARAMETER_TYPE_EDITTEXT_MULTIPLE_LINES = 10;
	public static final int PARAMETER_TYPE_TEXT = 7;
	public static final int PARAMETER_TYPE_DIVIDER = 14;
	
	
	/**
	 * 0 matches no constant. It stays 0 only for instances made with the no-argument constructor,
	 * until setType is called.
	 */
	private int type = 0;
	private int optional = 0;
	private int hideOnAi = 0;
	private String key = null;
		private String secondKey = null;
	private String title = null;
	private String suffix = null;
		private String secondTitle = null;
	private String group = null;
	private Object defaultValue = null;
	private String extendedType = null;
	
	private boolean needsReload = false;
	
	ArrayList<ACParameterValue> values;
	ArrayList<ACParameterValue> secondValues;
	
	private int subparameterLevel;
	private int viewPosition;
	
	public ACParameter() {
		
	}
	
	/**
	 * Missing string keys read as "" through optString. Missing numbers leave optional and
	 * hideOnAi at 0.
	 */
	public ACParameter(JSONObject parametersJSONObject) {
		this.key = parametersJSONObject.optString("name");
		
		// An absent or empty "label" falls back to the key, so the title shows the name instead.
		if(!parametersJSONObject.optString("label").equals("")) {
			this.title = parametersJSONObject.optString("label");
		} else {
			this.title = this.key;
		}
		
		// suffix stays null when the key is absent, unlike group and extendedType, which become
		// "".
		if (parametersJSONObject.has("suffix")) {
			this.suffix = parametersJSONObject.optString("suffix");
		}
		
		if (parametersJSONObject.has("optional")) {
			this.optional = parametersJSONObject.optInt("optional");
		}
		
		//hide_on_ai
		if (parametersJSONObject.has("hide_on_ai")) {
			this.hideOnAi = parametersJSONObject.optInt("hide_on_ai");
		}
		
		this.group = parametersJSONObject.optString("group");
		this.extendedType = parametersJSONObject.optString("extended_type");
		
		String parameterParametersType = parametersJSONObject.optString("type");
		// All four list-style types share the spinner widget. Their choices come from the "values"
		// array, with one ACParameterValue per entry, and each value is given this parameter.
		if (parameterParametersType.equals("dropdownlist") || parameterParametersType.equals("linkshelf") || parameterParametersType.equals("radiobutton") || parameterParametersType.equals("multiple_dropdownlist")) {
			this.type = ACParameter.PARAMETER_TYPE_SPINNER;
			
			JSONArray valuesJSONArray = parametersJSONObject.optJSONArray("values");
			
			ArrayList<ACParameterValue> newParameterValues = new ArrayList<ACParameterValue>(valuesJSONArray.length());
			
			for (int i = 0;i < valuesJSONArray.length();i++) {
				ACParameterValue parameterValue = new ACParameterValue(valuesJSONArray.optJSONObject(i),this);
				// One value with subvalues is enough to mark the whole parameter for reload. The
				// flag is never cleared here.
				if (parameterValue.getHasSubvalues()) {
					this.needsReload = true;
				}
				newParameterValues.add(parameterValue);
			}
			this.values = newParameterValues;
			
		} else if (parameterParametersType.equals("checkbox")) {
			this.type = ACParameter.PARAMETER_TYPE_CHECKBOX;
		} else if (parameterParametersType.equals("number")) {
			this.type = ACParameter.PARAMETER_TYPE_EDITTEXT_NUMBER;
		} else if (parameterParametersType.equals("textfield")) {
			// A "textfield" whose extended_type is "numeric" is treated like a "number" field.
			if (this.extendedType != null && this.extendedType.equals("numeric")) {
				this.type = ACParameter.PARAMETER_TYPE_EDITTEXT_NUMBER;
			} else {
				this.type = ACParameter.PARAMETER_TYPE_EDITTEXT;
			}
		} else if (parameterParametersType.equals("textarea")) {
			this.type = ACParameter.PARAMETER_TYPE_EDITTEXT_MULTIPLE_LINES;
		} else {
			this.type = ACParameter.PARAMETER_TYPE_EDITTEXT;
		}
		
		

	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param optional the optional to set
	 */
	public void setOptional(int optional) {
		this.optional = optional;
	}

	/**
	 * @return the optional
	 */
	public int getOptional() {
		return optional;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param suffix the suffix to set
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * @return the suffix
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param defaultValue the defaultValue to set
	 */
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @return the defaultValue
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	

	/**
	 * @param needsReload the needsReload to set
	 */
	public void setNeedsReload(boolean needsReload) {
		this.needsReload = needsReload;
	}

	/**
	 * @return the needsReload
	 */
	public boolean getNeedsReload() {
		return needsReload;
	}

	/**
	 * @param values the values to set
	 */
	public void setValues(ArrayList<ACParameterValue> values) {
		this.values = values;
	}

	/**
	 * @return the values
	 */
	public ArrayList<ACParameterValue> getValues() {
		return values;
	}

	/**
	 * @param secondValues the second values to set
	 */
	public void setSecondValues(ArrayList<ACParameterValue> secondValues) {
		this.secondValues = secondValues;
	}

	/**
	 * @return the second values
	 */
	public ArrayList<ACParameterValue> getSecondValues() {
		return secondValues;
	}

	/**
	 * @param subparameterLevel the subparameterLevel to set
	 */
	public void setSubparameterLevel(int subparameterLevel) {
		this.subparameterLevel = subparameterLevel;
	}

	/**
	 * @return the subparameterLevel
	 */
	public int getSubparameterLevel() {
		return subparameterLevel;
	}

	/**
	 * @param group the group to set
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * @return the group
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * @param secondTitle the secondTitle to set
	 */
	public void setSecondTitle(String secondTitle) {
		this.secondTitle = secondTitle;
	}

	/**
	 * @return the secondTitle
	 */
	public String getSecondTitle() {
		return secondTitle;
	}

	/**
	 * @param secondKey the secondKey to set
	 */
	public void setSecondKey(String secondKey) {
		this.secondKey = secondKey;
	}

	/**
	 * @return the secondKey
	 */
	public String getSecondKey() {
		return secondKey;
	}
	
	/**
	 * This is a shallow copy: the clone shares values, secondValues and defaultValue with
	 * this parameter. The catch cannot run, because the class implements Cloneable.
	 */
	@Override
	public Object clone() {
		Object clone = null; 
		
		try {
			clone = super.clone();
		} catch (CloneNotSupportedException e) {}
		
		return clone;
	}

	/**
	 * @param viewPosition the viewPosition to set
	 */
	public void setViewPosition(int viewPosition) {
		this.viewPosition = viewPosition;
	}

	/**
	 * @return the viewPosition
	 */
	public int getViewPosition() {
		return viewPosition;
	}

	/**
	 * @param extendedType the extendedType to set
	 */
	public void setExtendedType(String extendedType) {
		this.extendedType = extendedType;
	}

	/**
	 * @return the extendedType
	 */
	public String getExtendedType() {
		return extendedType;
	}

	/**
	 * @param hideOnAi the hideOnAi to set
	 */
	public void setHideOnAi(int hideOnAi) {
		this.hideOnAi = hideOnAi;
	}

	/**
	 * @return the hideOnAi
	 */
	public int getHideOnAi() {
		return hideOnAi;
	}
}
