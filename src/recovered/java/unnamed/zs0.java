/*
 * Sets and reads ALPN application protocols on SSL sockets through methods that exist from Java 9
 * on. The static block decides once, at class load, whether those methods are present. The nested
 * factory creates an instance only when that check passed and returns null otherwise. Protocols go
 * into the socket's SSLParameters, and the negotiated protocol is read back, with null, empty or
 * unsupported results mapped to null.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class zs0 extends rn1 {
    public static final a d = new a(null);
    public static final boolean e;

    static {
        Integer sunApiIntOrNull = null;
        String specVersion = System.getProperty("java.specification.version");
        if (specVersion != null) {
            sunApiIntOrNull = yf2.m(specVersion);
        }

        // ALPN accessors exist from Java 9 on; probe for them when the version is unknown.
        boolean result;
        // The version string is parsed by yf2.m; a parsed value of 11 gives true and 8 gives
        // false.
        if (sunApiIntOrNull != null) {
            result = sunApiIntOrNull >= 9;
        } else {
            try {
                // getMethod throws NoSuchMethodException when SSLSocket lacks the public getter,
                // which decides the result.
                SSLSocket.class.getMethod("getApplicationProtocol");
                result = true;
            } catch (NoSuchMethodException e) {
                result = false;
            }
        }
        e = result;
    }

    public static final boolean p() {
        return e;
    }

    @Override
    public void e(SSLSocket sslSocket, String hostname, List protocols) {
        SSLParameters parameters = sslSocket.getSSLParameters();
        // The list passes through rn1.a_4.b first, and the resulting collection is copied into a
        // String array.
        parameters.setApplicationProtocols((String[])((Collection)rn1.a_4.b(protocols)).toArray(new String[0]));
        sslSocket.setSSLParameters(parameters);
    }

    @Override
    public String g(SSLSocket sslSocket) {
        String applicationProtocol;
        boolean isEmpty;
        try {
            applicationProtocol = sslSocket.getApplicationProtocol();
            if (applicationProtocol != null) {
                isEmpty = mr0.a(applicationProtocol, "");
            } else {
                isEmpty = true;
            }
        } catch (UnsupportedOperationException ignored) {
            return null;
        }
        return isEmpty ? null : applicationProtocol;
    }

    /**
     * The constructor taking an ew ignores its argument.
     */
    public static final class a {
        public a(ew marker) {
            this();
        }

        public final zs0 a() {
            if (b()) {
                return new zs0();
            }
            return null;
        }

        public final boolean b() {
            return zs0.p();
        }

        public a() {}
    }
}
