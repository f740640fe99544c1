/*
 * Bundles a mobile number and an int scene for a code request; the only constructor takes both, so
 * there is no no-arg constructor.
 */
package com.cyrato.gameskill.data.model.vo;

public class SendCodeRequest {
    private String mobile;
    private int scene;

    public SendCodeRequest(String mobile, int scene) {
        this.mobile = mobile;
        this.scene = scene;
    }

    public String getMobile() {
        return mobile;
    }

    public int getScene() {
        return scene;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }
}
