/*
 * Converts live ShortMemorySnapshotPayloadVO and DialogMessageVO objects into this package's
 * storage beans. toSnapshotVO is the entry point for snapshots: it resolves a capture time, copies
 * scalar fields and hands each list and the opponent to a dedicated helper that builds new nested
 * objects and skips null elements. The list helpers take raw List parameters, return a fresh
 * ArrayList and never return null, while toDialogVO, toOpponentVO, toCorePowerVO and toSnapshotVO
 * return null for null input. The class is abstract, has only static methods and holds no state,
 * so calls can happen in any order.
 */
package com.cyrato.gameskill.data.local.memory.shortfile;

import com.cyrato.gameskill.data.local.memory.vo.DialogMessageVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemorySnapshotPayloadVO;

import java.util.ArrayList;
import java.util.List;

public abstract class ShortMemoryConverter {

    /**
     * Returns an empty list for null and otherwise a new ArrayList with the same elements in the
     * same order; the elements themselves are shared, so [a, b] becomes a new list holding the
     * same a and b.
     */
    public static List copyList(List list) {
        if (list == null) {
            return new ArrayList();
        }
        return new ArrayList(list);
    }

    // Prefers the recognition timestamp, then the last-seen time, then the first-seen time.
    public static Long resolveCapturedAt(ShortMemorySnapshotPayloadVO capturedAt) {
        // The payload itself must not be null, because calling getRecognitionMeta on null throws.
        // Example: recognition timestamp null, lastSeenAt 500, firstSeenAt 100 gives 500; if all
        // three are null the result is null.
        if (capturedAt.getRecognitionMeta() != null && capturedAt.getRecognitionMeta().getTimestamp() != null) {
            return capturedAt.getRecognitionMeta().getTimestamp();
        }
        if (capturedAt.getLastSeenAt() != null) {
            return capturedAt.getLastSeenAt();
        }
        return capturedAt.getFirstSeenAt();
    }

    /**
     * Input order is kept and null entries are dropped, so [x, null, y] yields two AugmentVOs for
     * x and y; a null list yields an empty list.
     */
    public static List toAugmentVOs(List list) {
        ShortMatchMemorySnapshotVO.AugmentVO augmentVO;
        ArrayList arrayList = new ArrayList();
        if (list != null) {
            // The cast is unchecked, so a list holding anything other than payload AugmentVO
            // objects fails with ClassCastException when the loop reaches that element.
            for (ShortMemorySnapshotPayloadVO.AugmentVO augmentVO2 : (List<ShortMemorySnapshotPayloadVO.AugmentVO>) list) {
                // The null branch only feeds the check below, and that check is what skips the
                // element.
                if (augmentVO2 == null) {
                    augmentVO = null;
                } else {
                    augmentVO = new ShortMatchMemorySnapshotVO.AugmentVO();
                    augmentVO.setName(augmentVO2.getName());
                    augmentVO.setQuality(augmentVO2.getQuality());
                    augmentVO.setType(augmentVO2.getType());
                    augmentVO.setEffect(augmentVO2.getEffect());
                    augmentVO.setFitLevel(augmentVO2.getFitLevel());
                }
                if (augmentVO != null) {
                    arrayList.add(augmentVO);
                }
            }
        }
        return arrayList;
    }

    /**
     * Builds each BenchUnitVO with the no-argument constructor and setters so that role is copied
     * too, which the three-argument constructor does not accept.
     */
    public static List toBenchUnitVOs(List list) {
        ShortMatchMemorySnapshotVO.BenchUnitVO benchUnitVO;
        ArrayList arrayList = new ArrayList();
        if (list != null) {
            for (ShortMemorySnapshotPayloadVO.BenchUnitVO benchUnitVO2 : (List<ShortMemorySnapshotPayloadVO.BenchUnitVO>) list) {
                if (benchUnitVO2 == null) {
                    benchUnitVO = null;
                } else {
                    benchUnitVO = new ShortMatchMemorySnapshotVO.BenchUnitVO();
                    benchUnitVO.setName(benchUnitVO2.getName());
                    benchUnitVO.setStarLevel(benchUnitVO2.getStarLevel());
                    benchUnitVO.setCanUpgrade(benchUnitVO2.getCanUpgrade());
                    benchUnitVO.setRole(benchUnitVO2.getRole());
                }
                if (benchUnitVO != null) {
                    arrayList.add(benchUnitVO);
                }
            }
        }
        return arrayList;
    }

    /**
     * Reads payload BoardUnitVO entries and emits UnitVO objects, with the same ordering and null
     * skipping as the other list helpers.
     */
    public static List toBoardUnitVOs(List list) {
        ShortMatchMemorySnapshotVO.UnitVO unitVO;
        ArrayList arrayList = new ArrayList();
        if (list != null) {
            for (ShortMemorySnapshotPayloadVO.BoardUnitVO boardUnitVO : (List<ShortMemorySnapshotPayloadVO.BoardUnitVO>) list) {
                if (boardUnitVO == null) {
                    unitVO = null;
                } else {
                    unitVO = new ShortMatchMemorySnapshotVO.UnitVO();
                    unitVO.setName(boardUnitVO.getName());
                    unitVO.setStarLevel(boardUnitVO.getStarLevel());
                    unitVO.setRole(boardUnitVO.getRole());
                    // copyList turns a null traits list into an empty one, so converted board
                    // units never have null traits.
                    unitVO.setTraits(copyList(boardUnitVO.getTraits()));
                }
                if (unitVO != null) {
                    arrayList.add(unitVO);
                }
            }
        }
        return arrayList;
    }

    /**
     * Same null handling and ordering as toAugmentVOs; all three strings are copied by reference.
     */
    public static List toCombineRecommendVOs(List list) {
        ShortMatchMemorySnapshotVO.CombineRecommendVO combineRecommendVO;
        ArrayList arrayList = new ArrayList();
        if (list != null) {
            for (ShortMemorySnapshotPayloadVO.CombineRecommendVO combineRecommendVO2 : (List<ShortMemorySnapshotPayloadVO.CombineRecommendVO>) list) {
                if (combineRecommendVO2 == null) {
                    combineRecommendVO = null;
                } else {
                    combineRecommendVO = new ShortMatchMemorySnapshotVO.CombineRecommendVO();
                    combineRecommendVO.setCombinePlan(combineRecommendVO2.getCombinePlan());
                    combineRecommendVO.setAssignHero(combineRecommendVO2.getAssignHero());
                    combineRecommendVO.setPriority(combineRecommendVO2.getPriority());
                }
                if (combineRecommendVO != null) {
                    arrayList.add(combineRecommendVO);
                }
            }
        }
        return arrayList;
    }

    /**
     * Mirrors toCombineRecommendVOs, copying the name instead of the combine plan.
     */
    public static List toCraftedItemVOs(List list) {
        ShortMatchMemorySnapshotVO.CraftedItemVO craftedItemVO;
        ArrayList arrayList = new ArrayList();
        if (list != null) {
            for (ShortMemorySnapshotPayloadVO.CraftedItemVO craftedItemVO2 : (List<ShortMemorySnapshotPayloadVO.CraftedItemVO>) list) {
                if (craftedItemVO2 == null) {
                    craftedItemVO = null;
                } else {
                    craftedItemVO = new ShortMatchMemorySnapshotVO.CraftedItemVO();
                    craftedItemVO.setName(craftedItemVO2.getName());
                    craftedItemVO.setAssignHero(craftedItemVO2.getAssignHero());
                    craftedItemVO.setPriority(craftedItemVO2.getPriority());
                }
                if (craftedItemVO != null) {
                    arrayList.add(craftedItemVO);
                }
            }
        }
        return arrayList;
    }

    /**
     * Maps role, content and intent directly and the message timestamp to createdAt; seq is left
     * unset.
     */
    public static ShortMatchMemoryDialogVO toDialogVO(DialogMessageVO dialogMessageVO) {
        if (dialogMessageVO == null) {
            return null;
        }
        ShortMatchMemoryDialogVO shortMatchMemoryDialogVO = new ShortMatchMemoryDialogVO();
        shortMatchMemoryDialogVO.setRole(dialogMessageVO.getRole());
        shortMatchMemoryDialogVO.setContent(dialogMessageVO.getContent());
        shortMatchMemoryDialogVO.setIntent(dialogMessageVO.getIntent());
        shortMatchMemoryDialogVO.setCreatedAt(dialogMessageVO.getTimestamp());
        return shortMatchMemoryDialogVO;
    }

    /**
     * A null opponent gives null; a non-null opponent with no core power gives an OpponentVO whose
     * corePower is null.
     */
    public static ShortMatchMemorySnapshotVO.OpponentVO toOpponentVO(ShortMemorySnapshotPayloadVO.OpponentSnapshotVO opponentSnapshotVO) {
        if (opponentSnapshotVO == null) {
            return null;
        }
        ShortMatchMemorySnapshotVO.OpponentVO opponentVO2 = new ShortMatchMemorySnapshotVO.OpponentVO();
        opponentVO2.setName(opponentSnapshotVO.getName());
        opponentVO2.setDetectStage(opponentSnapshotVO.getDetectStage());
        opponentVO2.setCorePower(toCorePowerVO(opponentSnapshotVO.getCorePower()));
        return opponentVO2;
    }

    /**
     * coreTraits goes through copyList, so the result never shares the payload's trait list and is
     * empty rather than null.
     */
    public static ShortMatchMemorySnapshotVO.OpponentCorePowerVO toCorePowerVO(ShortMemorySnapshotPayloadVO.OpponentCorePowerVO opponentCorePowerVO) {
        if (opponentCorePowerVO == null) {
            return null;
        }
        ShortMatchMemorySnapshotVO.OpponentCorePowerVO opponentCorePowerVO3 = new ShortMatchMemorySnapshotVO.OpponentCorePowerVO();
        opponentCorePowerVO3.setHp(opponentCorePowerVO.getHp());
        opponentCorePowerVO3.setCoreCarry(opponentCorePowerVO.getCoreCarry());
        opponentCorePowerVO3.setCoreTraits(copyList(opponentCorePowerVO.getCoreTraits()));
        opponentCorePowerVO3.setStrengthNote(opponentCorePowerVO.getStrengthNote());
        return opponentCorePowerVO3;
    }

    /**
     * A null payload gives null. Each list field comes back non-null because the helpers always
     * return a list, so a payload with myLineup null produces an empty board; opponent and delta
     * can still be null.
     */
    public static ShortMatchMemorySnapshotVO toSnapshotVO(ShortMemorySnapshotPayloadVO shortMemorySnapshotPayloadVO) {
        if (shortMemorySnapshotPayloadVO == null) {
            return null;
        }
        ShortMatchMemorySnapshotVO shortMatchMemorySnapshotVO = new ShortMatchMemorySnapshotVO();
        // Runs only after the null check above, since resolveCapturedAt dereferences the payload
        // without checking it.
        shortMatchMemorySnapshotVO.setCapturedAt(resolveCapturedAt(shortMemorySnapshotPayloadVO));
        shortMatchMemorySnapshotVO.setGameId(shortMemorySnapshotPayloadVO.getGameId());
        shortMatchMemorySnapshotVO.setSnapshotType(shortMemorySnapshotPayloadVO.getSnapshotType());
        shortMatchMemorySnapshotVO.setStage(shortMemorySnapshotPayloadVO.getStage());
        shortMatchMemorySnapshotVO.setStageType(shortMemorySnapshotPayloadVO.getStageType());
        shortMatchMemorySnapshotVO.setLevel(shortMemorySnapshotPayloadVO.getLevel());
        shortMatchMemorySnapshotVO.setExp(shortMemorySnapshotPayloadVO.getExp());
        shortMatchMemorySnapshotVO.setGold(shortMemorySnapshotPayloadVO.getGold());
        shortMatchMemorySnapshotVO.setGoldToLevel(shortMemorySnapshotPayloadVO.getGoldToLevel());
        shortMatchMemorySnapshotVO.setHp(shortMemorySnapshotPayloadVO.getHp());
        shortMatchMemorySnapshotVO.setWinStreak(shortMemorySnapshotPayloadVO.getWinStreak());
        shortMatchMemorySnapshotVO.setLoseStreak(shortMemorySnapshotPayloadVO.getLoseStreak());
        shortMatchMemorySnapshotVO.setBoard(toBoardUnitVOs(shortMemorySnapshotPayloadVO.getMyLineup()));
        shortMatchMemorySnapshotVO.setBench(toBenchUnitVOs(shortMemorySnapshotPayloadVO.getBenchUnits()));
        shortMatchMemorySnapshotVO.setAugments(toAugmentVOs(shortMemorySnapshotPayloadVO.getAugments()));
        shortMatchMemorySnapshotVO.setItemComponents(copyList(shortMemorySnapshotPayloadVO.getItemComponents()));
        shortMatchMemorySnapshotVO.setCraftedItems(toCraftedItemVOs(shortMemorySnapshotPayloadVO.getCraftedItems()));
        shortMatchMemorySnapshotVO.setCombineRecommends(toCombineRecommendVOs(shortMemorySnapshotPayloadVO.getCombineRecommends()));
        shortMatchMemorySnapshotVO.setOpponent(toOpponentVO(shortMemorySnapshotPayloadVO.getCurrentOpponent()));
        // delta is passed through as the payload returns it, not rebuilt like the other nested
        // values; seq and signature are not set anywhere in this method.
        shortMatchMemorySnapshotVO.setDelta(shortMemorySnapshotPayloadVO.getDelta());
        return shortMatchMemorySnapshotVO;
    }

}
