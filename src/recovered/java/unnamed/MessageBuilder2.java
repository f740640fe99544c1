/*
 * Builder whose construction starts from OptionsMessage's default instance.
 */
package unnamed;

public final class MessageBuilder2 extends AbstractBinding implements MessageLiteOrBuilder {
    public MessageBuilder2(BuilderMarker marker) {
        super(OptionsMessage.getDefaultInstance());
    }
}
