/*
 * Builds the booking form for a court and slot passed as serializable extras, prices it, and posts
 * the booking. Durations come from the court's booking steps and the free slots after the chosen
 * one. The options spinner holds the court's price options from Globals.courtPricing, or, for
 * other pricing systems, a "no tier" entry and then the tiers from the court's extras JSON, plus a
 * checkbox per complement. Every spinner or checkbox change reruns updateTotal. book posts the
 * chosen values and, on status "success", opens BookingFinishedActivity with the same figures and
 * closes this screen.
 */
package com.syvaria.padelmode.v1;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.objects.ACField;
import com.syvaria.padelmode.objects.ACPrice;
import com.syvaria.padelmode.objects.ACSlot;
import com.syvaria.padelmode.support.ACBaseActivity;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.HttpWrapper;
import com.syvaria.padelmode.support.PostRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Books one slot of a court: duration, price option (pricing system "1") or tier and complements
 * (other systems), the total, then POST booking and BookingFinishedActivity.
 */
public class FieldActivity extends ACBaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    ACField field = null;
    ACSlot slot = null;
    /**
     * Minutes behind each duration spinner entry, at the same index.
     */
    ArrayList<Integer> durations = new ArrayList<Integer>();
    /**
     * Used by pricing system "1" only; index i matches options spinner position i.
     */
    ArrayList<ACPrice> prices = new ArrayList<ACPrice>();
    /**
     * Tier i sits at options spinner position i + 1, after the "no tier" entry.
     */
    JSONArray tiers = new JSONArray();
    JSONArray complements = new JSONArray();
    /**
     * One box per complement in the same order, so index i of each refers to the same complement.
     */
    ArrayList<CheckBox> complementBoxes = new ArrayList<CheckBox>();
    /**
     * Written by updateTotal: the base is the per-step price times steps, the extra is the checked
     * complements' sum.
     */
    float basePrice = 0;
    float extraPrice = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_field);

        Bundle extras = getIntent().getExtras();
        // Both objects are needed before any view is filled, so the screen closes at once without
        // them.
        if (extras == null || !extras.containsKey("field") || !extras.containsKey("slot")) {
            Log.e("[FIELD - ERROR]", "Insufficient params!");
            finish();
            return;
        }
        field = (ACField) extras.getSerializable("field");
        slot = (ACSlot) extras.getSerializable("slot");

        getTextView(R.id.field_venue_name).setText(field.clubName);
        getTextView(R.id.field_name).setText(field.name);
        getTextView(R.id.field_date).setText(slot.day);
        getTextView(R.id.field_time).setText(slot.start);

        // Each duration needs duration / step slots, the chosen one and the free ones after it.
        ArrayList<String> durationLabels = new ArrayList<String>();
        // The step > 0 test keeps a zero step from looping forever and dividing by zero. E.g.
        // bookingLength 60, step 30, max 120, forwardSlots 2: 60 needs 1 more slot and 90 needs 2,
        // so both are kept; 120 needs 3 and ends the loop.
        for (int d = field.bookingLength; field.bookingCalendarLength > 0 && d <= field.maxBookingLength; d += field.bookingCalendarLength) {
            if (d / field.bookingCalendarLength - 1 > slot.forwardSlots) {
                break;
            }
            durations.add(d);
            durationLabels.add(d + " min");
        }

        ArrayList<String> optionLabels = new ArrayList<String>();
        // A string comparison, so a null version takes the tier branch.
        if ("1".equals(field.pricingSystemVersion)) {
            // Without an entry for this court, prices stays empty and the options spinner has
            // nothing to pick.
            if (Globals.courtPricing.containsKey(field.id)) {
                prices = Globals.courtPricing.get(field.id);
            }
            for (ACPrice price : prices) {
                optionLabels.add(price.options + " - " + price.price + "€");
            }
        } else {
            // Position 0 means no tier, which tier() maps to null so the court's own price
            // applies.
            optionLabels.add(getResources().getString(R.string.field_no_tier));
            try {
                // A parse failure, or a NullPointerException, leaves tiers and complements empty,
                // so only "no tier" is offered.
                JSONObject pricingExtras = new JSONObject(field.extras);
                if (pricingExtras.has("tiers")) {
                    tiers = pricingExtras.getJSONArray("tiers");
                }
                if (pricingExtras.has("complements")) {
                    complements = pricingExtras.getJSONArray("complements");
                }
            } catch (JSONException | NullPointerException e) {
                log("No pricing extras: " + field.extras);
            }
            for (int i = 0; i < tiers.length(); i++) {
                JSONObject tier = tiers.optJSONObject(i);
                // E.g. name "A" with price "10" gives the label "A - 10€".
                optionLabels.add(tier.optString("name") + " - " + tier.optString("price") + "€");
            }
            for (int i = 0; i < complements.length(); i++) {
                JSONObject complement = complements.optJSONObject(i);
                CheckBox box = new CheckBox(this);
                box.setText(complement.optString("name") + " + " + complement.optString("price") + "€");
                // Each toggle recomputes the total through onCheckedChanged.
                box.setOnCheckedChangeListener(this);
                complementBoxes.add(box);
                getLinearLayout(R.id.field_complements).addView(box);
            }
        }

        setupSpinner(R.id.field_duration, durationLabels);
        setupSpinner(R.id.field_options, optionLabels);
        findViewById(R.id.menu_back).setOnClickListener(this);
        getButtonView(R.id.field_book).setOnClickListener(this);
        // Shows a total before the user changes anything.
        updateTotal();
    }

    void setupSpinner(int id, ArrayList<String> labels) {
        Spinner spinner = findViewById(id);
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setOnItemSelectedListener(this);
    }

    int selected(int id) {
        // Returns -1 (INVALID_POSITION) when nothing is selected, e.g. on an empty spinner.
        return ((Spinner) findViewById(id)).getSelectedItemPosition();
    }

    int duration() {
        // Gives 0 minutes when no duration fits, which makes steps and base price 0; a -1 position
        // falls back to the first entry.
        return durations.isEmpty() ? 0 : durations.get(Math.max(selected(R.id.field_duration), 0));
    }

    /** The chosen tier, or null when "no tier" is chosen or the court has none. */
    JSONObject tier() {
        int position = selected(R.id.field_options);
        // Shifts by one to skip "no tier": position 2 gives tiers[1].
        return position > 0 ? tiers.optJSONObject(position - 1) : null;
    }

    JSONArray chosenComplements() {
        // Keeps the complements' order; e.g. boxes 0 and 2 checked give [complement 0, complement
        // 2].
        JSONArray chosen = new JSONArray();
        for (int i = 0; i < complementBoxes.size(); i++) {
            if (complementBoxes.get(i).isChecked()) {
                chosen.put(complements.optJSONObject(i));
            }
        }
        return chosen;
    }

    /** The chosen price option (pricing system "1"), or null when the court has none. */
    ACPrice price() {
        int position = selected(R.id.field_options);
        // The bounds check turns -1 or an out-of-range position into null, so updateTotal falls
        // back to field.price.
        return position >= 0 && position < prices.size() ? prices.get(position) : null;
    }

    String options() {
        // Empty when no option is chosen, so "options" is then sent as "".
        return price() != null ? price().options : "";
    }

    float updateTotal() {
        // Integer division; e.g. 90 minutes in 30-minute steps is 3 steps, and a zero step gives 0
        // steps.
        int steps = field.bookingCalendarLength > 0 ? duration() / field.bookingCalendarLength : 0;
        extraPrice = 0;
        if ("1".equals(field.pricingSystemVersion)) {
            // Price per step is the chosen option's price, else field.price parsed as a float.
            basePrice = (price() != null ? price().price : Float.parseFloat(field.price)) * steps;
        } else {
            JSONObject tier = tier();
            basePrice = (float) (tier != null ? tier.optDouble("price") : Double.parseDouble(field.price)) * steps;
            JSONArray chosen = chosenComplements();
            for (int i = 0; i < chosen.length(); i++) {
                // Complements are added once, not per step.
                extraPrice += (float) chosen.optJSONObject(i).optDouble("price");
            }
        }
        // E.g. 3 steps at 10 give base 30; complements at 5 and 2.5 give extra 7.5; total 37.5.
        float total = basePrice + extraPrice;
        getTextView(R.id.field_total_price).setText("Total: " + total + "€");
        return total;
    }

    String endTime() {
        String[] parts = slot.start.split(":");
        // The start must be "HH:MM"; e.g. "18:30" plus 90 minutes is 1110 + 90 = 1200, formatted
        // as "20:00".
        int minutes = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]) + duration();
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any change to either spinner, duration or option, recomputes the total.
        updateTotal();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        updateTotal();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menu_back) {
            finish();
        } else if (v.getId() == R.id.field_book) {
            book();
        }
    }

    void book() {
        // Total, end, tier and complements are fixed at tap time, and the reply handler uses these
        // final copies.
        final float total = updateTotal();
        final String end = endTime();
        final JSONObject tier = tier();
        final JSONArray chosen = chosenComplements();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("court", "" + field.id);
        params.put("date", slot.day);
        params.put("start_time", slot.start);
        params.put("end_time", end);
        // Sent as the float's text, e.g. "37.5".
        params.put("price", "" + total);
        if ("1".equals(field.pricingSystemVersion)) {
            // Pricing system "1" always sends options (possibly ""); other systems send the tier
            // id only when a tier is chosen.
            params.put("options", options());
        } else if (tier != null) {
            params.put("tier", tier.optString("id"));
        }
        // Always sent, as "[]" when no box is checked.
        params.put("complements", chosen.toString());

        showLoading(R.string.loading_title, R.string.loading);
        HttpWrapper.post(Globals.api("booking"), params, new PostRequest.PostRequestDelegateImp() {
            @Override
            public void onSuccess(String output, String tag) {
                hideLoading();
                try {
                    JSONObject json = new JSONObject(output);
                    // Anything but status "success" counts as a refusal; the server's "error" text
                    // is shown when present, else a generic message.
                    if (!json.optString("status").equals("success")) {
                        showError(json.optString("error", getResources().getString(R.string.field_prebooking_error)));
                        return;
                    }
                    Intent intent = new Intent(self, BookingFinishedActivity.class);
                    // The JSON forms of field and slot are passed, not the Serializable objects.
                    intent.putExtra("field", field.json);
                    intent.putExtra("slot", slot.json);
                    intent.putExtra("start", slot.start);
                    intent.putExtra("end", end);
                    intent.putExtra("price", total);
                    intent.putExtra("base_price", basePrice);
                    intent.putExtra("extra_price", extraPrice);
                    // Sent as a float, e.g. 90.0 for 90 minutes.
                    intent.putExtra("duration", (float) duration());
                    intent.putExtra("options", options());
                    intent.putExtra("complements", chosen.toString());
                    if (tier != null) {
                        intent.putExtra("tier", tier.toString());
                    }
                    startActivity(intent);
                    // Finishing after the start means back from the confirmation skips this form.
                    finish();
                } catch (JSONException e) {
                    showError(getResources().getString(R.string.field_prebooking_error));
                }
            }

            @Override
            public void onFailure(String error, String tag) {
                hideLoading();
                // Transport failures show the same generic message as a refusal.
                showError(getResources().getString(R.string.field_prebooking_error));
            }
        });
    }
}
