package com.cyrato.gameskill.data.model.vo;

/**
 * Email login: the address and the password (or the code mailed to it).
 */
public final class EmailLoginRequest {
    private final String email;
    private final String password;

    public EmailLoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
