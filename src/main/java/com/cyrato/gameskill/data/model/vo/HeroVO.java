/*
 * Flat record describing one hero: identity, art, numeric stats, prices, skill text and several
 * ids, all held as strings. It has only getters, setters and a toString, so it does no parsing and
 * no checking. GameDataVO keeps these records in a string-keyed map. Any change to the fields must
 * also be made in toString, which lists every field by hand.
 */
package com.cyrato.gameskill.data.model.vo;

public class HeroVO {
    private String id; // 英雄ID

    private String name;
    /**
     * Named clazz because class is a reserved word in Java and cannot be used as a field name.
     */
    private String clazz;
    private String heroPaint;
    private String heroType;
    private String picture;
    /**
     * These stat values are kept as text exactly as received. Callers that need numbers must
     * convert them and handle null, blank or non-numeric text themselves.
     */
    private String armor;
    private String attackRange;
    private String attackSpeed;
    private String criticalStrikeChance;
    private String initAttackDamage;
    private String initHP;
    private String initMP;
    private String maxMP;
    private String magicResist;
    /**
     * Three separate price strings; nothing in this class links them or checks that they agree.
     */
    private String buyPrice;
    private String sellPrice;
    private String price;

    /**
     * Spelled setid in lowercase, so its accessors are getSetid and setSetid. These differ from
     * the setId accessors on GameDataVO and the other responses.
     */
    private String setid;
    private String showHeroTag;
    /**
     * The capital ID gives the accessors getMapID and setMapID; code that builds accessor names
     * from a plain bean pattern must match this spelling.
     */
    private String mapID;
    /**
     * The skill fields are free text or icon references, kept unparsed; skillBriefValue and
     * skillValueDesc are strings, not numbers.
     */
    private String skillName;
    private String skillDesc;
    private String skillIcon;
    private String skillBriefValue;
    private String skillValueDesc;
    private String species;
    /**
     * A second identifier beside id; this class keeps both without relating them, so callers must
     * choose which one to match on.
     */
    private String tftHeroId;


    public String getArmor() {
        return armor;
    }

    public String getAttackRange() {
        return attackRange;
    }

    public String getAttackSpeed() {
        return attackSpeed;
    }

    public String getBuyPrice() {
        return buyPrice;
    }

    public String getClazz() {
        return clazz;
    }

    public String getCriticalStrikeChance() {
        return criticalStrikeChance;
    }

    public String getHeroPaint() {
        return heroPaint;
    }

    public String getHeroType() {
        return heroType;
    }

    public String getId() {
        return id;
    }

    public String getInitAttackDamage() {
        return initAttackDamage;
    }

    public String getInitHP() {
        return initHP;
    }

    public String getInitMP() {
        return initMP;
    }

    public String getMagicResist() {
        return magicResist;
    }

    public String getMapID() {
        return mapID;
    }

    public String getMaxMP() {
        return maxMP;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public String getPrice() {
        return price;
    }

    public String getSellPrice() {
        return sellPrice;
    }

    public String getSetid() {
        return setid;
    }

    public String getShowHeroTag() {
        return showHeroTag;
    }

    public String getSkillBriefValue() {
        return skillBriefValue;
    }

    public String getSkillDesc() {
        return skillDesc;
    }

    public String getSkillIcon() {
        return skillIcon;
    }

    public String getSkillName() {
        return skillName;
    }

    public String getSkillValueDesc() {
        return skillValueDesc;
    }

    public String getSpecies() {
        return species;
    }

    public String getTftHeroId() {
        return tftHeroId;
    }

    public void setArmor(String armor) {
        this.armor = armor;
    }

    public void setAttackRange(String attackRange) {
        this.attackRange = attackRange;
    }

    public void setAttackSpeed(String attackSpeed) {
        this.attackSpeed = attackSpeed;
    }

    public void setBuyPrice(String buyPrice) {
        this.buyPrice = buyPrice;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public void setCriticalStrikeChance(String criticalStrikeChance) {
        this.criticalStrikeChance = criticalStrikeChance;
    }

    public void setHeroPaint(String heroPaint) {
        this.heroPaint = heroPaint;
    }

    public void setHeroType(String heroType) {
        this.heroType = heroType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInitAttackDamage(String initAttackDamage) {
        this.initAttackDamage = initAttackDamage;
    }

    public void setInitHP(String initHP) {
        this.initHP = initHP;
    }

    public void setInitMP(String initMP) {
        this.initMP = initMP;
    }

    public void setMagicResist(String magicResist) {
        this.magicResist = magicResist;
    }

    public void setMapID(String mapID) {
        this.mapID = mapID;
    }

    public void setMaxMP(String maxMP) {
        this.maxMP = maxMP;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSellPrice(String sellPrice) {
        this.sellPrice = sellPrice;
    }

    public void setSetid(String setid) {
        this.setid = setid;
    }

    public void setShowHeroTag(String showHeroTag) {
        this.showHeroTag = showHeroTag;
    }

    public void setSkillBriefValue(String skillBriefValue) {
        this.skillBriefValue = skillBriefValue;
    }

    public void setSkillDesc(String skillDesc) {
        this.skillDesc = skillDesc;
    }

    public void setSkillIcon(String skillIcon) {
        this.skillIcon = skillIcon;
    }

    public void setSkillName(String skillName) {
        this.skillName = skillName;
    }

    public void setSkillValueDesc(String skillValueDesc) {
        this.skillValueDesc = skillValueDesc;
    }

    public void setSpecies(String species) {
        this.species = species;
    }

    public void setTftHeroId(String tftHeroId) {
        this.tftHeroId = tftHeroId;
    }

    @Override
    public String toString() {
        // Prints every field, but mapID comes last instead of in its declared position after
        // showHeroTag, so the printed order does not follow the field order.
        return "HeroVO{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", clazz='" + clazz + '\'' +
                ", heroPaint='" + heroPaint + '\'' +
                ", heroType='" + heroType + '\'' +
                ", picture='" + picture + '\'' +
                ", armor='" + armor + '\'' +
                ", attackRange='" + attackRange + '\'' +
                ", attackSpeed='" + attackSpeed + '\'' +
                ", criticalStrikeChance='" + criticalStrikeChance + '\'' +
                ", initAttackDamage='" + initAttackDamage + '\'' +
                ", initHP='" + initHP + '\'' +
                ", initMP='" + initMP + '\'' +
                ", maxMP='" + maxMP + '\'' +
                ", magicResist='" + magicResist + '\'' +
                ", buyPrice='" + buyPrice + '\'' +
                ", sellPrice='" + sellPrice + '\'' +
                ", price='" + price + '\'' +
                ", setid='" + setid + '\'' +
                ", showHeroTag='" + showHeroTag + '\'' +
                ", skillName='" + skillName + '\'' +
                ", skillDesc='" + skillDesc + '\'' +
                ", skillIcon='" + skillIcon + '\'' +
                ", skillBriefValue='" + skillBriefValue + '\'' +
                ", skillValueDesc='" + skillValueDesc + '\'' +
                ", species='" + species + '\'' +
                ", tftHeroId='" + tftHeroId + '\'' +
                ", mapID='" + mapID + '\'' +
                '}';
    }
}
