/*
 * Decides how an English Delta game-mode chat request is answered. Local checks run first, then a
 * cloud classifier whose JSON reply is validated and grounded against the configured entity index.
 * route gates eligibility, loads the allowlisted intent records and tries local shortcuts. It then
 * builds a prompt with buildPromptContext, parses the reply with parseClassifierOutput and
 * re-resolves every entity the model named through resolveEntity. Finally it maps the strategy to
 * a fixed answer, a fallback lookup or a rejection. Each outcome is a RouteResult with a reason
 * string, and no static state is kept between calls.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import unnamed.GameSessionMode.AssistantConfig;
import unnamed.GameSessionMode.GameMode;

public abstract class IntentRouter {
    /**
     * Outcome of one routing call: an answer to give directly, a request routed onward, or a
     * rejection; reason names the branch that produced it, such as "model_direct" or
     * "empty_allowlist".
     */
    public static final class RouteResult {
        public final ChatRequest request;
        public final String answer;
        public final String reason;

        public RouteResult(ChatRequest request, String answer, String reason) {
            this.request = request;
            // A null answer is stored as "", so hasAnswer and getAnswer callers never see null.
            this.answer = answer == null ? "" : answer;
            this.reason = reason;
        }

        public static RouteResult withAnswer(ChatRequest request, String answer, String reason) {
            return new RouteResult(request, answer, reason);
        }

        /**
         * routedTo and rejected build the same shape with an empty answer. Only the request passed
         * in and the reason tell them apart: route passes the loaded fallback request to routedTo
         * and the original request to rejected.
         */
        public static RouteResult routedTo(ChatRequest request, String reason) {
            return new RouteResult(request, "", reason);
        }

        public static RouteResult rejected(ChatRequest request, String reason) {
            return new RouteResult(request, "", reason);
        }

        public String getAnswer() {
            return answer;
        }

        public ChatRequest getRequest() {
            return request;
        }

        public String getReason() {
            return reason;
        }

        public boolean hasAnswer() {
            return !TextUtils.isEmpty(answer);
        }

        /**
         * False when there is no request; otherwise the ChatRequest decides.
         */
        public boolean isRequestSatisfied() {
            return request != null && request.isSatisfied();
        }
    }
    public enum RouteStrategy {
        DIRECT, CLARIFY, STATE_REQUIRED, GENERAL;

        /**
         * Trims and upper-cases with Locale.ROOT so the device locale cannot change the match.
         * Null, blank or unknown names make valueOf throw, which yields null;
         * parseClassifierOutput treats null as an invalid reply.
         */
        public static RouteStrategy fromName(String name) {
            try {
                return RouteStrategy.valueOf(normalize(name).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        /**
         * Builds a new array on each call, so callers may modify it freely.
         */
        public static RouteStrategy[] all() {
            return new RouteStrategy[] {DIRECT, CLARIFY, STATE_REQUIRED, GENERAL};
        }
    }

    public enum AnswerType {
        DEFAULT, ITEM_COMPARE, OPERATOR_RECOMMEND, WEAPON_BUILD_COST;

        /**
         * Unlike RouteStrategy, a missing or blank answer_type means DEFAULT; only a non-empty
         * unknown name gives null.
         */
        public static AnswerType fromName(String name) {
            String normalized = normalize(name);
            if (normalized.isEmpty()) {
                return DEFAULT;
            }
            try {
                return AnswerType.valueOf(normalized.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        public static AnswerType[] all() {
            return new AnswerType[] {
                    DEFAULT, ITEM_COMPARE, OPERATOR_RECOMMEND, WEAPON_BUILD_COST
            };
        }

        /**
         * Checks that an answer type fits the intent and entities. For example, ITEM_COMPARE with
         * intent "delta_item" and items of size 2 passes, but with one item it fails. DEFAULT
         * accepts anything, and the enum has no other constants, so the default branch is only
         * reached for an unhandled constant. parseClassifierOutput applies this check only to
         * DIRECT results.
         */
        public boolean matches(String intent, Entities entities) {
            switch (this) {
                case DEFAULT:
                    return true;
                case ITEM_COMPARE:
                    return "delta_item".equals(intent)
                            && entities != null
                            && entities.items != null
                            && entities.items.size() == 2;
                case OPERATOR_RECOMMEND:
                    return "delta_operator".equals(intent)
                            && entities != null
                            && !TextUtils.isEmpty(entities.operator);
                case WEAPON_BUILD_COST:
                    return "delta_weapon_code".equals(intent)
                            && entities != null
                            && !TextUtils.isEmpty(entities.weapon);
                default:
                    return false;
            }
        }
    }

    /**
     * Entity names taken from the classifier JSON. items is a raw List; after sanitizeEntityList
     * it holds at most two distinct Strings and is never null.
     */
    public static final class Entities {
        public String operator;
        public String item;
        public List items;
        public String weapon;
    }

    /**
     * Gson target for the classifier reply. strategy and answerType are transient, so Gson skips
     * them; the JSON "strategy" and "answer_type" strings land in strategyName and answerTypeName,
     * and parseClassifierOutput converts them.
     */
    public static final class ClassifiedIntent {
        public String intent;
        public double confidence;
        public transient RouteStrategy strategy;
        @SerializedName("strategy")
        String strategyName;
        public transient AnswerType answerType;
        @SerializedName("answer_type")
        String answerTypeName;
        public Entities entities;

        /**
         * Builds the text handed to the fallback lookup by appending the resolved entity to the
         * trimmed question. For example, "best pick for stealth" with OPERATOR_RECOMMEND and
         * operator "Alpha" becomes "best pick for stealth recommend operator Alpha". For a DEFAULT
         * delta_operator result, the operator is appended with a single space only when the
         * question does not already contain it case-insensitively. Otherwise the question is
         * returned as is.
         */
        public String buildIntentText(String request) {
            String normalized = normalize(request);
            // entities.items is assumed non-null here; parseClassifierOutput always replaces it
            // with a sanitized list.
            if (answerType == AnswerType.ITEM_COMPARE
                    && entities != null
                    && entities.items.size() == 2) {
                return normalized + " compare " + String.join(" and ", entities.items);
            }
            if (answerType == AnswerType.OPERATOR_RECOMMEND
                    && entities != null
                    && !normalize(entities.operator).isEmpty()) {
                return normalized + " recommend operator " + entities.operator;
            }
            if (answerType == AnswerType.WEAPON_BUILD_COST
                    && entities != null
                    && !normalize(entities.weapon).isEmpty()) {
                return normalized + " weapon build cost " + entities.weapon;
            }
            if (!"delta_operator".equals(intent)
                    || entities == null
                    || normalize(entities.operator).isEmpty()) {
                return normalized;
            }
            // "who is alpha" with operator "Alpha" already names the operator, so nothing is
            // appended.
            if (normalized.toLowerCase(Locale.ROOT)
                    .contains(entities.operator.toLowerCase(Locale.ROOT))) {
                return normalized;
            }
            return normalized + " " + entities.operator;
        }
    }

    /**
     * Checks run in a fixed order, and each earlier one can end the call before any network
     * request. The order is eligibility, the allowlist, item extraction, commercial sale, operator
     * alias, keycard price and membership pricing. Only then is the classifier asked, and its
     * DIRECT results must be grounded in the local entity index before a fallback answer is
     * loaded.
     */
    public static RouteResult route(final Context appCtx, final AssistantConfig config, final ChatRequest req) {
        if (!isEligible(appCtx, config, req)) return RouteResult.rejected(req,
                "not_eligible");

        // The loaded records serve as the intent allowlist for the prompt and for
        // parseClassifierOutput. When the list is empty, the request is rejected before the
        // classifier is contacted.
        final List records = ReplyRouter.loadRecords(appCtx, config);
        if (records.isEmpty()) return RouteResult.rejected(req, "empty_allowlist");

        final String question = normalize(req.getText());
        // This item is resolved from the whole question and is used only for the extraction
        // shortcut below.
        final String localItem = resolveEntity(config, "delta_item",
                "item", question);
        // An extraction question about a known local item gets a fixed answer saying no verified
        // rule data exists for it.
        if (isExtractionQuestion(question) && !TextUtils.isEmpty(localItem)) {
            return RouteResult.withAnswer(
                    req,
                    "I do not have verified local extraction-rule data for " + localItem + ".",
                    "item_extraction_rule_unavailable");
        }
        if (isCommercialSale(req)) {
            return RouteResult.rejected(req, "strong_commercial_rule");
        }

        // A request already matched to delta_item skips the operator-alias lookup, so an
        // item-matched question is not sent down the operator route.
        String localOperator = "delta_item".equals(normalize(req.getIntent()))
                ? null
                : resolveEntity(
                        config,
                        "delta_operator",
                        "operator",
                        question);
        if (!TextUtils.isEmpty(localOperator)
                && isOperatorAllowed(config, "delta_operator", question)) {
            // The resolved operator name is appended to the question for the lookup. A null result
            // falls through to the next check instead of rejecting.
            final ChatRequest direct = ReplyRouter.loadFallbackAnswer(
                    appCtx,
                    config,
                    question + " " + localOperator,
                    "delta_operator");
            if (direct != null) return RouteResult.routedTo(direct, "local_operator_alias");
        }
        // Keycard questions about price, value or selling are looked up under delta_item rather
        // than their matched intent.
        if (isKeycardPriceQuestion(req)) {
            final ChatRequest direct = ReplyRouter.loadFallbackAnswer(
                    appCtx,
                    config,
                    question,
                    "delta_item");
            if (direct != null) {
                return RouteResult.routedTo(direct, "keycard_item_price");
            }
        }
        // Membership-style wording on a delta_item request is looked up under the "sales" intent.
        // A miss continues on to the classifier.
        if (isMembershipItem(req)) {
            final ChatRequest pricing = ReplyRouter.loadFallbackAnswer(appCtx, config, question,
                    "sales");
            if (pricing != null) return RouteResult.routedTo(pricing, "commercial_price");
        }

        try {
            // Lets the IOException handler below compile whatever the client declares.
            if (false) {
                throw (IOException) null;
            }
            // The instruction text fixes the JSON schema and strategy rules. The context from
            // buildPromptContext supplies the allowed intents, any local candidates and the
            // question. An IOException from the request becomes "request_failed", and any other
            // Throwable becomes "unexpected_error".
            final String raw = CloudReplyClient.requestReply(
                    new CloudReplyClient.ReplyRequest(
                            "Classify one English Delta Force request. "
                                    + "Output exactly one minified JSON object, with no Markdown or explanation. "
                                    + "Schema: {\"intent\":\"allowed intent id\",\"confidence\":0.0,"
                                    + "\"strategy\":\"DIRECT|CLARIFY|STATE_REQUIRED|GENERAL\","
                                    + "\"answer_type\":\"DEFAULT|ITEM_COMPARE|OPERATOR_RECOMMEND|WEAPON_BUILD_COST\","
                                    + "\"entities\":{\"operator\":\"\",\"item\":\"\",\"items\":[\"\",\"\"],\"weapon\":\"\"}}. "
                                    + "Use DIRECT only when the request can be routed to a configured intent. "
                                    + "Use CLARIFY when an entity is ambiguous. "
                                    + "Use STATE_REQUIRED when current match state is necessary. "
                                    + "Use GENERAL when no configured Delta intent applies. "
                                    + "When a local operator candidate directly matches a stated trait or skill, choose DIRECT, delta_operator, and that exact candidate name. "
                                    + "When local operator candidates are supplied, operator must be empty or exactly match one candidate name. "
                                    + "Use ITEM_COMPARE only for delta_item with exactly two item names. "
                                    + "Use OPERATOR_RECOMMEND only for delta_operator with one exact operator name. "
                                    + "Use WEAPON_BUILD_COST only for delta_weapon_code with one exact weapon name. "
                                    + "Never invent intent IDs.",
                            buildPromptContext(question, records, config, req)),
                    4_000L,
                    48);
            // Null means the reply had no usable JSON or failed a validation rule; the trimmed raw
            // reply is logged for diagnosis.
            final ClassifiedIntent classified = parseClassifierOutput(raw, records);
            if (classified == null) {
                AppLogger.error("RtcModelIntentRouter", "classifier output rejected: "
                        + normalize(raw));
                return RouteResult.rejected(req, "invalid_output");
            }
            // Both compared names must resolve to two distinct local items, or the whole request
            // is rejected. On success the model's spellings are replaced by the local names, and
            // item is set to the first one.
            if (RouteStrategy.DIRECT == classified.strategy
                    && classified.answerType == AnswerType.ITEM_COMPARE) {
                final List resolved = resolveComparisonItems(config, classified.entities);
                if (resolved.size() != 2) {
                    AppLogger.error(
                            "RtcModelIntentRouter",
                            "classifier comparison rejected without two local item entities");
                    return RouteResult.rejected(req,
                            "model_comparison_entities_unresolved");
                }
                classified.entities.items = resolved;
                classified.entities.item = (String) resolved.get(0);
            }
            if (RouteStrategy.DIRECT == classified.strategy
                    && classified.answerType == AnswerType.OPERATOR_RECOMMEND) {
                // entities is never null after parseClassifierOutput, so the empty-string branch
                // is not reached from this path. The operator must resolve locally, or the
                // recommendation is rejected.
                final String resolved = resolveEntity(config, classified.intent,
                        "operator",
                        classified.entities == null ? "" : classified.entities.operator);
                if (TextUtils.isEmpty(resolved)) {
                    AppLogger.error(
                            "RtcModelIntentRouter",
                            "classifier recommendation rejected without a local operator entity");
                    return RouteResult.rejected(
                            req,
                            "model_recommendation_entity_unresolved");
                }
                classified.entities.operator = resolved;
            }
            if (RouteStrategy.DIRECT == classified.strategy
                    && classified.answerType == AnswerType.WEAPON_BUILD_COST) {
                // If the model's weapon name does not resolve, the whole question is tried next.
                // Only when both fail is the request rejected.
                String resolved = resolveEntity(config, classified.intent,
                        "weapon",
                        classified.entities == null ? "" : classified.entities.weapon);
                if (TextUtils.isEmpty(resolved)) {
                    resolved = resolveEntity(config, classified.intent,
                            "weapon",
                            question);
                }
                if (TextUtils.isEmpty(resolved)) {
                    AppLogger.error(
                            "RtcModelIntentRouter",
                            "classifier build cost rejected without a local weapon entity");
                    return RouteResult.rejected(
                            req,
                            "model_weapon_entity_unresolved");
                }
                classified.entities.weapon = resolved;
            }
            // A plain operator route needs three things. The question must look like an operator
            // question, the entity index must allow it, and the operator resolved from the
            // question must equal, ignoring case, the one resolved from the model's entity. For
            // example, "who is alpha" with model operator "Alpha" passes when both resolve to the
            // same name; a question naming no operator is rejected.
            if (RouteStrategy.DIRECT == classified.strategy
                    && "delta_operator".equals(classified.intent)
                    && classified.answerType == AnswerType.DEFAULT) {
                if (!isOperatorQuestion(question, req)
                        || !isOperatorAllowed(config,
                        classified.intent,
                        question)) {
                    AppLogger.error(
                            "RtcModelIntentRouter",
                            "classifier operator route rejected without operator question evidence");
                    return RouteResult.rejected(
                            req,
                            "model_operator_question_not_grounded");
                }
                final String questionOperator = resolveEntity(
                        config,
                        classified.intent,
                        "operator",
                        question);
                final String classifiedOperator = resolveEntity(
                        config,
                        classified.intent,
                        "operator",
                        classified.entities == null
                                ? ""
                                : classified.entities.operator);
                if (TextUtils.isEmpty(questionOperator)
                        || TextUtils.isEmpty(classifiedOperator)
                        || !questionOperator.equalsIgnoreCase(classifiedOperator)) {
                    AppLogger.error(
                            "RtcModelIntentRouter",
                            "classifier operator route rejected without local question evidence");
                    return RouteResult.rejected(req,
                            "model_operator_not_grounded");
                }
                // The name resolved from the question is the one kept.
                classified.entities.operator = questionOperator;
            }
            // If the model's item does not resolve, a deterministic lookup on the question is
            // tried. Its answer is used unless the original request was matched to delta_operator.
            // Both the routed and the rejected outcome carry the same reason string.
            if (RouteStrategy.DIRECT == classified.strategy
                    && "delta_item".equals(classified.intent)) {
                final String resolved = resolveEntity(config, classified.intent,
                        "item",
                        classified.entities == null ? "" : classified.entities.item);
                if (TextUtils.isEmpty(resolved)) {
                    final ChatRequest deterministicItem = ReplyRouter.loadFallbackAnswer(
                            appCtx,
                            config,
                            question,
                            "delta_item");
                    if (deterministicItem != null
                            && !"delta_operator".equals(normalize(req.getIntent()))) {
                        return RouteResult.routedTo(
                                deterministicItem,
                                "model_item_entity_unresolved");
                    }
                    AppLogger.error("RtcModelIntentRouter",
                            "classifier item route rejected without a local item entity");
                    return RouteResult.rejected(req, "model_item_entity_unresolved");
                }
                classified.entities.item = resolved;
            }
            // CLARIFY and STATE_REQUIRED return fixed answers. parseClassifierOutput has already
            // cleared their intent and reset their answer type to DEFAULT.
            if (RouteStrategy.CLARIFY == classified.strategy) {
                return RouteResult.withAnswer(
                        req,
                        "Please specify the exact item, operator, weapon, or game action you mean.",
                        "model_clarify");
            }
            if (RouteStrategy.STATE_REQUIRED == classified.strategy) {
                return RouteResult.withAnswer(
                        req,
                        "I need an active match with current game data before I can answer that.",
                        "model_state_required");
            }
            // GENERAL looks up the "delta_general" intent; a miss becomes a rejection with
            // "model_general_missing".
            if (RouteStrategy.GENERAL == classified.strategy) {
                final ChatRequest general = ReplyRouter.loadFallbackAnswer(appCtx, config,
                        question, "delta_general");
                return general == null ? RouteResult.rejected(req, "model_general_missing")
                        : RouteResult.routedTo(general, "model_general");
            }
            // Every other strategy has returned by this point, so only DIRECT results arrive here.
            // The lookup text carries the resolved entity appended by buildIntentText.
            final ChatRequest result = ReplyRouter.loadFallbackAnswer(appCtx, config,
                    classified.buildIntentText(question), classified.intent);
            if (result == null) return RouteResult.rejected(req, "intent_not_in_config");
            AppLogger.info("RtcModelIntentRouter", "classifier accepted intent="
                    + classified.intent + ", confidence=" + classified.confidence);
            return RouteResult.routedTo(result, "model_direct");
        } catch (final IOException e) {
            AppLogger.error("RtcModelIntentRouter", "classifier request failed: "
                    + errorMessage(e));
            return RouteResult.rejected(req, "request_failed");
        } catch (final Throwable e) {
            AppLogger.error("RtcModelIntentRouter", "classifier failed: " + errorMessage(e));
            return RouteResult.rejected(req, "unexpected_error");
        }
    }

    /**
     * All conditions must hold, so route can use req afterwards without a null check. The trimmed
     * text may be up to 500 characters: 500 passes and 501 is rejected.
     */
    public static boolean isEligible(final Context appCtx, final AssistantConfig config, final ChatRequest req) {
        return appCtx != null
                && config != null
                && config.getGameMode() == GameMode.DELTA
                && DeviceCapabilities.isEnglish(appCtx)
                && req != null
                && normalize(req.getText()).length() <= 500;
    }

    /**
     * Accepts 1 to 80 characters drawn only from lowercase ASCII letters, digits and underscore.
     * For example, "delta_item" passes, while "Delta-Item" and "" fail.
     */
    public static boolean isIntentId(final String value) {
        if (TextUtils.isEmpty(value) || value.length() > 80) return false;
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            if ((ch < 'a' || ch > 'z') && (ch < '0' || ch > '9') && ch != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds up to three newline-separated parts: the filtered allowed_intents line, an optional
     * candidate line written by the entity index from the request, and the question line. For
     * example, intents ["delta_item","Bad ID"] with no index give
     * "allowed_intents=delta_item\nquestion=…". A candidate line that is blank after trimming is
     * left out.
     */
    public static String buildPromptContext(
            final String question,
            final List allowedIntents,
            final AssistantConfig config,
            final ChatRequest candidates) {
        final StringBuilder context = new StringBuilder();
        context.append("allowed_intents=")
                .append(joinAllowedIntents(allowedIntents))
                .append('\n');
        if (config != null && config.getEntityIndex() != null) {
            final StringBuilder builder = new StringBuilder();
            config.getEntityIndex().appendCandidates(builder, candidates);
            final String operators = normalize(builder.toString());
            if (!operators.isEmpty()) {
                context.append(operators).append('\n');
            }
        }
        context.append("question=").append(question);
        return context.toString();
    }

    /**
     * Each listed item must resolve locally, and no two may resolve to the same entry. Any
     * failure, or a count other than two, returns an empty list, so callers see either exactly two
     * names or none. A null entities value or item list also gives an empty list.
     */
    public static List resolveComparisonItems(
            final AssistantConfig config,
            final Entities entities) {
        final List items = new ArrayList();
        if (entities == null || entities.items == null) return items;
        for (final String candidate : (List<String>) entities.items) {
            final String resolved = resolveEntity(config, "delta_item",
                    "item", candidate);
            if (TextUtils.isEmpty(resolved) || items.contains(resolved)) {
                return new ArrayList();
            }
            items.add(resolved);
        }
        return items.size() == 2 ? items : new ArrayList();
    }

    /**
     * Returns null when there is no config or entity index; otherwise the index decides the
     * result.
     */
    public static String resolveEntity(
            final AssistantConfig config,
            final String intent,
            final String type,
            final String value) {
        return config == null || config.getEntityIndex() == null
                ? null
                : config.getEntityIndex().resolve(intent, type, value);
    }

    /**
     * Uses plain substring matching on lower-cased text, so "selling" matches "sell" and
     * "worthless" matches "worth".
     */
    public static boolean isKeycardPriceQuestion(final ChatRequest req) {
        return req != null
                && "delta_area_key_refill".equals(normalize(req.getIntent()))
                && containsAny(
                        normalize(req.getText()).toLowerCase(Locale.ROOT),
                        "price",
                        "value",
                        "worth",
                        "cost",
                        "sell");
    }

    /**
     * Used by canRouteLocally; route applies isExtractionQuestion directly together with a
     * resolved item.
     */
    public static boolean isItemExtraction(final ChatRequest req) {
        return req != null
                && "delta_item".equals(normalize(req.getIntent()))
                && isExtractionQuestion(req.getText());
    }

    /**
     * Both an extraction word and a first-person phrase are required. "can i extract this" passes,
     * while "extraction points" fails because it has no such phrase.
     */
    public static boolean isExtractionQuestion(final String question) {
        final String clean = normalize(question).toLowerCase(Locale.ROOT);
        return containsAny(clean, "extract", "extraction")
                && containsAny(clean, "can i", "should i", "do i", "will i");
    }

    /**
     * Uses the same term list as isCommercialSale, but applies it to requests matched to
     * delta_item.
     */
    public static boolean isMembershipItem(final ChatRequest req) {
        if (req == null || !"delta_item".equals(normalize(req.getIntent()))) return false;
        final String clean = normalize(req.getText()).toLowerCase(Locale.ROOT);
        return containsAny(clean, "membership", "subscription", "renewal", "free trial",
                "discount", "coupon", "monthly plan", "quarterly plan", "annual plan",
                "yearly plan");
    }

    public static String normalize(final String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Falls back to "unknown" when there is no throwable or it has no message, so log lines never
     * contain "null".
     */
    public static String errorMessage(final Throwable error) {
        return error != null && error.getMessage() != null ? error.getMessage() : "unknown";
    }

    /** Whether the request can be answered by a local route without asking the classifier. */
    public static boolean canRouteLocally(final Context appCtx, final AssistantConfig config, final ChatRequest req) {
        // Only eligible, already-matched requests qualify. The broad checks come first; after them
        // the keyword list must hold exactly one keyword. For example, delta_weapon_code with the
        // single keyword " Build " becomes "build" and qualifies, while any second keyword makes
        // the result false.
        if (isEligible(appCtx, config, req) && req.isMatched()) {
            final String intent = normalize(req.getIntent());
            if (isMembershipItem(req)) return true;
            if (isItemComparison(req)) return true;
            if (isItemExtraction(req)) return true;
            if (isKeycardPriceQuestion(req)) return true;
            if ("delta_location".equals(intent) && allKeywordsEqual(req, "where")) return true;
            if (req.getKeywords().size() != 1) return false;
            final String keyword = normalize((String) req.getKeywords().get(0)).toLowerCase(Locale.ROOT);
            if ("delta_weapon_code".equals(intent)) {
                return isWeaponBuildTerm(keyword);
            }
            if ("delta_operator".equals(intent)) {
                return "operator".equals(keyword) || "operators".equals(keyword);
            }
            if ("delta_location".equals(intent) && "where".equals(keyword)) return true;
        }
        return false;
    }

    /**
     * Same as normalize: null becomes "" and other values are trimmed.
     */
    public static String trimOrEmpty(final String value) {
        return normalize(value);
    }

    /**
     * An empty keyword list gives false rather than a vacuous true. Each keyword is trimmed and
     * lower-cased before an exact comparison, so expected must be given in lower case.
     */
    public static boolean allKeywordsEqual(final ChatRequest req, final String expected) {
        if (req == null || req.getKeywords().isEmpty()) return false;
        for (final String keyword : (List<String>) req.getKeywords()) {
            if (!expected.equals(normalize(keyword).toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matching is case-sensitive, so callers lower-case the text first. Empty terms are skipped,
     * so they never match everything.
     */
    public static boolean containsAny(final String text, final String... terms) {
        if (TextUtils.isEmpty(text) || terms == null) return false;
        for (final String term : terms) {
            if (!TextUtils.isEmpty(term) && text.contains(term)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the text from the first '{' to the last '}', or null if there is none. */
    public static String extractJsonObject(final String raw) {
        // Using lastIndexOf keeps nested objects whole and drops any text before or after them.
        // For example, 'ok {"x":{"y":1}} done' gives '{"x":{"y":1}}'.
        final String clean = normalize(raw);
        final int start = clean.indexOf('{');
        final int end = clean.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return clean.substring(start, end + 1);
        }
        return null;
    }

    /**
     * Knowledge and profit intents, and questions starting with "what is " or "what's ", are
     * excluded first. So "what is the best operator" is false even though it names operators.
     * Otherwise an operator-type word, or a question starting with "who " or "which ", makes it
     * true.
     */
    public static boolean isOperatorQuestion(final String question, final ChatRequest req) {
        final String clean = normalize(question).toLowerCase(Locale.ROOT);
        final String intent = req == null ? "" : normalize(req.getIntent());
        if ("delta_reference_knowledge".equals(intent)
                || "delta_npc_knowledge".equals(intent)
                || "delta_wiki_knowledge".equals(intent)
                || "delta_manufacture_profit".equals(intent)
                || clean.startsWith("what is ")
                || clean.startsWith("what's ")) {
            return false;
        }
        if (containsAny(clean, "operator", "operators", "character", "characters", "hero", "heroes")) {
            return true;
        }
        return clean.startsWith("who ") || clean.startsWith("which ");
    }

    /**
     * Rejects NaN and both infinities, which would pass neither range check meaningfully.
     */
    public static boolean isFinite(final double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Compares the whole keyword exactly, so "builds" or "meta" alone does not qualify.
     */
    public static boolean isWeaponBuildTerm(final String term) {
        return "build".equals(term)
                || "setup".equals(term)
                || "recoil control".equals(term)
                || "low recoil".equals(term)
                || "meta build".equals(term)
                || "close range".equals(term)
                || "long range".equals(term)
                || "mobility".equals(term);
    }

    /**
     * Permissive when there is no config or index, returning true. resolveEntity instead returns
     * null in that case.
     */
    public static boolean isOperatorAllowed(
            final AssistantConfig config,
            final String intent,
            final String question) {
        return config == null
                || config.getEntityIndex() == null
                || config.getEntityIndex().allows(intent, question);
    }

    /**
     * Phrasings that compare value are excluded first, so "which is worth more, A vs B" is false
     * while "A vs B" is true. The spaces around " vs " and " versus " keep words that merely
     * contain those letters from matching.
     */
    public static boolean isItemComparison(final ChatRequest req) {
        if (req == null || !"delta_item".equals(normalize(req.getIntent()))) return false;
        final String clean = normalize(req.getText()).toLowerCase(Locale.ROOT);
        if (clean.contains("which is worth more")
                || clean.contains("which costs more")
                || clean.contains("more valuable")) {
            return false;
        }
        return containsAny(clean, "better backpack value", "better inventory value", " versus ", " vs ",
                "rather keep", "which one is better");
    }

    /**
     * Applies only to matched requests whose intent is "sales"; route rejects these before the
     * classifier is asked.
     */
    public static boolean isCommercialSale(final ChatRequest req) {
        if (req == null || !req.isMatched() || !"sales".equals(normalize(req.getIntent()))) return false;
        final String clean = normalize(req.getText()).toLowerCase(Locale.ROOT);
        return containsAny(clean, "membership", "subscription", "renewal", "free trial",
                "discount", "coupon", "monthly plan", "quarterly plan", "annual plan",
                "yearly plan");
    }

    /**
     * Invalid IDs are dropped silently, and the rest are joined with commas and no spaces.
     */
    public static String joinAllowedIntents(final List intents) {
        final List allowed = new ArrayList<>();
        for (final String intent : (List<String>) intents) {
            if (isIntentId(intent)) {
                allowed.add(intent.trim());
            }
        }
        return TextUtils.join(",", allowed);
    }

    /**
     * Parses the classifier reply. DIRECT results must name an allowlisted intent with
     * confidence of at least 0.7; other strategies are reset to an empty DEFAULT intent.
     */
    public static ClassifiedIntent parseClassifierOutput(final String raw, final List allowedIntents) {
        // A null or empty reply, or an empty allowlist, gives null with no parsing attempted.
        if (TextUtils.isEmpty(raw) || allowedIntents == null || allowedIntents.isEmpty()) return null;
        final String json = extractJsonObject(raw);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            final ClassifiedIntent classified =
                    (ClassifiedIntent) new Gson().fromJson(json, ClassifiedIntent.class);
            // A confidence missing from the JSON stays at Java's 0.0, which passes the range check
            // but fails the DIRECT threshold below. For example, DIRECT at 0.69 is rejected, while
            // 0.7 is kept.
            if (classified == null || !isFinite(classified.confidence)) return null;
            final double confidence = classified.confidence;
            if (confidence < 0.0 || confidence > 1.0) return null;
            classified.intent = normalize(classified.intent);
            classified.strategy = RouteStrategy.fromName(classified.strategyName);
            classified.answerType = AnswerType.fromName(classified.answerTypeName);
            if (classified.strategy == null) {
                return null;
            }
            if (classified.answerType == null) {
                return null;
            }
            if (classified.strategy == RouteStrategy.DIRECT && classified.confidence < 0.7) {
                return null;
            }
            // The intent was trimmed above, so " delta_item " still matches the allowlist entry
            // "delta_item".
            final Set allowed = new HashSet<>(allowedIntents);
            if (classified.strategy == RouteStrategy.DIRECT
                    && (!allowed.contains(classified.intent) || !isIntentId(classified.intent))) {
                return null;
            }
            // After this block, entities is never null, every name is a String (possibly ""), and
            // items is a list of at most two names.
            if (classified.entities == null) {
                classified.entities = new Entities();
            }
            classified.entities.operator = sanitizeEntity(classified.entities.operator);
            classified.entities.item = sanitizeEntity(classified.entities.item);
            classified.entities.weapon = sanitizeEntity(classified.entities.weapon);
            classified.entities.items = sanitizeEntityList(classified.entities.items);
            // The match runs on sanitized names, so an operator with a disallowed character
            // becomes "" and fails OPERATOR_RECOMMEND.
            if (classified.strategy == RouteStrategy.DIRECT
                    && !classified.answerType.matches(classified.intent, classified.entities)) {
                return null;
            }
            // Non-DIRECT results lose their intent and answer type, so route cannot send them to a
            // configured intent.
            if (classified.strategy != RouteStrategy.DIRECT) {
                classified.intent = "";
                classified.answerType = AnswerType.DEFAULT;
            }
            return classified;
        } catch (final JsonParseException ignored) {
            return null;
        }
    }

    /** Keeps names of up to 80 letters, digits, spaces, hyphens and apostrophes; else "". */
    public static String sanitizeEntity(final String value) {
        // Only ASCII characters are allowed. "Alpha-2" and "O'Neil" are kept, while "Alpha_2",
        // accented names and names over 80 characters become "".
        final String clean = normalize(value);
        if (clean.length() > 80) return "";
        for (int i = 0; i < clean.length(); i++) {
            final char ch = clean.charAt(i);
            if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9')
                    && ch != ' ' && ch != '-' && ch != '\'') {
                return "";
            }
        }
        return clean;
    }

    /** Keeps at most two distinct sanitized names. */
    public static List sanitizeEntityList(final List values) {
        // Blank, invalid and repeated names are skipped, and the list stops growing at two. For
        // example, ["Rifle","","Rifle","Pistol","Shotgun"] gives ["Rifle","Pistol"]. The
        // comparison is case-sensitive, so "Rifle" and "rifle" both count.
        final List sanitized = new ArrayList<>();
        if (values != null) {
            for (final String value : (List<String>) values) {
                final String clean = sanitizeEntity(value);
                if (!TextUtils.isEmpty(clean) && !sanitized.contains(clean) && sanitized.size() < 2) {
                    sanitized.add(clean);
                }
            }
        }
        return sanitized;
    }
}
