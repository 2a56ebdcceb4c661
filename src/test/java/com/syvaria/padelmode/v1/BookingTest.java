/*
 * Tests the court booking screens: field screen totals under both pricing systems, the full path
 * from a search result to the finished screen, and the finished screen's share and done controls.
 * The field helper launches FieldActivity directly with a court built from JSON and one slot, so
 * pricing is checked without a search. The booking test instead goes through SearchTest, so that
 * the server first records the slot and then refuses a second booking of it.
 */
package com.syvaria.padelmode.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.syvaria.padelmode.Phone;
import com.syvaria.padelmode.R;
import com.syvaria.padelmode.objects.ACField;
import com.syvaria.padelmode.objects.ACPrice;
import com.syvaria.padelmode.objects.ACSlot;
import com.syvaria.padelmode.support.Globals;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookingTest extends Phone {

    /**
     * Court 1 uses pricing system 1 and gets its options from Globals.courtPricing under its id.
     * Court 2 uses system 2, whose tiers and complements sit in pricing_extras as an escaped JSON
     * string.
     */
    static final String COURT_ONE = "{id:1,club_name:'Clube',name:'Campo 1',price:'10.00',pricing_system_version:'1',"
            + "booking_length:60,booking_calendar_length:30,booking_maxlength:120}";
    static final String COURT_TWO = "{id:2,club_name:'Clube',name:'Campo 2',price:'12.50',pricing_system_version:'2',"
            + "booking_length:90,booking_calendar_length:30,booking_maxlength:120,pricing_extras:'{\"tiers\":[{\"id\":1,\"name\":\"Sócio\","
            + "\"price\":8}],\"complements\":[{\"id\":1,\"name\":\"Raquetes\",\"price\":3},{\"id\":2,\"name\":\"Bolas\",\"price\":2.5}]}'}";

    /**
     * forwardSlots bounds the duration choices: the test below gets two entries with 2 and three
     * with 5. startApp provides the context for the intent and also starts loading the lists.
     */
    static Activity field(String court, int forwardSlots) throws Exception {
        ACSlot slot = new ACSlot(new JSONObject("{date:'2027-01-15',start:'18:00',end:'18:30',locked:false}"));
        slot.forwardSlots = forwardSlots;
        return Phone.launch(new Intent(Phone.startApp(), FieldActivity.class)
                .putExtra("field", new ACField(new JSONObject(court))).putExtra("slot", slot));
    }

    /**
     * setSelection alone does not update the screen. Idling the main looper delivers the selection
     * callback that recomputes the total.
     */
    static void choose(Activity field, int spinner, int position) {
        ((Spinner) field.findViewById(spinner)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    static String total(Activity field) {
        return text(field, R.id.field_total_price);
    }

    @Test
    public void optionPricingCountsStepsOfChosenDuration() throws Exception {
        ACPrice normal = new ACPrice(), light = new ACPrice();
        normal.options = "Normal";
        normal.price = 5;
        light.options = "Com luz";
        light.price = 6.5f;
        Globals.courtPricing.put(1, new ArrayList<ACPrice>(Arrays.asList(normal, light)));

        Activity field = field(COURT_ONE, 2);
        assertEquals(2, ((Spinner) field.findViewById(R.id.field_duration)).getCount());
        // 10.0 is the first option's 5 over the two 30-minute steps of the 60-minute booking
        // length. Picking 6.5 and the second duration, 90 minutes, gives 6.5 × 3 = 19.5.
        assertEquals("Total: 10.0€", total(field));
        choose(field, R.id.field_options, 1);
        choose(field, R.id.field_duration, 1);
        assertEquals("Total: 19.5€", total(field));
        // Three entries, matching 60, 90 and 120 minutes, with booking_maxlength 120 as the cap.
        assertEquals(3, ((Spinner) field(COURT_ONE, 5).findViewById(R.id.field_duration)).getCount());
    }

    @Test
    public void tierAndComplementPricing() throws Exception {
        Activity field = field(COURT_TWO, 10);
        // Court 2 books 90 minutes, which is three 30-minute steps. The court price gives 12.5 × 3
        // = 37.5 and the first tier gives 8 × 3 = 24.0. The second complement then adds its 2.5
        // once, not per step, for 26.5.
        assertEquals("Total: 37.5€", total(field));
        choose(field, R.id.field_options, 1);
        assertEquals("Total: 24.0€", total(field));
        ((CheckBox) ((LinearLayout) field.findViewById(R.id.field_complements)).getChildAt(1)).setChecked(true);
        assertEquals("Total: 26.5€", total(field));
    }

    @Test
    public void bookingWithTierAndComplementLocksTheSlot() throws Exception {
        SearchActivity results = SearchTest.search();
        SearchTest.tapSlot(SearchTest.row(results, 1), 0);
        Intent booking = shadowOf(results).getNextStartedActivity();
        Activity field = Phone.launch(booking);
        // Same tier as above plus the first complement, which costs 3: 8 × 3 + 3 = 27.0, as the
        // finished screen shows.
        choose(field, R.id.field_options, 1);
        ((CheckBox) ((LinearLayout) field.findViewById(R.id.field_complements)).getChildAt(0)).setChecked(true);
        Phone.click(field, R.id.field_book);

        Activity finished = Phone.waitForNext(field);
        assertTrue(finished instanceof BookingFinishedActivity);
        assertEquals("Preço reserva: 27.0€", text(finished, R.id.booking_total_price));
        assertEquals("Sócio", text(finished, R.id.booking_tier));
        assertEquals("Raquetes", text(finished, R.id.booking_extras));
        assertEquals("18:00 até 19:30", text(finished, R.id.field_time));

        SearchActivity again = SearchTest.waitForResults((SearchActivity) Phone.launch(results.getIntent()));
        ACField court = again.fields.get(1);
        // A 90-minute booking from the first slot covers three 30-minute slots. So indexes 0 to 2
        // come back locked and index 3 stays free.
        assertTrue(court.slots.get(0).locked && court.slots.get(2).locked && !court.slots.get(3).locked);

        // Relaunching the same intent asks for a slot that is now locked, so the server's refusal
        // is shown. Once the server is stopped the request fails, and the app's own pre-booking
        // error appears instead.
        Activity twice = Phone.launch(booking);
        Phone.click(twice, R.id.field_book);
        assertEquals("O horário escolhido já não está disponível.", Phone.dialogMessage());
        Phone.pressOk();

        Phone.server.stop();
        Phone.click(twice, R.id.field_book);
        assertEquals(twice.getString(R.string.field_prebooking_error), Phone.dialogMessage());
    }

    @Test
    public void bookingFinishedSharesAndReturnsToSearch() throws Exception {
        JSONObject court = new JSONObject(COURT_ONE).put("photos", new org.json.JSONArray()).put("payment_policy", "Pagar no clube.").put("cancel_policy", "");
        Activity finished = Phone.launch(new Intent(Phone.startApp(), BookingFinishedActivity.class)
                .putExtra("field", court.toString()).putExtra("slot", "{date:'2027-01-15',start:'18:00'}")
                .putExtra("end", "19:00").putExtra("price", 10f).putExtra("options", "Normal").putExtra("complements", "[]"));
        assertEquals("Normal", text(finished, R.id.booking_tier));
        assertEquals("Pagar no clube.", text(finished, R.id.booking_payment_policy));

        Phone.click(finished, R.id.invite_email);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(finished).getNextStartedActivity().getAction());
        Phone.click(finished, R.id.invite_sms);
        assertEquals(Intent.ACTION_SEND, shadowOf(finished).getNextStartedActivity().getAction());
        Phone.click(finished, R.id.invite_whatsapp);
        assertTrue(Phone.dialogMessage().contains("Whatsapp nao esta instalado"));
        Phone.pressOk();

        // The share link below is an http URL, so an activity that handles http links is
        // registered before the tap.
        installBrowser(finished);
        Phone.click(finished, R.id.invite_fb);
        assertTrue(shadowOf(finished).getNextStartedActivity().getDataString().startsWith("http://www.facebook.com/dialog/feed"));

        Phone.click(finished, R.id.booking_done);
        assertEquals(InitialSearchActivity.class.getName(), shadowOf(finished).getNextStartedActivity().getComponent().getClassName());
    }
}
