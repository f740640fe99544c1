/*
 * A binding whose superclass is built from MessageDefaults.getDefaults(), whatever source is
 * given.
 */
package unnamed;

public final class GroupedMessageAdapter extends AbstractBinding implements MessageContract {
    public GroupedMessageAdapter(MessageSource source) {
        super(MessageDefaults.getDefaults());
    }
}
