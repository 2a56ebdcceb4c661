/*
 * Shows the confirmation screen for a completed booking and lets the user share it. onCreate reads
 * the booking from intent extras: field, slot, an optional tier and complements arrive as JSON
 * text, and prices arrive as floats. It then fills the venue texts, photo slider, localized date
 * and time, price breakdown and policies, and wires the sharing buttons. The date and time strings
 * it builds are kept in fields and reused by onClick to compose the Facebook, email, WhatsApp and
 * SMS messages, so onCreate must have filled them before any share button is used. Missing field
 * or slot extras, or a malformed slot date, close the activity.
 */
package com.syvaria.padelmode.v1;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.support.ACBaseActivity;
import com.syvaria.padelmode.support.Globals;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingFinishedActivity extends ACBaseActivity implements View.OnClickListener {

    /**
     * Raw start and end time strings from the extras; end becomes the displayed end time.
     */
    String start = null;
    String end = null;
    JSONObject field = null;
    JSONObject slot = null;
    JSONObject tier = null;
    JSONArray complements = null;
    /**
     * Prices and duration are read with getFloat, which yields 0 when the extra is absent.
     */
    float totalPrice = 0;
    float basePrice = 0;
    float extraPrice = 0;
    float duration = 0;
    /**
     * Text shown as the booking tier under pricing system version 1.
     */
    String options = null;
    String endTime = "";
    /**
     * Built in onCreate from the slot date and times, then reused in every share message.
     */
    String strDate = "";
    String strTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_booking_finished);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Both field and slot are required; without them the else branch below closes the
            // screen.
            if (extras.containsKey("field") && extras.containsKey("slot")) {
                try {
                    start = extras.getString("start");
                    end = extras.getString("end");
                    totalPrice = extras.getFloat("price");
                    basePrice = extras.getFloat("base_price");
                    extraPrice = extras.getFloat("extra_price");
                    duration = extras.getFloat("duration");
                    options = extras.getString("options");

                    // Parsed on every path, so the complements extra must hold JSON array text,
                    // for example [] when there are none.
                    complements = new JSONArray(extras.getString("complements"));

                    // tier is optional and stays null when absent, which later hides the tier
                    // line.
                    if (extras.containsKey("tier")) {
                        tier = new JSONObject(extras.getString("tier"));
                    }

                    field = new JSONObject(extras.getString("field"));
                    slot = new JSONObject(extras.getString("slot"));
                    endTime = end;

                    getTextView(R.id.field_venue_name).setText(Globals.getStringFromObject(field, "club_name"));
                    getTextView(R.id.field_name).setText(Globals.getStringFromObject(field, "name"));

                    // Global navigation buttons
                    getLinearLayout(R.id.booking_done).setOnClickListener(this);
                    // ----------------------------------------------------------------------------------------------------
                    // [BEGIN] Load options
                    // ----------------------------------------------------------------------------------------------------
                    findViewById(R.id.invite_fb).setOnClickListener(this);
                    findViewById(R.id.invite_email).setOnClickListener(this);
                    findViewById(R.id.invite_whatsapp).setOnClickListener(this);
                    findViewById(R.id.invite_sms).setOnClickListener(this);

                    // The slot date is expected as yyyy-MM-dd, so split yields the year, month and
                    // day parts.
                    String[] dateParts = Globals.getStringFromObject(slot, "date").split("-");
                    int day = 1;
                    int month;
                    SimpleDateFormat df;
                    String month_name;
                    SliderLayout slider;

                    // Fewer than three parts means the date cannot be shown, so the screen closes.
                    // The return is needed because finish does not stop onCreate.
                    if (dateParts.length < 3) {
                        Log.e("[FIELD - ERROR]", "Invalid date: " + Globals.getStringFromObject(slot, "date"));
                        finish();
                        return;
                    }

                    // ====================================================================================================
                    // BEGIN -- Fill in slider photos
                    // ====================================================================================================
                    slider = findViewById(R.id.slider);
                    // Auto-cycling is stopped, so the slider does not advance on its own.
                    slider.stopAutoCycle();

                    // getJSONArray throws when the field has no photos array. Control then jumps
                    // to the catch at the end and the later views stay unfilled.
                    JSONArray photos = field.getJSONArray("photos");
                    for (int j = 0; j < photos.length(); j++) {
                        JSONObject photo = photos.getJSONObject(j);

                        DefaultSliderView slideView = new DefaultSliderView(this);

                        // Spaces in photo paths are encoded as %20 so that the path loads as a
                        // URL.
                        slideView.description(Globals.getStringFromObject(photo, "title"))
                                .image(Globals.getStringFromObject(photo, "path").replace(" ", "%20"));

                        slideView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                        slider.addSlider(slideView);
                    }
                    // ====================================================================================================
                    // END -- Fill in slider photos
                    // ====================================================================================================

                    final String[] months = new DateFormatSymbols().getMonths();

                    // getMonths is zero-based and uses the default locale, so a month part of "03"
                    // parses to 3 and selects months[2], the name of the third month.
                    month = Integer.parseInt(dateParts[1]);
                    month_name = months[month - 1];

                    day = 1;
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); if parsing fails, day
                    // falls back to 1.
                    try {
                        df = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar c = Calendar.getInstance();
                        c.setTime(df.parse(Globals.getStringFromObject(slot, "date")));
                        day = c.get(Calendar.DAY_OF_WEEK);
                    } catch (Exception e) {
                        day = 1;
                    }

                    final String[] days = new DateFormatSymbols().getWeekdays();
                    // getWeekdays is indexed by those same Calendar constants and leaves entry 0
                    // empty, so day indexes it directly.
                    String dow = days[day];
                    // Capitalizes the first letter, because some locales return weekday names in
                    // lowercase.
                    dow = dow.substring(0, 1).toUpperCase() + dow.substring(1);

                    // Example: a day part of "07" that falls on a Wednesday in March gives
                    // "Wednesday, 07 de March" in an English locale; the leading zero is kept.
                    strDate = dow + ", " + dateParts[2] + " de " + month_name;
                    // Example: slot start "18:00" with endTime "19:30" gives "18:00", the field_to
                    // string, then "19:30".
                    strTime = Globals.getStringFromObject(slot, "start") + " " + getResources().getString(R.string.field_to) + " " + endTime;

                    Date date = null;
                    String shortDate = "";
                    try {
                        date = new SimpleDateFormat("yyyy-MM-dd").parse(Globals.getStringFromObject(slot, "date"));
                        shortDate = new SimpleDateFormat("EEE", Locale.getDefault()).format(date);

                        shortDate = shortDate.substring(0, 1).toUpperCase() + shortDate.substring(1).toLowerCase() + ".";
                    } catch (ParseException e) {
                    }

                    getTextView(R.id.field_date).setText(strDate);
                    getTextView(R.id.field_time).setText(strTime);

                    // Sets the titles again through getString, which throws when a key is missing
                    // and ends the fill-in through the catch.
                    getTextView(R.id.field_venue_name).setText(field.getString("club_name"));
                    getTextView(R.id.field_name).setText(field.getString("name"));

                    // Version "1" fields show only the options text and hide the extras and the
                    // price breakdown; every other version uses tier and complements.
                    if (field.getString("pricing_system_version").equals("1")) {
                        getTextView(R.id.booking_tier).setText(options);
                        getTextView(R.id.booking_extras).setVisibility(View.GONE);
                        getTextView(R.id.booking_base_price).setVisibility(View.GONE);
                        getTextView(R.id.booking_extra_price).setVisibility(View.GONE);
                    } else {
                        // ---------------------------------------------------------------------------------------------
                        // [BEGIN] Define text views
                        // ---------------------------------------------------------------------------------------------
                        if (tier == null) {
                            getTextView(R.id.booking_tier).setVisibility(View.GONE);
                        } else {
                            getTextView(R.id.booking_tier).setText(tier.getString("name"));
                        }

                        if (complements.length() == 0) {
                            getTextView(R.id.booking_extras).setVisibility(View.GONE);
                            getTextView(R.id.booking_base_price).setVisibility(View.GONE);
                            getTextView(R.id.booking_extra_price).setVisibility(View.GONE);
                        } else {
                            String extrasText = "";

                            // Joins complement names with ", ", so two complements named Balls and
                            // Racket give "Balls, Racket".
                            for (int j = 0; j < complements.length(); j++) {
                                if (j > 0) {
                                    extrasText += ", ";
                                }

                                extrasText += complements.getJSONObject(j).getString("name");
                            }
                            getTextView(R.id.booking_extras).setText(extrasText);
                        }

                        // The details block is hidden only when there is neither a tier nor any
                        // complement.
                        if ((tier == null) && (complements.length() == 0)) {
                            getTextView(R.id.booking_details).setVisibility(View.GONE);
                        }
                        // Float concatenation always prints a decimal part, so basePrice 10 shows
                        // "10.0€" and 12.5 shows "12.5€". These texts are set even when their
                        // views were hidden above.
                        getTextView(R.id.booking_base_price).setText("Preço campo: " + basePrice + "€");
                        getTextView(R.id.booking_extra_price).setText("Preço complementos: " + extraPrice + "€");
                        // ---------------------------------------------------------------------------------------------
                        // [END] Define text views
                        // ---------------------------------------------------------------------------------------------

                    }
                    // The total is shown under every pricing system version.
                    getTextView(R.id.booking_total_price).setText("Preço reserva: " + totalPrice + "€");

                    // Define policies

                    if (!field.getString("payment_policy").equals("") && !field.getString("payment_policy").equals("null")) {
                        getTextView(R.id.booking_payment_policy).setText(Html.fromHtml(field.getString("payment_policy")));
                    }
                    if (!field.getString("cancel_policy").equals("") && !field.getString("cancel_policy").equals("null")) {
                        getTextView(R.id.booking_cancel_policy).setText(Html.fromHtml(field.getString("cancel_policy")));
                    }


                } catch (JSONException e) {
                    // A JSON failure leaves the screen partly filled; unlike missing extras, it
                    // does not close the activity.
                    e.printStackTrace();
                }

            } else {
                Log.e("[FIELD - ERROR]", "Insufficient params!");
                finish();
            }
        } else {
            Log.e("[FIELD - ERROR]", "Insufficient params!");
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        // Done opens a fresh search screen and removes this screen from the back stack.
        if (v.getId() == R.id.booking_done) {
            Intent intent = new Intent(this, InitialSearchActivity.class);
            startActivity(intent);
            finish();

        } else if (v.getId() == R.id.invite_fb) {
            // URLEncoder.encode declares UnsupportedEncodingException, hence the try. The feed
            // dialog URL carries the court picture by field id along with the encoded share text.
            try {
                // OPEN FACEBOOK
                openExternalLink("http://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID" +
                                "&link=http://www.sportsvenue.example/" +
                                "&picture=http://www.sportsvenue.example/api/get_court_picture/" + Globals.getStringFromObject(field, "id") +
                                "&name=" + URLEncoder.encode("Jogo marcado!", "utf-8") + "&caption=" + URLEncoder.encode("Jogo marcado!", "utf-8") +
                                "&description=" + URLEncoder.encode("Jogo marcado! Reservei o campo " + Globals.getStringFromObject(field, "name") + " em " + Globals.getStringFromObject(field, "club_name") + " para " + strDate + ", das " + strTime, "utf-8") +
                                "&redirect_uri=http://www.sportsvenue.example&display=popup"
                );

            } catch (Exception e) {
            }
        } else if (v.getId() == R.id.invite_email) {
            sendEmail("Jogo marcado!", "Reservei o campo " + Globals.getStringFromObject(field, "name") + " em " + Globals.getStringFromObject(field, "club_name") + " para " + strDate + ", das " + strTime);
        } else if (v.getId() == R.id.invite_whatsapp) {
            try {
                // openExternalLink reports false when nothing handles the whatsapp scheme, and
                // that case shows the error message.
                if (!openExternalLink("whatsapp://send?text=" + URLEncoder.encode("Jogo marcado! Reservei o campo " + Globals.getStringFromObject(field, "name") + " em " + Globals.getStringFromObject(field, "club_name") + " para " + strDate + ", das " + strTime, "utf-8"))) {
                    showError("Oops, parece que o Whatsapp nao esta instalado neste dispositivo!");
                }
            } catch (Exception e) {
            }
        } else if (v.getId() == R.id.invite_sms) {
            // Uses the same message text as email and WhatsApp, built from the field names plus
            // strDate and strTime.
            sendSMS("Jogo marcado! Reservei o campo " + Globals.getStringFromObject(field, "name") + " em " + Globals.getStringFromObject(field, "club_name") + " para " + strDate + ", das " + strTime);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_booking_finished, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action being taken.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
