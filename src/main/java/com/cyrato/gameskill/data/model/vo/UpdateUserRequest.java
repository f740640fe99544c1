/*
 * Holds avatar, nickname and sex for a user update; the single constructor needs all three, and
 * sex is a primitive long, so it is never null.
 */
package com.cyrato.gameskill.data.model.vo;

public class UpdateUserRequest {
    private String avatar;
    private String nickname;
    private long sex;

    /**
     * Stores the two strings exactly as given, null included.
     */
    public UpdateUserRequest(String avatar, String nickname, long sex) {
        this.avatar = avatar;
        this.nickname = nickname;
        this.sex = sex;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public long getSex() {
        return sex;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setSex(long sex) {
        this.sex = sex;
    }
}
