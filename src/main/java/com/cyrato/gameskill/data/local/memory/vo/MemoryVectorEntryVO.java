/*
 * Vector entry keyed by a String id. It holds a source type and id, text content, raw vector bytes
 * with a dimension and version string, a weight, creation and update times, and a delete flag.
 */
package com.cyrato.gameskill.data.local.memory.vo;

public class MemoryVectorEntryVO {

    private String id;

    private String sourceType;

    private String sourceId;

    private String content;

    /**
     * Set independently of vector. No method here checks that the byte array length fits this
     * dimension.
     */
    private int dim;

    private String vectorVersion;

    /**
     * The array is stored and returned by reference, so writing into the array obtained from
     * getVector() changes this entry's data.
     */
    private byte[] vector;

    /**
     * Unlike PlatformMemoryVectorVO, nothing here sets a default weight. A new instance therefore
     * starts at 0f.
     */
    private float weight;

    private long createdAt;

    private long updatedAt;

    /**
     * Int flag, 0 on a new instance.
     */
    private int isDelete;

    public String getContent() {
        return content;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getDim() {
        return dim;
    }

    public String getId() {
        return id;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public long getUpdatedAt() {
        return updatedAt;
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

    public void setId(String id) {
        this.id = id;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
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
