/*
 * Collects class-to-encoder bindings, then freezes them into an ObjectSerializer2. The serializer
 * gets copies of both maps and DEFAULT_HANDLER as its fallback.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class RegistryBuilder implements g70 {
    public static final ad1 DEFAULT_HANDLER = new DefaultObjectEncoder();


    public final Map bindings = new HashMap();
    public final Map removedBindings = new HashMap();
    public final ad1 fallbackHandler;


    public RegistryBuilder() {
        this.fallbackHandler = DEFAULT_HANDLER;
    }

    @Override
    public g70 a(Class clazz, ad1 encoder) {
        // A later call for the same class replaces the earlier encoder, and the class is also
        // dropped from removedBindings.
        bindings.put(clazz, encoder);
        removedBindings.remove(clazz);
        return this;
    }

    public ObjectSerializer2 build() {
        // Copies, so calls to a after build do not change a serializer already built.
        HashMap objectEncoderMap = new HashMap(bindings);
        HashMap objectEncoderMap2 = new HashMap(removedBindings);
        ad1 defaultObjectEncoder = fallbackHandler;
        return new ObjectSerializer2(objectEncoderMap, objectEncoderMap2, defaultObjectEncoder);
    }
}
