/*
 * Writes an ErrorCodeHolder's error code as the single field of its encoding. It uses a descriptor
 * named "errorCode" with tag 1, built once in the static initializer.
 */
package unnamed;

import java.io.IOException;

public final class ErrorCodeEncoder2
    implements BirthEventListener {
    public static final ErrorCodeEncoder2 INSTANCE;
    public static final sa0 ERROR_CODE_DESCRIPTOR;

    static {
        INSTANCE = new ErrorCodeEncoder2();

        sa0.b errorCodeDescriptorBuilder = sa0.a("errorCode");
        EncoderBuilder errorCodeAnnotationBuilder = new EncoderBuilder();
        errorCodeAnnotationBuilder.setTag(1);
        ERROR_CODE_DESCRIPTOR = errorCodeDescriptorBuilder.b(errorCodeAnnotationBuilder.build()).a();
    }

    @Override
    public final void encode(Object o, Object o2)
        throws IOException {
        // Both casts throw ClassCastException if the encoder is handed other types.
        ErrorCodeHolder v = (ErrorCodeHolder) o;
        bd1 context = (bd1) o2;
        context.a(ERROR_CODE_DESCRIPTOR, v.getErrorCode());
    }
}
