/*
 * Diary entry for a user, scope and platform session. It holds a timestamp and a separate day
 * string, summary text and a tag, an optional from/to pair of dialogue ids, a creation time, an
 * optional vector id and a delete flag.
 */
package com.cyrato.gameskill.data.local.memory.vo;

public class PlatformDiaryMemoryVO {

    private long id;

    private String userId;

    private String scopeId;

    private String platformSessionId;

    /**
     * timestamp and day are stored separately, so setting one neither derives nor updates the
     * other.
     */
    private long timestamp;

    private String day;

    private String summary;

    private String textTag;

    /**
     * Nullable Long bounds whose type matches the long id of PlatformDialogueMemoryVO. Either may
     * be null, and nothing checks that the from value is not greater than the to value.
     */
    private Long dialogueIdFrom;

    private Long dialogueIdTo;

    /**
     * A separate primitive long from timestamp that reads 0 until set.
     */
    private long createdAt;

    /**
     * Long wrapper, so it can be null, unlike the primitive id.
     */
    private Long vectorId;

    /**
     * Int flag, 0 on a new instance.
     */
    private int isDelete;

    public long getCreatedAt() {
        return createdAt;
    }

    public String getDay() {
        return day;
    }

    public Long getDialogueIdFrom() {
        return dialogueIdFrom;
    }

    public Long getDialogueIdTo() {
        return dialogueIdTo;
    }

    public long getId() {
        return id;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public String getPlatformSessionId() {
        return platformSessionId;
    }

    public String getScopeId() {
        return scopeId;
    }

    public String getSummary() {
        return summary;
    }

    public String getTextTag() {
        return textTag;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public Long getVectorId() {
        return vectorId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setDialogueIdFrom(Long dialogueIdFrom) {
        this.dialogueIdFrom = dialogueIdFrom;
    }

    public void setDialogueIdTo(Long dialogueIdTo) {
        this.dialogueIdTo = dialogueIdTo;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public void setPlatformSessionId(String platformSessionId) {
        this.platformSessionId = platformSessionId;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTextTag(String textTag) {
        this.textTag = textTag;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVectorId(Long vectorId) {
        this.vectorId = vectorId;
    }
}
