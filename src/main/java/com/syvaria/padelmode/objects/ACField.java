/*
 * Holds one court's details parsed from a JSON object, plus its photos and bookable slots, and
 * trims that slot list in place. The JSON constructor sets only fields whose keys are present,
 * builds nested ACPhoto and ACSlot lists, and keeps the raw text in json. cleanSlots and
 * cleanFutureSlots then prune and lock the slots for one day.
 */
package com.syvaria.padelmode.objects;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACField implements Serializable {

    public int id;
    public String clubName;
    public String description;
    public String name;
    public String price;
    public String extras;
    public String surface;
    public String pricingSystemVersion;
    public float rating = 0f;
    public int maxSlots = 0;
    public int ratingCount = 0;
    public String closingTime;
    public String openingTime;
    public String address;
    public boolean lighting;
    public boolean roof;
    public boolean favorite;
    public double lat;
    public double lon;
    public ArrayList<ACPhoto> photos = new ArrayList<>();
    public ArrayList<ACSlot> slots = new ArrayList<>();
    public double smart;
    public double amount;
    public int bookingLength;
    public int bookingCalendarLength;
    public int maxBookingLength;

    /**
     * Raw JSON text of the source object. It is set before any field is read, so it is kept even
     * when parsing stops early.
     */
    public String json = null;


    public ACField () {

    }

    public ACField (JSONObject o) {

        // A JSONException, such as a key holding a value of the wrong type, ends parsing at that
        // point and leaves every later field at its default.
        try {
            json = o.toString();
            if (o.has("id"))
                id = o.getInt("id");
            if (o.has("club_name"))
                clubName = o.getString("club_name");
            if (o.has("description"))
                description = o.getString("description");
            if (o.has("name"))
                name = o.getString("name");
            if (o.has("price"))
                price = o.getString("price");
            if (o.has("pricing_extras"))
                extras = o.getString("pricing_extras");
            if (o.has("pricing_system_version"))
                pricingSystemVersion = o.getString("pricing_system_version");
            if (o.has("rating")) {
                // A rating given as the text null, in any letter case, becomes 0 instead of being
                // read as a number.
                if(o.getString("rating").equalsIgnoreCase("null"))
                    rating = 0;
                else
                    rating = (float) o.getDouble("rating");
            }
            if (o.has("rating_count"))
                ratingCount = o.getInt("rating_count");
            if (o.has("surface"))
                surface = o.getString("surface");
            if (o.has("closing_hour"))
                closingTime = o.getString("closing_hour");
            if (o.has("opening_hour"))
                openingTime = o.getString("opening_hour");
            if (o.has("address"))
                address = o.getString("address");
            // Flags arrive as integers, and any positive value means true.
            if (o.has("lighting"))
                lighting = o.getInt("lighting") > 0;
            if (o.has("roof"))
                roof = o.getInt("roof") > 0;
            if (o.has("favorited"))
                favorite = o.getInt("favorited") > 0;
            if (o.has("lat"))
                lat = o.getDouble("lat");
            if (o.has("lng"))
                lon = o.getDouble("lng");
            if (o.has("smart"))
                smart = o.getDouble("smart");
            if (o.has("amount"))
                amount = o.getDouble("amount");
            if (o.has("booking_length"))
                bookingLength = o.getInt("booking_length");
            if (o.has("booking_calendar_length"))
                bookingCalendarLength = o.getInt("booking_calendar_length");
            if (o.has("booking_maxlength"))
                maxBookingLength = o.getInt("booking_maxlength");
            // Counts the booking lengths that fit, stepping by the calendar length: bookingLength
            // 60, maxBookingLength 120 and bookingCalendarLength 30 give (120 - 60) / 30 + 1 = 3.
            // Integer division drops any remainder.
            if (o.has("booking_length") && o.has("booking_maxlength")) {
                maxSlots = (maxBookingLength - bookingLength) / bookingCalendarLength + 1;
            }
            if (o.has("photos")) {
                JSONArray pArray = o.getJSONArray("photos");
                for (int i=0;i<pArray.length();i++) {
                    JSONObject jPhoto = pArray.getJSONObject(i);
                    ACPhoto photo = new ACPhoto(jPhoto);
                    photos.add(photo);
                }
            }
            if (o.has("slots")) {
                JSONArray pArray = o.getJSONArray("slots");
                for (int i=0;i<pArray.length();i++) {
                    JSONObject jSlot = pArray.getJSONObject(i);
                    ACSlot slot = new ACSlot(jSlot);
                    slots.add(slot);
                }
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Removes slots whose day and start fall before the opening time on the given day. Each
     * remaining unlocked slot is locked and flagged when fewer unlocked slots directly follow it
     * than a booking needs. If day plus openingTime cannot be parsed, the list is left unchanged.
     */
    public void cleanSlots (String day) {

        try {

            Date dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(day + " " + openingTime);
            Timestamp today = new Timestamp(dt.getTime());
            // Extra consecutive slots a booking occupies after its first: bookingLength 90 and
            // bookingCalendarLength 30 give 90 / 30 - 1 = 2.
            int futureSlotsNeeded = (bookingLength / bookingCalendarLength) - 1;

            for (int i = 0; i < slots.size(); i++) {

                boolean add = true;
                try {
                    // The start must include milliseconds to match this pattern. A slot that fails
                    // to parse is kept and still checked for forward slots.
                    dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(slots.get(i).day + " " + slots.get(i).start);
                    Timestamp slot = new Timestamp(dt.getTime());
                    if (slot.before(today)) {
                        try {
                            slots.remove(i);
                            // Steps back so that the element shifted into index i is examined
                            // next.
                            i--;
                        } catch (Exception e) {
                        }
                        add = false;
                    }
                } catch (Exception e) {

                }

                // If it's still included ...
                if (add) {
                    // Check if it's locked
                    if (!slots.get(i).locked) {
                        // Count the consecutive unlocked slots after this one
                        slots.get(i).forwardSlots = 0;
                        // Later slots are not yet processed, so only their locked flags from the
                        // data end this count.
                        for (int x = i + 1; x < slots.size(); x++) {
                            if (!slots.get(x).locked)
                                slots.get(i).forwardSlots++;
                            else
                                break;
                        }
                        // Slots near the end of the list have few successors, so they can be
                        // locked this way even when the data left them unlocked.
                        if (slots.get(i).forwardSlots < futureSlotsNeeded) {
                            slots.get(i).locked = true;
                            slots.get(i).notEnoughForwardSlots = true;
                        }
                    }
                }
            }

        } catch (Exception e) {

        }

    }

    public void cleanFutureSlots (String day) {

        // Keeps only slots whose day equals the given day. Walking from the end means a removal
        // never skips an element.
        for (int i=slots.size() - 1; i>=0;i--) {
            if (!slots.get(i).day.equals(day)) {
                slots.remove(i);
            }
        }

    }

}
