/*
 * Robolectric tests of court search: the search form, the results list and its map, slot taps, the
 * club screen, favourites and ACField's slot cleaning. Native graphics mode is on so that marker
 * icons drawn with IconGenerator can be compared pixel by pixel. Helpers log in and search with
 * the form's defaults, wait for results, build a row through the adapter, re-pick the club on the
 * results screen and tap one slot cell of a row. The map comes from the screen's MapFragment. Its
 * GoogleMap keeps markers, camera target and listeners in public fields, which the tests read and
 * call directly.
 */
package com.syvaria.padelmode.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.ui.IconGenerator;
import com.syvaria.padelmode.Phone;
import com.syvaria.padelmode.R;
import com.syvaria.padelmode.objects.ACField;
import com.syvaria.padelmode.objects.ACSlot;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends Phone {

    /** Logs in and searches with the form's defaults; gives the results once they show. */
    static SearchActivity search() throws Exception {
        Activity form = Phone.loginAna();
        Phone.click(form, R.id.search_now);
        return waitForResults((SearchActivity) Phone.next(form));
    }

    /**
     * Waits first for the list adapter and then for loading to end. Every test reaches results
     * through this, whether after search() or after launching a results screen itself.
     */
    static SearchActivity waitForResults(SearchActivity results) throws InterruptedException {
        Phone.waitFor(() -> ((ListView) results.findViewById(R.id.search_list)).getAdapter() != null);
        Phone.waitForLoading();
        return results;
    }

    /** The row of the court at position, as the results list shows it. */
    static View row(Activity results, int position) {
        ListView list = results.findViewById(R.id.search_list);
        return list.getAdapter().getView(position, null, list);
    }

    /** Picks the club at index on the results screen and waits for its search. */
    static void pickClub(Activity results, int index) throws InterruptedException {
        // Opens the place picker and chooses index in the latest alert dialog, so 0 is the first
        // club and 1 the second.
        Phone.click(results, R.id.search_place_container);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        Phone.waitForLoading();
    }

    /**
     * Children of the slot container are one cell per slot, six in the Campo 2 row. Idling the
     * main looper lets the click's dialog or intent appear before the caller checks.
     */
    static void tapSlot(View row, int index) {
        ((LinearLayout) row.findViewById(R.id.search_cell_container)).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void searchFormPicksValuesOpensResultsAndBackAsksToQuit() throws Exception {
        Activity form = Phone.loginAna();
        Phone.click(form, R.id.search_place_container);
        // Item 1 is the second entry in both pickers, and the intent below is expected to carry 2
        // for both place and sport.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.click(form, R.id.search_sport_container);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.click(form, R.id.search_when_container);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate counts months from 0, so month 0 is January and the date extra reads
        // 2027-01-15.
        date.updateDate(2027, 0, 15);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.click(form, R.id.search_time_container);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 9:30 is expected to show as 09:30, with a two-digit hour.
        time.updateTime(9, 30);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Ténis Clube Sul", text(form, R.id.search_place));
        assertEquals("09:30", text(form, R.id.search_time));

        Phone.click(form, R.id.search_now);
        // The form's started intent is read, then launched by hand, so the results screen gets
        // exactly the form's extras.
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("place", 0));
        assertEquals(2, intent.getIntExtra("sport", 0));
        assertEquals("2027-01-15", intent.getStringExtra("date"));
        SearchActivity results = waitForResults((SearchActivity) Phone.launch(intent));
        assertEquals(1, results.fields.size());
        // With the second club and sport picked, one court is expected, its first slot at 10:00.
        assertEquals("10:00", results.fields.get(0).slots.get(0).start);

        // On the form, back asks before quitting. After OK, an activity is expected to start with
        // EXIT true, the extra that exitExtraClosesHome in StartAndLoginTest shows closing the
        // home screen.
        form.onBackPressed();
        assertEquals(form.getString(R.string.search_quit_message), Phone.dialogMessage());
        Phone.pressOk();
        assertTrue(shadowOf(form).getNextStartedActivity().getBooleanExtra("EXIT", false));
    }

    @Test
    public void resultsListCourtsWithSlotsAndMapMarkers() throws Exception {
        SearchActivity results = search();
        // The default search is expected to give two courts: row 1 is Campo 2 with six slot cells,
        // and each court has a marker.
        assertEquals(2, results.getListView(R.id.search_list).getAdapter().getCount());
        View row = row(results, 1);
        assertEquals("Campo 2", text(row, R.id.search_cell_venue_name));
        assertEquals(6, ((LinearLayout) row.findViewById(R.id.search_cell_container)).getChildCount());
        assertEquals(2, results.mapFields.size());

        Phone.click(results, R.id.search_toggle_map);
        assertEquals(View.VISIBLE, results.findViewById(R.id.search_map).getVisibility());
        Marker marker = null;
        // mapFields maps each marker to its court. The scan keeps the marker whose court id is 2.
        for (Marker m : results.mapFields.keySet()) {
            marker = results.mapFields.get(m).id == 2 ? m : marker;
        }
        // The expected icon is drawn here with the same blue style, and sameAs compares pixels.
        // The marker must equal the 37€ icon and differ from the 20€ one, while the description
        // below reads Desde 37.5€.
        IconGenerator icons = new IconGenerator(results);
        icons.setStyle(IconGenerator.STYLE_BLUE);
        assertTrue(marker.options.icon.bitmap.sameAs(icons.makeIcon("37€")));
        assertFalse(marker.options.icon.bitmap.sameAs(icons.makeIcon("20€")));

        // The click listener is called twice. Afterwards the description panel is expected to be
        // visible with this court's price.
        map(results).markerClickListener.onMarkerClick(marker);
        map(results).markerClickListener.onMarkerClick(marker);
        assertEquals(View.VISIBLE, results.findViewById(R.id.search_description).getVisibility());
        assertEquals("Desde 37.5€", text(results, R.id.search_cell_venue_price));
        // Slot cell 2 of a freshly built row is expected to start booking with the 19:00 slot as
        // the serializable slot extra.
        tapSlot(row(results, 1), 2);
        assertEquals("19:00", ((ACSlot) shadowOf(results).getNextStartedActivity().getSerializableExtra("slot")).start);
    }

    /** The map that the screen's map fragment hands over. */
    static GoogleMap map(Activity results) {
        // getMapAsync posts its callback to the main looper, so the array slot stays null until
        // idleMainLooper runs it. The one-element array lets the lambda hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) results.getFragmentManager().findFragmentById(R.id.search_map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    @Test
    public void slotsOpenBookingOrSayTooShortAndInfoOpensClub() throws Exception {
        SearchActivity results = search();
        View row = row(results, 1);
        // Cell 5, the last of six, is expected to answer with a dialog that no length is free,
        // instead of opening booking.
        tapSlot(row, 5);
        assertTrue(Phone.dialogMessage().startsWith("Não existe duração disponível"));
        Phone.pressOk();

        // Cell 0 is expected to open FieldActivity with the 18:00 slot.
        tapSlot(row, 0);
        Intent booking = shadowOf(results).getNextStartedActivity();
        assertEquals(FieldActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals("18:00", ((ACSlot) booking.getSerializableExtra("slot")).start);

        // The info button opens the club screen, which is expected to show the club's name, Betão
        // as surface and Não for roof.
        row.findViewById(R.id.search_cell_info).performClick();
        Activity club = Phone.next(results);
        assertTrue(club instanceof ClubViewActivity);
        assertEquals("Clube Padel Norte", text(club, R.id.field_venue_name));
        assertEquals("Betão", text(club, R.id.club_surface));
        assertEquals("Não", text(club, R.id.club_roof));

        ((LinearLayout) club.findViewById(R.id.search_cell_container)).getChildAt(0).performClick();
        assertEquals(FieldActivity.class.getName(), shadowOf(club).getNextStartedActivity().getComponent().getClassName());

        // Tapping the address opens a results screen for this one club. Its map is expected to
        // hold one marker, with the camera at the club's longitude.
        Phone.click(club, R.id.club_address);
        SearchActivity single = (SearchActivity) Phone.next(club);
        Phone.waitForLoading();
        assertEquals(1, map(single).markers.size());
        assertEquals(-8.6291, map(single).cameraTarget.longitude, 1e-6);

        // The results screen under it still searches with its own date and time.
        pickClub(results, 1);
        // Club index 1 is expected to give no courts, so the empty view shows. Picking index 0
        // again brings courts back, with court 1's first slot at 18:00.
        assertEquals(View.VISIBLE, results.findViewById(R.id.empty_view).getVisibility());
        pickClub(results, 0);
        assertEquals("18:00", results.fields.get(1).slots.get(0).start);

        // A later search shows its results again.
        assertEquals(2, waitForResults((SearchActivity) Phone.launch(new Intent(club, SearchActivity.class))).fields.size());
    }

    @Test
    public void resultsScreenRepicksClub() throws Exception {
        SearchActivity results = search();
        // Re-picking the second club updates the place text and, with no courts, shows the empty
        // view.
        pickClub(results, 1);
        assertEquals("Ténis Clube Sul", text(results, R.id.search_place));
        assertEquals(View.VISIBLE, results.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void userPositionMarkerFollowsLocation() throws Exception {
        // Permission is granted before the search starts. simulateLocation then hands the position
        // to the location manager's listeners, and the user marker is expected to move to latitude
        // 41.15.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SearchActivity results = search();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.15);
        here.setLongitude(-8.61);
        shadowOf((LocationManager) results.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        assertEquals(41.15, results.userPosition.getPosition().latitude, 1e-9);
    }

    @Test
    public void favoritesListsUsersFavouriteCourts() throws Exception {
        Activity form = Phone.loginAna();
        // The favourites screen is launched straight after login and is expected to list one
        // court, Campo 2, with one marker.
        FavoritesActivity favorites = (FavoritesActivity) Phone.launch(new Intent(form, FavoritesActivity.class));
        Phone.waitFor(() -> favorites.getListView(R.id.search_list).getAdapter() != null);
        Phone.waitForLoading();
        assertEquals(1, favorites.fields.size());
        assertEquals("Campo 2", favorites.fields.get(0).name);
        assertEquals(1, favorites.mapFields.size());

        Marker marker = favorites.mapFields.keySet().iterator().next();
        map(favorites).markerClickListener.onMarkerClick(marker);
        map(favorites).markerClickListener.onMarkerClick(marker);
        // Index 20 among that court's slots is expected to be 19:00 and not locked.
        ACSlot slot = favorites.fields.get(0).slots.get(20);
        assertEquals("19:00", slot.start);
        assertFalse(slot.locked);

        // With field, lat, lon and price extras, the screen is expected to show one marker with
        // the camera at the given longitude.
        FavoritesActivity single = (FavoritesActivity) Phone.launch(new Intent(form, FavoritesActivity.class)
                .putExtra("field", 2).putExtra("lat", 41.16).putExtra("lon", -8.63).putExtra("price", "25.00"));
        assertEquals(1, map(single).markers.size());
        assertEquals(-8.63, map(single).cameraTarget.longitude, 1e-6);
    }

    @Test
    public void cleanSlotsDropsEarlySlotsAndLocksShortRuns() throws Exception {
        // Opening is 09:00, a booking lasts 90 minutes and slots are 30, so one booking spans
        // three slots. 08:30 is dropped, leaving five slots. 09:00 has 09:00, 09:30 and 10:00 free
        // and stays open. 09:30 runs into the locked 10:30, so it is locked and marked short.
        // 10:30 is locked but not marked short. 11:00 has no slots after it, so it is marked
        // short.
        ACField field = new ACField(new JSONObject("{opening_hour:'09:00:00',booking_length:90,booking_calendar_length:30,slots:["
                + "{date:'2027-01-15',start:'08:30:00.000',locked:false},{date:'2027-01-15',start:'09:00:00.000',locked:false},"
                + "{date:'2027-01-15',start:'09:30:00.000',locked:false},{date:'2027-01-15',start:'10:00:00.000',locked:false},"
                + "{date:'2027-01-15',start:'10:30:00.000',locked:true},{date:'2027-01-15',start:'11:00:00.000',locked:false}]}"));
        field.cleanSlots("2027-01-15");
        assertEquals(5, field.slots.size());
        assertEquals("09:00:00.000", field.slots.get(0).start);
        assertFalse(field.slots.get(0).locked);
        assertTrue(field.slots.get(1).locked && field.slots.get(1).notEnoughForwardSlots);
        assertTrue(field.slots.get(3).locked && !field.slots.get(3).notEnoughForwardSlots);
        assertTrue(field.slots.get(4).notEnoughForwardSlots);
    }
}
