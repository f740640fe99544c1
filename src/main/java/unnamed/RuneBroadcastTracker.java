package unnamed;

/**
 * Tokens for the S18 rune broadcast. Each decision takes a token; callbacks of older tokens are
 * ignored. An undelivered broadcast may be retried under the same token at most 3 times, each 8000
 * ms after the failure; while a retry waits, no new token is handed out.
 */
public final class RuneBroadcastTracker {
    private static final long RETRY_DELAY_MS = 8000L;
    private static final int MAX_RETRIES = 3;

    private long nextToken;
    private long currentToken;
    private boolean delivered;
    private int retries;
    private long retryToken;
    private long retryAtMs;

    /** 0 while a retry is waiting; the waiting token once it is due; otherwise a new token. */
    public synchronized long acquireToken(long nowMs) {
        if (retryToken != 0L) {
            if (nowMs < retryAtMs) {
                return 0L;
            }
            long token = retryToken;
            retryToken = 0L;
            return token;
        }
        currentToken = ++nextToken;
        delivered = false;
        retries = 0;
        return currentToken;
    }

    /** False when the token is stale, already delivered, or out of retries. */
    public synchronized boolean scheduleRetry(long token, long nowMs) {
        if (token != currentToken || delivered || retries >= MAX_RETRIES) {
            return false;
        }
        retries++;
        retryToken = token;
        retryAtMs = nowMs + RETRY_DELAY_MS;
        return true;
    }

    /** True only for the first delivery of the current token. */
    public synchronized boolean markDelivered(long token) {
        if (token != currentToken || delivered) {
            return false;
        }
        delivered = true;
        retryToken = 0L;
        return true;
    }

    public synchronized boolean isCurrent(long token) {
        return token == currentToken;
    }
}
