/*
 * Holds one ad from a listing as a serializable value object, filled either field by field through
 * the setters or in one pass from a JSON object by the second constructor. The JSON constructor
 * copies flat keys into fields and reads a registration date from a nested parameters object. The
 * other members are plain accessors over that shared state. The parameter list is not filled by
 * the JSON constructor, so callers that need it must set it.
 */
package se.bradavo.SelvevikCore.datasets;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

import se.bradavo.SelvevikCore.parameters.ACAdParameter;

public class ACListAd implements Serializable {
    private static final long serialVersionUID = 1L;
	protected String logoUrl;
    protected String mplus;
    protected int listId;
    protected String listTime;
    protected String date;
    protected String price;
    protected String subject;
    protected String companyAd;
    protected String thumb;
    protected String thumbLarge;
    protected String priceRedArrow;
    protected String regDate;
    protected boolean unread;
    /**
     * Starts as an empty list, so getListAdParameters returns a non-null list until
     * setListAdParameters replaces it.
     */
    protected ArrayList<ACAdParameter> listAdParameters = new ArrayList<ACAdParameter>();
    protected String categoryName;
	protected String categoryId;
    protected String regionName;
    protected String type;
    /**
     * pricePrefix and priceSuffix stay null unless their keys are present in the JSON.
     */
    protected String pricePrefix;
    protected String priceSuffix;

    public ACListAd(){

    }

    /**
     * A null argument leaves every field at its default: null strings, 0 for listId and false for
     * unread. With org.json, optString gives an empty string for a missing key, so most string
     * fields end up empty rather than null.
     */
    public ACListAd(JSONObject json){
        if(json != null) {
            logoUrl = json.optString("logo");
            mplus = json.optString("mplus");
            // optInt gives 0 when list_id is absent or not numeric.
            listId = json.optInt("list_id");
            listTime = json.optString("list_time");
            date = json.optString("date");
            price = json.optString("price");
            subject = json.optString("subject");
            companyAd = json.optString("company_ad");
            thumb = json.optString("thumb");
            thumbLarge = json.optString("thumb");
            priceRedArrow = json.optString("price_lowered");
            // The has() check keeps an absent prefix null instead of the empty string optString
            // would return, so callers can tell a missing value from a blank one.
            if(json.has("price_prefix")) {
                pricePrefix = json.optString("price_prefix");
            }
            if(json.has("price_suffix")) {
                priceSuffix = json.optString("price_suffix");
            }
            categoryName = json.optString("category");
            categoryId = json.optString("category_code");
            type = json.optString("type");
            regionName = json.optString("region_name");

            // optJSONObject returns null when the key is missing or does not hold an object, and
            // regDate then stays null.
            JSONObject paramsJson = json.optJSONObject("parameters");

            if(paramsJson != null) {
                for(int i = 0; i < paramsJson.length(); i++){
                    // regDate is set only when the nested object has a regdate key; otherwise it
                    // keeps its earlier value.
                    if(paramsJson.has("regdate")) {
                        regDate = paramsJson.optString("regdate");
                    }
                }
            }
        }
    }
	
	public void setLogoUrl(String url) {
        logoUrl = url;
    }

    public String getLogoUrl(){
        return logoUrl;
    }

    public void setMplus(String mplus){
        this.mplus = mplus;
    }

    public String getMplus(){
        return mplus;
    }

    public void setListId(int id) {
        listId = id;
    }

    public int getListId(){
        return listId;
    }

    public void setListTime(String time) {
        listTime = time;
    }

    public String getListTime(){
        return listTime;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate(){
        return date;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrice(){
        return price;
    }

    public String getPricePrefix() {
        return pricePrefix;
    }

    public String getPriceSuffix() {
        return priceSuffix;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject(){
        return subject;
    }

    public void setCompanyAd(String companyAd) {
        this.companyAd = companyAd;
    }

    public String getCompanyAd(){
        return companyAd;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getThumb(){
        return thumb;
    }

    public void setThumbLarge(String thumb) {
        this.thumbLarge = thumb;
    }

    public String getThumbLarge(){
        return thumbLarge;
    }

    public void setPriceRedArrow(String priceRedArrow){
        this.priceRedArrow = priceRedArrow;
    }

    public String getPriceRedArrow(){
        return priceRedArrow;
    }

    public void setCategoryName(String category) { categoryName = category; }

    public String getCategoryName(){
        return categoryName;
    }

    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }

    public String getCategoryId(){
        return categoryId;
    }
    public void setType(String type) { this.type = type; }

    public String getType(){
        return type;
    }

    public void setRegionName(String region) { this.regionName = region; }

    public String getRegionName(){
        return regionName;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isUnread() {
        return this.unread;
    }

    public void setRegDate(String date) {
        this.regDate = date;
    }

    public String getRegDate() {
        return this.regDate;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list show
     * up here.
     */
    public void setListAdParameters(ArrayList<ACAdParameter> listAdParams) {
        this.listAdParameters = listAdParams;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<ACAdParameter> getListAdParameters() {
        return this.listAdParameters;
    }
}
