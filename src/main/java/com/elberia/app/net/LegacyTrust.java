/*
 * Validates TLS server certificate chains against a fixed set of pinned root certificates, which
 * are decoded once when the class loads into a static array shared by every instance.
 * checkServerTrusted first checks dates, skipping cross-signed tops, and the CA constraints of
 * every issuer. It then loops: it verifies each adjacent signature with the bundled BouncyCastle
 * provider and accepts the chain if the top equals a pinned root byte for byte. If the top only
 * shares a pinned root's subject name, it drops the top and repeats; otherwise it tries to verify
 * the top directly against a currently valid pinned root. Client chains are always rejected, and
 * getAcceptedIssuers hands out a copy of the pinned array.
 */
package com.elberia.app.net;

import android.util.Base64;
import android.util.Log;

import com.elberia.bc.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

/**
 * Keeps no per-connection state: every check works only from its arguments, the static roots and
 * this instance's single provider.
 */
public final class LegacyTrust implements X509TrustManager {

  private static final String TAG = "Elberia";

  /** Every root we will accept, as base64 DER: Google Trust Services (GTS) Root R1–R4 and ISRG Root X1. */
  private static final String[] ROOT_B64 = {

    // GTS Root R1
    "MIIFVzCCAz+gAwIBAgINAgPlk28xsBNJiGuiFzANBgkqhkiG9w0BAQwFADBHMQswCQYDVQQGEwJVUzEiMCAGA1UEChMZR29vZ2xlIFRydXN0IFNlcnZpY2VzIExMQzEUMBIGA1UEAxMLR1RTIFJvb3QgUjEwHhcNMTYwNjIyMDAwMDAwWhcNMzYwNjIyMDAwMDAwWjBHMQswCQYDVQQGEwJVUzEiMCAGA1UEChMZR29vZ2xlIFRydXN0IFNlcnZpY2VzIExMQzEUMBIGA1UEAxMLR1RTIFJvb3QgUjEwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQC2EQKLHuOhd5s73L+UPreVp0A8of2C+X0yBoJx9vaMf/vo27xqLpeXo4xL+Sv2sfnOhB2x+cWX3u+58qPpvBKJXqeqUqv4IyfLpLGcY9vXmX7wCl7raKb0xlpHDU0QM+NOsROjyBhsS+z8CZDfnWQpJSMHobTSPS5g4M/SCYe7zUjwTcLCeoiKu7rPWRnWr4+wB7CeMfGCwcDfLqZtbBkOtdh+JhpFAz2weaSUKK0PfyblqAj+lug8aJRT7oM6iCsVlgmy4HqMLnXWnOunVmSPlk9orj2XwoSPwLxAwAtcvfaHszVsrBhQf4TgTM2S0yDpM7xSma8ytSmzJSq0SPly4cpk9+aCEI3oncKKiPo4Zor8Y/kB+Xj9e1x3+naH+uzfsQ55lVe0vSbv1gHR6xYKu44LtcXFilWr06zqkUspzBmkMiVOKvFlRNACzqrOSbTqn3yDsEB750Orp2yjj32JgfpMpf/VjsPOS+C12LOORc92wO1AK/1TD7Cn1TsNsYqiA94xrcx36m97PtbfkSIS5r762DL8EGMUUXLeXdYWk70paDPvOmbsB4om3xPXV2V4J95eSRQAogB/mqghtqmxlbCluQ0WEdrHbEg8QOB+DVrNVjzRlwW5y0vtOUucxD/SVRNuJLDWcfr0wbrM7Rv1/oFB2ACYPTrIrnqYNxgFlQIDAQABo0IwQDAOBgNVHQ8BAf8EBAMCAYYwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQU5K8rJnEaK0gnhS9SZizv8IkTcT4wDQYJKoZIhvcNAQEMBQADggIBAJ+qQibbC5u+/x6Wki4+omVKapi6Ist9wTrYggoGxval3sBOh2Z5ofmmWJyq+bXmYOfg6LEeQkEzCzc9zolwFcq1JKjPa7XSQCGYzyI0zzvFIoTgxQ6KfF2I5DUkzps+GlQebtuyh6f88/qBVRRiClmpIgUxPoLW7ttXNLwzldMXG+gnoot7TiYaelpkttGsN/H9oPM47HLwEXWdyzRSjeZ2axfG34arJ45JK3VmgRAhpuo+9K4l/3wV3s6MJT/KYnAK9y8JZgfIPxz88NtFMN9iiMG1D53Dn0reWVlHxYciNuaCp+0KueIHoI17eko8cdLiA6EfMgfdG+RCzgwARWGAtQsgWSl4vflVy2PFPEz0tv/bal8xa5meLMFrUKTX5hgUvYU/Z6tGn6D/Qqc6f1zLXbBwHSs09dR2CQzreExZBfMzQsNhFRAbd03OIozUhfJFfbdT6u9AWpQKXCBfTkBdYiJ23//OYb2MI3jSNwLgjt7RETeJ9r/tSQdirpLsQBqvFAnZ0E6yove+7u7Y/9waLd64NnHi/Hm3lCXRSHNboTXns5lndcEZOitHTtNCjv0xyBZm2tIMPNuzjsmhDYAPexZ3FL//2wmUspO8IFgV6dtxQ/PeEMMA3KgqlbbC1j+Qa3bbbP6MvPJwNQzcmRk13NfIRmPVNnGuV/u3gm3c",

    // GTS Root R2
    "MIIFVzCCAz+gAwIBAgINAgPlrsWNBCUaqxElqjANBgkqhkiG9w0BAQwFADBHMQswCQYDVQQGEwJVUzEiMCAGA1UEChMZR29vZ2xlIFRydXN0IFNlcnZpY2VzIExMQzEUMBIGA1UEAxMLR1RTIFJvb3QgUjIwHhcNMTYwNjIyMDAwMDAwWhcNMzYwNjIyMDAwMDAwWjBHMQswCQYDVQQGEwJVUzEiMCAGA1UEChMZR29vZ2xlIFRydXN0IFNlcnZpY2VzIExMQzEUMBIGA1UEAxMLR1RTIFJvb3QgUjIwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQDO3v2m++zsFDQ8BwZabFn3GTXd98GdVarTzTukk3LvCvptnfbwhYBboUhSnznFt+4orO/LdmgUud+tAWyZH8QiHZ/+cnfgLFuv5AS/T3KgGjSY6Dlo7JUle3ah5mm5hRm9iYz+re026nO8/4Piy33B0s5Ks40FnotJk9/BW9BuXvAuMC6C/Pq8tBcKSOWIm8Wba96wyrQD8Nr0kLhlZPdcTK3ofmZemde4wj7I0BOdre7kRXuJVfeKH2JShBKzwkCX44ofR5GmdFrS+LFjKBC4swm4VndAoiaYecb+3yXuPuWgf9RhD1FLPD+M2uFwdNjCaKH5wQzpoeJ/u1U8dgbuak7MkogwTZq9TwtImoS1mKPV+3PBV2HdKFZ1E66HjucMUQkQdYhMvI35ezzUIkgfKtzra7tEscszcTJGr61K8YzodDqs5xoic4DSMPclQsciOzsSrZYuxsN2B6ogtzVJV+mSSeh2FnIxZyuWfoqjx5RWIr9qS34BIbIjMt/kmkRtWVtd9QCgHJvGeJeNkP+byKq0rxFROV7Z+2et1VsRnTKaG73VululycslaVNVJ1zgyjbLiGH7HrfQy+4W+9OmTN6SpdTi3/UGVN4unUu0kzCqgc7dGtxRcw1PcOnlthYhGXmy5okLdWTK1au8CcEYof/UVKGFPP0UJAOyh9OktwIDAQABo0IwQDAOBgNVHQ8BAf8EBAMCAYYwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUu//KjiOfT5nK2+JopqUVJxce2Q4wDQYJKoZIhvcNAQEMBQADggIBAB/Kzt3HvqGf2SdMC9wXmBFqiN495nFWcrKeGk6c1SuYJF2ba3uwM4IJvd8lRuqYnrYb/oM80mJhwQTtzuDFycgTE1XnqGOtjHsB/ncw4c5omwX4Eu55MaBBRTUoCnGkJE+M3DyCB19m3H0Q/gxhswWV7uGugQ+o+MePTagjAiZrHYNSVc61LwDKgEDg4XSsYPWHgJ2uNmSRXbBoGOqKYcl3qJfEycel/FVL8/B/uWU9J2jQzGv6U53hkRrJXRqWbTKH7QMgyALOWr7Z6v2yTcQvG99fevX4i8buMTolUVVnjWQye+mew4K6Ki3pHrTgSAai/GevHyICc/sgCq+dVEuhzf9gR7A/Xe8bVr2XIZYtCtFenTgCR2y59PYjJbigapordwj6xLEokCZYCDzifqrXPW+6MYgKBesntaFJ7qBFVHvmJ2WZICGoo7z7GJa7Um8M7YNRTOlZ4iBgxcJlkoKM8xAfDoqXvneCbT+PHV28SSe9zE8P4c52hgQjxcCMElv924SgJPFI/2R80L5cFtHvma3AH/vLrrw4IgYmZNralw4/KBVEqE8AyvCazM90arQ+POuV7LXTWtiBmelDGDfrs7vRWGJB82bSj6p4lVQgw1oudCvV0b4YacCs1aTPObpRhANl6WLAYv7YTVWW4tAR+kg0Eeye7QUd5MjWHYbL",

    // GTS Root R3 (EC)
    "MIICCTCCAY6gAwIBAgINAgPluILrIPglJ209ZjAKBggqhkjOPQQDAzBHMQswCQYDVQQGEwJVUzEiMCAGA1UEChMZR29vZ2xlIFRydXN0IFNlcnZpY2VzIExMQzEUMBIGA1UEAxMLR1RTIFJvb3QgUjMwHhcNMTYwNjIyMDAwMDAwWhcNMzYwNjIyMDAwMDAwWjBHMQswCQYDVQQGEwJVUzEiMCAGA1UEChMZR29vZ2xlIFRydXN0IFNlcnZpY2VzIExMQzEUMBIGA1UEAxMLR1RTIFJvb3QgUjMwdjAQBgcqhkjOPQIBBgUrgQQAIgNiAAQfTzOHMymKoYTey8chWEGJ6ladK0uFxh1MJ7x/JlFyb+Kf1qPKzEUURout736GjOyxfi//qXGdGIRFBEFVbivqJn+7kAHjSxm65FSWRQmx1WyRRK2EE46ajA2ADDL24CejQjBAMA4GA1UdDwEB/wQEAwIBhjAPBgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBTB8Sa6oC2uhYHP0/EqEr24Cmf9vDAKBggqhkjOPQQDAwNpADBmAjEA9uEglRR7VKOQFhG/hMjqb2sXnh5GmCCbn9MN2azTL818+FsuVbu/3ZL3pAzcMeGiAjEA/JdmZuVDFhOD3cffL74UOO0BzrEXGhF16b0DjyZ+hOXJYKaV11RZt+cRLInUue4X",

    // GTS Root R4 (EC)
    "MIICCTCCAY6gAwIBAgINAgPlwGjvYxqccpBQUjAKBggqhkjOPQQDAzBHMQswCQYDVQQGEwJVUzEiMCAGA1UEChMZR29vZ2xlIFRydXN0IFNlcnZpY2VzIExMQzEUMBIGA1UEAxMLR1RTIFJvb3QgUjQwHhcNMTYwNjIyMDAwMDAwWhcNMzYwNjIyMDAwMDAwWjBHMQswCQYDVQQGEwJVUzEiMCAGA1UEChMZR29vZ2xlIFRydXN0IFNlcnZpY2VzIExMQzEUMBIGA1UEAxMLR1RTIFJvb3QgUjQwdjAQBgcqhkjOPQIBBgUrgQQAIgNiAATzdHOnaItgrkO4NcWBMHtLSZ37wWHO5t5GvWvVYRg1rkDdc/eJkTBa6zzuhXyiQHY7qca4R9gq55KRanPpsXI5nymfopjTX15YhmUPoYRlBtHci8nHc8iMai/lxKvRHYqjQjBAMA4GA1UdDwEB/wQEAwIBhjAPBgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBSATNbrdP9JNqPV2Py1PsVq8JQdjDAKBggqhkjOPQQDAwNpADBmAjEA6ED/g94D9J+uHXqnLrmvT/aDHQ4thQEd0dlq7A/Cr8deVl5c1RxYIigL9zC2L7F8AjEA8GE8p/SgguMh1YQdc4acLa/KNJvxn7kjNuK8YAOdgLOaVsjh4rsUecrNIdSUtUlD",

    // ISRG Root X1 (RSA)
    "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAwTzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2VhcmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJuZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBYMTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygch77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6UA5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sWT8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyHB5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UCB5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUvKBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWnOlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTnjh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbwqHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CIrU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkqhkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZLubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KKNFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7UrTkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdCjNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVcoyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPAmRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57demyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=",
  };

  /**
   * Display names that match ROOT_B64 by index; loadRoots and the log lines in checkServerTrusted
   * read ROOT_NAMES[i] alongside TRUSTED[i], so both arrays must keep the same order and length.
   */
  private static final String[] ROOT_NAMES = {
      "GTS Root R1", "GTS Root R2", "GTS Root R3", "GTS Root R4", "ISRG Root X1",
  };

  /**
   * Filled once at class initialization; a root that fails to parse leaves null in its own slot
   * and in every later slot, because the single try block ends the loop at the first failure.
   */
  private static final X509Certificate[] TRUSTED = loadRoots();

  private static X509Certificate[] loadRoots() {
    // Sized to ROOT_B64 up front so that indices stay aligned with ROOT_NAMES even when decoding
    // stops partway.
    X509Certificate[] out = new X509Certificate[ROOT_B64.length];
    try {
      CertificateFactory f = CertificateFactory.getInstance("X.509");
      for (int i = 0; i < ROOT_B64.length; i++) {
        // Each entry decodes to one DER certificate, which the platform X.509 factory parses
        // below.
        byte[] der = Base64.decode(ROOT_B64[i], Base64.DEFAULT);
        out[i] = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(der));
        Log.d(TAG, "trust anchor " + ROOT_NAMES[i] + " (" + out[i].getSubjectDN() + ") valid "
            + out[i].getNotBefore() + " .. " + out[i].getNotAfter());
      }
    } catch (Throwable t) {
      // Catching Throwable keeps class initialization from failing; when the first slot stays
      // empty, checkServerTrusted then rejects every chain.
      Log.e(TAG, "could not load trust anchors: " + t, t);
    }
    return out;
  }

  // signatures are verified with the bundled BouncyCastle provider
  private final Provider jce = new BouncyCastleProvider();

  /**
   * Returns normally only when the chain is accepted and throws CertificateException on every
   * failure; authType is not consulted. The steps run in a fixed order (dates, CA constraints,
   * then the reduction loop), so a chain with an expired intermediate fails before any signature
   * is checked.
   */
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // Rejects null or empty input before chain[0] or chain[length-1] is ever indexed.
    if (chain == null || chain.length == 0) throw new CertificateException("empty certificate chain");
    // Only slot 0 is tested: loading stops at the first failure, so a null first slot means no
    // root was loaded at all.
    if (TRUSTED.length == 0 || TRUSTED[0] == null) throw new CertificateException("no trust anchors available");

    // One timestamp serves every date test in this call, so the chain certificates and the pinned
    // roots are all compared against the same instant.
    Date now = new Date();
    // A top that is a cross-signed copy of a pinned root is dropped below, so its dates don't count.
    int dated = chain.length;
    while (dated > 1 && crossSigned(chain[dated - 1])) dated--;
    // For a chain of leaf, intermediate and cross-signed root copy, dated stops at 2, so only the
    // leaf and the intermediate must be in date. A single-certificate chain is always
    // date-checked, because the loop above keeps dated at least 1.
    for (int i = 0; i < dated; i++) {
      if (now.before(chain[i].getNotBefore()) || now.after(chain[i].getNotAfter()))
        throw new CertificateException("certificate " + i + " (" + chain[i].getSubjectDN()
            + ") is not valid at " + now + " [" + chain[i].getNotBefore() + " .. " + chain[i].getNotAfter() + "]");
    }
    // every certificate above the leaf signs the one below it, so it must be a CA allowed to do so
    for (int i = 1; i < chain.length; i++) checkIssuerCert(chain[i], i - 1);

    // certs is the working view of the chain; the loop swaps in shorter copies and never modifies
    // the caller's array.
    X509Certificate[] certs = chain;
    // reduce until we reach a certificate that one of our pinned roots signed.
    chain:
    while (certs.length > 0) {
      // internal signatures must hold within the chain the server gave us
      for (int i = 0; i < certs.length - 1; i++) verify(certs[i], certs[i + 1]);
      // top is the highest certificate still in the working chain; the three tests below decide
      // how it connects to a pinned root.
      X509Certificate top = certs[certs.length - 1];

      // tried so far (diagnostic detail)
      StringBuilder tried = new StringBuilder();

      // if the server sent one of our roots itself, the chain is trusted.
      for (int r = 0; r < TRUSTED.length; r++) {
        // Compares full DER encodings, so only an exact copy of a pinned root matches; a different
        // certificate with the same name falls through to the next test.
        if (TRUSTED[r] != null && Arrays.equals(top.getEncoded(), TRUSTED[r].getEncoded())) {
          Log.d(TAG, "trusted chain of " + certs.length + " (server sent the root " + ROOT_NAMES[r] + " itself)");
          // Reached only after every adjacent signature in the current certs was verified in this
          // pass.
          return;
        }
      }

      // if the top of the chain carries the subject of one of our roots (a cross-signed copy),
      // drop it and check the rest against our own root instead.
      for (X509Certificate anchor : TRUSTED) {
        // Matches by subject name alone. If the top is the only certificate left, dropping it
        // empties certs, the while condition fails and control reaches the final throw.
        if (anchor != null && sameDn(top, anchor)) {
          Log.d(TAG, "top of chain is a cross-signed root (" + top.getSubjectDN() + "); checking the rest against the pinned root");
          // Copies the first length-1 entries, removing only the top; the signatures among the
          // remaining certificates are verified again on the next pass.
          X509Certificate[] shorter = new X509Certificate[certs.length - 1];
          System.arraycopy(certs, 0, shorter, 0, shorter.length);
          certs = shorter;
          continue chain;
        }
      }

      // otherwise look for a currently valid pinned root that signed the top:
      // first among those named as its issuer, then among all of them
      for (boolean matchOnly : new boolean[]{true, false}) {
        // In the first pass, only roots whose subject equals the top's issuer name are tried. The
        // second pass tries every valid root, so a root that failed in the first pass fails again
        // and appears twice in tried.
        for (int j = 0; j < TRUSTED.length; j++) {
          X509Certificate root = TRUSTED[j];
          if (root == null) continue;
          // Pinned roots outside their validity window at now are skipped silently and never show
          // up in the error message.
          if (now.before(root.getNotBefore()) || now.after(root.getNotAfter())) continue;
          if (matchOnly && !issuedBy(top, root)) continue;
          try {
            // verify throws on a wrong key or a bad signature; the catch records the reason and
            // moves on to the next root.
            verify(top, root);
            Log.d(TAG, "trusted chain of " + certs.length + " up to " + ROOT_NAMES[j]);
            return;
          } catch (CertificateException e) {
            tried.append(' ').append(ROOT_NAMES[j]).append(" (").append(e.getMessage()).append(')');
          }
        }
      }
      // Reached when no pinned root verified the top; tried lists each failed attempt and stays
      // empty when no currently valid root was a candidate.
      throw new CertificateException("no trust anchor for top of chain " + top.getSubjectDN() + "; tried" + tried);
    }
    // Reachable only after the drop step removed the last certificate, since every other path
    // through the loop body returns, throws or continues with a non-empty chain.
    throw new CertificateException("chain was reduced to nothing while looking for a trust anchor");
  }

  /**
   * Called for chain[i] with i-1 certificates between it and the leaf, so the issuer just above
   * the leaf gets 0. getBasicConstraints returns -1 for a non-CA and Integer.MAX_VALUE when no
   * path length is set, so an unlimited CA passes for any count. Example: a CA with pathLen 0 at
   * chain[2] has 1 intermediate below it, and since 1 > 0 it is rejected.
   */
  private static void checkIssuerCert(X509Certificate cert, int intermediatesBelow) throws CertificateException {
    int pathLen = cert.getBasicConstraints();
    if (pathLen < 0) {
      throw new CertificateException("certificate " + cert.getSubjectDN() + " is not a CA certificate");
    }
    if (intermediatesBelow > pathLen) {
      throw new CertificateException("path length constraint of " + cert.getSubjectDN() + " exceeded");
    }
    boolean[] keyUsage = cert.getKeyUsage();
    // Index 5 of the key usage array is keyCertSign. A null array, meaning the extension is
    // absent, allows signing, while a present extension must both reach index 5 and set it.
    if (keyUsage != null && (keyUsage.length <= 5 || !keyUsage[5])) {
      throw new CertificateException("certificate " + cert.getSubjectDN() + " may not sign certificates");
    }
  }

  /**
   * X500Principal equality compares canonical forms of the names; any exception counts as no
   * match.
   */
  private static boolean sameDn(X509Certificate a, X509Certificate b) {
    try { return a.getSubjectX500Principal().equals(b.getSubjectX500Principal()); }
    catch (Throwable t) { return false; }
  }

  /** Carries a pinned root's name without being that root itself, as the chain loop's drop step sees it. */
  private static boolean crossSigned(X509Certificate top) throws CertificateException {
    // Returns true as soon as one anchor has the same subject but different bytes. An exact copy
    // of a pinned root returns false, so it stays in the date-checked part of the chain.
    for (X509Certificate anchor : TRUSTED) {
      if (anchor != null && sameDn(top, anchor) && !Arrays.equals(top.getEncoded(), anchor.getEncoded())) return true;
    }
    return false;
  }

  /**
   * A name-only test used to pick first-pass candidates; it proves nothing by itself, and the
   * signature check in verify decides.
   */
  private static boolean issuedBy(X509Certificate child, X509Certificate issuer) {
    try { return child.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()); }
    catch (Throwable t) { return false; }
  }

  /**
   * Checks cert's signature over its to-be-signed bytes with the issuer's public key. The
   * algorithm comes from cert's own signature OID, not from the issuer's key type.
   */
  private void verify(X509Certificate cert, X509Certificate issuer) throws CertificateException {
    String alg = algFor(cert.getSigAlgOID());
    try {
      // A new Signature object is made for each call through this instance's provider, so no
      // verifier state carries over between certificates.
      Signature sig = Signature.getInstance(alg, jce);
      sig.initVerify(issuer.getPublicKey());
      sig.update(cert.getTBSCertificate());
      if (!sig.verify(cert.getSignature())) {
        throw new CertificateException("bad signature on " + cert.getSubjectDN()
            + " (expected signed by " + issuer.getSubjectDN() + ")");
      }
    } catch (CertificateException e) {
      // Rethrows the bad-signature exception unchanged so that the broader catch below does not
      // wrap it a second time.
      throw e;
    } catch (Throwable t) {
      // Any other failure, such as a key that does not fit alg or an unreadable TBS part, becomes
      // a CertificateException, so callers handle a single exception type.
      throw new CertificateException("could not verify " + cert.getSubjectDN() + " with " + alg + ": " + t);
    }
  }

  // certificate signature algorithm OIDs -> JCA signature names
  private static String algFor(String oid) throws CertificateException {
    // Calling equals on the literal lets a null OID fall through to the final throw; any OID not
    // listed here makes the first verify on that certificate fail.
    if ("1.2.840.113549.1.1.5".equals(oid)) return "SHA1withRSA";          // sha1WithRSAEncryption
    if ("1.2.840.113549.1.1.11".equals(oid)) return "SHA256withRSA";       // sha256WithRSAEncryption
    if ("1.2.840.113549.1.1.12".equals(oid)) return "SHA384withRSA";       // sha384WithRSAEncryption
    if ("1.2.840.113549.1.1.13".equals(oid)) return "SHA512withRSA";       // sha512WithRSAEncryption
    if ("1.2.840.10045.4.1".equals(oid)) return "SHA1withECDSA";           // ecdsa-with-SHA1
    if ("1.2.840.10045.4.3.2".equals(oid)) return "SHA256withECDSA";       // ecdsa-with-SHA256
    if ("1.2.840.10045.4.3.3".equals(oid)) return "SHA384withECDSA";       // ecdsa-with-SHA384
    if ("1.2.840.10045.4.3.4".equals(oid)) return "SHA512withECDSA";       // ecdsa-with-SHA512
    if ("2.16.840.1.101.3.4.3.2".equals(oid)) return "SHA256withDSA";       // dsa_with_sha256
    throw new CertificateException("unsupported certificate signature algorithm " + oid);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // Every client chain is rejected, whatever its contents.
    throw new CertificateException("client certificates are not accepted");
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // Returns a copy so callers cannot replace entries in the shared static array; slots for roots
    // that failed to load are null in the copy as well.
    return TRUSTED.clone();
  }
}
