package com.elberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elberia.app.net.ApiClient;
import com.elberia.app.net.Cb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumPagesTest {

    private MainActivity a;

    @Before public void start() {
        Forum.fresh(false);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the data URI of the next intent the activity started. If the tap started nothing,
     * the intent is null and this call throws.
     */
    private String opened() { return shadowOf(a).getNextStartedActivity().getData().toString(); }

    /**
     * Only visible TextViews under the content area count, in layout order.
     */
    private List<String> shown() { return Shown.texts(Shown.content(a)); }

    /** The colour in the middle of the picture an ImageView shows, once it has arrived. */
    private static int centre(final ImageView v) {
        // Waits, within the time limit of Shown.until, until the view's drawable is a decoded
        // bitmap and no longer empty or a placeholder.
        Shown.until("a picture", () -> v.getDrawable() instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        // The OR sets alpha to full, so only the colour is compared. For example, a pixel of
        // 0x00112233 becomes 0xFF112233.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) | 0xFF000000;
    }

    private static void near(int expected, int actual) {
        // Each of red, green and blue must differ by less than 8: a channel off by 7 passes and
        // one off by 8 fails. Alpha is ignored, and the failure message shows the actual colour in
        // hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    @Test public void blogShowsPostsWithPicturesVideosAndOlderPosts() {
        a.goTo(MainActivity.NAV_BLOG, false);
        Shown.until(a, "100 phones!");
        // Older posts stay hidden until they are asked for.
        assertFalse(shown().contains("Hello world"));
        near(0xFFC0392B, centre(Shown.pictures(Shown.content(a)).get(0)));
        // The video button opens its link through an intent instead of playing in the app.
        Shown.tap(Shown.content(a), "Watch on YouTube");
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", opened());
        Shown.tap(Shown.content(a), "Show older posts");
        assertTrue(shown().contains("Hello world"));
        // Once the older posts have loaded, the button is gone.
        assertNull(Shown.find(Shown.content(a), "Show older posts"));
    }

    @Test public void storeShowsListingsWithPhotosLinksAndOlderListings() {
        a.goTo(MainActivity.NAV_STORE, false);
        Shown.until(a, "Samsung Galaxy S6");
        near(0xFF2980B9, centre(Shown.pictures(Shown.content(a)).get(0)));
        Shown.tap(Shown.content(a), "View on Vinted");
        assertEquals("https://www.vinted.com/items/1001", opened());
        // The older listing appears only after tapping the button below.
        assertFalse(shown().contains("Karbonn K-Flip"));
        Shown.tap(Shown.content(a), "Show older listings");
        assertTrue(shown().contains("Karbonn K-Flip"));
    }

    @Test public void forumPagesThreadsTenAtATimeWithChips() {
        a.goTo(MainActivity.NAV_FORUM, false);
        Shown.until(a, "12 threads");
        List<String> page1 = shown();
        // The text right after the PINNED chip must be the pinned thread's title, so the chip sits
        // just before its thread.
        assertEquals("Read the rules before you post", page1.get(page1.indexOf("PINNED") + 1));
        for (String chip : new String[]{"OG", "YouTube Member", "BANNED", "Page 1 of 2", "You're browsing as a guest."})
            assertTrue(chip, page1.contains(chip));
        // Twelve threads at ten per page give page 1 ten threads and page 2 the other two, so this
        // thread appears only on page 2.
        assertFalse(page1.contains("Sony Xperia Tipo touch issues"));
        Shown.tap(Shown.content(a), "Next");
        assertTrue(shown().contains("Page 2 of 2"));
        assertTrue(shown().contains("Sony Xperia Tipo touch issues"));
        Shown.tap(Shown.content(a), "Prev");
        assertTrue(shown().contains("Page 1 of 2"));
    }

    @Test public void aClosedForumShowsItsBannerAfterRefresh() {
        a.goTo(MainActivity.NAV_FORUM, false);
        Shown.until(a, "12 threads");
        assertNull(Shown.find(Shown.content(a), "The forum is closed"));
        Forum.stub.locked = true;
        // Taps the header's third child, which this test treats as the refresh control.
        Shown.header(a).getChildAt(2).performClick();
        Shown.until(a, "The forum is closed");
        // A closed forum also drops the prompt to log in and post.
        assertNull(Shown.find(Shown.content(a), "Log in to post"));
    }

    @Test public void aThreadOpensWithItsRepliesAndPictures() {
        a.goTo(MainActivity.NAV_FORUM, false);
        Shown.until(a, "12 threads");
        Shown.tap(Shown.content(a), "My Galaxy S4 still boots");
        Shown.until(a, "Legend. Mine needs a new battery.");
        // The header's second text becomes the opened thread's title.
        assertEquals("My Galaxy S4 still boots", Shown.texts(Shown.header(a)).get(1));
        assertTrue(shown().contains("Same here!"));
        assertTrue(shown().contains("2 REPLIES"));
        assertTrue(shown().contains("Log in or register at the top of the forum to reply."));
        List<ImageView> pictures = Shown.pictures(Shown.content(a));
        // Compares the first and last full-width pictures on the thread page, leaving out avatars.
        near(0xFFD35400, centre(pictures.get(0)));
        near(0xFF16A085, centre(pictures.get(pictures.size() - 1)));
    }

    @Test public void aMembersNameOpensTheirWholeProfile() {
        a.goTo(MainActivity.NAV_FORUM, false);
        Shown.until(a, "12 threads");
        Shown.tap(Shown.content(a), "Gadgetrix");
        Shown.until(a, "Threads");
        List<String> p = shown();
        for (String s : new String[]{"Owner", "OG", "I make videos about old phones and sometimes break them.",
                "Samsung Galaxy S4", "113 phones and tablets, and counting.", "Galaxy S4", "Galaxy S20+", "LineageOS",
                "Youtube", "Github", "HTC Dream charging issues", "Read the rules before you post"})
            assertTrue(s, p.contains(s));
        // Checks that a "2" appears somewhere on the page. If it fails, the message shows the text
        // just above "Threads".
        assertTrue(p.get(p.indexOf("Threads") - 1), p.contains("2"));
        near(0xFF1F6FEB, centre(Shown.pictures(Shown.content(a)).get(0)));
        Shown.tap(Shown.content(a), "Github");
        assertEquals("https://github.com/gadgetrix", opened());
        Shown.tap(Shown.content(a), "HTC Dream charging issues");
        Shown.until(a, "Anyone fixed the charging port on a T-Mobile G1?");
    }

    @Test public void picturesComeFromTheCacheOnceLoaded() {
        final ImageView v = new ImageView(a);
        final String[] result = new String[1];
        Cb<Boolean> cb = new Cb<Boolean>() {
            @Override public void ok(Boolean value) { result[0] = "ok"; }
            @Override public void err(String message) { result[0] = message; }
        };
        // Loads an avatar into a view that is not attached, with a callback that records "ok" or
        // the error message.
        a.app.images.load(ApiClient.avatarUrl("Mira"), v, cb);
        Shown.until("the avatar", () -> result[0] != null);
        assertEquals("ok", result[0]);
        near(0xFF2E9D6B, centre(v));

        Forum.stop();
        result[0] = null;
        a.app.images.load(ApiClient.avatarUrl("MIRA"), new ImageView(a), cb);
        // Nothing is waited for, so the callback must have run inside load. A name that differs
        // only in case is answered from memory.
        assertEquals("ok", result[0]);
        result[0] = null;
        // A name that was never loaded needs the network, which is down, so the callback gets an
        // error message.
        a.app.images.load(ApiClient.avatarUrl("Tobias"), new ImageView(a), cb);
        Shown.until("the failure", () -> result[0] != null);
        assertNotEquals("ok", result[0]);
    }

    @Test public void pagesShowTheirErrorAndTryAgainOnceTheForumIsBack() {
        // The forum is stopped before the first visit, so the blog's first load fails.
        Forum.stop();
        a.goTo(MainActivity.NAV_BLOG, false);
        Shown.until(a, "Try again");
        assertTrue(shown().contains("Can't reach forum.example. Check your internet connection."));
        Forum.fresh(false);
        // The same Try again button reloads the page once the forum is back.
        Shown.tap(Shown.content(a), "Try again");
        Shown.until(a, "100 phones!");

        // An unknown thread id and an unknown member name each get their own message, and both
        // pages still offer Try again.
        a.push(new com.elberia.app.screens.ThreadScreen("9999"));
        Shown.until(a, "That thread doesn't exist.");
        a.push(new com.elberia.app.screens.ProfileScreen("Nobody"));
        Shown.until(a, "No member by that name.");
        assertTrue(shown().contains("Try again"));
    }
}
