/*
 * Builder binding that starts from the default SecondaryLiteMessage instance.
 */
package unnamed;

public final class SecondaryLiteBuilder
        extends AbstractBinding
        implements MessageLiteOrBuilder {
    public SecondaryLiteBuilder(LiteRegistry registry) {
        super(SecondaryLiteMessage.getDefaultInstance());
    }
}
