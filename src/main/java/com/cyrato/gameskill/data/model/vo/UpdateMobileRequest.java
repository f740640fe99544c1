/*
 * Carries a new mobile number and its code, and optionally the old number and its code, for a
 * mobile change request.
 */
package com.cyrato.gameskill.data.model.vo;

public class UpdateMobileRequest {

    private String oldMobile;// 旧手机号
    private String oldCode;// 旧验证码
    private String mobile;// 新手机号
    private String code;// 验证码

    /**
     * This two-argument form leaves oldMobile and oldCode null; use the four-argument form when
     * both old values are needed.
     */
    public UpdateMobileRequest(String mobile, String code) {
        this.mobile = mobile;
        this.code = code;
    }

    /**
     * The arguments go old mobile, old code, new mobile, new code; all four are Strings, so
     * swapping them still compiles.
     */
    public UpdateMobileRequest(String oldMobile, String oldCode, String mobile, String code) {
        this.oldMobile = oldMobile;
        this.oldCode = oldCode;
        this.mobile = mobile;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getMobile() {
        return mobile;
    }

    public String getOldCode() {
        return oldCode;
    }

    public String getOldMobile() {
        return oldMobile;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setOldCode(String oldCode) {
        this.oldCode = oldCode;
    }

    public void setOldMobile(String oldMobile) {
        this.oldMobile = oldMobile;
    }

}
