/*
 * Mutable record of one user/assistant exchange. It is filled through setters or by direct writes
 * to its public fields, then handed on as a unit to be stored as long-term memory. Nothing is
 * validated or copied: strings stay null until set, booleans start false and importance starts at
 * 0.
 */
package unnamed;

/** One chat turn queued for long-term memory. */
public final class PlatformTurnRecord {
    public String userId;
    public String scopeId;
    public String platformSessionId;
    public String intent;
    public String userText;
    public String assistantText;
    public boolean proactive;
    public String sourcePlugin;
    /**
     * No range is checked; setImportance stores any int as given.
     */
    public int importance;
    public boolean isolated;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getScopeId() {
        return scopeId;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public String getPlatformSessionId() {
        return platformSessionId;
    }

    public void setPlatformSessionId(String platformSessionId) {
        this.platformSessionId = platformSessionId;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public String getUserText() {
        return userText;
    }

    public void setUserText(String userText) {
        this.userText = userText;
    }

    public String getAssistantText() {
        return assistantText;
    }

    public void setAssistantText(String assistantText) {
        this.assistantText = assistantText;
    }

    public boolean isProactive() {
        return proactive;
    }

    public void setProactive(boolean proactive) {
        this.proactive = proactive;
    }

    /**
     * Has no getter; the value is read back only through the public field.
     */
    public void setSourcePlugin(String sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }

    /** An isolated turn is extracted on its own, not batched with the rest of its session. */
    public boolean isIsolated() {
        // Has no setter, so it stays false unless the public field is assigned directly.
        return isolated;
    }
}
