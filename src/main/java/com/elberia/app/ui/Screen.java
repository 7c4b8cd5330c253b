package com.elberia.app.ui;

import android.view.View;

import com.elberia.app.App;
import com.elberia.app.MainActivity;

/**
 * One full page in MainActivity's stack. The host wires host and app before the first show;
 * show() calls onShow, then build, and onHide when another page replaces this one.
 */
public abstract class Screen {
    public MainActivity host;
    public App app;
    /** The header's action button shows only when both of these are set. */
    public String actionLabel;
    public View.OnClickListener onAction;

    public abstract String title();

    public String eyebrow() { return ""; }

    public abstract View build();

    public void onShow() { }

    public void onHide() { }

    /** Back at the root of the stack; true when the page used it. */
    public boolean onBack() { return false; }

    protected Palette p() { return app.palette; }
}
