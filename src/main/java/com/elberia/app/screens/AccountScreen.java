package com.elberia.app.screens;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elberia.app.MainActivity;
import com.elberia.app.net.Cb;
import com.elberia.app.ui.Palette;
import com.elberia.app.ui.ScrollScreen;
import com.elberia.app.ui.Ui;
import com.elberia.app.util.SimpleWatcher;

import org.json.JSONObject;

/**
 * Sign in, create an account or reset a password.
 *
 * Once signed in it shows the account actions and lets the member get a new
 * recovery code, which is the only way to reset a password.
 */
public class AccountScreen extends ScrollScreen {
    /**
     * Mode decides which fields authForm shows and which action name submit sends.
     */
    private static final int SIGNIN = 0, SIGNUP = 1, RECOVER = 2;

    /**
     * Kept in a field so the chosen tab survives each rebuild of the screen.
     */
    private int mode = SIGNIN;
    /**
     * Mirrors of the form fields, restored into the new EditTexts on each rebuild; username is
     * only trimmed inside submit.
     */
    private String username = "", password = "", confirm = "", code = "";
    /**
     * Kept apart from password so the signed-in card's password box and the sign-in form do not
     * share text; cleared after a new code arrives and on sign-out.
     */
    private String recoveryPassword = "";
    /** A freshly generated recovery code, kept visible until the user confirms it is saved or signs out. */
    private String freshRecovery;

    public AccountScreen() { actionLabel = null; }

    @Override public String title() { return "Account"; }
    @Override public String eyebrow() { return app.isLoggedIn() ? "Signed in" : "Log in"; }
    @Override protected String subtitle() {
        return "Log in to post on the forum, reply, give hearts and use the chat. There is " +
                "no email recovery - your recovery code is the only way back in.";
    }

    /**
     * The login check runs on every build, so the card shown always follows the state at rebuild
     * time.
     */
    @Override protected void onBody(LinearLayout body) {
        Palette pal = p();
        if (app.isLoggedIn()) {
            block(signedIn(pal), 20);
        } else {
            block(authForm(pal), 16);
        }
    }

    private View signedIn(Palette pal) {
        LinearLayout card = Ui.cardBox(pal);

        LinearLayout header = Ui.row();
        header.addView(Ui.avatar(app.user, app.userHasAvatar, 54));
        header.addView(Ui.gap(14));
        LinearLayout names = Ui.col();
        names.addView(Ui.text(app.user, 21, pal.text, true));
        names.addView(Ui.text("Member of the forum", 13, pal.faint));
        header.addView(names);
        card.addView(header);

        card.addView(Ui.vspace(18));
        card.addView(Ui.button(pal, "My profile", new View.OnClickListener() {
            public void onClick(View v) { host.push(new ProfileScreen(app.user)); }
        }));
        card.addView(Ui.vspace(10));
        // The count is appended only when positive, so 3 unread gives "Notifications (3)" and 0
        // gives plain "Notifications".
        card.addView(Ui.ghost(pal, "Notifications" + (host.unreadNotifs > 0 ? " (" + host.unreadNotifs + ")" : ""),
                new View.OnClickListener() {
                    public void onClick(View v) { host.push(new NotificationsScreen()); }
                }));
        card.addView(Ui.vspace(10));
        card.addView(Ui.ghost(pal, "Sign out", new View.OnClickListener() {
            public void onClick(View v) { signOut(); }
        }));

        // Recovery-code section.
        card.addView(Ui.vspace(20));
        View rule = new View(app); rule.setBackgroundColor(pal.line);
        // Math.max keeps the divider at least one pixel tall even if Ui.dp(1) rounds down to 0.
        card.addView(rule, new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, Ui.dp(1))));
        card.addView(Ui.vspace(14));
        card.addView(Ui.label("NEW RECOVERY CODE", pal));
        card.addView(Ui.vspace(6));
        card.addView(Ui.text("There is no email reset. A new code replaces the old one, " +
                "so only do this if you can save it right now.", 13, pal.muted));
        card.addView(Ui.vspace(10));
        final EditText pass = Ui.field(pal, "Current password", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        // Restores what was typed before the last rebuild.
        pass.setText(recoveryPassword);
        pass.addTextChangedListener(new SimpleWatcher() {
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                recoveryPassword = s == null ? "" : s.toString();
            }
        });
        card.addView(pass);
        card.addView(Ui.vspace(10));
        card.addView(Ui.ghost(pal, "Get a new code", new View.OnClickListener() {
            public void onClick(View v) { requestNewRecovery(pass.getText().toString()); }
        }));

        // The inline panel exists only while freshRecovery is set, which survives rebuilds until
        // the user confirms or signs out.
        if (freshRecovery != null) {
            card.addView(Ui.vspace(16));
            card.addView(recoveryPanel(freshRecovery, pal));
        }
        return card;
    }

    /**
     * finishSignOut runs on server success, on server error and on a failure building the request,
     * so the local sign-out always happens whatever the server answers.
     */
    private void signOut() {
        try {
            JSONObject req = new JSONObject();
            req.put("action", "signout");
            app.api.post(req, new Cb<JSONObject>() {
                public void ok(JSONObject r) { finishSignOut(); }
                public void err(String msg) { finishSignOut(); }
            });
        } catch (Exception e) { finishSignOut(); }
    }

    /**
     * Clears liked keys, cookies, user, unread count and this member's recovery code and typed
     * password before refreshing the chrome, so the redraw sees the signed-out state.
     */
    private void finishSignOut() {
        freshRecovery = null;
        recoveryPassword = "";
        app.likedKeys.clear();
        app.api.clearCookies();
        app.setUser(null, false);
        host.unreadNotifs = 0;
        host.refreshChrome();
        host.toast("Signed out.");
    }

    /**
     * An empty password is rejected before any request is sent. A success response without a
     * "recovery" value only shows a toast and changes nothing. With a code, it stores
     * freshRecovery, clears the typed password, rebuilds so the inline panel appears, then also
     * opens the dialog.
     */
    private void requestNewRecovery(String password) {
        if (password == null || password.length() == 0) {
            host.toast("Enter your current password first.");
            return;
        }
        try {
            JSONObject req = new JSONObject();
            req.put("action", "newRecovery");
            req.put("password", password);
            app.api.post(req, new Cb<JSONObject>() {
                public void ok(JSONObject r) {
                    String code = r.optString("recovery", "");
                    if (code.length() == 0) { host.toast("The server didn't return a code."); return; }
                    freshRecovery = code;
                    recoveryPassword = "";
                    // Rebuilding before the dialog puts the inline panel under it, so the code
                    // stays visible after the dialog is dismissed.
                    host.rebuildCurrent();
                    showRecoveryDialog(code);
                }
                public void err(String msg) { host.toast(msg); }
            });
        } catch (Exception e) { host.toast("Couldn't get a new code."); }
    }

    /**
     * Sign-in shows username and password only and returns early; sign-up adds a confirm field;
     * reset adds both the confirm field and the recovery-code field.
     */
    private View authForm(Palette pal) {
        LinearLayout panel = Ui.cardBox(pal);

        // Mode tabs.
        LinearLayout toggles = Ui.row();
        // Each tab changes mode and rebuilds; typed values survive because the watchers already
        // stored them.
        toggles.addView(segment("Log in", mode == SIGNIN, pal, new View.OnClickListener() {
            public void onClick(View v) { mode = SIGNIN; host.rebuildCurrent(); }
        }));
        toggles.addView(Ui.gap(7));
        toggles.addView(segment("Create account", mode == SIGNUP, pal, new View.OnClickListener() {
            public void onClick(View v) { mode = SIGNUP; host.rebuildCurrent(); }
        }));
        toggles.addView(Ui.gap(7));
        toggles.addView(segment("Reset", mode == RECOVER, pal, new View.OnClickListener() {
            public void onClick(View v) { mode = RECOVER; host.rebuildCurrent(); }
        }));
        panel.addView(toggles);
        panel.addView(Ui.vspace(18));

        final EditText nameField = Ui.field(pal, "Username", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // The 20-character cap matches the upper bound of the username pattern checked in submit.
        nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        nameField.setText(username);
        nameField.addTextChangedListener(new SimpleWatcher() {
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                username = s == null ? "" : s.toString();
            }
        });
        panel.addView(nameField);
        panel.addView(Ui.vspace(6));
        panel.addView(Ui.text("3 to 20 letters only (A to Z, no numbers, spaces or symbols).", 12, pal.faint));
        panel.addView(Ui.vspace(14));

        final EditText passField = Ui.field(pal, "Password", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        passField.setText(password);
        passField.addTextChangedListener(new SimpleWatcher() {
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                password = s == null ? "" : s.toString();
            }
        });
        panel.addView(passField);
        panel.addView(Ui.vspace(6));
        panel.addView(Ui.text("At least 8 characters.", 12, pal.faint));

        // Returning here means the confirm and recovery-code fields never appear in sign-in mode.
        if (mode == SIGNIN) {
            panel.addView(Ui.vspace(20));
            panel.addView(Ui.button(pal, "Log in", new View.OnClickListener() {
                public void onClick(View v) { submit(); }
            }));
            panel.addView(Ui.vspace(12));
            panel.addView(Ui.text("Lost your password? Use the recovery code you got when you " +
                    "registered - there is no email reset.", 13, pal.muted));
            panel.addView(Ui.vspace(8));
            panel.addView(Ui.ghost(pal, "I need to reset my password", new View.OnClickListener() {
                public void onClick(View v) { mode = RECOVER; host.rebuildCurrent(); }
            }));
            return panel;
        }

        panel.addView(Ui.vspace(14));
        final EditText confirmField = Ui.field(pal, "Confirm password", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        confirmField.setText(confirm);
        confirmField.addTextChangedListener(new SimpleWatcher() {
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                confirm = s == null ? "" : s.toString();
            }
        });
        panel.addView(confirmField);
        panel.addView(Ui.vspace(6));
        panel.addView(Ui.text("At least 8 characters.", 12, pal.faint));

        if (mode == RECOVER) {
            panel.addView(Ui.vspace(14));
            final EditText codeField = Ui.field(pal, "Recovery code",
                    android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // Caps the typed code at 40 characters; submit only checks that it is not blank after
            // trimming.
            codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
            codeField.setText(code);
            codeField.addTextChangedListener(new SimpleWatcher() {
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                    code = s == null ? "" : s.toString();
                }
            });
            panel.addView(codeField);
            panel.addView(Ui.vspace(6));
            panel.addView(Ui.text("XXXX-XXXX-XXXX-XXXX-XXXX - the code you saved when you registered. It can only be used once.", 12, pal.faint));
        }

        panel.addView(Ui.vspace(20));
        // Only SIGNUP or RECOVER can reach this point, because sign-in mode returned earlier.
        panel.addView(Ui.button(pal, mode == SIGNUP ? "Create account" : "Reset password",
                new View.OnClickListener() {
                    public void onClick(View v) { submit(); }
                }));

        if (mode == SIGNUP) {
            panel.addView(Ui.vspace(12));
            panel.addView(Ui.text("Heads up: you get a one-time recovery code. It is the only way " +
                    "to reset your password, so save it somewhere safe.", 13, pal.warn));
            panel.addView(Ui.vspace(10));
            panel.addView(Ui.text("Names of big companies and famous people are reserved. By " +
                    "creating an account you agree to the rules.", 13, pal.muted));
            panel.addView(Ui.vspace(10));
            panel.addView(Ui.ghost(pal, "Read the rules", new View.OnClickListener() {
                public void onClick(View v) { host.goTo(MainActivity.NAV_RULES, true); }
            }));
        }
        return panel;
    }

    /**
     * The selected tab gets a solid accent fill with accentInk text; the others get a faded accent
     * fill and border with accent-coloured text.
     */
    private TextView segment(String label, boolean on, Palette pal, View.OnClickListener go) {
        TextView v = Ui.text(label, 13.5f, on ? pal.accentInk : pal.accent, true);
        v.setGravity(Gravity.CENTER);
        v.setPadding(Ui.dp(11), Ui.dp(9), Ui.dp(11), Ui.dp(9));
        v.setClickable(true); v.setFocusable(true);
        v.setBackgroundDrawable(on
                ? Ui.rounded(pal.accent, pal.accent, 10)
                : Ui.rounded(Ui.fade(pal.accent, 0.07f), Ui.fade(pal.accent, 0.35f), 10));
        v.setOnClickListener(go);
        return v;
    }

    /**
     * Checks run in order, and the first failure shows a toast and stops: "  Ann " trims to "Ann"
     * and passes, "Ann1" or "Al" fail the letters-only 3 to 20 pattern, and a 7-character password
     * fails the length check. The confirm match is skipped when signing in, and the code is
     * required only for reset. Only sign-up sends the device id, and only reset sends the trimmed
     * code.
     */
    private void submit() {
        // These locals shadow the fields, so the callback below clears the stored password through
        // AccountScreen.this.
        String username = this.username.trim();
        String password = this.password;
        if (!username.matches("[A-Za-z]{3,20}")) {
            host.toast("Usernames can only contain letters (A to Z), 3 to 20 of them. No numbers, spaces or symbols.");
            return;
        }
        if (password.length() < 8) { host.toast("Password must be at least 8 characters."); return; }
        if (mode != SIGNIN && !password.equals(confirm)) { host.toast("The two passwords don't match."); return; }
        if (mode == RECOVER && code.trim().length() == 0) { host.toast("Enter your recovery code."); return; }

        try {
            JSONObject req = new JSONObject();
            req.put("action", mode == SIGNIN ? "signin" : mode == SIGNUP ? "signup" : "recover");
            req.put("username", username);
            req.put("password", password);
            if (mode == SIGNUP) req.put("device", app.deviceId());
            if (mode == RECOVER) req.put("code", code.trim());

            // The action is fixed when the request is sent, so switching tabs before the reply
            // arrives does not change which success message is shown.
            final String action = req.getString("action");
            app.api.post(req, new Cb<JSONObject>() {
                public void ok(JSONObject r) {
                    String name = r.optString("user", "");
                    boolean avatar = r.optBoolean("av", false);
                    // The password, confirm and code are cleared before the name check, so even a
                    // reply without a user wipes them; the username is kept.
                    String freshCode = r.optString("recovery", "");
                    // Clear the entered secrets.
                    AccountScreen.this.password = "";
                    confirm = "";
                    code = "";
                    // A reply with an empty "user" is treated as a refusal and the user is not
                    // set.
                    if (name.length() == 0) { host.toast("The server didn't accept that."); return; }
                    app.setUser(name, avatar);
                    app.loadMyLikes();
                    // Set before refreshChrome so the signed-in card can include the recovery
                    // panel.
                    if (freshCode.length() > 0) freshRecovery = freshCode;
                    host.refreshChrome();
                    if (action.equals("signup")) {
                        host.toast("Account created.");
                        // Show the new recovery code in a dialog.
                        if (freshCode.length() > 0) showRecoveryDialog(freshCode);
                    } else if (action.equals("recover")) {
                        host.toast("Password reset. You're logged in.");
                    } else {
                        host.toast("Welcome back, " + name + "!");
                    }
                }
                public void err(String msg) { host.toast(msg); }
            });
        } catch (Exception e) { host.toast("Something went wrong. Try again."); }
    }

    /** Inline recovery-code panel - stays on screen until the user confirms the code is saved. */
    private View recoveryPanel(final String code, Palette pal) {
        LinearLayout box = Ui.col();
        box.setBackgroundDrawable(Ui.rounded(Ui.fade(pal.warn, 0.12f), Ui.fade(pal.warn, 0.5f), 14));
        Ui.pad(box, 15, 14, 15, 14);
        box.addView(Ui.label("YOUR RECOVERY CODE", pal));
        box.addView(Ui.vspace(8));
        TextView big = Ui.text(code, 17, pal.warn, true);
        big.setGravity(Gravity.CENTER);
        box.addView(big);
        box.addView(Ui.vspace(10));
        box.addView(Ui.text("Shown only once. It is the only way to reset your password - store " +
                "it in a password manager or write it down.", 12.5f, pal.soft));
        box.addView(Ui.vspace(12));
        LinearLayout row = Ui.row();
        row.addView(Ui.ghost(pal, "Copy code", new View.OnClickListener() {
            public void onClick(View v) { copy(code); }
        }));
        row.addView(Ui.gap(9));
        row.addView(Ui.button(pal, "I've saved it", new View.OnClickListener() {
            // Besides sign-out, this button is the only thing that clears freshRecovery.
            public void onClick(View v) { freshRecovery = null; host.rebuildCurrent(); }
        }));
        box.addView(row);
        return box;
    }

    /**
     * The positive button copies the code and dismisses the dialog; the neutral button only
     * dismisses it. Neither button clears freshRecovery, so the inline panel remains. Any
     * exception while showing the dialog is ignored.
     */
    private void showRecoveryDialog(final String code) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(host);
            b.setTitle("Your recovery code");
            b.setMessage(code + "\n\nSave this now - it is shown only once and there is no email " +
                    "reset. Anyone with this code can take over your account.");
            b.setPositiveButton("Copy code", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { copy(code); }
            });
            b.setNeutralButton("I've saved it", null);
            b.show();
        } catch (Exception e) { }
    }

    /**
     * If copying throws, the long toast shows the code itself so it can still be written down.
     */
    private void copy(String code) {
        try {
            ClipboardManager cb = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
            cb.setText(code);
            Toast.makeText(host, "Recovery code copied.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(host, "Couldn't copy: " + code, Toast.LENGTH_LONG).show();
        }
    }
}
