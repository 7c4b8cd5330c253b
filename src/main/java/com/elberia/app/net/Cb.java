/*
 * ApiClient's async calls invoke exactly one method, on the main thread.
 */
package com.elberia.app.net;

/** Success/failure callback shared by {@link ApiClient} and the code built on top of it. */
public interface Cb<T> {
    void err(String message);

    void ok(T value);
}
