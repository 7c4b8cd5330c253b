package com.elberia.app.net;

import android.util.Log;

import com.elberia.app.App;
import com.elberia.bc.jce.provider.BouncyCastleProvider;
import com.elberia.bc.jsse.provider.BouncyCastleJsseProvider;
import com.elberia.bc.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Builds an SSLSocketFactory backed by Bouncy Castle's JSSE provider. If the provider cannot be
 * set up, returns null.
 */
public final class LegacyTls {

    private static boolean attempted;
    private static SSLSocketFactory factory;

    private LegacyTls() {
    }

    /** Factory backed by Bouncy Castle, or null if unavailable. Cached after first call. */
    public static synchronized SSLSocketFactory socketFactory() {
        if (!attempted) {
            attempted = true;
            factory = create();
        }
        return factory;
    }

    private static SSLSocketFactory create() {
        try {
            BouncyCastleProvider bc = new BouncyCastleProvider();
            JcaTlsCryptoProvider crypto = new JcaTlsCryptoProvider().setProvider(bc);
            Provider jsse = new BouncyCastleJsseProvider(false, crypto);

            SSLContext ctx = SSLContext.getInstance("TLS", jsse);
            ctx.init(null, new TrustManager[] { new LegacyTrust() }, new SecureRandom());
            Log.d(App.TAG, "legacy TLS ready: " + jsse.getInfo());
            return ctx.getSocketFactory();
        } catch (Throwable t) {
            Log.e(App.TAG, "legacy TLS unavailable: " + t, t);
            return null;
        }
    }
}
