/*
 * Wraps a list of Mission entries with header values such as setId, source, version and season,
 * all kept as text.
 */
package com.cyrato.gameskill.data.model.vo;

import java.util.List;

public class MissionResponse {

    private String setId;
    private String source;
    private String time;
    private String version;
    private String season;
    /**
     * Set on its own and never derived from missions, so it can differ from missions.size(); read
     * the list size when the real count matters.
     */
    private int missionCount;
    /**
     * Null until set; the getter returns this same list, so changes made through it affect the
     * response.
     */
    private List<Mission> missions;


    public String getSetId() {
        return setId;
    }

    public String getSource() {
        return source;
    }

    public String getTime() {
        return time;
    }

    public String getVersion() {
        return version;
    }

    public String getSeason() {
        return season;
    }

    public int getMissionCount() {
        return missionCount;
    }

    public List<Mission> getMissions() {
        return missions;
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public void setMissionCount(int missionCount) {
        this.missionCount = missionCount;
    }

    public void setMissions(List<Mission> missions) {
        this.missions = missions;
    }

}
