/*
 * Binding initialized through its superclass with the LogEventMessageDefault default instance.
 */
package unnamed;

public final class LogEventMessage extends AbstractBinding implements MessageLiteOrBuilder {
    public LogEventMessage(final LogEventMessageBuilder builder) {
        super(LogEventMessageDefault.getDefaultInstance());
    }
}
