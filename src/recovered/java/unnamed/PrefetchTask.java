/*
 * Passes PrefetchMessage's default instance to the AbstractBinding constructor and stores nothing
 * else.
 */
package unnamed;

public final class PrefetchTask extends AbstractBinding implements MessageLiteOrBuilder {
    public PrefetchTask(PrefetchTaskToken token) {
        super(PrefetchMessage.getDefaultInstance());
    }
}
