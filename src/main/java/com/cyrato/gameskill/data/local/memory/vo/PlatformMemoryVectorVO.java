/*
 * Vector row keyed by a long id that ties a user and scope to a source type and a long source id.
 * It holds the text content, raw vector bytes with their dimension and version string, a weight, a
 * creation time and a delete flag. The only logic is the no-argument constructor, which sets the
 * weight to 1f.
 */
package com.cyrato.gameskill.data.local.memory.vo;

public class PlatformMemoryVectorVO {

    private long id;

    private String userId;

    private String scopeId;

    private String sourceType;

    /**
     * Primitive long, so an unset source id reads 0, not null. MemoryVectorEntryVO keeps its
     * sourceId as a String instead.
     */
    private long sourceId;

    private String content;

    /**
     * Not tied to vector; no method here checks that the byte length matches dim.
     */
    private int dim;

    private String vectorVersion;

    /**
     * The array is stored and returned as the same reference, so writes made through getVector()
     * change this object.
     */
    private byte[] vector;

    private float weight;

    private long createdAt;

    private int isDelete;

    /**
     * Sets weight to 1f, so an instance built with this constructor and never given setWeight has
     * weight 1.0 instead of 0.
     */
    public PlatformMemoryVectorVO() {
        this.weight = 1f;
    }

    public String getContent() {
        return content;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getDim() {
        return dim;
    }

    public long getId() {
        return id;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public String getScopeId() {
        return scopeId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getUserId() {
        return userId;
    }

    public byte[] getVector() {
        return vector;
    }

    public String getVectorVersion() {
        return vectorVersion;
    }

    public float getWeight() {
        return weight;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVector(byte[] vector) {
        this.vector = vector;
    }

    public void setVectorVersion(String vectorVersion) {
        this.vectorVersion = vectorVersion;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
