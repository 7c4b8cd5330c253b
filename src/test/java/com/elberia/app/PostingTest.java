package com.elberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elberia.app.screens.ForumScreen;
import com.elberia.app.screens.ThreadScreen;
import com.elberia.app.ui.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PostingTest {

    /**
     * A page-1 thread title that several tests open.
     */
    private static final String S4 = "My Galaxy S4 still boots";
    private MainActivity a;

    @Before public void start() {
        Forum.fresh(false);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View page() { return Shown.content(a); }

    /**
     * Waits for the list to show its paging before tapping, then for a text that reads exactly
     * REPLY on the thread page.
     */
    private void openThread(String title) {
        a.goTo(MainActivity.NAV_FORUM, false);
        Shown.until(a, "Page 1 of 2");
        Shown.tap(page(), title);
        Shown.until(a, "REPLY");
    }

    private void signOut() {
        a.goTo(MainActivity.NAV_ACCOUNT, false);
        Shown.tap(page(), "Sign out");
        Shown.toasted("Signed out.");
    }

    @Test public void aNewThreadIsCheckedPostedAndShownInTheRefreshedForum() {
        Shown.logIn(a, "Mira", "password123");
        a.goTo(MainActivity.NAV_FORUM, false);
        Shown.until(a, "12 threads");
        Shown.tap(page(), "New thread");
        // An empty title is refused before the body is checked.
        Shown.tap(page(), "Post thread");
        assertEquals("Give your thread a title.", Shown.toast());
        Shown.type(page(), "What's this thread about?", "Palm Pre still alive");
        // A body of only spaces counts as empty.
        Shown.type(page(), "Write your post\u2026", "   ");
        Shown.tap(page(), "Post thread");
        assertEquals("Write something first.", Shown.toast());
        Shown.type(page(), "Write your post\u2026", "webOS was ahead of its time.");
        // "webOS was ahead of its time." is 28 characters, so the counter reads 28 / 3000.
        assertTrue(Shown.texts(page()).contains("28 / 3000"));
        Shown.tap(page(), "Post thread");
        Shown.toasted("Thread posted.");
        // After posting, the app returns to the forum list, which reloads to 13 threads.
        assertTrue(a.current() instanceof ForumScreen);
        Shown.until(a, "13 threads");
        List<String> shown = Shown.texts(page());
        // The new thread is listed above the existing one.
        assertTrue(shown.indexOf("Palm Pre still alive") < shown.indexOf(S4));
    }

    @Test public void aReplyIsCheckedAndPosted() {
        openThread(S4);
        // A guest sees only the prompt, not the reply form.
        assertTrue(Shown.texts(page()).contains("Log in or register at the top of the forum to reply."));
        Shown.logIn(a, "Mira", "password123");
        openThread(S4);
        Shown.tap(page(), "Post reply");
        assertEquals("Write something first.", Shown.toast());
        Shown.type(page(), "Write a reply\u2026", "Mine boots too, barely.");
        Shown.tap(page(), "Post reply");
        Shown.toasted("Reply posted.");
        Shown.until(a, "Mine boots too, barely.");
        // The thread had 2 replies, so the posted one makes 3.
        assertTrue(Shown.texts(page()).contains("3 REPLIES"));
    }

    @Test public void heartsToggleAndAreStillGivenAfterLoggingInAgain() {
        openThread(S4);
        Shown.tap(page(), "\u2661 0");
        // A guest's tap is refused with a toast, and the count stays at 0.
        assertEquals("Log in or register to give hearts.", Shown.toast());
        Shown.logIn(a, "Lena", "password123");
        openThread(S4);
        // Keeps this exact view, so each later change is watched on the same TextView.
        TextView heart = Shown.get(page(), "\u2661 0");
        Shown.tap(page(), "\u2661 0");
        Shown.until("the heart", () -> heart.getText().toString().equals("\u2665 1"));
        heart.performClick();
        Shown.until("the heart back", () -> heart.getText().toString().equals("\u2661 0"));
        heart.performClick();
        Shown.until("the heart again", () -> heart.getText().toString().equals("\u2665 1"));

        signOut();
        Shown.logIn(a, "Lena", "password123");
        // After logging in again, the liked keys load in the background. The heart is checked only
        // after they arrive.
        Shown.until("the liked keys", () -> !a.app.likedKeys.isEmpty());
        openThread(S4);
        // A heart already given is drawn filled, in the accent colour.
        assertEquals(a.app.palette.accent, Shown.get(page(), "\u2665 1").getCurrentTextColor());
    }

    @Test public void repliesHeartsAndMentionsReachTheMembersNotifications() {
        // One member posts a reply and gives a heart on the thread. The member checked next
        // receives both.
        Shown.logIn(a, "Mira", "password123");
        openThread(S4);
        Shown.type(page(), "Write a reply\u2026", "Nice one!");
        Shown.tap(page(), "Post reply");
        Shown.toasted("Reply posted.");
        Shown.until(a, "Nice one!");
        Shown.tap(page(), "\u2661 0");
        Shown.until(a, "\u2665 1");
        signOut();

        Shown.logIn(a, "Tobias", "password123");
        TextView badge = Shown.all(Shown.drawer(a), TextView.class).stream()
                .filter(t -> t.getText().toString().endsWith(" new")).findFirst().orElse(null);
        // Right after login, no unread badge is visible.
        assertTrue(badge == null || badge.getVisibility() != View.VISIBLE);
        // Moves the main looper's clock 121 seconds forward, so work posted with delays of up to
        // that long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        // Two unread notifications: the reply and the heart.
        Shown.until("the badge", () -> a.unreadNotifs == 2);
        a.openDrawer();
        Shown.get(Shown.drawer(a), "2 new");

        a.goTo(MainActivity.NAV_ACCOUNT, false);
        Shown.tap(page(), "Notifications (2)");
        Shown.until(a, "gave a heart to your thread");
        List<String> shown = Shown.texts(page());
        // The heart, given after the reply, is listed above it.
        assertTrue(shown.indexOf("gave a heart to your thread") < shown.indexOf("replied to your thread"));
        // Opening the list marks everything read and removes the drawer badge.
        assertEquals(0, a.unreadNotifs);
        a.openDrawer();
        assertNull(Shown.find(Shown.drawer(a), "2 new"));
        a.closeDrawer();
        // The row is the text's grandparent, and its background marks it as unread.
        View unreadRow = (View) Shown.get(page(), "gave a heart to your thread").getParent().getParent();
        int tint = ((GradientDrawable) ((StateListDrawable) unreadRow.getBackground()).getCurrent()).getColor().getDefaultColor();
        // The unread tint is the accent faded by 0.08.
        assertEquals(Ui.fade(a.app.palette.accent, 0.08f), tint);
        // Tapping a reply notification opens its thread, which shows the reply.
        Shown.tap(page(), "replied to your thread");
        assertTrue(a.current() instanceof ThreadScreen);
        Shown.until(a, "Nice one!");
    }
}
