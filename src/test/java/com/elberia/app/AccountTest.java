package com.elberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String CODE = "[A-Z0-9]{4}(-[A-Z0-9]{4}){4}";
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before public void start() {
        Forum.fresh(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        a.goTo(MainActivity.NAV_ACCOUNT, false);
    }

    private View page() { return Shown.content(a); }

    private void fill(String tab, String name, String password, String confirm) {
        Shown.tap(page(), tab);
        Shown.type(page(), "Username", name);
        Shown.type(page(), "Password", password);
        Shown.type(page(), "Confirm password", confirm);
    }

    /** The code on the recovery panel, under its label. */
    private String panelCode() {
        List<String> t = Shown.texts(page());
        return t.get(t.indexOf("YOUR RECOVERY CODE") + 1);
    }

    @Test public void creatingAnAccountShowsTheRecoveryCodeToCopy() {
        fill("Create account", "Newbie", "longpassword", "longpassword");
        Shown.tapLast(page(), "Create account");
        Shown.toasted("Account created.");
        assertEquals("Newbie", a.app.user);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String code = panelCode();
        assertTrue(code, code.matches(CODE));
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(code + "\n"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shown.idle();
        assertEquals(code, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("Recovery code copied.", Shown.toast());
        Shown.tap(page(), "I've saved it");
        assertFalse(Shown.texts(page()).contains("YOUR RECOVERY CODE"));

        // One account a device: the same install can't make a second one.
        Shown.tap(page(), "Sign out");
        Shown.toasted("Signed out.");
        fill("Create account", "Another", "longpassword", "longpassword");
        Shown.tapLast(page(), "Create account");
        Shown.toasted("This device already has an account.");
    }

    @Test public void theFormChecksWhatIsTypedBeforeSending() {
        fill("Create account", "ab1", "longpassword", "longpassword");
        Shown.tapLast(page(), "Create account");
        assertEquals("Usernames can only contain letters (A to Z), 3 to 20 of them. No numbers, spaces or symbols.", Shown.toast());
        fill("Create account", "Abe", "short", "short");
        Shown.tapLast(page(), "Create account");
        assertEquals("Password must be at least 8 characters.", Shown.toast());
        fill("Create account", "Abe", "longpassword", "longpasswore");
        Shown.tapLast(page(), "Create account");
        assertEquals("The two passwords don't match.", Shown.toast());
        fill("Reset", "Abe", "longpassword", "longpassword");
        Shown.tap(page(), "Reset password");
        assertEquals("Enter your recovery code.", Shown.toast());
        assertNull(a.app.user);

        Shown.tap(page(), "Log in");
        Shown.type(page(), "Password", "wrongpassword");
        Shown.tapLast(page(), "Log in");
        Shown.toasted("Wrong username or password.");
    }

    @Test public void logInGetANewCodeSignOutAndResetWithIt() {
        Shown.logIn(a, "Mira", "password123");
        assertEquals("SIGNED IN", Shown.texts(Shown.header(a)).get(0));
        Shown.tap(page(), "Get a new code");
        assertEquals("Enter your current password first.", Shown.toast());
        Shown.type(page(), "Current password", "not-it-at-all");
        Shown.tap(page(), "Get a new code");
        Shown.toasted("Wrong password.");
        Shown.type(page(), "Current password", "password123");
        Shown.tap(page(), "Get a new code");
        Shown.until(a, "YOUR RECOVERY CODE");
        String code = panelCode();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(code));

        // Neither the code nor a half-typed password is left for the next member on this page.
        Shown.type(page(), "Current password", "half-typed");
        Shown.tap(page(), "Sign out");
        Shown.toasted("Signed out.");
        Shown.type(page(), "Username", "Tobias");
        Shown.type(page(), "Password", "password123");
        Shown.tapLast(page(), "Log in");
        Shown.toasted("Welcome back, Tobias!");
        assertFalse(Shown.texts(page()).contains("YOUR RECOVERY CODE"));
        assertEquals("", Shown.all(page(), EditText.class).get(0).getText().toString());

        Shown.tap(page(), "Sign out");
        Shown.toasted("Signed out.");
        assertNull(a.app.user);
        fill("Reset", "Mira", "brandnewpass", "brandnewpass");
        Shown.type(page(), "Recovery code", code);
        Shown.tap(page(), "Reset password");
        Shown.toasted("Password reset. You're logged in.");
        assertEquals("Mira", a.app.user);
        assertTrue(panelCode().matches(CODE));

        // The code is used up; the new password works.
        Shown.tap(page(), "Sign out");
        Shown.toasted("Signed out.");
        fill("Reset", "Mira", "brandnewpass", "brandnewpass");
        Shown.type(page(), "Recovery code", code);
        Shown.tap(page(), "Reset password");
        Shown.toasted("That recovery code doesn't match.");
        Shown.logIn(a, "Mira", "brandnewpass");
    }

    @Test public void theSessionOutlivesARestartUntilTheForumForgetsIt() {
        Shown.logIn(a, "Tobias", "password123");
        // A new App reads the saved user and cookie; the session is checked at start.
        a.app.onCreate();
        controller.recreate();
        a = controller.get();
        a.goTo(MainActivity.NAV_FORUM, false);
        Shown.until(a, "Logged in as Tobias");
        Shown.tap(page(), "Notifications");
        Shown.until(a, "No notifications yet. Hearts and replies will show up here.");

        Forum.fresh(false);
        a.app.onCreate();
        controller.recreate();
        a = controller.get();
        Shown.toasted("Your session expired. Please log in again.");
        assertNull(a.app.user);
        a.goTo(MainActivity.NAV_FORUM, false);
        Shown.until(a, "You're browsing as a guest.");
    }
}
