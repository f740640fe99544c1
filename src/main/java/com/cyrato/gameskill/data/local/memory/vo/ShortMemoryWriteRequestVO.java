/*
 * Input for a short-term memory write. It carries the keys, the dialog data (recent messages,
 * context slots, last intent and dialog expiry), the snapshot data (payload list and snapshot
 * expiry) and a deletion flag. Each part has its own expiry field, so the two can be set
 * separately. Boxed types let a writer leave any value null.
 */
package com.cyrato.gameskill.data.local.memory.vo;

import java.util.List;

public class ShortMemoryWriteRequestVO {
    private String userId;
    private String sessionId;
    private String scopeId;
    private String season;
    /**
     * Unlike the read request and ShortMatchSnapshotVO, there is no top-level stage field here.
     * Stage appears only inside each payload entry.
     */
    private String matchId;
    private List<DialogMessageVO> recentMessages;
    private List<ContextSlotVO> contextSlots;
    private String lastIntent;
    private List<ShortMemorySnapshotPayloadVO> snapshotPayload;
    private Long dialogExpireAt;
    private Long snapshotExpireAt;
    /**
     * An Integer here, but a primitive int on ShortDialogContextVO, ShortMatchSnapshotVO and
     * PlatformPrefMemoryVO. Passing a null value to one of those int setters throws
     * NullPointerException on unboxing, so null must be handled first.
     */
    private Integer isDelete;

    public List<ContextSlotVO> getContextSlots() {
        return this.contextSlots;
    }

    public Long getDialogExpireAt() {
        return this.dialogExpireAt;
    }

    public Integer getIsDelete() {
        return this.isDelete;
    }

    public String getLastIntent() {
        return this.lastIntent;
    }

    public String getMatchId() {
        return this.matchId;
    }

    public List<DialogMessageVO> getRecentMessages() {
        return this.recentMessages;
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

    public Long getSnapshotExpireAt() {
        return this.snapshotExpireAt;
    }

    public List<ShortMemorySnapshotPayloadVO> getSnapshotPayload() {
        return this.snapshotPayload;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setContextSlots(List<ContextSlotVO> value) {
        this.contextSlots = value;
    }

    public void setDialogExpireAt(Long value) {
        this.dialogExpireAt = value;
    }

    /**
     * Accepts any Integer, including null, with no restriction on its values.
     */
    public void setIsDelete(Integer value) {
        this.isDelete = value;
    }

    public void setLastIntent(String value) {
        this.lastIntent = value;
    }

    public void setMatchId(String value) {
        this.matchId = value;
    }

    public void setRecentMessages(List<DialogMessageVO> value) {
        this.recentMessages = value;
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

    public void setSnapshotExpireAt(Long value) {
        this.snapshotExpireAt = value;
    }

    public void setSnapshotPayload(List<ShortMemorySnapshotPayloadVO> value) {
        this.snapshotPayload = value;
    }

    public void setUserId(String value) {
        this.userId = value;
    }
}
