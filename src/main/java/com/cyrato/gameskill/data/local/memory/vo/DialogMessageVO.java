/*
 * Carries one dialog message: an id, a role string, the text content, a boxed Long timestamp and
 * an intent label. Nothing is validated or defaulted, so each field is null until its setter runs.
 */
package com.cyrato.gameskill.data.local.memory.vo;

/**
 * 对话消息值对象。
 */
public class DialogMessageVO {

    private String messageId;
    private String role;
    private String content;
    /**
     * Boxed, so null stands for a missing timestamp; no unit or range is checked here.
     */
    private Long timestamp;
    private String intent;

    public String getContent() {
        return content;
    }

    public String getIntent() {
        return intent;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getRole() {
        return role;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
