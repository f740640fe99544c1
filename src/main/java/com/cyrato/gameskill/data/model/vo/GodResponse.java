/*
 * Response that nests three levels: the response holds GodBean entries, each GodBean holds
 * GodStage entries, and each stage holds WishBean entries. Gson fills the top-level list from the
 * JSON key "gods" or its alternate "data". The shared metadata strings match the other responses
 * in this package. None of the lists is defaulted, so any level may be null when its JSON key is
 * absent.
 */
package com.cyrato.gameskill.data.model.vo;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class GodResponse {
    private String version;
    private String season;
    private String setId;
    private String time;
    /**
     * The alternate name lets this one class read payloads that put the list under data instead of
     * gods. Renaming the field does not change the JSON keys, because the annotation fixes both
     * names.
     */
    @SerializedName(value = "gods", alternate = "data")
    private List<GodBean> gods;

    public List<GodBean> getGods() {
        return gods;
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

    public void setGods(List<GodBean> gods) {
        this.gods = gods;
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

    /**
     * One stage of a god. num is a primitive int that defaults to 0 when the JSON omits it, and
     * wishes stays null when absent, so callers must check it before iterating.
     */
    public static class GodStage {
        private int num;
        private List<WishBean> wishes;

        public int getNum() {
            return num;
        }

        public List<WishBean> getWishes() {
            return wishes;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public void setWishes(List<WishBean> wishes) {
            this.wishes = wishes;
        }
    }

    /**
     * godId is a primitive int, so a missing id reads as 0 and cannot be told apart from a real 0.
     * stages may be null, and getStages returns the stored list itself, so edits by callers change
     * this bean.
     */
    public static class GodBean {
        private int godId;
        private String tex;
        private String godName;
        private String godTips;
        private List<GodStage> stages;

        public int getGodId() {
            return godId;
        }

        public String getGodName() {
            return godName;
        }

        public String getGodTips() {
            return godTips;
        }

        public List<GodStage> getStages() {
            return stages;
        }

        public String getTex() {
            return tex;
        }

        public void setGodId(int godId) {
            this.godId = godId;
        }

        public void setGodName(String godName) {
            this.godName = godName;
        }

        public void setGodTips(String godTips) {
            this.godTips = godTips;
        }

        public void setStages(List<GodStage> stages) {
            this.stages = stages;
        }

        public void setTex(String tex) {
            this.tex = tex;
        }
    }

    /**
     * One wish option within a stage. id is a long, unlike the int godId, so the two ids are not
     * interchangeable without conversion. dragon is an int and reads as 0 when absent; the string
     * fields stay null when absent.
     */
    public static class WishBean {
        private long id;
        private String name;
        private String desc;
        private String icon;
        private int dragon;
        private String type;

        public String getDesc() {
            return desc;
        }

        public int getDragon() {
            return dragon;
        }

        public String getIcon() {
            return icon;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setDragon(int dragon) {
            this.dragon = dragon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
