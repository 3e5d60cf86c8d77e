/*
 * Copies each edit of one EditText into two places: the JSONObject held as the field's tag, under
 * "current_value", and a shared map of values, keyed by "POST" plus the tag's "param_name".
 */
package se.bradavo.Selvevik.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BLTextWatcher implements TextWatcher {
	
	EditText editText;
	HashMap<String, Object> currentValues;

	public BLTextWatcher(EditText _editText, HashMap<String, Object> _values) {
		editText = _editText;
		currentValues = _values;
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The field's tag must be set to a JSONObject before any text changes; otherwise the cast
		// or the put below throws.
		JSONObject parameter = (JSONObject) editText.getTag();
		try {
			parameter.put("current_value", s);
			// For a param_name of "price" the key is "POSTprice"; the map is the one passed to the
			// constructor, so every holder of that map sees the value.
			currentValues.put("POST" + parameter.optString("param_name"), s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
