/*
 * One dialogue row: user, scope and platform session ids, a sequence number, role and content
 * strings, an intent label, a creation time, a delete flag and a row id.
 */
package com.cyrato.gameskill.data.local.memory.vo;

public class PlatformDialogueMemoryVO {

    private long id;

    private String userId;

    private String scopeId;

    private String platformSessionId;

    /**
     * Primitive int that starts at 0. Nothing here assigns it or checks it against other rows.
     */
    private int seq;

    /**
     * role and intent are free strings with no enforced set of values.
     */
    private String role;

    private String content;

    private String intent;

    /**
     * Primitive long that stays 0 until setCreatedAt is called.
     */
    private long createdAt;

    /**
     * Stored as an int rather than a boolean, and 0 on a fresh instance.
     */
    private int isDelete;

    public String getContent() {
        return content;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getId() {
        return id;
    }

    public String getIntent() {
        return intent;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public String getPlatformSessionId() {
        return platformSessionId;
    }

    public String getRole() {
        return role;
    }

    public String getScopeId() {
        return scopeId;
    }

    public int getSeq() {
        return seq;
    }

    public String getUserId() {
        return userId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public void setPlatformSessionId(String platformSessionId) {
        this.platformSessionId = platformSessionId;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
