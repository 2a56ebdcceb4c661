/*
 * Shows the user's favourite courts as a sorted list and as price markers on a map, and switches
 * between the two with a fade. On resume, init sets the header, starts map setup and calls
 * loadPrices; once pricing is stored, getFavorites fetches the favourites and waits for the map
 * before it builds markers, recenters and fills the list. Static flags are shared across instances
 * and decide whether a refresh, a search or a recenter happens. When the intent carries one field
 * with coordinates, init instead shows just that point on the map and turns off searching and
 * recentering.
 */
package com.syvaria.padelmode.v1;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.adapters.FieldListAdapter;
import com.syvaria.padelmode.objects.ACField;
import com.syvaria.padelmode.objects.ACPrice;
import com.syvaria.padelmode.objects.ACSlot;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.HttpWrapper;
import com.syvaria.padelmode.support.PostRequest;
import com.syvaria.padelmode.support.RoundedTransformation;
import com.syvaria.padelmode.support.SideBarActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Picasso;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends SideBarActivity implements View.OnClickListener, FieldListAdapter.FieldListAdapterDelegate {

    /**
     * Search values shared by every instance; chosenDate uses the "yyyy-MM-dd" form that
     * getTodayAsString and onDatePickerDateSet produce and that init splits on "-".
     */
    static String chosenDate = "";
    static String chosenPlace = "";
    static String chosenSport = "";
    static String chosenTime = "";
    /**
     * Gates centerMapOnCity; init sets it to true on each refresh, and single-field mode sets it
     * to false.
     */
    public static boolean shouldRecenter = true;
    /**
     * When false, getFavorites only hides the loading indicator, and marker taps no longer open
     * the description panel.
     */
    public static boolean shouldSearch = true;
    /**
     * Lets init run its setup once; onCreate sets it to true and init clears it, so later resumes
     * skip the reload unless something sets it again.
     */
    public static boolean shouldRefreshSearch = true;
    /**
     * When true, init keeps the previous chosen place and sport instead of the defaults; init
     * clears it after every refresh.
     */
    public static boolean loadPreviousSearchValues = false;
    /**
     * Null until setupMap's getMapAsync callback runs; the favourites success handler waits for it
     * before adding markers.
     */
    private GoogleMap map;
    /**
     * mapVisible records which pane is showing; mapTransitionAnimating blocks new toggles until
     * the running fade's end listener clears it.
     */
    private boolean mapVisible = false;
    private boolean mapTransitionAnimating = false;
    /**
     * Stops a second favourites request from starting while one is in flight; both callbacks reset
     * it.
     */
    private boolean searching = false;
    int chosenPlaceID = 0;
    int chosenSportID = 0;
    /**
     * Holds only the fields that still have slots for chosenDate; the list adapter is built from
     * it.
     */
    ArrayList<ACField> fields = new ArrayList<ACField>();
    /**
     * Maps each marker back to its field, for tap lookup and for computing the camera bounds; it
     * is cleared with the map on each refresh.
     */
    HashMap<Marker, ACField> mapFields = new HashMap<Marker, ACField>();
    /**
     * Created in init before any marker icon is made; both marker paths depend on it.
     */
    IconGenerator iconFactory = null;
    Marker userPosition = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_favorites);
        // Forces the first onResume of a new instance to run init's full setup.
        FavoritesActivity.shouldRefreshSearch = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // init runs on every resume but returns at once unless a refresh is pending; the
        // description panel is collapsed each time either way.
        init();
        collapse(getLinearLayout(R.id.search_description));
    }

    public void init() {
        // Skips all reloading when no refresh was requested.
        if(!FavoritesActivity.shouldRefreshSearch)
            return;
        FavoritesActivity.shouldRefreshSearch = false;
        FavoritesActivity.shouldRecenter = true;
        iconFactory = new IconGenerator(this);
        iconFactory.setStyle(IconGenerator.STYLE_BLUE);
        SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes the flag synchronously before the screen continues.
        editor.putBoolean("logged_once", true);
        editor.commit();
        // Defaults: today's date and midnight; intent extras may replace both below.
        chosenDate = getTodayAsString();
        chosenTime = "00:00";
        try {
            // Without the cached club and sport lists the screen cannot run, so it opens login and
            // finishes; the return skips map setup and loading.
            if(Globals.get("clubs") == null || Globals.get("sports") == null) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                this.finish();
                return;
            } else if(!FavoritesActivity.loadPreviousSearchValues) {
                // Defaults to the first club and sport; an empty array makes getJSONObject(0)
                // throw JSONException, which jumps past the header labels to setupMap.
                chosenPlace = ((JSONArray)Globals.get("clubs")).getJSONObject(0).getString("name");
                chosenSport = ((JSONArray)Globals.get("sports")).getJSONObject(0).getString("name");
                chosenPlaceID = ((JSONArray)Globals.get("clubs")).getJSONObject(0).getInt("id");
                chosenSportID = ((JSONArray)Globals.get("sports")).getJSONObject(0).getInt("id");
                // Each extra overrides its own value only when its key is present, so a partial
                // intent keeps the other defaults.
                Bundle extras = getIntent().getExtras();
                if(extras != null) {
                    if(extras.containsKey("place"))
                        chosenPlaceID = extras.getInt("place");
                    if(extras.containsKey("sport"))
                        chosenSportID = extras.getInt("sport");
                    if(extras.containsKey("date"))
                        chosenDate = extras.getString("date");
                    if(extras.containsKey("time"))
                        chosenTime = extras.getString("time");
                    if(extras.containsKey("place_name"))
                        chosenPlace = extras.getString("place_name");
                    if(extras.containsKey("sport_name"))
                        chosenSport = extras.getString("sport_name");
                }
            }
            // Reset here so the next refresh uses the defaults again unless a caller sets it
            // again.
            FavoritesActivity.loadPreviousSearchValues = false;
            getTextView(R.id.menu_sport).setText("Campos favoritos");
            // If parsing fails, day stays 1; index 1 of getWeekdays is Sunday, matching
            // Calendar.SUNDAY.
            int day = 1;
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date d = format.parse(chosenDate);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                day = c.get(Calendar.DAY_OF_WEEK);
            } catch (Exception ex) { }
            // Expects three numeric dash-separated parts: for "…-03-07", dayOfMonth is 7 and month
            // 3, which maps to getMonths()[2], so the label reads "<weekday>, 7 de <third month>".
            String dateParts[] = chosenDate.split("-");
            int dayOfMonth = Integer.parseInt(dateParts[2]);
            int month = Integer.parseInt(dateParts[1]);
            String weekdayString = new DateFormatSymbols().getWeekdays()[day];
            String monthString = new DateFormatSymbols().getMonths()[month - 1];
            getTextView(R.id.menu_date).setText(weekdayString + ", " + dayOfMonth + " de " + monthString);
        } catch (JSONException ex) { }
        // The map is set up in both modes; favourites also need it before they can place markers.
        setupMap();
        getLinearLayout(R.id.search_toggle_map).setOnClickListener(this);
        getImageView(R.id.search_toggle_map_btn).setOnClickListener(this);
        getLinearLayout(R.id.search_toggle_map).setVisibility(View.VISIBLE);
        final Bundle extras2 = getIntent().getExtras();
        // Single-field mode needs a field extra plus non-zero lat and lon; a zero in either falls
        // back to the normal favourites view.
        if(extras2 != null && extras2.containsKey("field") && extras2.getDouble("lat", 0.0) != 0.0 && extras2.getDouble("lon", 0.0) != 0.0) {
            getLinearLayout(R.id.search_toggle_map).setVisibility(View.GONE);
            try {
                // The price comes from the booking JSON's total_price, otherwise from the price
                // extra, otherwise it stays empty.
                String price = "";
                if(extras2.getString("booking", null) != null)
                    price = (new JSONObject(extras2.getString("booking"))).getString("total_price");
                else if(extras2.getString("price", null) != null)
                    price = extras2.getString("price");
                // Keeps the integer part: "12.50" becomes "12" and the label "12€"; an empty price
                // splits to one empty part, giving just "€".
                String[] parts = price.split("\\.");
                String round = parts.length > 0 ? parts[0] : price;
                final MarkerOptions opts = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(round + "€")))
                        .position(new LatLng(extras2.getDouble("lat", 0.0), extras2.getDouble("lon", 0.0)))
                        .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
                ((MapFragment)getFragmentManager().findFragmentById(R.id.search_map)).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.addMarker(opts);
                    }
                });
            } catch (JSONException ex) { }
            // Fades the map in, then a second callback zooms to the field at level 15.
            showMap();
            ((MapFragment)getFragmentManager().findFragmentById(R.id.search_map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(extras2.getDouble("lat", 0.0), extras2.getDouble("lon", 0.0)), 15.0f));
                }
            });
            // Disabling search and recenter makes the later getFavorites call just hide loading
            // and keeps the camera on this field.
            findViewById(R.id.empty_view).setVisibility(View.GONE);
            FavoritesActivity.shouldSearch = false;
            FavoritesActivity.shouldRecenter = false;
            hideLoading();
        }
        // Runs in both modes; in single-field mode the favourites step stops early because
        // shouldSearch is false.
        loadPrices();
    }

    /**
     * Fetches court prices, regroups them by court id into Globals.courtPricing, then starts the
     * favourites request. Malformed JSON or a failed request shows an error and finishes the
     * screen.
     */
    void loadPrices() {
        HttpWrapper.get(Globals.api("pricing"), null, new PostRequest.PostRequestDelegateImp() {
            @Override
            public void onSuccess(String response, String tag) {
                log("Prices: " + response);
                try {
                    // Cleared first so a repeated load does not append duplicate prices.
                    Globals.courtPricing.clear();
                    JSONArray json = new JSONArray(response);
                    for(int i = 0; i < json.length(); i++) {
                        JSONObject jsonObj = json.getJSONObject(i);
                        ACPrice price = new ACPrice();
                        price.id = jsonObj.getInt("id");
                        price.court = jsonObj.getInt("court");
                        price.options = jsonObj.getString("options");
                        price.price = (float)jsonObj.getDouble("price");
                        // Groups by court: entries for courts 4, 4 and 7 yield {4: [a, b], 7:
                        // [c]}.
                        if(Globals.courtPricing.containsKey(price.court)) {
                            Globals.courtPricing.get(price.court).add(price);
                        } else {
                            ArrayList<ACPrice> list = new ArrayList<ACPrice>();
                            list.add(price);
                            Globals.courtPricing.put(price.court, list);
                        }
                    }
                    // Favourites are requested only after pricing has been stored.
                    getFavorites();
                } catch (JSONException ex) {
                    hideLoading();
                    showErrorAndFinish(getResources().getString(R.string.prices_error_json));
                }
            }

            @Override
            public void onFailure(String response, String tag) {
                hideLoading();
                showErrorAndFinish(getResources().getString(R.string.profile_error_server));
            }
        });
    }

    /**
     * Builds today's date as zero-padded "yyyy-MM-dd". Calendar.MONTH is 0-based, so m > 8 means
     * October or later; March (m = 2) becomes "03", and day 5 becomes "05".
     */
    public String getTodayAsString() {
        Calendar c = Calendar.getInstance();
        int m = c.get(Calendar.MONTH);
        String month = (m > 8) ? ("" + (m + 1)) : "0" + ((c.get(Calendar.MONTH) + 1));
        int d = c.get(Calendar.DAY_OF_MONTH);
        String day = (d > 9) ? ("" + d) : ("0" + c.get(Calendar.DAY_OF_MONTH));
        return "" + c.get(Calendar.YEAR) + "-" + month + "-" + day;
    }

    /**
     * Requests the favourites and rebuilds the markers and list from the response; it returns
     * early while a request is running or when searching is disabled.
     */
    void getFavorites() {
        if(searching)
            return;
        if(!FavoritesActivity.shouldSearch) {
            hideLoading();
            return;
        }
        searching = true;
        HttpWrapper.get(Globals.api("favorites"), null, new PostRequest.PostRequestDelegateImp() {
            @Override
            public void onSuccess(final String response, final String tag) {
                // If the map is not set yet, this handler is queued again through getMapAsync with
                // the same response; searching stays true meanwhile, so no other request can
                // start.
                if(map == null) {
                    ((MapFragment)getFragmentManager().findFragmentById(R.id.search_map)).getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            onSuccess(response, tag);
                        }
                    });
                    return;
                }
                searching = false;
                hideLoading();
                try {
                    Log.e("[SEARCH]", response);
                    JSONObject json = new JSONObject(response);
                    // Markers, map overlays and fields are all cleared together, so mapFields
                    // never points to markers that are gone.
                    mapFields.clear();
                    map.clear();
                    fields.clear();
                    // An error status shows the empty view and returns before recentering and
                    // rebuilding the list.
                    if (json.has("status") && json.getString("status").equals("error")) {
                        getLinearLayout(R.id.empty_view).setVisibility(View.VISIBLE);
                        return;
                    }
                    JSONArray results = json.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        // Each result has its own try, so one malformed entry is skipped while the
                        // rest still load.
                        try {
                            JSONObject object = results.getJSONObject(i);
                            ACField field = new ACField(object);
                            // This local copy shadows the static field; an empty value falls back
                            // to today, built the same way as in getTodayAsString.
                            String chosenDate = FavoritesActivity.chosenDate;
                            if (TextUtils.isEmpty(chosenDate)) {
                                Calendar c = Calendar.getInstance();
                                int m = c.get(Calendar.MONTH);
                                String month = (m > 8) ? ("" + (m + 1)) : "0" + ((c.get(Calendar.MONTH) + 1));
                                int d = c.get(Calendar.DAY_OF_MONTH);
                                String day = (d > 9) ? ("" + d) : ("0" + c.get(Calendar.DAY_OF_MONTH));
                                chosenDate = "" + c.get(Calendar.YEAR) + "-" + month + "-" + day;
                            }
                            // Slots are filtered for the date; only fields with at least one slot
                            // left are listed and given a marker.
                            field.cleanSlots(chosenDate);
                            if (field.slots.size() > 0) {
                                fields.add(field);
                                addMapMarker(field);
                            }
                        } catch (JSONException ex2) {
                        }
                    }
                    centerMapOnCity();
                    loadFieldList();
                } catch (JSONException ex) {
                    showError(getResources().getString(R.string.search_error));
                    Log.e("[SEARCH - ERROR]", ex.getMessage());
                }
            }

            @Override
            public void onFailure(String response, String tag) {
                searching = false;
                hideLoading();
                showError(getResources().getString(R.string.search_error));
            }
        });
    }

    /**
     * Sorts ascending by smart and then reverses, giving descending order: 0.2, 0.9, 0.5 become
     * 0.9, 0.5, 0.2. A new adapter with this activity as delegate replaces the old one each time.
     */
    void loadFieldList() {
        Collections.sort(fields, new CustomComparator());
        Collections.reverse(fields);
        if(fields.size() == 0)
            getLinearLayout(R.id.empty_view).setVisibility(View.VISIBLE);
        else
            getLinearLayout(R.id.empty_view).setVisibility(View.GONE);
        FieldListAdapter adapter = new FieldListAdapter(this, fields);
        adapter.delegate = this;
        getListView(R.id.search_list).setAdapter(adapter);
    }

    /**
     * Orders fields by their smart value, ascending.
     */
    public class CustomComparator implements Comparator<ACField> {
        @Override
        public int compare(ACField lhs, ACField rhs) {
            return Double.compare(lhs.smart, rhs.smart);
        }
    }

    void addMapMarker(ACField field) {
        // The marker label is the field price times bookingLength / bookingCalendarLength, cut to
        // its integer part: price "12.5" with equal lengths shows "12€". A non-numeric price makes
        // parseFloat throw NumberFormatException.
        String price = Float.toString(Float.parseFloat(field.price) * (field.bookingLength / field.bookingCalendarLength));
        String[] parts = price.split("\\.");
        String round = parts.length > 0 ? parts[0] : price;
        MarkerOptions opts = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(round + "€")))
                .position(new LatLng(field.lat, field.lon))
                .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
        Marker marker = map.addMarker(opts);
        // Kept so marker taps and centerMapOnCity can find each field.
        mapFields.put(marker, field);
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
    }

    /**
     * Fits the camera to all favourite markers with 50 px padding. With no markers it returns,
     * because LatLngBounds.Builder.build throws IllegalStateException when no point was included.
     */
    void centerMapOnCity() {
        if(!FavoritesActivity.shouldRecenter)
            return;
        int count = 0;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Iterator<Map.Entry<Marker, ACField>> iterator = mapFields.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Marker, ACField> entry = iterator.next();
            builder.include(entry.getKey().getPosition());
            count++;
        }
        if(count == 0)
            return;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
        map.animateCamera(cu);
    }

    @Override
    public void onSlotClicked(ACField field, ACSlot slot) {
        Intent intent = new Intent(this, FieldActivity.class);
        intent.putExtra("field", field);
        intent.putExtra("slot", slot);
        startActivity(intent);
    }

    @Override
    public void onInfoClicked(ACField field) {
        Intent intent = new Intent(this, ClubViewActivity.class);
        intent.putExtra("field", field);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Both the toggle row and its button switch panes; taps while a fade is running are
        // ignored.
        if(v.getId() == R.id.search_toggle_map || v.getId() == R.id.search_toggle_map_btn) {
            if(mapTransitionAnimating)
                return;
            mapTransitionAnimating = true;
            if(mapVisible)
                showList();
            else
                showMap();
            // Flipped right after the fade starts, so mapVisible already names the target pane.
            mapVisible = !mapVisible;
        } else {
            super.onClick(v);
        }
    }

    /**
     * Makes the map visible, fades the list out over 500 ms and then fades the map in over 500 ms;
     * the end listener hides the list and unlocks toggling. The button switches to the menu icon
     * and label for going back, and the camera is refit.
     */
    void showMap() {
        findViewById(R.id.search_map).setVisibility(View.VISIBLE);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(findViewById(R.id.search_list), "alpha", 1f, 0f);
        fadeOut.setDuration(500);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(findViewById(R.id.search_map), "alpha", 0f, 1f);
        fadeIn.setDuration(500);
        AnimatorSet animatorSet = new AnimatorSet();
        // play(...).after(...) runs the two fades one after the other, 1000 ms in total; the
        // listener is attached after start, but the set has not ended yet, so it still runs.
        animatorSet.play(fadeIn).after(fadeOut);
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.search_list).setVisibility(View.GONE);
                mapTransitionAnimating = false;
            }
        });
        getImageView(R.id.search_toggle_map_btn).setImageDrawable(getResources().getDrawable(R.drawable.menu_icon));
        getTextView(R.id.search_toggle_map_text).setText(getResources().getString(R.string.search_toggle_map));
        centerMapOnCity();
    }

    /**
     * Mirrors showMap: the map fades out, then the list fades in, and the map is hidden at the
     * end. The camera is not refit.
     */
    void showList() {
        findViewById(R.id.search_list).setVisibility(View.VISIBLE);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(findViewById(R.id.search_map), "alpha", 1f, 0f);
        fadeOut.setDuration(500);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(findViewById(R.id.search_list), "alpha", 0f, 1f);
        fadeIn.setDuration(500);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(fadeIn).after(fadeOut);
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.search_map).setVisibility(View.GONE);
                mapTransitionAnimating = false;
            }
        });
        getImageView(R.id.search_toggle_map_btn).setImageDrawable(getResources().getDrawable(R.drawable.map_icon));
        getTextView(R.id.search_toggle_map_text).setText(getResources().getString(R.string.search_toggle_list));
    }

    @Override
    public void onDatePickerDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Log.e("[SEARCH]", "Date picked: " + dayOfMonth + "/" + monthOfYear + "/" + year);
        String monthString = new DateFormatSymbols().getMonths()[monthOfYear].substring(0, 3) + ".";

        String month = (monthOfYear > 8) ? ("" + (monthOfYear + 1)) : "0" + ((monthOfYear + 1));
        String day = (dayOfMonth > 9) ? ("" + dayOfMonth) : ("0" + dayOfMonth);
        FavoritesActivity.chosenDate = "" + year + "-" + month + "-" + day;
        getTextView(R.id.search_when).setText(dayOfMonth + " " + monthString);
        showTimePickerDialog();
    }

    /**
     * Stores the map once it is ready. The camera starts at a fixed point at zoom 15 and then
     * zooms out to 10 over 2000 ms. It wires marker taps to the description panel and map taps to
     * collapse it.
     */
    void setupMap() {
        ((MapFragment)getFragmentManager().findFragmentById(R.id.search_map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.558, 9.927), 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning false in every case keeps the map's default marker tap
                        // handling.
                        if(!FavoritesActivity.shouldSearch)
                            return false;
                        ACField field = mapFields.get(marker);
                        if(field != null) {
                            expand(getLinearLayout(R.id.search_description));
                            fillDescriptionCell(field);
                        }
                        return false;
                    }
                });
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        collapse(getLinearLayout(R.id.search_description));
                    }
                });
                // The map stays transparent until showMap's fade-in raises its alpha.
                findViewById(R.id.search_map).setAlpha(0.0f);
            }
        });
    }

    /**
     * Fills the description panel for a tapped marker: a rounded 60×60 thumbnail, names, surface,
     * price and one view per slot.
     */
    void fillDescriptionCell(ACField field) {
        ImageView image = findViewById(R.id.search_cell_image);
        TextView clubName = findViewById(R.id.search_cell_venue_name);
        TextView fieldName = findViewById(R.id.search_cell_venue_field_name);
        TextView fieldSurface = findViewById(R.id.search_cell_venue_surface_type);
        TextView fieldPrice = findViewById(R.id.search_cell_venue_price);
        Picasso.with(this)
                .load(Globals.api("get_court_thumbnail/" + field.id))
                .resize(60, 60)
                .transform(new RoundedTransformation(60, 0))
                .centerCrop()
                .into(image);
        clubName.setText(field.clubName);
        fieldName.setText(field.name);
        fieldSurface.setText(field.surface);
        // Uses the same price formula as the marker; a fractional price keeps one decimal (12.5
        // gives "12.5€", with a locale-dependent separator), and a whole price drops it ("12€").
        float price = Float.parseFloat(field.price) * (field.bookingLength / field.bookingCalendarLength);
        if((price - Math.floor(price)) > 0.0)
            fieldPrice.setText(String.format("%.1f", price) + "€");
        else
            fieldPrice.setText(((int)price) + "€");
        LinearLayout container = findViewById(R.id.search_cell_container);
        // Removes the previous field's slot views by their "slot" tag; iterating backwards keeps
        // the indexes still to visit stable after each removal.
        for (int i = container.getChildCount() - 1; i >= 0 ; i--) {
            View v = container.getChildAt(i);
            if(v.getTag() != null && v.getTag().equals("slot"))
                container.removeView(v);
        }
        for(int i = 0; i < field.slots.size(); i++)
            container.addView(getSlot(field.slots.get(i), field));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        container.setLayoutParams(params);
    }

    /**
     * Builds a 160 px wide slot tile tagged "slot" so fillDescriptionCell can remove it later.
     * Locked slots are gray and ignore taps, and open slots are blue. The tile shows the slot's
     * start time.
     */
    View getSlot(final ACSlot slot, final ACField field) {
        LinearLayout.LayoutParams slotLayoutParams = new LinearLayout.LayoutParams(160, LinearLayout.LayoutParams.WRAP_CONTENT);
        slotLayoutParams.setMargins(0, 0, 10, 0);
        LinearLayout slotMaster = new LinearLayout(this);
        slotMaster.setPadding(5, 20, 5, 20);
        slotMaster.setGravity(Gravity.CENTER_HORIZONTAL);
        slotMaster.setOrientation(LinearLayout.VERTICAL);
        slotMaster.setTag("slot");
        if(slot.locked) {
            slotMaster.setBackgroundColor(getResources().getColor(R.color.ac_gray));
            // setBackground exists only from API 16; on older devices the NoSuchMethodError falls
            // back to setBackgroundDrawable.
            try {
                slotMaster.setBackground(getResources().getDrawable(R.drawable.gray_buttons));
            } catch (NoSuchMethodError ex) {
                slotMaster.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_buttons));
            }
        } else {
            slotMaster.setBackgroundColor(getResources().getColor(R.color.ac_blue));
            try {
                slotMaster.setBackground(getResources().getDrawable(R.drawable.blue_buttons));
            } catch (NoSuchMethodError ex) {
                slotMaster.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_buttons));
            }
        }
        slotMaster.setLayoutParams(slotLayoutParams);
        slotMaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A locked slot keeps its click listener but never opens the field screen.
                if(!slot.locked)
                    onSlotClicked(field, slot);
            }
        });
        LinearLayout.LayoutParams textViewTimeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewTimeParams.weight = 1.0f;
        textViewTimeParams.setMargins(0, 0, 0, 0);
        textViewTimeParams.gravity = Gravity.CENTER_HORIZONTAL;
        TextView timeTextView = new TextView(this);
        timeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        timeTextView.setTextColor(Color.WHITE);
        timeTextView.setTypeface(timeTextView.getTypeface(), Typeface.BOLD);
        timeTextView.setTextSize(12.0f);
        timeTextView.setText(slot.start);
        timeTextView.setLayoutParams(textViewTimeParams);
        LinearLayout.LayoutParams textViewTypeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewTypeParams.weight = 1.0f;
        textViewTypeParams.setMargins(0, 0, 0, 0);
        textViewTypeParams.gravity = Gravity.CENTER_HORIZONTAL;
        TextView typeTextView = new TextView(this);
        typeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        typeTextView.setTextColor(Color.WHITE);
        typeTextView.setTextSize(16.0f);
        typeTextView.setText(field.surface);
        typeTextView.setLayoutParams(textViewTypeParams);
        slotMaster.addView(timeTextView);
        return slotMaster;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_favorites, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no further action; other items go to the superclass.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
