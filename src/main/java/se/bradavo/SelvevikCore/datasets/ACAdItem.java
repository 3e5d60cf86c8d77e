/*
 * An empty Serializable placeholder built for each item entry. It has no fields, so every instance
 * serializes the same way whatever JSON it was given.
 */
package se.bradavo.SelvevikCore.datasets;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One entry of an ad's "items" array. Nothing reads it, so it keeps nothing of the entry;
 * it is Serializable because ads carry their items through Intent extras.
 */
public class ACAdItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The object may be null (optJSONObject on an entry that is not an object).
	 */
	public ACAdItem(JSONObject itemJSONObject) {
	}
}
