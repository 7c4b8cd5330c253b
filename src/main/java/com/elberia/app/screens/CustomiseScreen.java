package com.elberia.app.screens;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elberia.app.ui.Palette;
import com.elberia.app.ui.ScrollScreen;
import com.elberia.app.ui.Ui;

/**
 * Customise — theme picker.
 *
 * Only you see your theme; tapping a row applies it via app.setTheme, clears the
 * image cache, toasts the choice, and refreshes the chrome.
 */
public class CustomiseScreen extends ScrollScreen {

    @Override public String title() { return "Customise"; }
    @Override public String eyebrow() { return "Personalise"; }

    @Override protected String subtitle() {
        return "Pick a theme for the app. It's saved on this device, so it stays next "
                + "time you open it.";
    }

    @Override protected void onBody(final LinearLayout body) {
        // Captured when the body is built; rows compare against this to mark the selection.
        final Palette current = p();
        final Palette[] themes = Palette.all();

        block(Ui.text("Only you see your theme. Nobody else's view changes.", 13, current.faint), 18);

        for (int i = 0; i < themes.length; i++) {
            // The first row sits 14 below the note, later rows 11 apart.
            block(themeRow(themes[i], current), (i == 0) ? 14 : 11);
        }
    }

    /** One tappable theme row: swatch, name, tagline, and a check when active. */
    private View themeRow(final Palette theme, final Palette current) {
        // Themes match by id, not by object identity.
        final boolean selected = theme.id.equals(current.id);

        LinearLayout row = Ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(row, 14, 13, 14, 13);
        row.setClickable(true);
        row.setFocusable(true);
        row.setBackgroundDrawable(Ui.rounded(
                selected ? Ui.fade(theme.accent, 0.12f) : current.panel,
                selected ? theme.accent : current.line,
                14f));

        // Colour swatch: a small block in that theme's background + an accent bar.
        row.addView(swatch(theme));
        row.addView(Ui.gap(14));

        LinearLayout txt = Ui.col();
        txt.addView(Ui.text(theme.name, 16, selected ? theme.accent : current.text, true));
        txt.addView(Ui.text(theme.note, 13, current.muted));
        row.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        if (selected) {
            row.addView(Ui.text("\u2713", 18, theme.accent, true));
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // Already on this theme — nothing to change.
                if (theme.id.equals(app.palette.id)) return;
                // The theme is set before refreshChrome so the refresh uses the new palette.
                app.setTheme(theme.id);
                app.images.clear();
                host.toast("Theme: " + theme.name);
                host.refreshChrome();
            }
        });
        return row;
    }

    /** A 46dp rounded swatch showing the theme's background (gradient if it has one) and its accent. */
    private View swatch(final Palette theme) {
        FrameLayout box = new FrameLayout(app);
        int size = Ui.dp(46);

        // Three stops run from top-left to bottom-right. GradientDrawable takes pixels, hence the
        // dpf conversion.
        if (theme.gradient) {
            GradientDrawable g = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{theme.gradA, theme.gradM, theme.gradB});
            g.setCornerRadius(Ui.dpf(12f));
            box.setBackgroundDrawable(g);
        } else {
            // A faint white outline keeps the swatch edge visible against a background close to
            // its own colour.
            box.setBackgroundDrawable(Ui.rounded(theme.bg, Ui.fade(Color.WHITE, 0.12f), 12f));
        }

        // accent bar bottom-left so the chip reads as the theme, not just a colour.
        View dot = new View(app);
        dot.setBackgroundDrawable(Ui.rounded(theme.accent, 0, 3));
        // A 20×5dp bar pinned 9dp in from the bottom-left corner of the 46dp box.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Ui.dp(20), Ui.dp(5), Gravity.BOTTOM | Gravity.LEFT);
        params.leftMargin = Ui.dp(9);
        params.bottomMargin = Ui.dp(9);
        box.addView(dot, params);

        box.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        return box;
    }
}
