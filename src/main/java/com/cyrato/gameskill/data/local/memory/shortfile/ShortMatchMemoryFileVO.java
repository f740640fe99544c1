/*
 * Describes one match's short memory file as a Gson-mapped bean: identity strings for match,
 * session, user and scope, timestamps, status strings, and three lists, snapshots of
 * ShortMatchMemorySnapshotVO plus recentDialog and archivedDialogSummaries of
 * ShortMatchMemoryDialogVO. Gson writes each field under its value name and, when reading, accepts
 * either that name or the one-letter alternate. Every field is a boxed or reference type, so a key
 * missing from the JSON leaves the field null rather than zero. The class does no validation;
 * callers read and write fields directly through the accessors.
 */
package com.cyrato.gameskill.data.local.memory.shortfile;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ShortMatchMemoryFileVO {

    /**
     * Uses the same element type as recentDialog, so entries can move between the two lists
     * without any conversion.
     */
    @SerializedName(value = "archivedDialogSummaries", alternate = "m")
    private List<ShortMatchMemoryDialogVO> archivedDialogSummaries;
    @SerializedName(value = "createdAt", alternate = "g")
    private Long createdAt;
    @SerializedName(value = "finalRank", alternate = "n")
    private Integer finalRank;
    /**
     * Kept apart from the signature field of each entry in snapshots; no accessor here updates one
     * from the other.
     */
    @SerializedName(value = "lastSnapshotSignature", alternate = "j")
    private String lastSnapshotSignature;
    @SerializedName(value = "matchId", alternate = "b")
    private String matchId;
    @SerializedName(value = "recentDialog", alternate = "l")
    private List<ShortMatchMemoryDialogVO> recentDialog;
    @SerializedName(value = "scopeId", alternate = "e")
    private String scopeId;
    @SerializedName(value = "season", alternate = "f")
    private String season;
    @SerializedName(value = "sessionId", alternate = "c")
    private String sessionId;
    /**
     * Read back as null, not as an empty list, when the key is absent;
     * ShortMemoryConverter.toSnapshotVO is what produces elements of this type.
     */
    @SerializedName(value = "snapshots", alternate = "k")
    private List<ShortMatchMemorySnapshotVO> snapshots;
    @SerializedName(value = "status", alternate = "i")
    private String status;
    @SerializedName(value = "summaryStatus", alternate = "o")
    private String summaryStatus;
    @SerializedName(value = "updatedAt", alternate = "h")
    private Long updatedAt;
    @SerializedName(value = "userId", alternate = "d")
    private String userId;
    /**
     * An Integer, so a file without this key reads as null; comparing it as an int unboxes it and
     * throws on null.
     */
    @SerializedName(value = "version", alternate = "a")
    private Integer version;

    public List<ShortMatchMemoryDialogVO> getArchivedDialogSummaries() {
        return this.archivedDialogSummaries;
    }

    public Long getCreatedAt() {
        return this.createdAt;
    }

    public Integer getFinalRank() {
        return this.finalRank;
    }

    public String getLastSnapshotSignature() {
        return this.lastSnapshotSignature;
    }

    public String getMatchId() {
        return this.matchId;
    }

    public List<ShortMatchMemoryDialogVO> getRecentDialog() {
        return this.recentDialog;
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

    public List<ShortMatchMemorySnapshotVO> getSnapshots() {
        return this.snapshots;
    }

    public String getStatus() {
        return this.status;
    }

    public String getSummaryStatus() {
        return this.summaryStatus;
    }

    public Long getUpdatedAt() {
        return this.updatedAt;
    }

    public String getUserId() {
        return this.userId;
    }

    public Integer getVersion() {
        return this.version;
    }

    public void setArchivedDialogSummaries(List<ShortMatchMemoryDialogVO> archivedDialogSummaries) {
        this.archivedDialogSummaries = archivedDialogSummaries;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setFinalRank(Integer finalRank) {
        this.finalRank = finalRank;
    }

    public void setLastSnapshotSignature(String lastSnapshotSignature) {
        this.lastSnapshotSignature = lastSnapshotSignature;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    /**
     * Stores the caller's list reference as given, and getRecentDialog returns that same list, so
     * later changes through either reference show up in this object.
     */
    public void setRecentDialog(List<ShortMatchMemoryDialogVO> recentDialog) {
        this.recentDialog = recentDialog;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSnapshots(List<ShortMatchMemorySnapshotVO> snapshots) {
        this.snapshots = snapshots;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSummaryStatus(String summaryStatus) {
        this.summaryStatus = summaryStatus;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
