package com.syvaria.padelmode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.syvaria.padelmode.support.Globals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, under Robolectric as on a phone: the booking server stand-in on a free loopback
 * port, the manifest's launcher and its hand-over to the home screen, then the screen's texts
 * printed and its picture saved as target/home-screen.png.
 * Run: mvn -B test -Dtest=PhoneStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneStart {

    @Test
    public void start() throws Exception {
        // The server is started first, so Globals.API_URL points at it before the app loads its
        // lists.
        Phone.startServer();
        System.out.println("Booking server stand-in at " + Globals.API_URL);
        Activity home = Phone.startApp();
        Phone.waitFor(() -> Globals.get("clubs") != null && Globals.get("sports") != null && Globals.get("news") != null);
        System.out.println("Screen: " + home.getClass().getName());
        System.out.println("Lists loaded: " + Globals.getClubs() + ", " + Globals.getSportArrayList().size() + " sports");

        View screen = home.getWindow().getDecorView();
        // 720 × 1280 px is the configured 360 × 640 dp at xhdpi (2×). The screen is measured and
        // laid out by hand before drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        System.out.println("Texts on screen:\n" + Phone.texts(screen));
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
        Phone.stop();
    }
}
