package com.elberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.elberia.app.screens.AccountScreen;
import com.elberia.app.screens.ChatScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private MainActivity a;

    @Before public void start() {
        Forum.fresh(false);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View page() { return a.findViewById(android.R.id.content); }

    private void poll() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000)); }

    @Test public void aGuestReadsAndIsAskedToLogIn() {
        a.goTo(MainActivity.NAV_CHAT, false);
        Shown.until(a, "Welcome to the chat, everyone!");
        assertTrue(Shown.texts(page()).contains("@Mira I might try one tonight."));
        assertTrue(Shown.texts(page()).contains("You're reading as a guest. Log in or register on the Forum page to join the conversation."));
        Shown.tap(page(), "Send");
        assertEquals("Log in on the Account page to send a message.", Shown.toast());
        assertTrue(a.current() instanceof AccountScreen);
    }

    @Test public void membersChatWithPresenceTypingAndMentions() {
        Forum.Client tobias = new Forum.Client("Tobias");
        Shown.logIn(a, "Mira", "password123");
        a.goTo(MainActivity.NAV_CHAT, false);
        Shown.until(a, "Welcome to the chat, everyone!");
        Shown.type(page(), "Message as Mira... (type @ to mention someone)", "   ");
        Shown.tap(page(), "Send");
        Shown.type(page(), "Message as Mira... (type @ to mention someone)", "Hello @Tobias and @tobias!");
        Shown.tap(page(), "Send");
        Shown.until(a, "Hello @Tobias and @tobias!");
        Shown.until(a, "0 / 300");

        tobias.post("{\"action\":\"chatPing\"}");
        tobias.post("{\"action\":\"chatTyping\"}");
        assertTrue(tobias.post("{\"action\":\"chatSend\",\"text\":\"Hi Mira\",\"website\":\"\"}").startsWith("200 "));
        poll();
        Shown.until(a, "Hi Mira");
        assertTrue(Shown.texts(page()).contains("2 people online in the chat"));

        tobias.post("{\"action\":\"chatTyping\"}");
        poll();
        Shown.until(a, "Tobias is typing...");

        // Leaving the page tells the stand-in: only Tobias is left online.
        a.goTo(MainActivity.NAV_HOME, false);
        Shown.until("the leave", () -> tobias.post("{\"action\":\"chatPing\"}").contains("\"online\":1"));

        // One mention a member, however often it is written; it opens the chat.
        String list = tobias.post("{\"action\":\"notifList\"}");
        assertTrue(list, list.contains("\"unread\":1") && list.contains("\"id\":\"chat\""));
    }

    @Test public void aMentionInTheListOpensTheChat() {
        new Forum.Client("Mira").post("{\"action\":\"chatSend\",\"text\":\"@Lena look at this\",\"website\":\"\"}");
        Shown.logIn(a, "Lena", "password123");
        a.push(new com.elberia.app.screens.NotificationsScreen());
        Shown.until(a, "sent you a notification");
        assertTrue(Shown.texts(page()).contains("\u201c@Lena look at this\u201d"));
        Shown.tap(Shown.content(a), "sent you a notification");
        assertTrue(a.current() instanceof ChatScreen);
    }

    @Test public void aClosedChatShowsItsCardAndRefusesSending() {
        Shown.logIn(a, "Mira", "password123");
        Forum.stub.locked = true;
        a.goTo(MainActivity.NAV_CHAT, false);
        Shown.until(a, "The chat is closed");
        Shown.type(page(), "Message as Mira... (type @ to mention someone)", "anyone?");
        Shown.tap(page(), "Send");
        assertEquals("The chat is closed, so nobody can send messages for now.", Shown.toast());
        // Only the compose field holds it: nothing was sent.
        assertEquals(1, Shown.texts(page()).stream().filter("anyone?"::equals).count());
    }

    @Test public void aFailedPollKeepsTheMessagesAndSaysWhy() {
        a.goTo(MainActivity.NAV_CHAT, false);
        Shown.until(a, "Welcome to the chat, everyone!");
        Forum.stop();
        poll();
        Shown.toasted("Can't reach forum.example. Check your internet connection.");
        assertTrue(Shown.texts(page()).contains("Welcome to the chat, everyone!"));
        assertNull(Shown.find(page(), "Try again"));
    }
}
