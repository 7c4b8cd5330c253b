package com.elberia.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A page that scrolls: its head, then whatever onBody adds. A page that reads from the server
 * says so with needsLoad, starts its request in load and ends it with finishLoad or failLoad;
 * every change of state redraws the page through host.rebuildCurrent().
 */
public abstract class ScrollScreen extends Screen {
    /** 0 idle, 1 loading, 2 loaded, 3 error. */
    protected int state;
    protected ScrollView scroll;
    protected LinearLayout body;
    private String error;

    protected String subtitle() { return ""; }

    protected boolean needsLoad() { return false; }

    protected void load() { }

    protected abstract void onBody(LinearLayout body);

    /** The first show starts the first load; build, which follows, shows it as loading. */
    @Override public void onShow() {
        if (needsLoad() && state == 0) {
            state = 1;
            load();
        }
    }

    @Override public View build() {
        scroll = new ScrollView(app);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setFillViewport(false);
        body = Ui.col();
        Ui.pad(body, 18, 18, 18, 24);
        body.addView(Ui.pageHead(eyebrow(), title(), subtitle(), p()));
        onBody(body);
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return scroll;
    }

    /** Adds v to the body, spaceDp below what came before it. */
    protected void block(View v, int spaceDp) {
        body.addView(Ui.vspace(spaceDp));
        body.addView(v);
    }

    /** Refresh and "Try again": load again and show the page as loading meanwhile. */
    protected void trigger() {
        state = 1;
        load();
        redraw();
    }

    protected void finishLoad() {
        state = 2;
        redraw();
    }

    protected void failLoad(String message) {
        state = 3;
        error = message;
        redraw();
    }

    protected View loadingBlock() { return Ui.loading(p(), "Loading\u2026"); }

    protected View errorBlock() {
        return Ui.errorView(p(), error == null ? "Something went wrong." : error, "Try again",
                new View.OnClickListener() {
                    @Override public void onClick(View v) { trigger(); }
                });
    }

    private void redraw() { if (host != null) host.rebuildCurrent(); }
}
