/*
 * retrieve asks the lexical sources in a fixed order and turns each non-blank answer into a
 * Candidate with a fixed confidence: 0.9 for npc and reference, 0.85 for local and tactical,
 * HIGH_CONFIDENCE for wiki. The Wiki stage runs only when includeWiki is set, and the semantic
 * search only when that lexical pass is not high confidence. RetrievalResult sorts the candidates
 * by confidence, so its getters read the best one at index 0.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Looks a question up in the local Delta knowledge sources (NPC, reference, local Q&A, tactical
 * hints, Wiki) and, when none of them is sure, in the semantic Wiki index. Verified hits become
 * candidates; Wiki and semantic hits also become suggestions, the best semantic one the evidence.
 */
public final class KnowledgeRetriever {
    /**
     * Every confidence retrieve assigns is at least this value, so any answered lexical source
     * makes the result high confidence and the semantic search runs only when none answered.
     */
    public static final double HIGH_CONFIDENCE = 0.8;
    /**
     * Minimum semantic score for a hit to become SemanticEvidence; hits below it are still kept as
     * suggestions.
     */
    public static final float SEMANTIC_EVIDENCE_SCORE = 0.55f;

    /** One verified answer of a source. */
    public static final class Candidate {
        public final String source;
        public final String text;
        public final double confidence;

        public Candidate(String source, String text, double confidence) {
            this.source = source;
            this.text = text;
            this.confidence = confidence;
        }
    }

    /** A page that may hold the answer, with its lexical and semantic scores. */
    public static final class Suggestion {
        public final String path;
        public final String source;
        public final double lexicalScore;
        public final double semanticScore;
        public final String cluster;

        public Suggestion(String path, String source, double lexicalScore, double semanticScore, String cluster) {
            this.path = path;
            this.source = source;
            this.lexicalScore = lexicalScore;
            this.semanticScore = semanticScore;
            this.cluster = cluster;
        }
    }

    /** Unverified text the semantic index found for the question. */
    public static final class SemanticEvidence {
        public final Suggestion suggestion;
        public final String text;

        public SemanticEvidence(Suggestion suggestion, String text) {
            this.suggestion = suggestion;
            this.text = text;
        }
    }

    public static final class RetrievalResult {
        public final List<Candidate> candidates;
        public final List<Suggestion> suggestions;
        public final SemanticEvidence semanticEvidence;

        public RetrievalResult(List<Candidate> candidates, List<Suggestion> suggestions, SemanticEvidence semanticEvidence) {
            List<Candidate> sorted = new ArrayList<>(candidates);
            // Descending by confidence; List.sort is stable, so equal confidences keep insertion
            // order, e.g. npc before reference and local before tactical.
            sorted.sort(Comparator.comparingDouble((Candidate candidate) -> candidate.confidence).reversed());
            this.candidates = Collections.unmodifiableList(sorted);
            // Copies the caller's lists, so adding to them later does not change this result.
            this.suggestions = Collections.unmodifiableList(new ArrayList<>(suggestions));
            this.semanticEvidence = semanticEvidence;
        }

        public static RetrievalResult of(List<Candidate> candidates) {
            return new RetrievalResult(candidates, Collections.emptyList(), null);
        }

        public boolean isHighConfidence() {
            // With candidates sorted, checking the first one decides it; an empty list is never
            // high confidence.
            return !candidates.isEmpty() && candidates.get(0).confidence >= HIGH_CONFIDENCE;
        }

        /** The best verified answer, or null when no source is sure. */
        public String getText() {
            return isHighConfidence() ? candidates.get(0).text : null;
        }

        public String getSource() {
            // Empty string rather than null when nothing answered.
            return candidates.isEmpty() ? "" : candidates.get(0).source;
        }

        public double getConfidence() {
            return candidates.isEmpty() ? 0 : candidates.get(0).confidence;
        }

        public List<Candidate> getCandidates() {
            return candidates;
        }

        public List<Suggestion> getSuggestions() {
            return suggestions;
        }

        public SemanticEvidence getSemanticEvidence() {
            return semanticEvidence;
        }
    }

    public final DeltaNpcKnowledgeIndex npcIndex;
    public final ReferenceKnowledgeIndex referenceIndex;
    public final LocalKnowledgeBase localKnowledge;
    public final LocationHintIndex tacticalIndex;
    public final WikiSearchIndex wikiIndex;
    public final WikiSemanticIndex semanticIndex;

    public KnowledgeRetriever(Context context, DeltaNpcKnowledgeIndex npcIndex, ReferenceKnowledgeIndex referenceIndex,
                              LocalKnowledgeBase localKnowledge, LocationHintIndex tacticalIndex, WikiSearchIndex wikiIndex) {
        this.npcIndex = npcIndex;
        this.referenceIndex = referenceIndex;
        this.localKnowledge = localKnowledge;
        this.tacticalIndex = tacticalIndex;
        this.wikiIndex = wikiIndex;
        this.semanticIndex = new WikiSemanticIndex(context);
    }

    public RetrievalResult retrieve(String question, boolean english, boolean includeNpc, boolean includeWiki) {
        List<Candidate> candidates = new ArrayList<>();
        List<Suggestion> suggestions = new ArrayList<>();
        if (includeNpc) {
            // The NPC lookup runs only when asked for; reference, local and tactical always run.
            addIfPresent(candidates, "npc", npcIndex.describe(question), 0.9);
        }
        addIfPresent(candidates, "reference", referenceIndex.describe(question), 0.9);
        addIfPresent(candidates, "local", localKnowledge.answer(question), 0.85);
        addIfPresent(candidates, "tactical", tacticalIndex.findBestHint(question), 0.85);
        if (!includeWiki) {
            // Without Wiki the result carries no suggestions and no evidence.
            return new RetrievalResult(candidates, suggestions, null);
        }
        WikiSearchIndex.Answer wiki = wikiIndex.findBest(question);
        if (wiki != null) {
            addIfPresent(candidates, "wiki", wiki.text, HIGH_CONFIDENCE);
            // The Wiki page becomes a suggestion even when its text is blank and adds no
            // candidate; its semantic score is 0 and its title fills the cluster slot.
            suggestions.add(new Suggestion(wiki.path, "wiki", wiki.score, 0, wiki.title));
        }
        RetrievalResult lexical = new RetrievalResult(candidates, suggestions, null);
        // Returns early when any candidate reached HIGH_CONFIDENCE, so the semantic index is
        // queried only otherwise.
        if (lexical.isHighConfidence()) {
            return lexical;
        }
        SemanticEvidence evidence = null;
        // At most three hits are requested; each element is cast to ScoredHit, so any other
        // element type throws ClassCastException.
        for (Object hitObject : semanticIndex.search(question, 3)) {
            WikiSemanticIndex.ScoredHit hit = (WikiSemanticIndex.ScoredHit) hitObject;
            Suggestion suggestion = new Suggestion(hit.key, "wiki_semantic", 0, hit.score, clusterOf(hit.key));
            suggestions.add(suggestion);
            // Evidence is the first hit in search order that clears the threshold and has
            // non-empty text; every later hit only adds a suggestion.
            if (evidence == null && hit.score >= SEMANTIC_EVIDENCE_SCORE && !hit.text.isEmpty()) {
                evidence = new SemanticEvidence(suggestion, hit.text);
            }
        }
        return new RetrievalResult(candidates, suggestions, evidence);
    }

    public static void addIfPresent(List<Candidate> candidates, String source, String text, double confidence) {
        // TextUtils.isEmpty covers null and "", the trim check covers whitespace-only text; stored
        // text is trimmed.
        if (!TextUtils.isEmpty(text) && !text.trim().isEmpty()) {
            candidates.add(new Candidate(source, text.trim(), confidence));
        }
    }

    /** The page's folder in the index key ("a/b/c.md" gives "a/b"). */
    public static String clusterOf(String key) {
        // A key with no slash, or with its only slash at index 0, is its own cluster: "/x.md"
        // stays "/x.md".
        int slash = key.lastIndexOf('/');
        return slash > 0 ? key.substring(0, slash) : key;
    }
}
