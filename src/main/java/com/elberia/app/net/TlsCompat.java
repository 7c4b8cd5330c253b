/*
 * Adjusts an HTTPS connection's socket factory according to the device's API level. Plain HTTP
 * connections and API 21 and newer are returned untouched. On API 16 to 20 it builds a TLSv1.2
 * SSLContext and wraps its factory in Tls12Factory, which adds TLSv1.2 to the enabled protocols of
 * every socket it creates. Below API 16 it installs whatever LegacyTls.socketFactory() returns, if
 * that is not null. The factory only affects sockets opened after it is set, so apply has to run
 * before the connection connects.
 */
package com.elberia.app.net;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Enables TLS 1.2 on HTTPS connections for devices older than Lollipop, and
 * falls back to the socket factory from LegacyTls on devices older than Jelly Bean.
 * Lollipop and newer are left untouched.
 */
public final class TlsCompat {
    private TlsCompat() {}

    public static void apply(HttpURLConnection connection) {
        // The instanceof test also returns early for a null connection, because instanceof is
        // false on null.
        if (!(connection instanceof HttpsURLConnection)) return;

        int api = Build.VERSION.SDK_INT;

        if (api < Build.VERSION_CODES.LOLLIPOP) {
            // Jelly Bean - KitKat: request TLS 1.2 explicitly.
            if (api >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    SSLContext context = SSLContext.getInstance("TLSv1.2");
                    // Null arguments make JSSE use its default key managers, trust managers and
                    // random source.
                    context.init(null, null, null);
                    ((HttpsURLConnection) connection).setSSLSocketFactory(new Tls12Factory(context.getSocketFactory()));
                } catch (Exception exception) {
                    // On failure the connection keeps its default socket factory and still returns
                    // below, so no request is blocked.
                    Log.w("Brightlane", "could not enable TLS 1.2: " + exception);
                }
                // Returning here keeps API 16 to 20 from ever reaching the LegacyTls branch.
                return;
            }

            // Older than Jelly Bean: install the legacy socket factory if there is one.
            SSLSocketFactory legacy = LegacyTls.socketFactory();
            // A null result leaves the connection with its default factory.
            if (legacy != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(legacy);
                return;
            }
        }
    }

    /**
     * Delegates every socket creation to base and passes each result through fix, so only the
     * enabled protocol list differs from base.
     */
    private static final class Tls12Factory extends SSLSocketFactory {
        private final SSLSocketFactory base;

        Tls12Factory(SSLSocketFactory base) {
            this.base = base;
        }

        /**
         * Copies the enabled protocols and appends TLSv1.2 only if absent, so [SSLv3, TLSv1]
         * becomes [SSLv3, TLSv1, TLSv1.2] with no duplicate. A non-SSL socket, or an exception
         * while setting protocols, leaves the socket as it was.
         */
        private Socket fix(Socket socket) {
            if (socket instanceof SSLSocket) {
                try {
                    SSLSocket ssl = (SSLSocket) socket;
                    List<String> protocols = new ArrayList<String>();
                    String[] enabled = ssl.getEnabledProtocols();
                    for (int i = 0; i < enabled.length; i++) protocols.add(enabled[i]);
                    if (!protocols.contains("TLSv1.2")) protocols.add("TLSv1.2");
                    ssl.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
                } catch (Exception ignored) {}
            }
            return socket;
        }

        /**
         * Cipher suites are passed through from base unchanged.
         */
        @Override public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return fix(base.createSocket(s, host, port, autoClose)); }
        @Override public Socket createSocket(String host, int port) throws IOException { return fix(base.createSocket(host, port)); }
        @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return fix(base.createSocket(host, port, localHost, localPort)); }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { return fix(base.createSocket(host, port)); }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { return fix(base.createSocket(address, port, localAddress, localPort)); }
    }
}
