/*
 * Holds a text memory for a user and scope, together with its source session id, a weight, an
 * optional expiry time, creation and update times, a delete flag and an optional vector id.
 */
package com.cyrato.gameskill.data.local.memory.vo;

public class PlatformCoreMemoryVO {

    private long id;

    private String userId;

    /**
     * Free string; no format is checked.
     */
    private String scopeId;

    private String text;

    private String sourceSessionId;

    /**
     * The field initializer gives every new instance a weight of 1f. An object built without a
     * setWeight call therefore carries 1.0 rather than 0.
     */
    private float weight = 1f;

    /**
     * Long wrapper that stays null when no expiry is set. This class never compares it with the
     * current time.
     */
    private Long expireAt;

    private long createdAt;

    private long updatedAt;

    /**
     * Int flag starting at 0; changing it leaves every other field untouched.
     */
    private int isDelete;

    /**
     * Nullable Long, unlike the primitive id above, so it can stay null until setVectorId is
     * called.
     */
    private Long vectorId;

    public long getCreatedAt() {
        return createdAt;
    }

    public Long getExpireAt() {
        return expireAt;
    }

    public long getId() {
        return id;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public String getScopeId() {
        return scopeId;
    }

    public String getSourceSessionId() {
        return sourceSessionId;
    }

    public String getText() {
        return text;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getUserId() {
        return userId;
    }

    public Long getVectorId() {
        return vectorId;
    }

    public float getWeight() {
        return weight;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setExpireAt(Long expireAt) {
        this.expireAt = expireAt;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public void setSourceSessionId(String sourceSessionId) {
        this.sourceSessionId = sourceSessionId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVectorId(Long vectorId) {
        this.vectorId = vectorId;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
