/*
 * Binding over ConfigMessage5's default instance, passed to AbstractBinding at construction.
 */
package unnamed;

public final class ResponseMessage2 extends AbstractBinding implements MessageLiteOrBuilder {
    public ResponseMessage2(ResponseMessageMarker message) {
        super(ConfigMessage5.getDefaultInstance());
    }
}
