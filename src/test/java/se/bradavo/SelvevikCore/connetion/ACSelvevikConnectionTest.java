/*
 * Checks, under Robolectric, how ACSelvevikConnection.prepareEditAdParameters files an ad's
 * parameters into the edit map of ACReferences, which must be created first.
 */
package se.bradavo.SelvevikCore.connetion;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.refs.ACReferences.ParameterType;

@RunWith(RobolectricTestRunner.class)
public class ACSelvevikConnectionTest {

	/** J12: the edit map keeps the values of numbered parameters (extra1, extra2 -> extra), so edit_ad sends them back as extra[i]. */
	@Test
	public void editMapKeepsTheValuesOfNumberedParameters() throws Exception {
		ACReferences.getACReferences();	// makes the maps, as every screen does first
		ACSelvevikConnection.prepareEditAdParameters(new JSONObject("{\"subject\":\"Bike\",\"parameters\":["
				+ "{\"id\":\"extra1\",\"value\":\"bell\"},{\"id\":\"extra2\",\"value\":\"lights\"},{\"id\":\"condition\",\"value\":\"used\"}]}"));
		// extra1 and extra2 collapse to the key extra, with their values in listed order;
		// condition has no number and keeps a single string value.
		assertEquals(Arrays.asList("bell", "lights"), ACReferences.getHashMapValue("extra", ParameterType.EDIT_AD_PARAMETER_VALUES));
		assertEquals("used", ACReferences.getHashMapValue("condition", ParameterType.EDIT_AD_PARAMETER_VALUES));
	}
}
