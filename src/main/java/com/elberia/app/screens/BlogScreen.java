/*
 * Lists the site owner's blog posts fetched from app.api.getFresh("blog=1"), showing ten at a
 * time. load replaces the whole list, resets paging and calls finishLoad, or calls failLoad with
 * the error message. onBody draws by state: a loading block, an error block, an empty notice, or
 * the first shown posts followed by a button that reveals STEP more. Each card shows the title,
 * date, body, an optional image that opens its URL when tapped, and an optional YouTube link.
 */
package com.elberia.app.screens;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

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

/**
 * Read-only blog: posts by the site owner, without likes or replies.
 */
public class BlogScreen extends ScrollScreen {
    private final List<Models.Post> posts = new ArrayList<Models.Post>();
    /**
     * Number of posts drawn; load resets it to STEP and each "Show older posts" tap adds STEP.
     */
    private int shown = 10;
    private static final int STEP = 10;

    public BlogScreen() {
        actionLabel = "Refresh";
        // The Refresh action calls trigger(), which is inherited from ScrollScreen.
        onAction = new View.OnClickListener() {
            public void onClick(View v) { trigger(); }
        };
    }

    @Override public String title() { return "Blog"; }
    @Override public String eyebrow() { return "From me"; }
    @Override protected String subtitle() {
        return "Posts written by me, Brightlane. Just updates and thoughts, with no likes or " +
                "replies here. If you want to talk about something, head over to the Forum or " +
                "the Chat.";
    }

    @Override protected boolean needsLoad() { return true; }

    @Override protected void load() {
        app.api.getFresh("blog=1", new Cb<JSONObject>() {
            public void ok(JSONObject r) {
                // Clearing first makes a reload replace the list instead of appending duplicates,
                // and resetting shown starts the new list again at the first ten.
                posts.clear();
                posts.addAll(Models.posts(r.optJSONArray("posts")));
                shown = STEP;
                finishLoad();
            }
            public void err(String msg) { failLoad(msg); }
        });
    }

    @Override protected void onBody(LinearLayout body) {
        Palette pal = p();
        // 1 = loading, 3 = error
        if (state == 1) { block(loadingBlock(), 22); return; }
        if (state == 3) { block(errorBlock(), 22); return; }

        if (posts.isEmpty()) {
            block(Ui.text("No blog posts yet.", 15, pal.muted), 22);
            return;
        }

        // With 25 posts and shown at 10, ten cards are drawn and the button appears; after two
        // taps shown is 30, so all 25 are drawn and 25 > 30 hides the button.
        int limit = Math.min(shown, posts.size());
        for (int i = 0; i < limit; i++) {
            // The first card gets 22 of spacing and later cards get 14.
            block(postCard(posts.get(i), pal), i == 0 ? 22 : 14);
        }
        if (posts.size() > shown) {
            LinearLayout row = Ui.col();
            TextView more = Ui.ghost(pal, "Show older posts", new View.OnClickListener() {
                public void onClick(View v) { shown += STEP; host.rebuildCurrent(); }
            });
            more.setGravity(Gravity.CENTER);
            row.addView(more);
            block(row, 18);
        }
    }

    private View postCard(final Models.Post post, Palette pal) {
        LinearLayout card = Ui.cardBox(pal);

        card.addView(Ui.text(post.title, 19, pal.text, true));
        card.addView(Ui.vspace(5));

        String stamp = Models.date(post.created);
        // Any positive edited value adds the marker, giving the date followed by " · edited".
        if (post.edited > 0) stamp += " \u00b7 edited";
        card.addView(Ui.text(stamp, 12, pal.faint));

        card.addView(Ui.vspace(11));
        TextView body = Ui.body(post.body, pal);
        body.setTextColor(pal.soft);
        card.addView(body);

        // The image URL comes from the post id; the view gets a fixed 190 dp height and is passed
        // to app.images.load, and a tap opens the same URL through host.openUrl.
        if (post.img) {
            card.addView(Ui.vspace(12));
            final String url = ApiClient.blogImageUrl(post.id);
            ImageView picture = new ImageView(app);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            picture.setClickable(true);
            picture.setBackgroundDrawable(Ui.rounded(pal.panel2, pal.line, 12));
            picture.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(190)));
            picture.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { host.openUrl(url); }
            });
            card.addView(picture);
            app.images.load(url, picture, null);
        }

        // A null or empty yt skips the link; otherwise it is appended as the v parameter of the
        // YouTube watch URL.
        if (post.yt != null && post.yt.length() > 0) {
            card.addView(Ui.vspace(12));
            card.addView(Ui.ghost(pal, "Watch on YouTube", new View.OnClickListener() {
                public void onClick(View v) {
                    host.openUrl("https://www.youtube.com/watch?v=" + post.yt);
                }
            }));
        }
        return card;
    }
}
