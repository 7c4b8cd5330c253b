/*
 * Shows sale listings fetched from the API as a paged column of cards, each with a title, body,
 * optional tappable photo and an outbound listing button. load() replaces the item list and resets
 * paging, then finishLoad() hands control back to the inherited ScrollScreen, which builds the
 * content through onBody(). onBody() renders the loading, error or empty state; otherwise it shows
 * the first `shown` items plus a button that raises `shown` and asks the host to rebuild.
 */
package com.elberia.app.screens;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elberia.app.model.Models;
import com.elberia.app.net.ApiClient;
import com.elberia.app.net.Cb;
import com.elberia.app.ui.Palette;
import com.elberia.app.ui.ScrollScreen;
import com.elberia.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Stuff for sale; each listing links out to Vinted. Nothing bought here. */
public class StoreScreen extends ScrollScreen {

    /**
     * Page size for the listing: the first build shows 12 cards and each "Show older listings" tap
     * adds 12 more, so 30 items appear as 12, then 24, then all 30.
     */
    private static final int STEP = 12;
    private final List<Models.StoreItem> items = new ArrayList<>();
    /**
     * Number of cards to render. It can exceed items.size() after the last page, which is why
     * onBody clamps it with Math.min.
     */
    private int shown = STEP;

    public StoreScreen() {
        actionLabel = "Refresh";
        onAction = new View.OnClickListener() { public void onClick(View v) { trigger(); } };
    }

    public String title() { return "Store"; }
    public String eyebrow() { return "For sale"; }

    protected String subtitle() {
        return "Phones and other things I'm selling. Everything is sold on Vinted: nothing is bought on this website, the button on each listing just takes you to the listing on Vinted, where payment and everything else is handled.";
    }

    @Override protected boolean needsLoad() { return true; }

    @Override protected void load() {
        // Each successful fetch swaps the whole list and resets paging to one page, so a refresh
        // never keeps an expanded view.
        app.api.getFresh("store=1", new Cb<JSONObject>() {
            public void ok(JSONObject data) {
                items.clear();
                items.addAll(Models.items(data.optJSONArray("items")));
                shown = STEP;
                finishLoad();
            }
            public void err(String message) { failLoad(message); }
        });
    }

    @Override protected void onBody(LinearLayout body) {
        Palette p = p();
        // 1 = loading, 3 = error
        if (state == 1) { block(loadingBlock(), 22); return; }
        if (state == 3) { block(errorBlock(), 22); return; }

        if (items.isEmpty()) {
            block(Ui.text("Nothing for sale right now. Check back soon!", 15, p.muted), 22);
            return;
        }

        // With shown = 24 and 30 items, n = 24. The first card gets a 22 gap above it and every
        // later card gets 14.
        int n = Math.min(shown, items.size());
        for (int i = 0; i < n; i++) block(itemCard(items.get(i), p), i == 0 ? 22 : 14);

        // The button only appears while hidden items remain. With exactly 12 items and shown = 12,
        // it is omitted.
        if (items.size() > shown) {
            LinearLayout row = Ui.col();
            TextView more = Ui.ghost(p, "Show older listings", new View.OnClickListener() {
                // The tap only widens the window and rebuilds from the items already held; nothing
                // is refetched.
                public void onClick(View v) { shown += STEP; host.rebuildCurrent(); }
            });
            more.setGravity(Gravity.CENTER);
            row.addView(more);
            block(row, 18);
        }
    }

    private View itemCard(final Models.StoreItem item, Palette p) {
        LinearLayout card = Ui.cardBox(p);
        card.addView(Ui.text(item.title, 19, p.text, true));

        card.addView(Ui.vspace(11));
        TextView body = Ui.body(item.body, p);
        body.setTextColor(p.soft);
        card.addView(body);

        // The photo URL is derived from the item id, and tapping the photo opens that image URL,
        // not the listing link.
        if (item.img) {
            card.addView(Ui.vspace(12));
            final String url = ApiClient.storeImageUrl(item.id);
            ImageView photo = new ImageView(app);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setClickable(true);
            photo.setBackgroundDrawable(Ui.rounded(p.panel2, p.line, 12));
            photo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(190)));
            photo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { host.openUrl(url); }
            });
            card.addView(photo);
            app.images.load(url, photo, null);
        }

        // The footer, with both its button and its age label, is added only for links beginning
        // with "http". Any other link drops the timestamp too, even when created is set.
        if (item.link != null && item.link.startsWith("http")) {
            card.addView(Ui.vspace(12));
            LinearLayout foot = Ui.row();
            foot.addView(Ui.button(p, "View on Vinted", new View.OnClickListener() {
                public void onClick(View v) { host.openUrl(item.link); }
            }));
            // A created value of zero or less hides the age label but leaves the button in place.
            if (item.created > 0) {
                foot.addView(Ui.flex());
                foot.addView(Ui.text(Models.ago(item.created), 12, p.faint));
            }
            card.addView(foot);
        }
        return card;
    }
}
