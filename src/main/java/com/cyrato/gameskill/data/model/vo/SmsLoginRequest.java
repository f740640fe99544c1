/*
 * Builds the body of a login request from a mobile number, a code and three social-login values,
 * with further fields filled in through setters. There is no no-arg constructor, so every instance
 * starts from the five-argument one.
 */
package com.cyrato.gameskill.data.model.vo;

public class SmsLoginRequest {
    private String email;
    private String mobile;
    private String code;
    private String password;
    private Boolean socialCodeValid;
    /**
     * Field initializers run before the constructor body, so each new instance has accountType 1,
     * deviceType 3 and registerType 1 unless a setter later changes them.
     */
    private int accountType = 1;
    private int deviceType = 3;
    private int registerType = 1;
    private String source;
    private String socialCode;
    /**
     * Boxed, so the constructor can receive null for it.
     */
    private Integer socialType;
    private String socialState;
    private String parentInviteCode;

    /**
     * Leaves email, password, socialCodeValid, source and parentInviteCode null; set them
     * afterwards when a request needs them.
     */
    public SmsLoginRequest(String mobile, String code, String socialCode, Integer socialType, String socialState) {
        this.mobile = mobile;
        this.code = code;
        this.socialCode = socialCode;
        this.socialType = socialType;
        this.socialState = socialState;
    }

    public int getAccountType() {
        return accountType;
    }

    public String getCode() {
        return code;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getParentInviteCode() {
        return parentInviteCode;
    }

    public String getPassword() {
        return password;
    }

    public int getRegisterType() {
        return registerType;
    }

    public String getSocialCode() {
        return socialCode;
    }

    public Boolean getSocialCodeValid() {
        return socialCodeValid;
    }

    public String getSocialState() {
        return socialState;
    }

    /**
     * Returns int while the field is Integer, so this unboxes and throws NullPointerException when
     * socialType is null, for example after the constructor received null.
     */
    public int getSocialType() {
        return socialType;
    }

    public String getSource() {
        return source;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setParentInviteCode(String parentInviteCode) {
        this.parentInviteCode = parentInviteCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRegisterType(int registerType) {
        this.registerType = registerType;
    }

    public void setSocialCode(String socialCode) {
        this.socialCode = socialCode;
    }

    public void setSocialCodeValid(Boolean socialCodeValid) {
        this.socialCodeValid = socialCodeValid;
    }

    public void setSocialState(String socialState) {
        this.socialState = socialState;
    }

    /**
     * Takes a primitive int, so it cannot set socialType back to null.
     */
    public void setSocialType(int socialType) {
        this.socialType = socialType;
    }

    public void setSource(String source) {
        this.source = source;
    }

}
