package com.syvaria.padelmode.support;

import android.util.Patterns;

import com.syvaria.padelmode.objects.ACPrice;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide values: the server's addresses, the session and the lists loaded at the start
 * ("clubs", "sports", "news", "user_profile", ...).
 */
public class Globals {

    public static final String PREFS_NAME = "PadelModePrefs";
    public static final String APP_ID = "padelmode";

    /** Settings: the booking server's API base and the base of the club cover photos. */
    public static String API_URL = "https://booking.example/api/";
    public static String COVER_PHOTO_URL = "https://booking.example/uploads/";

    /**
     * These stay null until set and last only as long as the process.
     */
    public static String sessionString = null;
    public static String csrfToken = null;
    public static String userID = null;

    /** Price options of each court (pricing system "1"), by court id. */
    public static HashMap<Integer, ArrayList<ACPrice>> courtPricing = new HashMap<Integer, ArrayList<ACPrice>>();

    /**
     * Keys are free text and each reader casts the value itself: "user_profile" holds an
     * ACUserProfile, the lists a JSONArray.
     */
    private static HashMap<String, Object> values = new HashMap<String, Object>();

    public static String api(String path) {
        // API_URL ends with "/", so paths go without a leading one: "booking" gives API_URL +
        // "booking".
        return API_URL + path;
    }

    public static Object get(String key) {
        return values.get(key);
    }

    public static void put(String key, Object value) {
        values.put(key, value);
    }

    /** The club names, in the order of the "clubs" list. */
    public static ArrayList<String> getClubs() {
        ArrayList<String> names = new ArrayList<String>();
        for (JSONObject club : getArrayList("clubs")) {
            names.add(getStringFromObject(club, "name"));
        }
        return names;
    }

    public static ArrayList<JSONObject> getSportArrayList() {
        return getArrayList("sports");
    }

    public static ArrayList<JSONObject> getArrayList(String key) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        // A missing key gives an empty list. A value that isn't a JSONArray throws
        // ClassCastException.
        JSONArray array = (JSONArray) get(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                // Entries that aren't JSON objects are skipped.
                list.add(array.getJSONObject(i));
            } catch (JSONException e) {
            }
        }
        return list;
    }

    /** The value as text, or "" when the key is missing. */
    public static String getStringFromObject(JSONObject object, String key) {
        return object.optString(key, "");
    }

    public static boolean isValidEmail(String email) {
        // null gives false rather than throwing.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
