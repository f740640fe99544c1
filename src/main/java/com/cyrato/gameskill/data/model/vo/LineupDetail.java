/*
 * Holds one lineup record as plain fields with getters and setters. It also has five nested value
 * types for its structured parts: GodSelection, TaskItem, HeroReplace, CarryHeroEquipReplace and
 * HexBuff. Nothing here computes or validates. Every field starts as its default and takes
 * whatever a setter or a bean-style mapper puts in. Fields and accessors share the same snake_case
 * spelling, so the property found through getLine_name is named line_name, and renaming either
 * side alone breaks that pairing.
 */
package com.cyrato.gameskill.data.model.vo;

import java.util.List;
import java.util.Map;

/**
 * No constructor is declared, so the implicit no-arg one builds an empty instance that the setters
 * then fill.
 */
public class LineupDetail {

    private String line_name;
    private String line_tag;
    /**
     * Kept as raw text; nothing here parses it into a date or a number.
     */
    private String d_time;
    /**
     * Setters and getters pass this list by reference, so changes a caller makes to the list it
     * set or got show up in this object too; the same holds for every list and the map below.
     */
    private List<GodSelection> god_list;
    private CarryHeroEquipReplace carry_hero_equip_replace; // 核心装备替换
    /**
     * Several details are kept as plain strings rather than lists (this one, equipment_order,
     * task_info, location_info and others), and this class never reads their inner format.
     */
    private String equipment_info;
    private String equipment_order;
    private List<TaskItem> task_list;
    private String task_info;
    private String godreward_info;
    private List<HeroBean> hero_location;
    private String location_info;
    private List<HeroReplace> hero_replace;
    /**
     * Maps a String key to a list of HeroBean; the key format is not checked here, and a key that
     * is not present yields null from Map.get rather than an empty list.
     */
    private Map<String, List<HeroBean>> levelMap;
    private List<HeroBean> y21_early_heros;
    private List<HeroBean> y21_metaphase_heros;

    private String hex_info; // 海克斯偏好
    private String early_info;

    /**
     * Set independently of hex_info; nothing in this class keeps the two consistent.
     */
    private HexBuff hexbuff;


    private String level_3_heros;
    private String enemy_info;

    /**
     * Unlike the other fields this one is camelCase, so its bean property name is shareCode, not
     * share_code.
     */
    private String shareCode;

    /**
     * Static, so it can be created without an outer LineupDetail, as reflective no-arg
     * construction needs; replace_heros is a single string that is not split here.
     */
    public static class HeroReplace {
        private String hero_id;
        private String replace_heros;

        public String getHero_id() {
            return hero_id;
        }

        public String getReplace_heros() {
            return replace_heros;
        }

        public void setHero_id(String hero_id) {
            this.hero_id = hero_id;
        }

        public void setReplace_heros(String replace_heros) {
            this.replace_heros = replace_heros;
        }
    }

    /**
     * Two string slots, main and backup; neither is required, so either may be null when the
     * source leaves it out.
     */
    public static class CarryHeroEquipReplace {
        private String main;
        private String backup;

        public String getMain() {
            return main;
        }

        public String getBackup() {
            return backup;
        }

        public void setMain(String main) {
            this.main = main;
        }

        public void setBackup(String backup) {
            this.backup = backup;
        }
    }

    /**
     * god_id and stage_num are primitives, so a value that is absent reads as 0 and cannot be told
     * apart from an explicit 0; wishes is a list of boxed Long and may itself be null.
     */
    public static class GodSelection {
        private int god_id;
        private int stage_num;
        private List<Long> wishes;

        public int getGod_id() {
            return god_id;
        }

        public int getStage_num() {
            return stage_num;
        }

        public List<Long> getWishes() {
            return wishes;
        }

        public void setGod_id(int god_id) {
            this.god_id = god_id;
        }

        public void setStage_num(int stage_num) {
            this.stage_num = stage_num;
        }

        public void setWishes(List<Long> wishes) {
            this.wishes = wishes;
        }
    }

    /**
     * chess_id is text, while task_id is a primitive long that stays 0 when never set.
     */
    public static class TaskItem {
        private String chess_id;
        private long task_id;

        public String getChess_id() {
            return chess_id;
        }

        public long getTask_id() {
            return task_id;
        }

        public void setChess_id(String chess_id) {
            this.chess_id = chess_id;
        }

        public void setTask_id(long task_id) {
            this.task_id = task_id;
        }
    }

    /**
     * Pairs a recomm string with a replace string; both stay null until set.
     */
    public static class HexBuff {
        private String recomm;
        private String replace;

        public String getRecomm() {
            return recomm;
        }

        public String getReplace() {
            return replace;
        }

        public void setRecomm(String recomm) {
            this.recomm = recomm;
        }

        public void setReplace(String replace) {
            this.replace = replace;
        }
    }


    public String getLine_name() {
        return line_name;
    }

    public String getLine_tag() {
        return line_tag;
    }

    public String getD_time() {
        return d_time;
    }

    /**
     * Returns the stored list itself, or null if it was never set, so check for null before
     * iterating.
     */
    public List<GodSelection> getGod_list() {
        return god_list;
    }

    public CarryHeroEquipReplace getCarry_hero_equip_replace() {
        return carry_hero_equip_replace;
    }

    public String getEquipment_info() {
        return equipment_info;
    }

    public String getEquipment_order() {
        return equipment_order;
    }

    public List<TaskItem> getTask_list() {
        return task_list;
    }

    public String getTask_info() {
        return task_info;
    }

    public String getGodreward_info() {
        return godreward_info;
    }

    public List<HeroBean> getHero_location() {
        return hero_location;
    }

    public String getLocation_info() {
        return location_info;
    }

    public List<HeroReplace> getHero_replace() {
        return hero_replace;
    }

    public Map<String, List<HeroBean>> getLevelMap() {
        return levelMap;
    }

    public List<HeroBean> getY21_early_heros() {
        return y21_early_heros;
    }

    public List<HeroBean> getY21_metaphase_heros() {
        return y21_metaphase_heros;
    }


    public void setLine_name(String line_name) {
        this.line_name = line_name;
    }

    public void setLine_tag(String line_tag) {
        this.line_tag = line_tag;
    }

    public void setD_time(String d_time) {
        this.d_time = d_time;
    }

    public void setGod_list(List<GodSelection> god_list) {
        this.god_list = god_list;
    }

    public void setCarry_hero_equip_replace(CarryHeroEquipReplace carry_hero_equip_replace) {
        this.carry_hero_equip_replace = carry_hero_equip_replace;
    }

    public void setEquipment_info(String equipment_info) {
        this.equipment_info = equipment_info;
    }

    public void setEquipment_order(String equipment_order) {
        this.equipment_order = equipment_order;
    }

    public void setTask_list(List<TaskItem> task_list) {
        this.task_list = task_list;
    }

    public void setTask_info(String task_info) {
        this.task_info = task_info;
    }

    public void setGodreward_info(String godreward_info) {
        this.godreward_info = godreward_info;
    }

    public void setHero_location(List<HeroBean> hero_location) {
        this.hero_location = hero_location;
    }

    public void setLocation_info(String location_info) {
        this.location_info = location_info;
    }

    public void setHero_replace(List<HeroReplace> hero_replace) {
        this.hero_replace = hero_replace;
    }

    public void setLevelMap(Map<String, List<HeroBean>> levelMap) {
        this.levelMap = levelMap;
    }

    public void setY21_early_heros(List<HeroBean> y21_early_heros) {
        this.y21_early_heros = y21_early_heros;
    }

    public void setY21_metaphase_heros(List<HeroBean> y21_metaphase_heros) {
        this.y21_metaphase_heros = y21_metaphase_heros;
    }

    public String getHex_info() {
        return hex_info;
    }

    public void setHex_info(String hex_info) {
        this.hex_info = hex_info;
    }

    public String getEarly_info() {
        return early_info;
    }

    public void setEarly_info(String early_info) {
        this.early_info = early_info;
    }

    public HexBuff getHexbuff() {
        return hexbuff;
    }

    public void setHexbuff(HexBuff hexbuff) {
        this.hexbuff = hexbuff;
    }

    public String getLevel_3_heros() {
        return level_3_heros;
    }

    public void setLevel_3_heros(String level_3_heros) {
        this.level_3_heros = level_3_heros;
    }

    public String getEnemy_info() {
        return enemy_info;
    }

    public void setEnemy_info(String enemy_info) {
        this.enemy_info = enemy_info;
    }

    public String getShareCode() {
        return shareCode;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }
}
