/*
 * Holds one shared encoder instance and two field descriptors, detectorOptions with tag 1 and
 * errorCode with tag 2. Each descriptor is built once in the static initializer from a name plus a
 * tag annotation made by a FieldTagBuilder.
 */
package unnamed;

public final class DetectorErrorEncoder implements BirthEventListener {
    public static final DetectorErrorEncoder INSTANCE = new DetectorErrorEncoder();
    public static final sa0 DETECTOR_OPTIONS_DESCRIPTOR;
    public static final sa0 ERROR_CODE_DESCRIPTOR;

    static {
        FieldTagBuilder detectorOptionsTag = new FieldTagBuilder();
        detectorOptionsTag.setTag(1);
        DETECTOR_OPTIONS_DESCRIPTOR = sa0.of("detectorOptions").withAnnotation(detectorOptionsTag.build()).build();
        FieldTagBuilder errorCodeTag = new FieldTagBuilder();
        errorCodeTag.setTag(2);
        ERROR_CODE_DESCRIPTOR = sa0.of("errorCode").withAnnotation(errorCodeTag.build()).build();
    }

    @Override
    public final void encode(Object value, Object encoderContext) {
        Preconditions2.checkNotNull(value);
        bd1 context = (bd1) encoderContext;
        throw null;
    }
}
