/*
 * Pairs a lineup id with its LineupDetail; detail stays null until set, so code reading
 * getDetail() must handle that case.
 */
package com.cyrato.gameskill.data.model.vo;

public class LineupResponse {
    private String id;
    private LineupDetail detail;

    public String getId() {
        return id;
    }

    public LineupDetail getDetail() {
        return detail;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDetail(LineupDetail detail) {
        this.detail = detail;
    }
}
