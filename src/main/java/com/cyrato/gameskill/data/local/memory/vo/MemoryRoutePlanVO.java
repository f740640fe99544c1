/*
 * Carries the parameters of a retrieval route: a route type, a list of source type strings, a topK
 * number, a fallback policy string and a note. None of these are interpreted by this class.
 */
package com.cyrato.gameskill.data.local.memory.vo;

import java.util.List;

public class MemoryRoutePlanVO {

    private String routeType;
    private List<String> sourceTypes;
    /**
     * Integer wrapper, so it can be null. No range check is applied, so 0 or negative values are
     * stored as given.
     */
    private Integer topK;
    private String fallbackPolicy;
    private String note;

    public String getFallbackPolicy() {
        return fallbackPolicy;
    }

    public String getNote() {
        return note;
    }

    public String getRouteType() {
        return routeType;
    }

    public List<String> getSourceTypes() {
        return sourceTypes;
    }

    public Integer getTopK() {
        return topK;
    }

    public void setFallbackPolicy(String fallbackPolicy) {
        this.fallbackPolicy = fallbackPolicy;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    public void setSourceTypes(List<String> sourceTypes) {
        this.sourceTypes = sourceTypes;
    }

    public void setTopK(Integer topK) {
        this.topK = topK;
    }
}
