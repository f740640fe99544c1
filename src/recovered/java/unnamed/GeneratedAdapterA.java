/*
 * Binding that hands ConfigMessage3's default instance to AbstractBinding.
 */
package unnamed;

public final class GeneratedAdapterA extends AbstractBinding implements MessageLiteOrBuilder {
    public GeneratedAdapterA(GeneratedSourceA schema) {
        super(ConfigMessage3.getDefaultInstance());
    }

}
