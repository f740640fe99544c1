/*
 * Describes a user's play profile as free-text preferences and habits, lists of preferred and
 * avoided traits, and a note. Every field is a String or a list of Strings with no validation or
 * defaults, so each is null until set.
 */
package com.cyrato.gameskill.data.local.memory.vo;

import java.util.List;

public class UserProfilePayloadVO {
    private String rankGoal;
    private String riskPreference;
    private String tonePreference;
    private String economyHabit;
    private String rerollHabit;
    /**
     * Nothing stops the same trait from appearing in both preferredTraits and avoidedTraits, so
     * code that merges them must choose which one wins.
     */
    private List<String> preferredTraits;
    private List<String> avoidedTraits;
    private String note;

    public List<String> getAvoidedTraits() {
        return this.avoidedTraits;
    }

    public String getEconomyHabit() {
        return this.economyHabit;
    }

    public String getNote() {
        return this.note;
    }

    public List<String> getPreferredTraits() {
        return this.preferredTraits;
    }

    public String getRankGoal() {
        return this.rankGoal;
    }

    public String getRerollHabit() {
        return this.rerollHabit;
    }

    public String getRiskPreference() {
        return this.riskPreference;
    }

    public String getTonePreference() {
        return this.tonePreference;
    }

    public void setAvoidedTraits(List<String> value) {
        this.avoidedTraits = value;
    }

    public void setEconomyHabit(String value) {
        this.economyHabit = value;
    }

    public void setNote(String value) {
        this.note = value;
    }

    /**
     * Keeps the caller's list by reference rather than copying it.
     */
    public void setPreferredTraits(List<String> value) {
        this.preferredTraits = value;
    }

    public void setRankGoal(String value) {
        this.rankGoal = value;
    }

    public void setRerollHabit(String value) {
        this.rerollHabit = value;
    }

    public void setRiskPreference(String value) {
        this.riskPreference = value;
    }

    public void setTonePreference(String value) {
        this.tonePreference = value;
    }
}
