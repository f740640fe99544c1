/*
 * Challenge made of a request id, a nonce and an expiry. isUsableAt decides whether all three are
 * present and the expiry is still ahead of a given time.
 */
package com.cyrato.gameskill.data.model.vo;

public class GoogleChallenge {
    private String requestId;
    private String nonce;
    private Long expiresAt;

    public Long getExpiresAt() {
        return expiresAt;
    }

    public String getNonce() {
        return nonce;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Needs non-blank requestId and nonce, and expiresAt strictly after time. For example,
     * expiresAt 100 with time 100 fails, while time 99 passes. The caller must pass time in the
     * same unit as expiresAt.
     */
    public boolean isUsableAt(long time) {
        return requestId != null
                && !requestId.trim().isEmpty()
                && nonce != null
                && !nonce.trim().isEmpty()
                && expiresAt != null
                && expiresAt > time;
    }

    public void setExpiresAt(Long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
