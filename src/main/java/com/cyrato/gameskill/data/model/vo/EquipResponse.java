/*
 * Equipment response that accepts the item list either as an equips list or as a data map, merged
 * by getEquips. findByIdsInOrder then resolves a caller's id strings against that list, keeping
 * the caller's order.
 */
package com.cyrato.gameskill.data.model.vo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EquipResponse {
    private String version;
    private String season;
    private String setId;
    private String time;
    private List<EquipBean> equips;
    /**
     * Read only by getEquips, and only when equips is null; there is no setter for it.
     */
    private Map<String, EquipBean> data;

    /**
     * First builds a map from getEquipId to bean, skipping null beans and id 0; when two beans
     * share an id, the later one overwrites the earlier. It then walks ids in order, trimming and
     * parsing each and dropping null, unknown or non-numeric entries. Example: ids {"3", " 7",
     * "x", "3"} with beans 3 and 7 yields [3, 7, 3], so repeats are kept. Empty or null ids, or an
     * empty source, return an immutable empty list.
     */
    public List<EquipBean> findByIdsInOrder(String[] ids) {
        List<EquipBean> source = getEquips();
        if (ids == null || ids.length == 0 || source.isEmpty()) {
            return Collections.emptyList();
        }
        Map<Integer, EquipBean> byId = new HashMap<>();
        for (EquipBean equip : source) {
            if (equip != null && equip.getEquipId() != 0) {
                byId.put(equip.getEquipId(), equip);
            }
        }
        List<EquipBean> result = new ArrayList<>();
        for (String rawId : ids) {
            if (rawId == null) {
                continue;
            }
            try {
                EquipBean equip = byId.get(Integer.parseInt(rawId.trim()));
                if (equip != null) {
                    result.add(equip);
                }
            } catch (NumberFormatException ignored) {
                // Skip ids that are not numeric.
            }
        }
        return result;
    }

    /**
     * Prefers equips even when it is empty; only a null equips falls back to a new list of the
     * data map's values, in the map's iteration order. The final case returns an immutable empty
     * list, so callers must not add to the result.
     */
    public List<EquipBean> getEquips() {
        if (equips != null) {
            return equips;
        }
        if (data != null && !data.isEmpty()) {
            return new ArrayList<>(data.values());
        }
        return Collections.emptyList();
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

    public void setEquips(List<EquipBean> equips) {
        this.equips = equips;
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
}
