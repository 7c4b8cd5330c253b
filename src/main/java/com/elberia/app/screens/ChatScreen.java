/*
 * Runs a polled live chat view. onShow starts two self-rescheduling Handler timers: pollTick calls
 * fetchChat every 4s and pingTick calls sendPing every 30s. onHide cancels both and posts
 * chatLeave. fetchChat hands each response to applyChat, which replaces the shared message, typing
 * and presence fields, then either finishes the first load or repaints through refreshContent.
 * fillContent draws only from those fields, so every refresh path goes through it. The rebuilding
 * flag links send and applyChat to the next onShow and onHide, so a self-triggered rebuild neither
 * refetches nor announces leaving.
 */
package com.elberia.app.screens;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elberia.app.MainActivity;
import com.elberia.app.model.Models;
import com.elberia.app.net.Cb;
import com.elberia.app.ui.Palette;
import com.elberia.app.ui.ScrollScreen;
import com.elberia.app.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live chat screen.
 * <pre>
 *  - sendPing  → POST {"action":"chatPing"} every 30s → {"online":n}
 *  - maybeTyping → POST {"action":"chatTyping"} at most every 3s; the fetch returns typing:[name,...]
 *  - fetchChat → GET "chat=1" every 4s → {online, typing:[name], locked, messages:[...]},
 *                keeps the last 100 messages
 *  - send      → POST {"action":"chatSend","text":"...","website":""}, cap 300 chars
 *  - onHide    → POST {"action":"chatLeave"}
 *  - locked → nobody can send; guests see a "Log in" card
 * Polling only runs while this screen is showing: the timers are cleared in onHide and
 * restarted in onShow.
 */
public class ChatScreen extends ScrollScreen {

    private static final int MAX_LEN = 300;   // chat message cap
    private static final int KEEP = 100;      // newest messages retained
    private static final long POLL_MS = 4000L;    // chat fetch cadence
    private static final long PING_MS = 30000L;   // presence ping cadence
    private static final long TYPING_MS = 3000L;  // minimum gap between typing pings

    /**
     * Holds at most KEEP messages, oldest first; the last element's id is treated as the newest.
     */
    private final List<Models.ChatMsg> messages = new ArrayList<>();
    /**
     * Names from the latest fetch only; it is cleared and refilled on every applyChat.
     */
    private final List<String> typing = new ArrayList<>();
    private int online;
    private boolean locked;
    /**
     * Id of the newest message seen, 0 when the list is empty; applyChat compares against it to
     * decide whether to auto-scroll.
     */
    private long lastMessageId;
    /**
     * Gate for both timers: a tick that fires after onHide sees false and stops without
     * rescheduling itself.
     */
    private boolean polling;
    /**
     * Set while a chat GET is in flight so polls, onShow and load don't stack requests; both
     * callbacks clear it.
     */
    private boolean busy;
    /**
     * Wall-clock millis of the last typing ping; starting at 0 means the first keystroke always
     * pings.
     */
    private long lastTypingAt;

    private LinearLayout content;
    private EditText compose;
    /** True when the next onShow is a rebuild triggered by this screen, so it doesn't refetch. */
    private boolean rebuilding;

    /**
     * Both tick runnables share this Handler, so one removeCallbacks per runnable cancels its
     * pending run.
     */
    private final Handler poller = new Handler();

    private final Runnable pollTick = new Runnable() {
        @Override public void run() {
            if (!polling) return;
            fetchChat();
            // Removing before re-posting keeps at most one pending pollTick, even when onShow has
            // also posted one.
            poller.removeCallbacks(this);
            poller.postDelayed(this, POLL_MS);
        }
    };

    private final Runnable pingTick = new Runnable() {
        @Override public void run() {
            if (!polling) return;
            sendPing();
            // Same single-pending rule as pollTick, on the 30s presence cadence.
            poller.removeCallbacks(this);
            poller.postDelayed(this, PING_MS);
        }
    };

    @Override public String title() { return "Chat"; }
    @Override public String eyebrow() { return "Live"; }

    @Override protected String subtitle() {
        return "A chatroom for people with a Forum account. Anyone can read it, but you "
                + "need to be logged in on the Forum page to write. Keep it friendly and "
                + "read the rules first.";
    }

    @Override protected boolean needsLoad() { return true; }

    /**
     * The initial load uses the same fetch as polling, so the busy guard covers it too.
     */
    @Override protected void load() { fetchChat(); }

    @Override public void onShow() {
        // Read before super.onShow so it reflects the state on entry; 0 here marks the screen's
        // first show.
        boolean firstLoad = (state == 0);
        super.onShow();
        // Consumed and reset here so the flag only affects the one onShow that follows a
        // self-triggered rebuild.
        boolean rebuild = rebuilding;
        rebuilding = false;

        // Resume polling now the screen is showing again.
        polling = true;
        poller.removeCallbacks(pollTick);
        poller.removeCallbacks(pingTick);
        // Timers start a full interval out because a ping is sent immediately below and, outside
        // first show or rebuild, a fetch too.
        poller.postDelayed(pollTick, POLL_MS);
        poller.postDelayed(pingTick, PING_MS);
        sendPing();
        // A first show is left to the load path and a rebuild already has fresh data, so only a
        // plain return to the screen refetches immediately.
        if (!firstLoad && !rebuild) fetchChat();
    }

    @Override public void onHide() {
        // Polling only runs while the screen is showing, so clear the timers when leaving.
        boolean wasPolling = polling;
        // polling is read before being cleared, so a second onHide in a row sends no further
        // chatLeave.
        polling = false;
        poller.removeCallbacks(pollTick);
        poller.removeCallbacks(pingTick);
        super.onHide();
        // Tell the server we left only when we were actually here and this isn't a rebuild.
        if (wasPolling && !rebuilding) sendAction("chatLeave");
    }

    private void fetchChat() {
        // A call while a request is pending is dropped, not queued; the next poll tick retries.
        if (busy || app == null) return;
        busy = true;
        app.api.get("chat=1", new Cb<JSONObject>() {
            @Override public void ok(final JSONObject node) {
                busy = false;
                applyChat(node);
            }
            @Override public void err(final String m) {
                busy = false;
                // State 2 is the content-showing case (onBody draws 1 as loading and 3 as error);
                // any other state goes to failLoad.
                if (state == 2) {
                    // Content is already showing: report the error without replacing it.
                    if (host != null) host.toast(m);
                } else {
                    failLoad(m);
                }
            }
        });
    }

    /**
     * Refresh the store and paint. New messages (a change in the last id) auto-scroll to
     * the bottom; presence-only refreshes leave the reader's scroll position alone.
     */
    private void applyChat(final JSONObject node) {
        // Missing keys fall back to unlocked, 0 online and, below, an empty typing list.
        locked = node.optBoolean("locked", false);
        online = node.optInt("online", 0);

        typing.clear();
        JSONArray ty = node.optJSONArray("typing");
        if (ty != null) {
            for (int i = 0; i < ty.length(); i++) {
                String name = ty.optString(i, "");
                // The "" default means null or missing entries are skipped rather than added as
                // blank names.
                if (name != null && name.length() > 0) typing.add(name);
            }
        }

        // The list is replaced wholesale on each fetch rather than merged. If the server returns
        // 130 messages, the loop after this drops the first 30 and keeps the newest 100.
        messages.clear();
        messages.addAll(Models.messages(node.optJSONArray("messages")));
        while (messages.size() > KEEP) messages.remove(0);

        long lastId = messages.isEmpty() ? 0L
                : messages.get(messages.size() - 1).id;
        // Example: a poll whose last id is 57, same as before, gives changed=false, so the repaint
        // keeps the reader's scroll; a new message with id 58 makes it true.
        boolean changed = (lastId != lastMessageId);
        lastMessageId = lastId;

        if (state != 2) {
            // Marks the following onShow as a rebuild when a host exists, so it skips the
            // duplicate fetch and onHide skips chatLeave.
            rebuilding = (host != null);
            finishLoad();
        } else {
            refreshContent(changed);
        }
    }

    /* -------- presence ping -------- */

    private void sendPing() {
        if (app == null) return;
        try {
            JSONObject body = new JSONObject();
            body.put("action", "chatPing");
            app.api.post(body, new Cb<JSONObject>() {
                @Override public void ok(final JSONObject node) {
                    // The -1 default separates a missing field from a real 0, which is still
                    // applied.
                    int n = node.optInt("online", -1);
                    if (n >= 0) {
                        online = n;
                        // Keep the "N online" header fresh without a full chat refetch.
                        refreshContent(false);
                    }
                }
                @Override public void err(final String m) { /* best-effort */ }
            });
        } catch (Exception ignored) { }
    }

    /** Fire a no-result action (chatTyping / chatLeave), ignoring any error. */
    private void sendAction(final String action) {
        if (app == null) return;
        try {
            JSONObject body = new JSONObject();
            body.put("action", action);
            app.api.post(body, new Cb<JSONObject>() {
                @Override public void ok(final JSONObject node) { }
                @Override public void err(final String m) { }
            });
        } catch (Exception ignored) { }
    }

    /* -------- layout -------- */

    /**
     * The feed scrolls while the composer sticks to the bottom: the composer is added
     * beside the scroll view, not inside it.
     */
    @Override public View build() {
        // Sets the inherited scroll and body fields that onBody, refreshContent and scrollToBottom
        // read later.
        scroll = new ScrollView(app);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setFillViewport(false);
        body = Ui.col();
        Ui.pad(body, 18, 18, 18, 24);
        Palette p = p();
        body.addView(Ui.pageHead(eyebrow(), title(), subtitle(), p));
        onBody(body);
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout root = Ui.col();
        // Height 0 with weight 1 gives the feed all the space left after the composer is measured.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)); // scrollable feed
        root.addView(composeBar(), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); // stays at bottom
        return root;
    }

    @Override protected void onBody(final LinearLayout body) {
        // Cleared first so that while loading or failed, refreshContent finds no content and does
        // nothing.
        content = null;
        if (state == 1) { block(loadingBlock(), 22); return; }
        if (state == 3) { block(errorBlock(), 22); return; }
        content = Ui.col();
        fillContent(content);
        block(content, 22);
        // A fresh build always lands on the newest message.
        scrollToBottom();
    }

    /**
     * Rebuild the feed (presence line, messages, locked / login notice) from the store.
     * Scrolls to the bottom only when asked, so polls don't yank a reader who's scrolled up.
     */
    private void refreshContent(final boolean scrollBottom) {
        if (content == null) return;
        // Clearing before refilling prevents duplicated rows, since fillContent only appends.
        content.removeAllViews();
        fillContent(content);
        if (scrollBottom) scrollToBottom();
    }

    private void scrollToBottom() {
        if (scroll == null) return;
        final ScrollView s = scroll;
        // Posted so the scroll runs after the new rows are laid out; scrolling immediately would
        // use the old content height.
        s.post(new Runnable() { @Override public void run() {
            s.fullScroll(View.FOCUS_DOWN);
        } });
    }

    /** Fill the feed column: presence line, locked / login notice, messages. */
    private void fillContent(final LinearLayout feed) {
        final Palette p = p();

        // Presence line: "N people online in the chat"
        if (online >= 1) {
            // Nothing is drawn for 0 online; exactly 1 takes the singular wording.
            String who = (online == 1) ? "1 person online in the chat"
                    : (online + " people online in the chat");
            TextView tv = Ui.text(who, 13, p.faint);
            feed.addView(tv);
        }

        // Typing line: "X is typing..." / "X and Y are typing..."
        if (typing.size() > 0) {
            TextView tv = Ui.text(typingLine(), 13, p.accent, true);
            // The 4dp gap applies only when the presence line sits above it.
            Ui.margins(tv, 0, online >= 1 ? 4 : 0, 0, 0);
            feed.addView(tv);
        }

        // Tracks whether anything is drawn above the messages; it sets the top margin of the first
        // row or of the empty notice.
        boolean hasNotice = online >= 1 || typing.size() > 0;

        if (locked) {
            feed.addView(lockedCard(p));
            hasNotice = true;
        }

        if (!app.isLoggedIn()) {
            feed.addView(guestCard(p));
            hasNotice = true;
        }

        if (messages.isEmpty()) {
            TextView empty = Ui.text("No messages yet. Be the first to say hi!", 15, p.muted);
            Ui.margins(empty, 0, hasNotice ? 16 : 0, 0, 0);
            feed.addView(empty);
            return;
        }

        for (int i = 0; i < messages.size(); i++) {
            View row = messageRow(messages.get(i), p);
            // Example: with 0 online, no typing, unlocked and a logged-in user, the first row gets
            // 0 top margin; with any notice it gets 16; every later row gets 12.
            Ui.margins(row, 0, (i == 0) ? (hasNotice ? 16 : 0) : 12, 0, 0);
            feed.addView(row);
        }
    }

    private String typingLine() {
        int n = typing.size();
        if (n == 1) return typing.get(0) + " is typing...";
        if (n == 2) return typing.get(0) + " and " + typing.get(1) + " are typing...";
        if (n == 3) return typing.get(0) + ", " + typing.get(1) + " and "
                + typing.get(2) + " are typing...";
        // Reached for four or more names; fillContent only calls this when the list is non-empty.
        return "Several people are typing...";
    }

    private View lockedCard(final Palette p) {
        LinearLayout card = Ui.col();
        card.setBackgroundDrawable(Ui.rounded(Ui.fade(p.warn, 0.12f), Ui.fade(p.warn, 0.55f),
                16f));
        Ui.pad(card, 16, 16, 16, 16);
        card.addView(Ui.text("The chat is closed", 15, p.warn, true));
        card.addView(Ui.vspace(6));
        card.addView(Ui.text("The forum is closed, so nobody can send messages for now.", 14, p.muted));
        Ui.margins(card, 0, 14, 0, 0);
        return card;
    }

    private View guestCard(final Palette p) {
        LinearLayout card = Ui.col();
        card.setBackgroundDrawable(Ui.rounded(p.panel2, p.line, 16f));
        Ui.pad(card, 16, 16, 16, 16);
        TextView msg = Ui.body("You're reading as a guest. Log in or register on the Forum page "
                + "to join the conversation.", p);
        msg.setTextColor(p.muted);
        card.addView(msg);
        card.addView(Ui.vspace(10));
        card.addView(Ui.ghost(p, "Log in", new View.OnClickListener() {
            @Override public void onClick(final View v) {
                if (host != null) host.goTo(MainActivity.NAV_ACCOUNT, true);
            }
        }));
        Ui.margins(card, 0, 14, 0, 0);
        return card;
    }

    private View messageRow(final Models.ChatMsg m, final Palette p) {
        LinearLayout row = Ui.row();
        row.setGravity(Gravity.TOP);
        row.addView(Ui.avatar(m.name, m.av, 30));
        row.addView(Ui.gap(10));

        LinearLayout col = Ui.col();
        col.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        // Name line: Name · Owner · OG · YouTube Member · time
        LinearLayout name = Ui.row();
        TextView nameTv = Ui.text(m.name, 14, p.text, true);
        nameTv.setSingleLine(true);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        name.addView(nameTv, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        if (m.owner) name.addView(Ui.chip("Owner", Ui.fade(p.warn, 0.18f), p.warn));
        if (m.og) { name.addView(Ui.gap(5)); name.addView(Ui.chip("OG", Ui.fade(p.accent, 0.16f), p.accent)); }
        if (m.ytMember) {
            name.addView(Ui.gap(5));
            name.addView(Ui.chip("YouTube Member", Ui.fade(p.accent, 0.16f), p.accent));
        }
        // A timestamp of 0 or less shows no time on the name line.
        if (m.t > 0) {
            name.addView(Ui.gap(8));
            name.addView(Ui.text(Models.time(m.t), 11.5f, p.faint));
        }
        col.addView(name);

        // Quoted reply (only when replying): "↪ Name: text" / "original no longer available"
        if (m.replyName != null || m.replyText != null || m.replyGone) {
            // replyGone takes priority over the reply name and text when choosing the quote line.
            TextView quote = Ui.text(m.replyGone
                            ? "\u21aa The original message is no longer available"
                            : ("\u21aa " + m.replyName + ": " + m.replyText),
                    12.5f, p.faint);
            quote.setBackgroundDrawable(Ui.rounded(p.panel2, p.line, 8f));
            Ui.pad(quote, 8, 6, 8, 6);
            col.addView(quote);
            col.addView(Ui.vspace(5));
        }

        // Null or empty text adds no body view, so a row can hold just the name line and quote.
        if (m.text != null && m.text.length() > 0) {
            col.addView(Ui.body(m.text, p));
        }
        row.addView(col);
        return row;
    }

    /* -------- compose + send -------- */

    private void maybeTyping() {
        long now = System.currentTimeMillis();
        // Example: keystrokes at 0, 1000 and 3200 ms send typing pings at 0 and 3200 only.
        if (now - lastTypingAt < TYPING_MS) return;
        lastTypingAt = now;
        sendAction("chatTyping");
    }

    private void send(final String raw) {
        if (app == null) return;
        // Trimmed before the length checks, so whitespace-only input sends nothing and edge spaces
        // don't count toward MAX_LEN.
        String text = (raw == null) ? "" : raw.trim();
        if (text.length() == 0) return;
        // send enforces the cap itself instead of relying only on the input's LengthFilter.
        if (text.length() > MAX_LEN) text = text.substring(0, MAX_LEN);

        try {
            JSONObject b = new JSONObject();
            b.put("action", "chatSend");
            b.put("text", text);
            b.put("website", "");
            app.api.post(b, new Cb<JSONObject>() {
                @Override public void ok(final JSONObject node) {
                    // Append the returned message if present, then clear + refresh.
                    JSONObject msgNode = node.optJSONObject("message");
                    // A reply without a message object leaves the list unchanged.
                    if (msgNode != null) {
                        messages.add(Models.ChatMsg.from(msgNode));
                        while (messages.size() > KEEP) messages.remove(0);
                        // Updating lastMessageId here means the next poll ending with this same
                        // message counts as unchanged and won't auto-scroll again.
                        lastMessageId = messages.get(messages.size() - 1).id;
                    }
                    // Clearing fires afterTextChanged with length 0, which resets the counter
                    // without sending a typing ping.
                    if (compose != null) compose.setText("");
                    // Re-enter onShow without a redundant immediate fetch — rebuilding only
                    // when the parent can rebuild us; otherwise just repaint locally.
                    if (host != null) {
                        // Set before rebuildCurrent so the onHide and onShow it triggers skip
                        // chatLeave and the immediate refetch.
                        rebuilding = true;
                        host.rebuildCurrent();
                    } else {
                        refreshContent(true);
                    }
                }
                @Override public void err(final String m) {
                    if (host != null) host.toast(m);
                }
            });
        } catch (Exception ignored) { }
    }

    /** The compose bar at the bottom: input + counter + send. */
    private View composeBar() {
        final Palette p = p();
        // The name is fixed when the bar is built; a login change only shows after a rebuild.
        final String who = app.isLoggedIn() ? app.user : "guest";

        LinearLayout bar = Ui.cardBox(p);
        final EditText input = Ui.area(p, "Message as " + who + "... (type @ to mention someone)", 2);
        // Stops input past MAX_LEN, so the counter never goes beyond "300 / 300".
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LEN)});
        compose = input;

        final TextView counter = Ui.text("0 / " + MAX_LEN, 11.5f, p.faint);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(final CharSequence s, final int a,
                    final int b, final int c) { }
            @Override public void onTextChanged(final CharSequence s, final int a,
                    final int b, final int c) { }
            @Override public void afterTextChanged(final Editable s) {
                counter.setText(s.length() + " / " + MAX_LEN);
                // Only non-empty edits count as typing, and maybeTyping throttles them.
                if (s.length() > 0) maybeTyping();
            }
        });

        final TextView send = Ui.button(p, "Send", new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // Login is checked before locked, so a guest in a locked chat is sent to the
                // account page rather than told the chat is closed.
                if (!app.isLoggedIn()) {
                    if (host != null) {
                        host.toast("Log in on the Account page to send a message.");
                        host.goTo(MainActivity.NAV_ACCOUNT, true);
                    }
                    return;
                }
                if (locked) {
                    if (host != null) host.toast("The chat is closed, so nobody can send messages for now.");
                    return;
                }
                send(input.getText().toString());
            }
        });
        if (!app.isLoggedIn()) {
            // Guests get a dimmed Send button, but it still handles taps through the login check
            // above.
            send.setBackgroundDrawable(Ui.rounded(Ui.mix(p.accent, p.panel, 0.55f), 0, 12f));
        }

        LinearLayout inputRow = Ui.row();
        inputRow.setGravity(Gravity.BOTTOM);
        inputRow.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        inputRow.addView(Ui.gap(10));
        inputRow.addView(send);

        bar.addView(inputRow);
        bar.addView(Ui.vspace(6));
        LinearLayout tail = Ui.row();
        tail.addView(Ui.flex());
        tail.addView(counter, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        bar.addView(tail);
        return bar;
    }
}
