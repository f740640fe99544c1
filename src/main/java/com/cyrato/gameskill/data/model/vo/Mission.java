/*
 * Holds one mission entry as flat fields with getters and setters, storing values exactly as given
 * with no checks.
 */
package com.cyrato.gameskill.data.model.vo;

public class Mission {

    private String heroName;
    private String herofull;
    /**
     * conditionId, difficulty, missionId, sort and show are primitive ints, so any left unset read
     * as 0, the same as an explicit 0.
     */
    private int conditionId;
    private int difficulty;
    /**
     * Every String field here stays null when the source leaves it out.
     */
    private String desc;
    private String equipfull;
    /**
     * heroId is text, unlike the numeric ids in this class, so compare it with equals rather than
     * ==.
     */
    private String heroId;
    private int missionId;
    private String tasktips;
    /**
     * Nothing in this class orders or filters by sort or show; both are only stored.
     */
    private int sort;
    private int show;

    public int getConditionId() {
        return conditionId;
    }

    public String getDesc() {
        return desc;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public String getEquipfull() {
        return equipfull;
    }

    public String getHeroId() {
        return heroId;
    }

    public String getHeroName() {
        return heroName;
    }

    public String getHerofull() {
        return herofull;
    }

    public int getMissionId() {
        return missionId;
    }

    public int getShow() {
        return show;
    }

    public int getSort() {
        return sort;
    }

    public String getTasktips() {
        return tasktips;
    }

    public void setConditionId(int conditionId) {
        this.conditionId = conditionId;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public void setEquipfull(String equipfull) {
        this.equipfull = equipfull;
    }

    public void setHeroId(String heroId) {
        this.heroId = heroId;
    }

    public void setHeroName(String heroName) {
        this.heroName = heroName;
    }

    public void setHerofull(String herofull) {
        this.herofull = herofull;
    }

    public void setMissionId(int missionId) {
        this.missionId = missionId;
    }

    public void setShow(int show) {
        this.show = show;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setTasktips(String tasktips) {
        this.tasktips = tasktips;
    }
}
