/*
 * Immutable options copied from an sr3 builder: a boolean b and a string c. d is built from a
 * fresh sr3. Field a is always null, so the bundle's consumer_package entry and b() are always
 * null. equals and hashCode effectively compare only b and c.
 */
package unnamed;

import android.os.Bundle;

public final class zt3 implements c5.d {
    public static final zt3 d;
    public final String a = null;
    public final boolean b;
    public final String c;

    static {
        sr3 defaults = new sr3();
        d = new zt3(defaults);
    }

    public zt3(sr3 builder) {
        this.b = builder.a;
        this.c = builder.b;
    }

    public static String b(zt3 options) {
        String consumerPackage = options.a;
        return null;
    }

    public static String c(zt3 options) {
        return options.c;
    }

    public static boolean d(zt3 options) {
        return options.b;
    }

    /**
     * Exports under fixed keys: b as force_save_dialog and c as log_session_id.
     */
    public final Bundle a() {
        Bundle bundle = new Bundle();
        bundle.putString("consumer_package", null);
        bundle.putBoolean("force_save_dialog", this.b);
        bundle.putString("log_session_id", this.c);
        return bundle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof zt3)) {
            return false;
        }
        zt3 other = (zt3) obj;
        return gd1.a(null, null) && this.b == other.b && gd1.a(this.c, other.c);
    }

    @Override
    public final int hashCode() {
        return gd1.b(null, this.b, this.c);
    }
}
