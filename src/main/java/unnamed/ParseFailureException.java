/*
 * Checked IOException subtype that carries only a reason message.
 */
package unnamed;

import java.io.IOException;

public final class ParseFailureException extends IOException {
    public ParseFailureException(String reason) {
        super(reason);
    }
}
