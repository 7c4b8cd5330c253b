package com.elberia.app;

import com.elberia.app.net.ApiClient;
import com.elberia.stubs.ForumStub;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** The forum stand-in at the origin the build gave the app (elberia.origin), started fresh. */
final class Forum {
    private Forum() {}

    static ForumStub stub;

    static ForumStub fresh(boolean closed) {
        stop();
        try {
            // The port comes from the origin URI. URI.getPort gives -1 when the origin names no
            // port. Any failure to start becomes an AssertionError, which fails the test.
            stub = ForumStub.start(URI.create(ApiClient.ORIGIN).getPort(), closed);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return stub;
    }

    /** Another member's own client, logged in to the stand-in beside the app; gives the status and reply. */
    static final class Client {
        /**
         * Starts empty, so the sign-in request sends an empty Cookie header. It is replaced
         * whenever a response carries Set-Cookie.
         */
        private String cookie = "";

        Client(String name) { post("{\"action\":\"signin\",\"username\":\"" + name + "\",\"password\":\"password123\"}"); }

        String post(String json) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(ApiClient.API).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Cookie", cookie);
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
                int status = c.getResponseCode();
                String set = c.getHeaderField("Set-Cookie");
                // Keeps only the name=value pair before the first semicolon and drops the
                // attributes that follow it.
                if (set != null) cookie = set.split(";")[0];
                // HttpURLConnection throws from getInputStream for statuses of 400 and above, so
                // those bodies are read from the error stream instead.
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                // The \A delimiter makes next() return the whole body, for example "200 {...}". An
                // empty body makes next() throw, which becomes an AssertionError.
                return status + " " + new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    static void stop() {
        if (stub != null) stub.stop();
        stub = null;
    }
}
