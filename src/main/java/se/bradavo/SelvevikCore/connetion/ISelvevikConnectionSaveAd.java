/*
 * Callbacks for saving ads, listing saved ads and removing a saved ad. Save and remove callbacks
 * pass back the ad involved, whether the call succeeded or failed.
 */
package se.bradavo.SelvevikCore.connetion;

import java.util.ArrayList;

import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SelvevikCore.datasets.ACListAd;

public interface ISelvevikConnectionSaveAd {
	public void didSaveAd(ACAd ad);
	public void didFailToSaveAd(ACAd ad);
	public void didFetchSavedAds(ArrayList<ACListAd> adsArray);
	public void didFailToFetchSavedAds();
	public void didRemoveSavedAd(ACListAd ad);
	public void didFailToRemoveSavedAd(ACListAd ad);
}
