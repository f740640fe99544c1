/*
 * Sends a chat request when invoked: accept casts its arguments to ChatClient and ChatApiWrapper,
 * then hands a ChatResultCallback and the options, passed through Checks.checkNotNull, to the
 * client's ChatService.
 */
package unnamed;

public final class ChatRequestConsumer implements RemoteCallConsumer {
    public final ChatRequest request;
    public final ChatOptions options;

    public ChatRequestConsumer(ChatRequest request, ChatOptions options) {
        this.request = request;
        this.options = options;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        ChatRequest chatRequest = this.request;
        ServiceClient client = (ChatClient) obj;
        ChatApiWrapper chatApiWrapper = (ChatApiWrapper) obj2;
        ((ChatService) client.getService()).sendRequest(new ChatResultCallback(chatRequest, chatApiWrapper),
                (ChatOptions) Checks.checkNotNull(this.options));
    }
}
