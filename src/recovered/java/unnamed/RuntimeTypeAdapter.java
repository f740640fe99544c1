/*
 * ds2 adapter that reads through its fixed delegate but, when writing, may switch to the adapter
 * gson.o returns for the value's runtime class. getRuntimeType picks the class, and isReflective
 * decides whether the delegate is kept over that adapter.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public final class RuntimeTypeAdapter extends ds2 {

    public final jl0 gson;
    public final ds2 delegate;
    public final Type type;

    public RuntimeTypeAdapter(jl0 context, ds2 delegate, Type type) {
        this.gson = context;
        this.delegate = delegate;
        this.type = type;
    }

    public static Type getRuntimeType(Type type, Object value) {
        // The runtime class is used only for a non-null value under a Class or TypeVariable;
        // declared Object.class with value "abc" gives String.class, while a null value or a
        // ParameterizedType keeps the declared type.
        return value != null && (type instanceof Class || type instanceof TypeVariable) ? value.getClass() : type;
    }

    public static boolean isReflective(ds2 adapter) {
        ds2 next;

        // Walks through i82 wrappers via e() and stops when e() returns the same adapter, so a
        // wrapper that points at itself does not loop forever.
        for (; adapter instanceof i82; adapter = next) {
            next = ((i82) adapter).e();

            if (next == adapter) {
                break;
            }
        }

        return adapter instanceof ny1.c;
    }

    @Override
    public Object b(du0 reader) throws IOException {
        return this.delegate.b(reader);
    }

    @Override
    public void d(ku0 writer, Object value) throws IOException {
        ds2 adapter = this.delegate;
        Type type = getRuntimeType(this.type, value);

        // This is a reference comparison: when the value's class is the declared Class itself,
        // getRuntimeType returns that same object and the delegate is used unchanged.
        if (type != this.type) {
            ds2 runtimeAdapter = this.gson.o(ks2.b(type));

            // If the runtime adapter is an ny1.c but the unwrapped delegate is not, the delegate
            // wins; otherwise the runtime adapter is used, so declared Object with an Integer
            // value writes through the Integer adapter unless that adapter is an ny1.c.
            if (runtimeAdapter instanceof ny1.c && !isReflective(this.delegate)) {
                adapter = this.delegate;
            } else {
                adapter = runtimeAdapter;
            }
        }

        adapter.d(writer, value);
    }
}
