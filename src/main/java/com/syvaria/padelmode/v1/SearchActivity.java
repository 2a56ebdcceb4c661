/*
 * Shows bookable courts for a chosen club, sport, date and start time, both as a list and as a map
 * with a price label on each marker. On each resume with a refresh pending, init resets the
 * choices from the first club and sport or from intent extras. It then calls loadPrices, which
 * fills the shared court pricing table and, on success, calls search. search fetches the results,
 * trims each field's slots to the chosen date, and feeds the list adapter and the map markers. The
 * map arrives asynchronously, so search replies and single-field markers wait for it through
 * getMapAsync. Dialogs and pickers change the choices and run search again, while the flags
 * shouldSearch, shouldRecenter and searching gate repeated searches and camera moves.
 */
package com.syvaria.padelmode.v1;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.adapters.FieldListAdapter;
import com.syvaria.padelmode.adapters.SportListAdapter;
import com.syvaria.padelmode.objects.ACField;
import com.syvaria.padelmode.objects.ACPrice;
import com.syvaria.padelmode.objects.ACSlot;
import com.syvaria.padelmode.objects.ACUserProfile;
import com.syvaria.padelmode.support.ACBaseActivity;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.HttpWrapper;
import com.syvaria.padelmode.support.LocationAwareActivity;
import com.syvaria.padelmode.support.PostRequest;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity
        extends LocationAwareActivity
        implements View.OnClickListener, FieldListAdapter.FieldListAdapterDelegate
{
    /**
     * Set only in setupMap's onMapReady callback. Search replies that arrive while it is still
     * null wait for the map through getMapAsync instead of using it.
     */
    private GoogleMap map = null;
    /**
     * When false, search only hides the loading dialog and marker taps do not open the description
     * panel. init sets it false when the screen is opened for one field with coordinates.
     */
    public boolean shouldSearch = true;
    /**
     * Gates both centerMapOnCity and centerOnMyPosition, so a single-field view keeps the camera
     * and user marker untouched after the first move.
     */
    public boolean shouldRecenter = true;
    /**
     * Tracks whether the map or the list is the shown view. onClick flips it right after showMap
     * or showList starts.
     */
    private boolean mapVisible = false;
    /**
     * Set when a toggle fade starts and cleared by that fade's end listener, so toggle taps during
     * the roughly one-second transition are ignored.
     */
    private boolean mapTransitionAnimating = false;
    /**
     * True while a search request is in flight. Further search calls in that time return without
     * starting another request.
     */
    private boolean searching = false;

    /**
     * Static, so when loadPreviousSearchValues is set, the last place and sport names outlive this
     * instance and are kept by the next init instead of being reset.
     */
    static String chosenPlace = "";
    static String chosenSport = "";
    /**
     * The date is kept as zero-padded yyyy-MM-dd, the form produced by getTodayAsString and the
     * date picker and parsed by init. The time is kept as HH:mm.
     */
    String chosenDate = "";
    String chosenTime = "";
    /**
     * Static flag that init reads and clears. A resumed activity rebuilds its search only after
     * onCreate or other code has set it again.
     */
    public static boolean shouldRefreshSearch = true;
    /**
     * When true, init skips resetting the choices to defaults and extras, then clears it so that
     * only one init honours it.
     */
    public static boolean loadPreviousSearchValues = false;

    /**
     * Numeric club and sport ids sent to the search endpoint. The matching names are only shown in
     * the UI.
     */
    int chosenPlaceID = 0;
    int chosenSportID = 0;

    /**
     * Fields from the latest search that still have slots after cleanSlots. Rebuilt on each reply
     * and handed to the list adapter.
     */
    ArrayList<ACField> fields = new ArrayList<>();
    /**
     * Links each price marker back to its field, so a marker tap can fill the description panel.
     * Cleared together with map.clear on each reply.
     */
    HashMap<Marker, ACField> mapFields = new HashMap<>();
    /**
     * Created in init and used to render price text as marker bitmaps, so addMapMarker relies on
     * init having run first.
     */
    IconGenerator iconFactory = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);

        // Forces the first onResume to run the full init, even if an earlier instance cleared the
        // static flag.
        shouldRefreshSearch = true;

        View back = findViewById(R.id.menu_back);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume. init itself returns at once unless a refresh is pending.
        init();
        // Hides the field description panel so an earlier marker selection is not still open on
        // return.
        collapse(getLinearLayout(R.id.search_description));
    }

    public void init()
    {
        if(!shouldRefreshSearch)
        {
            return;
        }

        shouldRefreshSearch = false;
        // A fresh search may move the camera and search again. The single-field branch below
        // turns both off.
        shouldRecenter = true;
        shouldSearch = true;

        // A new icon factory is made per refresh. The blue style sets how every price marker
        // looks.
        iconFactory = new IconGenerator(this);
        iconFactory.setStyle(IconGenerator.STYLE_BLUE);

        // Records that the user has reached this screen at least once.
        SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("logged_once", true);
        edit.commit();

        // Defaults are today at 00:00. search treats that exact pair as "no start time" and leaves
        // start_time out of the query.
        chosenDate = getTodayAsString();
        chosenTime = "00:00";

        try
        {
            // Without both the club and sport lists in Globals, the defaults cannot be filled, so
            // the user is sent to LoginActivity and this screen closes.
            if(Globals.get("clubs") == null || Globals.get("sports") == null)
            {
                Intent loginActivityIntent = new Intent(SearchActivity.this, LoginActivity.class);
                startActivity(loginActivityIntent);
                finish();
                return;
            }

            // Defaults come from the first entry of each list. Any id, name, date or time carried
            // in the extras then overrides the matching default on its own.
            if(!loadPreviousSearchValues)
            {
                chosenPlace = ((JSONArray)Globals.get("clubs")).getJSONObject(0).getString("name");
                chosenSport = ((JSONArray)Globals.get("sports")).getJSONObject(0).getString("name");

                chosenPlaceID = ((JSONArray)Globals.get("clubs")).getJSONObject(0).getInt("id");
                chosenSportID = ((JSONArray)Globals.get("sports")).getJSONObject(0).getInt("id");

                Bundle extras = getIntent().getExtras();
                if(extras != null)
                {
                    if(extras.containsKey("place"))
                    {
                        chosenPlaceID = extras.getInt("place");
                    }

                    if(extras.containsKey("sport"))
                    {
                        chosenSportID = extras.getInt("sport");
                    }

                    if(extras.containsKey("date"))
                    {
                        chosenDate = extras.getString("date");
                    }

                    if(extras.containsKey("time"))
                    {
                        chosenTime = extras.getString("time");
                    }

                    if(extras.containsKey("place_name"))
                    {
                        chosenPlace = extras.getString("place_name");
                    }

                    if(extras.containsKey("sport_name"))
                    {
                        chosenSport = extras.getString("sport_name");
                    }
                }
            }

            loadPreviousSearchValues = false;

            getTextView(R.id.menu_sport).setText(chosenSport);

            // Calendar.DAY_OF_WEEK runs from 1 to 7, the same indexes used by
            // DateFormatSymbols.getWeekdays, whose entry 0 is empty. The value 1 is the fallback
            // when parsing fails.
            int day = 1;

            try
            {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calendar = Calendar.getInstance();
                Date dateToParse = formatter.parse(chosenDate);

                calendar.setTime(dateToParse);
                day = calendar.get(Calendar.DAY_OF_WEEK) ;
            }
            catch (Exception e)
            {

            }

            // The header reads the day and month from the string itself. For parts "05" and "03",
            // dayOfMonth is 5 and the month name is getMonths()[2], because that array is
            // zero-based.
            String [] chosenDateParts = chosenDate.split("-");

            int dayOfMonth = Integer.parseInt(chosenDateParts[2]);
            int month = Integer.parseInt(chosenDateParts[1]);
            String dayOfWeek = new DateFormatSymbols().getWeekdays()[day];
            // Upper-cases only the first letter of the locale's weekday name and keeps the rest as
            // given.
            dayOfWeek = dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1);
            String monthString = new DateFormatSymbols().getMonths()[month-1];

            getTextView(R.id.menu_date).setText(dayOfWeek + ", " + dayOfMonth + " de " + monthString);
        }
        catch (JSONException e) {}

        // The map is requested here, but its callback may run after a search reply arrives. That
        // is why the reply handler and the single-field marker both wait on getMapAsync.
        setupMap();

        // All four tap targets share this activity's onClick, which branches on the view id.
        getLinearLayout(R.id.search_toggle_map).setOnClickListener(this);
        getImageView(R.id.search_toggle_map_btn).setOnClickListener(this);
        getLinearLayout(R.id.search_place_container).setOnClickListener(this);
        getLinearLayout(R.id.search_sport_container).setOnClickListener(this);
        getLinearLayout(R.id.search_when_container).setOnClickListener(this);

        // Opened for one field with coordinates: the map is shown with a single price marker
        // there, and searching and recentring are turned off. As a result, loadPrices below ends
        // with search only closing the loading dialog.
        final Bundle extras = getIntent().getExtras();

        if(extras != null)
        {
            if(extras.containsKey("field"))
            {
                // Both coordinates must be non-zero. A missing extra reads as 0 and skips this
                // branch entirely.
                if(extras.getDouble("lat", 0d) != 0 && extras.getDouble("lon", 0d) != 0)
                {
                    try
                    {
                        // The price comes from the booking JSON's total_price when a booking extra
                        // exists, otherwise from the price extra. It stays empty when neither is
                        // present.
                        String price = "";

                        if(extras.getString("booking") != null)
                        {
                            JSONObject bookingObject = new JSONObject(extras.getString("booking"));
                            price = bookingObject.getString("total_price");
                        }
                        else if(extras.getString("price") != null)
                        {
                            price = extras.getString("price");
                        }

                        // Keeps only the whole part: "24.50" splits into "24" and "50", so the
                        // label becomes "24€". An empty price splits to one empty part and the
                        // label is just the currency sign.
                        String priceParts[] = price.split("\\.");
                        if(priceParts.length > 0)
                        {
                            price = priceParts[0];
                        }

                        price = price + "€";

                        final MarkerOptions options = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(price)))
                                .position(new LatLng(extras.getDouble("lat", 0d), extras.getDouble("lon", 0d)))
                                .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

                        // map is assigned in onMapReady, which runs asynchronously after setupMap,
                        // so the marker goes on from a later callback, once the map is ready.
                        ((MapFragment) getFragmentManager().findFragmentById(R.id.search_map)).getMapAsync(new OnMapReadyCallback()
                        {
                            @Override
                            public void onMapReady(GoogleMap googleMap)
                            {
                                googleMap.addMarker(options);
                            }
                        });
                    }
                    catch (JSONException e) {}

                    // The map is shown directly rather than through the toggle, so mapVisible is
                    // set by hand to keep the next toggle tap going back to the list.
                    showMap();
                    mapVisible = true;
                    ((MapFragment) getFragmentManager().findFragmentById(R.id.search_map)).getMapAsync(new OnMapReadyCallback()
                    {
                        @Override
                        public void onMapReady(GoogleMap googleMap)
                        {
                            // Moves the camera to zoom 15 on the field's own coordinates, and only
                            // once the map exists.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(extras.getDouble("lat", 0d), extras.getDouble("lon", 0d)), 15f));
                        }
                    });
                    // Hides the empty message, since no search results will be loaded to fill the
                    // list.
                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                    shouldSearch = false;
                    shouldRecenter = false;

                    hideLoading();
                }
            }
        }

        // Starts the chain of pricing followed by search. It runs on every refresh, including the
        // single-field case, where search stops early.
        loadPrices();
    }

    /**
     * Builds today's date as yyyy-MM-dd with a two-digit month and day. Calendar.MONTH is
     * zero-based, so "> 8" means the month number after adding 1 is already two digits. For
     * example, MONTH 2 gives "03" and DATE 7 gives "07".
     */
    public String getTodayAsString()
    {
        Calendar cal = Calendar.getInstance();

        String month = "";
        String day = "";

        if(cal.get(Calendar.MONTH) > 8)
        {
            month = "" + (cal.get(Calendar.MONTH) + 1);
        }
        else
        {
            month = "0" + (cal.get(Calendar.MONTH) + 1);
        }

        if(cal.get(Calendar.DATE) > 9)
        {
            day = "" + cal.get(Calendar.DATE);
        }
        else
        {
            day = "0" + cal.get(Calendar.DATE);
        }

        return cal.get(Calendar.YEAR) + "-" + month + "-" + day;
    }

    /**
     * Fetches the profile for the stored user id and, on success, continues to loadPrices. A JSON
     * error or server failure hides the loading dialog, shows an error and closes the screen.
     */
    void loadProfile()
    {
        showLoading(R.string.loading_title, R.string.loading);

        HttpWrapper.get(Globals.api("profile/" + Globals.get("user_id")), null, new PostRequest.PostRequestDelegateImp()
        {
            @Override
            public void onSuccess(final String response, String request)
            {
                log("Profile: " + response);

                try
                {
                    JSONObject jsonObject = new JSONObject(response);

                    // A reply without both name fields still moves on to prices; it just leaves
                    // the stored profile unchanged.
                    if (jsonObject.has("first_name") && jsonObject.has("last_name"))
                    {
                        ACUserProfile profile = new ACUserProfile(jsonObject);
                        Globals.put("user_profile", profile);
                    }

                    loadPrices();
                }
                catch (JSONException e)
                {
                    hideLoading();
                    showErrorAndFinish(getResources().getString(R.string.profile_error_json));
                }
            }

            @Override
            public void onFailure(String error, String request)
            {
                hideLoading();
                showErrorAndFinish(getResources().getString(R.string.profile_error_server));
            }
        });
    }

    /**
     * Rebuilds Globals.courtPricing from the pricing endpoint as court id mapped to that court's
     * price list, then starts search. A malformed reply or a server failure shows an error and
     * closes the screen.
     */
    void loadPrices()
    {
        showLoading(R.string.profile_loading_title, R.string.profile_loading_message);

        HttpWrapper.get(Globals.api("pricing"), null, new PostRequest.PostRequestDelegateImp()
        {
            @Override
            public void onSuccess(final String response, String request)
            {
                log("Prices: " + response);

                try
                {
                    // Cleared first so that repeated refreshes do not append duplicate prices to
                    // the existing lists.
                    Globals.courtPricing.clear();

                    JSONArray jsonArray = new JSONArray(response);

                    for(int index = 0; index < jsonArray.length(); index++)
                    {
                        JSONObject object = jsonArray.getJSONObject(index);

                        ACPrice price = new ACPrice();

                        price.id = object.getInt("id");
                        price.court = object.getInt("court");
                        price.options = object.getString("options");
                        price.price = (float)object.getDouble("price");

                        // Groups prices by court. Two entries with court 4 end up in one list
                        // under key 4, in reply order.
                        if(Globals.courtPricing.containsKey(price.court))
                        {
                            ArrayList<ACPrice> arrayList = Globals.courtPricing.get(price.court);
                            arrayList.add(price);
                        }
                        else
                        {
                            ArrayList<ACPrice> arrayList = new ArrayList<>();
                            arrayList.add(price);
                            Globals.courtPricing.put(price.court, arrayList);
                        }
                    }

                    // search starts only once the pricing table is in place.
                    search();
                }
                catch (JSONException e)
                {
                    hideLoading();
                    showErrorAndFinish(getResources().getString(R.string.prices_error_json));
                }
            }

            @Override
            public void onFailure(String error, String request)
            {
                hideLoading();
                showErrorAndFinish(getResources().getString(R.string.profile_error_server));
            }
        });
    }

    /**
     * Builds the query from the current choices, requests it, and on reply replaces the fields,
     * markers and list with the new results.
     */
    void search()
    {
        // Drops overlapping calls while an earlier request is still pending.
        if(searching)
        {
            return;
        }

        // Single-field mode fetches nothing and only closes the loading dialog that the caller
        // opened.
        if(!shouldSearch)
        {
            hideLoading();
            return;
        }

        searching = true;

        // page_size 9999 with page 1 asks for every result in a single page.
        String searchURL = Globals.api("search_with_club/" + chosenPlaceID) + "?page_size=9999&page=1&all_courts=1";

        try
        {
            // The sport id is added only when a sport name is set; the id itself is not checked.
            if(!TextUtils.isEmpty(chosenSport))
            {
                searchURL = searchURL + "&sport=" + chosenSportID;
            }

            if(!TextUtils.isEmpty(chosenDate))
            {
                searchURL = searchURL + "&date=" + URLEncoder.encode(chosenDate, "utf-8");
            }

            // start_time is sent unless the choice is exactly today at 00:00. Today at 18:30 sends
            // it, and so does any other day at 00:00.
            if(!chosenDate.equals(getTodayAsString()) || !chosenTime.equals("00:00"))
            {
                searchURL = searchURL + "&start_time=" + URLEncoder.encode(chosenTime, "utf-8");
            }

        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("[SEARCH - ERROR]", e.getMessage());
            return;
        }


        HttpWrapper.get(searchURL, null, new PostRequest.PostRequestDelegateImp()
        {
            @Override
            public void onSuccess(final String response, final String request)
            {
                // A reply that comes before the map is ready waits for it.
                if(map == null)
                {
                    ((MapFragment) getFragmentManager().findFragmentById(R.id.search_map)).getMapAsync(new OnMapReadyCallback()
                    {
                        @Override
                        public void onMapReady(GoogleMap googleMap)
                        {
                            onSuccess(response, request);
                        }
                    });
                    return;
                }

                log("Search: " + response);

                // Cleared only after the map check, so a reply still waiting for the map keeps
                // blocking new searches.
                searching = false;
                hideLoading();

                try
                {
                    Log.e("[SEARCH]", response);

                    JSONObject jsonObject = new JSONObject(response);

                    // Old markers, their lookup and the field list are all cleared before parsing.
                    // An error status therefore leaves the map empty and shows the empty message.
                    mapFields.clear();
                    map.clear();
                    fields.clear();

                    if(jsonObject.has("status") && jsonObject.getString("status").equals("error"))
                    {
                        getLinearLayout(R.id.empty_view).setVisibility(View.VISIBLE);
                        return;
                    }

                    if(jsonObject.has("results"))
                    {
                        JSONArray jsonArray = jsonObject.getJSONArray("results");

                        for(int index = 0; index < jsonArray.length(); index++)
                        {
                            // A malformed entry is skipped on its own, and the remaining entries
                            // still load.
                            try
                            {
                                JSONObject object = jsonArray.getJSONObject(index);
                                ACField field = new ACField(object);

                                // Slots are cleaned against the chosen date. When none is set,
                                // today is rebuilt in the same zero-padded yyyy-MM-dd form that
                                // getTodayAsString uses.
                                String dateToSearch = chosenDate;
                                if (dateToSearch == null || dateToSearch.isEmpty())
                                {
                                    String month = "";
                                    String day = "";
                                    Calendar cal = Calendar.getInstance();


                                    if (cal.get(Calendar.MONTH) > 8)
                                    {
                                        month = "" + (cal.get(Calendar.MONTH) + 1);
                                    }
                                    else
                                    {
                                        month = "0" + (cal.get(Calendar.MONTH) + 1);
                                    }

                                    if (cal.get(Calendar.DATE) > 9)
                                    {
                                        day = "" + cal.get(Calendar.DATE);
                                    }
                                    else
                                    {
                                        day = "0" + cal.get(Calendar.DATE);
                                    }

                                    dateToSearch = cal.get(Calendar.YEAR) + "-" + month + "-" + day;
                                }


                                // cleanSlots trims the field's slots for that date. A field left
                                // with no slots gets neither a list row nor a marker.
                                field.cleanSlots(dateToSearch);

                                if(field.slots.size() > 0)
                                {
                                    fields.add(field);

                                    addMapMarker(field);
                                }

                            }
                            catch (JSONException e)
                            {

                            }
                        }
                    }

                    // Fits the camera to the new markers, unless recentring is off.
                    centerMapOnCity();

                    loadFieldList();
                }
                catch (JSONException e)
                {
                    // A reply that is not a JSON object shows the search error but leaves the old
                    // list adapter in place.
                    showError(getResources().getString(R.string.search_error));

                    Log.e("[SEARCH - ERROR]", e.getMessage());
                }
            }

            @Override
            public void onFailure(String error, String request)
            {
                // Cleared on failure too, so the user can retry by changing a choice.
                searching = false;

                hideLoading();
                showError(getResources().getString(R.string.search_error));
            }
        });
    }

    /**
     * Shows the empty message when no field has slots, then attaches a fresh adapter over fields
     * with this activity as delegate for slot and info taps.
     */
    void loadFieldList()
    {
        if(fields.size() == 0)
        {
            getLinearLayout(R.id.empty_view).setVisibility(View.VISIBLE);
        }
        else
        {
            getLinearLayout(R.id.empty_view).setVisibility(View.GONE);
        }

        FieldListAdapter fieldListAdapter = new FieldListAdapter(this, fields);
        fieldListAdapter.delegate = this;
        getListView(R.id.search_list).setAdapter(fieldListAdapter);
    }

    /**
     * Labels the marker with the field's price multiplied by bookingLength /
     * bookingCalendarLength, keeping only the whole part. With price "10" and a ratio of 2, the
     * text is "20.0" and the label is "20€". It uses map directly, so it must run only after the
     * map is ready, as the search reply ensures.
     */
    void addMapMarker(ACField field)
    {
        String price = Float.toString(Float.parseFloat(field.price) * (field.bookingLength / field.bookingCalendarLength));

        String priceParts[] = price.split("\\.");
        if(priceParts.length > 0)
        {
            price = priceParts[0];
        }

        price = price + "€";

        MarkerOptions options = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(price)))
                .position(new LatLng(field.lat, field.lon))
                .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        // The returned marker becomes the lookup key for taps in setupMap's marker listener.
        Marker marker = map.addMarker(options);

        mapFields.put(marker, field);
    }

    /**
     * The single user-position marker, replaced on each location update.
     */
    Marker userPosition = null;

    /**
     * Places the user marker at the given location, or at a fixed fallback point when the location
     * is null. It only moves the marker, never the camera, and does nothing while recentring is
     * off.
     */
    void centerOnMyPosition(Location location)
    {
        if(!shouldRecenter)
        {
            return;
        }

        double lat = 41.1621;
        double lon = -8.622;

        if(location != null)
        {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }

        if(userPosition == null)
        {
            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.userpos));
            options.position(new LatLng(lat, lon));

            userPosition = map.addMarker(options);
        }
        else
        {
            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.userpos));
            options.position(new LatLng(lat, lon));
            // Removed and added again rather than moved, so exactly one user marker exists at a
            // time.
            userPosition.remove();
            userPosition = map.addMarker(options);
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Lets the base class handle the new location before the marker is updated.
        super.onLocationChanged(location);
        centerOnMyPosition(location);
    }

    /**
     * Fits the camera around all current field markers with 50 pixels of padding. With no markers
     * it returns early, because LatLngBounds.Builder.build throws when nothing was included.
     */
    void centerMapOnCity()
    {
        if(!shouldRecenter)
        {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int points = 0;

        Iterator<Map.Entry<Marker, ACField>> it = mapFields.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Marker, ACField> pair = it.next();
            points++;
            builder.include(pair.getKey().getPosition());
        }

        if(points == 0)
        {
            return;
        }

        LatLngBounds bounds = builder.build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
        map.animateCamera(cameraUpdate);
    }

    /**
     * Reached from the list adapter and from description-panel slot cells. A slot flagged
     * notEnoughForwardSlots shows an error; any other slot opens FieldActivity with the field and
     * slot as extras.
     */
    @Override
    public void onSlotClicked(ACField field, ACSlot slot)
    {
        if(slot.notEnoughForwardSlots)
        {
            showError("Não existe duração disponível a esta hora. Por favor, escolha outra.");
            return;
        }

        Intent fieldActivityIntent = new Intent(SearchActivity.this, FieldActivity.class);
        fieldActivityIntent.putExtra("field", field);
        fieldActivityIntent.putExtra("slot", slot);
        startActivity(fieldActivityIntent);
    }

    /**
     * Opens the club view for the tapped field, passing the field as an extra.
     */
    @Override
    public void onInfoClicked(ACField field)
    {
        Intent clubViewActivityIntent = new Intent(SearchActivity.this, ClubViewActivity.class);
        clubViewActivityIntent.putExtra("field", field);
        startActivity(clubViewActivityIntent);
    }

    /**
     * Dispatches the place, sport, when and map-toggle taps by view id.
     */
    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.search_place_container)
        {
            final TextView placeTextView = getTextView(R.id.search_place);

            // The dialog lists Globals.getClubs(), and a pick reads the "clubs" array by the same
            // index.
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, Globals.getClubs());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // which is the tapped row. The club's name and id are read from the same position of
            // the clubs array, then a new search runs with the loading dialog shown.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        chosenPlace = ((JSONArray) Globals.get("clubs")).getJSONObject(which).getString("name");

                        chosenPlaceID = ((JSONArray) Globals.get("clubs")).getJSONObject(which).getInt("id");

                        placeTextView.setText(chosenPlace);

                        dialog.dismiss();

                        showLoading(R.string.loading_title, R.string.loading);
                        search();
                    }
                    catch (JSONException e)
                    {

                    }
                }

            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            builder.setTitle(getResources().getString(R.string.search_place_dialog_title));

            // Back and outside taps do not close the dialog, so a pick or the Cancel button are
            // the only ways out.
            builder.setCancelable(false);

            builder.show();
        }
        else if(v.getId() == R.id.search_sport_container)
        {
            final TextView sportTextView = getTextView(R.id.search_sport);

            // Works like the place dialog: the row index must line up with the position in the
            // sports array.
            SportListAdapter adapter = new SportListAdapter(this, Globals.getSportArrayList());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setAdapter(adapter, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        chosenSport = ((JSONArray) Globals.get("sports")).getJSONObject(which).getString("name");
                        chosenSportID = ((JSONArray) Globals.get("sports")).getJSONObject(which).getInt("id");

                        sportTextView.setText(chosenSport);

                        dialog.dismiss();

                        showLoading(R.string.loading_title, R.string.loading);
                        search();
                    }
                    catch (JSONException e)
                    {

                    }
                }

            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            builder.setTitle(getResources().getString(R.string.search_sport_dialog_title));

            builder.setCancelable(false);

            builder.show();
        }
        else if(v.getId() == R.id.search_when_container)
        {
            // Resets the picker fragments' once-only guards so a fresh pick can run.
            // onDatePickerDateSet then opens the time picker, and onTimePickerTimeSet runs the
            // search.
            ACBaseActivity.DatePickerFragment.alreadyCalled = false;
            ACBaseActivity.TimePickerFragment.alreadyCalled = false;

            showDatePickerDialog();
        }
        else if(v.getId() == R.id.search_toggle_map || v.getId() == R.id.search_toggle_map_btn)
        {
            // Ignores taps until the running fade's end listener clears the flag.
            if(mapTransitionAnimating)
            {
                return;
            }

            mapTransitionAnimating = true;

            if(mapVisible)
            {
                showList();
            }
            else
            {
                showMap();
            }

            // Flipped right after the fade starts, so it already names the view being shown.
            mapVisible = !mapVisible;
        }
    }

    /**
     * Makes the map visible, fades the list out and then the map in over 500 ms each, and hides
     * the list when both are done.
     */
    void showMap()
    {
        // setupMap sets the map's alpha to 0 once the map is ready, so the map is made visible
        // here and then faded in from transparent.
        findViewById(R.id.search_map).setVisibility(View.VISIBLE);

        ObjectAnimator fadeOutList = ObjectAnimator.ofFloat(findViewById(R.id.search_list), "alpha",  1f, .0f);
        fadeOutList.setDuration(500);

        ObjectAnimator fadeInMap = ObjectAnimator.ofFloat(findViewById(R.id.search_map), "alpha",  .0f, 1f);
        fadeInMap.setDuration(500);

        AnimatorSet animatorSet = new AnimatorSet();
        // after() runs the fades one after the other, for about one second in total before the end
        // listener clears mapTransitionAnimating.
        animatorSet.play(fadeInMap).after(fadeOutList);
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                findViewById(R.id.search_list).setVisibility(View.GONE);

                mapTransitionAnimating = false;
            }
        });

        // Swaps the toggle's icon and text so the toggle now offers the way back to the list.
        getImageView(R.id.search_toggle_map_btn).setImageDrawable(getResources().getDrawable(R.drawable.menu_icon));
        getTextView(R.id.search_toggle_map_text).setText(getResources().getString(R.string.search_toggle_map));

        // Refits the camera to the markers each time the map is shown, unless recentring is off.
        centerMapOnCity();
    }

    /**
     * Mirrors showMap: shows the list, fades the map out and then the list in, and hides the map
     * at the end.
     */
    void showList()
    {
        findViewById(R.id.search_list).setVisibility(View.VISIBLE);

        ObjectAnimator fadeOutMap = ObjectAnimator.ofFloat(findViewById(R.id.search_map), "alpha",  1f, .0f);
        fadeOutMap.setDuration(500);

        ObjectAnimator fadeInList = ObjectAnimator.ofFloat(findViewById(R.id.search_list), "alpha",  .0f, 1f);
        fadeInList.setDuration(500);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(fadeInList).after(fadeOutMap);
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                findViewById(R.id.search_map).setVisibility(View.GONE);

                mapTransitionAnimating = false;
            }
        });

        // Swaps the toggle's icon and text so the toggle now offers the map again.
        getImageView(R.id.search_toggle_map_btn).setImageDrawable(getResources().getDrawable(R.drawable.map_icon));
        getTextView(R.id.search_toggle_map_text).setText(getResources().getString(R.string.search_toggle_list));
    }

    /**
     * monthOfYear is zero-based like Calendar.MONTH, so it uses the same "> 8" padding rule.
     * monthOfYear 8 with day 4 gives month "09" and day "04". The label shows a three-letter month
     * name with a dot. The time picker opens straight away, so the search only runs once a time is
     * set.
     */
    @Override
    public void onDatePickerDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        Log.e("[SEARCH]", "Date picked: " + dayOfMonth + "/" + monthOfYear + "/" + year);

        String monthString = new DateFormatSymbols().getMonths()[monthOfYear].substring(0, 3) + ".";
        String month = "";
        String day = "";

        if(monthOfYear > 8)
        {
            month = "" + (monthOfYear + 1);
        }
        else
        {
            month = "0" + (monthOfYear + 1);
        }
        if(dayOfMonth > 9)
        {
            day = "" + dayOfMonth;
        }
        else
        {
            day = "0" + dayOfMonth;
        }

        chosenDate = year + "-" + month + "-" + day;

        getTextView(R.id.search_when).setText(dayOfMonth + " " + monthString);

        showTimePickerDialog();
    }

    /**
     * Pads the hour and minute to two digits, so 9 and 5 give "09:05", then searches with the new
     * date and time.
     */
    @Override
    public void onTimePickerTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        String hours = "" + hourOfDay;
        String mins = "" + minute;

        if(hourOfDay < 10)
        {
            hours = "0" + hourOfDay;
        }

        if(minute < 10)
        {
            mins = "0" + minute;
        }

        chosenTime = hours + ":" + mins;

        showLoading(R.string.loading_title, R.string.loading);

        search();
    }

    /**
     * Orders fields by their smart value, lowest first.
     */
    public class CustomComparator implements Comparator<ACField>
    {
        @Override
        public int compare(ACField o1, ACField o2)
        {
            return Double.compare(o1.smart, o2.smart);
        }
    }

    /**
     * Requests the map once. The callback stores it in map, sets a starting view, wires marker and
     * map taps, and makes the map transparent.
     */
    void setupMap()
    {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.search_map);
        mapFragment.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                map = googleMap;

                // Starts at a fixed point at zoom 15 and animates out to zoom 10 over 2 seconds.
                // centerMapOnCity or the single-field camera move may then replace this view.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.558, 9.927), 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
                {
                    @Override
                    public boolean onMarkerClick(Marker marker)
                    {
                        // In single-field mode no panel opens, and the tap gets only the map's
                        // default behaviour.
                        if(!shouldSearch)
                        {
                            return false;
                        }

                        // Markers that are not in mapFields, such as the user-position marker or
                        // the single-field marker, return null and open nothing.
                        ACField field = mapFields.get(marker);
                        if(field != null)
                        {
                            expand(getLinearLayout(R.id.search_description));
                            fillDescriptionCell(field);
                        }

                        // Returning false keeps the map's default marker handling, such as
                        // centering and the info window, in addition to the panel.
                        return false;
                    }
                });

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
                {
                    @Override
                    public void onMapClick(LatLng latLng)
                    {
                        // A tap on empty map area hides the description panel.
                        collapse(getLinearLayout(R.id.search_description));
                    }
                });

                // Starts the map fully transparent so that showMap can fade it in.
                findViewById(R.id.search_map).setAlpha(0f);
            }
        });
    }

    /**
     * Fills the description panel for one field: thumbnail, club and field names, surface,
     * starting price and a fresh row of slot cells.
     */
    void fillDescriptionCell(ACField field)
    {
        ImageView imageView = findViewById(R.id.search_cell_image);
        TextView venueNameTextView = findViewById(R.id.search_cell_venue_name);
        TextView fieldNameTextView = findViewById(R.id.search_cell_venue_field_name);
        TextView surfaceTypeTextView = findViewById(R.id.search_cell_venue_surface_type);
        TextView priceTextView = findViewById(R.id.search_cell_venue_price);

        // Picasso loads the court thumbnail asynchronously, resized and center-cropped to 120 by
        // 70.
        Picasso.with(this)
                .load(Globals.api("get_court_thumbnail/" + field.id))
                .resize(120, 70)
                .centerCrop()
                .into(imageView);

        venueNameTextView.setText(field.clubName);
        fieldNameTextView.setText(field.name);
        surfaceTypeTextView.setText(field.surface);

        // Uses the same scaled price as the marker, but keeps one decimal when there is a
        // fraction. A total of 12.5 is shown with one decimal, while 12.0 is shown as a whole 12.
        float totalPrice = Float.parseFloat(field.price) * (field.bookingLength / field.bookingCalendarLength);

        double fraction = totalPrice - Math.floor(totalPrice);
        if(fraction > 0.0)
        {
            priceTextView.setText("Desde " + String.format("%.1f", totalPrice) + "€");
        }
        else
        {
            priceTextView.setText("Desde " + (int)totalPrice + "€");
        }

        LinearLayout container = findViewById(R.id.search_cell_container);

        // Walks backwards so removing a child does not shift the ones still to check. Only views
        // tagged "slot" by getSlot are removed, and the panel's own views stay.
        for (int index = container.getChildCount() - 1; index >= 0; index--)
        {
            View child = container.getChildAt(index);

            if(child.getTag() != null)
            {
                if(child.getTag().equals("slot"))
                {
                    container.removeView(child);
                }
            }
        }

        // Adds one cell per remaining slot, in the field's slot order.
        for(int index = 0; index < field.slots.size(); index++)
        {
           container.addView(getSlot(field.slots.get(index), field));
        }

        // Centres the container vertically within its parent layout.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        container.setLayoutParams(lp);
    }

    /**
     * Builds a 160-pixel-wide cell for a slot: blue and clickable when open, gray and ignoring
     * taps when locked. The "slot" tag is what fillDescriptionCell uses to remove old cells.
     */
    View getSlot(final ACSlot slot, final ACField field)
    {
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(160, LinearLayout.LayoutParams.WRAP_CONTENT);
        cellParams.setMargins(0, 0, 10, 0);

        LinearLayout cell = new LinearLayout(this);

        cell.setPadding(5, 20, 5, 20);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setTag("slot");

        if(!slot.locked)
        {
            cell.setBackgroundColor(getResources().getColor(R.color.ac_blue));

            // setBackground is absent on older platform levels, so NoSuchMethodError falls back to
            // the older setBackgroundDrawable with the same drawable.
            try
            {
                cell.setBackground(getResources().getDrawable(R.drawable.blue_buttons));
            }
            catch (NoSuchMethodError e)
            {
                cell.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_buttons));
            }
        }
        else
        {
            cell.setBackgroundColor(getResources().getColor(R.color.ac_gray));

            try
            {
                cell.setBackground(getResources().getDrawable(R.drawable.gray_buttons));
            }
            catch (NoSuchMethodError e)
            {
                cell.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_buttons));
            }
        }


        cell.setLayoutParams(cellParams);

        cell.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Locked cells ignore taps. Open ones go through onSlotClicked, which also checks
                // the forward-slot flag.
                if(!slot.locked)
                {
                    onSlotClicked(field, slot);
                }
            }
        });

        // CELL 1
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeParams.weight = 1;
        timeParams.setMargins(0, 0, 0, 0);
        timeParams.gravity = Gravity.CENTER_HORIZONTAL;

        TextView timeTextView = new TextView(this);
        timeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        timeTextView.setTextColor(Color.WHITE);
        timeTextView.setTypeface(timeTextView.getTypeface(), Typeface.BOLD);
        timeTextView.setTextSize(12);
        timeTextView.setText(slot.start);
        timeTextView.setLayoutParams(timeParams);

        // CELL 2
        LinearLayout.LayoutParams surfaceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        surfaceParams.weight = 1;
        surfaceParams.setMargins(0, 0, 0, 0);
        surfaceParams.gravity = Gravity.CENTER_HORIZONTAL;

        TextView surfaceTextView = new TextView(this);
        surfaceTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        surfaceTextView.setTextColor(Color.WHITE);
        surfaceTextView.setTextSize(16);
        surfaceTextView.setText(field.surface);
        surfaceTextView.setLayoutParams(surfaceParams);

        // Only the start time is added to the cell; surfaceTextView is built but not attached.
        cell.addView(timeTextView);


        return cell;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The settings item is consumed without any action; every other item goes to the base
        // class.
        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
