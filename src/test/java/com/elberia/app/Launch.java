package com.elberia.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Android (Robolectric) launches the app from its manifest, the page settles, and what
 * it shows is printed and saved as a PNG. -Dpage=Label first opens that drawer entry. The forum
 * stand-in serves the app meanwhile; -Dclosed=true starts it closed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        Forum.fresh(Boolean.getBoolean("closed"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String page = System.getProperty("page", "");
        settle();
        if (page.length() > 0) {
            a.openDrawer();
            Shown.tap(Shown.drawer(a), page);
            settle();
        }
        System.out.println("---- the screen shows:");
        for (String t : Shown.texts(Shown.root(a))) if (t.length() > 0) System.out.println(t);
        View v = a.getWindow().getDecorView();
        finish(v);
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File out = new File("target/screen" + (page.length() > 0 ? "-" + page.replace(' ', '-') : "") + ".png").getAbsoluteFile();
        FileOutputStream f = new FileOutputStream(out);
        b.compress(Bitmap.CompressFormat.PNG, 100, f);
        f.close();
        System.out.println("---- screenshot: " + out);
    }

    /** Three seconds of the main thread's work and clock, so replies and pictures arrive. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            Thread.sleep(30);
        }
    }

    /**
     * Ends the page transitions, which on a device run out within a fifth of a second of frames
     * that nothing draws here, so a page being replaced isn't left on the screenshot.
     */
    private static void finish(View v) {
        v.clearAnimation();
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) finish(((ViewGroup) v).getChildAt(i));
        }
    }
}
