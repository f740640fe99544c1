/*
 * Response envelope for hero data: version, season, setId and time strings, plus a map of HeroVO
 * entries keyed by string. It has plain accessors and a toString that prints every field.
 */
package com.cyrato.gameskill.data.model.vo;

import java.util.Map;

public class GameDataVO {

    private String version; // 版本信息
    private String season; // 赛季信息
    private String setId;

    private String time; // 时间
    /**
     * getData returns this map itself, not a copy, so changes made by a caller change this object;
     * it stays null when the payload has no data.
     */
    private Map<String,HeroVO> data;

    public Map<String, HeroVO> getData() {
        return data;
    }

    public String getSeason() {
        return season;
    }

    public String getSetId() {
        return setId;
    }

    public String getTime() {
        return time;
    }

    public String getVersion() {
        return version;
    }

    public void setData(Map<String, HeroVO> data) {
        this.data = data;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Prints the whole data map, so the output grows with each HeroVO's own toString and can
        // become very long.
        return "GameDataVO{" +
                "version='" + version + '\'' +
                ", season='" + season + '\'' +
                ", setId='" + setId + '\'' +
                ", time='" + time + '\'' +
                ", data=" + data +
                '}';
    }
}
