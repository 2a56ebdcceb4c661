package com.syvaria.padelmode.objects;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The logged-in user, from the server's user JSON; a missing key leaves its field empty.
 */
public class ACUserProfile implements Serializable {

    public String id;
    public String token;
    public String firstName;
    public String lastName;
    public String email;
    public String mobile;

    public ACUserProfile(JSONObject o) {
        id = o.optString("id", null);
        token = o.optString("token", null);
        firstName = o.optString("first_name", "");
        lastName = o.optString("last_name", "");
        email = o.optString("email", "");
        // A JSON null would come back from optString as the text "null", so isNull maps it to "".
        // isNull is also true for a missing key.
        mobile = o.isNull("mobile") ? "" : o.optString("mobile", "");
    }
}
