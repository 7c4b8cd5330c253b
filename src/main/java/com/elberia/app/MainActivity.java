/*
 * Hosts every page of the app in one Activity: it builds a header bar, a content frame and a left
 * slide-in drawer inside a FrameLayout, and routes between Screen objects using an ArrayList as a
 * back stack. Drawer rows call goTo, which replaces the stack with one new screen. push adds
 * screens on top, and back or the header button pops them. Each path ends in show, which hides the
 * previous screen, mounts the new view and syncs the header. refreshChrome, also run on every
 * session change, rebuilds all chrome views and remounts only the top screen; while resumed, a
 * Handler polls the unread notification count into the Account row's badge.
 */
package com.elberia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elberia.app.net.ApiClient;
import com.elberia.app.net.Cb;
import com.elberia.app.screens.AccountScreen;
import com.elberia.app.screens.BlogScreen;
import com.elberia.app.screens.ChatScreen;
import com.elberia.app.screens.CollectionScreen;
import com.elberia.app.screens.CustomiseScreen;
import com.elberia.app.screens.ForumScreen;
import com.elberia.app.screens.HomeScreen;
import com.elberia.app.screens.RulesScreen;
import com.elberia.app.screens.SocialsScreen;
import com.elberia.app.screens.StoreScreen;
import com.elberia.app.ui.HamburgerView;
import com.elberia.app.ui.Palette;
import com.elberia.app.ui.Screen;
import com.elberia.app.ui.Ui;
import com.elberia.app.util.PostImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The single host Activity. It owns the app chrome (header bar, animated navigation drawer)
 * and a stack-based navigator that swaps full-page {@link Screen}s in a content area.
 */
public class MainActivity extends Activity {

    // Navigation indices (shared between the drawer and the router).
    public static final int NAV_HOME = 0, NAV_BLOG = 1, NAV_STORE = 2, NAV_COLLECTION = 3,
            NAV_FORUM = 4, NAV_CHAT = 5, NAV_RULES = 6, NAV_SOCIALS = 7,
            NAV_CUSTOMISE = 8, NAV_ACCOUNT = 9;

    /**
     * Each ID equals its own index here, and updateHighlight compares navRows positions directly
     * with currentNav, so this order, NAV_LABELS and the drawer rows must stay aligned.
     */
    private static final int[] NAV_IDS = {NAV_HOME, NAV_BLOG, NAV_STORE, NAV_COLLECTION,
            NAV_FORUM, NAV_CHAT, NAV_RULES, NAV_SOCIALS, NAV_CUSTOMISE, NAV_ACCOUNT};
    /**
     * Parallel to NAV_IDS: label i is shown for NAV_IDS[i].
     */
    private static final String[] NAV_LABELS = {"Home", "Blog", "Store", "My Collection", "Forum",
            "Chat", "Rules", "Socials", "Customise", "Account"};

    public App app;
    /**
     * Back stack of screens; the last element is the visible page, and the header shows a back
     * arrow whenever it holds more than one.
     */
    private final ArrayList<Screen> stack = new ArrayList<Screen>();
    /**
     * One TextView per drawer entry in NAV_IDS order, rebuilt with the drawer; for Account it is
     * the inner text row, not its wrapper.
     */
    private final ArrayList<View> navRows = new ArrayList<View>();
    /**
     * Remembered across chrome rebuilds so the highlight and the fallback route in refreshChrome
     * survive.
     */
    private int currentNav = NAV_HOME;

    // Chrome
    private FrameLayout root;
    private LinearLayout main;          // header + content column
    private LinearLayout header;
    private HamburgerView menuBtn;
    private TextView headerEyebrow, headerTitle, headerAction, accountBadge;
    private FrameLayout content;        // screens mount here
    private FrameLayout drawer;         // animated drawer panel
    private LinearLayout drawerInner;
    private View scrim;
    private boolean drawerOpen;
    private int drawerWidth;

    // Live notification polling (every 2 minutes)
    public int unreadNotifs;
    /**
     * Handler on the main thread's looper, so tick callbacks can touch views directly.
     */
    private final Handler timer = new Handler();
    /**
     * Runs whether or not a user is logged in and always reschedules itself every 120000 ms (2
     * minutes); only the network call depends on login.
     */
    private final Runnable notifTick = new Runnable() {
        @Override public void run() {
            if (app.isLoggedIn()) pollNotifications();
            timer.postDelayed(this, 120000);
        }
    };

    /**
     * Order matters here: drawerWidth must exist before buildChrome sizes the drawer, and the
     * content frame must exist before goTo mounts a screen.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        drawerWidth = Ui.dp(264);

        buildChrome();
        setContentView(root);

        // Re-apply palette whenever the session changes (login/logout).
        app.sessionChanged = new Runnable() {
            // Fired by the App on login or logout; onDestroy clears it so a finished Activity is
            // not rebuilt.
            @Override public void run() { refreshChrome(); }
        };

        // Handle an expired session/auth token anywhere in the app: clear the session and
        // rebuild the chrome in the logged-out state.
        app.api.setSessionListener(new ApiClient.SessionListener() {
            // The isLoggedIn guard means repeated auth failures after logout produce no further
            // toasts or rebuilds.
            @Override public void onSessionLost() {
                if (app.isLoggedIn()) {
                    app.setUser(null, false);
                    toast("Your session expired. Please log in again.");
                    refreshChrome();
                }
            }
        });

        // The first screen is shown without animation; a saved user is then checked with a
        // background "me" request.
        goTo(NAV_HOME, false);

        // Validate a saved session in the background.
        if (app.user != null) validateSession();
    }

    @Override protected void onResume() {
        super.onResume();
        // Removing before posting keeps at most one pending tick, even if onResume runs twice
        // without a pause.
        timer.removeCallbacks(notifTick);
        // First poll comes 4 seconds after resuming, then the tick repeats every 2 minutes.
        timer.postDelayed(notifTick, 4000);
    }

    @Override protected void onPause() {
        super.onPause();
        timer.removeCallbacks(notifTick);
    }

    @Override protected void onDestroy() {
        // Unhooks every callback the App or Handler holds into this Activity, then lets the
        // visible screen release its resources.
        timer.removeCallbacks(notifTick);
        app.sessionChanged = null;
        app.api.setSessionListener(null);
        if (showing != null) showing.onHide();
        super.onDestroy();
    }

    // ------------------------------------------------------------------ chrome

    private void buildChrome() {
        // All chrome colours come from the palette at build time, so a theme change needs a full
        // rebuild through refreshChrome.
        Palette p = app.palette;

        // Children of root stack in add order: main column at the bottom, then scrim, then drawer
        // on top.
        root = new FrameLayout(this);
        root.setBackgroundDrawable(p.background());

        // Main column: header + screen content.
        main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        root.addView(main, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        buildHeader(p);
        main.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Divider under the header.
        View line = new View(this);
        line.setBackgroundColor(p.line);
        // Math.max keeps the divider at least one pixel tall even if dp(1) rounds to zero.
        main.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, Ui.dp(1))));

        // Content area.
        content = new FrameLayout(this);
        // Zero height with weight 1 makes content take all vertical space left under the header
        // and divider.
        main.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Dim scrim (behind the drawer).
        scrim = new View(this);
        // Black at 55% opacity; tapping it closes the drawer.
        scrim.setBackgroundColor(Ui.fade(Color.BLACK, 0.55f));
        scrim.setVisibility(View.GONE);
        scrim.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeDrawer(); }
        });
        root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Drawer panel on the left.
        buildDrawer(p);
        drawer.setBackgroundColor(p.headerBg);
        root.addView(drawer, new FrameLayout.LayoutParams(drawerWidth, MATCH_PARENT, Gravity.LEFT));
        // Rebuilds keep drawerOpen, so an open drawer stays visible with its scrim after
        // refreshChrome.
        drawer.setVisibility(drawerOpen ? View.VISIBLE : View.GONE);
        scrim.setVisibility(drawerOpen ? View.VISIBLE : View.GONE);
    }

    private void buildHeader(Palette p) {
        header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(p.headerBg);

        // Hamburger / back button.
        menuBtn = new HamburgerView(this);
        menuBtn.setColor(p.text);
        menuBtn.setBack(false);
        menuBtn.setClickable(true);
        menuBtn.setFocusable(true);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Same rule as the icon state in applyHeader: with pages pushed the button pops
                // one, at a root page it toggles the drawer.
                if (stack.size() > 1) back(); else toggleDrawer();
            }
        });
        int hb = Ui.dp(44);
        header.addView(menuBtn, new ViewGroup.LayoutParams(hb, hb));

        // Title block.
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        headerEyebrow = Ui.text("", 10.5f, p.accent, true);
        // Default title text until the first screen's applyHeader replaces it; long titles are cut
        // to one line with an ellipsis.
        headerTitle = Ui.text("NOVAFORGE", 19, p.text, true);
        headerTitle.setSingleLine(true);
        headerTitle.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(headerEyebrow);
        titles.addView(headerTitle);
        header.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // Optional screen action.
        headerAction = Ui.text("", 14, p.accent, true);
        headerAction.setGravity(Gravity.CENTER);
        headerAction.setPadding(Ui.dp(12), Ui.dp(8), Ui.dp(12), Ui.dp(8));
        headerAction.setBackgroundDrawable(Ui.rounded(Ui.fade(p.accent, 0.1f),
                Ui.fade(p.accent, 0.35f), 10));
        headerAction.setVisibility(View.GONE);
        headerAction.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Forwards to whichever screen is showing now, so the listener never needs
                // rebinding when screens change.
                if (showing != null && showing.onAction != null) showing.onAction.onClick(v);
            }
        });
        header.addView(headerAction, new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        // Hidden until applyHeader finds both a label and a handler on the screen.
        Ui.pad(header, 8, 6, 12, 6);
    }

    private void buildDrawer(Palette p) {
        drawer = new FrameLayout(this);
        drawerInner = new LinearLayout(this);
        drawerInner.setOrientation(LinearLayout.VERTICAL);
        // buildDrawer runs again on every refreshChrome, so navRows is emptied first; otherwise
        // old rows would pile up and indices would no longer match nav IDs.
        drawerInner.setBackgroundColor(p.headerBg);

        // Drawer title.
        navRows.clear();
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setBackgroundColor(p.panel2);
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(Ui.text("NOVAFORGE", 17, p.text, true));
        titleRow.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Close button on the drawer header.
        TextView closeBtn = Ui.text("\u2715", 18, p.faint, true);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(6), Ui.dp(10));
        closeBtn.setClickable(true);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeDrawer(); }
        });
        titleRow.addView(closeBtn, new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        Ui.pad(titleRow, 18, 18, 14, 18);
        titleRow.setClickable(true);
        // The whole title row acts as a close target, not only the cross glyph.
        titleRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeDrawer(); }
        });
        drawerInner.addView(titleRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Nav rows.
        for (int i = 0; i < NAV_IDS.length; i++) {
            // navRow registers each row in navRows, so rows must be added in NAV_IDS order.
            drawerInner.addView(navRow(NAV_IDS[i], NAV_LABELS[i], p));
        }
        drawerInner.addView(Ui.vspace(6));

        // Footer items.
        View line = new View(this);
        line.setBackgroundColor(p.line);
        drawerInner.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, Ui.dp(1))));
        drawerInner.addView(Ui.vspace(8));
        // The year is read when the drawer is built and refreshes only on the next rebuild.
        TextView fCopy = Ui.text("\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " rowan",
                11.5f, p.faint);
        drawerInner.addView(fCopy);
        TextView fStat = Ui.text("made with fih", 11.5f, p.faint);
        drawerInner.addView(fStat);
        Ui.pad(drawerInner, 0, 0, 0, 16);
        Ui.pad(fCopy, 18, 0, 0, 0);
        Ui.pad(fStat, 18, 2, 0, 0);

        // Clears any previous content before mounting the fresh scroll view.
        drawer.removeAllViews();
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.setFillViewport(false);
        sv.addView(drawerInner, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        drawer.addView(sv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Snap the drawer into place if it is open.
        if (drawerOpen) {
            // A zero-length translate from -drawerWidth to 0 with fill-after leaves a rebuilt open
            // drawer at its open position without a visible slide.
            TranslateAnimation t = new TranslateAnimation(Animation.ABSOLUTE, -drawerWidth,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
            t.setDuration(0); t.setFillAfter(true); drawer.startAnimation(t);
        }
        // Reapplies the current selection to the freshly created rows.
        updateHighlight();
    }

    /**
     * Builds one clickable drawer entry that routes through goTo with animation; the Account entry
     * is wrapped with a badge and the wrapper is returned instead.
     */
    private View navRow(final int id, String label, Palette p) {
        TextView row = Ui.text(label, 15.5f, p.muted);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setClickable(true);
        row.setFocusable(true);
        row.setPadding(Ui.dp(18), Ui.dp(15), Ui.dp(18), Ui.dp(15));
        GradientDrawable rest = Ui.rounded(Color.TRANSPARENT, Color.TRANSPARENT, 10);
        GradientDrawable press = Ui.rounded(p.sel, Color.TRANSPARENT, 10);
        StateListDrawable sl = new StateListDrawable();
        // StateListDrawable picks the first matching state set, so disabled rows stay plain,
        // pressed rows show the sel fill and the empty set catches every other state.
        sl.addState(new int[]{-android.R.attr.state_enabled}, rest);
        sl.addState(new int[]{android.R.attr.state_pressed}, press);
        sl.addState(new int[]{}, rest);
        row.setBackgroundDrawable(sl);
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { goTo(id, true); }
        });
        // The bare TextView is stored even for Account, so updateHighlight's instanceof TextView
        // check holds for every row.
        navRows.add(row);

        if (id == NAV_ACCOUNT) {
            // Account row gets a "N new" live notification pill on its right.
            LinearLayout wrap = new LinearLayout(this);
            wrap.setOrientation(LinearLayout.HORIZONTAL);
            wrap.setGravity(Gravity.CENTER_VERTICAL);
            wrap.addView(row, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // Replaced on each drawer rebuild; the old badge is dropped with the old views.
            accountBadge = Ui.text("", 11f, p.accent, true);
            accountBadge.setVisibility(View.GONE);
            accountBadge.setPadding(Ui.dp(8), 0, Ui.dp(18), 0);
            wrap.addView(accountBadge);
            wrap.setPadding(0, 0, 0, 0);
            // Shows the current unread count right away, so a rebuild does not hide an existing
            // badge.
            updateAccountBadge();
            return wrap;
        }
        return row;
    }

    private void updateAccountBadge() {
        // Returns when no drawer has been built yet and no badge exists.
        if (accountBadge == null) return;
        if (unreadNotifs > 0) {
            // For example, unreadNotifs 3 shows "3 new"; zero or a negative count hides the pill.
            accountBadge.setText(unreadNotifs + " new");
            accountBadge.setVisibility(View.VISIBLE);
        } else {
            accountBadge.setVisibility(View.GONE);
        }
    }

    // ------------------------------------------------------------------ navigation

    public void goTo(int navId, boolean animate) {
        // Closing first is a no-op when the drawer is already shut.
        closeDrawer();
        currentNav = navId;
        // screenFor always makes a new instance, so re-selecting a section restarts it without
        // earlier state.
        Screen s = screenFor(navId);
        // Dropping the whole stack makes the chosen section the only page, so the header shows the
        // hamburger again.
        stack.clear();
        stack.add(s);
        show(s, animate);
        updateHighlight();
    }

    /**
     * Pushed screens do not come from screenFor, so host and app are set here; currentNav and the
     * drawer highlight stay on the section underneath.
     */
    public void push(Screen s) {
        closeDrawer();
        s.host = this;
        s.app = app;
        stack.add(s);
        show(s, true);
    }

    public void back() {
        // At the root page nothing is popped; the header button and Back key take other paths
        // there.
        if (stack.size() > 1) {
            stack.remove(stack.size() - 1);
            Screen cur = stack.get(stack.size() - 1);
            show(cur, false);
        }
    }

    public Screen current() {
        // Returns null only before the first screen is mounted.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Force the top of the stack to rebuild from scratch. */
    public void rebuildCurrent() {
        // show calls build again on the same instance, producing a fresh view tree.
        Screen cur = current();
        if (cur != null) show(cur, false);
    }

    /** Re-apply theme to chrome + rebuild current screen. */
    public void refreshChrome() {
        // Rebuilding replaces every chrome view, so the new palette reaches the header and drawer
        // too.
        buildChrome();
        setContentView(root);
        Screen cur = current();
        // Only the top screen is kept; any pages under it are discarded, so after a rebuild Back
        // cannot return to them.
        if (cur != null) { stack.clear(); stack.add(cur); show(cur, false); }
        else goTo(currentNav, false);
        updateHighlight();
    }

    private Screen screenFor(int navId) {
        Screen s;
        switch (navId) {
            case NAV_BLOG: s = new BlogScreen(); break;
            case NAV_STORE: s = new StoreScreen(); break;
            case NAV_COLLECTION: s = new CollectionScreen(); break;
            case NAV_FORUM: s = new ForumScreen(); break;
            case NAV_CHAT: s = new ChatScreen(); break;
            case NAV_RULES: s = new RulesScreen(); break;
            case NAV_SOCIALS: s = new SocialsScreen(); break;
            case NAV_CUSTOMISE: s = new CustomiseScreen(); break;
            case NAV_ACCOUNT: s = new AccountScreen(); break;
            case NAV_HOME:
            // Unknown IDs fall through to Home along with NAV_HOME.
            default: s = new HomeScreen(); break;
        }
        // Wires the new screen to this Activity and the App before it is built.
        s.host = this;
        s.app = app;
        return s;
    }

    /**
     * Screen whose view is mounted now; it may differ from current() only mid-transition inside
     * show.
     */
    private Screen showing;

    private void show(Screen s, boolean animate) {
        // The old screen is told it is hidden before its view is removed.
        if (showing != null) showing.onHide();
        content.removeAllViews();
        showing = s;
        // onShow runs before build, so a screen can prepare state its view needs.
        s.onShow();
        View v = s.build();
        content.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Runs after callers change the stack, so the back arrow matches the new stack size.
        applyHeader(s);
        // Only forward moves animate; back and rebuilds swap instantly.
        if (animate) v.startAnimation(slideIn());
    }

    private Animation slideIn() {
        AnimationSet set = new AnimationSet(true);
        // slide in slightly from the right + fade, like opening a new page
        TranslateAnimation t = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.06f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        // The offset is relative to the view, e.g. a 1080 px wide page starts 64.8 px to the
        // right.
        set.addAnimation(t);
        AlphaAnimation a = new AlphaAnimation(0f, 1f);
        set.addAnimation(a);
        // Both parts share the 200 ms duration and the decelerate curve, as the set was created to
        // share its interpolator.
        set.setDuration(200);
        set.setInterpolator(new DecelerateInterpolator());
        return set;
    }

    private void applyHeader(Screen s) {
        String ey = s.eyebrow();
        // Locale.US keeps upper-casing independent of the device language.
        if (ey == null || ey.length() == 0) headerEyebrow.setVisibility(View.GONE);
        else { headerEyebrow.setText(ey.toUpperCase(Locale.US)); headerEyebrow.setVisibility(View.VISIBLE); }
        String title = s.title();
        headerTitle.setText(title == null ? "" : title);
        // The icon shows back when a page can be popped, matching the click rule in buildHeader.
        menuBtn.setBack(stack.size() > 1);
        // A label without a handler, or a handler without a label, hides the action.
        if (s.actionLabel != null && s.onAction != null) {
            headerAction.setText(s.actionLabel);
            headerAction.setVisibility(View.VISIBLE);
        } else {
            headerAction.setVisibility(View.GONE);
        }
    }

    private void updateHighlight() {
        Palette p = app.palette;
        for (int i = 0; i < navRows.size(); i++) {
            View row = navRows.get(i);
            // Row index i is compared with the nav ID, which works because IDs equal positions in
            // NAV_IDS.
            boolean on = (i == currentNav);
            if (row instanceof TextView) {
                TextView tv = (TextView) row;
                tv.setTextColor(on ? p.accent : p.muted);
                tv.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        }
    }

    // ------------------------------------------------------------------ drawer

    public void toggleDrawer() { if (drawerOpen) closeDrawer(); else openDrawer(); }

    public void openDrawer() {
        // Repeated calls while open do nothing, so animations are not restarted.
        if (drawerOpen) return;
        drawerOpen = true;
        drawer.setVisibility(View.VISIBLE);
        scrim.setVisibility(View.VISIBLE);
        // Slides in from fully off-screen left over 220 ms; fill-after holds it at its final spot.
        TranslateAnimation t = new TranslateAnimation(Animation.ABSOLUTE, -drawerWidth,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        t.setDuration(220);
        t.setInterpolator(new DecelerateInterpolator());
        t.setFillAfter(true);
        drawer.startAnimation(t);
        // The scrim fades in over the same 220 ms as the drawer slide.
        AlphaAnimation a = new AlphaAnimation(0f, 1f);
        a.setDuration(220);
        scrim.startAnimation(a);
    }

    public void closeDrawer() {
        if (!drawerOpen) return;
        drawerOpen = false;
        // The scrim goes at once so content is tappable while the drawer slides away.
        scrim.setVisibility(View.GONE);
        scrim.clearAnimation();
        // Slides from its resting position to fully off-screen left over 200 ms, speeding up as it
        // goes.
        TranslateAnimation t = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -drawerWidth, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        t.setDuration(200);
        t.setInterpolator(new AccelerateInterpolator());
        t.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override public void onAnimationRepeat(Animation a) {}
            @Override public void onAnimationEnd(Animation a) {
                // Clearing the fill-after state and hiding the view only after the slide ends
                // keeps it visible during the animation.
                drawer.clearAnimation();
                drawer.setVisibility(View.GONE);
            }
        });
        drawer.startAnimation(t);
    }

    // ------------------------------------------------------------------ utilities

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for PostImage.REQUEST_CODE that carries a URI is forwarded, and
        // only to a top screen that implements PostImage.Target.
        if (requestCode == PostImage.REQUEST_CODE && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            Screen s = current();
            if (s instanceof PostImage.Target) ((PostImage.Target) s).onImageChosen(data.getData());
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK
                && e.getAction() == KeyEvent.ACTION_DOWN) {
            // Back first closes an open drawer, then pops a pushed page, and only at a root page
            // asks the screen.
            if (drawerOpen) { closeDrawer(); return true; }
            if (stack.size() > 1) { back(); return true; }
            // let the screen consume Back first
            Screen cur = current();
            // A screen that returns false lets the key reach the default Activity handling.
            if (cur != null && cur.onBack()) return true;
        }
        // Key-up events and any unconsumed key-down events fall through here.
        return super.dispatchKeyEvent(e);
    }

    public void toast(String msg) {
        // Null or empty messages are ignored, so callers can pass a server message unchecked.
        if (msg != null && msg.length() > 0) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void openUrl(String url) {
        try {
            // ACTION_VIEW lets the system choose an app for the URI; with none installed a toast
            // explains it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            toast("No browser available to open that link.");
        }
    }

    /**
     * Asks the server for the current user; an empty or missing "user" leaves the saved session
     * untouched, and errors are ignored.
     */
    private void validateSession() {
        try {
            JSONObject q = new JSONObject();
            // Request body is {"action":"me"}; the outer catch also covers a failure while
            // building it.
            q.put("action", "me");
            app.api.post(q, new Cb<JSONObject>() {
                @Override public void ok(JSONObject r) {
                    String un = r.optString("user", "");
                    if (un.length() > 0) {
                        // "av" defaults to false when absent; the chrome is then rebuilt with the
                        // confirmed user.
                        app.setUser(un, r.optBoolean("av", false));
                        refreshChrome();
                    }
                }
                @Override public void err(String msg) { }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetches the unread count and updates the Account badge; network errors keep the last known
     * count.
     */
    private void pollNotifications() {
        try {
            JSONObject q = new JSONObject();
            q.put("action", "notifCount");
            app.api.post(q, new Cb<JSONObject>() {
                @Override public void ok(JSONObject r) {
                    // A response without "unread" resets the count to 0, which hides the badge.
                    unreadNotifs = r.optInt("unread", 0);
                    updateAccountBadge();
                }
                @Override public void err(String msg) { }
            });
        } catch (Exception ignored) { }
    }

    /** Refresh the account badge from the current unread count. */
    public void notifyChanged() { updateAccountBadge(); }
}
