/*
 * Shows the member's activity feed as tappable rows fetched by posting a "notifList" action. load
 * replaces the item list and unread count, zeroes the host's badge and calls finishLoad, and
 * onBody then draws a loading, error, empty or list body from the inherited state. The first
 * unread rows get an accent tint. Tapping a row either switches to chat navigation or pushes a
 * ThreadScreen for the item's id.
 */
package com.elberia.app.screens;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elberia.app.MainActivity;
import com.elberia.app.model.Models;
import com.elberia.app.net.Cb;
import com.elberia.app.ui.Palette;
import com.elberia.app.ui.ScrollScreen;
import com.elberia.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Activity feed: hearts and replies from community members. */
public class NotificationsScreen extends ScrollScreen {

    /**
     * Cleared before each successful load is added in, so a refresh replaces entries instead of
     * appending duplicates.
     */
    private final List<Models.Notif> items = new ArrayList<>();
    /**
     * Rows whose index is below this count are drawn as unread; for example, 2 tints rows 0 and 1.
     */
    private int unread;

    public NotificationsScreen() {
        actionLabel = "Refresh";
        // The action button re-runs the inherited trigger, so Refresh goes through the same path
        // as the first load.
        onAction = new View.OnClickListener() {
            @Override public void onClick(View v) { trigger(); }
        };
    }

    @Override public String title()   { return "Notifications"; }
    @Override public String eyebrow() { return "Activity"; }
    @Override protected String subtitle() { return ""; }
    @Override protected boolean needsLoad() { return true; }

    @Override
    protected void load() {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "notifList");
            app.api.post(body, new Cb<JSONObject>() {
                @Override public void ok(JSONObject json) {
                    // Clearing happens only on success, so a failed refresh keeps the old rows in
                    // memory.
                    items.clear();
                    items.addAll(Models.notifs(json.optJSONArray("items")));
                    // A reply without "unread" counts as 0, and no row is tinted.
                    unread = json.optInt("unread", 0);
                    // Clear the unread badge locally.
                    if (host != null) { host.unreadNotifs = 0; host.notifyChanged(); }
                    finishLoad();
                }
                @Override public void err(String message) { failLoad(message); }
            });
        } catch (Exception e) {
            failLoad("Couldn't load the notifications.");
        }
    }

    @Override
    protected void onBody(LinearLayout col) {
        Palette p = p();
        // State 1 shows the loading block and state 3 the error block, each in place of the list.
        if (state == 1) { block(loadingBlock(), 22); return; }
        if (state == 3) { block(errorBlock(), 22); return; }

        if (items.isEmpty()) {
            block(Ui.text("No notifications yet. Hearts and replies will show up here.",
                    15, p.muted), 22);
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            // The first row sits 22 below the header, and later rows are spaced 10 apart.
            block(notifRow(items.get(i), i < unread, p), i == 0 ? 22 : 10);
        }
    }

    private View notifRow(final Models.Notif n, boolean unread, Palette p) {
        LinearLayout row = Ui.col();
        // The tint is the accent faded to 0.08. Read rows use the plain panel colour.
        int back = unread ? Ui.fade(p.accent, 0.08f) : p.panel;
        // The same base drawable is passed first and last, so only the middle one, in the
        // selection colour, changes the look.
        row.setBackgroundDrawable(Ui.pressable(Ui.rounded(back, p.line, 12f),
                Ui.rounded(p.sel, p.lineStrong, 12f),
                Ui.rounded(back, p.line, 12f)));
        Ui.pad(row, 14, 13, 14, 13);
        row.setClickable(true);
        row.setFocusable(true);

        LinearLayout head = Ui.row();
        // A null or empty author falls back to "Someone".
        TextView who = Ui.text(n.by == null || n.by.length() == 0 ? "Someone" : n.by,
                14.5f, p.accent, true);
        who.setSingleLine(true);
        head.addView(who, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        head.addView(Ui.gap(6));
        // Weight 1 lets the phrase take the width left after the name, so a long phrase wraps
        // instead of pushing the name.
        head.addView(Ui.text(phrase(n.k), 14, p.muted),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(head);

        if (n.title != null && n.title.length() > 0) {
            row.addView(Ui.vspace(7));
            // The title is wrapped in curly quotes and left out entirely when null or empty.
            row.addView(Ui.text("“" + n.title + "”", 14, p.text));
        }

        row.addView(Ui.vspace(6));
        row.addView(Ui.text(Models.ago(n.t), 12, p.faint));

        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (host == null) return;
                // Chat notifications carry the id "chat" and open the chat
                // room; any other id opens its thread.
                if ("chat".equals(n.id)) {
                    host.goTo(MainActivity.NAV_CHAT, true);
                } else {
                    host.push(new ThreadScreen(n.id));
                }
            }
        });

        return row;
    }

    /**
     * Maps the short kind codes to sentences. Null or any unknown code gets the generic wording.
     */
    private static String phrase(String k) {
        if ("o".equals(k)) return "replied to your thread";
        if ("r".equals(k)) return "replied in a thread you replied in";
        if ("h".equals(k)) return "gave a heart to your thread";
        if ("hr".equals(k)) return "gave a heart to your reply";
        return "sent you a notification";
    }
}
