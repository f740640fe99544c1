/*
 * Builder binding that starts from the default PrimaryLiteMessage instance.
 */
package unnamed;

public final class PrimaryLiteBuilder
        extends AbstractBinding
        implements MessageLiteOrBuilder {
    public PrimaryLiteBuilder(Registry registry) {
        super(PrimaryLiteMessage.getDefaultInstance());
    }
}
