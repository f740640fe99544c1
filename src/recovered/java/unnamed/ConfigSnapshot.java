/*
 * Abstract snapshot of named settings with a priority, a policy, a timeout and a retry delay, plus
 * a values map read through typed getters. The builder's put methods store numbers as decimal
 * strings, and getInt and getLong parse them back. newBuilder and toBuilder both start from new
 * ja.b() and give it its own fresh HashMap.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ConfigSnapshot {
    /**
     * Starting with an empty map lets the put methods work before anything else is set.
     */
    public static Builder newBuilder() {
        return new ja.b()
                .setValues(new HashMap());
    }

    public abstract String getName();

    public abstract Integer getPriority();

    public abstract d70 getPolicy();

    public abstract Map getValues();

    /**
     * A missing key yields an empty string rather than null.
     */
    public final String getString(String str) {
        String str2 = (String) getValues().get(str);
        return str2 == null ? "" : str2;
    }

    /**
     * Example: "42" gives 42 and a missing key gives 0. A value such as "4x" makes Integer.valueOf
     * throw NumberFormatException.
     */
    public final int getInt(String str) {
        String str2 = (String) getValues().get(str);
        if (str2 == null) {
            return 0;
        }

        return Integer.valueOf(str2).intValue();
    }

    public final long getLong(String str) {
        String str2 = (String) getValues().get(str);
        if (str2 == null) {
            return 0L;
        }

        return Long.valueOf(str2).longValue();
    }

    /**
     * This is a view over the live map: later changes to it show through, and writes through the
     * view throw UnsupportedOperationException.
     */
    public final Map asUnmodifiableMap() {
        return Collections.unmodifiableMap(getValues());
    }

    public abstract long getRetryDelay();

    public abstract long getTimeout();

    public Builder toBuilder() {
        return new ja.b()
                .setName(getName())
                .setPriority(getPriority())
                .setPolicy(getPolicy())
                .setTimeout(getTimeout())
                .setRetryDelay(getRetryDelay())
                .setValues(new HashMap(getValues()));
    }

    public abstract static class Builder {
        public abstract ConfigSnapshot build();

        public abstract Map getValues();

        /**
         * Example: putInt("n", 7) stores "7", which getInt("n") turns back into 7.
         */
        public final Builder putInt(String str, int i) {
            getValues().put(str, String.valueOf(i));
            return this;
        }

        public final Builder putLong(String str, long j) {
            getValues().put(str, String.valueOf(j));
            return this;
        }

        public final Builder putString(String str, String str2) {
            getValues().put(str, str2);
            return this;
        }

        public abstract Builder setName(String str);

        public abstract Builder setPolicy(d70 policy);

        public abstract Builder setPriority(Integer num);

        public abstract Builder setRetryDelay(long j);

        public abstract Builder setValues(Map map);

        public abstract Builder setTimeout(long j);
    }
}
