/*
 * Draws the community rules from RulesData as one card per section, with the section label, a bold
 * heading and then its rules. Rule numbers start at RulesData.firstNumber(s) and add the rule's
 * position in the section. Each rule is a [lead, rest] pair that ruleText turns into styled text.
 */
package com.elberia.app.screens;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elberia.app.data.RulesData;
import com.elberia.app.ui.Palette;
import com.elberia.app.ui.ScrollScreen;
import com.elberia.app.ui.Ui;

/** The community rules, read-only from RulesData. */
public class RulesScreen extends ScrollScreen {

    @Override public String title() { return "Rules"; }
    @Override public String eyebrow() { return "Community"; }
    @Override protected String subtitle() {
        return "Read these before making an account or posting. By using the forum, you agree to follow them.";
    }

    @Override
    protected void onBody(LinearLayout col) {
        Palette p = p();

        for (int s = 0; s < RulesData.SECTIONS.length; s++) {
            LinearLayout card = Ui.cardBox(p);
            // SECTIONS[s] holds the small label and the heading, and RULES[s] is indexed in
            // parallel with it.
            card.addView(Ui.label(RulesData.SECTIONS[s][0], p));
            card.addView(Ui.vspace(7));
            card.addView(Ui.text(RulesData.SECTIONS[s][1], 20, p.text, true));
            card.addView(Ui.vspace(12));

            int number = RulesData.firstNumber(s);
            String[][] sectionRules = RulesData.RULES[s];

            for (int i = 0; i < sectionRules.length; i++) {
                TextView line = new TextView(app);
                // If firstNumber returns 5, the rule at i = 2 is numbered "7. ".
                line.setText(ruleText(number + i, sectionRules[i][0], sectionRules[i][1], p));
                line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                line.setTextColor(p.text);
                line.setLineSpacing(0, 1.18f);
                line.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                card.addView(line);
                // Spacers go only between rules, so the card ends at its last line.
                if (i < sectionRules.length - 1) card.addView(Ui.vspace(13));
            }

            block(card, s == 0 ? 22 : 14);
        }
    }

    /** "12. Rule sentence." with a bold numbered lead-in. */
    private SpannableString ruleText(int number, String lead, String rest, Palette p) {
        // With number 12 and lead "Be kind.", the prefix "12. " spans 0–4 in accent bold, the lead
        // spans 4–12 in bold, and everything from 12 to the end, the space included, is muted.
        String prefix = number + ". ";
        String full = prefix + lead + " " + rest;
        SpannableString s = new SpannableString(full);
        int leadFrom = prefix.length();
        int leadTo = leadFrom + lead.length();
        s.setSpan(new StyleSpan(Typeface.BOLD), leadFrom, leadTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(p.accent), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(p.muted), leadTo, full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
