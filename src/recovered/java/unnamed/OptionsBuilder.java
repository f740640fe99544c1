/*
 * Collects optional settings through chained setters, and build passes the builder itself and null
 * to the Options constructor. The static getters expose the fields, and any setting never set
 * stays null.
 */
package unnamed;

public final class OptionsBuilder {
    public Long seed;
    public Transform transform;
    public Sink sink;
    public Integer width;
    public Integer height;
    public Integer depth;
    public Integer stride;

    public final Options build() {
        return new Options(this, null);
    }

    /**
     * Masking with 0x7FFFFFFF clears the sign bit, so -1 gives 2147483647 and -5 gives 2147483643.
     * A null argument fails on unboxing with NullPointerException. The height, stride and depth
     * setters behave the same way.
     */
    public final OptionsBuilder setWidth(Integer width) {
        this.width = width & 0x7FFFFFFF;
        return this;
    }

    public final OptionsBuilder setHeight(Integer height) {
        this.height = height & 0x7FFFFFFF;
        return this;
    }

    public final OptionsBuilder setStride(Integer stride) {
        this.stride = stride & 0x7FFFFFFF;
        return this;
    }

    public final OptionsBuilder setDepth(Integer depth) {
        this.depth = depth & 0x7FFFFFFF;
        return this;
    }

    /**
     * The same masking at 64 bits: -1L gives Long.MAX_VALUE.
     */
    public final OptionsBuilder setSeed(Long seed) {
        this.seed = seed & 0x7FFFFFFFFFFFFFFFL;
        return this;
    }

    public final OptionsBuilder setTransform(Transform transform) {
        this.transform = transform;
        return this;
    }

    public final OptionsBuilder setSink(Sink sink) {
        this.sink = sink;
        return this;
    }

    public static Integer getStride(OptionsBuilder $this) {
        return $this.stride;
    }

    public static Integer getDepth(OptionsBuilder $this) {
        return $this.depth;
    }

    public static Long getSeed(OptionsBuilder $this) {
        return $this.seed;
    }

    public static Sink getSink(OptionsBuilder $this) {
        return $this.sink;
    }

    public static Transform getTransform(OptionsBuilder $this) {
        return $this.transform;
    }

    public static Integer getWidth(OptionsBuilder $this) {
        return $this.width;
    }

    public static Integer getHeight(OptionsBuilder $this) {
        return $this.height;
    }

    public OptionsBuilder() {
    }
}
