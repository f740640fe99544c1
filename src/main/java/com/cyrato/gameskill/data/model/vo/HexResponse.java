/*
 * Envelope for hex data: the same version, season, setId and time metadata as the other responses,
 * plus a map of HexBean2 entries keyed by string.
 */
package com.cyrato.gameskill.data.model.vo;

import java.util.Map;

public class HexResponse {
    private String version;
    private String season;
    private String setId;
    private String time;
    /**
     * getData returns this map itself and gives null when the payload has no data, so callers must
     * check it before iterating.
     */
    private Map<String, HexBean2> data;

    public Map<String, HexBean2> getData() {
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

    public void setData(Map<String, HexBean2> data) {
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
}
