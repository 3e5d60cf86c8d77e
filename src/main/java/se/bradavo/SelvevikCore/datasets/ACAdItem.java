package se.bradavo.SelvevikCore.datasets;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One entry of an ad's "items" array. Nothing reads it yet, so only its JSON text is kept; that text
 * keeps the ad Serializable where a JSONObject would not.
 */
public class ACAdItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String json;

	/**
	 * The object may be null (optJSONObject on an entry that is not an object); json then stays null.
	 */
	public ACAdItem(JSONObject itemJSONObject) {
		if (itemJSONObject != null) {
			this.json = itemJSONObject.toString();
		}
	}
}
