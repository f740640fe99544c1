/*
 * Holds an owning TaskContext plus two parallel arrays, one of ReplyHandler entries and one of
 * Object slots, both sized by the constructor argument.
 */
package unnamed;

public final class FrameSlots {

    public final TaskContext owner;
    public final ReplyHandler[] entries;
    public final Object[] slots;

    public final void dispose(TaskContext context) {
        ReplyHandler[] handlers = entries;
        int last = handlers.length - 1;
        // With size 0, last is -1 and dispose does nothing.
        if (last >= 0) {
            ReplyHandler handler = handlers[last];
            // Any entry slot present ends in a NullPointerException
            throw null;
        }
    }

    public FrameSlots(TaskContext owner, int size) {
        this.owner = owner;
        slots = new Object[size];
        entries = new ReplyHandler[size];
    }
}
