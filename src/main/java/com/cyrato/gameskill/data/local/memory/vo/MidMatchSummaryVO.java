/*
 * Stores a match summary both as free text and as a nested MidMatchSummaryPayloadVO. Alongside
 * them it keeps user, season, scope and match ids, a final rank, creation and update times, an id
 * and a delete flag. The text and the payload are set separately, and nothing here keeps them in
 * step.
 */
package com.cyrato.gameskill.data.local.memory.vo;

public class MidMatchSummaryVO {

    private long id;

    private String userId;

    private String season;

    private String scopeId;

    /**
     * This matchId and the payload's own matchId are separate fields, and setting one does not
     * update the other.
     */
    private String matchId;

    private String summaryText;

    private MidMatchSummaryPayloadVO summary;

    /**
     * Integer wrapper, so a summary with no rank recorded returns null.
     */
    private Integer finalRank;

    /**
     * createdAt and updatedAt are primitive longs that read 0 until set. Neither is filled in
     * automatically.
     */
    private long createdAt;

    private long updatedAt;

    /**
     * Int flag defaulting to 0.
     */
    private int isDelete;

    public long getCreatedAt() {
        return createdAt;
    }

    public Integer getFinalRank() {
        return finalRank;
    }

    public long getId() {
        return id;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getScopeId() {
        return scopeId;
    }

    public String getSeason() {
        return season;
    }

    public MidMatchSummaryPayloadVO getSummary() {
        return summary;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getUserId() {
        return userId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setFinalRank(Integer finalRank) {
        this.finalRank = finalRank;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public void setSummary(MidMatchSummaryPayloadVO summary) {
        this.summary = summary;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
