/*
 * Holds the short-term dialog state of one user session in a scope: the last intent, recent
 * messages, context slots, update and expiry times, and a deletion flag. The accessors only read
 * and replace fields. A list passed to a setter is kept by reference, so later changes to that
 * list by the caller show up here too.
 */
package com.cyrato.gameskill.data.local.memory.vo;

import java.util.List;

public class ShortDialogContextVO {
    private long id;
    private String userId;
    private String sessionId;
    private String scopeId;
    private String lastIntent;
    /**
     * Both list fields start as null, not as empty lists, so readers must check for null before
     * iterating.
     */
    private List<DialogMessageVO> recentMessages;
    private List<ContextSlotVO> contextSlots;
    private long updatedAt;
    /**
     * Primitive long that reads 0 until set. The class never compares it with a clock, so expiry
     * must be checked by whoever reads it.
     */
    private long expireAt;
    private int isDelete;

    public List<ContextSlotVO> getContextSlots() {
        return this.contextSlots;
    }

    public long getExpireAt() {
        return this.expireAt;
    }

    public long getId() {
        return this.id;
    }

    public int getIsDelete() {
        return this.isDelete;
    }

    public String getLastIntent() {
        return this.lastIntent;
    }

    public List<DialogMessageVO> getRecentMessages() {
        return this.recentMessages;
    }

    public String getScopeId() {
        return this.scopeId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Stores the given reference without copying. Passing null clears the slots back to their
     * initial state.
     */
    public void setContextSlots(List<ContextSlotVO> value) {
        this.contextSlots = value;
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

    public void setLastIntent(String value) {
        this.lastIntent = value;
    }

    public void setRecentMessages(List<DialogMessageVO> value) {
        this.recentMessages = value;
    }

    public void setScopeId(String value) {
        this.scopeId = value;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public void setUpdatedAt(long value) {
        this.updatedAt = value;
    }

    public void setUserId(String value) {
        this.userId = value;
    }
}
