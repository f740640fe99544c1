/*
 * Holds the values returned for one login as plain fields with getters and setters, with no logic
 * of its own.
 */
package com.cyrato.gameskill.data.model.vo;

public class LoginData {

    private String accessToken;
    private String code;
    /**
     * These boxed Long and Boolean fields default to null rather than 0 or false, so an absent
     * value stays distinguishable; unboxing one while it is null, as in if (getNewUser()), throws
     * NullPointerException.
     */
    private Long expiresTime;
    private String loginProvider;
    private Boolean newUser;
    private String openid;
    private String refreshToken;
    private Long userId;


    public String getAccessToken() {
        return accessToken;
    }

    public String getCode() {
        return code;
    }

    public Long getExpiresTime() {
        return expiresTime;
    }

    public String getLoginProvider() {
        return loginProvider;
    }

    /**
     * Named getNewUser rather than isNewUser; bean introspection still maps it to the property
     * newUser, because the type is the Boolean wrapper.
     */
    public Boolean getNewUser() {
        return newUser;
    }

    public String getOpenid() {
        return openid;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Long getUserId() {
        return userId;
    }


    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setExpiresTime(Long expiresTime) {
        this.expiresTime = expiresTime;
    }

    public void setLoginProvider(String loginProvider) {
        this.loginProvider = loginProvider;
    }

    public void setNewUser(Boolean newUser) {
        this.newUser = newUser;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
