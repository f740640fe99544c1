/*
 * Holds one stored match snapshot for a user session in a scope, further keyed by season, stage
 * and match id. It carries a list of snapshot payloads, update and expiry times, and a deletion
 * flag. The class only stores values; the order of the payload list and any handling of expiry are
 * left to callers.
 */
package com.cyrato.gameskill.data.local.memory.vo;

import java.util.List;

public class ShortMatchSnapshotVO {
    private long id;
    private String userId;
    private String sessionId;
    private String scopeId;
    private String season;
    private String stage;
    private String matchId;
    /**
     * A list, so one snapshot record can hold several payload entries. It is null until set, and
     * the setter keeps the caller's list by reference.
     */
    private List<ShortMemorySnapshotPayloadVO> snapshotPayload;
    private long updatedAt;
    /**
     * Like updatedAt, this is a primitive that reads 0 when never set. That cannot be told apart
     * from an explicit 0.
     */
    private long expireAt;
    private int isDelete;

    public long getExpireAt() {
        return this.expireAt;
    }

    public long getId() {
        return this.id;
    }

    public int getIsDelete() {
        return this.isDelete;
    }

    public String getMatchId() {
        return this.matchId;
    }

    public String getScopeId() {
        return this.scopeId;
    }

    public String getSeason() {
        return this.season;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public List<ShortMemorySnapshotPayloadVO> getSnapshotPayload() {
        return this.snapshotPayload;
    }

    public String getStage() {
        return this.stage;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setExpireAt(long value) {
        this.expireAt = value;
    }

    public void setId(long value) {
        this.id = value;
    }

    public void setIsDelete(int value) {
        this.isDelete = value;
    }

    public void setMatchId(String value) {
        this.matchId = value;
    }

    public void setScopeId(String value) {
        this.scopeId = value;
    }

    public void setSeason(String value) {
        this.season = value;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * The list is kept as passed, not copied, so the caller and this object share it.
     */
    public void setSnapshotPayload(List<ShortMemorySnapshotPayloadVO> value) {
        this.snapshotPayload = value;
    }

    public void setStage(String value) {
        this.stage = value;
    }

    public void setUpdatedAt(long value) {
        this.updatedAt = value;
    }

    public void setUserId(String value) {
        this.userId = value;
    }
}
