/*
 * Checks the bridge between a page shown in a WebView and the app, using the home activity
 * launched with a page extra. Page loads and every call into the page's script are read from the
 * WebView's last loaded URL. What the bridge's navigation and sharing calls launch is read from
 * the activity's started intents.
 */
package com.syvaria.padelmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvaria.padelmode.support.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    @Test
    public void pageShowsInWebViewAndItsScriptReachesTheApp() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra("page", "help.html");
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
        StartActivity activity = controller.pause().resume().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file:///android_asset/help.html", shadow.getLastLoadedUrl());
        WebAppInterface bridge = (WebAppInterface) shadow.getJavascriptInterface("Android");
        assertSame(activity, bridge.parentActivity);

        activity.callJavaScript("done(1);");
        assertEquals("javascript:done(1);", shadow.getLastLoadedUrl());
        // A native call takes the method name, its arguments as a JSON array string, and a
        // callback name. The callback then runs in the page with null as its argument, as the
        // loaded javascript: URL shows.
        bridge.callNativeFunction("callJavaScript", "[\"done(2);\"]", "called");
        assertEquals("javascript:called(null);", shadow.getLastLoadedUrl());

        bridge.setVariable("club", "2");
        assertEquals("2", bridge.getVariable("club"));
        bridge.setPersistentVariable("sport", "1");
        assertEquals("1", bridge.getPersistentVariable("sport"));
        bridge.writeFile("notes.txt", "reservar");
        assertEquals("reservar", bridge.readFile("notes.txt"));

        bridge.openExternalLink("whatsapp://send?text=ola", "opened");
        // The main looper is idled before the callback URL is read. For this link the callback
        // receives false.
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:opened(false);", shadow.getLastLoadedUrl());

        // Drops the screens started earlier, so each getNextStartedActivity below returns the
        // intent from the bridge call just before it.
        shadowOf(activity).clearNextStartedActivities();
        bridge.moveToPage("news.html", "{}");
        assertEquals("news.html", shadowOf(activity).getNextStartedActivity().getStringExtra("page"));
        bridge.callPhone("220000001");
        assertEquals("tel:220000001", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.sendEmail("Jogo", "Amanhã às 18:00");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        bridge.sendSMS("Amanhã às 18:00");
        assertEquals("Amanhã às 18:00", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
