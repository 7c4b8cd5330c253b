/*
 * Lets a logged-in user write a forum thread with a title, a message and an optional picture, then
 * posts it through the API. Text watchers copy typing into draft fields. When the host rebuilds
 * the screen after a picture is attached or removed, onBody refills the new inputs from those
 * drafts. onImageChosen encodes the picked image to base64 for submit. submit checks the trimmed
 * text and login, sends a thread request and, on success, clears the drafts, goes back and
 * refreshes the forum list if that is the screen now shown.
 */
package com.elberia.app.screens;

import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elberia.app.MainActivity;
import com.elberia.app.net.Cb;
import com.elberia.app.ui.Palette;
import com.elberia.app.ui.ScrollScreen;
import com.elberia.app.ui.Ui;
import com.elberia.app.util.PostImage;
import com.elberia.app.util.SimpleWatcher;

import org.json.JSONObject;

/** Write a new forum thread. */
public class NewThreadScreen extends ScrollScreen implements PostImage.Target {

    /**
     * Drafts outlive rebuilds, because onBody creates fresh EditTexts each time and restores text
     * from these fields.
     */
    private String titleDraft = "";
    private String bodyDraft = "";
    /**
     * Base64 picture from onImageChosen; null means none. It decides whether the attached box
     * appears, the picture button's label and whether an image key is sent.
     */
    private String pendingImage;

    public NewThreadScreen() {
        actionLabel = null;
    }

    @Override
    public String title() {
        return "New thread";
    }

    @Override
    public String eyebrow() {
        return "Forum";
    }

    @Override
    protected void onBody(LinearLayout body) {
        final Palette p = p();

        LinearLayout card = Ui.cardBox(p);

        card.addView(Ui.label("TITLE", p));
        card.addView(Ui.vspace(7));
        final EditText t = Ui.field(p, "What's this thread about?", InputType.TYPE_CLASS_TEXT);
        // The filter stops typing past 100 characters; submit checks the length again after
        // trimming.
        t.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        t.setText(titleDraft);
        t.addTextChangedListener(new SimpleWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int changed) {
                titleDraft = s == null ? "" : s.toString();
            }
        });
        card.addView(t);
        card.addView(Ui.vspace(16));

        card.addView(Ui.label("MESSAGE", p));
        card.addView(Ui.vspace(7));
        // The counter starts from the restored draft, so after a rebuild a 42-character draft
        // shows "42 / 3000" immediately.
        final TextView count = Ui.text(bodyDraft.length() + " / 3000", 12, p.faint);
        final EditText b = Ui.area(p, "Write your post…", 7);
        b.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3000)});
        b.setText(bodyDraft);
        b.addTextChangedListener(new SimpleWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int changed) {
                bodyDraft = s == null ? "" : s.toString();
                count.setText(bodyDraft.length() + " / 3000");
            }
        });
        card.addView(b);
        card.addView(Ui.vspace(6));
        count.setGravity(Gravity.RIGHT);
        card.addView(count);

        // The attached box appears only while an encoded picture is held.
        if (pendingImage != null) {
            card.addView(Ui.vspace(12));
            LinearLayout zone = Ui.row();
            zone.setBackgroundDrawable(Ui.rounded(Ui.fade(p.accent, 0.10f), Ui.fade(p.accent, 0.35f), 10));
            Ui.pad(zone, 12, 9, 12, 9);
            zone.addView(Ui.text("Picture attached", 13.5f, p.accent, true));
            zone.addView(Ui.flex());
            TextView remove = Ui.text("Remove", 13.5f, p.danger, true);
            remove.setClickable(true);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingImage = null;
                    // Rebuilding removes the box and turns the button label back into "Add
                    // picture".
                    host.rebuildCurrent();
                }
            });
            zone.addView(remove);
            card.addView(zone);
        }

        card.addView(Ui.vspace(16));
        LinearLayout btns = Ui.row();
        btns.addView(Ui.button(p, "Post thread", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads both fields at tap time instead of the drafts; the watchers keep the two
                // equal anyway.
                submit(t.getText().toString(), b.getText().toString());
            }
        }));
        btns.addView(Ui.gap(10));
        btns.addView(Ui.ghost(p, pendingImage == null ? "Add picture" : "Change picture", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts picking through the host; this screen implements PostImage.Target, whose
                // onImageChosen receives the chosen Uri.
                PostImage.pick(host);
            }
        }));
        card.addView(btns);
        block(card, 22);

        block(Ui.text("Be nice. Posts can be removed by the admin. One thread every 5 minutes.", 12.5f, p.faint), 14);
        block(Ui.ghost(p, "Read the rules", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.goTo(MainActivity.NAV_RULES, true);
            }
        }), 10);
    }

    private void submit(String title, String body) {
        // Null counts as empty, and a whitespace-only title trims to "" and gets the title prompt.
        String tt = title == null ? "" : title.trim();
        String bb = body == null ? "" : body.trim();
        // Checks run in order and the first failure toasts and returns without sending anything.
        if (tt.length() == 0) {
            host.toast("Give your thread a title.");
            return;
        }
        if (tt.length() > 100) {
            host.toast("That title is too long (max 100 characters).");
            return;
        }
        if (bb.length() == 0) {
            host.toast("Write something first.");
            return;
        }
        if (bb.length() > 3000) {
            host.toast("That post is too long (max 3000 characters).");
            return;
        }
        // Login is checked only after the text passes, so a guest sees text problems first.
        if (!app.isLoggedIn()) {
            host.toast("Log in first.");
            return;
        }
        try {
            JSONObject req = new JSONObject();
            req.put("action", "thread");
            req.put("title", tt);
            req.put("body", bb);
            req.put("website", "");
            // The image key is left out entirely when no picture is attached.
            if (pendingImage != null) req.put("image", pendingImage);
            app.api.post(req, new Cb<JSONObject>() {
                @Override
                public void ok(JSONObject data) {
                    pendingImage = null;
                    titleDraft = "";
                    bodyDraft = "";
                    host.toast("Thread posted.");
                    // back() runs before current() is read, so the check sees the screen being
                    // returned to.
                    host.back();
                    if (host.current() instanceof ForumScreen) ((ForumScreen) host.current()).refreshNow();
                }

                @Override
                public void err(String message) {
                    // On a failed post the drafts and picture are kept, so the user can retry
                    // without retyping.
                    host.toast(message);
                }
            });
        } catch (Exception e) {
            // Catches failures while building the request, such as a JSONException from put,
            // before any network call starts.
            host.toast("Couldn't post that thread.");
        }
    }

    @Override
    public void onImageChosen(Uri uri) {
        host.toast("Preparing picture…");
        PostImage.encode(host, uri, new Cb<String>() {
            @Override
            public void ok(String base64) {
                // Storing the result and rebuilding shows the attached box and the "Change
                // picture" label.
                pendingImage = base64;
                host.toast("Picture attached.");
                host.rebuildCurrent();
            }

            @Override
            public void err(String message) {
                host.toast(message);
            }
        });
    }
}
