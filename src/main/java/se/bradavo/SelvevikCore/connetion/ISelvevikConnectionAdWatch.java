/*
 * Callbacks for creating ad watches, listing them, fetching a watch's ads and removing a watch.
 * Fetches deliver the data. Removal callbacks pass back the affected ACAdWatch, and failures to
 * create or remove also pass a SelvevikConnectionResponse.
 */
package se.bradavo.SelvevikCore.connetion;

import java.util.ArrayList;

import se.bradavo.SelvevikCore.datasets.ACAdWatch;
import se.bradavo.SelvevikCore.datasets.ACAdsDataSet;

public interface ISelvevikConnectionAdWatch {
	public void didCreateAdWatch();
	public void didFailToCreateAdWatch(SelvevikConnectionResponse connectionResponse);
	public void didFetchAdwatches(ArrayList<ACAdWatch> adWatches);
	public void didFailToFetchAdwatches();
	public void didFetchAdwatchAds(ACAdWatch adWatch, ACAdsDataSet adsDataSet);
	public void didFailToFetchAdwatchAds();
	public void didRemoveAdwatch(ACAdWatch adWatch);
	public void didFailToRemoveAdwatch(ACAdWatch adWatch, SelvevikConnectionResponse connectionResponse);
}
