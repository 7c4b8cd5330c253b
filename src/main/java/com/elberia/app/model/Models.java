/*
 * Turns org.json objects from API responses into plain value classes with public fields, one
 * static from factory per type, and bulk converters that build lists from arrays. Every read uses
 * the opt accessors, so a missing key gives "", 0 or false instead of throwing. Formatting helpers
 * turn epoch-millisecond timestamps and counts into display text, and treat any non-positive
 * timestamp as absent by returning "".
 */
package com.elberia.app.model;

import com.elberia.app.App;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON → small strongly-named views of the API payloads. Missing keys fall back to empty
 *  values; unknown keys are simply ignored. */
public final class Models {
    /**
     * Only static members live here, so the class is never instantiated.
     */
    private Models() {}

    /**
     * Thread summary; each field is read from the JSON key of the same name, and the av and img
     * flags only say whether an asset exists.
     */
    public static class ThreadItem {
        public String id, title, body, name;
        public long created, edited;
        public int likes, replies;
        public boolean pinned, img, av, og, ytMember, banned;

        /**
         * A key that is absent leaves its field at "", 0 or false, so callers never see null
         * strings from this factory.
         */
        public static ThreadItem from(JSONObject j) {
            ThreadItem t = new ThreadItem();
            t.id = optStr(j, "id"); t.title = optStr(j, "title"); t.body = optStr(j, "body");
            t.created = j.optLong("created"); t.edited = j.optLong("edited");
            t.likes = j.optInt("likes"); t.replies = j.optInt("replies");
            t.pinned = j.optBoolean("pinned"); t.img = j.optBoolean("img");
            t.name = optStr(j, "name"); t.av = j.optBoolean("av"); t.og = j.optBoolean("og");
            t.ytMember = j.optBoolean("ytMember"); t.banned = j.optBoolean("banned");
            return t;
        }
    }

    /**
     * Same field set and reading rules as ThreadItem, without title, replies or pinned.
     */
    public static class ReplyItem {
        public String id, body, name;
        public long created, edited;
        public int likes;
        public boolean img, av, og, ytMember, banned;

        public static ReplyItem from(JSONObject j) {
            ReplyItem r = new ReplyItem();
            r.id = optStr(j, "id"); r.body = optStr(j, "body");
            r.created = j.optLong("created"); r.edited = j.optLong("edited");
            r.likes = j.optInt("likes"); r.img = j.optBoolean("img");
            r.name = optStr(j, "name"); r.av = j.optBoolean("av"); r.og = j.optBoolean("og");
            r.ytMember = j.optBoolean("ytMember"); r.banned = j.optBoolean("banned");
            return r;
        }
    }

    /**
     * Unlike the other types, id is a long here, and t holds the message timestamp.
     */
    public static class ChatMsg {
        public long id;
        public String name, text, replyName, replyText;
        public boolean av, owner, og, ytMember, replyGone;
        public long t;

        public static ChatMsg from(JSONObject j) {
            ChatMsg m = new ChatMsg();
            m.id = j.optLong("id"); m.name = optStr(j, "name"); m.av = j.optBoolean("av");
            m.owner = j.optBoolean("owner"); m.og = j.optBoolean("og");
            m.ytMember = j.optBoolean("ytMember"); m.t = j.optLong("t"); m.text = optStr(j, "text");
            // When "re" is missing or not an object, replyName and replyText stay null rather than
            // "", and replyGone stays false, so readers must null-check them.
            JSONObject re = j.optJSONObject("re");
            if (re != null) { m.replyGone = re.optBoolean("gone"); m.replyName = optStr(re, "name"); m.replyText = optStr(re, "text"); }
            return m;
        }
    }

    /**
     * k and by are plain strings read from the keys of those names; t is the timestamp.
     */
    public static class Notif {
        public String id, k, by, title;
        public long t;

        public static Notif from(JSONObject j) {
            Notif n = new Notif();
            n.id = optStr(j, "id"); n.k = optStr(j, "k"); n.by = optStr(j, "by"); n.title = optStr(j, "title");
            n.t = j.optLong("t");
            return n;
        }
    }

    /**
     * Same reading rules as ThreadItem; yt is kept as a string, "" when absent.
     */
    public static class Post {
        public String id, title, body, yt;
        public long created, edited;
        public boolean img;

        public static Post from(JSONObject j) {
            Post p = new Post();
            p.id = optStr(j, "id"); p.title = optStr(j, "title"); p.body = optStr(j, "body");
            p.created = j.optLong("created"); p.edited = j.optLong("edited");
            p.yt = optStr(j, "yt"); p.img = j.optBoolean("img");
            return p;
        }
    }

    public static class StoreItem {
        public String id, title, body, link;
        public long created, edited;
        public boolean img;

        public static StoreItem from(JSONObject j) {
            StoreItem s = new StoreItem();
            s.id = optStr(j, "id"); s.title = optStr(j, "title"); s.body = optStr(j, "body");
            s.link = optStr(j, "link"); s.created = j.optLong("created"); s.edited = j.optLong("edited");
            s.img = j.optBoolean("img");
            return s;
        }
    }

    /**
     * Only a name and the avatar flag are read; every other key is ignored.
     */
    public static class UserLite {
        public String name;
        public boolean av;

        public static UserLite from(JSONObject j) {
            UserLite u = new UserLite();
            u.name = optStr(j, "name"); u.av = j.optBoolean("av");
            return u;
        }
    }

    // ---- Bulk conversions --------------------------------------------------

    public static List<ThreadItem> threads(JSONArray a) {
        List<ThreadItem> out = new ArrayList<>();
        // A null array gives an empty list, never null.
        if (a == null) return out;
        // Entries that are not JSON objects are skipped, so the list can be shorter than the
        // array, and indices need not match.
        for (int i = 0; i < a.length(); i++) { JSONObject j = a.optJSONObject(i); if (j != null) out.add(ThreadItem.from(j)); }
        return out;
    }

    /**
     * Same null and skip rules as threads.
     */
    public static List<ReplyItem> replies(JSONArray a) {
        List<ReplyItem> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) { JSONObject j = a.optJSONObject(i); if (j != null) out.add(ReplyItem.from(j)); }
        return out;
    }

    /**
     * Same null and skip rules as threads.
     */
    public static List<Post> posts(JSONArray a) {
        List<Post> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) { JSONObject j = a.optJSONObject(i); if (j != null) out.add(Post.from(j)); }
        return out;
    }

    /**
     * Same null and skip rules as threads.
     */
    public static List<StoreItem> items(JSONArray a) {
        List<StoreItem> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) { JSONObject j = a.optJSONObject(i); if (j != null) out.add(StoreItem.from(j)); }
        return out;
    }

    /**
     * Same null and skip rules as threads.
     */
    public static List<ChatMsg> messages(JSONArray a) {
        List<ChatMsg> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) { JSONObject j = a.optJSONObject(i); if (j != null) out.add(ChatMsg.from(j)); }
        return out;
    }

    /**
     * Same null and skip rules as threads.
     */
    public static List<Notif> notifs(JSONArray a) {
        List<Notif> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) { JSONObject j = a.optJSONObject(i); if (j != null) out.add(Notif.from(j)); }
        return out;
    }

    /**
     * Same null and skip rules as threads.
     */
    public static List<UserLite> users(JSONArray a) {
        List<UserLite> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) { JSONObject j = a.optJSONObject(i); if (j != null) out.add(UserLite.from(j)); }
        return out;
    }

    // ---- Formatting --------------------------------------------------------

    public static String date(long ms) {
        if (ms <= 0) return "";
        // Uses the default locale with a medium date and a short time, and builds a new formatter
        // on every call.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(ms));
    }

    public static String time(long ms) {
        if (ms <= 0) return "";
        // Follows the device's 12/24-hour setting, so App.instance must be set before this is
        // called.
        return android.text.format.DateFormat.getTimeFormat(App.instance).format(new Date(ms));
    }

    /** Coarse "ago" for list rows — readable at a glance without noise. */
    public static String ago(long ms) {
        if (ms <= 0) return "";
        // A timestamp in the future gives a negative difference, which is clamped to 0 and shown
        // as "just now".
        long d = Math.max(0, System.currentTimeMillis() - ms);
        long min = d / 60000L;
        if (min < 1) return "just now";
        // Integer division truncates: 59 minutes 59 seconds gives min = 59, so "59 min ago".
        if (min < 60) return min + " min ago";
        long h = min / 60;
        // For example, 90 minutes gives h = 1 and "1 hour ago", and 47 hours gives h = 47 and "47
        // hours ago".
        if (h < 24) return h + (h == 1 ? " hour ago" : " hours ago");
        long days = h / 24;
        if (days < 30) return days + (days == 1 ? " day ago" : " days ago");
        // At 30 days or more, the full date replaces the relative text.
        return date(ms);
    }

    /**
     * Only exactly 1 takes the singular, so 0 gives "0 hearts".
     */
    public static String likes(int n) { return n + (n == 1 ? " heart" : " hearts"); }
    public static String repliesLabel(int n) { return n + (n == 1 ? " reply" : " replies"); }

    private static String optStr(JSONObject j, String key) {
        // With "" as the default, an absent key gives "", and the null check below holds the rule
        // that this helper never returns null.
        String v = j.optString(key, "");
        return v == null ? "" : v;
    }

    public static boolean isEnglish() {
        // Reads the default locale on each call, so a locale change shows on the next call.
        return Locale.getDefault().getLanguage().startsWith("en");
    }
}
