/*
 * Mutable set of switches and limits describing what memory one request should recall. Readers use
 * derived getters rather than the raw fields, and several getters share one field. currentFocus
 * drives the snapshot, realtime-protection and answer-constraint getters; recentLimit drives both
 * turn limits; resultLimit drives the item count and semantic top-K. The *Semantic variants
 * additionally need includeText. Plans are built through Builder, which writes into a single
 * instance, and withNote derives a copy with a longer reason.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * What memory one request recalls, as RecallPlanner builds it, and the recall switches
 * MemoryRetriever, EvidenceMerger and MemoryPromptBuilder read from it.
 */
public final class RecallPlan {
    public String intent;
    public String planName;
    /**
     * Starts empty, so getReason yields just planName. For example, planName "review" with note "
     * (timeout)" gives "review (timeout)". A null planName prints as "null".
     */
    public String note = "";
    public String requestKey;
    public boolean withHistory;
    /**
     * Shared limit for sessionTurnLimit and dialogueLimit.
     */
    public int recentLimit;
    /**
     * Returned by both getMaxItems and semanticTopK.
     */
    public int resultLimit;
    public int candidateLimit;
    public long timeoutMs;
    public boolean usePreferences;
    public boolean useMemory;
    /**
     * One switch for live-state questions; three getters below return it unchanged.
     */
    public boolean currentFocus;
    public boolean includeDialogue;
    public boolean includeOrdered;
    public boolean includeSession;
    public boolean includeHistory;
    public boolean hasRawText;
    public boolean includeReview;
    public boolean requireText;
    /**
     * Gates includeSemantic, isSemantic and each *Semantic getter.
     */
    public boolean includeText;
    public boolean includeStrategy;
    public boolean includeRecent;
    public boolean includeMatch;

    /**
     * Starts a fresh plan with all switches false, limits at 0 and an empty note.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getIntent() {
        return intent;
    }

    public String getPlanName() {
        return planName;
    }

    public String getReason() {
        return planName + note;
    }

    /** A copy whose reason carries the extra note. */
    public RecallPlan withNote(String extraNote) {
        // from copies all fields into a new plan, so changing the copy's note leaves this plan
        // untouched; a null extraNote appends nothing.
        RecallPlan copy = builder().from(this).build();
        copy.note = note + (extraNote == null ? "" : extraNote);
        return copy;
    }

    public int getMaxItems() {
        return resultLimit;
    }

    /** No character budget of its own; EvidenceMerger then uses its default. */
    public int getMaxChars() {
        return 0;
    }

    /** A question about the current game state: the live snapshot is recalled and guarded. */
    public boolean includeShortSnapshot() {
        return currentFocus;
    }

    public boolean protectRealtimeState() {
        return currentFocus;
    }

    public boolean hasAnswerConstraints() {
        return currentFocus;
    }

    public boolean includeDialogue() {
        return includeDialogue;
    }

    public boolean includeSessionTurns() {
        return includeSession;
    }

    public int sessionTurnLimit() {
        return recentLimit;
    }

    public int dialogueLimit() {
        return recentLimit;
    }

    public boolean needsRecentDialog() {
        // True when either the dialogue switch or the recent switch is set.
        return includeDialogue || includeRecent;
    }

    public boolean needsDomainKnowledge() {
        return includeStrategy;
    }

    public boolean includeCore() {
        return useMemory;
    }

    public boolean includePref() {
        // useMemory alone also turns preferences on, so core recall always brings preferences with
        // it.
        return usePreferences || useMemory;
    }

    public boolean includeDiary() {
        return includeHistory;
    }

    public boolean includeBestSummary() {
        return includeReview;
    }

    public boolean includeMidSummaries() {
        return includeMatch;
    }

    /** Semantic search on the question text. */
    public boolean includeSemantic() {
        return includeText;
    }

    public boolean isSemantic() {
        return includeText;
    }

    public int semanticTopK() {
        return resultLimit;
    }

    public boolean coreRecent() {
        return includeCore();
    }

    public boolean coreSemantic() {
        // Each *Semantic getter needs its source switch and includeText; the *Recent getters need
        // only the source switch.
        return includeCore() && includeText;
    }

    public boolean prefRecent() {
        return includePref();
    }

    public boolean prefSemantic() {
        return includePref() && includeText;
    }

    public boolean diaryRecent() {
        return includeDiary();
    }

    public boolean diarySemantic() {
        return includeDiary() && includeText;
    }

    /** The memory vector types the semantic search covers. */
    public List<String> sourceTypes() {
        // Order is fixed as core, pref, diary. Example: useMemory true and includeHistory false
        // give [core, pref]; with every source off the list is empty. A new list is built on each
        // call.
        List<String> types = new ArrayList<>();
        if (includeCore()) {
            types.add("core");
        }
        if (includePref()) {
            types.add("pref");
        }
        if (includeDiary()) {
            types.add("diary");
        }
        return types;
    }

    public static final class Builder {
        /**
         * The builder writes straight into this one plan and build hands back the same object, so
         * setter calls made after build still change the returned plan.
         */
        public final RecallPlan plan = new RecallPlan();

        /**
         * Copies every declared field, including note, which has no builder setter of its own;
         * withNote relies on this.
         */
        public Builder from(RecallPlan source) {
            plan.intent = source.intent;
            plan.planName = source.planName;
            plan.note = source.note;
            plan.requestKey = source.requestKey;
            plan.withHistory = source.withHistory;
            plan.recentLimit = source.recentLimit;
            plan.resultLimit = source.resultLimit;
            plan.candidateLimit = source.candidateLimit;
            plan.timeoutMs = source.timeoutMs;
            plan.usePreferences = source.usePreferences;
            plan.useMemory = source.useMemory;
            plan.currentFocus = source.currentFocus;
            plan.includeDialogue = source.includeDialogue;
            plan.includeOrdered = source.includeOrdered;
            plan.includeSession = source.includeSession;
            plan.includeHistory = source.includeHistory;
            plan.hasRawText = source.hasRawText;
            plan.includeReview = source.includeReview;
            plan.requireText = source.requireText;
            plan.includeText = source.includeText;
            plan.includeStrategy = source.includeStrategy;
            plan.includeRecent = source.includeRecent;
            plan.includeMatch = source.includeMatch;
            return this;
        }

        public Builder intent(String value) { plan.intent = value; return this; }
        public Builder planName(String value) { plan.planName = value; return this; }
        public Builder requestKey(String value) { plan.requestKey = value; return this; }
        public Builder withHistory(boolean value) { plan.withHistory = value; return this; }
        public Builder recentLimit(int value) { plan.recentLimit = value; return this; }
        public Builder resultLimit(int value) { plan.resultLimit = value; return this; }
        public Builder candidateLimit(int value) { plan.candidateLimit = value; return this; }
        public Builder timeoutMs(long value) { plan.timeoutMs = value; return this; }
        public Builder usePreferences(boolean value) { plan.usePreferences = value; return this; }
        public Builder useMemory(boolean value) { plan.useMemory = value; return this; }
        public Builder currentFocus(boolean value) { plan.currentFocus = value; return this; }
        public Builder includeDialogue(boolean value) { plan.includeDialogue = value; return this; }
        public Builder includeOrdered(boolean value) { plan.includeOrdered = value; return this; }
        public Builder includeSession(boolean value) { plan.includeSession = value; return this; }
        public Builder includeHistory(boolean value) { plan.includeHistory = value; return this; }
        public Builder hasRawText(boolean value) { plan.hasRawText = value; return this; }
        public Builder includeReview(boolean value) { plan.includeReview = value; return this; }
        public Builder requireText(boolean value) { plan.requireText = value; return this; }
        public Builder includeText(boolean value) { plan.includeText = value; return this; }
        public Builder includeStrategy(boolean value) { plan.includeStrategy = value; return this; }
        public Builder includeRecent(boolean value) { plan.includeRecent = value; return this; }
        public Builder includeMatch(boolean value) { plan.includeMatch = value; return this; }

        public RecallPlan build() {
            // No validation or defaults are applied; unset limits stay 0 and switches stay false.
            return plan;
        }
    }
}
