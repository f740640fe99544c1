/*
 * An AbstractBinding built on rank's default message instance.
 */
package unnamed;

public final class RankMessage extends AbstractBinding implements MessageLiteOrBuilder {
    public RankMessage(RankMessageMarker marker) {
        super(rank.getDefaultInstance());
    }
}
