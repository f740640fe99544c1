/*
 * Message builder seeded through its superclass constructor with the ConsentMessageDefault default
 * instance.
 */
package unnamed;

public final class ConsentMessage extends GeneratedMessageBuilder implements MessageLiteOrBuilder {
    public ConsentMessage(final ConsentMessageBuilder builder) {
        super(ConsentMessageDefault.getDefaultInstance());
    }
}
