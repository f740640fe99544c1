/*
 * Holds requirement flags, a kb1 network type, two content-trigger delays and a set of
 * ContentUriTrigger entries, all final and compared by value. The convenience constructors funnel
 * into the eight-argument primary one, and an int bitmask decides which supplied arguments are
 * swapped for defaults. Builder collects values in mutable public fields, and build() passes them
 * to the primary constructor. ContentUriTrigger pairs a Uri with a descendants flag.
 */
package unnamed;

import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Constraints {
    public static final Companion COMPANION = new Companion((ew) null);
    /**
     * Mask 15 sets bits 1, 2, 4 and 8, so the null network type becomes kb1.NOT_REQUIRED and all
     * three flags become false. The four- and five-argument constructors then add device idle
     * false and mask 192, which gives update delay -1, max delay -1 and triggers from d92.d().
     */
    public static final Constraints DEFAULT_CONSTRAINTS = new Constraints((kb1) null, false, false, false, 15, (ew) null);
    /**
     * The Builder and the masked constructors use -1 for a delay that was never given.
     */
    public final long contentTriggerMaxDelayMillis;
    public final long contentTriggerUpdateDelayMillis;
    public final Set<ContentUriTrigger> contentUriTriggers;
    public final kb1 requiredNetworkType;
    public final boolean requiresBatteryNotLow;
    public final boolean requiresCharging;
    public final boolean requiresDeviceIdle;
    public final boolean requiresStorageNotLow;

    /**
     * getClass() throws NullPointerException when networkType or contentUriTriggers is null, so a
     * constructed instance holds neither as null.
     */
    public Constraints(kb1 networkType, boolean requiresCharging, boolean requiresDeviceIdle, boolean requiresBatteryNotLow, boolean requiresStorageNotLow, long contentTriggerUpdateDelayMillis, long contentTriggerMaxDelayMillis, Set contentUriTriggers) {
        networkType.getClass();
        contentUriTriggers.getClass();
        this.requiredNetworkType = networkType;
        this.requiresCharging = requiresCharging;
        this.requiresDeviceIdle = requiresDeviceIdle;
        this.requiresBatteryNotLow = requiresBatteryNotLow;
        this.requiresStorageNotLow = requiresStorageNotLow;
        this.contentTriggerUpdateDelayMillis = contentTriggerUpdateDelayMillis;
        this.contentTriggerMaxDelayMillis = contentTriggerMaxDelayMillis;
        this.contentUriTriggers = contentUriTriggers;
    }

    /**
     * Copies every field; the trigger set reference is shared with other, not duplicated.
     */
    public Constraints(Constraints other) {
        other.getClass();
        this.requiresCharging = other.requiresCharging;
        this.requiresDeviceIdle = other.requiresDeviceIdle;
        this.requiredNetworkType = other.requiredNetworkType;
        this.requiresBatteryNotLow = other.requiresBatteryNotLow;
        this.requiresStorageNotLow = other.requiresStorageNotLow;
        this.contentUriTriggers = other.contentUriTriggers;
        this.contentTriggerUpdateDelayMillis = other.contentTriggerUpdateDelayMillis;
        this.contentTriggerMaxDelayMillis = other.contentTriggerMaxDelayMillis;
    }

    /**
     * Bits of defaults pick which arguments are replaced: 1 sets network type to NOT_REQUIRED,
     * while 2, 4 and 8 set charging, battery and storage to false; marker is ignored. Unlike the
     * ten-argument form, bit 4 here means battery, not device idle. For example, defaults 6 keeps
     * network type and storage but forces charging and battery to false.
     */
    public Constraints(kb1 networkType, boolean requiresCharging, boolean requiresBatteryNotLow, boolean requiresStorageNotLow, int defaults, ew marker) {
        this((defaults & 1) != 0 ? kb1.NOT_REQUIRED : networkType, (defaults & 2) != 0 ? false : requiresCharging, (defaults & 4) != 0 ? false : requiresBatteryNotLow, (defaults & 8) != 0 ? false : requiresStorageNotLow);
    }

    /**
     * Bits 1 to 16 reset network type and the four flags, 32 and 64 set the update and max delays
     * to -1, and 128 replaces the trigger set with d92.d(). For example, mask 192 is 64 plus 128,
     * so only max delay and triggers are replaced.
     */
    public Constraints(kb1 networkType, boolean requiresCharging, boolean requiresDeviceIdle, boolean requiresBatteryNotLow, boolean requiresStorageNotLow, long contentTriggerUpdateDelayMillis, long contentTriggerMaxDelayMillis, Set contentUriTriggers, int defaults, ew marker) {
        this((defaults & 1) != 0 ? kb1.NOT_REQUIRED : networkType, (defaults & 2) != 0 ? false : requiresCharging, (defaults & 4) != 0 ? false : requiresDeviceIdle, (defaults & 8) != 0 ? false : requiresBatteryNotLow, (defaults & 16) != 0 ? false : requiresStorageNotLow, (defaults & 32) != 0 ? -1 : contentTriggerUpdateDelayMillis, (defaults & 64) != 0 ? -1 : contentTriggerMaxDelayMillis, (defaults & 128) != 0 ? d92.d() : contentUriTriggers);
    }

    public final long getContentTriggerMaxDelayMillis() {
        return this.contentTriggerMaxDelayMillis;
    }

    public final long getContentTriggerUpdateDelayMillis() {
        return this.contentTriggerUpdateDelayMillis;
    }

    public final Set<ContentUriTrigger> getContentUriTriggers() {
        return this.contentUriTriggers;
    }

    public final kb1 getRequiredNetworkType() {
        return this.requiredNetworkType;
    }

    public final boolean hasContentUriTriggers() {
        return !this.contentUriTriggers.isEmpty();
    }

    /**
     * Requires the exact Constraints class through mr0.a rather than instanceof. It checks the
     * primitive fields first, then the network type by reference, and finally the trigger sets
     * through mr0.a.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && mr0.a(Constraints.class, obj.getClass())) {
            Constraints constraints = (Constraints) obj;
            if (this.requiresCharging != constraints.requiresCharging) {
                return false;
            }
            if (this.requiresDeviceIdle != constraints.requiresDeviceIdle) {
                return false;
            }
            if (this.requiresBatteryNotLow != constraints.requiresBatteryNotLow) {
                return false;
            }
            if (this.requiresStorageNotLow != constraints.requiresStorageNotLow) {
                return false;
            }
            if (this.contentTriggerUpdateDelayMillis != constraints.contentTriggerUpdateDelayMillis) {
                return false;
            }
            if (this.contentTriggerMaxDelayMillis != constraints.contentTriggerMaxDelayMillis) {
                return false;
            }
            if (this.requiredNetworkType != constraints.requiredNetworkType) {
                return false;
            }
            return mr0.a(this.contentUriTriggers, constraints.contentUriTriggers);
        }
        return false;
    }

    public final boolean getRequiresBatteryNotLow() {
        return this.requiresBatteryNotLow;
    }

    public final boolean getRequiresCharging() {
        return this.requiresCharging;
    }

    public final boolean getRequiresDeviceIdle() {
        return this.requiresDeviceIdle;
    }

    /**
     * Chains every field that equals compares, using multiplier 31. Each long delay is folded to
     * an int as the XOR of its high and low halves, so -1 (all bits set) folds to 0.
     */
    @Override
    public int hashCode() {
        int hashCode = ((((((((this.requiredNetworkType.hashCode() * 31) + (this.requiresCharging ? 1 : 0)) * 31) + (this.requiresDeviceIdle ? 1 : 0)) * 31) + (this.requiresBatteryNotLow ? 1 : 0)) * 31) + (this.requiresStorageNotLow ? 1 : 0)) * 31;
        long updateDelay = this.contentTriggerUpdateDelayMillis;
        long maxDelay = this.contentTriggerMaxDelayMillis;
        return ((((hashCode + ((int) (updateDelay ^ (updateDelay >>> 32)))) * 31) + ((int) (maxDelay ^ (maxDelay >>> 32)))) * 31) + this.contentUriTriggers.hashCode();
    }

    public final boolean getRequiresStorageNotLow() {
        return this.requiresStorageNotLow;
    }

    @Override
    public String toString() {
        return "Constraints{requiredNetworkType=" + this.requiredNetworkType + ", requiresCharging=" + this.requiresCharging + ", requiresDeviceIdle=" + this.requiresDeviceIdle + ", requiresBatteryNotLow=" + this.requiresBatteryNotLow + ", requiresStorageNotLow=" + this.requiresStorageNotLow + ", contentTriggerUpdateDelayMillis=" + this.contentTriggerUpdateDelayMillis + ", contentTriggerMaxDelayMillis=" + this.contentTriggerMaxDelayMillis + ", contentUriTriggers=" + this.contentUriTriggers + ", }";
    }

    /**
     * Leaves device idle false.
     */
    public Constraints(kb1 networkType, boolean requiresCharging, boolean requiresBatteryNotLow, boolean requiresStorageNotLow) {
        this(networkType, requiresCharging, false, requiresBatteryNotLow, requiresStorageNotLow);
    }

    /**
     * Passes max delay 0 and a null trigger set, but mask 192 turns those two into -1 and d92.d();
     * update delay stays -1 because bit 32 is clear.
     */
    public Constraints(kb1 networkType, boolean requiresCharging, boolean requiresDeviceIdle, boolean requiresBatteryNotLow, boolean requiresStorageNotLow) {
        this(networkType, requiresCharging, requiresDeviceIdle, requiresBatteryNotLow, requiresStorageNotLow, -1, 0, (Set) null, 192, (ew) null);
    }

    /**
     * Only network type and battery have fluent setters; the other public fields are assigned
     * directly. Network type, flags and delays start at the same values as DEFAULT_CONSTRAINTS.
     */
    public static final class Builder {
        public boolean requiresCharging;
        public boolean requiresDeviceIdle;
        public boolean requiresBatteryNotLow;
        public boolean requiresStorageNotLow;
        public kb1 requiredNetworkType = kb1.NOT_REQUIRED;
        public long contentTriggerUpdateDelayMillis = -1L;
        public long contentTriggerMaxDelayMillis = -1L;
        public Set contentUriTriggers = new LinkedHashSet<>();

        /**
         * Can be called repeatedly; each call builds a new Constraints from the fields' current
         * values.
         */
        public final Constraints build() {
            Set triggers = el.U(this.contentUriTriggers);
            return new Constraints(this.requiredNetworkType, this.requiresCharging, this.requiresDeviceIdle, this.requiresBatteryNotLow, this.requiresStorageNotLow, this.contentTriggerUpdateDelayMillis, this.contentTriggerMaxDelayMillis, triggers);
        }

        /**
         * A null network type fails here rather than later inside build().
         */
        public final Builder setRequiredNetworkType(kb1 networkType) {
            networkType.getClass();
            this.requiredNetworkType = networkType;
            return this;
        }

        public final Builder setRequiresBatteryNotLow(boolean requiresBatteryNotLow) {
            this.requiresBatteryNotLow = requiresBatteryNotLow;
            return this;
        }
    }

    public static final class Companion {
        /**
         * The ew argument is ignored; it only selects this overload.
         */
        public Companion(ew marker) {
            this();
        }

        public Companion() {}
    }

    /**
     * uri must be non-null, which the constructor checks.
     */
    public static final class ContentUriTrigger {
        public final Uri uri;
        public final boolean triggerForDescendants;

        public ContentUriTrigger(Uri uri, boolean triggerForDescendants) {
            uri.getClass();
            this.uri = uri;
            this.triggerForDescendants = triggerForDescendants;
        }

        public final Uri getUri() {
            return this.uri;
        }

        public final boolean isTriggerForDescendants() {
            return this.triggerForDescendants;
        }

        /**
         * Requires an exact class match through mr0.a, then compares uri through mr0.a and the
         * flag by value.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            Class cls = null;
            if (obj != null) {
                cls = obj.getClass();
            }
            if (!mr0.a(ContentUriTrigger.class, cls)) {
                return false;
            }
            obj.getClass();
            ContentUriTrigger contentUriTrigger = (ContentUriTrigger) obj;
            if (!mr0.a(this.uri, contentUriTrigger.uri)) {
                return false;
            }
            return this.triggerForDescendants == contentUriTrigger.triggerForDescendants;
        }

        /**
         * Boolean.hashCode gives 1231 for true and 1237 for false, so two triggers on the same Uri
         * that differ only in the flag hash differently.
         */
        @Override
        public int hashCode() {
            return (this.uri.hashCode() * 31) + Boolean.hashCode(this.triggerForDescendants);
        }
    }

}
