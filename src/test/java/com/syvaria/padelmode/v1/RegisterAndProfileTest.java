/*
 * Drives registration, mobile confirmation, profile viewing and editing, and logout through the
 * real screens against the test server. stepOne and stepTwo walk from the home screen through the
 * first two registration steps. Each returns the screen it last tapped on, so a test can then wait
 * for the next screen or read the toast or dialog it produced. Confirmation codes are read from
 * the server's sentCodes map, keyed by the mobile with 351 in front.
 */
package com.syvaria.padelmode.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.syvaria.padelmode.Phone;
import com.syvaria.padelmode.R;
import com.syvaria.padelmode.objects.ACUserProfile;
import com.syvaria.padelmode.support.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterAndProfileTest extends Phone {

    /**
     * Taps the bar's forward arrow, not the register button. The caller checks whether step two
     * started.
     */
    static Activity stepOne(String email, String phone, String password) throws Exception {
        Activity home = Phone.startApp();
        Phone.click(home, R.id.start_register);
        Activity register = Phone.next(home);
        Phone.type(register, R.id.register_email, email);
        Phone.type(register, R.id.register_phone, phone);
        Phone.type(register, R.id.register_password, password);
        Phone.click(register, R.id.menu_front);
        return register;
    }

    static Activity stepTwo(String email, String phone, String first, String last) throws Exception {
        // Step two is reached through Phone.next, so stepOne's input must pass validation or the
        // assertNotNull inside next fails.
        Activity two = Phone.next(stepOne(email, phone, "segredo3"));
        Phone.type(two, R.id.register_first_name, first);
        Phone.type(two, R.id.register_last_name, last);
        Phone.click(two, R.id.register_btn);
        return two;
    }

    /** Confirms the mobile with the code given and gives the confirm screen. */
    static Activity confirm(Activity three, String code) {
        Phone.type(three, R.id.register_code, code);
        Phone.click(three, R.id.register_btn);
        return three;
    }

    @Test
    public void registerCreatesAccountAndConfirmsMobile() throws Exception {
        Activity three = Phone.waitForNext(stepTwo("nova@example.com", "934567890", "Marta", "Sousa"));
        assertTrue(three instanceof RegisterStepThreeActivity);
        assertEquals(View.VISIBLE, three.findViewById(R.id.has_phone).getVisibility());

        confirm(three, Phone.server.sentCodes.get("351934567890"));
        assertTrue(Phone.dialogMessage().contains("activada com sucesso"));
        Phone.pressOk();
        assertEquals(InitialSearchActivity.class.getName(), shadowOf(three).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stepOneChecksEmailPhoneAndPassword() throws Exception {
        // Each row breaks one field while keeping the other two valid: an email without @, an
        // eight-digit phone, and a five-character password. Each row is matched by index to its
        // expected toast.
        String[][] cases = {{"nova", "934567890", "segredo3"}, {"nova@example.com", "93456789", "segredo3"}, {"nova@example.com", "934567890", "12345"}};
        int[] messages = {R.string.register_invalid_email, R.string.register_empty_phone, R.string.register_short_password};
        for (int i = 0; i < cases.length; i++) {
            Activity register = stepOne(cases[i][0], cases[i][1], cases[i][2]);
            assertNull(shadowOf(register).getNextStartedActivity());
            assertEquals(register.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // The register button itself goes on to step two, as the bar's arrow does.
        Activity register = stepOne("nova@example.com", "934567890", "segredo3");
        // menu_front has already started step two. Clearing that intent makes the one checked next
        // come from register_btn.
        shadowOf(register).clearNextStartedActivities();
        Phone.assertOpens(register, new int[]{R.id.register_btn}, new Class<?>[]{RegisterStepTwoActivity.class});
    }

    @Test
    public void stepTwoNeedsBothNamesAndShowsServerReason() throws Exception {
        // A last name made of a single space counts as empty, so the step is refused with the
        // empty-name toast.
        Activity two = stepTwo("nova@example.com", "934567890", "Marta", " ");
        assertEquals(two.getString(R.string.register_empty_name), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(two).getNextStartedActivity());

        // The server's error code is passed into the dialog text, once for a taken email and once
        // for a taken mobile.
        stepTwo("ana@example.com", "934567890", "Ana", "Outra");
        assertTrue(Phone.dialogMessage().contains("email_already_registered"));
        Phone.pressOk();
        stepTwo("nova@example.com", "912345678", "Ana", "Outra");
        assertTrue(Phone.dialogMessage().contains("mobile_already_registered"));
    }

    @Test
    public void wrongCodeIsRefusedAndResendSendsCode() throws Exception {
        Activity three = Phone.waitForNext(stepTwo("nova@example.com", "934567890", "Marta", "Sousa"));
        confirm(three, "0");
        assertTrue(Phone.dialogMessage().contains("não é válido"));
        Phone.pressOk();

        // Emptying sentCodes first means the containsKey check can pass only on a code sent by the
        // resend.
        Phone.server.sentCodes.clear();
        Phone.click(three, R.id.resend_code);
        assertTrue(Phone.dialogMessage().contains("re-enviado"));
        assertTrue(Phone.server.sentCodes.containsKey("351934567890"));
    }

    @Test
    public void accountWithoutMobileRegistersOneFromLogin() throws Exception {
        // This seeded account has no mobile, so login leads to step three with the no-phone
        // section shown.
        Activity three = Phone.waitForNext(Phone.login("rui@example.com", "segredo2"));
        assertEquals(View.VISIBLE, three.findViewById(R.id.no_phone).getVisibility());

        Phone.type(three, R.id.register_phone, "912345678");
        Phone.click(three, R.id.register_btn);
        assertTrue(Phone.dialogMessage().contains("ja se encontra registado"));
        Phone.pressOk();

        Phone.type(three, R.id.register_phone, "961234567");
        Phone.click(three, R.id.register_btn);
        // After a free number is accepted, the screen switches to the code entry section. The test
        // waits for that switch before reading the new code.
        Phone.waitFor(() -> three.findViewById(R.id.has_phone).getVisibility() == View.VISIBLE);
        confirm(three, Phone.server.sentCodes.get("351961234567"));
        assertTrue(Phone.dialogMessage().contains("activada com sucesso"));
    }

    @Test
    public void profileShowsUserAndOpensItsScreens() throws Exception {
        Phone.loginAna();
        Activity profile = Phone.launch(new Intent(Phone.startApp(), ProfileActivity.class));
        // Name and photo fill in later, so the test waits until the name is set and the image view
        // holds a drawable.
        Phone.waitFor(() -> text(profile, R.id.profile_name).equals("Ana Silva")
                && ((ImageView) profile.findViewById(R.id.profile_image)).getDrawable() != null);

        // controls and screens pair up by index in assertOpens.
        int[] controls = {R.id.profile_edit, R.id.profile_help, R.id.profile_reservations, R.id.menu_news};
        Class<?>[] screens = {EditProfileActivity.class, HelpActivity.class, UserReservationsActivity.class, NewsActivity.class};
        Phone.assertOpens(profile, controls, screens);
        Activity help = Phone.launch(new Intent(profile, HelpActivity.class));
        Phone.click(help, R.id.menu_back);
        assertTrue(help.isFinishing());
    }

    @Test
    public void editProfileFromSideMenuSaves() throws Exception {
        Activity search = Phone.loginAna();
        Phone.click(search, R.id.menu_profile);
        Activity edit = Phone.next(search);
        assertEquals("ana@example.com", text(edit, R.id.edit_email));

        Phone.type(edit, R.id.edit_first_name, "Joana");
        Phone.click(edit, R.id.edit_save);
        assertEquals(edit.getString(R.string.edit_profile_success), Phone.dialogMessage());
        // A successful save also replaces the profile object held in Globals.
        assertEquals("Joana", ((ACUserProfile) Globals.get("user_profile")).firstName);
        Phone.pressOk();

        // Saving an email that another account already uses is refused with the server's message.
        Phone.type(edit, R.id.edit_email, "rui@example.com");
        Phone.click(edit, R.id.edit_save);
        assertEquals("Esse e-mail já está registado.", Phone.dialogMessage());
    }

    @Test
    public void editProfileWithoutUserShowsError() throws Exception {
        // No one is logged in, because Phone clears user_profile and user_id before each test, so
        // the editor shows its no-user error.
        Activity edit = Phone.launch(new Intent(Phone.startApp(), EditProfileActivity.class));
        assertEquals(edit.getString(R.string.edit_profile_no_user_error), Phone.dialogMessage());
    }

    @Test
    public void logoutFromSideMenuAndProfileClearsLoginAndGoesHome() throws Exception {
        Activity search = Phone.loginAna();
        Phone.click(search, R.id.menu_logout);
        // The home screen is not started at once, so the test waits for it. Logout also removes
        // the stored user_id from the shared preferences.
        Phone.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        assertEquals(StartActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertNull(search.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).getString("user_id", null));

        Phone.loginAna();
        Activity profile = Phone.launch(new Intent(search, ProfileActivity.class));
        // The profile screen's own logout does the same, shown here by the stored email being
        // gone.
        Phone.click(profile, R.id.profile_logout);
        Phone.waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        assertEquals(StartActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertNull(profile.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).getString("email", null));
    }
}
