/*
 * Starts its BaseOptions state from ChannelTaskMessage's default instance.
 */
package unnamed;

public final class ChannelTask extends BaseOptions implements BaseOptionsOrBuilder {

    public ChannelTask(ChannelTaskAccess access) {
        super(ChannelTaskMessage.getDefaultInstance());
    }
}
