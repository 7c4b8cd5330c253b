/*
 * Lays out a static device collection: an accent banner with the total from
 * CollectionData.total(), then one card per category. CATEGORIES and DEVICES are parallel arrays
 * read by the same index, so each card's title comes from CATEGORIES[ci] and its rows from
 * DEVICES[ci]. Everything is drawn in onBody from that data, with no loading or network step.
 */
package com.elberia.app.screens;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elberia.app.data.CollectionData;
import com.elberia.app.ui.Palette;
import com.elberia.app.ui.ScrollScreen;
import com.elberia.app.ui.Ui;

/**
 * My Collection — static content: the {@link CollectionData} lists rendered as
 * category cards under an accent total banner.
 */
public class CollectionScreen extends ScrollScreen {

    @Override public String title() { return "My Collection"; }
    @Override public String eyebrow() { return "Tech collection"; }

    @Override protected String subtitle() {
        return "My current phone and tablet collection. I'll update this list whenever I get a new device.";
    }

    @Override protected void onBody(final LinearLayout body) {
        final Palette p = p();

        // ---- total banner: accent background, accent-ink text ----
        LinearLayout banner = Ui.row();
        banner.setBackgroundDrawable(Ui.rounded(p.accent, 0, 14f));
        banner.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(banner, 16, 13, 16, 13);

        // The total comes from CollectionData and is not recomputed from the arrays here.
        TextView total = Ui.text(CollectionData.total() + " devices", 17, p.accentInk, true);
        banner.addView(total);
        banner.addView(Ui.flex());

        TextView kinds = Ui.text("Phones & tablets", 13, Ui.fade(p.accentInk, 0.80f));
        banner.addView(kinds);
        block(banner, 22);

        // ---- one card per category ----
        for (int ci = 0; ci < CollectionData.CATEGORIES.length; ci++) {
            final String category = CollectionData.CATEGORIES[ci];
            // DEVICES needs an entry for every category index, or this lookup throws.
            final String[] devices = CollectionData.DEVICES[ci];

            LinearLayout card = Ui.cardBox(p);

            card.addView(Ui.label(category, p));
            card.addView(Ui.vspace(7));

            // Example: 1 device reads "1 device", 3 read "3 devices", and 0 also reads "0
            // devices".
            String count = devices.length + (devices.length == 1 ? " device" : " devices");
            card.addView(Ui.text(count, 19, p.text, true));
            card.addView(Ui.vspace(11));

            for (int i = 0; i < devices.length; i++) {
                // accent dot + soft device name
                LinearLayout row = Ui.row();
                View dot = new View(app);
                dot.setBackgroundDrawable(Ui.oval(p.accent, 0));
                // A 6dp square with an oval drawable renders as a small round dot.
                dot.setLayoutParams(new ViewGroup.LayoutParams(Ui.dp(6), Ui.dp(6)));
                row.addView(dot);
                row.addView(Ui.gap(10));

                TextView name = Ui.body(devices[i], p);
                name.setTextColor(p.soft);
                row.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                card.addView(row);

                // Spacing goes only between rows, so the last row sits directly on the card's
                // bottom padding.
                if (i < devices.length - 1) card.addView(Ui.vspace(7));
            }

            block(card, 14);
        }
    }
}
