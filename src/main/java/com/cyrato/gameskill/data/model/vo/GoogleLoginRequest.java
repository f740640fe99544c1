/*
 * Two-field request carrying a request id and an id token. It can be built with both values at
 * once, or empty and then filled through its setters.
 */
package com.cyrato.gameskill.data.model.vo;

public class GoogleLoginRequest {
    private String requestId;
    private String idToken;

    public GoogleLoginRequest(String requestId, String idToken) {
        this.requestId = requestId;
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public GoogleLoginRequest() {
    }
}
