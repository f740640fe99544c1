/*
 * Checks numeric close codes against the allowed and reserved ranges, and undoes a repeating XOR
 * mask over payload bytes held in a buffer.
 */
package unnamed;

public final class CloseCodeValidator {

    public static final CloseCodeValidator INSTANCE = new CloseCodeValidator();

    /**
     * Returns null for a usable code and a message otherwise. For example, 999 and 5000 fall
     * outside the range, 1005 and 2000 are reserved, and 1000, 1007 and 3000 pass.
     */
    public final String validationError(int code) {
        if (code < 1000 || code >= 5000) {
            return "Code must be in range [1000,5000): " + code;
        }
        if ((1004 <= code && code < 1007) || (1015 <= code && code < 3000)) {
            return "Code " + code + " is reserved and may not be used.";
        }
        return null;
    }

    /**
     * The key cursor carries over between chunks: a 4-byte key applied to a 6-byte chunk uses key
     * bytes 0,1,2,3,0,1, and the next chunk starts at byte 2. Keeping the cursor at most the key
     * length avoids overflow. The key must be non-empty once any byte is present, and the loop
     * repeats until buffer.b() returns -1.
     */
    public final void unmaskPayload(ge.a buffer, byte[] maskKey) {
        int maskKeyCursor = 0;
        int size = maskKey.length;
        do {
            byte[] data = buffer.e;
            int pos = buffer.f;
            int limit = buffer.g;
            if (data != null) {
                for (int i = pos; i < limit; i++) {
                    int maskKeyIndex = maskKeyCursor % size;
                    data[i] = (byte) (data[i] ^ maskKey[maskKeyIndex]);
                    maskKeyCursor = maskKeyIndex + 1;
                }
            }
        } while (buffer.b() != -1);
    }

    /**
     * Throws IllegalArgumentException carrying the message from validationError.
     */
    public final void checkCloseCode(int code) {
        String reason = validationError(code);
        if (reason != null) {
            throw new IllegalArgumentException(reason.toString());
        }
    }
}
