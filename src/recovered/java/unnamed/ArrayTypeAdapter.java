/*
 * Converts JSON arrays to and from Java arrays, using an adapter for the element type. FACTORY
 * builds an instance only for array types, looking up the element adapter from the same gson.
 * Reading collects elements into a list and then copies them into an array of the component class.
 * Writing visits each element through Array.get.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;

public final class ArrayTypeAdapter extends ds2 {
    public static final es2 FACTORY = new es2() {
        @Override
        public ds2 c(jl0 gson, ks2 typeToken) {
            Type type = typeToken.d();
            // Returning null declines every type that is neither a generic array type nor an array
            // class, leaving it to other factories.
            if (!(type instanceof GenericArrayType) && (!(type instanceof Class) || !((Class) type).isArray())) {
                return null;
            }

            Type componentType = b.g(type);
            ds2 componentAdapter = gson.o(ks2.b(componentType));
            return new ArrayTypeAdapter(gson, componentAdapter, b.k(componentType));
        }
    };
    public final ds2 elementTypeAdapter;
    public final Class componentType;

    public ArrayTypeAdapter(jl0 gson, ds2 typeAdapter, Class cls) {
        this.elementTypeAdapter = new fs2(gson, typeAdapter, cls);
        this.componentType = cls;
    }

    @Override
    public Object b(du0 reader) throws IOException {
        // A JSON null token is consumed and mapped to a null array.
        if (reader.i0() == gu0.NULL) {
            reader.a0();
            return null;
        } else {
            // The element count is unknown until the closing token, so elements are gathered in a
            // list first and the array is sized afterwards.
            ArrayList arrayList = new ArrayList();
            reader.b();

            while(reader.H()) {
                arrayList.add(this.elementTypeAdapter.b(reader));
            }

            reader.h();
            int size = arrayList.size();
            if (!this.componentType.isPrimitive()) {
                return arrayList.toArray((Object[]) Array.newInstance(this.componentType, size));
            } else {
                // Primitive arrays cannot be filled through toArray.
                Object array = Array.newInstance(this.componentType, size);

                for(int i = 0; i < size; ++i) {
                    // For a primitive component class, Array.set unboxes each element, so a null
                    // element makes it throw IllegalArgumentException.
                    Array.set(array, i, arrayList.get(i));
                }

                return array;
            }
        }
    }

    @Override
    public void d(ku0 writer, Object o) throws IOException {
        // A null array is written through writer.M().
        if (o == null) {
            writer.M();
        } else {
            writer.c();
            int length = Array.getLength(o);

            for(int i = 0; i < length; ++i) {
                // Array.get boxes primitive elements, so int[] and Integer[] take the same path.
                Object o2 = Array.get(o, i);
                this.elementTypeAdapter.d(writer, o2);
            }

            writer.g();
        }
    }
}
