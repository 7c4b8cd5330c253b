/*
 * Application subclass holding process-wide state that any screen can reach: the theme palette,
 * the signed-in user, the API client, the image loader and the set of liked keys, with settings
 * kept in the private "elberia" SharedPreferences file. onCreate must run before any other member
 * is used, because it sets the static instance and the prefs handle. setUser saves the session and
 * then fires the sessionChanged callback. loadMyLikes refills likedKeys asynchronously for the
 * user current at call time, and deviceId creates a random install id once and then reuses it.
 */
package com.elberia.app;

import android.app.Application;
import android.content.SharedPreferences;

import com.elberia.app.net.ApiClient;
import com.elberia.app.net.Cb;
import com.elberia.app.net.ImageLoader;
import com.elberia.app.ui.Palette;

import java.security.SecureRandom;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Holds the skin/settings + the session so every screen can read/write them. */
public class App extends Application {
    public static final String TAG = "Elberia";
    /**
     * Assigned in onCreate, so it is null until the Application has been created.
     */
    public static App instance;

    public Palette palette;
    public String user;          // null when guest
    public boolean userHasAvatar;
    public ApiClient api;
    public ImageLoader images;

    private SharedPreferences prefs;

    // Keys the current user has liked.
    public final HashSet<String> likedKeys = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = getSharedPreferences("elberia", MODE_PRIVATE);
        palette = Palette.byId(prefs.getString("theme", "dark"));
        user = prefs.getString("user", null);
        userHasAvatar = prefs.getBoolean("userAv", false);
        api = new ApiClient(this);
        images = new ImageLoader(this);
    }

    public String pref(String key, String def) { return prefs.getString(key, def); }
    public boolean prefBool(String key, boolean def) { return prefs.getBoolean(key, def); }
    /**
     * commit() writes synchronously, so the value is on disk when this returns; each setter makes
     * its own commit, which means setUser makes two separate writes.
     */
    public void setPref(String key, String val) { prefs.edit().putString(key, val).commit(); }
    public void setPref(String key, boolean val) { prefs.edit().putBoolean(key, val).commit(); }
    public void clearPref(String key) { prefs.edit().remove(key).commit(); }

    public void setTheme(String id) {
        palette = Palette.byId(id);
        // Stores the resolved palette's id rather than the argument, so the saved theme always
        // matches the active palette.
        setPref("theme", palette.id);
    }

    public void setUser(String name, boolean hasAvatar) {
        this.user = name;
        this.userHasAvatar = hasAvatar;
        // Removing both keys makes the next onCreate read user as null (guest) and userAv as
        // false.
        if (name == null) { clearPref("user"); clearPref("userAv"); }
        else { setPref("user", name); setPref("userAv", hasAvatar); }
        notifySession();
    }

    /**
     * A stored empty name also counts as a guest.
     */
    public boolean isLoggedIn() { return user != null && user.length() > 0; }

    /** Run whenever the session changes. */
    public Runnable sessionChanged;
    public void notifySession() { if (sessionChanged != null) sessionChanged.run(); }

    /** Loads the current user's liked keys from the server. */
    public void loadMyLikes() {
        // Cleared before the login check, so a guest or signed-out session never keeps an earlier
        // user's likes.
        likedKeys.clear();
        if (!isLoggedIn()) return;
        try {
            JSONObject body = new JSONObject();
            body.put("action", "myLikes");
            // Captures the user at request time so the callback can compare it with the user
            // current when the reply arrives.
            final String asked = user;
            api.post(body, new Cb<JSONObject>() {
                @Override
                public void ok(JSONObject res) {
                    // A reply that comes after a sign-out or a switch of account is not this user's.
                    if (!asked.equals(user)) return;
                    // The reply replaces the set rather than merging into it.
                    likedKeys.clear();
                    JSONArray arr = res.optJSONArray("keys");
                    if (arr != null) for (int i = 0; i < arr.length(); i++) {
                        String k = arr.optString(i, "");
                        if (k.length() > 0) likedKeys.add(k);
                    }
                }
                @Override
                public void err(String message) { }
            });
        } catch (Exception ignored) { }
    }

    /**
     * Stable per-install device id: 48 lowercase hex chars from a secure random source,
     * stored in the preferences.
     */
    public String deviceId() {
        String id = pref("device", "");
        // Any stored id of 32 or more characters is reused as is; a shorter or missing one is
        // replaced.
        if (id.length() >= 32) return id;
        StringBuilder sb = new StringBuilder(48);
        try {
            SecureRandom rnd = new SecureRandom();
            byte[] bytes = new byte[24];
            rnd.nextBytes(bytes);
            // Each byte becomes two hex digits, so 0x0a gives "a", which is padded to "0a"; 24
            // bytes give 48 characters.
            for (byte b : bytes) {
                String h = Integer.toHexString(b & 0xff);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
        } catch (Exception e) {
            sb.append(Long.toHexString(System.currentTimeMillis())).append(Long.toHexString(Runtime.getRuntime().freeMemory()));
        }
        id = sb.toString();
        setPref("device", id);
        return id;
    }
}
