/*
 * Holds aggregate match counts, an average rank and preference text. Every field is a wrapper, a
 * String or a List, so a value that was never set stays null instead of reading as zero.
 */
package com.cyrato.gameskill.data.local.memory.vo;

import java.util.List;

public class LongUserMetricsPayloadVO {

    /**
     * These are Integer rather than int, so a record with no counts returns null. Callers can then
     * tell an unset count from a real 0.
     */
    private Integer totalMatches;
    private Integer top1Count;
    private Integer top4Count;
    /**
     * Set independently of totalMatches, top1Count and top4Count. No method here computes it from
     * those counts.
     */
    private Double avgRank;
    private String favoritePlayStyle;
    /**
     * Both trait lists are kept by reference. The getter hands back the same list the setter
     * received, so adding to that list changes this object.
     */
    private List<String> favoriteTraits;
    private List<String> weakTraits;
    private String note;

    public Double getAvgRank() {
        return avgRank;
    }

    public String getFavoritePlayStyle() {
        return favoritePlayStyle;
    }

    public List<String> getFavoriteTraits() {
        return favoriteTraits;
    }

    public String getNote() {
        return note;
    }

    public Integer getTop1Count() {
        return top1Count;
    }

    public Integer getTop4Count() {
        return top4Count;
    }

    public Integer getTotalMatches() {
        return totalMatches;
    }

    public List<String> getWeakTraits() {
        return weakTraits;
    }

    public void setAvgRank(Double avgRank) {
        this.avgRank = avgRank;
    }

    public void setFavoritePlayStyle(String favoritePlayStyle) {
        this.favoritePlayStyle = favoritePlayStyle;
    }

    public void setFavoriteTraits(List<String> favoriteTraits) {
        this.favoriteTraits = favoriteTraits;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTop1Count(Integer top1Count) {
        this.top1Count = top1Count;
    }

    public void setTop4Count(Integer top4Count) {
        this.top4Count = top4Count;
    }

    public void setTotalMatches(Integer totalMatches) {
        this.totalMatches = totalMatches;
    }

    public void setWeakTraits(List<String> weakTraits) {
        this.weakTraits = weakTraits;
    }
}
