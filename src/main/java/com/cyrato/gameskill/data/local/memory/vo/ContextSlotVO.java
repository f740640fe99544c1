/*
 * Holds one key/value memory entry together with an optional confidence, a source tag and an
 * update time stored as a boxed Long; each field starts null and every accessor reads or writes
 * its field directly without checks.
 */
package com.cyrato.gameskill.data.local.memory.vo;

/**
 * 结构化上下文槽位值对象，保存单个记忆键值。
 */
public class ContextSlotVO {

    private String key;
    private String value;
    /**
     * Boxed, so null means no confidence was given; no range is enforced here.
     */
    private Double confidence;
    private String source;
    private Long updatedAt;

    public Double getConfidence() {
        return confidence;
    }

    public String getKey() {
        return key;
    }

    public String getSource() {
        return source;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public String getValue() {
        return value;
    }

    public void setConfidence(Double confidence) {
        this.confidence = confidence;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
