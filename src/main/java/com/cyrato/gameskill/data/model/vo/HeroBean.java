/*
 * One hero slot in a lineup. Its field names keep snake_case, and the accessors repeat them as
 * getHero_id or isIs_carry_hero, so renaming a field also changes its accessor names.
 */
package com.cyrato.gameskill.data.model.vo;

public class HeroBean {
    private String chess_type;
    private String equipment_id;
    private String hero_id;
    /**
     * The only camelCase field; a primitive int, so it reads as 0 until set.
     */
    private int idInLineup;
    /**
     * Exposed through isIs_carry_hero, because the bean rule prefixes a boolean field's name with
     * is, even when the name already starts with is.
     */
    private boolean is_carry_hero;
    private String location;

    public String getChess_type() {
        return chess_type;
    }

    public String getEquipment_id() {
        return equipment_id;
    }

    public String getHero_id() {
        return hero_id;
    }

    public int getIdInLineup() {
        return idInLineup;
    }

    public String getLocation() {
        return location;
    }

    public boolean isIs_carry_hero() {
        return is_carry_hero;
    }

    public void setChess_type(String chess_type) {
        this.chess_type = chess_type;
    }

    public void setEquipment_id(String equipment_id) {
        this.equipment_id = equipment_id;
    }

    public void setHero_id(String hero_id) {
        this.hero_id = hero_id;
    }

    public void setIdInLineup(int idInLineup) {
        this.idInLineup = idInLineup;
    }

    public void setIs_carry_hero(boolean is_carry_hero) {
        this.is_carry_hero = is_carry_hero;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
