/*
 * Sign-in configuration with a nullable enabled flag, a web client id and a challenge lifetime in
 * seconds. isUsable combines the first two into a single check.
 */
package com.cyrato.gameskill.data.model.vo;

public class GoogleAuthConfig {
    private Boolean enabled;
    private String webClientId;
    private Integer challengeTtlSeconds;

    public Integer getChallengeTtlSeconds() {
        return challengeTtlSeconds;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getWebClientId() {
        return webClientId;
    }

    /**
     * A null enabled counts as off, and a client id of only spaces fails the check;
     * challengeTtlSeconds plays no part in it.
     */
    public boolean isUsable() {
        return Boolean.TRUE.equals(enabled)
                && webClientId != null
                && !webClientId.trim().isEmpty();
    }

    public void setChallengeTtlSeconds(Integer challengeTtlSeconds) {
        this.challengeTtlSeconds = challengeTtlSeconds;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setWebClientId(String webClientId) {
        this.webClientId = webClientId;
    }
}
