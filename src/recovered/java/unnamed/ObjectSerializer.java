/*
 * Serializes an object to a byte array by running a StreamEncoder over an in-memory stream with
 * the stored serializer and deserializer maps and the listener context.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public final class ObjectSerializer {
    public final Map serializers;
    public final Map deserializers;
    public final BirthEventListener context;

    public ObjectSerializer(Map serializers, Map deserializers, BirthEventListener context) {
        this.serializers = serializers;
        this.deserializers = deserializers;
        this.context = context;
    }

    public final byte[] serialize(Object entity) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            new StreamEncoder(stream, this.serializers, this.deserializers, this.context).encode(entity);
        } catch (IOException e) {}
        return stream.toByteArray();
    }
}
