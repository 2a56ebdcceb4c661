/*
 * Robolectric tests that log in and drive the bookings, news, contacts, invite and side-menu
 * screens, checking the rows they build, the dialogs they open and the intents they start. Three
 * helpers are shared by the tests. One opens the bookings screen from the menu and waits for its
 * future list to get an adapter. One builds any list row through the adapter's getView. One taps
 * the first future booking and picks an entry from its options dialog. Tests read the screen's
 * future and past lists and the Globals store directly, and they answer each dialog before reading
 * the next.
 */
package com.syvaria.padelmode.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.syvaria.padelmode.Phone;
import com.syvaria.padelmode.R;
import com.syvaria.padelmode.adapters.ContactsListAdapter;
import com.syvaria.padelmode.adapters.NewsListAdapter;
import com.syvaria.padelmode.adapters.ReservationListAdapter;
import com.syvaria.padelmode.objects.ACUserProfile;
import com.syvaria.padelmode.support.Globals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * text(...) is called without a qualifier and is not declared here, so it comes through the Phone
 * superclass.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationsAndMenuTest extends Phone {

    /**
     * Callers read bookings.future and bookings.past straight after this returns, so the wait for
     * the future list's adapter has to come first.
     */
    static UserReservationsActivity reservations() throws Exception {
        Activity form = Phone.loginAna();
        Phone.click(form, R.id.menu_bookings);
        UserReservationsActivity bookings = (UserReservationsActivity) Phone.next(form);
        Phone.waitFor(() -> bookings.getListView(R.id.reservations_future).getAdapter() != null);
        return bookings;
    }

    /**
     * Builds a fresh row for position from the list's own adapter, with no recycled view and the
     * ListView as parent, so a row can be read whether or not it has been laid out.
     */
    static View row(Activity activity, int list, int position) {
        ListView view = activity.findViewById(list);
        return view.getAdapter().getView(position, null, view);
    }

    /** Taps the future booking and picks an entry of its options dialog. */
    static void option(UserReservationsActivity bookings, int which) {
        // The second argument true stands for a future booking. The tests below expect false, and
        // a cancelled booking, to open no dialog.
        bookings.onReservationClicked(0, true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        // Runs the main-thread work queued by the click, so the dialog or intent the entry led to
        // exists before the caller looks for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cancellingFutureBookingReloadsItCancelled() throws Exception {
        UserReservationsActivity bookings = reservations();
        // The login's data is expected to hold exactly one future and one past booking.
        assertEquals(1, bookings.future.size());
        assertEquals(1, bookings.past.size());
        assertEquals("Confirmada", text(row(bookings, R.id.reservations_future, 0), R.id.reservation_status));

        // Entry 1 is cancel. It first shows a confirmation that ends with the free-cancellation
        // notice, then a success message, and only after both OKs are the lists reloaded.
        option(bookings, 1);
        assertTrue(Phone.dialogMessage().endsWith("Cancelamento grátis até 24 horas antes."));
        Phone.pressOk();
        assertEquals(bookings.getString(R.string.reservations_cancelled_success), Phone.dialogMessage());
        Phone.pressOk();
        // Waits on the reloaded data rather than on the row, because the row is rebuilt from
        // future. Status "3" is the one shown as Cancelada, as in the label table of
        // reservationRowsLabelStatusAndDate.
        Phone.waitFor(() -> bookings.future.size() == 1 && Globals.getStringFromObject(bookings.future.get(0), "status").equals("3"));
        assertEquals("Cancelada", text(row(bookings, R.id.reservations_future, 0), R.id.reservation_status));

        // reset clears the last dialog, so the null check can tell whether tapping the cancelled
        // booking opens any options dialog at all.
        ShadowAlertDialog.reset();
        bookings.onReservationClicked(0, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void futureBookingOptionsCallShareAndMapButPastHasNone() throws Exception {
        UserReservationsActivity bookings = reservations();
        // Entries 0, 2 and 3 are call, share and map. Call starts a tel: URI with the club's
        // number, share starts a chooser, and map opens SearchActivity with the club's longitude
        // in the lon extra.
        option(bookings, 0);
        assertEquals("tel:220000001", shadowOf(bookings).getNextStartedActivity().getDataString());
        option(bookings, 2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(bookings).getNextStartedActivity().getAction());
        option(bookings, 3);
        Intent map = shadowOf(bookings).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(-8.6291, map.getDoubleExtra("lon", 0), 1e-9);

        ShadowAlertDialog.reset();
        // Passing false, as a past booking does, is expected to open no dialog.
        bookings.onReservationClicked(0, false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void reservationRowsLabelStatusAndDate() throws Exception {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        // Statuses "1", "2" and "3" are expected to read Pendente, Confirmada and Cancelada, in
        // the order of labels below.
        for (String status : Arrays.asList("1", "2", "3")) {
            list.add(new JSONObject("{status:'" + status + "',club_name:'Clube',day:'2027-03-05',start_time:'18:30:00',end_time:'20:00'}"));
        }
        Activity activity = Phone.startApp();
        // The row added later is read at position 3 with no new adapter, so this test relies on
        // the adapter seeing additions made to list.
        ReservationListAdapter adapter = new ReservationListAdapter(activity, list);
        String[] labels = {"Pendente", "Confirmada", "Cancelada"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], text(adapter.getView(i, null, null), R.id.reservation_status));
        }
        // 2027-03-05 is a Friday. The expected text is short weekday, day, short month, then start
        // and end in hours and minutes: 18:30:00 becomes 18:30 and 20:00 stays 20:00.
        assertEquals("Fri. 05 Mar. - 18:30 até 20:00", text(adapter.getView(0, null, null), R.id.reservation_description));
        // This row has no end_time. Only its status is checked, so the row is expected to build
        // anyway and read Confirmada.
        list.add(new JSONObject("{status:'2',club_name:'Clube',day:'2027-03-05',start_time:'18:30:00'}"));
        assertEquals("Confirmada", text(adapter.getView(3, null, null), R.id.reservation_status));
    }

    @Test
    public void cancelReplyErrorIsShown() throws Exception {
        UserReservationsActivity bookings = reservations();
        // Id 999 is not among the bookings, and the error text of the cancel reply is expected to
        // appear as the dialog message.
        bookings.cancelBooking(new JSONObject("{id:999}"));
        assertEquals("Reserva não encontrada.", Phone.dialogMessage());

        // A reload that the server refuses (a session that it no longer knows) shows both lists empty.
        ((ACUserProfile) Globals.get("user_profile")).token = "expired";
        bookings.loadReservations();
        // Only the future empty view is waited for; the past one is checked straight after.
        Phone.waitFor(() -> bookings.getTextView(R.id.reservations_future_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, bookings.getTextView(R.id.reservations_past_empty).getVisibility());
    }

    @Test
    public void newsListOpensStoryAndShowsEmptyView() throws Exception {
        Activity form = Phone.loginAna();
        Phone.click(form, R.id.menu_news);
        Activity news = Phone.next(form);
        ListView list = news.findViewById(R.id.news);
        // Two stories are expected after login. performItemClick with position 1 and id 1 opens
        // the second, whose title is read on the story screen.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        Activity story = Phone.next(news);
        assertEquals("Novo campo coberto", text(story, R.id.news_title));
        // A story without a picture or a date still shows, in the list and on its own.
        JSONObject bare = new JSONObject("{image_url:'',title:'Sem imagem',contents:'texto'}");
        // The bare story has an empty image_url and no date, and is read both through
        // NewsListAdapter and through ViewNewsActivity launched with the JSON as the news extra.
        assertEquals("Sem imagem", text(new NewsListAdapter(news, new ArrayList<JSONObject>(Arrays.asList(bare))).getView(0, null, null), R.id.news_title));
        assertEquals("Sem imagem", text(Phone.launch(new Intent(news, ViewNewsActivity.class).putExtra("news", bare.toString())), R.id.news_title));

        // An empty JSONArray under "news" in Globals makes the news screen start with nothing, so
        // its empty view is expected to be visible.
        Globals.put("news", new JSONArray());
        Activity empty = Phone.launch(new Intent(form, NewsActivity.class));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void contactsListClubs() throws Exception {
        Activity form = Phone.loginAna();
        Phone.click(form, R.id.menu_contacts);
        Activity contacts = Phone.next(form);
        assertEquals("Contactos", text(contacts, R.id.menu_title));
        // Row 1 is the second club, and its phone is shown behind the "Telefone: " prefix.
        assertEquals("Telefone: 210000002", text(row(contacts, R.id.contacts, 1), R.id.contact_phone));
        // This club has no phone key. Only the title is checked, so the row is expected to build
        // without it.
        JSONObject noPhone = new JSONObject("{name:'Clube Novo',cover_photo:'novo.png',address:'Rua Nova'}");
        assertEquals("Clube Novo", text(new ContactsListAdapter(contacts, new ArrayList<JSONObject>(Arrays.asList(noPhone))).getView(0, null, null), R.id.contact_title));
    }

    @Test
    public void inviteSharesAndSaysWhenWhatsappIsMissing() throws Exception {
        Activity invite = Phone.launch(new Intent(Phone.startApp(), InviteActivity.class));
        Phone.click(invite, R.id.invite_email);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(invite).getNextStartedActivity().getAction());
        Phone.click(invite, R.id.invite_sms);
        assertEquals(Intent.ACTION_SEND, shadowOf(invite).getNextStartedActivity().getAction());
        // installBrowser is not declared here and comes through Phone. The Facebook tap is checked
        // only after it, and it is expected to start a URL on the feed dialog.
        installBrowser(invite);
        Phone.click(invite, R.id.invite_fb);
        assertTrue(shadowOf(invite).getNextStartedActivity().getDataString().startsWith("http://www.facebook.com/dialog/feed"));
        // This test sets up no WhatsApp package, so the tap is expected to show a dialog saying it
        // is missing.
        Phone.click(invite, R.id.invite_whatsapp);
        assertTrue(Phone.dialogMessage().contains("Whatsapp nao esta instalado"));
    }

    @Test
    public void sideMenuOpensDrawerAndScreensAndBackCloses() throws Exception {
        Activity form = Phone.loginAna();
        Activity news = Phone.launch(new Intent(form, NewsActivity.class));
        Phone.click(news, R.id.open_drawer);
        // Twenty steps of 50 ms on the main looper, each followed by a draw of the whole window
        // into a 480x800 bitmap, give the drawer 1 s of clock and frames before the open check.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            news.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        }
        assertTrue(((DrawerLayout) news.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));

        // entries and screens are parallel arrays: the menu id at index i is expected to open the
        // screen class at the same index.
        int[] entries = {R.id.menu_search, R.id.menu_bookings, R.id.menu_profile, R.id.menu_news, R.id.menu_contacts};
        Class<?>[] screens = {InitialSearchActivity.class, UserReservationsActivity.class, EditProfileActivity.class, NewsActivity.class, ContactsActivity.class};
        Phone.assertOpens(news, entries, screens);
        // menu_back is expected to finish the news screen itself.
        Phone.click(news, R.id.menu_back);
        assertTrue(news.isFinishing());
    }
}
