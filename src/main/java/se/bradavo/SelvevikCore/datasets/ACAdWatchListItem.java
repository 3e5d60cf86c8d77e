/*
 * Plain, non-serializable holder for one entry of an ad watch list. Every value is a String that
 * starts null and is stored in a public snake_case field. It can be read directly or through the
 * camel-case getters and setters, which add no checks.
 */
package se.bradavo.SelvevikCore.datasets;

public class ACAdWatchListItem {
	public String watch_query_id = null;
	public String query_string = null;
	public String category = null;
	public String new_ads = null;
	public String title_full = null;
	public String last_view = null;
	/**
	 * Counts such as new_ads and result_size are kept as text, so callers must parse them if they
	 * need numbers.
	 */
	public String result_size = null;
	
	public ACAdWatchListItem() {
		
	}
	
	public String getWatchQueryId() {
		return watch_query_id;
	}
	public void setWatchQueryId(String watchQueryId) {
		watch_query_id = watchQueryId;
	}
	
	public String getQueryString() {
		return query_string;
	}
	public void setQueryString(String queryString) {
		query_string = queryString;
	}
	
	public String getCategory() {
		return category;
	}
	public void setCategory(String _category) {
		category = _category;
	}
	
	public String getNewAds() {
		return new_ads;
	}
	public void setNewAds(String newAds) {
		new_ads = newAds;
	}
	
	public String getTitleFull() {
		return title_full;
	}
	public void setTitleFull(String titleFull) {
		title_full = titleFull;
	}
	
	public String getLastView() {
		return last_view;
	}
	public void setLastView(String lastView) {
		last_view = lastView;
	}
	
	public String getResultSize() {
		return result_size;
	}
	public void setResultSize(String resultSize) {
		result_size = resultSize;
	}

}
