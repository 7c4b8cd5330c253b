/*
 * Lists each ContentData.SOCIALS entry as a tappable row with its name and an arrow. Each entry is
 * a [name, url] pair, and tapping a row passes the url to the host's openUrl. A closing note says
 * links open in the browser.
 */
package com.elberia.app.screens;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elberia.app.data.ContentData;
import com.elberia.app.ui.Palette;
import com.elberia.app.ui.ScrollScreen;
import com.elberia.app.ui.Ui;

/** Socials: one tappable row per platform. Opens the link via host. */
public class SocialsScreen extends ScrollScreen {

    @Override public String title() { return "Socials"; }
    @Override public String eyebrow() { return "Find me on"; }
    @Override protected String subtitle() {
        return "Follow along, watch the videos, or come hang out with the community.";
    }

    @Override
    protected void onBody(LinearLayout col) {
        Palette p = p();
        for (int i = 0; i < ContentData.SOCIALS.length; i++) {
            final String name = ContentData.SOCIALS[i][0];
            final String url = ContentData.SOCIALS[i][1];

            LinearLayout row = Ui.row();
            row.setBackgroundDrawable(Ui.rowPress(p, 14f));
            row.setGravity(Gravity.CENTER_VERTICAL);
            Ui.pad(row, 16, 17, 16, 17);
            row.setClickable(true);
            row.setFocusable(true);
            // Weight 1 makes the name take the remaining width, which pushes the arrow to the
            // right edge.
            row.addView(Ui.text(name, 16, p.text, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(Ui.text("→", 17, p.accent, true));
            row.setOnClickListener(new View.OnClickListener() {
                // The url is captured per row through the final local, so each row opens its own
                // entry.
                @Override public void onClick(View v) { host.openUrl(url); }
            });

            // The first row sits 22 below the header, and later rows are spaced 11 apart.
            block(row, i == 0 ? 22 : 11);
        }

        block(Ui.text("Opening a link leaves the app and goes to your browser.", 13, p.faint), 18);
    }
}
