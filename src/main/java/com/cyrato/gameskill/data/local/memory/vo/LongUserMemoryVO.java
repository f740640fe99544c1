/*
 * Mutable holder that pairs a user id and a season string with a nested LongUserMetricsPayloadVO,
 * plus an id, an update time and a delete flag. Every getter returns the stored field, and every
 * setter assigns its argument without any check.
 */
package com.cyrato.gameskill.data.local.memory.vo;

public class LongUserMemoryVO {

    private long id;

    private String userId;

    private String season;

    private long updatedAt;

    /**
     * The nested object is held by reference, so changes made through getMetrics() show up in this
     * record. It is null until setMetrics is called.
     */
    private LongUserMetricsPayloadVO metrics;

    private int isDelete;

    public long getId() {
        return id;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public LongUserMetricsPayloadVO getMetrics() {
        return metrics;
    }

    public String getSeason() {
        return season;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getUserId() {
        return userId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public void setMetrics(LongUserMetricsPayloadVO metrics) {
        this.metrics = metrics;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
