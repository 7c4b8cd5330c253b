package com.elberia.app.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** One colour theme. Every screen and the chrome read their colours from the current one. */
public final class Palette {
    public final String id, name, note;
    public int bg, headerBg, panel, panel2, line, lineStrong, text, soft, muted, faint,
            accent, accentInk, sel, warn, danger;
    /** A gradient theme paints the window from gradA through gradM to gradB instead of bg. */
    public boolean gradient;
    public int gradA, gradM, gradB;

    private Palette(String id, String name, String note) {
        this.id = id;
        this.name = name;
        this.note = note;
    }

    private static final Palette DARK = new Palette("dark", "Dark", "The default: easy on the eyes at night.");
    private static final Palette LIGHT = new Palette("light", "Light", "Dark text on white, for bright rooms.");
    private static final Palette AURORA = new Palette("aurora", "Aurora", "A violet-to-teal gradient behind dark cards.");

    static {
        set(DARK, 0xFF0F1115, 0xFF151821, 0xFF1A1E27, 0xFF222733, 0xFF2A3040, 0xFF3A4256,
                0xFFECEFF4, 0xFFC9CED8, 0xFF9AA3B2, 0xFF6E7788, 0xFF4FA3FF, 0xFF0A1320,
                0x334FA3FF, 0xFFF5B642, 0xFFF0605D);
        set(LIGHT, 0xFFF5F6F8, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFF0F2F5, 0xFFDDE1E7, 0xFFC3C9D2,
                0xFF161A21, 0xFF343B47, 0xFF5C6573, 0xFF7D8593, 0xFF1A66D1, 0xFFFFFFFF,
                0x221A66D1, 0xFFA86200, 0xFFC62828);
        set(AURORA, 0xFF1B1030, 0xFF1E1236, 0xFF261840, 0xFF2F2050, 0xFF3B2A60, 0xFF4E3A78,
                0xFFF3EEFF, 0xFFD9CFF0, 0xFFA99BC8, 0xFF8172A3, 0xFFE08CFF, 0xFF1B0A26,
                0x40E08CFF, 0xFFFFC65C, 0xFFFF6B7A);
        AURORA.gradient = true;
        AURORA.gradA = 0xFF2B1055;
        AURORA.gradM = 0xFF1B2B5E;
        AURORA.gradB = 0xFF0E3B45;
    }

    private static void set(Palette p, int bg, int headerBg, int panel, int panel2, int line,
                            int lineStrong, int text, int soft, int muted, int faint, int accent,
                            int accentInk, int sel, int warn, int danger) {
        p.bg = bg; p.headerBg = headerBg; p.panel = panel; p.panel2 = panel2; p.line = line;
        p.lineStrong = lineStrong; p.text = text; p.soft = soft; p.muted = muted; p.faint = faint;
        p.accent = accent; p.accentInk = accentInk; p.sel = sel; p.warn = warn; p.danger = danger;
    }

    /** The window's background. */
    public Drawable background() {
        if (!gradient) return new ColorDrawable(bg);
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{gradA, gradM, gradB});
    }

    /** What Customise lists, the default first. */
    public static Palette[] all() { return new Palette[]{DARK, LIGHT, AURORA}; }

    /** An unknown or missing id gives the default, "dark". */
    public static Palette byId(String id) {
        for (Palette p : all()) if (p.id.equals(id)) return p;
        return DARK;
    }
}
