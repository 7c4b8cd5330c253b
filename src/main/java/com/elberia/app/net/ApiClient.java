/*
 * Sends every JSON request to one endpoint on a four-thread pool and keeps a name-to-value cookie
 * map. The map goes out on each request, is updated from each response's Set-Cookie headers, and
 * is saved to app preferences when it changes. get, getFresh and post queue work that calls
 * request, which never throws and folds any failure into a Resp. deliver then chooses success,
 * retry or error and posts the result to the main thread. fetchSync uses the same transport but
 * blocks and throws instead. Static builders compose asset URLs from the endpoint.
 */
package com.elberia.app.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elberia.app.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/** The network layer: one JSON endpoint (`/api/forum`) with GET/POST, and the session cookie
 *  captured from `Set-Cookie` and replayed by hand. Callbacks always fire on the main thread,
 *  exactly one of them per call, with a readable error on failure. */
public class ApiClient {
    /**
     * Also sent as the Origin header on every POST. The elberia.origin system property, read once
     * when this class loads, points runs and tests at another server.
     */
    public static final String ORIGIN = System.getProperty("elberia.origin", "https://forum.example");
    /**
     * Base for all JSON calls and for every asset URL builder below.
     */
    public static final String API = ORIGIN + "/api/forum";
    /**
     * Same value as ORIGIN; used to build the Referer header on POSTs.
     */
    public static final String BASE = ORIGIN; // public origin for links / API-less requests

    /**
     * Sent as User-Agent on every request, including image fetches.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 ForumApp/1.0";

    /**
     * Source and sink of the persisted "cookie" preference.
     */
    private final App app;
    /**
     * Four worker threads; the one-shot GET retries are queued here too.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    /**
     * All callbacks and the session listener are posted through this handler to the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Seeded from preferences in the constructor, rewritten by captureCookies and emptied by
     * clearCookies. Pool threads and the main thread share it, so those and cookieHeader hold its
     * lock.
     */
    private final HashMap<String, String> cookies = new HashMap<>();
    /**
     * May be null; deliver checks it before use, and only one listener is held at a time.
     */
    private SessionListener sessionListener;

    /** Fires (on the main thread) when the server answers HTTP 401. The offending call still
     *  gets its own error as well. */
    public interface SessionListener { void onSessionLost(); }

    public void setSessionListener(SessionListener l) { sessionListener = l; }

    public ApiClient(App app) {
        this.app = app;
        // Restore the cookies a previous launch captured, so the session is still authed before
        // the first request goes out.
        String saved = app.pref("cookie", "");
        // The saved text is what captureCookies writes, such as "sid=abc;x=1".
        if (saved.length() > 0) {
            for (String part : saved.split(";")) {
                int eq = part.indexOf('=');
                // A part with no '=' or a leading '=' is skipped, so "sid=abc; junk" restores only
                // sid.
                if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Clears both the in-memory map and the saved copy, so neither the next request nor the next
     * launch sends a cookie.
     */
    public synchronized void clearCookies() { cookies.clear(); app.clearPref("cookie"); }

    // ---- Public API --------------------------------------------------------

    /** GET `{API}?{query}` and return its JSON. An empty 2xx body is retried once. */
    public void get(final String query, final Cb<JSONObject> cb) {
        // The first attempt may retry once.
        io.execute(new Runnable() { @Override public void run() { getOnce(query, cb, true); } });
    }

    private void getOnce(final String query, final Cb<JSONObject> cb, boolean canRetry) {
        // The query must already be URL-encoded; an empty query gives the bare endpoint with no
        // '?'.
        Resp r = request(API + (query.length() == 0 ? "" : "?" + query), "GET", null, true);
        // The retry Runnable exists only when canRetry is true; the second attempt passes false,
        // so an empty body can trigger at most one retry.
        deliver(r, cb, false, canRetry ? new Runnable() { @Override public void run() { getOnce(query, cb, false); } } : null);
    }

    /** Like {@link #get}, but with a unique `t` param so no cache can hand back a stored copy. */
    public void getFresh(final String query, final Cb<JSONObject> cb) {
        io.execute(new Runnable() { @Override public void run() { getFreshOnce(query, cb, true); } });
    }

    private void getFreshOnce(final String query, final Cb<JSONObject> cb, boolean canRetry) {
        // Query "a=1" at time 1000 gives API?a=1&t=1000, and an empty query gives API?t=1000.
        String sep = query.length() == 0 ? "?" : "&";
        Resp r = request(API + (query.length() == 0 ? "" : "?" + query) + sep + "t=" + System.currentTimeMillis(), "GET", null, true);
        // A retry rebuilds the URL, so it carries a new t value.
        deliver(r, cb, false, canRetry ? new Runnable() { @Override public void run() { getFreshOnce(query, cb, false); } } : null);
    }

    /** POST a JSON body to `{API}`. Callbacks get a JSON object on 2xx (empty when the body
     *  is missing or not valid JSON) or the server's `{ "error": … }` text. */
    public void post(final JSONObject body, final Cb<JSONObject> cb) {
        // Only one attempt, with no retry; any exception here, such as a null body, becomes an
        // error callback instead of escaping the pool thread.
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    byte[] payload = body.toString().getBytes("UTF-8");
                    Resp r = request(API, "POST", payload, true);
                    // postOk = true makes a 2xx without parsable JSON a success, delivered as an
                    // empty JSONObject.
                    deliver(r, cb, true, null);
                } catch (Exception e) {
                    failLater(cb, friendly(e));
                }
            }
        });
    }

    /** Raw bytes. Blocking — call off the main thread. Throws a readable IOException for any
     *  failure or non-2xx status. */
    public byte[] fetchSync(String url) throws IOException {
        // readBody = false sends the image-oriented Accept header and skips the trace log; the
        // calling thread can block for up to the connect plus read timeouts.
        Resp r = request(url, "GET", null, false);
        if (r == null || r.error != null || r.code < 200 || r.code >= 300)
            throw new IOException(r != null ? "http " + r.code : "network");
        // On 2xx the array is never null, but it can be empty when there was no stream.
        return r.bytes;
    }

    // ---- Transport ---------------------------------------------------------

    private static final class Resp {
        /**
         * HTTP status, or -1 when the request threw.
         */
        int code;
        /**
         * The bytes decoded as UTF-8, or "" if decoding fails.
         */
        String body;
        byte[] bytes;
        /**
         * Set only on the exception path; deliver and fetchSync check it before anything else.
         */
        String error;
    }

    /**
     * Never throws: every failure returns a Resp with code -1 and a readable message, and the
     * connection is always disconnected in finally.
     */
    private Resp request(String url, String method, byte[] payload, boolean readBody) {
        HttpURLConnection c = null;
        long t0 = System.currentTimeMillis();
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(25000);
            // Caching is turned off both in the connection and through the Cache-Control header
            // below.
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(true);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
            c.setRequestProperty("Accept", readBody ? "application/json, text/plain, */*" : "image/*, */*;q=0.8");
            c.setRequestProperty("Cache-Control", "no-cache");
            // Built from the map at send time, so cookies captured by an earlier response are
            // included; the header is left out when the map is empty.
            String cookie = cookieHeader();
            if (cookie.length() > 0) c.setRequestProperty("Cookie", cookie);
            // Runs after all request headers are set and before getOutputStream or
            // getResponseCode, which are the calls that open the connection.
            TlsCompat.apply(c);

            if ("POST".equals(method)) {
                // doOutput must be set before getOutputStream, or writing the body fails.
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setRequestProperty("Origin", ORIGIN);
                c.setRequestProperty("Referer", BASE + "/");
                OutputStream os = c.getOutputStream();
                os.write(payload);
                os.flush();
                os.close();
            }

            // Sends the request and waits for the status line.
            int code = c.getResponseCode();
            // Cookies are captured for every status, error responses included, before the body is
            // read.
            captureCookies(c);

            Resp r = new Resp();
            r.code = code;
            // For a status of 400 or above getInputStream would throw, so the error stream is read
            // instead; if that is null, readAll gives an empty array.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            r.bytes = readAll(is);
            try { r.body = new String(r.bytes, "UTF-8"); } catch (Exception ignored) { r.body = ""; }
            // Only JSON requests are traced, so image fetches are not logged.
            if (readBody) {
                // Lightweight trace.
                Log.d("ForumApp", code + " " + method + " " + url + " (" + r.bytes.length + " bytes, "
                        + (System.currentTimeMillis() - t0) + "ms)");
            }
            return r;
        } catch (Exception e) {
            Log.w("ForumApp", "request failed " + url + ": " + e);
            Resp r = new Resp();
            r.code = -1;
            r.error = friendly(e);
            return r;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private void deliver(final Resp r, final Cb<JSONObject> cb, boolean postOk, Runnable onRetry) {
        // A transport failure posts its message and never reaches JSON parsing or the session
        // listener.
        if (r == null || r.error != null) { failLater(cb, r == null ? "Can't reach the site right now." : r.error); return; }
        String txt = r.body == null ? "" : r.body.trim();
        JSONObject json = null;
        if (txt.length() > 0) {
            // A top-level JSON array or any malformed text fails here; the first 240 characters
            // are logged and json stays null.
            try { json = new JSONObject(txt); }
            catch (JSONException e) {
                Log.w("ForumApp", "unparseable " + r.code + " body: "
                        + txt.substring(0, Math.min(240, txt.length())));
            }
        }
        boolean ok = r.code >= 200 && r.code < 300;
        // A 2xx is only a success when we have JSON (or the caller accepts a body without it).
        // Anything else becomes a readable error.
        if (ok && json == null && !postOk) {
            // An empty 2xx body queues the stored retry on the pool without calling back yet; the
            // retry reuses the same cb, so exactly one callback still fires.
            if (txt.length() == 0 && onRetry != null) { io.execute(onRetry); return; }
            failLater(cb, txt.length() == 0
                    ? "The site sent an empty response. Tap to try again."
                    : "The site sent an unexpected response. Tap to try again.");
            return;
        }
        // A non-2xx is always an error, even when its body is valid JSON.
        boolean success = ok && (json != null || postOk);
        final String err;
        if (success) err = null;
        else if (json != null) {
            // A 500 with {"error":"Banned"} gives "Banned"; a 500 with an HTML body has json ==
            // null and gives the generic text with "(500)".
            String server = json.optString("error", "");
            err = server.length() > 0 ? server : "The forum server returned an error (" + r.code + ").";
        } else {
            err = "The forum server returned an error (" + r.code + ").";
        }
        final JSONObject out = json;
        // On a 401 the listener runs before cb.err, both in the same main-thread task.
        final boolean expired = r.code == 401; // the session is gone
        main.post(new Runnable() {
            @Override public void run() {
                // out is null only when postOk accepted a 2xx without JSON.
                if (success) cb.ok(out == null ? new JSONObject() : out);
                else {
                    if (expired && sessionListener != null) sessionListener.onSessionLost();
                    cb.err(err);
                }
            }
        });
    }

    private void failLater(final Cb<?> cb, final String message) {
        // Posted to the main thread even when called from a pool thread, so callers always get
        // callbacks on the main thread.
        main.post(new Runnable() { @Override public void run() { cb.err(message); } });
    }

    private static String friendly(Exception e) {
        // Only these three exception types get their own text; every other type falls through to
        // the generic message below.
        if (e instanceof UnknownHostException) return "Can't reach forum.example. Check your internet connection.";
        if (e instanceof SocketTimeoutException) return "The site is taking too long to respond. Try again.";
        if (e instanceof SSLException) return "Couldn't set up a secure connection. Check your device's date and time, then try again.";
        return "Can't reach forum.example. Check your internet connection.";
    }

    /** Cookies are captured from `Set-Cookie` and replayed by hand. Naive parse: take
     *  `name=value` up to the first `;`; treat an empty value / `deleted` / `expired` as a clear.
     *  Changed cookies are also saved to preferences so they survive reopening the app. */
    private synchronized String cookieHeader() {
        // Entries are joined as "name=value" with "; " in HashMap order, so {sid=abc} gives
        // "sid=abc".
        if (cookies.isEmpty()) return "";
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            if (s.length() > 0) s.append("; ");
            s.append(e.getKey()).append('=').append(e.getValue());
        }
        return s.toString();
    }

    private synchronized void captureCookies(HttpURLConnection c) {
        boolean changed = false;
        Map<String, List<String>> headers;
        // If the headers can't be read, cookies stay unchanged and nothing is saved.
        try { headers = c.getHeaderFields(); } catch (Exception e) { return; }
        if (headers == null) return;
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            // Header names are matched ignoring case; the null key is the status line, which is
            // skipped.
            if (e.getKey() == null || !"set-cookie".equalsIgnoreCase(e.getKey())) continue;
            List<String> list = e.getValue();
            if (list == null) continue;
            for (int i = 0; i < list.size(); i++) {
                String raw = list.get(i);
                if (raw == null || raw.length() == 0) continue;
                // Only the part before the first ';' counts, so attributes such as Path or Expires
                // are ignored.
                String first = raw.split(";")[0];
                int eq = first.indexOf('=');
                if (eq <= 0) continue;
                String name = first.substring(0, eq).trim();
                String value = first.substring(eq + 1).trim();
                boolean clear = value.length() == 0 || "deleted".equalsIgnoreCase(value) || "expired".equalsIgnoreCase(value);
                // changed becomes true only when a cookie is really removed or gets a new value,
                // so "sid=deleted; Path=/" sets it only if sid was present.
                if (clear ? cookies.remove(name) != null : !value.equals(cookies.put(name, value))) changed = true;
            }
        }
        if (changed) {
            StringBuilder s = new StringBuilder();
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                // Saved with a plain ';' separator, which the constructor splits and trims.
                if (s.length() > 0) s.append(';');
                s.append(e.getKey()).append('=').append(e.getValue());
            }
            app.setPref("cookie", s.toString());
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        // A null stream, as from getErrorStream with no body, gives an empty array.
        if (is == null) return new byte[0];
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = is.read(buf)) != -1) bo.write(buf, 0, n);
        } finally {
            // The stream is closed even when a read throws, and the read exception still
            // propagates.
            try { is.close(); } catch (IOException ignored) {}
        }
        return bo.toByteArray();
    }

    // ---- URL builders for in-JSON asset references --------------------------
    // /api/forum serves avatars / images as GET routes; the response JSON only carries flags
    // (`av` / `img`), so the client composes the actual URL itself.

    public static String avatarUrl(String name) {
        // The name is lowercased, so the same user gets one URL whatever its case; a null name
        // encodes as "".
        return API + "?av=" + encode(name == null ? "" : name.toLowerCase());
    }

    public static String postImageUrl(String id, String kind) {
        // Unlike avatarUrl, this and the builders below do not guard against null arguments before
        // encoding.
        return API + "?img=" + encode(id) + "&k=" + encode(kind);
    }

    /** A blog post's cover image — distinct from forum threads'/replies' `?img=`. */
    public static String blogImageUrl(String id) {
        return API + "?blogimg=" + encode(id);
    }

    public static String storeImageUrl(String id) {
        return API + "?storeimg=" + encode(id);
    }

    public static String profileUrl(String name) {
        return API + "?profile=" + encode(name);
    }

    public static String searchUrl(String query) {
        return API + "?search=" + encode(query);
    }

    private static String encode(String s) {
        // UTF-8 is a charset every Java platform must support, so the catch exists only to satisfy
        // the checked exception.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; }
    }
}
