/*
 * An AbstractBinding built on MatchPayload's default message instance.
 */
package unnamed;

public final class MatchMessage extends AbstractBinding implements MessageLiteOrBuilder {
    public MatchMessage(MatchMessageMarker marker) {
        super(MatchPayload.getDefaultInstance());
    }
}
