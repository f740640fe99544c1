package unnamed;

/** The chat history as the screens show it (see {@link MessageHistory}). */
public abstract class Chat {

    /** One shown message: its text, and whether the assistant (not the user) said it. */
    public static final class Message {
        public final String text;
        public final boolean flag;

        public Message(String text, boolean flag) {
            this.text = text;
            this.flag = flag;
        }
    }
}
