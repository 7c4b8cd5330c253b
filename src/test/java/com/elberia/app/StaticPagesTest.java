package com.elberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StaticPagesTest {

    private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    private String opened() {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getData().toString();
    }

    @Test public void homeLinksOpenTheSiteAndSocials() {
        Shown.tap(Shown.content(a), "Support on Tipeeestream");
        assertEquals("https://www.tipeeestream.com/blueharbor/donation", opened());
        Shown.tap(Shown.content(a), "Open the website");
        assertEquals("https://blueharbor.example/", opened());
        Shown.tap(Shown.content(a), "Socials");
        assertEquals("Socials", Shown.texts(Shown.header(a)).get(1));
    }

    @Test public void collectionShowsThirteenCategoriesAndTheTotal() {
        a.goTo(MainActivity.NAV_COLLECTION, false);
        List<String> shown = Shown.texts(Shown.content(a));
        assertTrue(shown.contains("113 devices"));
        assertTrue(shown.contains("42 devices"));
        assertTrue(shown.contains("Miscellaneous (Tablets)"));
        // The page head, the banner, then one card a category, each after its spacer.
        ViewGroup body = (ViewGroup) ((ViewGroup) Shown.content(a).getChildAt(0)).getChildAt(0);
        assertEquals(1 + 2 + 13 * 2, body.getChildCount());
    }

    @Test public void rulesAreNumberedOneToEighteenInFourSections() {
        a.goTo(MainActivity.NAV_RULES, false);
        List<String> shown = Shown.texts(Shown.content(a));
        List<String> numbers = new ArrayList<>();
        for (String s : shown) if (s.matches("\\d+\\. .*")) numbers.add(s.substring(0, s.indexOf('.')));
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 18; i++) expected.add(String.valueOf(i));
        assertEquals(expected, numbers);
        for (String section : new String[]{"ACCOUNTS", "POSTING", "MODERATION", "GOOD TO KNOW"})
            assertTrue(section, shown.contains(section));
        assertTrue(shown.contains("13. Rule-breaking has consequences. Posts can be deleted, accounts can be banned, everything an account has posted can be removed, and the forum can be closed, with or without a warning. The admin's decisions are final."));
    }

    @Test public void eachSocialRowOpensItsLink() {
        a.goTo(MainActivity.NAV_SOCIALS, false);
        String[][] rows = {{"YouTube", "https://www.youtube.com/@Gadgetrix"}, {"Instagram", "https://www.instagram.com/gadgetrix"},
                {"TikTok", "https://www.tiktok.com/@gadgetrix"}, {"X", "https://x.com/gadgetrix"},
                {"Discord Server", "https://discord.gg/EXAMPLEINVITE"}};
        for (String[] row : rows) {
            Shown.tap(Shown.content(a), row[0]);
            assertEquals(row[1], opened());
        }
    }
}
