/*
 * Message view that gives its parser, its serialized size and an initialized check.
 */
package unnamed;

public interface MessageProvider {
    MessageParser getParser();

    int getSerializedSize();

    boolean isInitialized();
}
