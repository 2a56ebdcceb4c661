/*
 * Holds a photo's title and URL, read from the title and path keys of a JSON object.
 */
package com.syvaria.padelmode.objects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ACPhoto implements Serializable {

    public String title;
    public String url;

    public ACPhoto () {

    }

    public ACPhoto (JSONObject o) {

        try {

            if (o.has("title"))
                this.title = o.getString("title");
            if (o.has("path")) {
                // Spaces in the path are encoded as %20 so the path can be used as a URL.
                this.url = o.getString("path").replace(" ", "%20");
            }
        } catch (JSONException e) {

        }

    }

}
