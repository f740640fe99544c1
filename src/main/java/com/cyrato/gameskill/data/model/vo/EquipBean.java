/*
 * Equipment record whose getters fall back between paired fields: desc falls back to basicDesc,
 * equipId to the parsed string id, and picture to icon. Only the fallback target of each pair has
 * a public setter here.
 */
package com.cyrato.gameskill.data.model.vo;

public class EquipBean {
    private String id;
    private String name;
    private String type;
    private String desc;
    private String basicDesc;
    private int equipId;
    private String icon;
    private String picture;

    /**
     * Returns desc unless it is null or only whitespace; otherwise returns basicDesc, which may
     * itself be null.
     */
    public String getDesc() {
        if (desc != null && !desc.trim().isEmpty()) {
            return desc;
        }
        return basicDesc;
    }

    /**
     * A nonzero equipId wins; otherwise the string id is parsed with no trimming. For example,
     * "12" yields 12, while " 12", "abc" or a null id all yield 0. So 0 means no usable id.
     */
    public int getEquipId() {
        if (equipId != 0) {
            return equipId;
        }
        try {
            return id == null ? 0 : Integer.parseInt(id);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * picture takes precedence whenever it has non-whitespace text, so setIcon has no visible
     * effect while picture is filled.
     */
    public String getIcon() {
        if (picture != null && !picture.trim().isEmpty()) {
            return picture;
        }
        return icon;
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

    public void setEquipId(int equipId) {
        this.equipId = equipId;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
