/*
 * Client call that hands the stored ItemListResult to the client's remote service and then
 * completes the task with a null result.
 */
package unnamed;

public final class CallbackConsumer implements ClientCall {
    public final ItemListResult result;

    public CallbackConsumer(ItemListResult itemListResult) {
        this.result = itemListResult;
    }

    @Override
    public final void accept(Object client, Object completion) {
        // Both arguments are cast without checks, so the caller must pass a RemoteClient that is a
        // ServiceClient, and a TaskCompletionHelper.
        RemoteClient remoteClient = (RemoteClient) client;
        TaskCompletionHelper completionHelper = (TaskCompletionHelper) completion;
        ApiDescriptor.ClientKey clientKey = RemoteApi.CLIENT_KEY;
        ((RemoteService) ((ServiceClient) remoteClient).getService()).submit(this.result);
        // Runs only after submit returns, so an exception from submit leaves the task uncompleted
        // here.
        completionHelper.setResult(null);
    }
}
