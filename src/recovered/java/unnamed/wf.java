/*
 * Abstract serializable holder of an object, a Class, two strings and a flag, exposed through d(),
 * f() and k(). j() resolves the class through iy1.c when the flag is set and through iy1.b
 * otherwise, and returns null when there is no class.
 */
package unnamed;

import java.io.Serializable;

public abstract class wf implements mu0, Serializable {
    /**
     * Shared sentinel, the single instance of the nested class a.
     */
    public static final Object g = a.a();
    
    /**
     * Transient, so a deserialized instance starts with null here and recomputes c() on its first
     * a() call.
     */
    public transient mu0 a_4;
    public final Object b;
    public final Class c;
    public final String d;
    public final String e;
    public final boolean f;

    public Object d() {
        return this.b;
    }

    public String f() {
        return this.d;
    }

    public ou0 j() {
        Class cls = this.c;
        if (cls == null) {
            return null;
        }
        if (this.f) {
            return iy1.c(cls);
        }
        return iy1.b(cls);
    }

    public String k() {
        return this.e;
    }

    public wf(Object b, Class c, String d, String e, boolean f) {
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    // Computes c() once and caches the result.
    public mu0 a() {
        mu0 reflected = this.a_4;
        if (reflected == null) {
            reflected = c();
            this.a_4 = reflected;
        }
        return reflected;
    }

    public abstract mu0 c();

    public static class a implements Serializable {
        public static final a a = new a();
        
        public static a a() {
            return a;
        }
    }
}
