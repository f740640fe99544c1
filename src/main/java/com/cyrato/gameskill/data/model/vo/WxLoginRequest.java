package com.cyrato.gameskill.data.model.vo;

/**
 * WeChat login: the auth code WeChat returned and the state value sent with it.
 */
public final class WxLoginRequest {
    private final String code;
    private final String state;

    public WxLoginRequest(String code, String state) {
        this.code = code;
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
