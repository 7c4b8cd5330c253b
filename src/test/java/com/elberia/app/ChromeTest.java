package com.elberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elberia.app.screens.ProfileScreen;
import com.elberia.app.ui.Palette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChromeTest {

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private MainActivity a = controller.get();

    private String title() { return Shown.texts(Shown.header(a)).get(1); }

    @Test public void startsTheAppFromTheManifestOnHome() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals("Home", title());
        List<String> shown = Shown.texts(Shown.content(a));
        assertTrue(shown.contains("What's up guys, Blueharbor here!"));
        assertTrue(shown.contains("04 / SUPPORT THE SITE"));
        assertEquals(View.GONE, Shown.drawer(a).getVisibility());
    }

    @Test public void drawerOpensClosesAndNavigatesWithHighlight() {
        View menu = Shown.header(a).getChildAt(0);
        menu.performClick();
        assertEquals(View.VISIBLE, Shown.drawer(a).getVisibility());
        List<String> labels = Shown.texts(Shown.drawer(a));
        for (String l : new String[]{"Home", "Blog", "Store", "My Collection", "Forum", "Chat", "Rules",
                "Socials", "Customise", "Account"}) assertTrue(l, labels.contains(l));

        Shown.tap(Shown.drawer(a), "Rules");
        assertEquals("Rules", title());
        menu.performClick();
        TextView rules = Shown.get(Shown.drawer(a), "Rules"), home = Shown.get(Shown.drawer(a), "Home");
        Palette p = a.app.palette;
        assertEquals(p.accent, rules.getCurrentTextColor());
        assertEquals(p.muted, home.getCurrentTextColor());

        // The Back key closes it before anything else.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Rules", title());
        assertEquals(View.GONE, Shown.root(a).getChildAt(1).getVisibility());
    }

    @Test public void backGlyphAndBackKeyPopAPushedScreen() {
        a.push(new ProfileScreen("rowan"));
        assertEquals("rowan", title());
        Shown.header(a).getChildAt(0).performClick();
        assertEquals("Home", title());
        assertEquals(View.GONE, Shown.drawer(a).getVisibility());

        a.push(new ProfileScreen("rowan"));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Home", title());
    }

    @Test public void headerActionRunsTheScreensAction() {
        TextView action = (TextView) Shown.header(a).getChildAt(2);
        assertEquals(View.GONE, action.getVisibility());
        a.goTo(MainActivity.NAV_BLOG, false);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Refresh", action.getText().toString());
        action.performClick();
        assertNotNull(Shown.find(Shown.content(a), "Loading\u2026"));
    }

    @Test public void pickedThemeRecoloursTheChromeAndSurvivesARestart() {
        a.goTo(MainActivity.NAV_CUSTOMISE, false);
        Shown.tap(Shown.content(a), "Light");
        Palette light = Palette.byId("light");
        assertEquals(light, a.app.palette);
        assertEquals(light.headerBg, ((ColorDrawable) Shown.header(a).getBackground()).getColor());
        assertEquals(light.headerBg, ((ColorDrawable) Shown.drawer(a).getBackground()).getColor());
        assertTrue(Shown.texts(Shown.content(a)).contains("\u2713"));

        a.app.onCreate();
        controller.recreate();
        a = controller.get();
        assertEquals("light", a.app.palette.id);
        assertEquals(light.headerBg, ((ColorDrawable) Shown.header(a).getBackground()).getColor());
    }
}
