/*
 * The result of a short-term memory read. It combines the dialog context record and the match
 * snapshot record with separate lists alongside them: recent messages, archived messages, context
 * slots and snapshot payloads. The fields are independent. Nothing here keeps the separate lists
 * in step with the lists inside dialogContext or snapshot, and any field may be null.
 */
package com.cyrato.gameskill.data.local.memory.vo;

import java.util.List;

public class ShortMemoryReadResultVO {
    private ShortDialogContextVO dialogContext;
    private List<DialogMessageVO> recentMessages;
    /**
     * ShortDialogContextVO has no matching field, so this list is filled only by whatever code
     * builds the result.
     */
    private List<DialogMessageVO> archivedMessages;
    private List<ContextSlotVO> contextSlots;
    private ShortMatchSnapshotVO snapshot;
    private List<ShortMemorySnapshotPayloadVO> snapshotPayload;

    public List<DialogMessageVO> getArchivedMessages() {
        return this.archivedMessages;
    }

    public List<ContextSlotVO> getContextSlots() {
        return this.contextSlots;
    }

    public ShortDialogContextVO getDialogContext() {
        return this.dialogContext;
    }

    public List<DialogMessageVO> getRecentMessages() {
        return this.recentMessages;
    }

    public ShortMatchSnapshotVO getSnapshot() {
        return this.snapshot;
    }

    public List<ShortMemorySnapshotPayloadVO> getSnapshotPayload() {
        return this.snapshotPayload;
    }

    public void setArchivedMessages(List<DialogMessageVO> value) {
        this.archivedMessages = value;
    }

    public void setContextSlots(List<ContextSlotVO> value) {
        this.contextSlots = value;
    }

    public void setDialogContext(ShortDialogContextVO value) {
        this.dialogContext = value;
    }

    public void setRecentMessages(List<DialogMessageVO> value) {
        this.recentMessages = value;
    }

    public void setSnapshot(ShortMatchSnapshotVO value) {
        this.snapshot = value;
    }

    public void setSnapshotPayload(List<ShortMemorySnapshotPayloadVO> value) {
        this.snapshotPayload = value;
    }
}
