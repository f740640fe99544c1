/*
 * Decoder contract: handles checks a source, and decode builds a Resource at the given size.
 */
package unnamed;

import java.io.IOException;

public interface ResourceDecoder {
    Resource decode(Object source, int width, int height, Options options) throws IOException;

    boolean handles(Object source, Options options) throws IOException;
}
