package se.bradavo.SelvevikCore.datasets;

import java.io.Serializable;

/**
 * Serializable holder of string values for one ad watch, identified by adwatchId, plus a nullable
 * new-ads flag. Each value is set and read through plain accessors, without parsing or checks.
 */
public class ACAdWatch implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String	adwatchId,
					createdAt,
					lastView,
					query,
					queryString,
					smsActive,
					smsUserStatus,
					watchQuerySmsStatus,
					watchQuerySmsToday;
	/**
	 * Boxed, so it can be null; it starts null until setHasNewAds is called.
	 */
	private Boolean hasNewAds;
	
	
	/**
	 * Leaves every field null.
	 */
	public ACAdWatch() {
		
	}
	
	public String getAdwatchId() {
		return adwatchId;
	}
	public void setAdwatchId(String _adwatchId) {
		adwatchId = _adwatchId;
	}
	
	public String getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(String _createdAt) {
		createdAt = _createdAt;
	}
	
	/**
	 * Unboxes the Boolean field. Calling this before setHasNewAds, or after setHasNewAds(null),
	 * throws NullPointerException.
	 */
	public boolean hasNewAds() {
		return hasNewAds;
	}
	public void setHasNewAds(Boolean _hasNewAds)	{
		hasNewAds = _hasNewAds;
	}
	
	public String getLastView()	{
		return lastView;
	}
	public void setLastView(String _lastView)	{
		lastView = _lastView;
	}
	
	public String getQuery() {
		return query;
	}
	public void setQuery(String _query)	{
		query = _query;
	}
	
	public String getQueryString() {
		return queryString;
	}
	public void setQueryString(String _queryString)	{
		queryString = _queryString;
	}
	
	public String getSmsActive() {
		return smsActive;
	}
	public void setSmsActive(String _smsActive)	{
		smsActive = _smsActive;
	}
	
	public String getSmsUserStatus() {
		return smsUserStatus;
	}
	public void setSmsUserStatus(String _smsUserStatus)	{
		smsUserStatus = _smsUserStatus;
	}
	
	public String getWatchQuerySmsStatus() {
		return watchQuerySmsStatus;
	}
	public void setWatchQuerySmsStatus(String _watchQuerySmsStatus)	{
		watchQuerySmsStatus = _watchQuerySmsStatus;
	}
	
	public String getWatchQuerySmsToday() {
		return watchQuerySmsToday;
	}
	public void setWatchQuerySmsToday(String _watchQuerySmsToday)	{
		watchQuerySmsToday = _watchQuerySmsToday;
	}
}
