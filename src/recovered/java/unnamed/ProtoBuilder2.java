/*
 * Builder whose starting message is the shared default instance of StoredMessage.
 */
package unnamed;

public final class ProtoBuilder2 extends AbstractBinding implements MessageLiteOrBuilder {
	public ProtoBuilder2(BuilderMarker marker) {
		super(StoredMessage.getDefaultInstance());
	}
}
