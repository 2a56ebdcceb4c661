package com.syvaria.padelmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvaria.padelmode.stubs.BookingServer;
import com.syvaria.padelmode.support.Globals;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the app as a user on a phone: the server stand-in (fresh for each test of a subclass),
 * launching, waiting, screens' texts.
 */
public class Phone {

    /**
     * Static, so the static helpers and every subclass test share one server. startPhone replaces
     * it before each test.
     */
    public static BookingServer server;

    @Before
    public void startPhone() throws Exception {
        startServer();
    }

    @After
    public void stopPhone() throws Exception {
        stop();
    }

    /** A fresh server stand-in with Globals pointed at it, and no login or lists kept. */
    public static BookingServer startServer() throws Exception {
        server = BookingServer.start();
        Globals.API_URL = server.apiUrl();
        Globals.COVER_PHOTO_URL = server.base();
        // Clearing these keeps a login or list from an earlier test from satisfying a wait, such
        // as the one in login().
        for (String key : new String[]{"clubs", "sports", "news", "user_profile", "user_id"}) {
            Globals.put(key, null);
        }
        return server;
    }

    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        // Picasso keeps one instance for the whole process. The field is read, cleared, and only
        // then shut down, so the next test builds a fresh instance.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Picasso picasso = (Picasso) singleton.get(null);
        singleton.set(null, null);
        if (picasso != null) {
            picasso.shutdown();
        }
    }

    /** The manifest's launcher, then the screen it hands over to (the home screen). */
    public static Activity startApp() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = launch(launch);
        return next(launcher);
    }

    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the screen through create, start and resume, so its onCreate work has
        // already run.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen that `from` started last, launched. */
    public static Activity next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so the next call sees the screen
        // started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        return launch(intent);
    }

    /** From the app's start to the log in screen, and log in there; gives the log in screen. */
    public static Activity login(String email, String password) throws Exception {
        Activity home = startApp();
        // Waits until all three lists StartActivity requests are in Globals before going on to log
        // in.
        waitFor(() -> Globals.get("clubs") != null && Globals.get("sports") != null && Globals.get("news") != null);
        click(home, R.id.start_login);
        Activity login = next(home);
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        click(login, R.id.login_button);
        return login;
    }

    /** Logs the seeded active user in and gives the search form that opens. */
    public static Activity loginAna() throws Exception {
        return waitForNext(login("ana@example.com", "segredo1"));
    }

    /** Waits until `from` starts a screen, and launches it. */
    public static Activity waitForNext(Activity from) throws Exception {
        // peek leaves the intent queued, so next() can still take it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 seconds. Each round moves the app's clock 10 ms and also sleeps 10
        // ms, so server replies on other threads can arrive. A timeout fails the test rather than
        // returning.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // The app's clock goes on too, so delayed work (Picasso's batches) runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits until no loading dialog shows. */
    public static void waitForLoading() throws InterruptedException {
        // Passes when the latest dialog is not a progress dialog, or is hidden. An alert shown
        // after the loading dialog therefore counts as done.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted to the main thread before returning.
        ShadowLooper.idleMainLooper();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps each control in turn and checks that it starts its screen. */
    public static void assertOpens(Activity from, int[] controls, Class<?>[] screens) {
        for (int i = 0; i < controls.length; i++) {
            click(from, controls[i]);
            // Each check takes the queued intent, so it sees only this tap's screen if nothing was
            // queued before. The screens array must be at least as long as controls.
            assertEquals(screens[i].getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Installs an app that opens http links. */
    public static void installBrowser(Activity activity) throws Exception {
        ComponentName browser = new ComponentName("browser", "Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, links);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Waits for the latest dialog that shows a message and gives that message. */
    public static String dialogMessage() throws InterruptedException {
        // Progress dialogs are alert dialogs that carry a message too, so they are excluded here.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses the latest dialog's positive button. */
    public static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Every text the shown views hold, in screen order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A hidden or gone view yields nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Empty texts are skipped, and each kept text ends with a newline.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
