/*
 * Abstract cleaner whose cleanChain maps a List and a String to a List; the Companion's
 * buildCleaner obtains a concrete cleaner for an X509TrustManager through rn1.
 */
package unnamed;

import java.util.List;

import javax.net.ssl.X509TrustManager;

public abstract class TrustChainCleaner {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        public final TrustChainCleaner buildCleaner(X509TrustManager x509TrustManager) {
            // A null trust manager fails here with NullPointerException.
            x509TrustManager.getClass();
            return rn1.a_4.g().c(x509TrustManager);
        }

        public Companion() {
        }
    }

    public abstract List cleanChain(List list, String str);
}
