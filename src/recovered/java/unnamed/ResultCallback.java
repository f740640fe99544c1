package unnamed;

/**
 * Callback for handling results
 */
public interface ResultCallback {
    /**
     * Called when a result is received
     * @param result The result data
     */
    void onResult(CallbackResult result);
}
