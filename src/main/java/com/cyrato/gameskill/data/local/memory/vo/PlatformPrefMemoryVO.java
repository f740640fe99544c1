/*
 * Holds one stored preference signal for a user within a scope: the signal type and text, a
 * confidence score, an optional vector id, the session it came from, creation and update times,
 * and a deletion flag. There is no logic here. Each getter returns its field and each setter
 * overwrites it, so callers must do all validation and keep the fields consistent with each other.
 */
package com.cyrato.gameskill.data.local.memory.vo;

public class PlatformPrefMemoryVO {
    private long id;
    private String userId;
    private String scopeId;
    private String signalType;
    private String text;
    /**
     * A new instance starts with confidence 0.5, while the other numeric fields start at 0.
     * setConfidence does not clamp, so any double, including negative values or NaN, is stored as
     * given.
     */
    private double confidence = 0.5D;
    /**
     * Boxed Long, so it can be null and "unset" can be told apart from 0. By contrast, id is a
     * primitive and reads 0 until set.
     */
    private Long vectorId;
    private String sourceSessionId;
    private long createdAt;
    private long updatedAt;
    /**
     * An int flag rather than a boolean. It starts at 0, and the class places no limit on the
     * values it may hold.
     */
    private int isDelete;

    public double getConfidence() {
        return this.confidence;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public long getId() {
        return this.id;
    }

    public int getIsDelete() {
        return this.isDelete;
    }

    public String getScopeId() {
        return this.scopeId;
    }

    public String getSignalType() {
        return this.signalType;
    }

    public String getSourceSessionId() {
        return this.sourceSessionId;
    }

    public String getText() {
        return this.text;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public String getUserId() {
        return this.userId;
    }

    public Long getVectorId() {
        return this.vectorId;
    }

    public void setConfidence(double value) {
        this.confidence = value;
    }

    public void setCreatedAt(long value) {
        this.createdAt = value;
    }

    public void setId(long value) {
        this.id = value;
    }

    public void setIsDelete(int value) {
        this.isDelete = value;
    }

    public void setScopeId(String value) {
        this.scopeId = value;
    }

    public void setSignalType(String value) {
        this.signalType = value;
    }

    public void setSourceSessionId(String value) {
        this.sourceSessionId = value;
    }

    public void setText(String value) {
        this.text = value;
    }

    public void setUpdatedAt(long value) {
        this.updatedAt = value;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

    public void setVectorId(Long value) {
        this.vectorId = value;
    }
}
