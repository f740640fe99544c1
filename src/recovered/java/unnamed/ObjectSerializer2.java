/*
 * Encodes an object to bytes by running a new ObjectWriter over an in-memory stream, configured
 * with the two mapper maps and the listener given at construction.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public final class ObjectSerializer2 {

    public final Map encodeMappers;
    public final Map nameMappers;
    public final BirthEventListener options;

    public ObjectSerializer2(Map encodeMappers, Map nameMappers, BirthEventListener options) {
        this.encodeMappers = encodeMappers;
        this.nameMappers = nameMappers;
        this.options = options;
    }

    public final byte[] encode(Object value) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            (new ObjectWriter(stream, this.encodeMappers, this.nameMappers, this.options)).write(value);
        } catch (IOException e) {
            // writing to an in-memory stream; the exception is ignored
        }

        // After an IOException, the bytes written so far are returned, possibly none.
        return stream.toByteArray();
    }
}
