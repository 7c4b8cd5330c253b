package com.elberia.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What a person sees of MainActivity, and their taps, for the tests and the start. */
final class Shown {
    private Shown() {}

    /** The chrome's root: the header column, the scrim and the drawer. */
    static FrameLayout root(MainActivity a) {
        return (FrameLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ViewGroup header(MainActivity a) { return (ViewGroup) ((ViewGroup) root(a).getChildAt(0)).getChildAt(0); }

    static ViewGroup content(MainActivity a) { return (ViewGroup) ((ViewGroup) root(a).getChildAt(0)).getChildAt(2); }

    static ViewGroup drawer(MainActivity a) { return (ViewGroup) root(a).getChildAt(2); }

    /** The texts of every shown TextView under v, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : all(v, TextView.class)) out.add(t.getText().toString());
        return out;
    }

    /** Every shown view of this type under v, in layout order. */
    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(v, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** The full-width pictures under v, leaving out avatars. */
    static List<ImageView> pictures(View v) {
        List<ImageView> out = all(v, ImageView.class);
        out.removeIf(i -> i.getLayoutParams().width != -1);
        return out;
    }

    /** The first shown TextView under v whose text is exactly this. */
    static TextView find(View v, String text) {
        for (TextView t : all(v, TextView.class)) if (t.getText().toString().equals(text)) return t;
        return null;
    }

    static TextView get(View v, String text) {
        TextView t = find(v, text);
        assertNotNull("no \"" + text + "\" among " + texts(v), t);
        return t;
    }

    /** Taps the text as a finger would: the nearest clickable view that holds it takes the click. */
    static void tap(View v, String text) {
        View t = get(v, text);
        while (!t.isClickable()) t = (View) t.getParent();
        t.performClick();
        idle();
    }

    /** Taps the last of several views with this text, such as a form's button under its tab. */
    static void tapLast(View v, String text) {
        List<TextView> all = all(v, TextView.class);
        all.removeIf(t -> !t.getText().toString().equals(text));
        all.get(all.size() - 1).performClick();
        idle();
    }

    /** Types into the field that shows this hint. */
    static void type(View v, String hint, String text) {
        for (EditText e : all(v, EditText.class)) if (hint.equals(String.valueOf(e.getHint()))) { e.setText(text); return; }
        fail("no field \"" + hint + "\"");
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Waits for this toast. */
    static void toasted(String text) {
        until("the toast \"" + text + "\"", () -> text.equals(toast()));
    }

    /** Logs in from the Account page as a member would. */
    static void logIn(MainActivity a, String name, String password) {
        a.goTo(MainActivity.NAV_ACCOUNT, false);
        type(content(a), "Username", name);
        type(content(a), "Password", password);
        tapLast(content(a), "Log in");
        toasted("Welcome back, " + name + "!");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits until the page shows this text. */
    static void until(MainActivity a, String text) {
        until("\"" + text + "\"", () -> find(content(a), text) != null);
    }

    /** Runs the main thread until the condition holds, while the network answers on its own threads. */
    static void until(String what, Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (done.call()) return;
                Thread.sleep(15);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }
}
