/*
 * Turns one parameter JSON object into four read-only strings, with defaults chosen so that only
 * label can be null.
 */
package se.bradavo.SelvevikCore.parameters;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One parameter of a shown ad, such as {"id":"regdate","label":"Year","value":"2012","suffix":""}.
 * Serializable, because ads carry their parameters through Intent extras.
 */
public class ACAdParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String label = null;
	private String value = "";
	private String suffix = "";

	/**
	 * id, value and suffix read as "" when absent, so callers can compare and print them. label stays
	 * null when absent or JSON null, which hides the parameter in the ad view. A null object leaves
	 * the defaults.
	 */
	public ACAdParameter(JSONObject parameterJSONObject) {
		if (parameterJSONObject != null) {
			this.id = parameterJSONObject.optString("id");
			// This is checked first because optString reads a JSON null as the text "null", not as
			// an empty string.
			if (!parameterJSONObject.isNull("label")) {
				this.label = parameterJSONObject.optString("label");
			}
			// optString gives "" for a missing key and the text form of a number, so
			// {"value":2012} reads as "2012".
			this.value = parameterJSONObject.optString("value");
			this.suffix = parameterJSONObject.optString("suffix");
		}
	}

	public String getId() {
		return this.id;
	}

	public String getLabel() {
		return this.label;
	}

	public String getValue() {
		return this.value;
	}

	public String getSuffix() {
		return this.suffix;
	}
}
