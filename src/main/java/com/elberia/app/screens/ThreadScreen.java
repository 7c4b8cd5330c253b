/*
 * Shows one forum thread with its replies, per-post heart toggles and a reply composer, and
 * receives picked pictures as a PostImage.Target. load() fetches by thread id and stores the
 * thread, the replies and the locked flag before finishLoad() lets onBody() rebuild the content.
 * The composer keeps its text in replyDraft and an encoded picture in pendingImage, so both
 * survive the rebuilds triggered by attaching or removing a picture. sendReply() posts them and,
 * on success, clears both and refetches through refreshNow(). Heart taps post a like action and
 * repaint only the tapped button from the server's reply.
 */
package com.elberia.app.screens;

import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elberia.app.MainActivity;
import com.elberia.app.model.Models;
import com.elberia.app.net.ApiClient;
import com.elberia.app.net.Cb;
import com.elberia.app.ui.Palette;
import com.elberia.app.ui.ScrollScreen;
import com.elberia.app.ui.Ui;
import com.elberia.app.util.PostImage;
import com.elberia.app.util.SimpleWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ThreadScreen extends ScrollScreen implements PostImage.Target {

    /**
     * Used in the fetch query, in reply posts, in reply image URLs and as the tid sent with reply
     * likes.
     */
    private final String threadId;
    /**
     * Null when the response has no thread object. title() then falls back to "Thread", and onBody
     * shows a failure message.
     */
    private Models.ThreadItem thread;
    private final List<Models.ReplyItem> replies = new ArrayList<>();
    /**
     * When true, replyBox shows a notice instead of the composer.
     */
    private boolean locked;

    /**
     * Each rebuild creates a fresh EditText seeded from this value, which is how typed text
     * survives host.rebuildCurrent().
     */
    private String replyDraft = "";
    /**
     * Base64 text from PostImage.encode, or null when nothing is attached. At most one picture is
     * held at a time.
     */
    private String pendingImage;

    public ThreadScreen(String id) {
        this.threadId = id;
        actionLabel = "Refresh";
        onAction = new View.OnClickListener() { public void onClick(View v) { trigger(); } };
    }

    public String title() { return thread != null && thread.title.length() > 0 ? thread.title : "Thread"; }
    public String eyebrow() { return "Forum"; }
    @Override protected boolean needsLoad() { return true; }

    @Override protected void load() {
        app.api.getFresh("id=" + threadId, new Cb<JSONObject>() {
            public void ok(JSONObject data) {
                JSONObject t = data.optJSONObject("thread");
                thread = t == null ? null : Models.ThreadItem.from(t);
                replies.clear();
                replies.addAll(Models.replies(data.optJSONArray("replies")));
                // optBoolean yields false when the key is absent, so a response without "locked"
                // leaves replies open.
                locked = data.optBoolean("locked");
                finishLoad();
            }
            public void err(String message) { failLoad(message); }
        });
    }

    /** Re-fetch after posting a reply. */
    public void refreshNow() {
        // Resets the inherited load state before triggering a fetch. sendReply's success path
        // calls this so the new reply shows up.
        state = 0;
        trigger();
    }

    @Override protected void onBody(LinearLayout body) {
        Palette p = p();
        // 1 = loading, 3 = error
        if (state == 1) { block(loadingBlock(), 20); return; }
        if (state == 3) { block(errorBlock(), 20); return; }
        // A thread object without an id is treated as a failed load as well.
        if (thread == null || thread.id == null) {
            block(Ui.text("Couldn't load this thread.", 15, p.muted), 20);
            return;
        }

        block(threadCard(thread, p), 4);

        // Locale.US keeps the uppercase mapping the same on every device locale, so, for example,
        // a Turkish locale does not turn "i" into a dotted capital.
        block(Ui.text(Models.repliesLabel(replies.size()).toUpperCase(Locale.US), 12, p.faint, true), 22);

        if (replies.isEmpty()) {
            block(Ui.text("No replies yet. Be the first to answer.", 14.5f, p.muted), 12);
        } else {
            for (int i = 0; i < replies.size(); i++) {
                block(replyCard(replies.get(i), p), 10);
            }
        }

        block(replyBox(p), 24);
    }

    private View threadCard(final Models.ThreadItem t, Palette p) {
        LinearLayout card = Ui.cardBox(p);

        card.addView(authorRow(t.name, t.av, t.og, t.ytMember, t.banned, t.created, p));

        card.addView(Ui.vspace(12));
        card.addView(Ui.text(t.title, 21, p.text, true));

        card.addView(Ui.vspace(10));
        TextView body = Ui.body(t.body, p);
        body.setTextColor(p.soft);
        card.addView(body);

        if (t.img) {
            card.addView(Ui.vspace(12));
            // Thread images use the "t" suffix with the thread id. Reply images pass threadId with
            // "r" plus the reply id.
            card.addView(image(ApiClient.postImageUrl(t.id, "t"), p));
        }

        card.addView(Ui.vspace(14));
        LinearLayout foot = Ui.row();
        // Like keys are "t" + thread id with no tid, while replies use "r" + reply id and also
        // send threadId. The prefix is what keeps the two kinds apart in likedKeys.
        foot.addView(heartButton("t" + t.id, null, t.likes, p));
        foot.addView(Ui.gap(14));
        foot.addView(Ui.text(Models.repliesLabel(replies.size()), 13, p.muted));
        // The "edited" label appears only for a positive timestamp and is pushed to the right edge
        // by the flex spacer.
        if (t.edited > 0) {
            foot.addView(Ui.flex());
            foot.addView(Ui.text("edited " + Models.ago(t.edited), 11.5f, p.faint));
        }
        card.addView(foot);
        return card;
    }

    private View replyCard(final Models.ReplyItem r, Palette p) {
        LinearLayout card = Ui.cardBox(p);
        card.addView(authorRow(r.name, r.av, r.og, r.ytMember, r.banned, r.created, p));
        card.addView(Ui.vspace(10));
        TextView body = Ui.body(r.body, p);
        body.setTextColor(p.text);
        card.addView(body);
        if (r.img) {
            card.addView(Ui.vspace(11));
            card.addView(image(ApiClient.postImageUrl(threadId, "r" + r.id), p));
        }
        card.addView(Ui.vspace(12));
        card.addView(heartButton("r" + r.id, threadId, r.likes, p));
        return card;
    }

    /**
     * Shared header for the thread and its replies: tapping the name pushes that user's
     * ProfileScreen. The OG, YouTube Member and BANNED chips appear in that order, and the age is
     * pushed to the far right.
     */
    private View authorRow(final String name, boolean av, boolean og, boolean yt, boolean banned,
                           long created, Palette p) {
        LinearLayout row = Ui.row();
        row.addView(Ui.avatar(name, av, 30));
        row.addView(Ui.gap(9));
        TextView n = Ui.text(name, 14.5f, p.accent, true);
        n.setClickable(true);
        n.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { host.push(new ProfileScreen(name)); }
        });
        row.addView(n);
        if (og) { row.addView(Ui.gap(6)); row.addView(Ui.chip("OG", Ui.fade(p.accent, 0.16f), p.accent)); }
        if (yt){ row.addView(Ui.gap(6)); row.addView(Ui.chip("YouTube Member", Ui.fade(p.warn, 0.18f), p.warn)); }
        if (banned) { row.addView(Ui.gap(6)); row.addView(Ui.chip("BANNED", Ui.fade(p.danger, 0.18f), p.danger)); }
        row.addView(Ui.flex());
        row.addView(Ui.text(Models.ago(created), 11.5f, p.faint));
        return row;
    }

    private View image(final String url, Palette p) {
        ImageView iv = new ImageView(app);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setClickable(true);
        iv.setBackgroundDrawable(Ui.rounded(p.panel2, p.line, 12));
        iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(200)));
        iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { host.openUrl(url); } });
        app.images.load(url, iv, null);
        return iv;
    }

    private TextView heartButton(final String key, final String tid, int count, final Palette p) {
        // The initial look comes from app.likedKeys at build time: a filled heart with a 0.14 tint
        // when liked, an outlined heart with 0.06 otherwise.
        boolean liked = app.likedKeys.contains(key);
        final TextView b = Ui.text((liked ? "\u2665" : "\u2661") + " " + count, 14,
                liked ? p.accent : p.muted, true);
        b.setClickable(true);
        b.setFocusable(true);
        b.setPadding(Ui.dp(9), Ui.dp(5), Ui.dp(9), Ui.dp(5));
        b.setBackgroundDrawable(Ui.rounded(Ui.fade(p.accent, liked ? 0.14f : 0.06f),
                Ui.fade(p.accent, 0.3f), 10));
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { like(key, tid, b, p); }
        });
        return b;
    }

    /**
     * Logged-out users get a toast and no request is sent. The button is disabled while the
     * request runs and re-enabled on success, on error or when building the JSON fails. The
     * server's liked flag and count are applied as given, and likedKeys is updated to match, so a
     * later rebuild of heartButton shows the same state. A missing count reads as 0.
     */
    private void like(final String key, String tid, final TextView btn, final Palette p) {
        if (!app.isLoggedIn()) { host.toast("Log in or register to give hearts."); return; }
        btn.setEnabled(false);
        try {
            JSONObject body = new JSONObject();
            body.put("action", "like");
            body.put("key", key);
            // Only reply likes carry the thread id.
            if (tid != null) body.put("tid", tid);
            app.api.post(body, new Cb<JSONObject>() {
                public void ok(JSONObject data) {
                    boolean liked = data.optBoolean("liked");
                    int count = data.optInt("count");
                    if (liked) app.likedKeys.add(key); else app.likedKeys.remove(key);
                    btn.setText((liked ? "\u2665" : "\u2661") + " " + count);
                    btn.setTextColor(liked ? p.accent : p.muted);
                    btn.setBackgroundDrawable(Ui.rounded(Ui.fade(p.accent, liked ? 0.14f : 0.06f),
                            Ui.fade(p.accent, 0.3f), 10));
                    btn.setEnabled(true);
                }
                public void err(String message) { btn.setEnabled(true); host.toast(message); }
            });
        } catch (Exception ignored) { btn.setEnabled(true); }
    }

    private View replyBox(final Palette p) {
        LinearLayout card = Ui.cardBox(p);
        card.addView(Ui.label("REPLY", p));
        card.addView(Ui.vspace(9));

        // The locked check comes before the login check, so a closed thread shows the notice to
        // everyone, signed in or not.
        if (locked) {
            card.addView(Ui.text("Replies are turned off while the forum is closed.", 14, p.warn));
            return card;
        }
        if (!app.isLoggedIn()) {
            card.addView(Ui.text("Log in or register at the top of the forum to reply.", 14, p.muted));
            card.addView(Ui.vspace(11));
            card.addView(Ui.ghost(p, "Log in", new View.OnClickListener() {
                public void onClick(View v) { host.goTo(MainActivity.NAV_ACCOUNT, true); }
            }));
            return card;
        }

        final EditText body = Ui.area(p, "Write a reply\u2026", 4);
        // Caps typing at 3000 characters. sendReply checks the trimmed length again before
        // posting.
        body.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3000) });
        body.setText(replyDraft);
        body.addTextChangedListener(new SimpleWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                replyDraft = s == null ? "" : s.toString();
            }
        });
        card.addView(body);

        // The attachment row lets the user drop the picture. Remove clears pendingImage and
        // rebuilds, and the typed text survives through replyDraft.
        if (pendingImage != null) {
            card.addView(Ui.vspace(10));
            LinearLayout row = Ui.row();
            row.setBackgroundDrawable(Ui.rounded(Ui.fade(p.accent, 0.1f), Ui.fade(p.accent, 0.35f), 10));
            Ui.pad(row, 12, 9, 12, 9);
            row.addView(Ui.text("Picture attached", 13.5f, p.accent, true));
            row.addView(Ui.flex());
            TextView remove = Ui.text("Remove", 13.5f, p.danger, true);
            remove.setClickable(true);
            remove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { pendingImage = null; host.rebuildCurrent(); }
            });
            row.addView(remove);
            card.addView(row);
        }

        card.addView(Ui.vspace(11));
        LinearLayout actions = Ui.row();
        actions.addView(Ui.button(p, "Post reply", new View.OnClickListener() {
            // The field's text is read at tap time, not when the box was built.
            public void onClick(View v) { sendReply(body.getText().toString(), p); }
        }));
        actions.addView(Ui.gap(10));
        actions.addView(Ui.ghost(p, "Add picture", new View.OnClickListener() {
            public void onClick(View v) {
                // Only one picture is allowed. A second pick is refused until the first is
                // removed.
                if (pendingImage != null) { host.toast("Picture already attached. Remove it first to change it."); return; }
                // This screen implements PostImage.Target, and its onImageChosen override receives
                // the chosen picture.
                PostImage.pick(host);
            }
        }));
        card.addView(actions);
        return card;
    }

    private void sendReply(String text, Palette p) {
        // Leading and trailing whitespace is trimmed before the checks, so "  hi  " is sent as
        // "hi" and a whitespace-only reply gets the "Write something first." toast.
        String msg = text == null ? "" : text.trim();
        if (msg.length() == 0) { host.toast("Write something first."); return; }
        if (msg.length() > 3000) { host.toast("That reply is too long (max 3000 characters)."); return; }
        if (!app.isLoggedIn()) { host.toast("Log in first."); return; }
        try {
            JSONObject body = new JSONObject();
            body.put("action", "reply");
            body.put("id", threadId);
            body.put("body", msg);
            // Sent as an empty string on every reply.
            body.put("website", "");
            if (pendingImage != null) body.put("image", pendingImage);

            app.api.post(body, new Cb<JSONObject>() {
                // Draft and picture are cleared before refreshNow(), so the rebuilt composer comes
                // back empty.
                public void ok(JSONObject data) {
                    pendingImage = null;
                    replyDraft = "";
                    host.toast("Reply posted.");
                    refreshNow();
                }
                // On failure the draft and picture are kept, so the user can retry without
                // retyping.
                public void err(String message) { host.toast(message); }
            });
        } catch (Exception ignored) { host.toast("Couldn't send that reply."); }
    }

    @Override
    public void onImageChosen(Uri uri) {
        host.toast("Preparing picture\u2026");
        // On success the encoded string becomes pendingImage and the screen rebuilds to show the
        // attachment row. On failure the message is toasted and nothing is attached.
        PostImage.encode(host, uri, new Cb<String>() {
            public void ok(String base64) {
                pendingImage = base64;
                host.toast("Picture attached.");
                host.rebuildCurrent();
            }
            public void err(String message) { host.toast(message); }
        });
    }
}
