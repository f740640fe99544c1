/*
 * Reduces a single-match short memory snapshot to a stable fingerprint string. toCanonicalText
 * writes each top-level field as a key=value line in a fixed order, the encode helpers flatten
 * nested lists and objects into that text, and fingerprint hashes the result with SHA-256 and
 * prefixes "sha256:". The helpers share one scheme: joinFields trims each field and joins with
 * '|', addIfPresent drops entries that are empty or only pipes, and every list encoder sorts its
 * entries before joining with ','. Because of the sorting, the order of elements in input lists
 * does not change the result. The delta section differs: its parts keep a fixed order, and a
 * nonblank source signature replaces all of them. All methods are static and keep no state.
 */
package com.cyrato.gameskill.data.local.memory.shortfile;

import com.cyrato.gameskill.data.local.memory.vo.DeltaShortMemorySnapshotVO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


/**
 * 单场短期记忆快照指纹工具。
 */
public abstract class SnapshotFingerprint {

    /**
     * A null snapshot canonicalizes to empty text, so every null snapshot gets the same
     * fingerprint; any difference in the canonical text, even one character, gives a different
     * digest.
     */
    public static String fingerprint(ShortMatchMemorySnapshotVO snapshot) {
        return "sha256:" + sha256Hex(toCanonicalText(snapshot));
    }

    /**
     * The key names are part of the hashed text, so renaming a key, reordering these calls or
     * adding a field changes every fingerprint computed before; e.g. a snapshot with only gameId
     * "g1" set starts "gameId=g1\nsnapshotType=\n" and still emits all nineteen lines.
     */
    public static String toCanonicalText(ShortMatchMemorySnapshotVO snapshot) {
        StringBuilder sb = new StringBuilder();
        // Returning "" here, rather than nineteen empty key lines, keeps a null snapshot distinct
        // from a snapshot whose fields are all null.
        if (snapshot == null) {
            return "";
        }
        appendField(sb, "gameId", snapshot.getGameId());
        appendField(sb, "snapshotType", snapshot.getSnapshotType());
        appendField(sb, "stage", snapshot.getStage());
        appendField(sb, "stageType", snapshot.getStageType());
        appendField(sb, "level", snapshot.getLevel());
        appendField(sb, "exp", snapshot.getExp());
        appendField(sb, "gold", snapshot.getGold());
        appendField(sb, "goldToLevel", snapshot.getGoldToLevel());
        appendField(sb, "hp", snapshot.getHp());
        appendField(sb, "winStreak", snapshot.getWinStreak());
        appendField(sb, "loseStreak", snapshot.getLoseStreak());
        appendField(sb, "board", encodeBoard(snapshot.getBoard()));
        appendField(sb, "bench", encodeBench(snapshot.getBench()));
        appendField(sb, "augments", encodeAugments(snapshot.getAugments()));
        appendField(sb, "itemComponents", encodeStringList(snapshot.getItemComponents()));
        appendField(sb, "craftedItems", encodeCraftedItems(snapshot.getCraftedItems()));
        appendField(sb, "combineRecommends", encodeCombineRecommends(snapshot.getCombineRecommends()));
        appendField(sb, "opponent", encodeOpponent(snapshot.getOpponent()));
        appendField(sb, "delta", encodeDelta(snapshot.getDelta()));
        return sb.toString();
    }

    /**
     * Top-level values are not trimmed: they go through StringBuilder.append(Object), i.e.
     * String.valueOf, so a gameId of " g1" and one of "g1" produce different lines, unlike the
     * nested fields that joinFields trims.
     */
    public static void appendField(StringBuilder sb, String key, Object value) {
        sb.append(key).append('=')
                .append(value == null ? "" : value)
                .append('\n');
    }

    /**
     * Each unit becomes name|star|role|traits, e.g. name "X", star 2, role null, traits ["b", " a
     * "] gives "X|2||a,b"; a unit whose fields are all empty yields "|||", which addIfPresent
     * drops.
     */
    public static String encodeBoard(List<ShortMatchMemorySnapshotVO.UnitVO> board) {
        List<String> items = new ArrayList<>();
        if (board != null) {
            for (ShortMatchMemorySnapshotVO.UnitVO unit : board) {
                if (unit == null) {
                    continue;
                }
                addIfPresent(items, joinFields(
                        unit.getName(),
                        unit.getStarLevel(),
                        unit.getRole(),
                        encodeStringList(unit.getTraits())
                ));
            }
        }
        // Natural String order makes the board's order irrelevant; duplicates are kept, so two
        // identical units produce two identical entries and still differ from one.
        Collections.sort(items);
        return String.join(",", items);
    }

    /**
     * Same scheme as encodeBoard with name|star|canUpgrade|role; canUpgrade is rendered by
     * String.valueOf, so true gives "true" and null leaves its slot empty.
     */
    public static String encodeBench(List<ShortMatchMemorySnapshotVO.BenchUnitVO> bench) {
        List<String> items = new ArrayList<>();
        if (bench != null) {
            for (ShortMatchMemorySnapshotVO.BenchUnitVO unit : bench) {
                if (unit == null) {
                    continue;
                }
                addIfPresent(items, joinFields(
                        unit.getName(),
                        unit.getStarLevel(),
                        unit.getCanUpgrade(),
                        unit.getRole()
                ));
            }
        }
        Collections.sort(items);
        return String.join(",", items);
    }

    /**
     * Five slots per augment in the order name|quality|type|effect|fitLevel, sorted across
     * augments like the board.
     */
    public static String encodeAugments(List<ShortMatchMemorySnapshotVO.AugmentVO> augments) {
        List<String> items = new ArrayList<>();
        if (augments != null) {
            for (ShortMatchMemorySnapshotVO.AugmentVO augment : augments) {
                if (augment == null) {
                    continue;
                }
                addIfPresent(items, joinFields(
                        augment.getName(),
                        augment.getQuality(),
                        augment.getType(),
                        augment.getEffect(),
                        augment.getFitLevel()
                ));
            }
        }
        Collections.sort(items);
        return String.join(",", items);
    }

    /**
     * Entries begin with the name, so sorting is mostly by name; ties fall to the text of
     * assignHero and then priority, where "Sword|A|10" sorts before "Sword|A|9" because the
     * comparison is by characters, not numbers.
     */
    public static String encodeCraftedItems(List<ShortMatchMemorySnapshotVO.CraftedItemVO> craftedItems) {
        List<String> items = new ArrayList<>();
        if (craftedItems != null) {
            for (ShortMatchMemorySnapshotVO.CraftedItemVO item : craftedItems) {
                if (item == null) {
                    continue;
                }
                addIfPresent(items, joinFields(
                        item.getName(),
                        item.getAssignHero(),
                        item.getPriority()
                ));
            }
        }
        Collections.sort(items);
        return String.join(",", items);
    }

    /**
     * Same three-slot scheme as crafted items, with the combine plan text in the first slot.
     */
    public static String encodeCombineRecommends(List<ShortMatchMemorySnapshotVO.CombineRecommendVO> recommends) {
        List<String> items = new ArrayList<>();
        if (recommends != null) {
            for (ShortMatchMemorySnapshotVO.CombineRecommendVO recommend : recommends) {
                if (recommend == null) {
                    continue;
                }
                addIfPresent(items, joinFields(
                        recommend.getCombinePlan(),
                        recommend.getAssignHero(),
                        recommend.getPriority()
                ));
            }
        }
        Collections.sort(items);
        return String.join(",", items);
    }

    /**
     * Two shapes: without a core power object only name|stage is encoded, with one all six slots
     * are, so an opponent "N" at stage "S" encodes as "N|S" but with an all-null core power as
     * "N|S||||".
     */
    public static String encodeOpponent(ShortMatchMemorySnapshotVO.OpponentVO opponent) {
        if (opponent == null) {
            return "";
        }
        ShortMatchMemorySnapshotVO.OpponentCorePowerVO corePower = opponent.getCorePower();
        if (corePower == null) {
            return normalizeField(joinFields(opponent.getName(), opponent.getDetectStage()));
        }
        return normalizeField(joinFields(
                opponent.getName(),
                opponent.getDetectStage(),
                corePower.getHp(),
                corePower.getCoreCarry(),
                encodeStringList(corePower.getCoreTraits()),
                corePower.getStrengthNote()
        ));
    }

    /**
     * Unlike the list encoders, the delta is never sorted: its parts are positional, so moving a
     * value to another field changes the text.
     */
    public static String encodeDelta(DeltaShortMemorySnapshotVO delta) {
        if (delta == null) {
            return "";
        }
        // A nonblank signature is returned trimmed and short-circuits everything else, so two
        // deltas with the same signature encode alike whatever their other fields hold.
        if (!trimOrEmpty(delta.getSourceSignature()).isEmpty()) {
            return trimOrEmpty(delta.getSourceSignature());
        }
        // 各部分按固定顺序拼接，不排序
        List<String> parts = new ArrayList<>();
        // Twenty-five slots joined by '|', each keeping its position even when empty; a delta with
        // only phase "P" set gives "P" followed by 24 pipes, and one with nothing set gives only
        // pipes, which addIfPresent drops.
        addIfPresent(parts, joinFields(
                delta.getPhase(),
                delta.getInMatch(),
                delta.getResult(),
                delta.getRemainingSeconds(),
                delta.getMatchElapsedSeconds(),
                delta.getCurrentMap(),
                delta.getCurrentSod(),
                delta.getCurrentLocation(),
                delta.getLastLocation(),
                delta.getBirthLocation(),
                delta.getCurrentProfit(),
                delta.getCurrentProfitDisplay(),
                delta.getEquipmentValue(),
                delta.getHuffCoinCount(),
                delta.getTriangleCoinCount(),
                delta.getCurrentKillCount(),
                delta.getHeadshots(),
                delta.getDogfaceCount(),
                delta.getKnockdownCount(),
                encodeStringList(delta.getMeDetectedGoods()),
                encodeStringList(delta.getEnemyDetectedGoods()),
                encodeStringList(delta.getDetectedRedItems()),
                delta.getExtracts(),
                delta.getFailedExtracts(),
                delta.getTotalValueExtracted()
        ));
        // Evacuation comes before route, and each is added only when at least one of its fields is
        // nonblank.
        addIfPresent(parts, encodeEvacuation(delta.getEvacuation()));
        addIfPresent(parts, encodeRoute(delta.getRoute()));
        return String.join(",", parts);
    }

    /**
     * Sixteen slots in declaration order from action through reasons; recordedAtMs is not read, so
     * two routes differing only in that value encode identically.
     */
    public static String encodeRoute(DeltaShortMemorySnapshotVO.RouteVO route) {
        if (route == null) {
            return "";
        }
        return normalizeField(joinFields(
                route.getAction(),
                route.getPriority(),
                route.getTitle(),
                route.getSummary(),
                route.getCurrentNodeId(),
                route.getCurrentName(),
                route.getTargetNodeId(),
                route.getTargetName(),
                route.getNextHopNodeId(),
                route.getNextHopName(),
                route.getExtractNodeId(),
                route.getExtractName(),
                route.getEstimatedTravelSeconds(),
                route.getRiskTier(),
                route.getExposureTier(),
                encodeStringList(route.getReasons())
        ));
    }

    /**
     * Five slots: action, score, title, summary and the sorted reasons; recordedAtMs is not read
     * here either.
     */
    public static String encodeEvacuation(DeltaShortMemorySnapshotVO.EvacuationVO evacuation) {
        if (evacuation == null) {
            return "";
        }
        return normalizeField(joinFields(
                evacuation.getAction(),
                evacuation.getScore(),
                evacuation.getTitle(),
                evacuation.getSummary(),
                encodeStringList(evacuation.getReasons())
        ));
    }

    /**
     * Values are trimmed, blanks and nulls dropped, then sorted, e.g. [" b", null, "a", ""] gives
     * "a,b"; duplicates survive, so ["a", "a"] gives "a,a".
     */
    public static String encodeStringList(List<String> values) {
        List<String> items = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                String normalized = trimOrEmpty(value);
                if (!normalized.isEmpty()) {
                    items.add(normalized);
                }
            }
        }
        Collections.sort(items);
        return String.join(",", items);
    }

    /**
     * Every argument takes a slot even when null or blank, which keeps positions aligned across
     * records, e.g. joinFields("A", null, 3) gives "A||3"; non-null values are rendered by
     * String.valueOf and then trimmed.
     */
    public static String joinFields(Object... fields) {
        List<String> items = new ArrayList<>();
        if (fields != null) {
            for (Object field : fields) {
                items.add(field == null ? "" : trimOrEmpty(String.valueOf(field)));
            }
        }
        return String.join("|", items);
    }

    /**
     * The stored entry is the trimmed form from normalizeField, not the raw value.
     */
    public static void addIfPresent(List<String> target, String value) {
        String normalized = normalizeField(value);
        if (!normalized.isEmpty()) {
            target.add(normalized);
        }
    }

    /**
     * 去除首尾空白；仅由分隔符 '|' 组成的值视为空。
     */
    public static String normalizeField(String value) {
        // Example: "||" becomes "", while "A||" is kept whole, trailing pipes included, because
        // one character other than '|' is enough.
        String trimmed = trimOrEmpty(value);
        if (trimmed.isEmpty()) {
            return "";
        }
        for (int i = 0; i < trimmed.length(); i++) {
            if (trimmed.charAt(i) != '|') {
                return trimmed;
            }
        }
        return "";
    }

    /**
     * String.trim strips only characters up to U+0020, so other Unicode spaces such as U+3000 stay
     * part of the value and of the fingerprint.
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The text is hashed as UTF-8; each of the 32 digest bytes is masked to 0..255 and printed as
     * two lowercase hex digits, giving 64 characters. A null text would throw, but fingerprint
     * always passes the non-null result of toCanonicalText.
     */
    public static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
