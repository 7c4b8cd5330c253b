package com.elberia.app;

import com.elberia.app.net.ApiClient;
import com.elberia.stubs.ForumStub;

import java.net.URI;

/** The forum stand-in at the origin the build gave the app (elberia.origin), started fresh. */
final class Forum {
    private Forum() {}

    static ForumStub stub;

    static ForumStub fresh(boolean closed) {
        stop();
        try {
            stub = ForumStub.start(URI.create(ApiClient.ORIGIN).getPort(), closed);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return stub;
    }

    static void stop() {
        if (stub != null) stub.stop();
        stub = null;
    }
}
