/*
 * Property reference built from a flags int: bit 1 goes to the superclass constructor as a boolean
 * and bit 2 sets synthetic. Equality compares j(), f(), k() and d(); hashing combines the first
 * three.
 */
package unnamed;

public abstract class PropertyReferenceWrapper extends wf implements ru0 {
    public final boolean synthetic;

    public PropertyReferenceWrapper(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, (flags & 1) == 1);
        this.synthetic = (flags & 2) == 2;
    }

    @Override
    public mu0 a() {
        // A synthetic reference answers a() with itself instead of the superclass result.
        if (this.synthetic) {
            return this;
        }
        return super.a();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof PropertyReferenceWrapper) {
            PropertyReferenceWrapper propertyReferenceWrapper = (PropertyReferenceWrapper) obj;
            return j().equals(propertyReferenceWrapper.j()) && f().equals(propertyReferenceWrapper.f()) && k().equals(propertyReferenceWrapper.k()) && mr0.a(d(), propertyReferenceWrapper.d());
        }
        // Any other ru0 is compared against a()'s result, using that object's equals.
        if (obj instanceof ru0) {
            return obj.equals(a());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (((j().hashCode() * 31) + f().hashCode()) * 31) + k().hashCode();
    }

    @Override
    public String toString() {
        // Uses a()'s text when it returns another object, otherwise builds a fixed label around
        // f().
        mu0 reflected = a();
        if (reflected != this) {
            return reflected.toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("property ");
        sb.append(f());
        sb.append(" (Kotlin reflection is not available)");
        return sb.toString();
    }
}
