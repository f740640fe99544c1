/*
 * Outbox entry holding user and record ids, a payload kept as a raw JSON string, a client request
 * id, a state string and a retry counter. All of these are stored exactly as the setters receive
 * them.
 */
package com.cyrato.gameskill.data.local.memory.vo;

public class MemorySyncOutboxVO {

    private long id;

    private String userId;

    private String recordId;

    /**
     * Kept as text only. This class never parses the payload or checks that it is valid JSON.
     */
    private String payloadJson;

    private String clientRequestId;

    /**
     * Free-form string; no set of allowed states is enforced here.
     */
    private String state;

    /**
     * Primitive int that starts at 0. setRetryCount replaces the value rather than adding to it,
     * so counting up is done by whoever calls it.
     */
    private int retryCount;

    public String getClientRequestId() {
        return clientRequestId;
    }

    public long getId() {
        return id;
    }

    public String getPayloadJson() {
        return payloadJson;
    }

    public String getRecordId() {
        return recordId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getState() {
        return state;
    }

    public String getUserId() {
        return userId;
    }

    public void setClientRequestId(String clientRequestId) {
        this.clientRequestId = clientRequestId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPayloadJson(String payloadJson) {
        this.payloadJson = payloadJson;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
