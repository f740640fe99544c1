/*
 * Holds one dialog message as stored in a short match memory file, written by Gson under the full
 * key names and readable from either those names or the single-letter alternates;
 * ShortMemoryConverter.toDialogVO builds it from a DialogMessageVO.
 */
package com.cyrato.gameskill.data.local.memory.shortfile;

import com.google.gson.annotations.SerializedName;

public class ShortMatchMemoryDialogVO {

    @SerializedName(value = "content", alternate = "c")
    private String content;
    @SerializedName(value = "createdAt", alternate = "e")
    private Long createdAt;
    @SerializedName(value = "intent", alternate = "d")
    private String intent;
    @SerializedName(value = "role", alternate = "b")
    private String role;
    /**
     * toDialogVO never sets this, so a converted message keeps a null seq until setSeq is called.
     */
    @SerializedName(value = "seq", alternate = "a")
    private Integer seq;

    public String getContent() {
        return this.content;
    }

    public Long getCreatedAt() {
        return this.createdAt;
    }

    public String getIntent() {
        return this.intent;
    }

    public String getRole() {
        return this.role;
    }

    public Integer getSeq() {
        return this.seq;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
