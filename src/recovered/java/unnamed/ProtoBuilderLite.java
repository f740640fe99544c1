/*
 * Binds AbstractBinding to the default ProtoLiteTemplate instance, paralleling ProtoBuilder for
 * lite records.
 */
package unnamed;

public final class ProtoBuilderLite extends AbstractBinding implements ProtoBuilderOrBuilder {
    public ProtoBuilderLite(AbstractLiteRecordBuilder abstractLiteRecordBuilder) {
        super(ProtoLiteTemplate.getDefaultInstance());
    }
}
