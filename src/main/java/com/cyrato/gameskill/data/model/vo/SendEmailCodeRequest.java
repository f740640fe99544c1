/*
 * Immutable pair of email and scene: the class is final, both fields are final and there are no
 * setters.
 */
package com.cyrato.gameskill.data.model.vo;

public final class SendEmailCodeRequest {
    private final String email;
    private final int scene;

    public SendEmailCodeRequest(String email, int scene) {
        this.email = email;
        this.scene = scene;
    }

    public String getEmail() {
        return email;
    }

    public int getScene() {
        return scene;
    }

}
