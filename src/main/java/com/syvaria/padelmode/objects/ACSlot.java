package com.syvaria.padelmode.objects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ACSlot implements Serializable {

    public String day;
    public String start;
    public String end;
    public boolean locked;
    public int forwardSlots = 0;
    public boolean notEnoughForwardSlots = false;

    public String json;

    public ACSlot () {

    }

    /**
     * The JSON key is "date", stored in day. A parse error leaves later fields at their defaults;
     * json keeps the raw JSON text.
     */
    public ACSlot (JSONObject o) {

        try {
            json = o.toString();
            if (o.has("date"))
                day = o.getString("date");
            if (o.has("start"))
                start = o.getString("start");
            if (o.has("end"))
                end = o.getString("end");
            if (o.has("locked"))
                locked = o.getBoolean("locked");
        } catch (JSONException e) {
        }

    }

}
