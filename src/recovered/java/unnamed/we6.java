/*
 * On each get(), asks the injected gr2 for an object named FIREBASE_ML_SDK over byte[] data, with
 * a json i70 encoding and a new ye6.
 */
package unnamed;

public final class we6 implements gs1 {
    public final gr2 a;

    public we6(gr2 factory) {
        this.a = factory;
    }

    @Override
    public final Object get() {
        i70 encoding = i70.b("json");
        ye6 encoder = new ye6();
        return a.a("FIREBASE_ML_SDK", byte[].class, encoding, encoder);
    }
}
