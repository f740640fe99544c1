/*
 * Parameters for a short-term memory read: the identifying keys, an optional cap on recent
 * messages, switches for including dialog, snapshot and deleted data, and a reference time. Every
 * numeric and flag field is boxed, so each can be null to mean "not given". The class applies no
 * defaults, so any code reading these values must decide what null means.
 */
package com.cyrato.gameskill.data.local.memory.vo;

public class ShortMemoryReadRequestVO {
    private String userId;
    private String sessionId;
    private String scopeId;
    private String season;
    private String stage;
    private String matchId;
    /**
     * No bounds check is applied. Null, zero and negative values are all stored as given.
     */
    private Integer recentMessageLimit;
    /**
     * Boolean objects rather than primitives. Unboxing a null value, for example in if
     * (req.getIncludeDialog()), throws NullPointerException, so compare with Boolean.TRUE or check
     * for null first.
     */
    private Boolean includeDialog;
    private Boolean includeSnapshot;
    private Boolean includeDeleted;
    /**
     * Lets the caller supply the reference time instead of leaving it to the reader. As a Long, it
     * is null when omitted.
     */
    private Long nowTimestamp;

    public Boolean getIncludeDeleted() {
        return this.includeDeleted;
    }

    public Boolean getIncludeDialog() {
        return this.includeDialog;
    }

    public Boolean getIncludeSnapshot() {
        return this.includeSnapshot;
    }

    public String getMatchId() {
        return this.matchId;
    }

    public Long getNowTimestamp() {
        return this.nowTimestamp;
    }

    public Integer getRecentMessageLimit() {
        return this.recentMessageLimit;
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

    public String getStage() {
        return this.stage;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setIncludeDeleted(Boolean value) {
        this.includeDeleted = value;
    }

    public void setIncludeDialog(Boolean value) {
        this.includeDialog = value;
    }

    public void setIncludeSnapshot(Boolean value) {
        this.includeSnapshot = value;
    }

    public void setMatchId(String value) {
        this.matchId = value;
    }

    public void setNowTimestamp(Long value) {
        this.nowTimestamp = value;
    }

    public void setRecentMessageLimit(Integer value) {
        this.recentMessageLimit = value;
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

    public void setStage(String value) {
        this.stage = value;
    }

    public void setUserId(String value) {
        this.userId = value;
    }
}
