/*
 * Turns match statistics into spoken route advice for one map, using a JSON knowledge base read
 * from the app's assets once, when the engine is constructed. Loading parses the nodes, extract
 * points, edges, label aliases and location rules into maps. It then adds extracts as graph nodes
 * and links them to their nearby nodes. advise checks the match, the knowledge load, the location
 * and the map in that order. It scores each reachable extract with a Dijkstra search whose edge
 * cost mixes travel seconds, risk and exposure, and picks a strategy level from remaining time,
 * profit, red items and profit-to-equipment ratio. Extract levels yield a route to the best
 * extract; otherwise a next loot stop is scored among biased and adjacent nodes, and static
 * helpers render any advice as Chinese or English speech.
 */
package unnamed;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * 基于 zero_dam_route_knowledge.json 的离线路线建议引擎。
 *
 * 知识库加载失败或位置无法识别时，退回到安全的“等待/补足信息”建议，而不是硬编路线。
 */
public final class RouteRecommendationEngine {

    /**
     * Holds the parsed knowledge: nodes and extracts keyed by id, labelAliases from raw and
     * normalized labels to node ids, and location rules in file order. loaded is false only when
     * load caught an exception, and in that case every collection is empty and safeSpeech is the
     * built-in default.
     */
    public static final class RouteKnowledgeBase {
        public final boolean loaded;
        public final Map nodes;
        public final Map extracts;
        /**
         * graph maps a source node id to a List of outgoing RouteEdge objects; load adds both
         * directions for bidirectional edges and for generated extract approaches, so one
         * undirected link appears in two source lists.
         */
        public final Map graph;
        public final Map labelAliases;
        public final List rules;
        /**
         * Text spoken when the player's location can't be resolved, read from
         * fallbacks.unknownLocation.safeSpeech or the built-in default.
         */
        public final String safeSpeech;

        public RouteKnowledgeBase(
                boolean loaded,
                Map nodes,
                Map extracts,
                Map labelAliases,
                Map graph,
                List rules,
                String safeSpeech
        ) {
            this.loaded = loaded;
            this.nodes = nodes;
            this.extracts = extracts;
            this.labelAliases = labelAliases;
            this.graph = graph;
            this.rules = rules;
            this.safeSpeech = safeSpeech;
        }

        /**
         * Reads and parses the whole asset file in one pass, then builds every section from the
         * same JsonObject. IOException covers a missing or unreadable asset. RuntimeException
         * covers Gson syntax errors and sections with the wrong JSON type, where getAsJsonArray or
         * getAsJsonObject fails on a cast. Either way the caller gets an unloaded base rather than
         * an exception.
         */
        public static RouteKnowledgeBase load(Context context) {
            try (InputStream is = context
                                          .getAssets()
                                          .open("data/zero_dam_route_knowledge.json");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                JsonObject json = new Gson().fromJson(reader, JsonObject.class);

                Map nodeMap = parseNodes(json);
                Map extractMap = parseExtracts(json);
                Map aliasMap = parseLabelAliases(json);
                Map graphMap = parseEdges(json);
                List ruleList = parseRules(json);

                // These two steps must follow the parse calls because they read the finished
                // extract map. An extract whose id equals a parsed node id replaces that node.
                // Approach edges are generated only where the declared edge list has no link from
                // the near node yet.
                addExtractNodes(nodeMap, extractMap);
                addApproachEdges(graphMap, extractMap);

                String safeSpeech = parseSafeSpeech(json);
                AppLogger.info(
                        "RouteRecommendationEngine",
                        "ROUTE_KB loaded nodes=" + nodeMap.size()
                                + ", extracts=" + extractMap.size()
                                + ", graphNodes=" + graphMap.size()
                );

                return new RouteKnowledgeBase(true, nodeMap, extractMap, aliasMap, graphMap, ruleList, safeSpeech);
            } catch (IOException | RuntimeException e) {
                AppLogger.error("RouteRecommendationEngine", "ROUTE_KB load failed: " + e.getMessage(), e);
                return new RouteKnowledgeBase(
                        false,
                        new HashMap(),
                        new HashMap(),
                        new HashMap(),
                        new HashMap(),
                        new ArrayList(),
                        "我现在没稳定识别到位置，先贴边拿信息，别横穿开阔地。"
                );
            }
        }

        /**
         * Entries without a non-blank id are skipped, and a repeated id overwrites the earlier
         * node. Missing fields take defaults: name falls back to the id, valueTier to 1, riskTier
         * and combatHeatTier to 3, and stay time to 70 seconds. A missing nodes array yields an
         * empty map.
         */
        public static Map parseNodes(JsonObject json) {
            Map result = new HashMap();
            JsonArray nodes = json.getAsJsonArray("nodes");
            if (nodes == null) {
                return result;
            }

            for (JsonElement element : nodes) {
                JsonObject node = element.getAsJsonObject();
                String id = RouteRecommendationEngine.readText(node, "id", "");
                if (RouteRecommendationEngine.isEmpty(id)) {
                    continue;
                }

                // staySeconds is a nested object and only its normal field is read; without the
                // object the stay is 70 seconds.
                JsonObject staySeconds = node.getAsJsonObject("staySeconds");
                RouteNode item = new RouteNode(
                        id,
                        RouteRecommendationEngine.readText(node, "name", id),
                        RouteRecommendationEngine.readText(node, "zone", ""),
                        RouteRecommendationEngine.readText(node, "type", ""),
                        RouteRecommendationEngine.readInt(node, "valueTier", 1),
                        RouteRecommendationEngine.readInt(node, "riskTier", 3),
                        RouteRecommendationEngine.readInt(node, "combatHeatTier", 3),
                        staySeconds != null ? RouteRecommendationEngine.readInt(staySeconds, "normal", 70) : 70,
                        RouteRecommendationEngine.readStringValues(node, "aliases"),
                        RouteRecommendationEngine.readStringValues(node, "detectorLabels"),
                        RouteRecommendationEngine.readStringValues(node, "nextStopBias"),
                        RouteRecommendationEngine.readText(node, "advice", ""),
                        false
                );
                result.put(id, item);
            }
            return result;
        }

        /**
         * Same skip-and-overwrite rules as parseNodes; defaults are riskTier 3 and
         * baseBufferSeconds 90, and nearNodes becomes an empty list when absent.
         */
        public static Map parseExtracts(JsonObject json) {
            Map result = new HashMap();
            JsonArray extracts = json.getAsJsonArray("extracts");
            if (extracts == null) {
                return result;
            }

            for (JsonElement element : extracts) {
                JsonObject extract = element.getAsJsonObject();
                String id = RouteRecommendationEngine.readText(extract, "id", "");
                if (RouteRecommendationEngine.isEmpty(id)) {
                    continue;
                }

                ExtractPoint item = new ExtractPoint(
                        id,
                        RouteRecommendationEngine.readText(extract, "name", id),
                        RouteRecommendationEngine.readText(extract, "type", ""),
                        RouteRecommendationEngine.readInt(extract, "riskTier", 3),
                        RouteRecommendationEngine.readInt(extract, "baseBufferSeconds", 90),
                        RouteRecommendationEngine.readStringValues(extract, "nearNodes")
                );
                result.put(id, item);
            }
            return result;
        }

        /**
         * Missing travelSeconds, riskTier and exposureTier default to 60, 3 and 3, and the
         * RouteEdge constructor then raises any value below 1 to 1.
         */
        public static Map parseEdges(JsonObject json) {
            Map result = new HashMap();
            JsonArray edges = json.getAsJsonArray("edges");
            if (edges == null) {
                return result;
            }

            for (JsonElement element : edges) {
                JsonObject edge = element.getAsJsonObject();
                RouteEdge item = new RouteEdge(
                        RouteRecommendationEngine.readText(edge, "from", ""),
                        RouteRecommendationEngine.readText(edge, "to", ""),
                        RouteRecommendationEngine.readInt(edge, "travelSeconds", 60),
                        RouteRecommendationEngine.readInt(edge, "riskTier", 3),
                        RouteRecommendationEngine.readInt(edge, "exposureTier", 3),
                        RouteRecommendationEngine.readText(edge, "routeType", ""),
                        RouteRecommendationEngine.readText(edge, "advice", "")
                );
                // The check runs after construction, so an edge with an empty or blank endpoint is
                // dropped with neither direction added.
                if (RouteRecommendationEngine.isEmpty(item.from) || RouteRecommendationEngine.isEmpty(item.to)) {
                    continue;
                }

                addEdge(result, item);

                // Only oneway or one_way, in any letter case, suppress the reverse edge; a missing
                // direction or any other word adds it. For example OneWay gives one edge, while
                // two_way gives two.
                String direction = RouteRecommendationEngine.readText(edge, "direction", "bidirectional");
                if (!"oneway".equalsIgnoreCase(direction) && !"one_way".equalsIgnoreCase(direction)) {
                    addEdge(result, item.reversed());
                }
            }
            return result;
        }

        /**
         * Creates the source's list on first use and appends without checking for duplicates, so
         * an edge declared twice appears twice in neighbor lists.
         */
        public static void addEdge(Map graph, RouteEdge edge) {
            List edges = (List) graph.get(edge.from);
            if (edges == null) {
                edges = new ArrayList();
                graph.put(edge.from, edges);
            }
            edges.add(edge);
        }

        /**
         * Each label is stored under its raw key and under its normalized key, both pointing to
         * the same node id, so "Main Hall" is also found as "mainhall". When two labels normalize
         * to the same key, the later one wins. A value that is not a string-like primitive makes
         * getAsString throw, which fails the whole load.
         */
        public static Map parseLabelAliases(JsonObject json) {
            Map result = new HashMap();
            JsonObject normalization = json.getAsJsonObject("normalization");
            JsonObject aliases = normalization == null ? null : normalization.getAsJsonObject("labelToNodeId");
            if (aliases == null) {
                return result;
            }

            for (Map.Entry entry : aliases.entrySet()) {
                String key = (String) entry.getKey();
                String value = ((JsonElement) entry.getValue()).getAsString();
                result.put(key, value);
                result.put(RouteRecommendationEngine.normalizeName(key), value);
            }
            return result;
        }

        /**
         * Rules sit under decisionRules.extractTiming.locationRules; if any level is missing the
         * result is an empty list. File order is kept because preferredExtracts and findSwitchWhen
         * both use the first matching rule.
         */
        public static List parseRules(JsonObject json) {
            JsonObject decisionRules = json.getAsJsonObject("decisionRules");
            JsonObject extractTiming = decisionRules == null ? null : decisionRules.getAsJsonObject("extractTiming");
            JsonArray rules = extractTiming == null ? null : extractTiming.getAsJsonArray("locationRules");
            if (rules == null) {
                return new ArrayList();
            }

            List result = new ArrayList();
            for (JsonElement element : rules) {
                JsonObject rule = element.getAsJsonObject();
                SwitchRule item = new SwitchRule(
                        RouteRecommendationEngine.readStringValues(rule, "whenAtAny"),
                        RouteRecommendationEngine.readStringValues(rule, "preferredExtracts"),
                        RouteRecommendationEngine.readText(rule, "switchWhen", "")
                );
                result.add(item);
            }
            return result;
        }

        /**
         * readText returns the default for a null object, so a missing fallbacks or
         * unknownLocation section needs no separate check.
         */
        public static String parseSafeSpeech(JsonObject json) {
            JsonObject fallbacks = json.getAsJsonObject("fallbacks");
            JsonObject unknownLocation = fallbacks == null ? null : fallbacks.getAsJsonObject("unknownLocation");
            return RouteRecommendationEngine.readText(
                    unknownLocation,
                    "safeSpeech",
                    "我现在没稳定识别到位置，先贴边拿信息，别横穿开阔地。"
            );
        }

        /**
         * Each extract becomes a node with type extract, valueTier 0, both risk tiers set to the
         * extract's riskTier and stay time set to its buffer. Its alias lists are empty, so
         * resolveNodeId matches it only by id or name. isExtract is true, which pickNextCandidate
         * uses to keep extracts out of next-stop candidates.
         */
        public static void addExtractNodes(Map nodes, Map extracts) {
            Iterator iterator = extracts.values().iterator();
            while (iterator.hasNext()) {
                ExtractPoint extract = (ExtractPoint) iterator.next();
                RouteNode node = new RouteNode(
                        extract.id,
                        extract.name,
                        "",
                        "extract",
                        0,
                        extract.riskTier,
                        extract.riskTier,
                        extract.baseBufferSeconds,
                        new ArrayList(),
                        new ArrayList(),
                        new ArrayList(),
                        "",
                        true
                );
                nodes.put(extract.id, node);
            }
        }

        /**
         * For each near node id, adds a two-way link to the extract whose travel time is half the
         * buffer with a floor of 35 seconds. A buffer of 90 gives 45 seconds, and a buffer of 50
         * gives 25, which is raised to 35. Risk and exposure both take the extract's riskTier.
         */
        public static void addApproachEdges(Map graph, Map extracts) {
            Iterator extractIterator = extracts.values().iterator();
            while (extractIterator.hasNext()) {
                ExtractPoint extract = (ExtractPoint) extractIterator.next();
                for (String nodeId : (List<String>) extract.nearNodes) {
                    // Only the near-node-to-extract direction is checked, so a declared edge in
                    // that direction suppresses both generated edges.
                    if (RouteRecommendationEngine.isEmpty(nodeId) || hasEdge(graph, nodeId, extract.id)) {
                        continue;
                    }

                    RouteEdge extractEdge = new RouteEdge(
                            nodeId,
                            extract.id,
                            Math.max(35, extract.baseBufferSeconds / 2),
                            extract.riskTier,
                            extract.riskTier,
                            "extract_approach",
                            "撤离前先清附近枪线。"
                    );
                    addEdge(graph, extractEdge);
                    addEdge(graph, extractEdge.reversed());
                }
            }
        }

        /**
         * Linear scan of the source's outgoing list; a source with no list has no edges.
         */
        public static boolean hasEdge(Map graph, String from, String to) {
            List edges = (List) graph.get(from);
            if (edges == null) {
                return false;
            }
            for (Object object : edges) {
                RouteEdge edge = (RouteEdge) object;
                if (to.equals(edge.to)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Tries four lookups in order: the raw label as a node id, the raw label as an alias, the
         * normalized label as an alias, then a scan of node names and normalized aliases or
         * detector labels. An empty string means the label is unresolved, and advise treats that
         * as needing a location.
         */
        public String resolveNodeId(String locationLabel) {
            String normalized = RouteRecommendationEngine.normalizeName(locationLabel);
            // Normalization runs first, so null, blank and any case or spacing of unknown are
            // rejected before any lookup.
            if (RouteRecommendationEngine.isEmpty(normalized) || "unknown".equals(normalized)) {
                return "";
            }

            // The raw label is used here, not the normalized one, so an exact id wins over every
            // alias; extract ids also resolve here because load copies extracts into nodes.
            RouteNode directNode = (RouteNode) nodes.get(locationLabel);
            if (directNode != null) {
                return directNode.id;
            }

            String aliasNode = (String) labelAliases.get(locationLabel);
            if (!RouteRecommendationEngine.isEmpty(aliasNode)) {
                return aliasNode;
            }

            aliasNode = (String) labelAliases.get(normalized);
            if (!RouteRecommendationEngine.isEmpty(aliasNode)) {
                return aliasNode;
            }

            // HashMap iteration order is not fixed, so when two nodes share a normalized name or
            // label, which of them is returned is not determined.
            Iterator iterator = nodes.values().iterator();
            while (iterator.hasNext()) {
                RouteNode node = (RouteNode) iterator.next();
                if (RouteRecommendationEngine.normalizeName(node.name).equals(normalized)
                        || node.normalizedLabels.contains(normalized)) {
                    return node.id;
                }
            }

            return "";
        }

        /**
         * Returns null for an id that is not in the node map, including the empty string from a
         * failed resolve.
         */
        public RouteNode findNode(String nodeId) {
            return (RouteNode) nodes.get(nodeId);
        }

        /**
         * Unknown ids get the shared immutable empty list; otherwise the graph's own list is
         * returned, and callers here only iterate it.
         */
        public Collection neighborsOf(String nodeId) {
            List output = (List) graph.get(nodeId);
            return output == null ? Collections.EMPTY_LIST : output;
        }

        // Dijkstra：按边代价找最短路径，返回第一跳、耗时、最大风险/暴露和首段建议
        public RoutePath shortestPath(String fromNodeId, String toNodeId) {
            // Returns null for a missing endpoint, the same value used for an unreachable target.
            if (RouteRecommendationEngine.isEmpty(fromNodeId) || RouteRecommendationEngine.isEmpty(toNodeId)) {
                return null;
            }
            // Start equals target: the zero-length path names the target itself as the next node
            // and carries no advice.
            if (fromNodeId.equals(toNodeId)) {
                return new RoutePath(toNodeId, 0, 0.0D, 0, 0, "");
            }

            // Min-heap on accumulated cost. Every edge costs at least 1 + 14 + 9 = 24 because
            // RouteEdge clamps each tier to 1 or more, so weights are positive, as Dijkstra
            // requires.
            PriorityQueue open = new PriorityQueue<SearchState>(
                    Comparator.comparingDouble((SearchState state) -> state.cost));
            // Stores the best SearchState object per node, not just its cost, so stale queue
            // entries can be recognized by identity.
            Map bestGScore = new HashMap();

            SearchState startState = new SearchState(fromNodeId, 0.0D, 0, 0, 0, "", null, null);
            open.add(startState);
            bestGScore.put(fromNodeId, startState);

            while (!open.isEmpty()) {
                SearchState current = (SearchState) open.poll();
                SearchState known = (SearchState) bestGScore.get(current.nodeId);
                // A node may sit in the queue several times; only the entry still recorded as best
                // is expanded, and older, costlier copies are skipped.
                if (known != current) {
                    continue;
                }
                // The target is tested when polled, not when pushed, so a cheaper route found
                // later through another node still replaces the first one.
                if (toNodeId.equals(current.nodeId)) {
                    return new RoutePath(
                            firstHop(fromNodeId, current),
                            current.travelSeconds,
                            current.cost,
                            current.maxRisk,
                            current.maxExposure,
                            firstAdvice(current)
                    );
                }

                Iterator iterator = neighborsOf(current.nodeId).iterator();
                while (iterator.hasNext()) {
                    RouteEdge edge = (RouteEdge) iterator.next();
                    // Cost and seconds add up along the path, while risk and exposure keep the
                    // worst edge seen; edges with risk 2 then 4 give maxRisk 4, not 6.
                    double nextCost = current.cost + edge.cost();
                    int nextSeconds = current.travelSeconds + edge.travelSeconds;
                    int nextRisk = Math.max(current.maxRisk, edge.riskTier);
                    int nextExposure = Math.max(current.maxExposure, edge.exposureTier);

                    SearchState existing = (SearchState) bestGScore.get(edge.to);
                    // Only strictly cheaper routes replace a recorded state, so on a cost tie the
                    // route found first is kept.
                    if (existing != null && existing.cost <= nextCost) {
                        continue;
                    }

                    SearchState nextState = new SearchState(
                            edge.to,
                            nextCost,
                            nextSeconds,
                            nextRisk,
                            nextExposure,
                            edge.advice,
                            current,
                            edge
                    );
                    bestGScore.put(edge.to, nextState);
                    open.add(nextState);
                }
            }

            // Reached when the queue empties without polling the target, meaning it is unreachable
            // or absent from the graph.
            return null;
        }

        /**
         * Walks back from the target to the state whose predecessor is the start and returns the
         * advice of the edge that left the start. For A to B to C: at C the predecessor B still
         * has a predecessor, so the walk moves to B, whose predecessor A has none, and the advice
         * of edge A to B is returned.
         */
        public static String firstAdvice(SearchState target) {
            SearchState current = target;
            while (current.previous != null) {
                if (current.previous.previous == null && current.previousEdge != null) {
                    return current.previousEdge.advice;
                }
                current = current.previous;
            }
            return "";
        }

        /**
         * Walks back until the predecessor is the start node and returns that state's node, the
         * first step to take. For A to B to C it moves from C to B and returns B. The final return
         * is reached only when the target has no predecessor.
         */
        public static String firstHop(String fromNodeId, SearchState target) {
            SearchState current = target;
            while (current.previous != null) {
                if (fromNodeId.equals(current.previous.nodeId)) {
                    return current.nodeId;
                }
                current = current.previous;
            }
            return target.nodeId;
        }
    }

    /**
     * A place on the map or, when isExtract is true, an extract copied in by addExtractNodes.
     * valueTier and riskTier feed the next-stop score, nextStopBias lists ids that
     * pickNextCandidate tries first, and normalizedLabels serves the last lookup in resolveNodeId.
     */
    public static final class RouteNode {
        public final String id;
        public final String name;
        public final String zone;
        public final String type;
        public final int valueTier;
        public final int riskTier;
        public final int combatHeatTier;
        public final int staySeconds;
        public final List aliases;
        public final List detectorLabels;
        public final List nextStopBias;
        public final String advice;
        public final boolean isExtract;
        public final Set normalizedLabels;

        public RouteNode(
                String nodeId,
                String name,
                String zone,
                String type,
                int valueTier,
                int riskTier,
                int combatHeatTier,
                int normalStaySeconds,
                List aliases,
                List detectorLabels,
                List nextStopBias,
                String advice,
                boolean extract
        ) {
            this.id = nodeId;
            this.name = name;
            this.zone = zone;
            this.type = type;
            this.valueTier = valueTier;
            this.riskTier = riskTier;
            this.combatHeatTier = combatHeatTier;
            this.staySeconds = normalStaySeconds;
            this.aliases = aliases;
            this.detectorLabels = detectorLabels;
            this.nextStopBias = nextStopBias;
            this.advice = advice;
            this.isExtract = extract;

            // Built from aliases and detector labels only; the display name is compared separately
            // in resolveNodeId. The set collapses labels that normalize alike.
            this.normalizedLabels = new HashSet();
            for (Object alias : aliases) {
                this.normalizedLabels.add(RouteRecommendationEngine.normalizeName((String) alias));
            }
            for (Object detectorLabel : detectorLabels) {
                this.normalizedLabels.add(RouteRecommendationEngine.normalizeName((String) detectorLabel));
            }
        }

        /**
         * Floors the stay at 30 seconds, so a stay of 20 counts as 30 while 70 stays 70;
         * pickNextCandidate adds this to the time budget of a candidate stop.
         */
        public int minimumStaySeconds() {
            return Math.max(30, staySeconds);
        }
    }

    /**
     * nearNodes lists node ids that addApproachEdges links to this extract. baseBufferSeconds is
     * time reserved at the extract, used for the approach edge length, the extract score and
     * RouteCandidate.totalSeconds.
     */
    public static final class ExtractPoint {
        public final String id;
        public final String name;
        public final String type;
        public final int riskTier;
        public final int baseBufferSeconds;
        public final List nearNodes;

        public ExtractPoint(String extractId, String name, String type, int riskTier, int baseBufferSeconds, List nearNodes) {
            this.id = extractId;
            this.name = name;
            this.type = type;
            this.riskTier = riskTier;
            this.baseBufferSeconds = baseBufferSeconds;
            this.nearNodes = nearNodes;
        }
    }

    /**
     * Tiers and travel time are floored at 1 in the constructor, which keeps cost positive for the
     * search.
     */
    public static final class RouteEdge {
        public final String from;
        public final String to;
        public final int travelSeconds;
        public final int riskTier;
        public final int exposureTier;
        public final String routeType;
        public final String advice;

        public RouteEdge(String from, String to, int travelSeconds, int riskTier, int exposureTier, String routeType, String advice) {
            this.from = from;
            this.to = to;
            this.travelSeconds = Math.max(1, travelSeconds);
            this.riskTier = Math.max(1, riskTier);
            this.exposureTier = Math.max(1, exposureTier);
            this.routeType = routeType;
            this.advice = advice;
        }

        /**
         * A reverse edge keeps the same travel time, tiers, route type and advice text, so both
         * directions of a link cost the same.
         */
        public RouteEdge reversed() {
            return new RouteEdge(to, from, travelSeconds, riskTier, exposureTier, routeType, advice);
        }

        /**
         * Weights risk at 14 and exposure at 9 seconds per tier; an edge of 60 seconds, risk 3 and
         * exposure 3 costs 60 + 42 + 27 = 129.
         */
        public double cost() {
            return travelSeconds + riskTier * 14.0D + exposureTier * 9.0D;
        }
    }

    /**
     * One search frontier entry. previous links back to the start, and previousEdge is the edge
     * used to arrive here; both are null only for the start state. advice holds the last edge's
     * text, while firstAdvice recovers the first edge's text.
     */
    public static final class SearchState {
        public final String nodeId;
        public final double cost;
        public final int travelSeconds;
        public final int maxRisk;
        public final int maxExposure;
        public final String advice;
        public final SearchState previous;
        public final RouteEdge previousEdge;

        public SearchState(
                String nodeId,
                double cost,
                int travelSeconds,
                int maxRisk,
                int maxExposure,
                String advice,
                SearchState previous,
                RouteEdge previousEdge
        ) {
            this.nodeId = nodeId;
            this.cost = cost;
            this.travelSeconds = travelSeconds;
            this.maxRisk = maxRisk;
            this.maxExposure = maxExposure;
            this.advice = advice;
            this.previous = previous;
            this.previousEdge = previousEdge;
        }
    }

    /**
     * Result of shortestPath: nextNodeId is the first step, travelSeconds and cost are totals over
     * the path, maxRisk and maxExposure are the worst edge values, and advice belongs to the first
     * edge.
     */
    public static final class RoutePath {
        public final String nextNodeId;
        public final int travelSeconds;
        public final double cost;
        public final int maxRisk;
        public final int maxExposure;
        public final String advice;

        public RoutePath(String nextNodeId, int travelSeconds, double cost, int maxRisk, int maxExposure, String advice) {
            this.nextNodeId = nextNodeId;
            this.travelSeconds = travelSeconds;
            this.cost = cost;
            this.maxRisk = maxRisk;
            this.maxExposure = maxExposure;
            this.advice = advice;
        }
    }

    /**
     * A scored route to an extract; lower score is better. switchWhen is the matching location
     * rule's condition text, or empty.
     */
    public static final class RouteCandidate {
        public final ExtractPoint extract;
        public final RoutePath path;
        public final double score;
        public final String switchWhen;

        public RouteCandidate(ExtractPoint extract, RoutePath path, double score, String switchWhen) {
            this.extract = extract;
            this.path = path;
            this.score = score;
            this.switchWhen = switchWhen;
        }

        /**
         * Travel plus the extract's buffer; a 120 second path to an extract with a 90 second
         * buffer gives 210 seconds, spoken as 3 minutes 30 seconds.
         */
        public int totalSeconds() {
            return path.travelSeconds + extract.baseBufferSeconds;
        }
    }

    /**
     * Holds a non-extract node chosen as the next stop together with the path to it; higher score
     * is better.
     */
    public static final class ExtractCandidate {
        public final RouteNode node;
        public final RoutePath path;
        public final double score;

        public ExtractCandidate(RouteNode node, RoutePath path, double score) {
            this.node = node;
            this.path = path;
            this.score = score;
        }
    }

    /**
     * whenAtAny is copied into a HashSet for quick membership tests on the current node id;
     * preferredExtracts keeps list order.
     */
    public static final class SwitchRule {
        public final Set whenAtAny;
        public final List preferredExtracts;
        public final String switchWhen;

        public SwitchRule(List whenAtAny, List preferredExtracts, String switchWhen) {
            this.whenAtAny = new HashSet(whenAtAny);
            this.preferredExtracts = preferredExtracts;
            this.switchWhen = switchWhen;
        }
    }

    /**
     * Loaded once per engine; the maps are shared by every later advise call and are not reloaded.
     */
    public final RouteKnowledgeBase knowledge;

    public RouteRecommendationEngine(Context context) {
        this.knowledge = RouteKnowledgeBase.load(context.getApplicationContext());
    }

    /**
     * The checks run in a fixed order, and the first failure decides the fallback: no match,
     * knowledge not loaded, unresolved location, other map, then a node id missing from the map.
     * After that, the strategy level picks between extract advice and next-stop advice.
     */
    public RouteAdvice advise(GameStats stats) {
        if (stats == null || !stats.isInMatch()) {
            return fallbackResult(RouteAdvice.RouteLevel.WAIT_FOR_MATCH, "等待对局信息", "还没进入可规划路线的对局。", 0);
        }
        if (!knowledge.loaded) {
            return fallbackResult(
                    RouteAdvice.RouteLevel.UNSUPPORTED_MAP,
                    "路线知识库未就绪",
                    "零号大坝路线知识库没有加载成功，先按通用撤离逻辑判断。",
                    0
            );
        }

        String currentNodeId = knowledge.resolveNodeId(stats.getCurrentLocation());
        if (RouteRecommendationEngine.isEmpty(currentNodeId)) {
            return fallbackResult(RouteAdvice.RouteLevel.NEED_LOCATION, "等待稳定地点", knowledge.safeSpeech, 0);
        }

        // The location is resolved before the map is checked, so on another map an unresolved
        // label still yields NEED_LOCATION rather than UNSUPPORTED_MAP.
        if (!isUnknownMap(stats.getCurrentMap())) {
            return fallbackResult(
                    RouteAdvice.RouteLevel.UNSUPPORTED_MAP,
                    "当前地图暂不支持路线库",
                    "当前地图还没接入结构化路线知识库，先按收益和时间做撤离判断。",
                    0
            );
        }

        RouteNode currentNode = knowledge.findNode(currentNodeId);
        if (currentNode == null) {
            return fallbackResult(RouteAdvice.RouteLevel.NEED_LOCATION, "等待稳定地点", knowledge.safeSpeech, 0);
        }

        // The best extract is computed for every level because next-stop advice also uses it as
        // the follow-up target and in its time budget.
        RouteCandidate target = pickBestExtract(currentNodeId, stats);
        RouteAdvice.RouteLevel level = chooseStrategy(stats);
        if (level == RouteAdvice.RouteLevel.EXTRACT_NOW || level == RouteAdvice.RouteLevel.MOVE_TO_EXTRACT || level == RouteAdvice.RouteLevel.START_EXTRACT_ROUTE) {
            return buildExtractAdvice(stats, currentNode, target, level);
        }
        return buildRouteAdvice(stats, currentNode, target);
    }

    // 地图名为空或未选择时，也按零号大坝处理
    public final boolean isUnknownMap(String currentMap) {
        // After normalization spaces are gone and case is lowered, so "Zero Dam" becomes zerodam
        // and matches. Any name containing dam or zero also returns true, and only a false result
        // leads advise to report an unsupported map.
        String normalized = RouteRecommendationEngine.normalizeName(currentMap);
        return RouteRecommendationEngine.isEmpty(normalized)
                || normalized.contains("零号")
                || normalized.contains("大坝")
                || normalized.contains("zerodam")
                || normalized.contains("zero")
                || normalized.contains("dam")
                || normalized.contains("未选择地图")
                || normalized.contains("unknown");
    }

    /**
     * Negative inputs are clamped to 0, and roi is profit divided by equipment value, or 0 when
     * equipment is 0. The first matching rule decides the level. For example, 400 seconds left, no
     * red items, profit 500000 and equipment 200000 give roi 2.5, so it returns
     * START_EXTRACT_ROUTE; with 300 seconds left and roi 1.0 it returns MOVE_TO_EXTRACT; with 900
     * seconds and nothing notable it returns RECOMMEND_NEXT_STOP.
     */
    public final RouteAdvice.RouteLevel chooseStrategy(GameStats stats) {
        int remainingSeconds = stats.getRemainingSeconds();
        int redItemsCount = Math.max(0, stats.getRedItemsCount());
        int currentProfit = Math.max(0, stats.getCurrentProfit());
        int equipmentValue = Math.max(0, stats.getEquipmentValue());
        double roi = equipmentValue > 0 ? (double) currentProfit / equipmentValue : 0.0D;

        // Under 150 seconds every case extracts at once, whatever the loot; the next two rules
        // extend that to 360 seconds when red items are carried or roi reaches 2.5.
        if (remainingSeconds <= 150) {
            return RouteAdvice.RouteLevel.EXTRACT_NOW;
        }
        if (redItemsCount > 0 && remainingSeconds <= 360) {
            return RouteAdvice.RouteLevel.EXTRACT_NOW;
        }
        if (equipmentValue > 0 && roi >= 2.5D && remainingSeconds <= 360) {
            return RouteAdvice.RouteLevel.EXTRACT_NOW;
        }
        if (remainingSeconds <= 360) {
            return RouteAdvice.RouteLevel.MOVE_TO_EXTRACT;
        }
        if (redItemsCount > 0 || currentProfit >= 1_200_000) {
            return RouteAdvice.RouteLevel.START_EXTRACT_ROUTE;
        }
        if (equipmentValue > 0 && roi >= 2.0D) {
            return RouteAdvice.RouteLevel.START_EXTRACT_ROUTE;
        }
        if (equipmentValue > 0 && roi >= 1.5D && remainingSeconds <= 480) {
            return RouteAdvice.RouteLevel.START_EXTRACT_ROUTE;
        }
        if (currentProfit >= 800_000 && remainingSeconds <= 480) {
            return RouteAdvice.RouteLevel.START_EXTRACT_ROUTE;
        }
        // Above 480 seconds, only the loot rules above can start the extract route; otherwise the
        // player is sent to the next stop.
        if (remainingSeconds <= 480) {
            return RouteAdvice.RouteLevel.START_EXTRACT_ROUTE;
        }
        return RouteAdvice.RouteLevel.RECOMMEND_NEXT_STOP;
    }

    public final RouteAdvice buildExtractAdvice(
            GameStats stats,
            RouteNode currentNode,
            RouteCandidate target,
            RouteAdvice.RouteLevel level
    ) {
        // A null target means no extract was reachable from the current node, so a fixed warning
        // is returned instead of a route.
        if (target == null || target.extract == null || target.path == null) {
            return fallbackResult(
                    RouteAdvice.RouteLevel.NEED_LOCATION,
                    "撤离路线缺失",
                    "当前位置到撤离点的路线还没算出来，先贴边拿信息，不要横穿核心区。",
                    0
            );
        }

        // Names the first step of the path, which may be an intermediate node or the extract
        // itself when it is adjacent.
        String nextNodeName = extractDisplayName(target.path.nextNodeId);
        String title;
        if (level == RouteAdvice.RouteLevel.EXTRACT_NOW) {
            title = "路线建议：直接撤离";
        } else if (level == RouteAdvice.RouteLevel.MOVE_TO_EXTRACT) {
            title = "路线建议：转撤离点";
        } else {
            title = "路线建议：开始收撤离线";
        }

        // The spoken time includes the extract buffer, not just the walk, so it is longer than
        // target.path.travelSeconds.
        int estimatedSeconds = target.totalSeconds();
        String speech = "你现在在" + currentNode.name
                + "，目标" + target.extract.name
                + "，先往" + nextNodeName + "走"
                + "，整段预留约" + formatDuration(estimatedSeconds)
                + "，风险" + riskLabel(target.path.maxRisk)
                + "。";

        // Appends the advice text of the path's first edge, if there is any.
        if (!RouteRecommendationEngine.isEmpty(target.path.advice)) {
            speech = speech + target.path.advice;
        }

        // Notes come in a fixed order: timing and loot hints first, then the rule's switch
        // condition when one applies.
        List notes = new ArrayList();
        addTimingHints(stats, notes);
        if (!RouteRecommendationEngine.isEmpty(target.switchWhen)) {
            notes.add(target.switchWhen);
        }

        // Confidence is 95 for an immediate extract and 82 for the two rotation levels; the
        // extract's id and name are passed twice.
        return new RouteAdvice(
                level,
                level == RouteAdvice.RouteLevel.EXTRACT_NOW ? 95 : 82,
                title,
                speech,
                currentNode.id,
                currentNode.name,
                target.extract.id,
                target.extract.name,
                target.path.nextNodeId,
                nextNodeName,
                target.extract.id,
                target.extract.name,
                estimatedSeconds,
                target.path.maxRisk,
                target.path.maxExposure,
                notes
        );
    }

    /**
     * Picks a next stop and speaks it, then appends a hint to head for the best extract. It
     * returns a fixed warning when no candidate survives the filters in pickNextCandidate.
     */
    public final RouteAdvice buildRouteAdvice(GameStats stats, RouteNode currentNode, RouteCandidate target) {
        ExtractCandidate nextStop = pickNextCandidate(currentNode, stats, target);
        if (nextStop == null || nextStop.node == null || nextStop.path == null) {
            return fallbackResult(
                    RouteAdvice.RouteLevel.NEED_LOCATION,
                    "路线建议：先稳住信息",
                    "我识别到位置了，但附近路线候选不足，先贴边观察，不要直接横穿开阔地。",
                    0
            );
        }

        String nextNodeName = extractDisplayName(nextStop.path.nextNodeId);
        // target is null when no extract is reachable; the spoken name then becomes a generic
        // phrase and the extract id passed on is empty.
        String targetName = target != null && target.extract != null ? target.extract.name : "最近撤离点";
        String speech = "下一站建议去" + nextStop.node.name
                + "，先走" + nextNodeName
                + "，大约" + formatDuration(nextStop.path.travelSeconds)
                + "，风险" + riskLabel(nextStop.path.maxRisk)
                + "。";

        if (!RouteRecommendationEngine.isEmpty(nextStop.path.advice)) {
            speech = speech + nextStop.path.advice;
        }

        // The hint may be an empty string, in which case the speech ends with the route sentence.
        speech = speech + buildNextStepHint(stats, targetName);

        List notes = new ArrayList();
        // The first note wording uses exposureLabel applied to the node's valueTier, and riskLabel
        // applied to the path's worst risk.
        notes.add("这个点位收益" + exposureLabel(nextStop.node.valueTier) + "，路线风险" + riskLabel(nextStop.path.maxRisk));
        if (target != null) {
            notes.add("后续可以往" + targetName + "收线");
        }

        // Next-stop advice always carries confidence 60 and reports only the travel time to the
        // stop, without the stay or extract time.
        return new RouteAdvice(
                RouteAdvice.RouteLevel.RECOMMEND_NEXT_STOP,
                60,
                "路线建议：",
                speech,
                currentNode.id,
                currentNode.name,
                nextStop.node.id,
                nextStop.node.name,
                nextStop.path.nextNodeId,
                nextNodeName,
                target != null && target.extract != null ? target.extract.id : "",
                targetName,
                nextStop.path.travelSeconds,
                nextStop.path.maxRisk,
                nextStop.path.maxExposure,
                notes
        );
    }

    /**
     * Scores each reachable extract as path cost plus 18 per risk tier plus half the buffer. Cost
     * 300, risk 2 and buffer 90 give 300 + 36 + 45 = 381, or 301 if a rule prefers it. The lowest
     * score wins; on a tie the first in HashMap order is kept, and null means no extract is
     * reachable.
     */
    public final RouteCandidate pickBestExtract(String currentNodeId, GameStats stats) {
        RouteCandidate best = null;
        Set preferredExtracts = preferredExtracts(currentNodeId);

        Iterator iterator = knowledge.extracts.values().iterator();
        while (iterator.hasNext()) {
            ExtractPoint extract = (ExtractPoint) iterator.next();
            RoutePath path = knowledge.shortestPath(currentNodeId, extract.id);
            if (path == null) {
                continue;
            }

            double score = path.cost;
            score += extract.riskTier * 18.0D;
            score += extract.baseBufferSeconds * 0.5D;

            // Extracts that the first matching location rule prefers get an 80-point discount.
            if (preferredExtracts.contains(extract.id)) {
                score -= 80.0D;
            }
            // With 360 seconds or less left, travel time counts again at 0.8 per second, so a 120
            // second walk adds 96 and far extracts lose ground.
            if (stats.getRemainingSeconds() <= 360) {
                score += path.travelSeconds * 0.8D;
            }
            // Carrying red items adds 8 more per risk tier on top of the base 18.
            if (stats.getRedItemsCount() > 0) {
                score += extract.riskTier * 8.0D;
            }

            RouteCandidate candidate = new RouteCandidate(
                    extract,
                    path,
                    score,
                    findSwitchWhen(currentNodeId, extract.id)
            );

            if (best == null || candidate.score < best.score) {
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Uses only the first rule whose whenAtAny contains the node; the result is a new set, or the
     * shared immutable empty set when no rule matches.
     */
    public final Set preferredExtracts(String currentNodeId) {
        for (Object object : knowledge.rules) {
            SwitchRule rule = (SwitchRule) object;
            if (rule.whenAtAny.contains(currentNodeId)) {
                return new HashSet(rule.preferredExtracts);
            }
        }
        return Collections.EMPTY_SET;
    }

    /**
     * Returns the condition of the first rule that matches both the node and the extract; this can
     * differ from the rule that preferredExtracts used.
     */
    public final String findSwitchWhen(String currentNodeId, String extractId) {
        for (Object object : knowledge.rules) {
            SwitchRule rule = (SwitchRule) object;
            if (rule.whenAtAny.contains(currentNodeId) && rule.preferredExtracts.contains(extractId)) {
                return rule.switchWhen;
            }
        }
        return "";
    }

    /**
     * Candidates are the node's nextStopBias ids first, then its graph neighbors. Each one is
     * filtered by existence, type, reachability, time budget and risk, and then scored. The
     * highest score wins, and null means nothing passed.
     */
    public final ExtractCandidate pickNextCandidate(RouteNode currentNode, GameStats stats, RouteCandidate target) {
        // The LinkedHashSet removes duplicates and keeps insertion order; because only a strictly
        // higher score replaces the best, earlier candidates win ties.
        LinkedHashSet candidateIds = new LinkedHashSet();
        candidateIds.addAll(currentNode.nextStopBias);
        Iterator neighbors = knowledge.neighborsOf(currentNode.id).iterator();
        while (neighbors.hasNext()) {
            RouteEdge edge = (RouteEdge) neighbors.next();
            candidateIds.add(edge.to);
        }

        int remainingSeconds = stats.getRemainingSeconds();
        int redItemsCount = Math.max(0, stats.getRedItemsCount());
        int currentProfit = Math.max(0, stats.getCurrentProfit());
        int equipmentValue = Math.max(0, stats.getEquipmentValue());
        double roi = equipmentValue > 0 ? (double) currentProfit / equipmentValue : 0.0D;
        // Once the run is worth protecting, through red items, profit of at least 800000, or roi
        // of at least 1.5, risky stops are excluded and the rest pay a risk penalty.
        boolean preferHighValuePath = redItemsCount > 0
                || currentProfit >= 800_000
                || (equipmentValue > 0 && roi >= 1.5D);

        ExtractCandidate best = null;
        Iterator candidateIterator = candidateIds.iterator();
        while (candidateIterator.hasNext()) {
            String nodeId = (String) candidateIterator.next();
            RouteNode node = knowledge.findNode(nodeId);
            // Skips ids missing from the node map, the current node and extract nodes.
            if (node == null || node.id.equals(currentNode.id) || node.isExtract) {
                continue;
            }

            RoutePath pathToNode = knowledge.shortestPath(currentNode.id, node.id);
            if (pathToNode == null) {
                continue;
            }

            // Estimates the onward walk from the candidate to the chosen extract; with no target,
            // or no route from the candidate, 180 seconds is assumed.
            RoutePath afterNode = target == null ? null : knowledge.shortestPath(node.id, target.extract.id);
            int afterNodeSeconds = afterNode == null ? 180 : afterNode.travelSeconds;
            // The budget is walk, stay, onward walk and a 45 second margin. A 60 second walk, a 70
            // second stay and the 180 second default need 355 seconds, so the candidate is dropped
            // when 354 or fewer remain.
            int requiredSeconds = pathToNode.travelSeconds + node.minimumStaySeconds() + afterNodeSeconds + 45;
            // A remaining time of Integer.MAX_VALUE is treated as having no limit, so the budget
            // check is skipped.
            if (remainingSeconds != Integer.MAX_VALUE && remainingSeconds < requiredSeconds) {
                continue;
            }

            // In high-value mode, nodes with riskTier 4 or more are dropped outright rather than
            // only penalized.
            if (preferHighValuePath && node.riskTier >= 4) {
                continue;
            }

            // Example with 800 seconds left: valueTier 3 gives 3 × 14 = 42, riskTier 2 adds 44,
            // path exposure 3 adds 15, an 80 second walk subtracts 10 and 180 onward seconds
            // subtract 10, for 81. A shared zone group adds 8, making 89.
            double score = 0.0D;
            score += node.valueTier * timeWeight(remainingSeconds);
            score += (6 - node.riskTier) * 11.0D;
            score += (6 - pathToNode.maxExposure) * 5.0D;
            score -= pathToNode.travelSeconds / 8.0D;
            score -= afterNodeSeconds / 18.0D;

            // Zones compare on the text before the first underscore, so staying in the same area
            // earns a small bonus.
            if (sameRouteGroup(currentNode.zone, node.zone)) {
                score += 8.0D;
            }
            // A candidate whose bias list names the chosen extract gets 10 points, since it leads
            // toward the exit.
            if (target != null && node.nextStopBias.contains(target.extract.id)) {
                score += 10.0D;
            }
            // With 12 minutes or less left, risky nodes lose 14 more points; this applies only
            // when high-value mode did not already drop them.
            if (remainingSeconds <= 720 && node.riskTier >= 4) {
                score -= 14.0D;
            }
            if (preferHighValuePath) {
                score -= node.riskTier * 4.0D;
            }

            ExtractCandidate candidate = new ExtractCandidate(node, pathToNode, score);
            if (best == null || candidate.score > best.score) {
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Sets how much each valueTier point is worth: 3 at 360 seconds or less, 8 up to 720, and 14
     * beyond, so loot value matters less as time runs out.
     */
    public static double timeWeight(int remainingSeconds) {
        if (remainingSeconds <= 360) {
            return 3.0D;
        }
        if (remainingSeconds <= 720) {
            return 8.0D;
        }
        return 14.0D;
    }

    /**
     * Appends at most one time note, in bands of 150, 360 and 480 seconds, then a red-item note,
     * then one loot note.
     */
    public final void addTimingHints(GameStats stats, List notes) {
        int remainingSeconds = stats.getRemainingSeconds();
        int currentProfit = Math.max(0, stats.getCurrentProfit());
        int equipmentValue = Math.max(0, stats.getEquipmentValue());
        double roi = equipmentValue > 0 ? (double) currentProfit / equipmentValue : 0.0D;

        if (remainingSeconds <= 150) {
            notes.add("剩余时间进入最后窗口");
        } else if (remainingSeconds <= 360) {
            notes.add("剩余时间小于六分钟，不适合再进核心点");
        } else if (remainingSeconds <= 480) {
            notes.add("八分钟内建议把路线往撤离方向收");
        }

        if (stats.getRedItemsCount() > 0) {
            notes.add("已经识别到红物，优先止盈");
        }

        // The roi note takes precedence over the profit note. roi 2.456 is printed as 2.5, and
        // with roi below 2 the profit note needs at least 800000.
        if (equipmentValue > 0 && roi >= 2.0D) {
            notes.add("收益已经超过战备约" + formatOneDecimal(roi) + "倍");
        } else if (currentProfit >= 800_000) {
            notes.add("当前收益已经够保守兑现");
        }
    }

    /**
     * Returns the first hint that applies, in priority order: red items, roi of at least 2, 360
     * seconds or less, then 480 seconds or less. Otherwise it returns an empty string, which the
     * caller appends directly to the speech.
     */
    public final String buildNextStepHint(GameStats stats, String targetName) {
        int remainingSeconds = stats.getRemainingSeconds();
        int currentProfit = Math.max(0, stats.getCurrentProfit());
        int equipmentValue = Math.max(0, stats.getEquipmentValue());
        double roi = equipmentValue > 0 ? (double) currentProfit / equipmentValue : 0.0D;

        if (stats.getRedItemsCount() > 0) {
            return "身上已经有红，搜完这一段就往" + targetName + "收。";
        }
        if (equipmentValue > 0 && roi >= 2.0D) {
            return "收益已经超过战备两倍，下一步就该转" + targetName + "。";
        }
        if (remainingSeconds <= 360) {
            return "现在已经进入六分钟窗口，别再贪，路线往" + targetName + "收。";
        }
        if (remainingSeconds <= 480) {
            return "八分钟内就开始收线，优先看" + targetName + "。";
        }
        return "";
    }

    /**
     * Node names are checked first, and extract ids normally resolve there too because load copies
     * extracts into nodes. An id found in neither map gets a generic phrase.
     */
    public final String extractDisplayName(String nodeId) {
        RouteNode node = knowledge.findNode(nodeId);
        if (node != null) {
            return node.name;
        }

        ExtractPoint extract = (ExtractPoint) knowledge.extracts.get(nodeId);
        return extract == null ? "下一段" : extract.name;
    }

    /**
     * Every place and target field is empty, the numbers are zero, and notes is the shared
     * immutable empty list, so adding to it throws.
     */
    public final RouteAdvice fallbackResult(RouteAdvice.RouteLevel level, String title, String speech, int confidence) {
        return new RouteAdvice(
                level,
                confidence,
                title,
                speech,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                0,
                0,
                0,
                Collections.EMPTY_LIST
        );
    }

    /**
     * Negative input counts as 0. 45 gives seconds only, 120 gives whole minutes, and 125 gives 2
     * minutes 5 seconds.
     */
    public static String formatDuration(int seconds) {
        int safeSeconds = Math.max(0, seconds);
        int minutes = safeSeconds / 60;
        int remainSeconds = safeSeconds % 60;
        if (minutes <= 0) {
            return remainSeconds + "秒";
        }
        if (remainSeconds == 0) {
            return minutes + "分钟";
        }
        return minutes + "分" + remainSeconds + "秒";
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale; 2.456 becomes
     * 2.5.
     */
    public static String formatOneDecimal(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Trims, removes ordinary spaces anywhere in the text and lowercases without locale rules;
     * tabs inside the text are kept, and null becomes the empty string.
     */
    public static String normalizeName(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replace(" ", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Treats null and whitespace-only strings alike.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Returns the fallback for a null object, a missing key, JSON null, or a value Gson cannot
     * read as an int.
     */
    public static int readInt(JsonObject object, String key, int fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(key).getAsInt();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Same rules as readInt; a value that getAsString cannot handle, such as a JSON object, yields
     * the fallback.
     */
    public static String readText(JsonObject object, String key, String fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(key).getAsString();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * A missing key or a non-array value gives an empty list. Null and blank elements are skipped,
     * and the rest are trimmed. A nested object element is not caught here, so during load it
     * fails the whole knowledge base.
     */
    public static List readStringValues(JsonObject object, String key) {
        if (object == null || !object.has(key) || !object.get(key).isJsonArray()) {
            return new ArrayList();
        }

        List values = new ArrayList();
        Iterator iterator = object.getAsJsonArray(key).iterator();
        while (iterator.hasNext()) {
            JsonElement element = (JsonElement) iterator.next();
            if (element == null || element.isJsonNull()) {
                continue;
            }
            String value = element.getAsString();
            if (!isEmpty(value)) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /**
     * Compares zone prefixes before the first underscore; north_a and north_b match, and a blank
     * zone never matches.
     */
    public static boolean sameRouteGroup(String currentZone, String nextZone) {
        if (isEmpty(currentZone) || isEmpty(nextZone)) {
            return false;
        }
        String currentGroup = currentZone.split("_")[0];
        String nextGroup = nextZone.split("_")[0];
        return currentGroup.equals(nextGroup);
    }

    /**
     * Tier 1 or below, including 0 and negatives, gets the lowest label, and 5 or more gets the
     * highest.
     */
    public static String riskLabel(int riskTier) {
        if (riskTier <= 1) {
            return "低";
        }
        if (riskTier == 2) {
            return "中低";
        }
        if (riskTier == 3) {
            return "中";
        }
        if (riskTier == 4) {
            return "偏高";
        }
        return "高";
    }

    /**
     * Same banding as riskLabel with its own wording; buildRouteAdvice also passes node value
     * tiers through it.
     */
    public static String exposureLabel(int exposureTier) {
        if (exposureTier <= 1) {
            return "偏低";
        }
        if (exposureTier == 2) {
            return "中低";
        }
        if (exposureTier == 3) {
            return "中等";
        }
        if (exposureTier == 4) {
            return "偏高";
        }
        return "很高";
    }

    /**
     * Looks only at the basic CJK Unified Ideographs block, U+4E00 to U+9FFF, so ideographs
     * outside that range are not detected.
     */
    public static boolean containsChinese(String value) {
        if (value == null) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (ch >= '\u4e00' && ch <= '\u9fff') {
                return true;
            }
        }
        return false;
    }

    // 英文播报时，含中文或为空的名称改用英文占位
    public static String nonChineseOr(String value, String fallback) {
        // A name counts only when it is non-blank and has no ideograph in the range
        // containsChinese checks.
        if (!isEmpty(value) && !containsChinese(value)) {
            return value;
        }
        return fallback;
    }

    /**
     * The English branch runs before the null check because buildEnglishSpeech handles null
     * itself. Blank place names are replaced with generic Chinese phrases before the level picks a
     * template.
     */
    public static String buildSpeech(RouteAdvice advice, boolean english) {
        if (english) {
            return buildEnglishSpeech(advice);
        }
        if (advice == null) {
            return "位置还不稳，先贴边拿信息。";
        }
        String waypointName;
        if (isEmpty(advice.getWaypointName())) {
            waypointName = "安全边线";
        } else {
            waypointName = advice.getWaypointName();
        }
        String extractName;
        if (isEmpty(advice.getExtractName())) {
            extractName = "撤离点";
        } else {
            extractName = advice.getExtractName();
        }
        String nextStopName = isEmpty(advice.getNextStopName()) ? "下一站" : advice.getNextStopName();
        // NEED_LOCATION and any other level not listed fall to the default sentence.
        switch (advice.getLevel()) {
            case EXTRACT_NOW:
                return "别贪了，直接去" + extractName + "，先走" + waypointName + "。";
            case MOVE_TO_EXTRACT:
                return "开始往" + extractName + "收，先走" + waypointName + "。";
            case START_EXTRACT_ROUTE:
                return "开始收撤离线，先走" + waypointName + "。";
            case RECOMMEND_NEXT_STOP:
                return "下一站去" + nextStopName + "，先走" + waypointName + "。";
            case WAIT_FOR_MATCH:
                return "进局后我再帮你规划路线。";
            case UNSUPPORTED_MAP:
                return "这张图路线库还没接入，先按撤离节奏打。";
            default:
                return "位置还不稳，先贴边拿信息。";
        }
    }

    /**
     * Place names containing Chinese are swapped for English placeholders. The EXTRACT_NOW
     * sentence names only the waypoint, not the extract.
     */
    public static String buildEnglishSpeech(RouteAdvice advice) {
        if (advice == null) {
            return "Your location is not stable yet. Hold a safe edge and gather information.";
        }
        String waypointName = nonChineseOr(advice.getWaypointName(), "the next safe waypoint");
        String extractName = nonChineseOr(advice.getExtractName(), "the extraction point");
        String nextStopName = nonChineseOr(advice.getNextStopName(), "the next loot point");
        switch (advice.getLevel()) {
            case EXTRACT_NOW:
                return "Do not overstay. Extract now via " + waypointName + ".";
            case MOVE_TO_EXTRACT:
                return "Start rotating toward " + extractName + " via " + waypointName + ".";
            case START_EXTRACT_ROUTE:
                return "Begin your extraction route via " + waypointName + ".";
            case RECOMMEND_NEXT_STOP:
                return "Continue toward " + nextStopName + " via " + waypointName + ".";
            case WAIT_FOR_MATCH:
                return "Once the match starts, I will plan the route with you.";
            case UNSUPPORTED_MAP:
                return "This map has no route data yet. Follow a safe extraction rhythm.";
            default:
                return "Your location is not stable yet. Hold a safe edge and gather information.";
        }
    }
}
