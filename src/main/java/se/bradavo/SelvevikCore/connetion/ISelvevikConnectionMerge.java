/*
 * Callback delivering the result of merging old ad watches and saved ads.
 */
package se.bradavo.SelvevikCore.connetion;

import se.bradavo.SelvevikCore.datasets.ACMergeResponse;

public interface ISelvevikConnectionMerge {
	public void didMergeOldAdWatchesAndSavedAds(ACMergeResponse result);
}
