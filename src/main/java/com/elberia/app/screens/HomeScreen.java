/*
 * Builds a fixed about page from top to bottom into the scroll body: a greeting with part of it
 * tinted in the accent colour, a tagline, four numbered cards and footer links. Only the first
 * card reads outside data, one body paragraph per entry of ContentData.ABOUT_PARAS. Buttons hand
 * off to the host, which opens a web page or switches to the socials tab.
 */
package com.elberia.app.screens;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elberia.app.MainActivity;
import com.elberia.app.data.ContentData;
import com.elberia.app.ui.Palette;
import com.elberia.app.ui.ScrollScreen;
import com.elberia.app.ui.Ui;

import java.util.Calendar;

/** About page: hero greeting, four cards and footer links. */
public class HomeScreen extends ScrollScreen {

    @Override
    public String title() {
        return "Home";
    }

    @Override
    public String eyebrow() {
        return "About";
    }

    @Override
    protected String subtitle() {
        return "";
    }

    @Override
    protected void onBody(LinearLayout body) {
        Palette p = p();

        // Hero greeting with the name tinted accent.
        String full = "What's up guys, Blueharbor here!";
        SpannableString s = new SpannableString(full);
        // Offsets 16 to 26 cover exactly the ten characters after "What's up guys, ", so editing
        // the greeting means updating both numbers.
        s.setSpan(new ForegroundColorSpan(p.accent), 16, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Created with empty text and then given the spannable, so the tinted span survives into
        // the view.
        TextView hero = Ui.text("", 29, p.text, true);
        hero.setText(s);
        hero.setLineSpacing(0, 1.08f);
        body.addView(hero);
        body.addView(Ui.vspace(8));
        // Colour and size are overridden after Ui.body builds the view, giving the tagline muted
        // 16 sp text.
        TextView tagline = Ui.body("Tech YouTuber, Tech Collector and sometimes a cause of disasters 💀", p);
        tagline.setTextColor(p.muted);
        tagline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        body.addView(tagline);

        // Card 01 — About.
        LinearLayout about = Ui.cardBox(p);
        about.addView(Ui.label("01 / ABOUT ME", p));
        about.addView(Ui.vspace(8));
        about.addView(Ui.text("So... who am I?", 20, p.text, true));
        // Each paragraph is preceded by a 12 dp gap; with no paragraphs the card shows only its
        // label and heading.
        for (int i = 0; i < ContentData.ABOUT_PARAS.length; i++) {
            about.addView(Ui.vspace(12));
            TextView t = Ui.body(ContentData.ABOUT_PARAS[i], p);
            t.setTextColor(p.soft);
            about.addView(t);
        }
        // The first card sits 22 dp below the tagline; the later cards use 14.
        block(about, 22);

        // Card 02 — Fun Fact.
        LinearLayout fun = Ui.cardBox(p);
        fun.addView(Ui.label("02 / FUN FACT", p));
        fun.addView(Ui.vspace(10));
        TextView quote = Ui.text("“People think i am russian or french by accent sometimes, lol”", 21, p.accent, true);
        quote.setLineSpacing(0, 1.15f);
        fun.addView(quote);
        block(fun, 14);

        // Card 03 — Current Status.
        LinearLayout status = Ui.cardBox(p);
        status.addView(Ui.label("03 / CURRENT STATUS", p));
        status.addView(Ui.vspace(10));
        status.addView(Ui.text("¯\\_(ツ)_/¯", 26, p.text, true));
        status.addView(Ui.vspace(4));
        status.addView(Ui.text("Just shrugging mate", 14, p.muted));
        block(status, 14);

        // Card 04 — Support the site (Tipeeestream).
        LinearLayout support = Ui.cardBox(p);
        support.addView(Ui.label("04 / SUPPORT THE SITE", p));
        support.addView(Ui.vspace(8));
        support.addView(Ui.text("Enjoying the website?", 20, p.text, true));
        support.addView(Ui.vspace(10));
        TextView supBody = Ui.body("If you'd like to help keep the website running, you can leave a small donation on Tipeeestream. Donations are only for supporting the website and are completely optional. Nothing is locked behind them, and just visiting and having fun here is already more than enough, thank you!", p);
        supBody.setTextColor(p.soft);
        support.addView(supBody);
        support.addView(Ui.vspace(14));
        // Hands the donation page address to the host to open, leaving this screen in place.
        support.addView(Ui.button(p, "Support on Tipeeestream", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.openUrl("https://www.tipeeestream.com/blueharbor/donation");
            }
        }));
        block(support, 14);

        // Footer links.
        LinearLayout links = Ui.row();
        links.addView(Ui.ghost(p, "Socials", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the socials tab through the host rather than pushing a new screen.
                host.goTo(MainActivity.NAV_SOCIALS, true);
            }
        }));
        links.addView(Ui.gap(10));
        links.addView(Ui.ghost(p, "Open the website", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.openUrl("https://blueharbor.example/");
            }
        }));
        block(links, 20);
        // The year is read from the device clock each time onBody runs, so it follows the device's
        // date.
        block(Ui.text("© " + Calendar.getInstance().get(Calendar.YEAR) + " nerolin", 12, p.faint), 24);
        block(Ui.text("made with fih", 12, p.faint), 2);
    }
}
