/*
 * Fetches one member's profile by name and shows it as a scrolling page that is rebuilt whenever
 * the fetch state changes. onShow starts the first fetch only from idle. trigger marks loading and
 * calls load, whose callback stores the JSON, sets ready or error and asks the host to rebuild the
 * current screen. build chooses a loading view, a retryable error view, the filled profile or a
 * fallback text from state and data. fill adds banner, header with badges, stats, text cards,
 * favourites, links and threads in that fixed order.
 */
package com.elberia.app.screens;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.elberia.app.model.Models;
import com.elberia.app.net.ApiClient;
import com.elberia.app.net.Cb;
import com.elberia.app.ui.Palette;
import com.elberia.app.ui.Screen;
import com.elberia.app.ui.Ui;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** A member's public profile: banner, header, bio, phone, collection,
 *  favourites, social links and recent threads. */
public class ProfileScreen extends Screen {

    /**
     * These are the fetch states that build switches on; state moves from IDLE to LOADING and then
     * to READY or ERROR.
     */
    private static final int IDLE = 0, LOADING = 1, READY = 2, ERROR = 3;

    /**
     * Never null after construction. It is used for the request, the banner URL, the title and as
     * the fallback display name.
     */
    private final String name;
    private int state = IDLE;
    private JSONObject data;
    private String errorMessage;

    public ProfileScreen(String name) {
        // A null name becomes empty, so title, encoding and toLowerCase never see null.
        this.name = name == null ? "" : name;
    }

    /**
     * With an empty name the header reads "Profile".
     */
    @Override public String title() { return this.name.length() == 0 ? "Profile" : this.name; }
    @Override public String eyebrow() { return "Member"; }

    @Override
    public void onShow() {
        // Fetches only from IDLE, so showing the screen again does not refetch; after an error,
        // only the Try again button calls trigger.
        if (state == IDLE) trigger();
    }

    private void trigger() {
        state = LOADING;
        // Clearing the old message keeps a past error from showing if the next request fails
        // without one.
        errorMessage = null;
        load();
    }

    private void load() {
        String enc;
        // URL-encodes the name into the query, so "a b" becomes "profile=a+b". UTF-8 is always
        // supported, so the raw-name fallback only guards the checked exception.
        try { enc = "profile=" + URLEncoder.encode(name, "UTF-8"); }
        catch (Exception e) { enc = "profile=" + name; }
        app.api.getFresh(enc, new Cb<JSONObject>() {
            // Both callbacks set state before rebuild, so the rebuilt view reflects the outcome;
            // data is only assigned on success.
            @Override public void ok(JSONObject json) {
                data = json;
                state = READY;
                rebuild();
            }
            @Override public void err(String message) {
                state = ERROR;
                errorMessage = message;
                rebuild();
            }
        });
    }

    /**
     * Does nothing when no host is attached.
     */
    private void rebuild() { if (host != null) host.rebuildCurrent(); }

    @Override
    public View build() {
        Palette p = p();
        ScrollView sv = new ScrollView(app);
        sv.setVerticalScrollBarEnabled(true);
        // Without fill-viewport the column keeps its natural height, even when it is shorter than
        // the screen.
        sv.setFillViewport(false);

        LinearLayout col = Ui.col();
        Ui.pad(col, 18, 18, 18, 30);

        col.addView(Ui.pageHead(eyebrow(), title(), "", p));

        if (state == LOADING) {
            add(col, Ui.loading(p, "Loading…"), 22);
        } else if (state == ERROR) {
            // A null message from the server becomes a generic sentence.
            String msg = errorMessage == null ? "Something went wrong." : errorMessage;
            add(col, Ui.errorView(p, msg, "Try again", new View.OnClickListener() {
                @Override public void onClick(View v) { trigger(); }
            }), 22);
        } else if (data != null) {
            fill(col, p);
        } else {
            add(col, Ui.text("This profile could not be loaded.", 15, p.muted), 22);
        }

        sv.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return sv;
    }

    private void add(LinearLayout col, View v, int space) {
        // A space of 0 or less adds no spacer, only the view.
        if (space > 0) col.addView(Ui.vspace(space));
        col.addView(v);
    }

    private void fill(LinearLayout col, Palette p) {
        // The server's name is preferred. optString uses the requested name only when the key is
        // missing, so the next line handles a present but empty value.
        String uname = data.optString("name", name);
        if (uname.length() == 0) uname = name;

        if (data.optBoolean("banner")) {
            ImageView banner = new ImageView(app);
            banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
            banner.setBackgroundDrawable(Ui.rounded(p.panel2, p.line, 12f));
            banner.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(110)));
            add(col, banner, 20);
            // The banner URL uses the requested name lowercased, not the server's display name.
            app.images.load(ApiClient.API + "?banner=" + name.toLowerCase(), banner, null);
        }

        LinearLayout head = Ui.row();
        head.setGravity(Gravity.TOP);
        head.addView(Ui.avatar(uname, data.optBoolean("av"), 66));
        head.addView(Ui.gap(14));

        LinearLayout right = Ui.col();
        right.addView(Ui.text(uname, 20, p.text, true));
        LinearLayout chips = Ui.row();
        // Tracks whether a chip was already added, so gaps go only between chips; the chip row is
        // attached only if at least one badge applies.
        boolean any = false;
        if (data.optBoolean("owner")) {
            chips.addView(Ui.chip("Owner", Ui.fade(p.warn, 0.18f), p.warn));
            any = true;
        }
        if (data.optBoolean("og")) {
            if (any) chips.addView(Ui.gap(6));
            chips.addView(Ui.chip("OG", Ui.fade(p.accent, 0.16f), p.accent));
            any = true;
        }
        if (data.optBoolean("ytMember")) {
            if (any) chips.addView(Ui.gap(6));
            chips.addView(Ui.chip("YouTube Member", Ui.fade(p.accent, 0.16f), p.accent));
            any = true;
        }
        if (any) { right.addView(Ui.vspace(7)); right.addView(chips); }

        // The date line is shown only when Models.date returns a non-empty string for the value,
        // which is 0 when the key is missing.
        String joined = Models.date(data.optLong("joined"));
        if (joined.length() > 0) {
            right.addView(Ui.vspace(7));
            right.addView(Ui.text("Joined " + joined, 13, p.muted));
        }
        head.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        add(col, head, 18);

        LinearLayout stats = Ui.row();
        // Missing counts show as "0", since optInt defaults to 0.
        stats.addView(statCard(p, String.valueOf(data.optInt("threadCount")), "Threads"),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        stats.addView(Ui.gap(12));
        stats.addView(statCard(p, String.valueOf(data.optInt("hearts")), "Hearts"),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        add(col, stats, 16);

        String bio = data.optString("bio", "");
        // Whitespace-only text is skipped, but non-blank text is shown untrimmed; phone and
        // collection follow the same rule.
        if (bio.trim().length() > 0) add(col, infoCard(p, "Bio", bio), 14);

        String phone = data.optString("phone", "");
        if (phone.trim().length() > 0) add(col, infoCard(p, "Phone", phone), 12);

        String coll = data.optString("collection", "");
        if (coll.trim().length() > 0) add(col, infoCard(p, "Collection", coll), 12);

        fillFavs(col, p);
        fillLinks(col, p);
        fillThreads(col, p);
    }

    private View statCard(Palette p, String value, String label) {
        LinearLayout card = Ui.cardBox(p);
        card.addView(Ui.text(value, 21, p.accent, true));
        card.addView(Ui.vspace(3));
        card.addView(Ui.text(label, 12, p.faint));
        return card;
    }

    private View infoCard(Palette p, String label, String body) {
        LinearLayout card = Ui.cardBox(p);
        card.addView(Ui.label(label, p));
        card.addView(Ui.vspace(7));
        card.addView(Ui.body(body, p));
        return card;
    }

    private void fillFavs(LinearLayout col, Palette p) {
        // Each FAV_KEYS key maps to a two-item array. For example, "os": ["A","B"] shows the label
        // "OS" with chips A and B, while a shorter array or a blank item skips that key.
        final JSONObject favs = data.optJSONObject("favs");
        if (favs == null) return;
        for (int i = 0; i < FAV_KEYS.length; i++) {
            JSONArray pair = favs.optJSONArray(FAV_KEYS[i][0]);
            if (pair == null || pair.length() < 2) continue;
            String start = pair.optString(0, "");
            String end = pair.optString(1, "");
            if (start.trim().length() == 0 || end.trim().length() == 0) continue;

            LinearLayout wrap = Ui.col();
            wrap.addView(Ui.label(FAV_KEYS[i][1], p));
            wrap.addView(Ui.vspace(8));
            LinearLayout chips = Ui.row();
            chips.addView(Ui.chip(start, Ui.fade(p.accent, 0.14f), p.accent));
            chips.addView(Ui.gap(8));
            chips.addView(Ui.chip(end, Ui.fade(p.accent, 0.14f), p.accent));
            wrap.addView(chips);
            add(col, wrap, 16);
        }
    }

    // Platform links as compact press-chips that open on tap. Only rendered if
    // the profile actually has at least one link set.
    private void fillLinks(LinearLayout col, Palette p) {
        final JSONObject links = data.optJSONObject("links");
        if (links == null) return;
        // The card and row are created lazily, so the card is added to the page only when at least
        // one link is non-empty.
        LinearLayout card = null, row = null;
        int inRow = 0;
        for (int i = 0; i < LINK_KEYS.length; i++) {
            final String url = links.optString(LINK_KEYS[i], "");
            if (url.length() == 0) continue;
            if (card == null) {
                card = Ui.cardBox(p);
                card.addView(Ui.label("Links", p));
                card.addView(Ui.vspace(10));
            }
            // Wraps after three chips: five links give rows of 3 and 2, with an 8 spacer between
            // rows.
            if (row == null || inRow == 3) {
                row = Ui.row();
                if (inRow == 3) card.addView(Ui.vspace(8));
                card.addView(row);
                inRow = 0;
            }
            // The chip text is the capitalised key, so "github" becomes "Github" and "x" becomes
            // "X".
            View chip = Ui.chip(capitalise(LINK_KEYS[i]), Ui.fade(p.accent, 0.14f), p.accent);
            Ui.margins(chip, 0, 0, 8, 0);
            chip.setClickable(true);
            chip.setFocusable(true);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (host != null) host.openUrl(url);
                }
            });
            row.addView(chip);
            inRow++;
        }
        if (card != null) add(col, card, 16);
    }

    private void fillThreads(LinearLayout col, Palette p) {
        List<Models.ThreadItem> threads = Models.threads(data.optJSONArray("threads"));
        // The "Threads" heading is always added, even when the list is empty.
        add(col, Ui.label("Threads", p), 22);
        if (threads.isEmpty()) {
            add(col, Ui.text("No threads yet.", 14.5f, p.muted), 10);
            return;
        }
        for (int i = 0; i < threads.size(); i++) {
            final Models.ThreadItem t = threads.get(i);
            LinearLayout row = Ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundDrawable(Ui.rowPress(p, 12f));
            Ui.pad(row, 14, 13, 14, 13);
            row.setClickable(true);
            row.setFocusable(true);

            LinearLayout left = Ui.col();
            left.addView(Ui.text(t.title, 15, p.text, true));
            left.addView(Ui.vspace(5));
            left.addView(Ui.text(Models.repliesLabel(t.replies) + " · " + Models.ago(t.created), 12, p.faint));
            row.addView(left, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(Ui.gap(8));
            row.addView(Ui.text("→", 16, p.accent, true));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (host != null) host.push(new ThreadScreen(t.id));
                }
            });
            // The first row sits 10 below the heading, and later rows are spaced 9 apart.
            add(col, row, i == 0 ? 10 : 9);
        }
    }

    private static String capitalise(String s) {
        if (s == null || s.length() == 0) return "";
        // Locale.US keeps the upper-casing independent of the device locale.
        return s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    }

    /**
     * Each pair is the JSON key in favs and then its label, and the array order sets the display
     * order.
     */
    private static final String[][] FAV_KEYS = {
            {"phone", "Phone"}, {"brand", "Brand"}, {"rom", "ROM"}, {"os", "OS"}
    };
    /**
     * Each entry is both the JSON key in links and the source of the chip text, and the array
     * order sets chip order.
     */
    private static final String[] LINK_KEYS = {
            "youtube", "instagram", "tiktok", "x", "twitch", "discord", "reddit", "github", "facebook"
    };
}
