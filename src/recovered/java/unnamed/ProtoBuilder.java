/*
 * Binds AbstractBinding to the default ProtoMessageTemplate instance.
 */
package unnamed;

public final class ProtoBuilder extends AbstractBinding implements ProtoBuilderOrBuilder {
    public ProtoBuilder(AbstractRecordBuilder abstractRecordBuilder) {
        super(ProtoMessageTemplate.getDefaultInstance());
    }
}
