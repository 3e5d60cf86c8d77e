/*
 * Keeps one process-wide User holding the signed-in person's profile and session values as plain
 * strings. getInstance creates it lazily on first call, update copies selected keys from a map
 * into it, and resetUser drops the shared reference so that the next getInstance builds a blank
 * one. Connection state is judged from the session id alone.
 */
package se.bradavo.SelvevikCore.customclasses;

import java.util.HashMap;

public class User {
    /**
     * Shared instance. It is null until the first getInstance call, and null again after
     * resetUser.
     */
    private static User instance = null;

    /**
     * Every field starts null; only the setters and update change them.
     */
    private String  sessionId,
                    address,
                    city,
                    email,
                    name,
                    phone,
                    region,
                    subarea,
                    zipcode,
                    munic,
                    token;

    /**
     * Returns the same object on every call until resetUser; after a reset, the next call creates
     * a new User whose fields are all null.
     */
    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public void setName(String _name) {
        name = _name;
    }
    public String getName() {
        return name;
    }

    public void setSessionId(String _sessionId) {
        sessionId = _sessionId;
    }
    public String getSessionId() {
        return sessionId;
    }

    public String getAddress() {
        return address;
    }
    public void setAddress(String _address) {
        address = _address;
    }

    public String getCity() {
        return city;
    }
    public void setCity(String _city) {
        city = _city;
    }

    public String getEmail() {
        return email;
    }
    public void setEmail(String _email) {
        email = _email;
    }

    public String getPhone() {
        return phone;
    }
    public void setPhone(String _phone) {
        phone = _phone;
    }

    public String getRegion() {
        return region;
    }
    public void setRegion(String _region) {
        region = _region;
    }

    public String getSubarea() {
        return subarea;
    }
    public void setSubarea(String _subarea) {
        subarea = _subarea;
    }

    public String getZipcode() {
        return zipcode;
    }
    public void setZipcode(String _zipcode) {
        zipcode = _zipcode;
    }

    public String getMunic() {
        return munic;
    }
    public void setMunic(String _munic) {
        munic = _munic;
    }

    public String getToken() {
        return token;
    }
    public void setToken(String _token) {
        token = _token;
    }

    /**
     * Clears only the static reference. This object keeps its values, so code that still holds it
     * sees the old data, while getInstance hands out a fresh User.
     */
    public void resetUser() {
        instance = null;
    }

    /**
     * True only for a non-null, non-empty session id: null or "" gives false, and "abc" gives
     * true. No other field is checked.
     */
    public boolean isUserConnected() {
        if(sessionId!=null && !sessionId.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * sessionId and token are left out of the text.
     */
    @Override
    public String toString() {
        return "name: " + name +
                " email: " + email +
                " city: " + city +
                " address: " + address +
                " zipcode: " + zipcode +
                " region: " + region +
                " subarea: " + subarea +
                " phone: " + phone +
                " munic: " + munic;
    }

    /**
     * Changes only the fields whose key is present in the map. A key mapped to null sets that
     * field to null, and an absent key leaves the field as it is. A null map throws
     * NullPointerException on the first containsKey.
     */
    public void update(HashMap<String, Object> _parameterValues)    {

        if(_parameterValues.containsKey("city"))    {
            setCity((String) _parameterValues.get("city"));
        }
        if(_parameterValues.containsKey("address"))    {
            setAddress((String) _parameterValues.get("address"));
        }
        if(_parameterValues.containsKey("email"))    {
            setEmail((String) _parameterValues.get("email"));
        }
        if(_parameterValues.containsKey("name"))    {
            setName((String) _parameterValues.get("name"));
        }
        if(_parameterValues.containsKey("phone"))    {
            setPhone((String) _parameterValues.get("phone"));
        }
        if(_parameterValues.containsKey("region"))    {
            // region, subarea and munic go through String.valueOf, so numeric values are accepted
            // (11 becomes "11") and null stays null. The other keys are cast and must hold a String or null, otherwise
            // a ClassCastException is thrown.
            setRegion(_parameterValues.get("region") == null ? null : String.valueOf(_parameterValues.get("region")));
        }
        if(_parameterValues.containsKey("subarea"))    {
            setSubarea(_parameterValues.get("subarea") == null ? null : String.valueOf(_parameterValues.get("subarea")));
        }
        if(_parameterValues.containsKey("zipcode"))    {
            setZipcode((String) _parameterValues.get("zipcode"));
        }
        if(_parameterValues.containsKey("munic"))    {
            setMunic(_parameterValues.get("munic") == null ? null : String.valueOf(_parameterValues.get("munic")));
        }
        if(_parameterValues.containsKey("token"))    {
            setToken((String) _parameterValues.get("token"));
        }
    }

}
