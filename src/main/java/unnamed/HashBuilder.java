/*
 * Builds a combined hash from a sequence of values with chained calls, each step multiplying the
 * running value by 31 and adding the next value's code.
 */
package unnamed;

public class HashBuilder {
    /**
     * Starts at 1 and is public. Example: addBoolean(true) then addObject(null) gives
     * (1*31+1)*31+0 = 992; int overflow wraps silently.
     */
    public int hash = 1;

    public HashBuilder addObject(Object object) {
        int code;
        int prime = hash * 31;
        // Null contributes 0, the same as an object whose hashCode is 0.
        if (object == null) {
            code = 0;
        } else {
            code = object.hashCode();
        }
        hash = prime + code;
        return this;
    }

    public final HashBuilder addBoolean(boolean bool) {
        int prime = hash * 31;
        int code;
        if (bool) {
            code = 1;
        } else {
            code = 0;
        }
        hash = prime + code;
        return this;
    }

    public int getHash() {
        return hash;
    }
}
