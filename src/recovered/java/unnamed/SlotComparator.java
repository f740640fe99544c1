/*
 * A ByteSource subclass whose implementations decide compareSlot for two slot indices of another
 * input.
 */
package unnamed;

public abstract class SlotComparator extends ByteSource {
    public abstract boolean compareSlot(ByteSource input, int slot1, int slot2);
}
