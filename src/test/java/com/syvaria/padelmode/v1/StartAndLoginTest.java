/*
 * Robolectric tests of start and login. They cover the home screen with its three-page tutorial,
 * the club, sport and news lists it puts in Globals, and the EXIT extra. They also cover a good
 * and a wrong login, an inactive account, and a stored login filling the form again. The start
 * test waits until all three lists are set before reading them.
 */
package com.syvaria.padelmode.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.syvaria.padelmode.Phone;
import com.syvaria.padelmode.R;
import com.syvaria.padelmode.support.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends Phone {

    @Test
    public void startShowsHomeWithTutorialAndLoadsLists() throws Exception {
        Activity home = Phone.startApp();
        assertTrue(home instanceof StartActivity);
        assertEquals(3, ((ViewPager) home.findViewById(R.id.tutorial_pager)).getAdapter().getCount());
        Phone.waitFor(() -> Globals.get("clubs") != null && Globals.get("sports") != null && Globals.get("news") != null);
        // The clubs are expected in this order, printed through the list's toString.
        assertEquals("[Clube Padel Norte, Ténis Clube Sul]", Globals.getClubs().toString());

        Phone.click(home, R.id.start_register);
        assertEquals(RegisterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitExtraClosesHome() throws Exception {
        // A home screen launched with EXIT true is expected to finish at once.
        Activity home = Phone.launch(new Intent(Phone.startApp(), StartActivity.class).putExtra("EXIT", true));
        assertTrue(home.isFinishing());
    }

    @Test
    public void loginReachesSearchFormWithFirstClubAndSport() throws Exception {
        Activity search = Phone.loginAna();
        assertTrue(search instanceof InitialSearchActivity);
        assertEquals("Clube Padel Norte", text(search, R.id.search_place));
        assertEquals("Padel", text(search, R.id.search_sport));
    }

    @Test
    public void wrongPasswordShowsLoginError() throws Exception {
        Activity login = Phone.login("ana@example.com", "errada");
        assertEquals(login.getString(R.string.login_error), Phone.dialogMessage());
        // A wrong password shows the login error and starts no activity.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void inactiveAccountGoesToConfirmMobile() throws Exception {
        // An inactive account is expected to end on RegisterStepThreeActivity instead of the
        // search form.
        Activity next = Phone.waitForNext(Phone.login("rui@example.com", "segredo2"));
        assertTrue(next instanceof RegisterStepThreeActivity);
    }

    @Test
    public void storedLoginPrefillsForm() throws Exception {
        // After one login, a new LoginActivity is expected to show the same email already filled
        // in.
        Phone.loginAna();
        Activity again = Phone.launch(new Intent(Phone.startApp(), LoginActivity.class));
        assertEquals("ana@example.com", text(again, R.id.login_email));
    }
}
