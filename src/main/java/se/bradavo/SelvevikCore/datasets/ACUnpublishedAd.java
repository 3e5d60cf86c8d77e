package se.bradavo.SelvevikCore.datasets;

import org.json.JSONObject;

public class ACUnpublishedAd {

	private String adId, image, prefix, status, subject, suffix;
	
	/**
	 * A missing key leaves its field null because of the null default. A null _object throws a
	 * NullPointerException.
	 */
	public ACUnpublishedAd(JSONObject _object) {
		this.adId = _object.optString("ad_id", null);
		this.image = _object.optString("image", null);
		this.prefix = _object.optString("prefix", null);
		this.status = _object.optString("status", null);
		this.subject = _object.optString("subject", null);
		this.suffix = _object.optString("suffix", null);
	}

	/**
	 * @return the adId
	 */
	public String getAdId() {
		return adId;
	}

	/**
	 * @param _adId
	 *            the adId to set
	 */
	public void setAdId(String _adId) {
		this.adId = _adId;
	}

	/**
	 * @return the image
	 */
	public String getImage() {
		return image;
	}

	/**
	 * @param _image
	 *            the image to set
	 */
	public void setImage(String _image) {
		this.image = _image;
	}

	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @param _prefix
	 *            the prefix to set
	 */
	public void setPrefix(String _prefix) {
		this.prefix = _prefix;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param _status
	 *            the status to set
	 */
	public void setStatus(String _status) {
		this.status = _status;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param _subject
	 *            the subject to set
	 */
	public void setSubject(String _subject) {
		this.subject = _subject;
	}

	/**
	 * @return the suffix
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * @param _suffix
	 *            the suffix to set
	 */
	public void setSuffix(String _suffix) {
		this.suffix = _suffix;
	}
}
