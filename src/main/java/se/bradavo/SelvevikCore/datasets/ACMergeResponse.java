/*
 * Carries the counts from merging saved ads and ad watches, plus a network error flag. Success is
 * not set directly but derived from the counts each time it is asked for.
 */
package se.bradavo.SelvevikCore.datasets;

public class ACMergeResponse {

    /**
     * These fields are public, so callers can write them without the setters; isMergeSuccessful
     * reads them directly.
     */
    public int totalSavedAds, mergedSavedAds, totalAdWatches, mergedAdWatches;
    private boolean mergeSuccessful, networkError, hadNothingToMerge;

    public ACMergeResponse() {
        hadNothingToMerge = false;
    }

    /**
     * Check if both mergedSavedAds and adWatches are equal to their totals to determine if
     * merge was successful. mergeSuccessful is false by default.
     * @return true if merge was successful, otherwise false
     */
    public boolean isMergeSuccessful() {
        // Recomputed on every call and stored in mergeSuccessful. For example, totals of 4 saved
        // ads and 2 watches with merged counts of 4 and 1 give false; all counts at zero give
        // true.
        if (mergedAdWatches == totalAdWatches && mergedSavedAds == totalSavedAds) {
            return mergeSuccessful = true;
        } else {
            return mergeSuccessful = false;
        }
    }

    /**
     * Only the constructor assigns this field, setting it to false.
     */
    public boolean getHadNothingToMerge() {
        return hadNothingToMerge;
    }

    public boolean isNetworkError() {
        return networkError;
    }

    public void setNetworkError(boolean networkError) {
        this.networkError = networkError;
    }

    public int getMergedAdWatches() {
        return mergedAdWatches;
    }

    public void setMergedAdWatches(int mergedAdWatches) {
        this.mergedAdWatches = mergedAdWatches;
    }

    public int getTotalAdWatches() {
        return totalAdWatches;
    }

    public void setTotalAdWatches(int totalAdWatches) {
        this.totalAdWatches = totalAdWatches;
    }

    public int getMergedSavedAds() {
        return mergedSavedAds;
    }

    public void setMergedSavedAds(int mergedSavedAds) {
        this.mergedSavedAds = mergedSavedAds;
    }

    public int getTotalSavedAds() {
        return totalSavedAds;
    }

    public void setTotalSavedAds(int totalSavedAds) {
        this.totalSavedAds = totalSavedAds;
    }
}
