/*
 * Groups, under one id, a user, match and session identifier, the query text, the
 * MemoryRoutePlanVO used and the list of MemoryRetrievedItemVO results. It also carries
 * prompt-size and latency figures and a creation time. Fields are plain storage with no derived
 * values, and the nested plan and list are held by reference.
 */
package com.cyrato.gameskill.data.local.memory.vo;

import java.util.List;

public class MemoryRetrievalLogVO {

    private long id;

    private String userId;

    private String matchId;

    private String sessionId;

    private String queryText;

    /**
     * Nested plan object, null until setRoutePlan is called.
     */
    private MemoryRoutePlanVO routePlan;

    /**
     * This is the same list instance that was passed to setRetrievedItems. The getter neither
     * copies nor wraps it, so mutating the returned list alters this log.
     */
    private List<MemoryRetrievedItemVO> retrievedItems;

    /**
     * finalPromptSize and latencyMs are Integer wrappers, so either can stay null when no figure
     * was recorded. createdAt is a primitive and defaults to 0.
     */
    private Integer finalPromptSize;

    private Integer latencyMs;

    private long createdAt;

    public long getCreatedAt() {
        return createdAt;
    }

    public Integer getFinalPromptSize() {
        return finalPromptSize;
    }

    public long getId() {
        return id;
    }

    public Integer getLatencyMs() {
        return latencyMs;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getQueryText() {
        return queryText;
    }

    public List<MemoryRetrievedItemVO> getRetrievedItems() {
        return retrievedItems;
    }

    public MemoryRoutePlanVO getRoutePlan() {
        return routePlan;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setFinalPromptSize(Integer finalPromptSize) {
        this.finalPromptSize = finalPromptSize;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLatencyMs(Integer latencyMs) {
        this.latencyMs = latencyMs;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public void setRetrievedItems(List<MemoryRetrievedItemVO> retrievedItems) {
        this.retrievedItems = retrievedItems;
    }

    public void setRoutePlan(MemoryRoutePlanVO routePlan) {
        this.routePlan = routePlan;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
