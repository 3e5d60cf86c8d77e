/*
 * Extends ACAd with more values read from the same JSON object after ACAd's constructor has parsed
 * it. It adds status, account id, email, the no_salesmen and phone_hidden values and a list of
 * strings from not_editable. It also reassigns several inherited fields, including listId and
 * categoryId from ACListAd.
 */
package se.bradavo.SelvevikCore.datasets;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import se.bradavo.SelvevikCore.parameters.ACAdParameter;

public class ACEditAd extends ACAd implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * This region hides ACAd's protected region. The overridden getRegion and setRegion use this
	 * one, while ACAd's own field keeps the value ACAd's constructor gave it.
	 */
	private String region,
				   status,
				   accountId,
				   email,
				   noSalesmen,
				   phoneHidden;
	private ArrayList<String> notEditable = new ArrayList<String>();
	
	public ACEditAd() {
		
	}
	
	/**
	 * With a null json only the superclass constructor runs. status, accountId, email, noSalesmen,
	 * phoneHidden and this region stay null, and notEditable stays empty.
	 */
	public ACEditAd(JSONObject json) {
		super(json);
		
		if(json != null) {
			status = json.optString("ad_status");
			// category comes in as text and is stored unchanged in categoryId, inherited from
			// ACListAd.
			categoryId = json.optString("category");
			accountId = json.optString("account_id");
			email = json.optString("email");
			noSalesmen = json.optString("no_salesmen");
			
			JSONArray notEditableJSON = json.optJSONArray("not_editable");
			if(notEditableJSON != null) {
				for(int i = 0; i < notEditableJSON.length(); i++) {
					notEditable.add(notEditableJSON.optString(i));
				}
			}
			
			phoneHidden = json.optString("phone_hidden");
			
			// A non-numeric ad_id throws NumberFormatException, as in ACAd.
			if(!json.optString("ad_id").equals(""))
				listId = Integer.valueOf(json.optString("ad_id"));
			
			body = json.optString("body");
			
			JSONArray json_items = json.optJSONArray("items");
			
            if(json_items != null)
                for(int i = 0; i < json_items.length(); i++) {
                    items.add(new ACAdItem(json_items.optJSONObject(i)));
             	}
			
			phone = json.optString("phone");
			oldPrice = json.optString("old_price");
			name = json.optString("name");
			// Writes this class's region. ACAd's region was already filled by super from the same
			// key, so both start equal until setRegion changes only this one.
			region = json.optString("region");
			area = json.optString("area");
			subarea = json.optString("subarea");
			zipcode = json.optString("zipcode");
			
			JSONArray json_parameters = json.optJSONArray("parameters");
            
            if(json_parameters != null)
                for(int i = 0; i < json_parameters.length(); i++) {
                    parameters.add(new ACAdParameter(json_parameters.optJSONObject(i)));
                }
            
            JSONArray json_extra_parameters = json.optJSONArray("extra_parameters");
            
            if(json_extra_parameters != null)
                for(int i = 0; i < json_extra_parameters.length(); i++) {
                    extraParameters.add(new ACAdParameter(json_extra_parameters.optJSONObject(i)));
                }
            
			JSONArray json_images_large = json.optJSONArray("images_large");
            if(json_images_large != null) {
                for(int i = 0; i < json_images_large.length(); i++) {
                    imagesLarge.add(json_images_large.optString(i));
                }
            }
		}
	}
	
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getAccountId() {
		return accountId;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmail() {
		return email;
	}

	public void setNoSalesmen(String noSalesmen) {
		this.noSalesmen = noSalesmen;
	}
	public String getNoSalesmen() {
		return noSalesmen;
	}

	public void setNotEditable(ArrayList<String> notEditable) {
		this.notEditable = notEditable;
	}
	public ArrayList<String> getNotEditable() {
		return notEditable;
	}

	public void setPhoneHidden(String phoneHidden) {
		this.phoneHidden = phoneHidden;
	}
	public String getPhoneHidden() {
		return phoneHidden;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatus() {
		return status;
	}

	@Override
	public void setRegion(String region) {
		this.region = region;
	}
	@Override
	public String getRegion() {
		return region;
	}

}
