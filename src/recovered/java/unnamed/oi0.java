/*
 * Abstract ei0 subtype that keeps the type string it was built with in d and refuses an empty one.
 * The shared nested a turns a type and message into an ei0, returning ni0.g.a's result when zf2.E
 * accepts the type and a new di0 otherwise.
 */
package unnamed;

public abstract class oi0 extends ei0 {
    public static final a e = new a();
    public final String d;

    public oi0(String type, CharSequence message) {
        super(type, message);
        this.d = type;
        // a() returns d, so this tests the stored type, and an empty one goes to de.a.
        if (a().length() <= 0) {
            de.a("type must not be empty");
            throw null;
        }
    }

    public String a() {
        return d;
    }

    public static final class a {
        // Falls back to a generic instance when the type is not the recognised one.
        public final ei0 a(String type, String message) {
            try {
                if (!zf2.E(type, "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION", false, 2, null)) {
                    // Throwing xe0 here reaches the same catch as an xe0 from ni0.g.a, so both
                    // paths end in di0.
                    throw new xe0();
                }
                return ni0.g.a(type, message);
            } catch (xe0 ex) {
                return new di0(type, message);
            }
        }

        public a() {}
    }
}
