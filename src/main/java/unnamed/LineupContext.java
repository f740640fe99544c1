/*
 * Plain data holder with public fields and no behaviour. The scalar fields start as null or zero
 * and are assigned directly. Each list field is final and created empty, so it is never null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One lineup from the lineup knowledge table, scored against the recognized board
 * (LineupKnowledgeStore.search fills it from the table row).
 */
public class LineupContext {
    public String lineupId;
    public String lineName;
    public String retrieveText;
    public String rawJson;
    public String equipmentInfo;
    public double score;
    public double ruleScore;
    public double vectorScore;
    public double gap;
    public String stage;
    /**
     * These lists cannot be reassigned, only added to or cleared, and the changes are seen by
     * every reference to this object.
     */
    public final List<String> matchedHeroes = new ArrayList<>();
    public final List<String> stageHeroes = new ArrayList<>();
    public final List<String> coreHeroes = new ArrayList<>();
    public final List<String> carryHeroes = new ArrayList<>();
    public final List<String> missingHeroes = new ArrayList<>();
    public final List<String> extraHeroes = new ArrayList<>();
    public final List<String> equipmentRecommendations = new ArrayList<>();
    public final List<String> hexNames = new ArrayList<>();
    public final List<String> traits = new ArrayList<>();
    public final List<String> tags = new ArrayList<>();
}
