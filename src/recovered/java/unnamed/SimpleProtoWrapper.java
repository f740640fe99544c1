/*
 * Constructs a zf4 seeded with DefaultProto's shared default instance.
 */
package unnamed;

public final class SimpleProtoWrapper extends zf4 implements uh4
{
    public SimpleProtoWrapper(final ProtoOptions protoOptions) {
        super(DefaultProto.getDefaultInstance());
    }
}
