/*
 * Callbacks for fetching the user's published and unpublished ads. Success delivers a list of the
 * matching ad type, and failure delivers a SelvevikConnectionResponse.
 */
package se.bradavo.SelvevikCore.connetion;

import java.util.ArrayList;

import se.bradavo.SelvevikCore.datasets.ACPublishedAd;
import se.bradavo.SelvevikCore.datasets.ACUnpublishedAd;

public interface ISelvevikConnectionMyAds {
	public void didFetchPublishedAds(ArrayList<ACPublishedAd> adsArray);
	public void didFailToFetchPublishedAds(SelvevikConnectionResponse connectionResponse);
	public void didFetchUnpublishedAds(ArrayList<ACUnpublishedAd> adsArray);
	public void didFailToFetchUnpublishedAds(SelvevikConnectionResponse connectionResponse);
}
