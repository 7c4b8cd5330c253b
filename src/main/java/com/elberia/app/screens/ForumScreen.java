/*
 * Lists forum threads fetched from the API ten per page, above an account bar, a closed-forum
 * banner and a posting button. What these show depends on login state and the server's locked
 * flag. load() replaces the in-memory thread list and the locked flag from the response. onBody()
 * then builds the whole screen from those fields, the inherited state code and the current page.
 * Paging only changes page and asks the host to rebuild, so flipping pages never sends another
 * request. NewThreadScreen calls refreshNow() after a successful post so the list picks up the new
 * thread.
 */
package com.elberia.app.screens;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.Gravity;
import android.view.View;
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

/**
 * The forum. Shows one page of 10 threads at a time with prev/next controls.
 * The whole list is kept in memory so page-flipping never re-fetches.
 */
public class ForumScreen extends ScrollScreen {
    /**
     * Page size used both for the page count and for the slice bounds in onBody, so changing it
     * keeps the two consistent.
     */
    private static final int PER_PAGE = 10;

    /**
     * Holds every thread from the last successful load; onBody slices it per page and actionBar
     * reports its size.
     */
    private final List<Models.ThreadItem> threads = new ArrayList<>();
    /**
     * Zero-based index of the shown page; a reload does not reset it, which is why onBody clamps
     * it against the new page count.
     */
    private int page;
    /**
     * Copied from the response; when true the banner is shown and actionBar offers neither a post
     * button nor a log-in prompt.
     */
    private boolean locked;

    public ForumScreen() {
        actionLabel = "Refresh";
        // The Refresh action calls trigger() as is, while refreshNow() also resets state to 0
        // first.
        onAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trigger();
            }
        };
    }

    @Override
    public String title() {
        return "Forum";
    }

    @Override
    public String eyebrow() {
        return "Community";
    }

    @Override
    protected String subtitle() {
        return "You can ask questions, share your phone collection, talk about technology, share custom roms & custom recoveries and so on, only tech related stuff! And also please read the rules first before you make an account!";
    }

    @Override
    protected boolean needsLoad() {
        return true;
    }

    @Override
    protected void load() {
        app.api.getFresh("", new Cb<JSONObject>() {
            @Override
            public void ok(JSONObject data) {
                // Clearing before addAll makes each reload replace the list instead of appending
                // duplicates.
                threads.clear();
                threads.addAll(Models.threads(data.optJSONArray("threads")));
                // optBoolean gives false when the key is absent, so a response without it leaves
                // posting enabled.
                locked = data.optBoolean("locked");
                finishLoad();
            }

            @Override
            public void err(String message) {
                failLoad(message);
            }
        });
    }

    /** Reload the thread list (after a new post, etc.). */
    public void refreshNow() {
        // Sets state to 0, a value that none of onBody's loading, loaded or failed checks match,
        // before trigger() runs.
        state = 0;
        trigger();
    }

    @Override
    protected void onBody(LinearLayout body) {
        Palette p = p();

        block(Ui.text("(We don't ban people for nothing here)", 13, p.faint), 6);

        // Account bar.
        block(accountBar(p), 16);

        // Lock banner.
        if (locked) {
            block(lockedBanner(p), 12);
        }

        block(actionBar(p), 14);

        // 1 = loading, 3 = failed
        if (state == 1) {
            block(loadingBlock(), 14);
            return;
        }
        if (state == 3) {
            block(errorBlock(), 14);
            return;
        }
        // Reached only once loading has neither failed nor is in progress; returning here on an
        // empty list also keeps totalPages at 1 or more below, so page can never clamp to -1.
        if (threads.isEmpty()) {
            block(Ui.text("No threads yet. Start the first one!", 15, p.muted), 16);
            return;
        }

        // Ceiling division: 23 threads give (23 + 9) / 10 = 3 pages, while exactly 20 give 29 / 10
        // = 2.
        int totalPages = (threads.size() + PER_PAGE - 1) / PER_PAGE;
        // If a reload shrinks the list, for example page 2 with only 5 threads left, totalPages
        // becomes 1 and page drops to 0.
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;

        int from = page * PER_PAGE;
        // The last page stops at the list size, so page 2 of 23 threads shows indices 20 to 22.
        int to = Math.min(from + PER_PAGE, threads.size());
        for (int i = from; i < to; i++) {
            View row = threadRow(threads.get(i), p);
            // The first row of the page gets a 16 dp top gap and every following row gets 10.
            block(row, i == from ? 16 : 10);
        }
        // With ten threads or fewer no pager is added.
        if (totalPages > 1) {
            block(pager(totalPages, p), 18);
        }
    }

    // ───────── pieces ─────────

    private View accountBar(Palette p) {
        // Logged-in users get an avatar, a name line that opens their own profile and a
        // notifications button. Guests get a notice and a Log in button that switches to the
        // account tab.
        LinearLayout card = Ui.cardBox(p);

        if (app.isLoggedIn()) {
            LinearLayout who = Ui.row();
            who.addView(Ui.avatar(app.user, app.userHasAvatar, 34));
            who.addView(Ui.gap(10));
            LinearLayout col = Ui.col();
            TextView name = Ui.text("Logged in as " + app.user, 15, p.text, true);
            col.addView(name);
            col.addView(Ui.text("Tap to open your profile", 12, p.faint));
            who.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // Only the name text is clickable, not the avatar or the hint line under it.
            name.setClickable(true);
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.push(new ProfileScreen(app.user));
                }
            });
            card.addView(who);
            card.addView(Ui.vspace(12));

            LinearLayout actions = Ui.row();
            // The unread count is appended only when positive: 3 gives "Notifications (3)" and 0
            // gives plain "Notifications".
            actions.addView(Ui.ghost(p, "Notifications" + (host.unreadNotifs > 0 ? " (" + host.unreadNotifs + ")" : ""),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            host.push(new NotificationsScreen());
                        }
                    }));
            card.addView(actions);
        } else {
            LinearLayout row = Ui.row();
            row.addView(Ui.text("You're browsing as a guest.", 14.5f, p.muted),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            row.addView(Ui.button(p, "Log in", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.goTo(MainActivity.NAV_ACCOUNT, true);
                }
            }));
            card.addView(row);
        }
        return card;
    }

    private View lockedBanner(Palette p) {
        // Warning-tinted box, added by onBody only while locked is true.
        LinearLayout box = Ui.col();
        box.setBackgroundDrawable(Ui.rounded(Ui.fade(p.warn, 0.12f), Ui.fade(p.warn, 0.55f), 14));
        Ui.pad(box, 16, 15, 16, 15);
        box.addView(Ui.text("The forum is closed", 16, p.warn, true));
        box.addView(Ui.vspace(5));
        box.addView(Ui.text("You can still read threads, but new posts, replies, log-ins and sign-ups are turned off for now.", 13.5f, p.soft));
        return box;
    }

    private View actionBar(Palette p) {
        LinearLayout row = Ui.row();
        // When locked, neither branch runs, so the row holds only the flexible spacer and possibly
        // the thread count.
        if (!locked && app.isLoggedIn()) {
            row.addView(Ui.button(p, "New thread", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.push(new NewThreadScreen());
                }
            }));
        } else if (!locked) {
            row.addView(Ui.ghost(p, "Log in to post", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.goTo(MainActivity.NAV_ACCOUNT, true);
                }
            }));
        }
        row.addView(Ui.flex());
        // 2 = loaded
        if (state == 2) {
            row.addView(Ui.text(threads.size() + (threads.size() == 1 ? " thread" : " threads"), 12.5f, p.faint));
        }
        return row;
    }

    private View threadRow(final Models.ThreadItem t, Palette p) {
        // One tappable card per thread: an optional pinned chip, the title, an author line with
        // badges and age, then a stats line.
        LinearLayout r = Ui.col();
        r.setBackgroundDrawable(Ui.rowPress(p, 14));
        r.setClickable(true);
        r.setFocusable(true);
        Ui.pad(r, 14, 13, 14, 13);

        if (t.pinned) {
            LinearLayout pinRow = Ui.row();
            pinRow.addView(Ui.chip("PINNED", p.accent, p.accentInk));
            r.addView(pinRow);
            r.addView(Ui.vspace(9));
        }

        r.addView(Ui.text(t.title, 17, p.text, true));
        r.addView(Ui.vspace(10));

        LinearLayout meta = Ui.row();
        meta.addView(Ui.avatar(t.name, t.av, 26));
        meta.addView(Ui.gap(8));
        TextView who = Ui.text(t.name, 13.5f, p.accent, true);
        who.setClickable(true);
        // The name is copied into a final local so the anonymous listener opens the profile of the
        // author shown on this row.
        final String uname = t.name;
        who.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.push(new ProfileScreen(uname));
            }
        });
        meta.addView(who);
        // The OG, YouTube member and banned badges are independent; each adds its own 6 dp gap
        // before its chip.
        if (t.og) {
            meta.addView(Ui.gap(6));
            meta.addView(Ui.chip("OG", Ui.fade(p.accent, 0.16f), p.accent));
        }
        if (t.ytMember) {
            meta.addView(Ui.gap(6));
            meta.addView(Ui.chip("YouTube Member", Ui.fade(p.warn, 0.18f), p.warn));
        }
        if (t.banned) {
            meta.addView(Ui.gap(6));
            meta.addView(Ui.chip("BANNED", Ui.fade(p.danger, 0.18f), p.danger));
        }
        // The flexible spacer pushes the relative age to the right edge of the author line.
        meta.addView(Ui.flex());
        meta.addView(Ui.text(Models.ago(t.created), 11.5f, p.faint));
        r.addView(meta);

        r.addView(Ui.vspace(8));
        StringBuilder line = new StringBuilder();
        // Stats line joins the replies label, like count and creation date, then optional picture
        // and edited markers.
        line.append(Models.repliesLabel(t.replies)).append("   ♥ ").append(t.likes)
            .append("   ").append(Models.date(t.created));
        if (t.img) line.append("   · Picture");
        // Any positive edited value marks the thread as edited.
        if (t.edited > 0) line.append("   · edited");
        r.addView(Ui.text(line.toString(), 12, p.muted));

        final String tid = t.id;
        // Taps on the card open the thread by id. The author name has its own listener, so tapping
        // the name opens the profile instead.
        r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.push(new ThreadScreen(tid));
            }
        });
        return r;
    }

    /**
     * Prev and Next only step page by one and request a rebuild; on the first and last page a
     * faint label replaces the missing button.
     */
    private View pager(int totalPages, Palette p) {
        LinearLayout row = Ui.row();
        row.setGravity(Gravity.CENTER);

        if (page > 0) {
            row.addView(Ui.ghost(p, "Prev", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page--;
                    // Posting defers the scroll until this click handler, including the
                    // rebuildCurrent call below, has returned.
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll.scrollTo(0, 0);
                        }
                    });
                    // Rebuilding reruns onBody, which slices the list for the new page value.
                    host.rebuildCurrent();
                }
            }));
        } else {
            // A non-clickable faint label with fixed 18/13 dp padding fills the Prev slot, so the
            // page counter keeps its position.
            TextView spacer = Ui.text("Prev", 15, p.faint, true);
            spacer.setPadding(Ui.dp(18), Ui.dp(13), Ui.dp(18), Ui.dp(13));
            row.addView(spacer);
        }
        row.addView(Ui.gap(14));
        row.addView(Ui.text("Page " + (page + 1) + " of " + totalPages, 14, p.muted));
        row.addView(Ui.gap(14));
        if (page < totalPages - 1) {
            row.addView(Ui.ghost(p, "Next", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page++;
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll.scrollTo(0, 0);
                        }
                    });
                    host.rebuildCurrent();
                }
            }));
        } else {
            // Same filler for the Next slot on the last page.
            TextView spacer = Ui.text("Next", 15, p.faint, true);
            spacer.setPadding(Ui.dp(18), Ui.dp(13), Ui.dp(18), Ui.dp(13));
            row.addView(spacer);
        }
        return row;
    }
}
