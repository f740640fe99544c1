/*
 * Holds a user's account record as mapped by Gson, with a getter and setter for each field and a
 * toString that masks email, mobile and password. Gson reads and writes the fields directly, so
 * accessor names, including the lowercase getid, setid, getipAddress and setipAddress, do not
 * affect the JSON keys.
 */
package com.cyrato.gameskill.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * 用户信息
 */
public class UserInfo {
    private String address;
    /**
     * Boxed Long fields like this one stay null when the key is missing from the JSON. Primitive
     * long fields such as experience, point and sex default to 0 instead.
     */
    private Long areaId;
    private String avatar;
    private Long birthday;
    private String brief;
    /**
     * Primitive, so a missing key reads false, unlike payEnabled, which can be null.
     */
    private boolean brokerageEnabled;
    private Long closeBeta;

    /**
     * Gson accepts this value under any of the three keys. If more than one is present, the last
     * one in the JSON wins. On output, only createTime is written.
     */
    @SerializedName(value = "createTime", alternate = {"createdAt", "registerTime"})
    private String createTime;

    private String email;
    private long experience;
    private Long expirationTime;
    private long id;
    private String inviteCode;
    private Long inviteNum;
    private String ipAddress;
    /**
     * Level declares no fields. Gson builds an empty Level when the key holds an object and leaves
     * null when the key is absent or null.
     */
    private Level level;
    private String mobile;
    private String nickname;
    private String parentInviteCode;
    private String password;
    /**
     * Boxed, so it stays null when the key is absent or null in the JSON, which is distinct from
     * an explicit false.
     */
    private Boolean payEnabled;
    private long point;
    private long sex;

    public String getAddress() {
        return address;
    }

    public Long getAreaId() {
        return areaId;
    }

    public String getAvatar() {
        return avatar;
    }

    public Long getBirthday() {
        return birthday;
    }

    public String getBrief() {
        return brief;
    }

    public boolean getBrokerageEnabled() {
        return brokerageEnabled;
    }

    public Long getCloseBeta() {
        return closeBeta;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getEmail() {
        return email;
    }

    public long getExperience() {
        return experience;
    }

    public Long getExpirationTime() {
        return expirationTime;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public Long getInviteNum() {
        return inviteNum;
    }

    public Level getLevel() {
        return level;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public String getParentInviteCode() {
        return parentInviteCode;
    }

    public String getPassword() {
        return password;
    }

    public Boolean getPayEnabled() {
        return payEnabled;
    }

    public long getPoint() {
        return point;
    }

    public long getSex() {
        return sex;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAreaId(Long areaId) {
        this.areaId = areaId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public void setBrokerageEnabled(boolean brokerageEnabled) {
        this.brokerageEnabled = brokerageEnabled;
    }

    public void setCloseBeta(Long closeBeta) {
        this.closeBeta = closeBeta;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExperience(long experience) {
        this.experience = experience;
    }

    public void setExpirationTime(Long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setInviteNum(Long inviteNum) {
        this.inviteNum = inviteNum;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setParentInviteCode(String parentInviteCode) {
        this.parentInviteCode = parentInviteCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPayEnabled(Boolean payEnabled) {
        this.payEnabled = payEnabled;
    }

    public void setPoint(long point) {
        this.point = point;
    }

    public void setSex(long sex) {
        this.sex = sex;
    }


    /**
     * Sets id for code that builds the object by hand; Gson does not call it, because it writes
     * the field directly.
     */
    public void setid(long id) {
        this.id = id;
    }

    public long getid() {
        return id;
    }


    /**
     * Like setid, this is not used by Gson, which fills ipAddress through the field itself.
     */
    public void setipAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getipAddress() {
        return ipAddress;
    }

    @Override
    public String toString() {
        // Every field is printed, with email, mobile and password masked, and null values show as
        // the text null. A new field appears here
        // only if it is added by hand.
        return "UserInfo{" +
                "address='" + address + '\'' +
                ", areaId=" + areaId +
                ", avatar='" + avatar + '\'' +
                ", birthday=" + birthday +
                ", brief='" + brief + '\'' +
                ", brokerageEnabled=" + brokerageEnabled +
                ", closeBeta=" + closeBeta +
                ", createTime='" + createTime + '\'' +
                ", email='" + (email == null ? null : "***") + '\'' +
                ", experience=" + experience +
                ", expirationTime=" + expirationTime +
                ", id=" + id +
                ", inviteCode='" + inviteCode + '\'' +
                ", inviteNum=" + inviteNum +
                ", ipAddress='" + ipAddress + '\'' +
                ", level=" + level +
                ", mobile='" + (mobile == null ? null : "***") + '\'' +
                ", nickname='" + nickname + '\'' +
                ", parentInviteCode='" + parentInviteCode + '\'' +
                ", password='" + (password == null ? null : "***") + '\'' +
                ", payEnabled=" + payEnabled +
                ", point=" + point +
                ", sex=" + sex +
                '}';
    }

    /**
     * The user's level; the app reads none of its fields.
     */
    public static class Level {
    }
}
