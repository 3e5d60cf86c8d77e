package se.bradavo.SelvevikCore.datasets;

import org.json.JSONObject;

public class ACPublishedAd {

	private String adId, category, city, region, date, mailRating, modifiedDate, numberOfMails, numberOfView, numberOfViewToday, originalDate, pageCount, pageRating, pageTotal, price, status, subject, thumb, type, url, viewRating;
	
	/**
	 * Passing a null _object throws a NullPointerException. The null default means a missing key
	 * yields null rather than the "" that ACListAd gets. Numeric JSON values such as num_views are
	 * kept as their string text, so callers must parse them.
	 */
	public ACPublishedAd(JSONObject _object) {
		this.adId = _object.optString("ad_id", null);
        this.category = _object.optString("category", null);
        this.city = _object.optString("city", null );
        this.region = _object.optString("region", null);
        this.date = _object.optString("date", null);
        this.mailRating = _object.optString("mail_rating", null);
        this.modifiedDate = _object.optString("modified_date", null);
        this.numberOfMails = _object.optString("num_mails", null);
        this.numberOfView = _object.optString("num_views", null);
        this.numberOfViewToday = _object.optString("num_views_today", null);
        this.originalDate = _object.optString("orig_date", null);
        this.pageCount = _object.optString("page_count", null);
        this.pageTotal = _object.optString("page_total", null);
        this.pageRating = _object.optString("page_rating", null);
        this.price = _object.optString("price", null);
        this.status = _object.optString("status", null);
        this.subject = _object.optString("subject", null);
        this.thumb = _object.optString("thumb", null);
        this.type = _object.optString("type", null);
        this.url = _object.optString("url", null);
        this.viewRating = _object.optString("view_rating", null);
	}
	
	/**
	 * Sets every field to null explicitly, which is the same state Java defaults would give.
	 */
	public ACPublishedAd() {
		this.adId = null;
		this.category = null;
		this.city = null;
        this.region = null;
        this.date = null;
        this.mailRating = null;
        this.modifiedDate = null;
        this.numberOfMails = null;
        this.numberOfView = null;
        this.numberOfViewToday = null;
        this.originalDate = null;
        this.pageCount = null;
        this.pageTotal = null;
        this.pageRating = null;
        this.price = null;
        this.status = null;
        this.subject = null;
        this.thumb = null;
        this.type = null;
        this.url = null;
        this.viewRating = null;		
	}

	/**
	 * @param adId the adId to set
	 */
	public void setAdId(String adId) {
		this.adId = adId;
	}

	/**
	 * @return the adId
	 */
	public String getAdId() {
		return adId;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * @return the date
	 */
	public String getDate() {
		return date;
	}

	/**
	 * @param mailRating the mailRating to set
	 */
	public void setMailRating(String mailRating) {
		this.mailRating = mailRating;
	}

	/**
	 * @return the mailRating
	 */
	public String getMailRating() {
		return mailRating;
	}

	/**
	 * @param modifiedDate the modifiedDate to set
	 */
	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	/**
	 * @return the modifiedDate
	 */
	public String getModifiedDate() {
		return modifiedDate;
	}

	/**
	 * @param numberOfMails the numberOfMails to set
	 */
	public void setNumberOfMails(String numberOfMails) {
		this.numberOfMails = numberOfMails;
	}

	/**
	 * @return the numberOfMails
	 */
	public String getNumberOfMails() {
		return numberOfMails;
	}

	/**
	 * @param numberOfView the numberOfView to set
	 */
	public void setNumberOfView(String numberOfView) {
		this.numberOfView = numberOfView;
	}

	/**
	 * @return the numberOfView
	 */
	public String getNumberOfView() {
		return numberOfView;
	}

	/**
	 * @param numberOfViewToday the numberOfViewToday to set
	 */
	public void setNumberOfViewToday(String numberOfViewToday) {
		this.numberOfViewToday = numberOfViewToday;
	}

	/**
	 * @return the numberOfViewToday
	 */
	public String getNumberOfViewToday() {
		return numberOfViewToday;
	}

	/**
	 * @param originalDate the originalDate to set
	 */
	public void setOriginalDate(String originalDate) {
		this.originalDate = originalDate;
	}

	/**
	 * @return the originalDate
	 */
	public String getOriginalDate() {
		return originalDate;
	}

	/**
	 * @param pageCount the pageCount to set
	 */
	public void setPageCount(String pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * @return the pageCount
	 */
	public String getPageCount() {
		return pageCount;
	}

	/**
	 * @param pageTotal the pageTotal to set
	 */
	public void setPageTotal(String pageTotal) {
		this.pageTotal = pageTotal;
	}

	/**
	 * @return the pageTotal
	 */
	public String getPageTotal() {
		return pageTotal;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * @param region the region to set
	 */
	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * @return the region
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param thumb the thumb to set
	 */
	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	/**
	 * @return the thumb
	 */
	public String getThumb() {
		return thumb;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param viewRating the viewRating to set
	 */
	public void setViewRating(String viewRating) {
		this.viewRating = viewRating;
	}

	/**
	 * @return the viewRating
	 */
	public String getViewRating() {
		return viewRating;
	}

	/**
	 * @return the pageRating
	 */
	public String getPageRating() {
		return pageRating;
	}

	/**
	 * @param pageRating the pageRating to set
	 */
	public void setPageRating(String pageRating) {
		this.pageRating = pageRating;
	}
	
}
