package unnamed;

import java.io.Serializable;

/** Holds a fixed int value. */
public abstract class IntValueHolder implements IntValueSource, Serializable {
    /**
     * The contained value.
     */
    public final int value;

    /**
     * @param value   the value to hold
     */
    public IntValueHolder(int value) {
        this.value = value;
    }

    @Override
    public int getValue() { return this.value; }

    @Override
    public String toString() {
        return ReflectionUtil.describe(this);
    }
}
