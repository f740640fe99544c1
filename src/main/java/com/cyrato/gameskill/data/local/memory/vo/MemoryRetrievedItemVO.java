/*
 * One retrieved entry: a source type and id, its content, a reason string, nullable score and
 * weight figures, and a creation time.
 */
package com.cyrato.gameskill.data.local.memory.vo;

public class MemoryRetrievedItemVO {

    private String sourceType;
    /**
     * Kept as a String here, whereas PlatformMemoryVectorVO stores its sourceId as a primitive
     * long.
     */
    private String sourceId;
    private String content;
    /**
     * Score and weight are separate Double fields that nothing here combines, and either may be
     * null.
     */
    private Double score;
    private Double weight;
    private String reason;
    /**
     * Primitive long, so it reads 0 on any item built without a setCreatedAt call.
     */
    private long createdAt;

    public String getContent() {
        return content;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getReason() {
        return reason;
    }

    public Double getScore() {
        return score;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public Double getWeight() {
        return weight;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }
}
