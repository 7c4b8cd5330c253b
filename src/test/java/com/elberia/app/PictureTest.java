package com.elberia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.elberia.app.net.ApiClient;
import com.elberia.app.net.Cb;
import com.elberia.app.screens.ThreadScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    /** A one-pixel GIF, as a GIF file is laid out. */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
    private MainActivity a;
    /**
     * Counts the picks, so each one gets its own content Uri. A registered ByteArrayInputStream
     * can be read only once, so a second pick must not reuse a stream that is already drained.
     */
    private int picks;

    @Before public void start() {
        Forum.fresh(false);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Posting replies and threads needs a member, so every test starts logged in.
        Shown.logIn(a, "Mira", "password123");
    }

    private View page() { return Shown.content(a); }

    /** Plays the system picker: takes the app's request and hands back these bytes as a content Uri. */
    private void pick(byte[] picture) {
        Shown.tap(page(), "Add picture");
        // Tapping Add picture must have started an activity for a result. If it did not, the null
        // request makes the next line throw.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        Uri uri = Uri.parse("content://picker/" + picks++);
        // Makes the shadow content resolver return these bytes when the app opens the Uri.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
        // Delivers RESULT_OK with the Uri as the data, the way a picker answers.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Runs the main-thread work that handling the result posts.
        Shown.idle();
    }

    /** A landscape JPEG whose EXIF says to turn it a quarter to the right. */
    private byte[] sidewaysJpeg() throws Exception {
        // A 3000 x 1500 solid-colour landscape image. With the quarter turn applied, it is 1500
        // wide and 3000 tall.
        Bitmap b = Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 40, 40));
        File f = new File(a.getCacheDir(), "sideways.jpg");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(f.toPath());
    }

    private void openThread() {
        // Opens thread 3 directly. Post reply shows the reply form, which the logged-in member
        // sees.
        a.push(new ThreadScreen("3"));
        Shown.until(a, "Post reply");
    }

    /** What the stand-in serves for the picture of the reply just posted, the thread's third. */
    private byte[] served() throws Exception {
        // The new reply's picture is the third full-width picture on the page.
        Shown.until("the picture", () -> Shown.pictures(page()).size() == 3);
        return a.app.api.fetchSync((String) Shown.pictures(page()).get(2).getTag());
    }

    @Test public void aJpegIsTurnedShrunkAndSentWithAReply() throws Exception {
        openThread();
        Shown.type(page(), "Write a reply\u2026", "Turned the right way up");
        pick(sidewaysJpeg());
        Shown.toasted("Picture attached.");
        assertTrue(Shown.texts(page()).contains("Picture attached"));
        // A second pick is refused while one picture is attached.
        Shown.tap(page(), "Add picture");
        assertEquals("Picture already attached. Remove it first to change it.", Shown.toast());
        Shown.tap(page(), "Post reply");
        Shown.toasted("Reply posted.");
        Shown.until(a, "Turned the right way up");

        byte[] jpeg = served();
        // The two bytes 0xFF, 0xD8 begin every JPEG, so the picture was sent as a JPEG.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        // Turned, 3000 x 1500 becomes 1500 x 3000. The served 750 x 1500 is that size halved,
        // keeping the portrait shape.
        assertEquals(750, o.outWidth);
        assertEquals(1500, o.outHeight);
    }

    @Test public void aPngGoesWithANewThreadAndRemoveDropsIt() throws Exception {
        a.goTo(MainActivity.NAV_FORUM, false);
        Shown.until(a, "12 threads");
        Shown.tap(page(), "New thread");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        pick(png.toByteArray());
        Shown.toasted("Picture attached.");
        // Remove drops the attachment, so the attached note disappears.
        Shown.tap(page(), "Remove");
        assertNull(Shown.find(page(), "Picture attached"));
        pick(png.toByteArray());
        // With a picture attached again, the button reads Change picture.
        Shown.until(a, "Change picture");
        Shown.type(page(), "What's this thread about?", "A picture");
        Shown.type(page(), "Write your post\u2026", "See attached.");
        Shown.tap(page(), "Post thread");
        // The forum count rises from 12 to 13, and the new thread's row carries the Picture
        // marker.
        Shown.until(a, "13 threads");
        assertTrue(Shown.texts(page()).toString().contains("\u00b7 Picture"));
    }

    @Test public void aGifGoesAsItIsWithinItsLimits() throws Exception {
        openThread();
        pick(GIF);
        Shown.toasted("Picture attached.");
        Shown.type(page(), "Write a reply\u2026", "A tiny GIF");
        Shown.tap(page(), "Post reply");
        Shown.until(a, "A tiny GIF");
        // The served bytes equal the picked GIF exactly, so the GIF was not decoded or re-encoded.
        assertArrayEquals(GIF, served());
    }

    @Test public void aReusedViewKeepsThePictureItWasGivenLast() {
        List<String> done = new ArrayList<>();
        Cb<Boolean> note = new Cb<Boolean>() {
            public void ok(Boolean shown) { done.add("ok"); }
            public void err(String message) { done.add(message); }
        };
        // Clearing the cache first makes the first avatar come over the network.
        a.app.images.clear();
        ImageView lena = new ImageView(a), reused = new ImageView(a);
        a.app.images.load(ApiClient.avatarUrl("Lena"), lena, note);
        Shown.until("Lena's avatar", () -> done.size() == 1);
        // A fetch for the view, then a cached picture for it: the fetch lands later and stays unseen.
        a.app.images.load(ApiClient.avatarUrl("Gadgetrix"), reused, note);
        // Passing null as the callback is accepted. This load is for a picture already cached.
        a.app.images.load(ApiClient.avatarUrl("Lena"), reused, null);
        Shown.until("Gadgetrix's avatar", () -> done.size() == 2);
        // Both network loads still report ok, yet the reused view ends up showing the same Bitmap
        // object as the first view, not the later fetch.
        assertEquals("[ok, ok]", done.toString());
        assertSame(((BitmapDrawable) lena.getDrawable()).getBitmap(), ((BitmapDrawable) reused.getDrawable()).getBitmap());
    }

    @Test public void whatCantBeSentIsRefusedWithItsOwnMessage() throws Exception {
        openThread();
        // Bytes that decode as no image get the generic refusal.
        pick("not a picture at all".getBytes("UTF-8"));
        Shown.toasted("Couldn't read that picture. Use a normal JPG or PNG.");

        // 600,001 bytes: the GIF's bytes come first and the rest are zeros, so the file still
        // starts like a GIF but is one byte over 600,000.
        byte[] heavy = new byte[600_001];
        System.arraycopy(GIF, 0, heavy, 0, GIF.length);
        pick(heavy);
        Shown.toasted("That GIF is too big (max 600 KB). Try compressing or shrinking it first.");

        byte[] wide = GIF.clone();
        wide[6] = (byte) 0x41; wide[7] = 0x06;  // 1601 pixels wide
        pick(wide);
        Shown.toasted("That GIF is too large in pixels (max 1600 x 1600).");
        // None of the three refused picks left an attachment.
        assertNull(Shown.find(page(), "Picture attached"));
    }
}
