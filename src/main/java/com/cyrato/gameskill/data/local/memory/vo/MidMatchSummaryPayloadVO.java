/*
 * Structured summary of one match. It holds a match id and title, an end time, a result and mode,
 * the composition that was fielded, and lists of decisions, highlights, mistakes and suggestions,
 * plus a refresh note and source. Every field is a wrapper, a String, a list or a nested object,
 * so any part can be left null. The nested FieldedCompVO groups a composition name with its
 * traits, core units and augments. Accessors store and return references without copying.
 */
package com.cyrato.gameskill.data.local.memory.vo;

import java.util.List;

public class MidMatchSummaryPayloadVO {

    private String matchId;
    private String summaryTitle;
    /**
     * Long wrapper, so an absent end time stays null rather than 0.
     */
    private Long matchEndTime;
    /**
     * Nullable Integer; this class imposes no range or meaning on its values.
     */
    private Integer result;
    private String mode;
    /**
     * Nested object held by reference, so editing the FieldedCompVO returned here edits this
     * summary.
     */
    private FieldedCompVO fieldedComp;
    /**
     * keyDecisions, highlights, mistakes and nextGameSuggestions are separate, unbounded lists.
     * Each may be null, empty or contain duplicates, since the setters accept any list.
     */
    private List<String> keyDecisions;
    private List<String> highlights;
    private List<String> mistakes;
    private List<String> nextGameSuggestions;
    /**
     * refreshNote and refreshSource are plain strings, set independently of the rest of the
     * payload.
     */
    private String refreshNote;
    private String refreshSource;

    public FieldedCompVO getFieldedComp() {
        return fieldedComp;
    }

    public List<String> getHighlights() {
        return highlights;
    }

    public List<String> getKeyDecisions() {
        return keyDecisions;
    }

    public Long getMatchEndTime() {
        return matchEndTime;
    }

    public String getMatchId() {
        return matchId;
    }

    public List<String> getMistakes() {
        return mistakes;
    }

    public String getMode() {
        return mode;
    }

    public List<String> getNextGameSuggestions() {
        return nextGameSuggestions;
    }

    public String getRefreshNote() {
        return refreshNote;
    }

    public String getRefreshSource() {
        return refreshSource;
    }

    public Integer getResult() {
        return result;
    }

    public String getSummaryTitle() {
        return summaryTitle;
    }

    public void setFieldedComp(FieldedCompVO fieldedComp) {
        this.fieldedComp = fieldedComp;
    }

    public void setHighlights(List<String> highlights) {
        this.highlights = highlights;
    }

    public void setKeyDecisions(List<String> keyDecisions) {
        this.keyDecisions = keyDecisions;
    }

    public void setMatchEndTime(Long matchEndTime) {
        this.matchEndTime = matchEndTime;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public void setMistakes(List<String> mistakes) {
        this.mistakes = mistakes;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setNextGameSuggestions(List<String> nextGameSuggestions) {
        this.nextGameSuggestions = nextGameSuggestions;
    }

    public void setRefreshNote(String refreshNote) {
        this.refreshNote = refreshNote;
    }

    public void setRefreshSource(String refreshSource) {
        this.refreshSource = refreshSource;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public void setSummaryTitle(String summaryTitle) {
        this.summaryTitle = summaryTitle;
    }

    /**
     * Static nested class, so it can be created without a MidMatchSummaryPayloadVO instance. It
     * holds a composition name and three string lists, each kept by reference.
     */
    public static class FieldedCompVO {

        private String name;
        /**
         * traits, coreUnits and augments are independent lists, and none is checked against the
         * others.
         */
        private List<String> traits;
        private List<String> coreUnits;
        private List<String> augments;

        public List<String> getAugments() {
            return augments;
        }

        public List<String> getCoreUnits() {
            return coreUnits;
        }

        public String getName() {
            return name;
        }

        public List<String> getTraits() {
            return traits;
        }

        public void setAugments(List<String> augments) {
            this.augments = augments;
        }

        public void setCoreUnits(List<String> coreUnits) {
            this.coreUnits = coreUnits;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setTraits(List<String> traits) {
            this.traits = traits;
        }
    }
}
