/*
 * Key and value string pair with an update time. Both strings can be null, and the time is a
 * primitive long that reads 0 until setUpdatedAt is called.
 */
package com.cyrato.gameskill.data.local.memory.vo;

public class MemoryMetaVO {

    private String key;

    private String value;

    private long updatedAt;

    public String getKey() {
        return key;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
