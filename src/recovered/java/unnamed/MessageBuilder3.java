/*
 * Builder whose constructor ignores its argument and starts from the shared default instance.
 */
package unnamed;

public final class MessageBuilder3 extends BaseOptions implements MessageLiteOrBuilder {
    public MessageBuilder3(BuilderParams builderParams) {
        super(DefaultInstances.getDefaultInstance());
    }
}
