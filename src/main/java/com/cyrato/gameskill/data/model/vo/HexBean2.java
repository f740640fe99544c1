/*
 * Hex entry record with id, name, description, icon and level strings, fetter id and type fields,
 * an enhancement type string and an int legend flag. It has accessors only; HexResponse keeps
 * these entries in a string-keyed map.
 */
package com.cyrato.gameskill.data.model.vo;

public class HexBean2 {
    private String desc;
    private String fetterId;
    private String fetterType;
    /**
     * Snake_case name carried into the accessors getHero_enhancement_type and
     * setHero_enhancement_type.
     */
    private String hero_enhancement_type;
    private String icon;
    private String id;
    /**
     * Stored as an int and read through getIs_legend, not an is-prefixed boolean accessor, so
     * callers compare the number themselves; it is 0 when unset.
     */
    private int is_legend;
    /**
     * Held as a string, so comparing levels as text puts "10" before "9"; parse it before
     * comparing levels as numbers.
     */
    private String level;
    private String name;

    public String getDesc() {
        return desc;
    }

    public String getFetterId() {
        return fetterId;
    }

    public String getFetterType() {
        return fetterType;
    }

    public String getHero_enhancement_type() {
        return hero_enhancement_type;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public int getIs_legend() {
        return is_legend;
    }

    public String getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFetterId(String fetterId) {
        this.fetterId = fetterId;
    }

    public void setFetterType(String fetterType) {
        this.fetterType = fetterType;
    }

    public void setHero_enhancement_type(String hero_enhancement_type) {
        this.hero_enhancement_type = hero_enhancement_type;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIs_legend(int is_legend) {
        this.is_legend = is_legend;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }
}
