/*
 * Turns a parsed short-match memory file into a read result holding snapshot payloads, recent and
 * archived dialog messages, a dialog context and keyed context slots. convertMemoryFile is the
 * entry point. It sends snapshots through convertSnapshots, which calls one converter per part:
 * board, bench, augments, items, recommendations and opponent. Dialog lists go through
 * convertDialogMessages and then limitRecentMessages. buildContextSlots scans delta snapshots for
 * a route history and fills text slots from the latest one. Every method is static and no fields
 * exist, so calls share no state; small string helpers make blank values drop out rather than
 * yield empty text.
 */
package com.cyrato.gameskill.data.local.memory.shortfile;

import com.cyrato.gameskill.data.local.memory.vo.ContextSlotVO;
import com.cyrato.gameskill.data.local.memory.vo.DeltaShortMemorySnapshotVO;
import com.cyrato.gameskill.data.local.memory.vo.DialogMessageVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortDialogContextVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemoryReadResultVO;
import com.cyrato.gameskill.data.local.memory.vo.ShortMemorySnapshotPayloadVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Declares only static helpers and no fields, so any method can be called on its own in any order.
 */
public abstract class ShortMemoryConverter2 {

    /**
     * A null source gives null, so convertOpponent leaves the core power unset. Traits go through
     * copyList, so a null trait list becomes an empty list rather than null.
     */
    public static ShortMemorySnapshotPayloadVO.OpponentCorePowerVO convertOpponentCorePower(ShortMatchMemorySnapshotVO.OpponentCorePowerVO sourceCorePower) {
        if (sourceCorePower == null) {
            return null;
        }
        ShortMemorySnapshotPayloadVO.OpponentCorePowerVO targetCorePower = new ShortMemorySnapshotPayloadVO.OpponentCorePowerVO();
        targetCorePower.setHp(sourceCorePower.getHp());
        targetCorePower.setCoreCarry(sourceCorePower.getCoreCarry());
        targetCorePower.setCoreTraits(copyList(sourceCorePower.getCoreTraits()));
        targetCorePower.setStrengthNote(sourceCorePower.getStrengthNote());
        return targetCorePower;
    }

    /**
     * A null file yields null; otherwise each part of the result is filled from the file. The
     * windowed recent list is one object stored both on the result and on the dialog context, so a
     * change made through one is visible through the other.
     */
    public static ShortMemoryReadResultVO convertMemoryFile(ShortMatchMemoryFileVO shortMatchMemoryFileVO,
                                                            int recentWindowSize) {
        if (shortMatchMemoryFileVO == null) {
            return null;
        }
        ShortMemoryReadResultVO resultVO = new ShortMemoryReadResultVO();
        resultVO.setSnapshotPayload(ShortMemoryConverter2.convertSnapshots(shortMatchMemoryFileVO.getSnapshots()));
        // The window is applied after conversion, so null dialog items are already dropped before
        // messages are counted. Archived summaries are converted without any window.
        List<DialogMessageVO> recentDialogMessages = ShortMemoryConverter2.limitRecentMessages(
                ShortMemoryConverter2.convertDialogMessages(shortMatchMemoryFileVO.getRecentDialog()),
                recentWindowSize
        );
        resultVO.setRecentMessages(recentDialogMessages);
        resultVO.setArchivedMessages(
                ShortMemoryConverter2.convertDialogMessages(shortMatchMemoryFileVO.getArchivedDialogSummaries())
        );

        ShortDialogContextVO shortDialogContextVO = new ShortDialogContextVO();
        shortDialogContextVO.setUserId(shortMatchMemoryFileVO.getUserId());
        shortDialogContextVO.setSessionId(shortMatchMemoryFileVO.getSessionId());
        shortDialogContextVO.setRecentMessages(recentDialogMessages);
        // The last intent is searched only in the windowed list, so an intent carried only by a
        // message cut off by the window is not found.
        shortDialogContextVO.setLastIntent(ShortMemoryConverter2.findLastIntent(recentDialogMessages));
        // A missing update time becomes 0 rather than null.
        shortDialogContextVO.setUpdatedAt(
                shortMatchMemoryFileVO.getUpdatedAt() == null ? 0L : shortMatchMemoryFileVO.getUpdatedAt()
        );
        resultVO.setDialogContext(shortDialogContextVO);

        // Slots are built from the raw source snapshots, not from the converted payloads, so they
        // can read the delta fields directly.
        resultVO.setContextSlots(
                ShortMemoryConverter2.buildContextSlots(shortMatchMemoryFileVO.getSnapshots())
        );
        return resultVO;
    }


    /**
     * Each element is cast to ShortMatchMemorySnapshotVO, so an element of another type throws
     * ClassCastException. Null elements are skipped and the output keeps the input order. A null
     * list gives an empty list.
     */
    public static List convertSnapshots(List sourceSnapshots) {
        List targetSnapshots = new ArrayList();
        if (sourceSnapshots != null) {
            Iterator iterator = sourceSnapshots.iterator();
            while (iterator.hasNext()) {
                ShortMatchMemorySnapshotVO sourceSnapshot = (ShortMatchMemorySnapshotVO) iterator.next();
                if (sourceSnapshot == null) {
                    continue;
                }
                ShortMemorySnapshotPayloadVO targetSnapshot = new ShortMemorySnapshotPayloadVO();
                targetSnapshot.setGameId(sourceSnapshot.getGameId());
                targetSnapshot.setSnapshotType(sourceSnapshot.getSnapshotType());
                targetSnapshot.setStage(sourceSnapshot.getStage());
                targetSnapshot.setStageType(sourceSnapshot.getStageType());
                targetSnapshot.setLevel(sourceSnapshot.getLevel());
                targetSnapshot.setExp(sourceSnapshot.getExp());
                targetSnapshot.setGold(sourceSnapshot.getGold());
                targetSnapshot.setGoldToLevel(sourceSnapshot.getGoldToLevel());
                targetSnapshot.setHp(sourceSnapshot.getHp());
                targetSnapshot.setWinStreak(sourceSnapshot.getWinStreak());
                targetSnapshot.setLoseStreak(sourceSnapshot.getLoseStreak());
                targetSnapshot.setMyLineup(convertBoardUnits(sourceSnapshot.getBoard()));
                targetSnapshot.setBenchUnits(convertBenchUnits(sourceSnapshot.getBench()));
                targetSnapshot.setAugments(convertAugments(sourceSnapshot.getAugments()));
                targetSnapshot.setItemComponents(copyList(sourceSnapshot.getItemComponents()));
                targetSnapshot.setCraftedItems(convertCraftedItems(sourceSnapshot.getCraftedItems()));
                targetSnapshot.setCombineRecommends(convertCombineRecommends(sourceSnapshot.getCombineRecommends()));
                targetSnapshot.setCurrentOpponent(convertOpponent(sourceSnapshot.getOpponent()));
                // The delta object is passed on as the same reference, not converted or copied.
                targetSnapshot.setDelta(sourceSnapshot.getDelta());
                targetSnapshot.setStageSignature(sourceSnapshot.getSignature());
                // For example, stage "3-2" gives order 302; a blank or malformed stage gives
                // Integer.MAX_VALUE.
                targetSnapshot.setStageOrder(parseStageOrder(sourceSnapshot.getStage()));
                // One capture time is one observation, so first seen, last seen and the
                // recognition timestamp all get the same value. Without a capture time none of the
                // three is set.
                if (sourceSnapshot.getCapturedAt() != null) {
                    targetSnapshot.setFirstSeenAt(sourceSnapshot.getCapturedAt());
                    targetSnapshot.setLastSeenAt(sourceSnapshot.getCapturedAt());
                    ShortMemorySnapshotPayloadVO.RecognitionMetaVO recognitionMeta = new ShortMemorySnapshotPayloadVO.RecognitionMetaVO();
                    recognitionMeta.setTimestamp(sourceSnapshot.getCapturedAt());
                    targetSnapshot.setRecognitionMeta(recognitionMeta);
                }
                targetSnapshots.add(targetSnapshot);
            }
        }
        return targetSnapshots;
    }

    /**
     * A null or empty list gives an empty list. A window of zero or less, or a list already within
     * the window, returns the caller's list itself. Otherwise the last N messages are kept, and a
     * leading summary is put back in front. Example: 10 messages, window 4, with a summary first,
     * gives 5 messages: the summary and then indices 6 to 9. The result can therefore be one
     * longer than the window.
     */
    public static List limitRecentMessages(List messages, int recentWindowSize) {
        if (messages == null || messages.isEmpty()) {
            // This shared empty list cannot be changed; adding to it throws
            // UnsupportedOperationException.
            return (List) Collections.EMPTY_LIST;
        }
        if (recentWindowSize <= 0 || messages.size() <= recentWindowSize) {
            return messages;
        }


        // Because the list is longer than the window here, index 0 is never inside the kept tail
        // by position. A null first message simply gives no summary.
        DialogMessageVO firstMessage = (DialogMessageVO) messages.get(0);

        // 这个判断条件为true，说明第一条是压缩摘要，应该保留
        boolean hasSummary = firstMessage != null && "summary".equals(firstMessage.getRole());

        // The tail is copied because subList is a view; inserting into it would change the
        // caller's list.
        List recentMessages = new ArrayList(messages.subList(messages.size() - recentWindowSize, messages.size()));
        // contains keeps an equal message that is already in the tail from being added twice.
        if (hasSummary && !recentMessages.contains(firstMessage)) {
            recentMessages.add(0, firstMessage);
        }
        return recentMessages;
    }

    /**
     * Walks from the newest message backwards. It returns the intent of the first message whose
     * intent is not blank, unchanged and untrimmed. Null messages are skipped, and null is
     * returned when no message has an intent.
     */
    public static String findLastIntent(List messages) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        for (int index = messages.size() - 1; index >= 0; index--) {
            DialogMessageVO messageVO = (DialogMessageVO) messages.get(index);
            if (messageVO == null || ShortMemoryConverter2.isBlank(messageVO.getIntent())) {
                continue;
            }
            return messageVO.getIntent();
        }
        return null;
    }

    /**
     * Only snapshots that pass isDeltaSnapshot and carry a delta object count. Each one adds its
     * locations to an ordered, de-duplicated route history. The last such snapshot in list order,
     * not by capture time, becomes the source for every slot. Slots come out in a fixed key order,
     * and all share that snapshot's capture time.
     */
    public static List buildContextSlots(List deltaSnapshots) {
        if (deltaSnapshots == null || deltaSnapshots.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        LinkedHashSet routeHistory = new LinkedHashSet();
        ShortMatchMemorySnapshotVO latestDeltaSnapshot = null;

        for (ShortMatchMemorySnapshotVO deltaSnapshot : (List<ShortMatchMemorySnapshotVO>) deltaSnapshots) {
            if (!ShortMemoryConverter2.isDeltaSnapshot(deltaSnapshot) || deltaSnapshot.getDelta() == null) {
                continue;
            }
            DeltaShortMemorySnapshotVO deltaContent = deltaSnapshot.getDelta();
            ShortMemoryConverter2.addLocationPair(routeHistory, deltaContent.getCurrentMap(), deltaContent.getCurrentLocation());
            // Current location is added before last location for each snapshot, and both are
            // paired with the current map. Example: map M, current X, last W gives [M·X, M·W].
            ShortMemoryConverter2.addLocationPair(routeHistory, deltaContent.getCurrentMap(), deltaContent.getLastLocation());
            latestDeltaSnapshot = deltaSnapshot;
        }

        // Null when no snapshot in the list qualified.
        if (latestDeltaSnapshot == null || latestDeltaSnapshot.getDelta() == null) {
            return Collections.EMPTY_LIST;
        }
        DeltaShortMemorySnapshotVO deltaContent = latestDeltaSnapshot.getDelta();
        List contextSlots = new ArrayList();
        // The snapshot's own stage wins; the delta phase is used only when the stage is blank.
        ShortMemoryConverter2.addDeltaSlot(contextSlots, "delta.stage",
                ShortMemoryConverter2.firstNonBlank(latestDeltaSnapshot.getStage(), deltaContent.getPhase()),
                latestDeltaSnapshot.getCapturedAt());
        ShortMemoryConverter2.addDeltaSlot(contextSlots, "delta.result",
                deltaContent.getResult(), latestDeltaSnapshot.getCapturedAt());
        ShortMemoryConverter2.addDeltaSlot(contextSlots, "delta.map",
                deltaContent.getCurrentMap(), latestDeltaSnapshot.getCapturedAt());
        ShortMemoryConverter2.addDeltaSlot(contextSlots, "delta.location",
                deltaContent.getCurrentLocation(), latestDeltaSnapshot.getCapturedAt());
        ShortMemoryConverter2.addDeltaSlot(contextSlots, "delta.last_location",
                deltaContent.getLastLocation(), latestDeltaSnapshot.getCapturedAt());
        // The display string is preferred; the numeric profit is formatted only when the display
        // is blank, and a null profit leaves the slot out.
        ShortMemoryConverter2.addDeltaSlot(contextSlots, "delta.profit",
                ShortMemoryConverter2.firstNonBlank(
                        deltaContent.getCurrentProfitDisplay(),
                        ShortMemoryConverter2.formatNullable(deltaContent.getCurrentProfit())),
                latestDeltaSnapshot.getCapturedAt());
        // The combat and extract texts always contain their labels, so these two slots are always
        // added, with "-" standing in for missing counts.
        ShortMemoryConverter2.addDeltaSlot(contextSlots, "delta.combat",
                ShortMemoryConverter2.describeKills(deltaContent), latestDeltaSnapshot.getCapturedAt());
        ShortMemoryConverter2.addDeltaSlot(contextSlots, "delta.extract",
                ShortMemoryConverter2.describeExtracts(deltaContent), latestDeltaSnapshot.getCapturedAt());
        // formatNullable gives null for a missing value, so this slot is left out rather than
        // shown as "-".
        ShortMemoryConverter2.addDeltaSlot(contextSlots, "delta.remaining_seconds",
                ShortMemoryConverter2.formatNullable(deltaContent.getRemainingSeconds()), latestDeltaSnapshot.getCapturedAt());
        ShortMemoryConverter2.addDeltaSlot(contextSlots, "delta.route_history",
                ShortMemoryConverter2.joinRouteHistory(routeHistory), latestDeltaSnapshot.getCapturedAt());
        ShortMemoryConverter2.addDeltaSlot(contextSlots, "delta.route",
                ShortMemoryConverter2.describeRoute(deltaContent.getRoute()), latestDeltaSnapshot.getCapturedAt());
        ShortMemoryConverter2.addDeltaSlot(contextSlots, "delta.evacuation",
                ShortMemoryConverter2.describeEvacuation(deltaContent.getEvacuation()), latestDeltaSnapshot.getCapturedAt());
        return contextSlots;
    }

    /**
     * Blank locations and "unknown", in any case, are ignored. The map is cut to 32 characters and
     * the location to 48, joined by a middle dot. A blank map gives the location alone. When the
     * history already holds 10 entries, new pairs are dropped even if they are distinct, so it
     * keeps the earliest ten. A repeated pair is a no-op in the set.
     */
    public static void addLocationPair(LinkedHashSet routeHistory, String currentMap, String location) {
        if (ShortMemoryConverter2.isBlank(location) || "unknown".equalsIgnoreCase(location)) {
            return;
        }
        String locationPair;
        if (ShortMemoryConverter2.isBlank(currentMap)) {
            locationPair = ShortMemoryConverter2.truncate(location, 48);
        } else {
            locationPair = ShortMemoryConverter2.truncate(currentMap, 32) + "·"
                    + ShortMemoryConverter2.truncate(location, 48);
        }
        if (!ShortMemoryConverter2.isBlank(locationPair) && routeHistory.size() < 10) {
            routeHistory.add(locationPair);
        }
    }

    /**
     * The value is trimmed, line breaks become spaces, and it is cut to 280 characters. A null or
     * blank result adds no slot, so callers may pass null freely. The source label is the same for
     * every slot.
     */
    public static void addDeltaSlot(List contextSlots, String key, String value, Long updatedAt) {
        String finalValue = ShortMemoryConverter2.truncate(value, 280);
        if (ShortMemoryConverter2.isBlank(finalValue)) {
            return;
        }
        ContextSlotVO contextSlotVO = new ContextSlotVO();
        contextSlotVO.setKey(key);
        contextSlotVO.setValue(finalValue);
        contextSlotVO.setSource("delta_snapshot");
        contextSlotVO.setUpdatedAt(updatedAt);
        contextSlots.add(contextSlotVO);
    }

    /**
     * Never returns null: gives the label followed by the kill count, or "-" when the count is
     * missing. The delta must be non-null; buildContextSlots only passes a checked one.
     */
    public static String describeKills(DeltaShortMemorySnapshotVO deltaContent) {
        return "击杀" + ShortMemoryConverter2.formatOrDash(deltaContent.getCurrentKillCount());
    }

    /**
     * Gives both the success count and the failure count, each shown as "-" when missing, so the
     * text is never null.
     */
    public static String describeExtracts(DeltaShortMemorySnapshotVO deltaContent) {
        return "成功" + ShortMemoryConverter2.formatOrDash(deltaContent.getExtracts())
                + "次，失败" + ShortMemoryConverter2.formatOrDash(deltaContent.getFailedExtracts()) + "次";
    }

    /**
     * The target is the first non-blank of target name, extract name and next-hop name. Present
     * parts are joined with a full-width semicolon. When every field is empty this returns an
     * empty string, which addDeltaSlot then drops as blank.
     */
    public static String describeRoute(DeltaShortMemorySnapshotVO.RouteVO route) {
        if (route == null) {
            return null;
        }
        String target = ShortMemoryConverter2.firstNonBlank(
                route.getTargetName(),
                route.getExtractName(),
                route.getNextHopName()
        );
        StringBuilder builder = new StringBuilder();
        if (!ShortMemoryConverter2.isBlank(target)) {
            builder.append("目标").append(target);
        }
        // appendSeparator adds nothing to an empty builder, so a missing target leaves no leading
        // separator.
        if (route.getEstimatedTravelSeconds() != null) {
            ShortMemoryConverter2.appendSeparator(builder);
            builder.append("预计").append(route.getEstimatedTravelSeconds()).append("秒");
        }
        if (route.getRiskTier() != null) {
            ShortMemoryConverter2.appendSeparator(builder);
            builder.append("风险").append(route.getRiskTier());
        }
        if (!ShortMemoryConverter2.isBlank(route.getSummary())) {
            ShortMemoryConverter2.appendSeparator(builder);
            builder.append(route.getSummary());
        }
        return builder.toString();
    }

    /**
     * A null evacuation gives null, so its slot is left out.
     */
    public static String describeEvacuation(DeltaShortMemorySnapshotVO.EvacuationVO evacuation) {
        if (evacuation == null) {
            return null;
        }
        return ShortMemoryConverter2.buildEvacuationText(
                evacuation.getTitle(),
                evacuation.getSummary(),
                evacuation.getReasons()
        );
    }

    /**
     * Returns null only when title and summary are blank and the reason list is null or empty. A
     * list of only blank reasons returns an empty string instead, which addDeltaSlot still drops.
     */
    public static String buildEvacuationText(String title, String summary, List reasons) {
        if (ShortMemoryConverter2.isBlank(title) && ShortMemoryConverter2.isBlank(summary)
                && (reasons == null || reasons.isEmpty())) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (!ShortMemoryConverter2.isBlank(title)) {
            builder.append(title);
        }
        if (!ShortMemoryConverter2.isBlank(summary)) {
            ShortMemoryConverter2.appendSeparator(builder);
            builder.append(summary);
        }
        if (reasons != null) {
            // At most two non-blank reasons are appended, and blank ones do not count. Example:
            // ["", "a", "b", "c"] appends "a" and "b".
            int reasonCount = 0;
            for (String reason : (List<String>) reasons) {
                // continue rather than break, so the loop walks the whole list but appends nothing
                // after the second reason.
                if (ShortMemoryConverter2.isBlank(reason) || reasonCount >= 2) {
                    continue;
                }
                ShortMemoryConverter2.appendSeparator(builder);
                builder.append(reason);
                reasonCount++;
            }
        }
        return builder.toString();
    }

    /**
     * Joins pairs in insertion order with an arrow. An empty or null set gives null, so the route
     * history slot is left out.
     */
    public static String joinRouteHistory(LinkedHashSet routeHistory) {
        if (routeHistory == null || routeHistory.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String locationPair : (LinkedHashSet<String>) routeHistory) {
            if (builder.length() > 0) {
                builder.append(" → ");
            }
            builder.append(locationPair);
        }
        return builder.toString();
    }

    /**
     * True when a delta object is present, or when the game id or stage type equals "delta" in any
     * case. A null snapshot is never a delta.
     */
    public static boolean isDeltaSnapshot(ShortMatchMemorySnapshotVO snapshot) {
        return snapshot != null && (snapshot.getDelta() != null
                || "delta".equalsIgnoreCase(snapshot.getGameId())
                || "delta".equalsIgnoreCase(snapshot.getStageType()));
    }

    /**
     * Used for both recent and archived dialog. Null items are skipped. The message id is
     * "json_dialog_" plus the sequence number, or null when that number is missing. Items are cast
     * to ShortMatchMemoryDialogVO.
     */
    public static List convertDialogMessages(List sourceRecentDialog) {
        List recentDialogMessages = new ArrayList();
        if (sourceRecentDialog != null) {
            Iterator iterator = sourceRecentDialog.iterator();
            while (iterator.hasNext()) {
                ShortMatchMemoryDialogVO dialogItem = (ShortMatchMemoryDialogVO) iterator.next();
                if (dialogItem == null) {
                    continue;
                }
                DialogMessageVO dialogMessageVO = new DialogMessageVO();
                String seq = dialogItem.getSeq() == null ? null : "json_dialog_" + dialogItem.getSeq();
                dialogMessageVO.setMessageId(seq);
                dialogMessageVO.setRole(dialogItem.getRole());
                dialogMessageVO.setContent(dialogItem.getContent());
                dialogMessageVO.setIntent(dialogItem.getIntent());
                dialogMessageVO.setTimestamp(dialogItem.getCreatedAt());
                recentDialogMessages.add(dialogMessageVO);
            }
        }
        return recentDialogMessages;
    }

    /**
     * Copies the five augment fields one to one and skips null entries. A null list gives an empty
     * list.
     */
    public static List convertAugments(List sourceAugments) {
        List targetAugments = new ArrayList();
        if (sourceAugments != null) {
            Iterator iterator = sourceAugments.iterator();
            while (iterator.hasNext()) {
                ShortMatchMemorySnapshotVO.AugmentVO sourceAugment = (ShortMatchMemorySnapshotVO.AugmentVO) iterator.next();
                if (sourceAugment == null) {
                    continue;
                }
                ShortMemorySnapshotPayloadVO.AugmentVO targetAugment = new ShortMemorySnapshotPayloadVO.AugmentVO();
                targetAugment.setName(sourceAugment.getName());
                targetAugment.setQuality(sourceAugment.getQuality());
                targetAugment.setType(sourceAugment.getType());
                targetAugment.setEffect(sourceAugment.getEffect());
                targetAugment.setFitLevel(sourceAugment.getFitLevel());
                targetAugments.add(targetAugment);
            }
        }
        return targetAugments;
    }

    /**
     * Maps bench units field by field, keeping the upgrade flag, and skips null entries.
     */
    public static List convertBenchUnits(List sourceBench) {
        List targetBench = new ArrayList();
        if (sourceBench != null) {
            Iterator iterator = sourceBench.iterator();
            while (iterator.hasNext()) {
                ShortMatchMemorySnapshotVO.BenchUnitVO sourceUnit = (ShortMatchMemorySnapshotVO.BenchUnitVO) iterator.next();
                if (sourceUnit == null) {
                    continue;
                }
                ShortMemorySnapshotPayloadVO.BenchUnitVO targetUnit = new ShortMemorySnapshotPayloadVO.BenchUnitVO();
                targetUnit.setName(sourceUnit.getName());
                targetUnit.setStarLevel(sourceUnit.getStarLevel());
                targetUnit.setCanUpgrade(sourceUnit.getCanUpgrade());
                targetUnit.setRole(sourceUnit.getRole());
                targetBench.add(targetUnit);
            }
        }
        return targetBench;
    }

    /**
     * Board units become BoardUnitVO with their traits copied through copyList, so each trait list
     * is never null and never shared with the source.
     */
    public static List convertBoardUnits(List sourceBoard) {
        List targetBoard = new ArrayList();
        if (sourceBoard != null) {
            Iterator iterator = sourceBoard.iterator();
            while (iterator.hasNext()) {
                ShortMatchMemorySnapshotVO.UnitVO sourceUnit = (ShortMatchMemorySnapshotVO.UnitVO) iterator.next();
                if (sourceUnit == null) {
                    continue;
                }
                ShortMemorySnapshotPayloadVO.BoardUnitVO targetUnit = new ShortMemorySnapshotPayloadVO.BoardUnitVO();
                targetUnit.setName(sourceUnit.getName());
                targetUnit.setStarLevel(sourceUnit.getStarLevel());
                targetUnit.setRole(sourceUnit.getRole());
                targetUnit.setTraits(copyList(sourceUnit.getTraits()));
                targetBoard.add(targetUnit);
            }
        }
        return targetBoard;
    }

    /**
     * Makes a shallow copy: the list is new but the elements are the same objects. A null source
     * gives a new empty, changeable list, so targets never hold null lists.
     */
    public static List copyList(List source) {
        if (source == null) {
            return new ArrayList();
        }
        return new ArrayList(source);
    }

    /**
     * Maps combine plan, assigned hero and priority, and skips null entries.
     */
    public static List convertCombineRecommends(List sourceRecommends) {
        List targetRecommends = new ArrayList();
        if (sourceRecommends != null) {
            Iterator iterator = sourceRecommends.iterator();
            while (iterator.hasNext()) {
                ShortMatchMemorySnapshotVO.CombineRecommendVO sourceRecommend = (ShortMatchMemorySnapshotVO.CombineRecommendVO) iterator.next();
                if (sourceRecommend == null) {
                    continue;
                }
                ShortMemorySnapshotPayloadVO.CombineRecommendVO targetRecommend = new ShortMemorySnapshotPayloadVO.CombineRecommendVO();
                targetRecommend.setCombinePlan(sourceRecommend.getCombinePlan());
                targetRecommend.setAssignHero(sourceRecommend.getAssignHero());
                targetRecommend.setPriority(sourceRecommend.getPriority());
                targetRecommends.add(targetRecommend);
            }
        }
        return targetRecommends;
    }

    /**
     * Maps name, assigned hero and priority, and skips null entries.
     */
    public static List convertCraftedItems(List sourceCraftedItems) {
        List targetCraftedItems = new ArrayList();
        if (sourceCraftedItems != null) {
            Iterator iterator = sourceCraftedItems.iterator();
            while (iterator.hasNext()) {
                ShortMatchMemorySnapshotVO.CraftedItemVO sourceCraftedItem = (ShortMatchMemorySnapshotVO.CraftedItemVO) iterator.next();
                if (sourceCraftedItem == null) {
                    continue;
                }
                ShortMemorySnapshotPayloadVO.CraftedItemVO targetCraftedItem = new ShortMemorySnapshotPayloadVO.CraftedItemVO();
                targetCraftedItem.setName(sourceCraftedItem.getName());
                targetCraftedItem.setAssignHero(sourceCraftedItem.getAssignHero());
                targetCraftedItem.setPriority(sourceCraftedItem.getPriority());
                targetCraftedItems.add(targetCraftedItem);
            }
        }
        return targetCraftedItems;
    }

    /**
     * A null opponent gives null. Core power is converted through convertOpponentCorePower, which
     * is also null-tolerant.
     */
    public static ShortMemorySnapshotPayloadVO.OpponentSnapshotVO convertOpponent(ShortMatchMemorySnapshotVO.OpponentVO sourceOpponent) {
        if (sourceOpponent == null) {
            return null;
        }
        ShortMemorySnapshotPayloadVO.OpponentSnapshotVO targetOpponent = new ShortMemorySnapshotPayloadVO.OpponentSnapshotVO();
        targetOpponent.setName(sourceOpponent.getName());
        targetOpponent.setDetectStage(sourceOpponent.getDetectStage());
        targetOpponent.setCorePower(ShortMemoryConverter2.convertOpponentCorePower(sourceOpponent.getCorePower()));
        return targetOpponent;
    }

    /**
     * Parses "round-sub" as round*100+sub; for example " 4-7 " is trimmed to "4-7" and gives 407.
     * A blank stage, a count of parts other than two, or a non-numeric part gives
     * Integer.MAX_VALUE.
     */
    public static int parseStageOrder(String stage) {
        if (ShortMemoryConverter2.isBlank(stage)) {
            return Integer.MAX_VALUE;
        }
        String[] parts = stage.trim().split("-");
        if (parts.length != 2) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(parts[0]) * 100 + Integer.parseInt(parts[1]);
        } catch (NumberFormatException ignored) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Returns the first non-blank value as given, untrimmed, or null when none exists or the array
     * is null.
     */
    public static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!ShortMemoryConverter2.isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Whitespace-only text counts as blank because trim removes leading and trailing characters up
     * to the space character.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * The dash keeps a label-based text non-null, so its slot is still emitted.
     */
    public static String formatOrDash(Integer value) {
        return value == null ? "-" : String.valueOf(value);
    }

    /**
     * Unlike formatOrDash, a missing value stays null, so addDeltaSlot leaves the slot out.
     */
    public static String formatNullable(Integer value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Adds a full-width semicolon only between parts, never before the first one.
     */
    public static void appendSeparator(StringBuilder builder) {
        if (builder.length() > 0) {
            builder.append("；");
        }
    }

    /**
     * Blank input gives null. Otherwise the text is trimmed and line breaks become spaces; text
     * longer than the limit keeps maxLength-1 characters plus an ellipsis, so the result is
     * exactly maxLength long. Example: a 50-character location with limit 48 gives 47 characters
     * and "…". Callers here pass limits of 32, 48 or 280.
     */
    public static String truncate(String text, int maxLength) {
        if (ShortMemoryConverter2.isBlank(text)) {
            return null;
        }
        String normalized = text.trim().replace('\n', ' ').replace('\r', ' ');
        if (normalized.length() <= maxLength) {
            return normalized;
        }
        return normalized.substring(0, maxLength - 1) + "…";
    }
}
