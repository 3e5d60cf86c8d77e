/*
 * Holds one page of ad search results parsed from JSON: totals as text, the page size and a list
 * of ACListAd entries. getCompanyAndPrivateAdsTotal turns the company and private counts into one
 * sum, returned as text.
 */
package se.bradavo.SelvevikCore.datasets;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ACAdsDataSet {
	private String total,
				   searchTotal,
				   companyAds,
				   privateAds;
	private int numPerPage;
	private ArrayList<ACListAd> ads = new ArrayList<ACListAd>();

	public ACAdsDataSet() {

	}

	/**
	 * json must not be null. Missing keys give "" for the text totals and 0 for numPerPage, and a
	 * missing ads array leaves the list empty.
	 */
	public ACAdsDataSet(JSONObject json) {

		total = json.optString("total");
		searchTotal = json.optString("search_total");
		numPerPage = json.optInt("numperpage");
		companyAds = json.optString("company_ads");
		privateAds = json.optString("private_ads");

		JSONArray json_ads = json.optJSONArray("ads");

		if(json_ads != null)
			for(int i = 0; i < json_ads.length(); i++) {
				ads.add(new ACListAd(json_ads.optJSONObject(i)));
			}
	}

	public void setTotal(String total) {
		this.total = total;
	}
	public String getTotal() {
		return total;
	}

	/**
	 *
	 * @return the sum of company ads and private ads
	 */
	public String getCompanyAndPrivateAdsTotal() {
		// Null or empty counts are skipped: "3" and "4" give "7", "5" and "" give "5", and both
		// empty give "0". Non-numeric text throws NumberFormatException.
		if(companyAds != null && !companyAds.equals("") &&
				privateAds != null && !privateAds.equals("")) {
			return String.valueOf(Integer.valueOf(companyAds)+Integer.valueOf(privateAds));

		} else if(companyAds != null && !companyAds.equals("")) {
			return String.valueOf(Integer.valueOf(companyAds));
		} else if(privateAds != null && !privateAds.equals("")) {
			return String.valueOf(Integer.valueOf(privateAds));
		} else {
			return new String("0");
		}
	}

	public void setAds(ArrayList<ACListAd> ads) {
		this.ads = ads;
	}
	public ArrayList<ACListAd> getAds() {
		return ads;
	}

	public void setSearchTotal(String search_total) {
		this.searchTotal = search_total;
	}
	public String getSearchTotal() {
		return searchTotal;
	}

	/**
	 * Unboxes the argument, so null throws NullPointerException.
	 */
	public void setNumPerPage(Integer num) {
		this.numPerPage = num;
	}
	public Integer getNumPerPage() {
		return numPerPage;
	}

	public void setCompanyAds(String compAds) {
		this.companyAds = compAds;
	}

	public String getCompanyAds() {
		return companyAds;
	}

	public void setPrivateAds(String privateAds) {
		this.privateAds = privateAds;
	}

	public String getPrivateAds() {
		return privateAds;
	}

}
