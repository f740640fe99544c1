/*
 * Holds one immutable record of a typed, labelled, keyed item with a weight, ratio, timestamp and
 * four flags. The five-argument constructor derives every flag from the type string, so callers
 * that pass only type, label, key, weight and timestamp get flags that agree with isShortContext
 * and the "core" and "pref" literals.
 */
package unnamed;

public final class MemoryEvidence {
    public final String type;
    public final String label;
    public final String key;
    public final double weight;
    public final double ratio;
    public final long timestamp;
    public final boolean contextual;
    public final boolean core;
    public final boolean pref;
    public final boolean shortLived;

    public MemoryEvidence(String type, String label, String key, double weight, double ratio, long timestamp, boolean contextual, boolean core, boolean pref, boolean shortLived) {
        this.type = type;
        this.label = label;
        this.key = key;
        this.weight = weight;
        this.ratio = ratio;
        this.timestamp = timestamp;
        this.contextual = contextual;
        this.core = core;
        this.pref = pref;
        this.shortLived = shortLived;
    }

    public MemoryEvidence(String type, String label, String key, double weight, long timestamp) {
        // Ratio defaults to 0.0, and contextual and shortLived always come out equal. For example,
        // type "game_context" gives both true with core and pref false, while a null or unlisted
        // type gives all four false.
        this(type, label, key, weight, 0.0d, timestamp, isShortContext(type), "core".equals(type), "pref".equals(type), isShortContext(type));
    }

    /**
     * The literal is the receiver of equals, so a null type returns false rather than throwing.
     */
    public static boolean isShortContext(String type) {
        return "short_snapshot".equals(type) || "short_context".equals(type) || "game_context".equals(type);
    }

    public String getType() {
        return this.type;
    }

    public String getLabel() {
        return this.label;
    }

    public String getKey() {
        return this.key;
    }

    public double getWeight() {
        return this.weight;
    }

    public double getRatio() {
        return this.ratio;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isContextual() {
        return this.contextual;
    }

    public boolean isPref() {
        return this.pref;
    }

    public boolean isShortLived() {
        return this.shortLived;
    }
}
