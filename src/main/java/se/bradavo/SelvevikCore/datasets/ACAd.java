/*
 * Builds a full ad from a JSON object, on top of what ACListAd reads from the same object, and
 * keeps the values for later use through getters and setters. Plain strings are read with
 * optString, so a missing key leaves "" in region, name, phone and similar fields. regionId,
 * language, price_prefix and price_suffix are set only when their key exists and stay null
 * otherwise. JSON arrays fill the item, parameter, extra parameter and image lists, which start
 * empty, and a parameter whose id is use_whatsapp becomes a flag instead of a list entry.
 */
package se.bradavo.SelvevikCore.datasets;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import se.bradavo.SelvevikCore.parameters.ACAdParameter;

public class ACAd extends ACListAd implements Serializable {
    private static final long serialVersionUID = 1L;
    protected String body,
                    region,
                    area,
                    name,
                    oldPrice,
                    phone,
                    subarea,
                    zipcode,
                    regionId,
                    language/*Which language code follows the ad*/;

    /**
     * The lists start empty, so the getters return an empty list, not null, when the JSON lacks
     * the array or is null. The setters replace the list object itself.
     */
    protected ArrayList<ACAdItem> items = new ArrayList<ACAdItem>();
    protected ArrayList<ACAdParameter> parameters = new ArrayList<ACAdParameter>();
    protected ArrayList<ACAdParameter> extraParameters = new ArrayList<ACAdParameter>();
    protected ArrayList<String> images = new ArrayList<String>();
    protected ArrayList<String> imagesLarge = new ArrayList<String>();

    protected boolean hideAddress;

    protected String price_prefix = null;
    protected String price_suffix = null;

    /**
     * Stays 0 unless price_lowered holds a number.
     */
    protected int priceLowered = 0 ;

    public ACAd() {

    }

    /**
     * A null json is handed to ACListAd and then skips all parsing here. The fields keep their
     * initial values: empty lists, false, 0, and null strings apart from headerDate.
     */
    public ACAd(JSONObject json) {

        super(json);

        if(json != null) {
            region = json.optString("region");
            area = json.optString("area");
            name = json.optString("name");
            oldPrice = json.optString("old_price");
            phone = json.optString("phone");
            subarea = json.optString("subarea");
            zipcode = json.optString("zipcode");
            if(json.has("region_id"))
                regionId = json.optString("region_id");
            if(json.has("lang"))
                language = json.optString("lang");

            if(json.has("price_suffix"))
                price_suffix = json.optString("price_suffix");
            if(json.has("price_prefix"))
                price_prefix = json.optString("price_prefix");

            setupBody(json);


            // compareTo("1") == 0 holds only when the text equals "1" exactly; "true", "01" or a
            // missing key all give false.
            if(json.optString("hide_address").compareTo("1") == 0)
                hideAddress = true;
            else
                hideAddress = false;

            // A present, non-empty ad_id overwrites listId inherited from ACListAd.
            // Integer.valueOf throws NumberFormatException on text such as "12a", so such JSON
            // makes the constructor fail.
            if(!json.optString("ad_id").equals(""))
                listId = Integer.valueOf(json.optString("ad_id"));

            // Follows the same rule as ad_id: "" leaves priceLowered at 0, "15" stores 15, and
            // non-numeric text throws NumberFormatException.
            if(!json.optString("price_lowered").equals(""))
                setPriceLowered(Integer.valueOf(json.optString("price_lowered")));

            JSONArray json_items = json.optJSONArray("items");

            if(json_items != null)
             for(int i = 0; i < json_items.length(); i++) {
             items.add(new ACAdItem(json_items.optJSONObject(i)));
             }

            JSONArray json_parameters = json.optJSONArray("parameters");

            if(json_parameters != null)
                for(int i = 0; i < json_parameters.length(); i++) {
                    // "use_whatsapp" matches in any letter case, for example "Use_WhatsApp". Such
                    // an entry only turns mUseWhatsApp on and is not added to parameters here.
                    ACAdParameter oneParameter = new ACAdParameter(json_parameters.optJSONObject(i));
                    if(oneParameter.getId().equalsIgnoreCase("use_whatsapp")) {
                        mUseWhatsApp = true;
                    }
                    else {
                        parameters.add(new ACAdParameter(json_parameters.optJSONObject(i)));
                    }
                }

            JSONArray json_extra_parameters = json.optJSONArray("extra_parameters");

            if(json_extra_parameters != null)
                for(int i = 0; i < json_extra_parameters.length(); i++) {
                    extraParameters.add(new ACAdParameter(json_extra_parameters.optJSONObject(i)));
                }

            // images and images_large are filled independently of each other, so their lengths can
            // differ.
            JSONArray json_images = json.optJSONArray("images");
            if(json_images != null) {
                for(int i = 0; i < json_images.length(); i++) {
                    images.add(json_images.optString(i));
                }
            }

            JSONArray json_images_large = json.optJSONArray("images_large");
            if(json_images_large != null) {
                for(int i = 0; i < json_images_large.length(); i++) {
                    imagesLarge.add(json_images_large.optString(i));
                }
            }

            // headerDate keeps its "" initial value when date is absent.
            if(json.has("date"))
                headerDate = json.optString("date");
        }
    }

    private void setupBody(JSONObject json) {

        body = json.optString("body");
    }

    public void setBody(String body) {
        this.body = body;
    }
    public String getBody() {
        return body;
    }

    public void setItems(ArrayList<ACAdItem> items) {
        this.items = items;
    }
    public ArrayList<ACAdItem> getItems() {
        return items;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
    public String getPhone() {
        return phone;
    }

    public void setOldPrice(String oldPrice) {
        this.oldPrice = oldPrice;
    }
    public String getOldPrice() {
        return oldPrice;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }

    public void setRegion(String region) {
        this.region = region;
    }
    public String getRegion() {
        return region;
    }

    public void setArea(String area) {
        this.area = area;
    }
    public String getArea() {
        return area;
    }

    public boolean shouldHideAddress() {
        return hideAddress;
    }

    public void setSubarea(String subarea) {
        this.subarea = subarea;
    }
    public String getSubarea() {
        return subarea;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }
    public String getZipcode() {
        return zipcode;
    }

    public void setParameters(ArrayList<ACAdParameter> parameters) {
        this.parameters = parameters;
    }
    public ArrayList<ACAdParameter> getParameters() {
        return parameters;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }
    public ArrayList<String> getImages() {
        return images;
    }

    public void setImagesLarge(ArrayList<String> imagesLarge) {
        this.imagesLarge = imagesLarge;
    }

    public ArrayList<String> getImagesLarge() {
        return imagesLarge;
    }
    public void setExtraParameters(ArrayList<ACAdParameter> extraParameters) {
        this.extraParameters = extraParameters;
    }
    public ArrayList<ACAdParameter> getExtraParameters() {
        return extraParameters;
    }
    public void setPriceLowered(int priceLowered) {
        this.priceLowered = priceLowered;
    }
    public int getPriceLowered() {
        return priceLowered;
    }
    public void setPriceSuffix(String _price_suffix) {
        this.price_suffix = _price_suffix ;
    }
    /**
     * Overrides the inherited getter, so callers holding this ad as an ACListAd get the suffix
     * parsed here.
     */
    @Override
    public String getPriceSuffix() {
        return price_suffix ;
    }
    public void setPricePrefix(String price_prefix) {
        this.price_prefix = price_prefix;
    }
    @Override
    public String getPricePrefix() {
        return price_prefix ;
    }
    public void setRegionId(String region_id) {
        this.regionId = region_id ;
    }
    public String getRegionId() {
        return regionId ;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
    public String getLanguage() {
        return language ;
    }
    /**
     * Field initializers run before the constructor body, even though this one is declared at the
     * end of the class, so the value set by the use_whatsapp loop is kept. Without a matching
     * parameter it remains false.
     */
    private boolean mUseWhatsApp = false;
    public boolean getUseWhatsApp() { return mUseWhatsApp; };

    /**
     * Starts as "" rather than null, so callers get "" when the JSON has no date or is null.
     */
    private String headerDate = "";
    public String getHeaderDate() { return headerDate; }

}
