/*
 * Answers and routes player questions about the game for a chat pipeline: escapeText and
 * unescapeText map a question to an intent label, getLabel turns a label into a direct local
 * answer, and the append methods add live match state, inventory and local knowledge to a prompt
 * when no direct answer is returned. Nearly every override first calls syncState. It reads the
 * language flag from matchState or from preferences and pushes a matching LanguageProfile to
 * PromptManager; isDeltaMode then selects English text, and its false branch selects Chinese text.
 * Item questions go through resolveMatch, which scores the search aliases of each loaded item
 * against the cleaned question and rates the winner as exact, fuzzy, ambiguous or none. Item
 * matches and static knowledge retrievals are memoised per request object under separate locks, so
 * several callbacks for one request reuse a single result.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeltaIntentResponder implements MarkupFormatter {
    /**
     * Filler phrases that removeFillerWords strips before fuzzy item scoring. Order matters
     * because removal is sequential. Longer phrases such as "值多少钱", "the price of" and "sell
     * price" come before their shorter parts, so they are removed whole. If "price" went first,
     * "the price of" would leave a stray "theof". Entries pass through normalizeKey at use, so
     * their spaces do not matter.
     */
    public static final String[] stopWords = {
            "帮我",
            "给我",
            "查一下",
            "查下",
            "查",
            "问一下",
            "问下",
            "这个",
            "那个",
            "说一下",
            "讲一下",
            "一下",
            "请问",
            "现在",
            "当前",
            "大概",
            "物品",
            "道具",
            "东西",
            "价格",
            "价钱",
            "值多少钱",
            "值多少",
            "值钱吗",
            "多少钱",
            "多少",
            "行情",
            "涨跌",
            "单格",
            "几格",
            "信息",
            "介绍",
            "是啥",
            "是什么",
            "please",
            "can you",
            "could you",
            "tell me",
            "show me",
            "look up",
            "how much is",
            "what is",
            "what's",
            "the price of",
            "price of",
            "item",
            "sell price",
            "price",
            "market",
            "value",
            "worth"
    };

    /**
     * Captures the number in phrases like "4 grids" or "6 spaces", ignoring case; extractGridCount
     * reads group 1 to settle a yes/no grid-size question.
     */
    public static final Pattern gridCountPattern = Pattern.compile("\\b(\\d+)\\s*(?:grid|grids|space|spaces)\\b", Pattern.CASE_INSENSITIVE);

    public final Context context;
    public final KnowledgeBaseManager itemDatabase;
    public final DeltaNpcKnowledgeIndex npcDatabase;
    public final ReferenceKnowledgeIndex referenceKnowledge;
    public final LocalKnowledgeBase localKnowledge;
    public final LocationHintIndex tacticalKnowledge;
    public final AmmoSnapshotStore ammoSnapshots;
    public final SpawnStrategyIndex spawnStrategies;
    public final WikiSearchIndex wikiKnowledge;
    public final KnowledgeRetriever knowledgeRetriever;
    public final LocationState locationService;
    public final GoodsDetector inventory;
    public final WeaponCodeManager buildCodes;
    public final LoadoutIndex loadoutKnowledge;
    /**
     * Live match source. When null, the language comes from preferences and the match-dependent
     * answers fall back to not-detected or not-connected messages.
     */
    public DeltaOrchestrator matchState;
    public Listener listener;
    /**
     * Memoised English flag from preferences, read only while matchState is null; setMatchState
     * resets it to null.
     */
    public volatile Boolean cachedEnglishUi;
    /**
     * Holds the English flag that syncState last pushed to PromptManager; null forces the next
     * sync to reapply the settings.
     */
    public volatile Boolean lastMatchActive;
    /**
     * Guards the three lastKnowledge fields, so that request, result and mode are read and written
     * together.
     */
    public final Object knowledgeLock = new Object();
    /**
     * Guards lastItemRequest and lastMatchResult inside matchForRequest.
     */
    public final Object itemLock = new Object();
    /**
     * Memo key for getStaticKnowledge, compared by identity, so a new ChatRequest with the same
     * question triggers a fresh retrieval.
     */
    public ChatRequest lastKnowledgeRequest;
    public KnowledgeRetriever.RetrievalResult lastKnowledgeResult;
    public boolean lastKnowledgeMode;
    /**
     * Memo key for matchForRequest, also compared by identity; unlike the knowledge memo, no
     * language mode is stored with it.
     */
    public ChatRequest lastItemRequest;
    /**
     * Starts as a NONE result so that reads before any match see a usable value instead of null.
     */
    public MatchResult lastMatchResult = MatchResult.none();

    public DeltaIntentResponder(Context context) {
        this.context = context;
        // English location names are loaded before the indexes, all of them from the application
        // context.
        LocationNameTranslator.loadEnglishNames(context.getApplicationContext());
        this.itemDatabase = KnowledgeBaseManager.getInstance();
        this.npcDatabase = DeltaNpcKnowledgeIndex.load(context.getApplicationContext());
        this.referenceKnowledge = ReferenceKnowledgeIndex.load(context.getApplicationContext());
        this.localKnowledge = LocalKnowledgeBase.create(context.getApplicationContext());
        this.tacticalKnowledge = LocationHintIndex.create(context.getApplicationContext());
        this.ammoSnapshots = AmmoSnapshotStore.load(context.getApplicationContext());
        this.spawnStrategies = SpawnStrategyIndex.load(context.getApplicationContext());
        this.wikiKnowledge = WikiSearchIndex.create(context.getApplicationContext());
        // Must follow the five index constructions above because it receives those exact
        // instances.
        this.knowledgeRetriever = new KnowledgeRetriever(
                context.getApplicationContext(),
                this.npcDatabase,
                this.referenceKnowledge,
                this.localKnowledge,
                this.tacticalKnowledge,
                this.wikiKnowledge
        );
        this.locationService = LocationState.getInstance();
        this.inventory = GoodsDetector.getInstance();
        this.buildCodes = WeaponCodeManager.getInstance();
        this.loadoutKnowledge = LoadoutIndex.get();
    }


    /**
     * Clearing both caches makes the next syncState re-read the language from the new source and
     * rebuild the PromptManager settings, even if the flag value is unchanged.
     */
    public void setMatchState(DeltaOrchestrator matchState) {
        this.matchState = matchState;
        this.cachedEnglishUi = null;
        this.lastMatchActive = null;
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /**
     * With a match state it refreshes and reads that state's language profile; otherwise it uses
     * the cached preference. The build-code manager is told the language on every call.
     * PromptManager settings are rebuilt only when the flag differs from lastMatchActive: true
     * after true skips the rebuild, false after true rebuilds.
     */
    public final void syncState() {
        boolean englishUi;
        if (matchState != null) {
            matchState.refreshLanguageProfile();
            englishUi = matchState.isEnglishLanguage();
        } else {
            englishUi = resolveDeltaMode();
        }
        buildCodes.setEnglish(englishUi);
        Boolean last = lastMatchActive;
        if (last != null && last.booleanValue() == englishUi) return;
        PromptManager.getInstance().applySettings(LanguageProfile.create(context, englishUi));
        lastMatchActive = englishUi;
    }

    public boolean isDeltaMode() {
        return resolveDeltaMode();
    }


    /**
     * Returns the English-UI flag: from matchState when present, otherwise from cachedEnglishUi,
     * reading preferences on the first miss and caching the result.
     */
    public final boolean resolveDeltaMode() {
        if (matchState != null) {
            return matchState.isEnglishLanguage();
        }
        Boolean cached = cachedEnglishUi;
        if (cached != null) return cached.booleanValue();
        boolean en = readEnglishPreference();
        cachedEnglishUi = Boolean.valueOf(en);
        return en;
    }


    /**
     * True when app_ui_language in the gameSkill preferences is "en". An absent key lets the
     * device locale decide through localeCode, and any exception falls back to that locale alone.
     */
    public final boolean readEnglishPreference() {
        try {
            return "en".equals(context.getSharedPreferences("gameSkill", Context.MODE_PRIVATE)
                    .getString("app_ui_language", localeCode()));
        } catch (Exception ignored) {
            return "en".equals(localeCode());
        }
    }


    /**
     * True only when the first configured locale's country is CN, compared after trimming and
     * ignoring case. A missing locale, a blank country or any exception yields false, which
     * localeCode turns into "en".
     */
    public final boolean isChineseLocale() {
        try {
            java.util.Locale locale = context.getResources().getConfiguration()
                    .getLocales().get(0);
            String country = locale == null ? "" : locale.getCountry();
            return "cn".equalsIgnoreCase(country == null ? "" : country.trim());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Picks the intent config: the match state's own path when present, otherwise the bundled
     * English or Chinese file by language.
     */
    @Override public String getFormatName() {
        syncState();
        DeltaOrchestrator m = matchState;
        if (m == null) {
            return resolveDeltaMode() ? "intent/delta_config_en.json" : "intent/delta_config.json";
        }
        return m.getConfigPath();
    }

    /**
     * A non-null return is the reply; null defers to the prompt-based path. Blank questions return
     * null before any lookup. The four live-state intents in isDeltaDirectIntent get a "need an
     * active match" reply when there is no match state or no match in progress.
     */
    @Override public String getLabel(ChatRequest request) {
        syncState();
        String intent = trimOrEmpty(request == null ? "" : request.getQuestion());
        String intentLabel = trimOrEmpty(request == null ? "" : request.getIntent());
        AppLogger.info("DeltaIntentResponder", "direct intent=" + intentLabel + ", question=" + intent);
        if (TextUtils.isEmpty(intent)) return null;
        if (isInactiveMatchIntent(intentLabel)) {
            AppLogger.info("DeltaIntentResponder", "direct state guard for inactive match: intent=" + intentLabel);
            return isDeltaMode()
                    ? "I need an active match with current game data before I can answer that."
                    : "我需要先获取当前对局数据，才能回答这个问题。";
        }
        switch (intentLabel) {
            case "delta_item":
                // An item label on a question about the player's own gear value returns null, so
                // that getFallbackReply and the gear note in appendItem handle it instead of an
                // item lookup. Other item questions run marketAnswer in guarded mode.
                return isGearValueQuery(intent) ? null : marketAnswer(request, true);
            case "delta_property_balance":
                return balanceAnswer();
            case "delta_gear_value":
                return gearValueAnswer();
            case "delta_loadout_recommendation":
                return loadoutAnswer(intent);
            case "delta_map_soldiers":
                return soldierAnswer(intent);
            case "delta_location":
                return locationAnswer();
            case "delta_operator":
                return operatorAnswer(intent);
            case "delta_high_red_point":
                // This and the route case combine the current match map with the location that
                // LocationState reports.
                return PromptManager.getInstance().describeNearbyHighRed(currentMapName(), locationService.getCurrentLocation());
            case "delta_route":
                return PromptManager.getInstance().getRouteRecommendation(locationService.getCurrentLocation(), currentMapName());
            case "delta_evacuation_decision":
                return evacuationAnswer();
            case "delta_area_key_refill":
                return keycardRefillAnswer(intent);
            case "delta_spawn_strategy":
                return spawnStrategyAnswer(intent);
            case "delta_manufacture_profit":
                return manufactureProfitAnswer(intent);
            case "delta_weapon_code":
                return buildCodeAnswer(intent);
            case "delta_ammo_snapshot":
                // Snapshots are looked up with the local clock hour, 0 to 23.
                return ammoSnapshots.snapshotFor(intent, currentHour());
            case "delta_activity":
                return activityAnswer(intent);
            case "delta_npc_knowledge":
                return npcKnowledgeAnswer(intent);
            case "delta_identity":
                return PromptManager.getInstance().getIdentityIntroduction();
            case "delta_greeting":
                return PromptManager.getInstance().getGreetingResponse();
            case "delta_tactical_knowledge":
                return tacticalKnowledge.findBestHint(intent);
            case "delta_wiki_knowledge":
                return wikiKnowledge.getSummary(intent);
            case "delta_reference_knowledge":
                return referenceAnswer(intent);
            case "delta_local_knowledge":
                return localKnowledgeAnswer(intent);
            case "delta_general":
                return staticKnowledgeAnswer(request);
            default:
                return null;
        }
    }

    /**
     * Local intent classifier on the raw question; null leaves classification to the config. The
     * Chinese path checks tactical hints, spawn routes, ammo snapshots, local knowledge and the
     * wiki, in that order. The English path tries keyword rules first, then an exact item name
     * with a price word, then guard, reference, operator and wiki lookups. The first hit wins in
     * both paths.
     */
    @Override public String escapeText(String question) {
        syncState();
        if (!isDeltaMode()) {
            if (tacticalKnowledge.hasHint(question)) return "delta_tactical_knowledge";
            if (findSpawnStrategy(question) != null) return "delta_spawn_strategy";
            if (!ammoSnapshots.snapshotFor(question, currentHour()).isEmpty()) return "delta_ammo_snapshot";
            // The keyword filters keep location, price and build questions away from the local
            // knowledge base and the wiki, even when those indexes would match.
            if (isNotLocationQuery(question) && localKnowledge.matches(question)) return "delta_local_knowledge";
            if (isActivityQuery(question) && wikiKnowledge.hasMatch(question)) return "delta_wiki_knowledge";
            return null;
        }
        String deltaIntent = matchDeltaIntent(question);
        // matchDeltaIntent returns "" both when no rule fires and for extraction questions without
        // a route or decision word; both cases fall through to the lookups below.
        if (!TextUtils.isEmpty(deltaIntent)) return deltaIntent;
        MatchResult match = resolveMatch(question);
        // Only an EXACT match, meaning the quote-stripped question contains the alias, counts
        // here; a fuzzy guess alone does not claim the item intent.
        if (MatchResult.getType(match) == MatchType.EXACT && MatchResult.getItem(match) != null && isPriceQuery(question)) {
            return "delta_item";
        }
        if (npcDatabase.isGuardQuery(question)) return "delta_npc_knowledge";
        if (referenceKnowledge.matches(question)) return "delta_reference_knowledge";
        if (PromptManager.getInstance().findOperatorRef(question) != null) return "delta_operator";
        if (wikiKnowledge.hasMatch(question)) return "delta_wiki_knowledge";
        return null;
    }

    /**
     * Second-pass classifier, English mode only. Facility purpose questions go to reference
     * knowledge, facility profit questions to manufacture profit, and best-operator questions to
     * the operator intent. Chinese mode returns null.
     */
    @Override public String unescapeText(String intent) {
        syncState();
        if (!isDeltaMode()) return null;
        if (isReferenceQueryText(intent)) return "delta_reference_knowledge";
        if (isManufactureProfitQuery(intent)) return "delta_manufacture_profit";
        return isOperatorBestQuery(intent) ? "delta_operator" : null;
    }

    /**
     * Lets the caller veto an operator label in English mode when the target text is really a
     * reference or guard question; every other label, and Chinese mode, is accepted.
     */
    @Override public boolean isSameTarget(String intent, String target) {
        syncState();
        if ("delta_operator".equals(trimOrEmpty(intent)) && isDeltaMode()) {
            String question = trimOrEmpty(target);
            return !referenceKnowledge.matches(question) && !npcDatabase.isGuardQuery(question);
        }
        return true;
    }

    /**
     * Adds up to six operator candidate hints from PromptManager at the start of the prompt, in
     * English mode only; empty hint text adds nothing.
     */
    @Override public void appendStart(StringBuilder prompt, ChatRequest request) {
        syncState();
        if (prompt == null || !isDeltaMode()) return;
        String question = request == null ? "" : trimOrEmpty(request.getQuestion());
        String hints = PromptManager.getInstance().buildOperatorCandidates(question, 6);
        if (!TextUtils.isEmpty(hints)) prompt.append(hints);
    }


    /**
     * Writes a bullet list of live context. The English branch translates location and map names,
     * spells out the remaining time in words and swaps a Chinese loot summary for the numeric loot
     * value; the Chinese branch prints raw values. Match figures appear only when matchState
     * exists, and both branches end with the detected inventory.
     */
    @Override public void appendOpen(StringBuilder prompt, ChatRequest request) {
        syncState();
        DeltaOrchestrator m = matchState;
        if (isDeltaMode()) {
            prompt.append("\nCurrent Delta Force context:\n");
            prompt.append("- Plugin: Delta Force\n");
            prompt.append("- Item database size: ").append(itemDatabase.getOrderedNames().size()).append('\n');
            prompt.append("- Current detected location: ").append(resolveLocation(locationService.getCurrentLocation(), "unknown")).append('\n');
            prompt.append("- Current map: ").append(m == null ? "not detected" : normalizeMapName(m.getCurrentMap())).append('\n');
            prompt.append("- Match state: ").append(m != null && m.isInMatch() ? "in match" : "outside match").append('\n');
            if (m != null) {
                prompt.append("- Remaining time: ").append(formatDurationDetail(m.getRemainingSeconds(), true)).append('\n');
                prompt.append("- Gear value: ").append(formatCurrency(String.valueOf(m.getEquipmentValue()))).append('\n');
                String loot = m.getLootSummary();
                prompt.append("- Current loot value: ")
                        .append(TextUtils.isEmpty(loot) ? formatCurrency(String.valueOf(m.getLootValue())) : firstNonBlank(loot, formatCurrency(String.valueOf(m.getLootValue()))))
                        .append('\n');
                prompt.append("- Kills this match: ").append(m.getKillCount()).append('\n');
            }
            prompt.append("- My items: ").append(joinItemNames(inventory.getPrimaryGoods())).append('\n');
            appendInventory(prompt, true);
            return;
        }
        prompt.append("\n当前三角洲上下文：\n");
        prompt.append("- 插件：三角洲行动\n");
        prompt.append("- 物品库数量：").append(itemDatabase.getOrderedNames().size()).append('\n');
        prompt.append("- 当前识别地点：").append(locationService.getCurrentLocation()).append('\n');
        prompt.append("- 当前地图：").append(m == null ? "未识别" : m.getCurrentMap()).append('\n');
        prompt.append("- 对局状态：").append(m != null && m.isInMatch() ? "局内" : "局外").append('\n');
        if (m != null) {
            prompt.append("- 剩余时间：").append(formatDuration(m.getRemainingSeconds())).append('\n');
            prompt.append("- 装备价值：").append(formatCurrency(String.valueOf(m.getEquipmentValue()))).append('\n');
            String loot = m.getLootSummary();
            prompt.append("- 本局收益：").append(TextUtils.isEmpty(loot) ? formatCurrency(String.valueOf(m.getLootValue())) : loot).append('\n');
            prompt.append("- 本局击杀：").append(m.getKillCount()).append('\n');
        }
        prompt.append("- 我的物品：").append(ListJoiner.join("、", inventory.getPrimaryGoods())).append('\n');
        appendInventory(prompt, false);
    }

    /**
     * Resolves an entity for three intent and link pairs: an operator id, the display name of an
     * exactly matched item, or a build-code weapon name. Any other pair, a non-exact item match or
     * an unknown weapon returns null.
     */
    @Override public String formatLink(String intent, String link, String type) {
        syncState();
        if ("delta_operator".equals(trimOrEmpty(intent)) && "operator".equals(trimOrEmpty(link))) {
            return PromptManager.getInstance().findOperatorId(type);
        }
        if ("delta_item".equals(trimOrEmpty(intent)) && "item".equals(trimOrEmpty(link))) {
            MatchResult match = resolveMatch(type);
            if (MatchResult.getType(match) == MatchType.EXACT && MatchResult.getItem(match) != null) {
                return itemDisplayName(MatchResult.getItem(match));
            }
            return null;
        }
        if (!"delta_weapon_code".equals(trimOrEmpty(intent)) || !"weapon".equals(trimOrEmpty(link))) return null;
        String weapon = buildCodes.findMatchingName(type);
        return TextUtils.isEmpty(weapon) ? null : weapon;
    }

    /**
     * Picks formatting flags by intent and, unlike the other callbacks, does not sync the language
     * first. In the item branch the request is non-null, because a null request leaves the intent
     * empty; gear-value questions there get a reduced flag set.
     */
    @Override public MarkupFormatter.FormatOptions getOptions(ChatRequest request) {
        String intent = request == null ? "" : trimOrEmpty(request.getIntent());
        if ("delta_item".equals(intent)) {
            if (isGearValueQuery(request.getQuestion())) {
                return new MarkupFormatter.FormatOptions(true, false, false, false, false);
            }
            return new MarkupFormatter.FormatOptions(true, true, false, false, true);
        }
        if ("delta_general".equals(intent)) return new MarkupFormatter.FormatOptions(false, true, false, false, false);
        if ("status".equals(intent)) return new MarkupFormatter.FormatOptions(true, false, false, false, true);
        if ("delta_location".equals(intent) || "delta_high_red_point".equals(intent) || "delta_evacuation_decision".equals(intent) || "delta_route".equals(intent) || "delta_property_balance".equals(intent) || "delta_gear_value".equals(intent) || "delta_loadout_recommendation".equals(intent)) {
            return new MarkupFormatter.FormatOptions(true, false, false, false, true);
        }
        return MarkupFormatter.FormatOptions.DEFAULT;
    }

    /**
     * Returns a clarifying reply when the target is unclear, otherwise null. For operators in
     * English mode, two or more recommendations become a recommendation sentence or a which-one
     * question, and a detail question with fewer matches asks for a name. For items it acts only
     * on matched or satisfied requests whose match is AMBIGUOUS.
     */
    @Override public String formatLinkPlaceholder(ChatRequest request) {
        syncState();
        if (request == null) return null;
        if (isGearValueQuery(request.getQuestion())) return null;
        if ("delta_operator".equals(trimOrEmpty(request.getIntent())) && isDeltaMode()) {
            List<String> matches = PromptManager.getInstance().recommendOperators(request.getQuestion(), 3);
            if (matches.size() >= 2) {
                if (isRecommendationQuery(request.getQuestion())) {
                    String alternatives = joinNonEmpty(matches.subList(1, matches.size()), ", ");
                    return TextUtils.isEmpty(alternatives)
                            ? "I recommend " + matches.get(0) + " for that role."
                            : "I recommend " + matches.get(0) + " for that role. Other good options are " + alternatives + ".";
                }
                return "Which operator do you mean: " + joinNonEmpty(matches, ", ") + "?";
            }
            if (isOperatorDetailQuery(request.getQuestion())) return "Which operator do you mean? Please say the operator name or a specific skill.";
            return null;
        }
        if ("delta_item".equals(trimOrEmpty(request.getIntent())) && (request.isMatched() || request.isSatisfied())) {
            MatchResult match = matchForRequest(request);
            if (MatchResult.getType(match) != MatchType.AMBIGUOUS) return null;
            // A vague pronoun question and a question with a model-like token get fixed replies
            // before any candidate names are offered; the candidate list shows at most three
            // names.
            if (isVagueItemQuery(request.getQuestion())) {
                return isDeltaMode() ? "Please tell me the exact item name you want to check." : "请告诉我你要查询的具体物品名称。";
            }
            if (mentionsSpecificModel(request.getQuestion())) {
                return isDeltaMode() ? "I do not have a local market record for that exact item." : "本地知识库没有这件精确物品的市场记录。";
            }
            String names = topItemNames(MatchResult.getCandidates(match), null, 3);
            if (TextUtils.isEmpty(names)) return isDeltaMode() ? "Please tell me the exact item name you want to price." : "请告诉我你要查询价格的具体物品名。";
            return isDeltaMode() ? "Which item do you mean: " + names + "?" : "你想查询哪个物品：" + names + "？";
        }
        return null;
    }

    /**
     * Adds retrieved knowledge for two intents. General questions get high-confidence text marked
     * verified, or semantic evidence marked unverified, or a no-record notice when there is
     * neither. Item questions get the matched item, ambiguous candidates, detected inventory or
     * database samples, whichever applies first.
     */
    @Override public void appendEnd(StringBuilder prompt, ChatRequest request) {
        syncState();
        String intent = request == null ? "" : trimOrEmpty(request.getIntent());
        if ("delta_general".equals(intent)) {
            // Shares the memoised retrieval with staticKnowledgeAnswer, so the retriever runs once
            // per request object and language.
            KnowledgeRetriever.RetrievalResult knowledge = getStaticKnowledge(request);
            if (knowledge.isHighConfidence()) {
                prompt.append(isDeltaMode() ? "\nVerified local knowledge:\n" : "\n已验证的本地知识：\n");
                prompt.append(knowledge.getText()).append('\n');
                AppLogger.info("DeltaIntentResponder", "static knowledge prompt source=" + knowledge.getSource()
                        + ", confidence=" + knowledge.getConfidence()
                        + ", candidates=" + knowledge.getCandidates().size()
                        + ", suggestions=" + knowledge.getSuggestions().size());
                return;
            }
            KnowledgeRetriever.SemanticEvidence semantic = knowledge.getSemanticEvidence();
            if (semantic != null) {
                KnowledgeRetriever.Suggestion suggestion = semantic.suggestion;
                prompt.append(isDeltaMode()
                        ? "\nUnverified local knowledge evidence (requires external verification; do not present it as fact unless verified):\n"
                        : "\n待核验的本地知识证据（必须先核验，不得直接当作事实回答）：\n");
                prompt.append(semantic.text).append('\n');
                AppLogger.info("DeltaIntentResponder", "static knowledge prompt semantic evidence path=" + suggestion.path
                        + ", lexicalScore=" + suggestion.lexicalScore
                        + ", semanticScore=" + suggestion.semanticScore
                        + ", cluster=" + suggestion.cluster);
            } else if (!knowledge.getSuggestions().isEmpty()) {
                KnowledgeRetriever.Suggestion first = knowledge.getSuggestions().get(0);
                AppLogger.info("DeltaIntentResponder", "static knowledge prompt deferred source=" + first.source
                        + ", lexicalScore=" + first.lexicalScore
                        + ", semanticScore=" + first.semanticScore
                        + ", suggestions=" + knowledge.getSuggestions().size());
            }
            if (semantic == null) {
                prompt.append(isDeltaMode() ? "\nVerified local knowledge retrieval: no high-confidence record was found.\n" : "\n已验证的本地知识检索：未找到高置信度记录。\n");
            }
            return;
        }
        // A gear-value question under the item label is skipped entirely, so the prompt carries no
        // item data for it.
        if ("delta_item".equals(intent) && !isGearValueQuery(request.getQuestion())) {
            MatchResult match = matchForRequest(request);
            if (isConfidentMatch(match)) {
                prompt.append(isDeltaMode() ? "\nMatched item knowledge:\n" : "\n命中的物品知识：\n");
                prompt.append(describeItem(MatchResult.getItem(match))).append('\n');
                return;
            }
            if (MatchResult.getType(match) == MatchType.AMBIGUOUS) {
                prompt.append(isDeltaMode() ? "\nPossible item candidates:\n" : "\n可能的物品候选：\n");
                prompt.append("- ").append(topItemNames(MatchResult.getCandidates(match), null, 5)).append('\n');
                return;
            }
            if (MatchResult.getType(match) == MatchType.NONE) {
                // 玩家未点明具体物品：把当前检测到的物品写进提示，引导先列物品名、再反问，不直接报价。
                List<String> carried = inventory.getPrimaryGoods();
                List<String> loot = inventory.getSecondaryGoods();
                // With both detected lists empty, this branch falls through to the database sample
                // list below.
                if (!carried.isEmpty() || !loot.isEmpty()) {
                    DeltaOrchestrator m = matchState;
                    boolean matching = m != null && m.isInMatch();
                    if (isDeltaMode()) {
                        prompt.append("\nNearby items detected (player did not name one):\n");
                        prompt.append("- Picked up: ").append(carried.isEmpty() ? "none" : describeItemList(carried)).append('\n');
                        prompt.append("- ").append(matching ? "Items outside backpack" : "Warehouse items")
                                .append(": ").append(loot.isEmpty() ? "none" : describeItemList(loot)).append('\n');
                        prompt.append("The player asked \"how much is this\" without naming an item. List the detected item names above one by one (comma separated), then ask the player which one they mean, e.g. \"You picked up: <picked-up>, newly found items: <newly-found>, which one do you mean?\". Do NOT just say \"lots of items\" — always name the concrete items. If the list is empty, say honestly that no items are currently detected; do NOT make up items or reuse items from older memory or past dialogue. Do NOT quote a price. Remember this list to resolve the player's next turn.\n");
                    } else {
                        prompt.append("\n玩家附近检测到的物品（玩家未指明名称）：\n");
                        prompt.append("- 你捡到了：").append(carried.isEmpty() ? "无" : ListJoiner.join("、", carried)).append('\n');
                        prompt.append("- ").append(matching ? "背包外物品" : "仓库物品")
                                .append("：").append(loot.isEmpty() ? "无" : ListJoiner.join("、", loot)).append('\n');
                        prompt.append("玩家刚才问“这个多少钱”，但未指明具体物品。请把上面检测到的物品名逐项列出来（顿号分隔），再用自然口语反问玩家想问哪一个，例如：“你捡到了：<已捡到>，刚发现物品：<刚发现>，你说的那个呢？”。不要只笼统说“发现了好多物品”，必须给出具体物品名；若列表为空则如实告知当前没有检测到物品，不要编造或引用历史对话中的旧物品。不要直接报价格。云端需记住本列表以解析玩家下一轮回答。\n");
                    }
                    return;
                }
            }
            // Reached for non-confident matches that are neither AMBIGUOUS nor backed by detected
            // goods. It lists up to twelve example names, skipping Chinese names in English mode,
            // and an empty database yields a still-loading notice instead.
            List<String> items = itemDatabase.getOrderedNames();
            prompt.append(isDeltaMode() ? "\nQueryable item examples:\n" : "\n可查询物品示例：\n");
            if (items.isEmpty()) {
                prompt.append(isDeltaMode() ? "- The item database is still loading or failed to load.\n" : "- 物品库还在加载或加载失败。\n");
            } else {
                prompt.append("- ").append(sampleItemNames(items, 12, isDeltaMode())).append('\n');
            }
        }
    }


    /**
     * Starts the system section with PromptManager's prompt and an English style line in English
     * mode. Own-gear value questions also tell the model to report the live gear value instead of
     * pricing an item.
     */
    @Override public void appendItem(StringBuilder prompt, ChatRequest request) {
        syncState();
        prompt.append(PromptManager.getInstance().getSystemPrompt());
        prompt.append(isDeltaMode() ? "\nAnswer in concise spoken English for Delta Force." : "");
        String question = request == null ? "" : request.getQuestion();
        if (isGearValueQuery(question)) {
            prompt.append(isDeltaMode()
                    ? "\nThe user is asking for the player's current total Gear value from live OCR context. Answer that numeric Gear value only; do not treat equipment or gear as an item named Equip."
                    : "\n用户询问的是当前整套装备的战备总价值。只回答实时上下文中的装备价值数字，不要当成物品价格查询。");
        }
    }

    /**
     * Builds the full live-state block from PromptManager templates: item count, route, current,
     * previous and spawn locations, inventory, keycard refill, abilities and map soldiers. Match
     * figures follow when matchState exists, and the assembled prompt is logged in full at the
     * end.
     */
    @Override public void appendBreak(StringBuilder prompt, ChatRequest request) {
        syncState();
        PromptManager promptManager = PromptManager.getInstance();
        DeltaOrchestrator m = matchState;
        String currentMap = m == null ? "" : m.getCurrentMap();
        prompt.append(promptManager.getItemCount(itemDatabase.getOrderedNames().size()));
        appendIfPresent(prompt, promptManager.getRouteRecommendation(locationService.getCurrentLocation(), currentMap));
        prompt.append(promptManager.getLocation(locationService.getCurrentLocation()));
        prompt.append(promptManager.getLastLocation(locationService.getPreviousLocation()));
        prompt.append(promptManager.getBirthLocation(locationService.getRouteLocation()));
        prompt.append(promptManager.getMyItems(joinItemNames(inventory.getPrimaryGoods())));
        boolean english = isDeltaMode();
        appendInventory(prompt, english);
        if (english) {
            prompt.append("Note: the items above are the current real-time detections. If the player asks what was just found / what is in the backpack / what they picked up, answer from this list and name the items explicitly; do NOT replace it with items from older memory or past dialogue. If the list is empty, say honestly that no items are currently detected.\n");
        } else {
            prompt.append("注意：以上为当前实时检测到的物品。若玩家询问当前发现了什么/背包里有什么/捡到了什么，请以此列表为准并逐项列出物品名，不要用历史记忆或旧对话中的物品代替当前检测结果；若本列表为空，请如实告知当前未检测到物品。\n");
        }
        KnowledgeBaseManager itemDatabase = this.itemDatabase;
        // The keycard line resolves today's keyword in the current language and pairs it with the
        // database's cached hour, not the wall clock.
        prompt.append(promptManager.getAreaKeyRefill(DeltaOrchestrator.buildKeycardSpeech(itemDatabase.resolveKey(itemDatabase.getTodayKeyword(), english), this.itemDatabase.getCurrentHour(), english)));
        prompt.append(promptManager.getAbilities());
        prompt.append(promptManager.describeMapSoldiers(currentMap));
        if (m != null) {
            prompt.append(promptManager.getGameState(GameStateTracker.getInstance().getCurrentState()));
            prompt.append(promptManager.getCurrentMap(m.getCurrentMap()));
            prompt.append(promptManager.getKillCount(m.getKillCount()));
            // Cash feeds the HuffCoin template and squad count the TriangleCoin template, both
            // compacted by formatCurrency: 1,250,000 becomes "1.3M" in English and "125.00万" in
            // Chinese.
            long cash = m.getCashBalance();
            int squad = m.getSquadCount();
            prompt.append(promptManager.getHuffCoin(formatCurrency(String.valueOf(cash))));
            prompt.append(promptManager.getTriangleCoin(formatCurrency(String.valueOf(squad))));
            prompt.append(promptManager.getEquipmentValue(formatCurrency(String.valueOf(m.getEquipmentValue()))));
            String loot = m.getLootSummary();
            // An empty loot summary is replaced by the numeric loot value. A non-empty one is kept
            // as is in Chinese mode; in English mode it is kept only if it has no Chinese
            // characters.
            if (TextUtils.isEmpty(loot)) {
                loot = formatCurrency(String.valueOf(m.getLootValue()));
            } else if (isDeltaMode()) {
                loot = firstNonBlank(loot, formatCurrency(String.valueOf(m.getLootValue())));
            }
            prompt.append(promptManager.getCurGameProfit(loot));
            prompt.append(promptManager.getRedItemsCount(m.getAnnouncedItemCount()));
        }
        AppLogger.info("DeltaIntentResponder", prompt.toString());
    }

    /**
     * Offline reply, checked in order: own-gear value, item label, small talk, then a generic
     * cloud-unavailable message.
     */
    @Override public String getFallbackReply(ChatRequest request) {
        syncState();
        PromptManager promptManager = PromptManager.getInstance();
        String question = request == null ? "" : trimOrEmpty(request.getQuestion());
        String intent = request == null ? "" : trimOrEmpty(request.getIntent());
        if (isGearValueQuery(question)) return gearValueAnswer();
        if ("delta_item".equals(intent)) return promptManager.getItemNotFound();
        if (isSmallTalk(question)) return promptManager.getChatResponse();
        return promptManager.getCloudUnavailable();
    }

    /**
     * Returns the cached retrieval when the same request object asks again in the same language;
     * otherwise it retrieves and replaces the single-entry memo. A null request yields an empty
     * result without touching the cache.
     */
    public final KnowledgeRetriever.RetrievalResult getStaticKnowledge(ChatRequest request) {
        if (request == null) return KnowledgeRetriever.RetrievalResult.of(Collections.emptyList());
        boolean mode = isDeltaMode();
        synchronized (knowledgeLock) {
            if (lastKnowledgeRequest == request && lastKnowledgeResult != null && lastKnowledgeMode == mode) return lastKnowledgeResult;
            KnowledgeRetriever.RetrievalResult result = buildStaticKnowledge(request.getQuestion(), mode);
            lastKnowledgeRequest = request;
            lastKnowledgeResult = result;
            lastKnowledgeMode = mode;
            return result;
        }
    }

    /**
     * Blank questions give an empty result. English mode always includes NPC and wiki sources.
     * Chinese mode includes NPC data only when isNotLocationQuery holds and wiki data only when
     * isActivityQuery holds, so a Chinese question containing "价格" excludes both.
     */
    public final KnowledgeRetriever.RetrievalResult buildStaticKnowledge(String question, boolean delta) {
        String value = trimOrEmpty(question);
        if (TextUtils.isEmpty(value)) return KnowledgeRetriever.RetrievalResult.of(Collections.emptyList());
        boolean includeNpc = delta || isNotLocationQuery(value);
        boolean includeWiki = delta || isActivityQuery(value);
        return knowledgeRetriever.retrieve(value, delta, includeNpc, includeWiki);
    }

    /**
     * Returns the retrieval text whatever its confidence; the branches only log which source or
     * top suggestion produced it.
     */
    public final String staticKnowledgeAnswer(ChatRequest request) {
        KnowledgeRetriever.RetrievalResult knowledge = getStaticKnowledge(request);
        if (knowledge.isHighConfidence()) {
            AppLogger.info("DeltaIntentResponder", "static knowledge candidate source=" + knowledge.getSource()
                    + ", confidence=" + knowledge.getConfidence()
                    + ", suggestions=" + knowledge.getSuggestions().size());
        } else if (!knowledge.getSuggestions().isEmpty()) {
            KnowledgeRetriever.Suggestion top = knowledge.getSuggestions().get(0);
            AppLogger.info("DeltaIntentResponder", "static knowledge deferred suggestions=" + knowledge.getSuggestions().size()
                    + ", topSource=" + top.source
                    + ", topLexicalScore=" + top.lexicalScore
                    + ", topSemanticScore=" + top.semanticScore);
        }
        return knowledge.getText();
    }

    /**
     * An EXACT or FUZZY match that carries an item counts as confident; AMBIGUOUS and NONE do not.
     */
    public static boolean isConfidentMatch(MatchResult match) {
        return match != null && MatchResult.getItem(match) != null
                && (MatchResult.getType(match) == MatchType.EXACT || MatchResult.getType(match) == MatchType.FUZZY);
    }

    public final String itemName(Item item) {
        if (isDeltaMode()) return itemDisplayName(item);
        return item.getName();
    }

    /**
     * Prefers the database's English name when it has no Chinese characters, then the item's own
     * name if it is non-blank and free of Chinese. Otherwise, and for a null item, it returns the
     * literal "matched item", which highestPriceAnswer tests for.
     */
    public final String itemDisplayName(Item item) {
        if (item == null) return "matched item";
        String english = orDefault(itemDatabase.getEnglishName(item), "");
        if (!TextUtils.isEmpty(english) && !containsChinese(english)) return english;
        String name = item.getName();
        if (containsChinese(name) || TextUtils.isEmpty(name)) return "matched item";
        return name.trim();
    }

    /**
     * 1234567 becomes "1,234,567" followed by the English currency label in English mode, and
     * "1234567币" in Chinese mode.
     */
    public final String formatPrice(long price) {
        if (isDeltaMode()) return String.format(Locale.US, "%,d Tekniq Alloy", price);
        return price + "币";
    }

    /**
     * Whole values print without decimals; others use up to two decimals with trailing zeros
     * removed. Non-negative values get a leading plus, while negatives carry their own minus.
     * Examples: 5.0 gives "+5%", 2.5 gives "+2.5%", -3.25 gives "-3.25%", and 1.004 formats to
     * "1.00" and trims to "+1%".
     */
    public static String formatPercentChange(double value) {
        String sign = value >= 0d ? "+" : "";
        if (Math.rint(value) == value) {
            return sign + String.format(Locale.US, "%.0f", value) + "%";
        }
        String formatted = String.format(Locale.US, "%.2f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
        return sign + formatted + "%";
    }

    /**
     * English mode maps the raw category code to an English label; Chinese mode prefers the
     * category display name and falls back to the code.
     */
    public final String itemTypeName(Item item) {
        if (item == null) return "";
        if (isDeltaMode()) return localizeItemType(item.getCategory());
        if (!TextUtils.isEmpty(item.getCategoryName())) return item.getCategoryName();
        return item.getCategory();
    }

    /**
     * Unknown codes come back trimmed. Unlisted codes starting with "ammo" lose that prefix:
     * "ammo" alone gives "Ammunition" and "ammo556" gives "556 Ammunition". "ammoArrow" is caught
     * earlier as "Arrows".
     */
    public static String localizeItemType(String category) {
        if (category == null || category.trim().isEmpty()) return "";
        String type = category.trim();
        switch (type) {
            case "special":
                return "Special Item";
            case "gunShotgun":
                return "Shotgun";
            case "collection":
                return "Collectible";
            case "ammoArrow":
                return "Arrows";
            case "gunLMG":
                return "LMG";
            case "gunSMG":
                return "SMG";
            case "helmet":
                return "Helmet";
            case "gunRifle":
                return "Rifle";
            case "accBackGrip":
                return "Rear Grip";
            case "bag":
                return "Backpack";
            case "key":
                return "Key";
            case "armor":
                return "Armor";
            case "chest":
                return "Chest Rig";
            case "gunMP":
                return "Machine Pistol";
            case "consume":
                return "Consumable";
            case "accMagazine":
                return "Magazine";
            case "accBarrel":
                return "Barrel";
            case "accMuzzle":
                return "Muzzle";
            case "accForeGrip":
                return "Foregrip";
            case "accFunctional":
                return "Functional Attachment";
            case "gunPistol":
                return "Pistol";
            case "gunSniper":
                return "Sniper Rifle";
            case "accHandGuard":
                return "Handguard";
            case "accScope":
                return "Scope";
            case "accStock":
                return "Stock";
            default:
                if (type.startsWith("ammo")) {
                    if (type.length() == 4) return "Ammunition";
                    type = type.substring(4).concat(" Ammunition");
                }
                return type;
        }
    }

    public static String qualityName(int quality) {
        return PromptManager.getInstance().getQualityName(quality);
    }

    /**
     * Parses a whole number and compacts it for the current language. Blank input gives "0", and
     * text that is not a plain long, such as "1,200", is returned unchanged.
     */
    public final String formatCurrency(String value) {
        if (TextUtils.isEmpty(value)) return "0";
        try {
            long number = Long.parseLong(value);
            return formatCompactNumber(number, isDeltaMode());
        } catch (NumberFormatException ignored) {
            return value;
        }
    }

    /**
     * English uses one decimal with K, M or B: 1,500 gives "1.5K" and 2,345,678 gives "2.3M".
     * Chinese uses two decimals with 万 (ten thousand) or 亿 (hundred million): 123,456 gives
     * "12.35万". Smaller values, negatives included, print as plain integers.
     */
    public static String formatCompactNumber(long value, boolean english) {
        if (english) {
            if (value >= 1000000000L) return String.format(Locale.US, "%.1fB", value / 1E09);
            if (value >= 1000000L) return String.format(Locale.US, "%.1fM", value / 1E06);
            if (value >= 1000L) return String.format(Locale.US, "%.1fK", value / 1000.0);
            return String.valueOf(value);
        }
        if (value >= 100000000L) return String.format("%.2f亿", value / 1E08);
        if (value >= 10000L) return String.format("%.2f万", value / 10000.0);
        return String.valueOf(value);
    }

    public static String formatDuration(int seconds) {
        return formatDurationDetail(seconds, false);
    }


    /**
     * Integer.MAX_VALUE marks an unknown time, and negatives clamp to zero. 125 gives "2 minutes 5
     * seconds" or "2分5秒", 60 gives "1 minute", 1 gives "1 second" and -5 gives "0 seconds".
     */
    public static String formatDurationDetail(int seconds, boolean en) {
        if (seconds == Integer.MAX_VALUE) return en ? "unknown" : "未知";
        int safe = Math.max(0, seconds);
        int minutes = safe / 60;
        int rest = safe % 60;
        if (en) {
            if (minutes == 0) return rest + (rest == 1 ? " second" : " seconds");
            if (rest == 0) return minutes + (minutes == 1 ? " minute" : " minutes");
            return minutes + (minutes == 1 ? " minute " : " minutes ") + rest + (rest == 1 ? " second" : " seconds");
        } else {
            if (minutes == 0) return rest + "秒";
            if (rest == 0) return minutes + "分钟";
            return minutes + "分" + rest + "秒";
        }
    }

    /**
     * Walks the names in order until limit names are collected, skipping blanks and, in English,
     * names with Chinese characters; the join uses ", " in English and "、" in Chinese.
     */
    public static String sampleItemNames(List<String> names, int limit, boolean en) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < names.size() && parts.size() < limit; i++) {
            String name = names.get(i);
            if (TextUtils.isEmpty(name)) continue;
            if (en && containsChinese(name)) continue;
            parts.add(name.trim());
        }
        return joinNonEmpty(parts, en ? ", " : "、");
    }


    /**
     * Keyword rules on the lowercased question; the first hit wins. Greetings must be the whole
     * message, as in "hello there!". Any extraction word claims the question: a route phrase makes
     * it a route intent, a decision phrase an evacuation decision, and otherwise the result is ""
     * without trying the later rules, so "extract red loot" yields "".
     */
    public static String matchDeltaIntent(String question) {
        String lower = trimOrEmpty(question).toLowerCase(Locale.ROOT);
        if (lower.matches("^(hi|hello|hey)( there)?[!.?]*$")) return "delta_greeting";
        if (containsAny(lower, "extract", "evacuate", "evacuation", "leave now")) {
            if (containsAny(lower, "route", "where is extraction", "where is the extraction")) return "delta_route";
            if (containsAny(lower, "should i", "extract now", "leave now", "keep looting", "can i still loot")) return "delta_evacuation_decision";
            return "";
        }
        if (lower.contains("battle pass") || lower.contains("current event") || lower.contains("current activity") || lower.contains("live event")) return "delta_activity";
        if (lower.contains("red loot") || lower.contains("red item") || lower.contains("red point")) return "delta_high_red_point";
        // Any mention of crafting or profit maps to manufacture profit here, with no facility name
        // required, unlike isManufactureProfitQuery.
        if (containsAny(lower, "craft", "what should i make", "what should i manufacture", "what should i produce", "profit", "highest profit", "profitable product")) {
            return "delta_manufacture_profit";
        }
        return "";
    }

    public final MatchResult resolveMatch(String question) {
        // Both forms are normalizeKey output without apostrophes, so they are lowercase with
        // spaces removed; the cleaned form also lacks stop words.
        String original = stripQuotes(question);
        String cleaned = stripQuotes(removeFillerWords(question));
        if (TextUtils.isEmpty(original) && TextUtils.isEmpty(cleaned)) return MatchResult.none();
        String longest = isDeltaMode() ? itemDatabase.findMatchingName(original) : "";
        List<Candidate> candidates = new ArrayList<>();
        for (String name : itemDatabase.getOrderedNames()) {
            Item item = itemDatabase.getItemByName(name);
            if (item == null) continue;
            int best = 0;
            String matchedName = "";
            // Each item keeps only its best-scoring alias and that score; items scoring zero are
            // dropped.
            for (String alias : itemDatabase.getSearchNames(item)) {
                String candidateName = stripQuotes(alias);
                int score = scoreCandidate(original, cleaned, candidateName);
                if (score > best) {
                    best = score;
                    matchedName = candidateName;
                }
            }
            if (best > 0) candidates.add(new Candidate(item, matchedName, best));
        }
        if (candidates.isEmpty()) return MatchResult.none();
        // Higher scores first; on equal scores the longer alias wins, so a fuller name beats a
        // shorter alias contained in it.
        Collections.sort(candidates, (left, right) -> {
            int scoreDiff = Integer.compare(Candidate.getScore(right), Candidate.getScore(left));
            if (scoreDiff != 0) return scoreDiff;
            return Integer.compare(Candidate.getName(right).length(), Candidate.getName(left).length());
        });
        Candidate best = candidates.get(0);
        Candidate second = candidates.size() > 1 ? candidates.get(1) : null;
        // In English mode, NONE is returned when the name found by the database's own matcher is
        // longer than the winning alias and differs from it.
        if (isLongerThanQuery(longest, Candidate.getName(best))) return MatchResult.none();
        MatchType type = rateMatch(original, cleaned, best, second);
        if (type == MatchType.NONE) return MatchResult.none();
        List<Item> values = new ArrayList<>();
        // Up to five top items are kept as candidates for the clarifying question and the prompt.
        for (int index = 0; index < Math.min(candidates.size(), 5); index++) {
            values.add(Candidate.getItem(candidates.get(index)));
        }
        return new MatchResult(type, Candidate.getItem(best), Candidate.getName(best), values);
    }


    /**
     * Single-entry memo keyed on request identity, so getLabel, formatLinkPlaceholder and
     * appendEnd resolve one request's item once; a different request object replaces the entry.
     */
    public final MatchResult matchForRequest(ChatRequest request) {
        if (request == null) return MatchResult.none();
        synchronized (itemLock) {
            if (lastItemRequest == request) return lastMatchResult;
            lastItemRequest = request;
            lastMatchResult = resolveMatch(request.getQuestion());
            return lastMatchResult;
        }
    }

    /**
     * Needs both a facility name and a profit phrase in normalizeQuery form. That form keeps only
     * ASCII letters and digits, so Chinese wording does not match here.
     */
    public static boolean isManufactureProfitQuery(String question) {
        String normalized = normalizeQuery(question);
        if (!isWorkbenchName(normalized)) return false;
        return isProfitQuery(normalized);
    }

    /**
     * Expects lowercase, space-separated text such as normalizeQuery output; the multi-word
     * phrases would not match text with its spaces removed.
     */
    public static boolean isProfitQuery(String value) {
        return containsAny(value, "profit", "profitable", "most profitable", "highest profit", "make money", "makes money", "what should i craft", "what should i make", "what should i produce", "what can i craft", "what can i make", "what can i produce");
    }

    /**
     * Maps facility or product words to keys "1" to "4", which facilityName labels. Matching runs
     * on the space-stripped key, hence joined spellings such as "techcenter". Keys are added in
     * check order without duplicates: "workbench ammo and armor" gives ["2", "4"], and a question
     * with no such word gives an empty list.
     */
    public static List<String> extractTypeKeys(String question) {
        String key = normalizeKey(question);
        List<String> list = new ArrayList<>();
        if (key.contains("技术中心") || key.contains("technology") || key.contains("techcenter") || key.contains("technicalcenter") || key.contains("枪械") || key.contains("配件")) addIfAbsent(list, "1");
        if (key.contains("工作台") || key.contains("workbench") || key.contains("子弹") || key.contains("弹药")) addIfAbsent(list, "2");
        if (key.contains("制药台") || key.contains("制药") || key.contains("药品") || key.contains("针剂") || key.contains("维修包") || key.contains("pharmacy") || key.contains("pharmaceutical") || key.contains("medicalstation") || key.contains("medicalcenter")) addIfAbsent(list, "3");
        if (key.contains("防具台") || key.contains("防具") || key.contains("头盔") || key.contains("护甲") || key.contains("胸挂") || key.contains("背包") || key.contains("armor") || key.contains("armour")) addIfAbsent(list, "4");
        return list;
    }

    /**
     * Loads manufacture data only for keys whose list is still empty, so repeat questions reuse
     * the loaded data.
     */
    public final void ensureItemsLoaded(List<String> typeKeys) {
        for (String typeKey : typeKeys) {
            if (itemDatabase.getManufactures(typeKey).isEmpty()) itemDatabase.loadManufacture(typeKey);
        }
    }

    /**
     * Builds the profit answer. When all facility types were requested nothing is rendered;
     * otherwise up to three products per type are listed under the first facility's name.
     */
    public final String buildProfitRanking(List<String> typeKeys, boolean detailMode, boolean en) {
        if (detailMode) {
            for (String type : typeKeys) {
                List<?> list = itemDatabase.getManufactures(type);
                if (!list.isEmpty()) {
                    pickTopProduct(list, en);
                }
            }
            return null;
        }
        // The heading uses the first key's facility name even when several keys are listed.
        String facilityName = facilityName(typeKeys.get(0), en);
        StringBuilder builder = new StringBuilder();
        builder.append(facilityName).append(en ? " current top profitable products:\n" : "当前最赚钱的商品：\n");
        int itemCount = 0;
        int outputIndex = 1;
        for (String typeKey : typeKeys) {
            List<?> list = itemDatabase.getManufactures(typeKey);
            if (list.isEmpty()) continue;
            int max = Math.min(list.size(), 3);
            for (int index = 0; index < max; index++) {
                Objects.requireNonNull(list.get(index));
                String displayLine = formatProfitEntry(null, en);
                if (!TextUtils.isEmpty(displayLine)) {
                    builder.append(outputIndex++).append(". ").append(displayLine).append('\n');
                    itemCount++;
                }
            }
        }
        return itemCount > 0 ? builder.toString().trim() : null;
    }

    public final ManufactureProfit pickTopProduct(List<?> list, boolean en) {
        if (list == null) return null;
        for (Object entry : list) {
            Objects.requireNonNull(entry);
        }
        return null;
    }

    public final String formatProfitEntry(ManufactureProfit entry, boolean en) {
        return "";
    }

    /**
     * Matches the four crafting facilities in English and expects normalizeQuery-style text.
     */
    public static boolean isWorkbenchName(String text) {
        return containsAny(text, "workbench", "tech center", "technical center", "pharmacy", "medical station", "medical center", "armor bench", "armor station", "armor center", "armour bench", "armour station", "armour center");
    }

    /**
     * Broader than isWorkbenchName: it also covers storage, training and other base facilities,
     * for the purpose questions in isReferenceQueryText.
     */
    public static boolean mentionsFacility(String text) {
        return containsAny(text, "command center", "storage", "stash", "workbench", "pharmacy", "medical station", "medical center",
                "armor bench", "armor station", "armor center", "armour bench", "armour station", "armour center",
                "tech center", "technical center", "training center", "firing range", "shooting range", "diving center",
                "collection room");
    }

    /**
     * Keys outside 1 to 4 fall back to the general facility label.
     */
    public static String facilityName(String typeKey, boolean en) {
        switch (typeKey) {
            case "1": return en ? "Tech Center" : "技术中心";
            case "2": return en ? "Workbench" : "工作台";
            case "3": return en ? "Medical Station" : "制药台";
            case "4": return en ? "Armor Station" : "防具台";
            default: return en ? "Black Site" : "特勤处";
        }
    }

    public static void addIfAbsent(List<String> list, String value) {
        if (!list.contains(value)) list.add(value);
    }

    /**
     * True when the stripped question equals the name, or equals it once stop words are removed.
     * "AK12 price?" becomes "ak12price", then "ak12", which matches the name "AK12".
     */
    public static boolean matchesItemName(String question, String itemName) {
        if (TextUtils.isEmpty(itemName)) return false;
        String normalizedName = normalizeKey(itemName);
        String normalizedQuestion = normalizeKey(question);
        String cleanQuestion = removeFillerWords(question);
        return normalizedQuestion.equals(normalizedName) || cleanQuestion.equals(normalizedName);
    }

    /**
     * True when none of the listed Chinese location, price, build or crafting phrases appear; a
     * question with no Chinese text always passes.
     */
    public static boolean isNotLocationQuery(String question) {
        return !containsAny(trimOrEmpty(question), "我在哪", "当前位置", "附近", "出红", "红点", "撤离", "路线", "多少钱", "价格", "行情", "改枪", "配件", "配枪", "战备", "造什么");
    }

    /**
     * Requires at least three characters after trimming and none of the excluded Chinese phrases.
     * The list extends the isNotLocationQuery one with spawn, refill, event and time words such as
     * "今天".
     */
    public static boolean isActivityQuery(String question) {
        String value = trimOrEmpty(question);
        return value.length() >= 3 && !containsAny(value, "我在哪", "当前位置", "附近", "出红", "红点", "撤离", "路线", "出生", "多少钱", "价格", "行情", "改枪", "配件", "配枪", "战备", "造什么", "补卡", "补弹", "活动", "最新", "今天", "现在");
    }

    /**
     * Needs both a spawn word and a route or first-move word.
     */
    public static boolean isSpawnRouteQuery(String question) {
        String value = trimOrEmpty(question);
        return containsAny(value, "出生", "复活", "开局")
                && containsAny(value, "怎么走", "怎么打", "怎么搜", "路线", "搜点", "去哪", "第一步");
    }

    public static boolean isAttachmentQuery(String value) {
        String lower = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        return lower.contains("attachment") || lower.contains("attachments") || lower.contains("what should i use");
    }

    /**
     * Requires an operator word and a recommendation word in normalizeQuery text, and rejects
     * anything about weapons, builds or attachments.
     */
    public static boolean isOperatorBestQuery(String value) {
        String lower = normalizeQuery(value);
        return containsAny(lower, "operator", "operators") && containsAny(lower, "best", "recommend", "recommended", "good") && !containsAny(lower, "gun", "weapon", "build", "code", "attachment", "attachments", "gunsmith");
    }

    /**
     * True for "operator" together with "details", "info" or the whole-word phrase "operator
     * please".
     */
    public static boolean isOperatorDetailQuery(String value) {
        String lower = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        return lower.contains("operator") && (lower.contains("details") || lower.contains("info") || lower.matches(".*\\boperator\\s+please\\b.*"));
    }

    /**
     * Loose substring test for meta, recoil or range advice; buildCodeDetail uses it to add a
     * caveat to English answers.
     */
    public static boolean isWeaponAdvice(String value) {
        String lower = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        return lower.contains("best") || lower.contains("meta") || lower.contains("ranked") || lower.contains("recoil") || lower.contains("close range") || lower.contains("long range") || lower.contains("mobility");
    }

    public static boolean isRecommendOperatorQuery(String value) {
        String lower = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        return lower.contains("recommend operator");
    }

    /**
     * Broader than isRecommendOperatorQuery: it also accepts role phrases such as "best recon" and
     * "should i run".
     */
    public static boolean isRecommendationQuery(String value) {
        String lower = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        return lower.contains("recommend") || lower.contains("good support") || lower.contains("best support")
                || lower.contains("good recon") || lower.contains("best recon") || lower.contains("should i run")
                || lower.contains("should i play") || lower.contains("scout alone");
    }

    /**
     * Checks Chinese chit-chat phrases only, on the space-stripped key; getFallbackReply uses it
     * to pick a chat reply.
     */
    public static boolean isSmallTalk(String value) {
        String key = normalizeKey(value);
        return key.contains("聊天") || key.contains("聊聊天") || key.contains("聊聊") || key.contains("说说话") || key.contains("没事") || key.contains("无聊") || key.contains("好无聊") || key.contains("没意思") || key.contains("你好无聊") || key.contains("陪我") || key.contains("想你") || key.contains("喜欢你") || key.contains("爱你") || key.contains("想聊天") || key.contains("随便说说");
    }

    public static boolean isItemPronounPriceQuery(String value) {
        // ASCII and full-width spaces are removed first, so "how much" is tested as "howmuch".
        String question = trimOrEmpty(value).toLowerCase(Locale.ROOT).replace(" ", "").replace("　", "");
        if (question.isEmpty()) return false;
        // A price word is required before the pronoun check; all tests here are plain substring
        // tests on the space-free text.
        boolean asksPrice = question.contains("多少钱") || question.contains("多少") || question.contains("什么价格") || question.contains("价格多少") || question.contains("howmuch") || question.contains("price") || question.contains("worth") || question.contains("value");
        if (!asksPrice) return false;
        boolean pronoun = question.contains("这个") || question.contains("这些") || question.contains("那个") || question.contains("那些") || question.contains("this") || question.contains("these") || question.contains("that") || question.contains("those") || question.contains("它") || question.contains("item") || question.contains("items") || question.contains("it");
        return pronoun;
    }

    /**
     * True for a token that starts with digits followed only by letters or hyphens, such as "9mm"
     * or "12-gauge", or for an armor, barrel or stabilizer word.
     */
    public static boolean mentionsSpecificModel(String value) {
        String lower = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        if (lower.matches(".*\\b\\d+[a-z-]*\\b.*")) return true;
        return lower.contains("armor") || lower.contains("armour") || lower.contains("barrel") || lower.contains("stabilizer");
    }

    /**
     * Plain case-sensitive substring test; callers lowercase first where needed.
     */
    public static boolean containsAny(String text, String... values) {
        for (String value : values) {
            if (text.contains(value)) return true;
        }
        return false;
    }

    /**
     * EXACT when the quote-stripped question contains the winning alias. FUZZY needs a cleaned
     * question of two or more characters, a score of at least 42 and a clear lead: 12 points, or
     * 35 percent over the runner-up. Otherwise 18 or more is AMBIGUOUS. A score of 51 against 40
     * leads by 11 and is under round(54.0), so it is AMBIGUOUS; 60 against 40 is FUZZY.
     */
    public static MatchType rateMatch(String text, String compact, Candidate best, Candidate second) {
        if (best == null) return MatchType.NONE;
        if (text.contains(Candidate.getName(best))) return MatchType.EXACT;
        int secondScore = second == null ? 0 : Candidate.getScore(second);
        boolean longEnough = compact.length() >= 2;
        boolean clearGap = second == null || Candidate.getScore(best) - secondScore >= 12 || Candidate.getScore(best) >= Math.round(secondScore * 1.35f);
        if (longEnough && Candidate.getScore(best) >= 42 && clearGap) return MatchType.FUZZY;
        if (Candidate.getScore(best) >= 18) return MatchType.AMBIGUOUS;
        return MatchType.NONE;
    }

    /**
     * Tiers, highest first: alias inside the question (10000 plus length), model code that is a
     * whole-token prefix of the alias (9900 plus length), alias inside the cleaned question (9500
     * plus length), cleaned question inside the alias, then a fuzzy blend. Cleaned "ak12" against
     * alias "ak123" is not a prefix token, because a digit follows, so it scores 4*8+70-1 = 101.
     */
    public static int scoreCandidate(String question, String compact, String name) {
        if (TextUtils.isEmpty(name)) return 0;
        if (!TextUtils.isEmpty(question) && question.contains(name)) return name.length() + 10000;
        if (TextUtils.isEmpty(compact)) return 0;
        if (TextUtils.isEmpty(compact)) return 0;
        if (isSimpleModelCode(compact) && isSimpleToken(name) && isPrefixToken(compact, name)) return name.length() + 9900;
        if (compact.contains(name)) return name.length() + 9500;
        if (compact.length() >= 2 && name.contains(compact)) return compact.length() * 8 + 70 - Math.max(0, name.length() - compact.length());
        int common = longestCommonSubstring(compact, name);
        int shared = countSharedChars(compact, name);
        if (common <= 0 && shared <= 0) return 0;
        int denominator = Math.max(1, Math.min(compact.length(), name.length()));
        // Cleaned "abcd" against "abxd" has a common run of 2 and 3 shared characters over a
        // shorter length of 4: 24+12+15-0 = 51. The last term subtracts the length difference.
        return Math.max(common * 12 + shared * 4 + (int) (shared * 20f / denominator) - Math.max(0, Math.max(compact.length(), name.length()) - denominator), 0);
    }

    /**
     * Allows lowercase ASCII letters, digits and hyphens only.
     */
    public static boolean isSimpleToken(String value) {
        if (TextUtils.isEmpty(value)) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-')) return false;
        }
        return true;
    }

    /**
     * Needs three or more characters drawn from lowercase letters, digits and hyphens, with at
     * least one letter and one digit: "ak12" qualifies, "ak" and "1234" do not.
     */
    public static boolean isSimpleModelCode(String value) {
        if (TextUtils.isEmpty(value) || value.length() < 3) return false;
        boolean hasLetter = false;
        boolean hasDigit = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 'a' && c <= 'z') {
                hasLetter = true;
            } else if (c >= '0' && c <= '9') {
                hasDigit = true;
            } else if (c != '-') {
                return false;
            }
        }
        return hasLetter && hasDigit;
    }

    /**
     * The alias must start with the code, and the next character, if any, must not be a digit:
     * "ak12" prefixes "ak12k" but not "ak123".
     */
    public static boolean isPrefixToken(String compact, String value) {
        if (TextUtils.isEmpty(compact) || TextUtils.isEmpty(value)) return false;
        if (!value.startsWith(compact)) return false;
        return value.length() == compact.length() || !Character.isDigit(value.charAt(compact.length()));
    }

    /**
     * True when the normalized first name is longer than the trimmed second and not equal to it; a
     * blank first name gives false.
     */
    public static boolean isLongerThanQuery(String fuzzyName, String bestName) {
        String field = normalizeKey(fuzzyName);
        return !TextUtils.isEmpty(field) && field.length() > trimOrEmpty(bestName).length() && !field.equals(trimOrEmpty(bestName));
    }

    /**
     * Matches characters of left one-to-one against unused positions in right, so a repeated
     * letter counts only as often as both strings hold it: "aab" against "abb" gives 2.
     */
    public static int countSharedChars(String left, String right) {
        if (TextUtils.isEmpty(left) || TextUtils.isEmpty(right)) return 0;
        boolean[] used = new boolean[right.length()];
        int count = 0;
        for (int i = 0; i < left.length(); i++) {
            char c = left.charAt(i);
            for (int j = 0; j < right.length(); j++) {
                if (!used[j] && c == right.charAt(j)) {
                    used[j] = true;
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Dynamic-programming longest common substring in O(n*m) time and memory: "abcd" and "xbcy"
     * give 2.
     */
    public static int longestCommonSubstring(String left, String right) {
        if (TextUtils.isEmpty(left) || TextUtils.isEmpty(right)) return 0;
        int[][] dp = new int[left.length() + 1][right.length() + 1];
        int best = 0;
        for (int i = 1; i <= left.length(); i++) {
            for (int j = 1; j <= right.length(); j++) {
                if (left.charAt(i - 1) == right.charAt(j - 1)) {
                    dp[i][j] = dp[i - 1][j - 1] + 1;
                    best = Math.max(best, dp[i][j]);
                }
            }
        }
        return best;
    }

    /**
     * Looks for CJK ideographs in U+3400 to U+9FFF and compatibility ideographs in U+F900 to
     * U+FAFF; Chinese punctuation such as "，" does not count.
     */
    public static boolean containsChinese(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 0x3400 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF)) return true;
        }
        return false;
    }

    /**
     * Normalizes, then deletes each stop word in array order. "How much is the AK12?" becomes
     * "howmuchistheak12" and then "theak12", since "how much is" is listed but "the" on its own is
     * not.
     */
    public static String removeFillerWords(String value) {
        String result = normalizeKey(value);
        if (TextUtils.isEmpty(result)) return "";
        for (String stopWord : stopWords) {
            result = result.replace(normalizeKey(stopWord), "");
        }
        return result.trim();
    }

    /**
     * Applies normalizeKey, then removes straight, back and curly apostrophes.
     */
    public static String stripQuotes(String value) {
        return normalizeKey(value).replace("'", "").replace("`", "").replace("’", "");
    }

    /**
     * Lowercases and turns every run of characters other than ASCII letters and digits, Chinese
     * text included, into one space: "What's the Workbench for?" gives "what s the workbench for".
     */
    public static String normalizeQuery(String value) {
        return trimOrEmpty(value).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    /**
     * Lowercases and removes ASCII and full-width spaces, both kinds of comma, the Chinese full
     * stop and both question marks; ASCII periods and other punctuation stay. Null gives "".
     */
    public static String normalizeKey(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("　", "")
                .replace("，", "")
                .replace(",", "")
                .replace("。", "")
                .replace("？", "")
                .replace("?", "")
                .trim();
    }

    /**
     * Checks whether the last character is a Chinese or ASCII sentence-ending mark.
     */
    public static boolean endsWithPunctuation(String value) {
        if (TextUtils.isEmpty(value)) return false;
        char end = value.charAt(value.length() - 1);
        return end == '。' || end == '！' || end == '？' || end == '.' || end == '!' || end == '?';
    }

    /**
     * In English mode, Chinese names are replaced by their database English names and dropped when
     * there is none; other names are trimmed and kept.
     */
    public final String joinItemNames(List<String> goods) {
        if (goods == null || goods.isEmpty()) return "";
        List<String> parts = new ArrayList<>();
        for (String goodsName : goods) {
            if (TextUtils.isEmpty(goodsName)) continue;
            if (isDeltaMode() && containsChinese(goodsName)) {
                String english = itemDatabase.getNameEnglish(goodsName);
                if (!TextUtils.isEmpty(english)) parts.add(english.trim());
                continue;
            }
            parts.add(goodsName.trim());
        }
        return joinNonEmpty(parts, isDeltaMode() ? ", " : "、");
    }

    /**
     * Unlike joinItemNames, names without a translation are kept as they are, and the separator is
     * ", " in both languages.
     */
    public final String describeItemList(List<String> names) {
        List<String> translated = new ArrayList<>(names.size());
        for (String name : names) {
            translated.add(translateItemName(name));
        }
        return ListJoiner.join(", ", translated);
    }

    /**
     * Falls back to the given name outside English mode or when no English name is known.
     */
    public final String translateItemName(String name) {
        if (isDeltaMode() && name != null) {
            String english = itemDatabase.getNameEnglish(name);
            if (english != null) return english;
        }
        return name;
    }

    /**
     * Secondary goods are labelled as items outside the backpack during a match and as warehouse
     * items otherwise; an empty list prints "none" or "无".
     */
    public final void appendInventory(StringBuilder prompt, boolean english) {
        List<String> loot = inventory.getSecondaryGoods();
        DeltaOrchestrator m = matchState;
        boolean matching = m != null && m.isInMatch();
        if (english) {
            prompt.append("- ").append(matching ? "Items outside backpack" : "Warehouse items")
                    .append(": ").append(loot.isEmpty() ? "none" : describeItemList(loot)).append('\n');
            return;
        }
        prompt.append("- ").append(matching ? "背包外物品" : "仓库物品")
                .append("：").append(loot.isEmpty() ? "无" : ListJoiner.join("、", loot)).append('\n');
    }

    /**
     * Collects up to limit names, skipping null items, blank names, Chinese names in English mode
     * and any name equal to exclude; a null exclude skips nothing.
     */
    public final String topItemNames(List<Item> items, String exclude, int limit) {
        if (items == null || items.isEmpty() || limit <= 0) return "";
        List<String> names = new ArrayList<>();
        for (Item item : items) {
            if (item == null) continue;
            String name = isDeltaMode() ? itemDisplayName(item) : item.getName();
            if (TextUtils.isEmpty(name) || isDeltaMode() && containsChinese(name)) continue;
            String trimmed = name.trim();
            if (trimmed.equals(exclude)) continue;
            names.add(trimmed);
            if (names.size() >= limit) break;
        }
        return joinNonEmpty(names, isDeltaMode() ? ", " : "、");
    }

    /**
     * Skips null and empty parts, so no doubled separators appear.
     */
    public static String joinNonEmpty(List<String> parts, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) continue;
            if (builder.length() > 0) builder.append(separator);
            builder.append(part);
        }
        return builder.toString();
    }

    public static void appendIfPresent(StringBuilder builder, String value) {
        if (!TextUtils.isEmpty(value)) builder.append(value);
    }

    public static String orDefault(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Local hour of day, 0 to 23, from the default calendar.
     */
    public static int currentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Answers a market question locally, or returns null to defer to the model. Order:
     * highest-price question, English currency questions, two-item comparison, exact item match, a
     * pronoun price question with nothing detected, and finally a no-record reply for a name the
     * database recognises.
     */
    public final String marketAnswer(ChatRequest request, boolean guarded) {
        String question = request == null ? "" : trimOrEmpty(request.getQuestion());
        // When guarded and the request is flagged matched, a recognised name without an exact
        // match gets the no-record reply instead of null.
        boolean blockMis = guarded && request != null && request.isMatched();
        if (isHighestPriceQuery(question)) {
            String highest = highestPriceAnswer();
            if (!TextUtils.isEmpty(highest)) return highest;
        }
        if (isDeltaMode() && isTekniqAlloyPriceQuery(question)) {
            return "Tekniq Alloy is the in-game market currency, so it does not have its own item-market price.";
        }
        if (isDeltaMode() && isTekniqAlloyUsageQuery(question)) {
            return "Tekniq Alloy is the in-game market currency used for market trading and item transactions.";
        }
        QueryType type = classifyQuestion(question);
        if (type == QueryType.COMPARE) {
            // Comparison needs two items whose aliases of four or more characters appear in the
            // question; otherwise a fixed English reply asks for both names in either language
            // mode.
            List<Item> candidates = findItemsByName(question, 2);
            if (candidates.size() == 2) return compareItems(candidates.get(0), candidates.get(1));
            return "Please tell me the exact two item names you want to compare.";
        }
        MatchResult match = matchForRequest(request);
        if (MatchResult.getItem(match) != null && MatchResult.getType(match) == MatchType.EXACT) {
            // Specialised English answers for grid, quality, change, per-grid and sell questions
            // take precedence over the general summary.
            String specialized = answerByQueryType(type, question, MatchResult.getItem(match));
            if (!TextUtils.isEmpty(specialized)) return specialized;
            String suggestedName = MatchResult.getSuggestedName(match);
            // Unguarded calls return the summary only when the question is essentially an item
            // name of three or more characters or asks about an attribute.
            boolean namedMatch = matchesItemName(question, suggestedName) && suggestedName != null && suggestedName.length() >= 3;
            if (!guarded && !namedMatch && !isItemAttributeQuery(question)) return null;
            return formatItemSummary(MatchResult.getItem(match));
        }
        // With no detected goods, the pronoun question gets a request for the item name; with
        // goods detected it falls through, so appendEnd can list them for the model.
        if (MatchResult.getType(match) == MatchType.NONE && isItemPronounPriceQuery(question) && inventory.getPrimaryGoods().isEmpty() && inventory.getSecondaryGoods().isEmpty()) {
            return isDeltaMode() ? "Which item are you looking for? Just tell me the item name." : "你想查哪个？直接说物品名称就行。";
        }
        String normalizedQuery = isDeltaMode() ? itemDatabase.findMatchingName(normalizeKey(question)) : "";
        if (!TextUtils.isEmpty(normalizedQuery) && (blockMis || isItemAttributeQuery(question))) {
            return "I do not have a current local market record for " + normalizedQuery + ".";
        }
        return null;
    }

    /**
     * Attribute words count too, so grid or quality questions qualify for the exact-match item
     * intent in escapeText.
     */
    public static boolean isPriceQuery(String value) {
        String lower = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        return lower.contains("price") || lower.contains("how much") || lower.contains("value") || lower.contains("worth") || lower.contains("cost") || isItemAttributeQuery(value);
    }

    public static boolean isVagueItemQuery(String value) {
        String lower = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        // True for empty text, or for a whole-word it, item, items or gear with a price word; the
        // && binds before the ||.
        return lower.isEmpty() || lower.matches(".*\\b(it|item|items|gear)\\b.*") && (lower.contains("how much") || lower.contains("price") || lower.contains("value") || lower.contains("worth"));
    }

    public static boolean isTekniqAlloyPriceQuery(String value) {
        String lower = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        // Checks for the currency's own name with a price word; marketAnswer answers this in
        // English mode before any item matching.
        return lower.contains("tekniq alloy") && (lower.contains("price") || lower.contains("value") || lower.contains("worth") || lower.contains("cost"));
    }

    public static boolean isTekniqAlloyUsageQuery(String value) {
        String lower = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        return lower.contains("tekniq alloy") && (lower.contains("used for") || lower.contains("use for") || lower.contains("what does") || lower.contains("what is it for"));
    }

    // Asks what a base facility is for, without asking about its profit.
    public static boolean isReferenceQueryText(String value) {
        // Works on normalizeQuery text, so contractions split apart: "what's the workbench for"
        // becomes "what s the workbench for" and fails the "what is" pattern, while "what is the
        // workbench for" passes.
        String normalized = normalizeQuery(value);
        return mentionsFacility(normalized) && !isProfitQuery(normalized)
                && (normalized.matches(".*\\bwhat\\s+is\\b.*\\bfor\\b.*")
                || normalized.matches(".*\\bwhat\\s+does\\b.*\\bdo\\b.*")
                || normalized.contains("purpose of")
                || normalized.contains("function of"));
    }

    public static boolean isHighestPriceQuery(String value) {
        String lower = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        return lower.contains("highest value") || lower.contains("most valuable") || lower.contains("most expensive") || lower.contains("highest priced") || lower.contains("highest price");
    }

    public static boolean isItemAttributeQuery(String value) {
        String lower = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        // Substring checks for grid size, rarity and market change words.
        return lower.contains("grid") || lower.contains("space") || lower.contains("quality") || lower.contains("rarity") || lower.contains("epic") || lower.contains("legendary") || lower.contains("mythic") || lower.contains("market change");
    }

    /**
     * Equal prices give a same-price sentence; otherwise the higher-priced item is named first,
     * with both prices formatted.
     */
    public final String compareItems(Item first, Item second) {
        String firstName = itemDisplayName(first);
        String secondName = itemDisplayName(second);
        long firstPrice = first.getPrice();
        long secondPrice = second.getPrice();
        if (firstPrice == secondPrice) return firstName + " and " + secondName + " are listed at the same price: " + formatPrice(firstPrice) + ".";
        Item winner = firstPrice > secondPrice ? first : second;
        Item loser = winner == first ? second : first;
        return itemDisplayName(winner) + " is worth more than " + itemDisplayName(loser) + ": " + formatPrice(winner.getPrice()) + " versus " + formatPrice(loser.getPrice()) + ".";
    }

    /**
     * Ignores nulls and non-positive prices. On ties the earlier item stays because the comparison
     * is strict, and null is returned when nothing is priced.
     */
    public static Item pickHighestPriced(List<Item> items) {
        Item best = null;
        if (items != null && !items.isEmpty()) {
            for (Item item : items) {
                if (item != null && item.getPrice() > 0L && (best == null || item.getPrice() > best.getPrice())) {
                    best = item;
                }
            }
        }
        return best;
    }

    /**
     * Counts the positively priced records for the English sentence; the Chinese sentence prints
     * the raw price followed by 币.
     */
    public final String highestPriceAnswer() {
        List<Item> items = itemDatabase.getAllItems();
        int keys = 0;
        for (Item item : items) {
            if (item != null && item.getPrice() > 0L) keys++;
        }
        Item priced = pickHighestPriced(items);
        if (priced == null) return null;
        if (isDeltaMode()) {
            String name = itemDisplayName(priced);
            // itemDisplayName returns this placeholder when neither name is usable in English.
            if ("matched item".equals(name)) {
                return "The loaded item data does not include an English name for its highest-priced record yet.";
            }
            return "Among " + formatCount(keys) + " loaded item records, the highest listed price is " + name + " at " + formatPrice(priced.getPrice()) + ".";
        }
        return "当前已加载物品中价格最高的是" + itemName(priced) + "，价格为" + priced.getPrice() + "币。";
    }

    /**
     * English-only specialised answers; returns null in Chinese mode, for a null item and for the
     * DEFAULT and COMPARE types. Grid count is width times height, so a 2 by 3 item uses 6, and
     * "does it take 6 grids" yields "Yes. ... uses 6 grid spaces."
     */
    public final String answerByQueryType(QueryType type, String question, Item item) {
        if (!isDeltaMode() || item == null) return null;
        String name = itemDisplayName(item);
        int grids = item.getGridWidth() * item.getGridHeight();
        switch (type) {
            case GRID_SIZE:
                Integer expected = extractGridCount(question);
                if (expected == null) return name + " uses " + grids + " grid spaces.";
                return expected == grids ? "Yes. " + name + " uses " + grids + " grid spaces." : "No. " + name + " uses " + grids + " grid spaces.";
            case QUALITY:
                String quality = qualityName(item.getQuality());
                String expectedQuality = extractQuality(question);
                if (TextUtils.isEmpty(expectedQuality)) return "The listed quality for " + name + " is " + quality + ".";
                return expectedQuality.equalsIgnoreCase(quality)
                        ? "Yes. " + name + " is listed as " + quality + "."
                        : "No. " + name + " is listed as " + quality + ".";
            case MARKET_CHANGE:
                return "The market change for " + name + " is " + formatPercentChange(item.getPriceChange()) + ".";
            case VALUE_PER_GRID:
                if (grids <= 0) return "I do not have a usable grid size for " + name + ".";
                // 150,000 over 6 grids gives "25,000" per grid once formatDecimal trims the zero
                // decimals.
                return name + " is worth " + formatDecimal((double) item.getPrice() / grids) + " Tekniq Alloy per grid (" + formatPrice(item.getPrice()) + " across " + grids + " grids).";
            case SELL_DECISION:
                if (grids <= 0) return "I do not have enough inventory-size data to judge whether " + name + " is worth selling.";
                // Integer division against a threshold of 100,000 per grid: 450,000 over 4 grids
                // gives 112,500, which is a yes.
                long perGrid = item.getPrice() / grids;
                return perGrid >= 100000L
                        ? "Yes. " + name + " is worth selling if you need space: it is listed at " + formatPrice(item.getPrice()) + ", about " + formatLong(perGrid) + " Tekniq Alloy per grid."
                        : "Probably not yet. " + name + " is listed at " + formatPrice(item.getPrice()) + ", about " + formatLong(perGrid) + " Tekniq Alloy per grid.";
            default:
                return null;
        }
    }

    /**
     * First match wins: comparison, per-grid value, sell decision, market change, grid size, then
     * quality. The per-grid phrases must come before the plain grid check, because "value per
     * grid" also contains "grid".
     */
    public static QueryType classifyQuestion(String question) {
        String lower = trimOrEmpty(question).toLowerCase(Locale.ROOT);
        if (isCompareQuery(lower)) return QueryType.COMPARE;
        if (lower.contains("value per grid") || lower.contains("value per space") || lower.contains("per grid") || lower.contains("per space")) return QueryType.VALUE_PER_GRID;
        if (lower.contains("worth selling") || lower.contains("should i sell") || lower.contains("sell it")) return QueryType.SELL_DECISION;
        if (lower.contains("market change")) return QueryType.MARKET_CHANGE;
        if (lower.contains("grid") || lower.contains("space")) return QueryType.GRID_SIZE;
        if (lower.contains("quality") || lower.contains("rarity") || !TextUtils.isEmpty(extractQuality(lower))) return QueryType.QUALITY;
        return QueryType.DEFAULT;
    }

    /**
     * The trailing space in "compare " requires another word to follow.
     */
    public static boolean isCompareQuery(String lower) {
        return lower.contains("which is worth more")
                || lower.contains("which costs more")
                || lower.contains("more valuable")
                || lower.contains("better value")
                || lower.contains("compare ");
    }

    /**
     * Returns the first rarity word found; "uncommon" is tested before "common" because "common"
     * is a substring of it.
     */
    public static String extractQuality(String question) {
        String lower = trimOrEmpty(question).toLowerCase(Locale.ROOT);
        String[] qualities = new String[]{"mythic", "legendary", "epic", "rare", "uncommon", "common"};
        for (String quality : qualities) {
            if (lower.contains(quality)) return quality;
        }
        return "";
    }

    /**
     * Returns null when nothing matches or when the digits overflow an int.
     */
    public static Integer extractGridCount(String question) {
        Matcher matcher = gridCountPattern.matcher(trimOrEmpty(question));
        if (!matcher.find()) return null;
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static String formatDecimal(double value) {
        // Groups thousands with two decimals, then removes trailing zeros and a bare point:
        // 25000.0 gives "25,000" and 12.5 gives "12.5".
        return String.format(Locale.US, "%,.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    public static String formatCount(int value) {
        return String.format(Locale.US, "%,d", value);
    }

    public static String formatLong(long value) {
        return String.format(Locale.US, "%,d", value);
    }

    /**
     * Returns up to limit items in database order, not question order, each item at most once. An
     * item qualifies when one of its aliases has at least four normalized characters and appears
     * in the normalized question.
     */
    public final List<Item> findItemsByName(String question, int limit) {
        List<Item> matches = new ArrayList<>();
        String normalizedQuestion = normalizeKey(question);
        if (TextUtils.isEmpty(normalizedQuestion) || limit <= 0) return matches;
        for (Item item : itemDatabase.getAllItems()) {
            if (item == null) continue;
            for (String name : itemDatabase.getSearchNames(item)) {
                String key = normalizeKey(name);
                if (key.length() < 4 || !normalizedQuestion.contains(key)) continue;
                matches.add(item);
                break;
            }
            if (matches.size() >= limit) break;
        }
        return matches;
    }

    public final String formatItemSummary(Item item) {
        if (item == null) return "";
        // Fills PromptManager's summary template with name, price, change, type, quality and grid
        // count.
        return PromptManager.getInstance().formatTemplate(
                isDeltaMode() ? itemDisplayName(item) : item.getName(),
                formatPrice(item.getPrice()),
                formatPercentChange(item.getPriceChange()),
                itemTypeName(item),
                qualityName(item.getQuality()),
                item.getGridWidth() * item.getGridHeight());
    }

    /**
     * Builds a key=value line for prompts. English mode omits descriptions that contain Chinese;
     * Chinese mode keeps any non-empty description.
     */
    public final String describeItem(Item item) {
        if (item == null) return "";
        List<String> parts = new ArrayList<>();
        if (isDeltaMode()) {
            parts.add("name=" + itemDisplayName(item));
            parts.add("price=" + formatPrice(item.getPrice()));
            parts.add("change=" + formatPercentChange(item.getPriceChange()));
            parts.add("quality=" + qualityName(item.getQuality()));
            String type = itemTypeName(item);
            if (!TextUtils.isEmpty(type)) parts.add("type=" + type);
            String description = item.getDescription();
            if (!TextUtils.isEmpty(description) && !containsChinese(description)) parts.add("description=" + description);
            return joinNonEmpty(parts, "; ");
        }
        parts.add("名称=" + itemName(item));
        parts.add("价格=" + item.getPrice() + "币");
        parts.add("涨跌=" + formatPercentChange(item.getPriceChange()));
        parts.add("品质=" + qualityName(item.getQuality()));
        String type = itemTypeName(item);
        if (!TextUtils.isEmpty(type)) parts.add("类型=" + type);
        if (!TextUtils.isEmpty(item.getDescription())) parts.add("描述=" + item.getDescription());
        return joinNonEmpty(parts, "；");
    }

    /**
     * Uses the map named in the question, else the current match map, and asks which map when
     * neither exists. The soldier text loses its bracketed label prefix.
     */
    public final String soldierAnswer(String question) {
        String mapKey = normalizeMapKey(question);
        if (TextUtils.isEmpty(mapKey)) mapKey = currentMapName();
        if (TextUtils.isEmpty(mapKey)) return isDeltaMode() ? "Which map's soldiers would you like to know about?" : "你想了解哪个地图的兵种呢？";
        return stripPrefixLabel(PromptManager.getInstance().describeMapSoldiers(mapKey));
    }

    /**
     * Maps Chinese or English map mentions, with spaces removed, to a canonical Chinese map key;
     * an unrecognised mention gives "".
     */
    public static String normalizeMapKey(String question) {
        if (TextUtils.isEmpty(question)) return "";
        String value = question.replace(" ", "").toLowerCase(Locale.ROOT);
        if (value.contains("零号") || value.contains("大坝") || value.contains("zerodam")) return "零号大坝";
        if (value.contains("航天") || value.contains("太空") || value.contains("spacebase") || value.contains("spacecity")) return "航天基地";
        if (value.contains("潮汐") || value.contains("监狱") || value.contains("tideprison") || value.contains("tidalprison")) return "潮汐监狱";
        if (value.contains("长弓") || value.contains("溪谷") || value.contains("longbowvalley") || value.contains("layaligrove")) return "长弓溪谷";
        if (value.contains("巴克") || value.contains("brakkesh") || value.contains("bakshi")) return "巴克什";
        return "";
    }

    // Returns the single map named in the question, or "" when none or several are named.
    public static String extractMapName(String question) {
        String value = trimOrEmpty(question);
        String[] maps = {"零号大坝", "长弓溪谷", "巴克什", "航天基地", "潮汐监狱", "核电站"};
        String found = "";
        for (String map : maps) {
            if (value.contains(map)) {
                if (!found.isEmpty()) return "";
                found = map;
            }
        }
        // The power plant aliases are checked after the Chinese names: "核电站" plus "az3" still
        // resolves, while another map plus "az3" gives "".
        if (containsAny(value.toLowerCase(Locale.ROOT), "az3", "a23", "powerplant")) {
            if (!found.isEmpty() && !"核电站".equals(found)) return "";
            return "核电站";
        }
        return found;
    }

    /**
     * Removes spaces and lowercases before the alias switch; an unknown Chinese name becomes "the
     * current map", and an unknown English name is returned trimmed.
     */
    public static String normalizeMapName(String map) {
        if (TextUtils.isEmpty(map)) return "not detected";
        String key = map.trim().replace(" ", "").toLowerCase(Locale.ROOT);
        switch (key) {
            case "bakshi":
            case "brakkesh":
            case "巴克什":
                return "Brakkesh";
            case "tideprison":
            case "prison":
            case "tide":
            case "tidalprison":
            case "潮汐监狱":
                return "Tidal Prison";
            case "layali":
            case "layaligrove":
            case "长弓溪谷":
            case "longbowvalley":
                return "Layali Grove";
            case "spacebase":
            case "spacecity":
            case "space":
            case "航天基地":
                return "Space City";
            case "zerodam":
            case "zero":
            case "零号大坝":
                return "Zero Dam";
            case "a23":
            case "az3":
            case "核电站":
            case "powerplant":
                return "AZ3";
            default:
                if (containsChinese(map)) return "the current map";
                return map.trim();
        }
    }

    /**
     * Drops everything up to the first colon after the first "]": "[Map] Soldiers: text" gives
     * "text". Without a bracket followed by a colon, the trimmed input is returned.
     */
    public static String stripPrefixLabel(String value) {
        if (value == null) return "";
        String result = value.trim();
        int endBracket = result.indexOf(']');
        int colon = result.indexOf(':', endBracket);
        if (endBracket >= 0 && colon > endBracket) result = result.substring(colon + 1).trim();
        return result;
    }

    public static boolean isBattlePassRewardQuery(String question) {
        String lower = trimOrEmpty(question).toLowerCase(Locale.ROOT);
        return lower.contains("battle pass") && (lower.contains("reward") || lower.contains("rewards"));
    }

    /**
     * A missing match state counts as zero of both currencies, which produces the not-detected
     * message.
     */
    public final String balanceAnswer() {
        DeltaOrchestrator m = matchState;
        long cash = m == null ? 0L : m.getCashBalance();
        int cards = m == null ? 0 : m.getSquadCount();
        return describeWealth(isDeltaMode(), cash, cards);
    }

    /**
     * Zero or negative amounts count as absent, and both absent gives the not-detected message. In
     * English, 2,500,000 and 0 give the alloy-only sentence with "2.5M".
     */
    public static String describeWealth(boolean english, long alloy, int coins) {
        boolean hasAlloy = alloy > 0L;
        boolean hasCoins = coins > 0;
        if (!hasAlloy && !hasCoins) {
            if (english) {
                return "Your currency balance has not been detected yet. Keep the lobby screen visible and ask again shortly.";
            }
            return "暂时还没识别到你的财产，请保持大厅画面可见后再问我。";
        }
        String alloyText = hasAlloy ? formatCompactNumber(alloy, english) : "";
        String coinText = hasCoins ? formatCompactNumber(coins, english) : "";
        if (english) {
            if (hasAlloy && hasCoins) return "You have " + alloyText + " Tekniq Alloy and " + coinText + " Delta Coins.";
            if (hasAlloy) return "You have " + alloyText + " Tekniq Alloy.";
            return "You have " + coinText + " Delta Coins.";
        }
        if (hasAlloy && hasCoins) return "你当前有" + alloyText + "哈夫币和" + coinText + "三角币。";
        if (hasAlloy) return "你当前有" + alloyText + "哈夫币。";
        return "你当前有" + coinText + "三角币。";
    }

    /**
     * Needs three things at once: a value word, an ownership or current word, and a gear word.
     * "how much is my gear worth" passes; "how much is this armor worth" fails on the last two.
     * The "my " and "current " entries keep a trailing space.
     */
    public static boolean isGearValueQuery(String question) {
        String lower = trimOrEmpty(question).toLowerCase(Locale.ROOT);
        if (lower.isEmpty()) return false;
        boolean valueQuestion = containsAny(lower, "value", "worth", "how much", "cost", "price", "价值", "值多少", "值多少钱", "多少钱");
        if (!valueQuestion) return false;
        boolean currentEquipment = containsAny(lower, "my ", "my current", "current ", "i have", "i'm carrying", "i am carrying", "我的", "当前", "现在", "身上", "携带");
        boolean gearSubject = containsAny(lower, "equipment", "gear", "loadout", "kit", "battle readiness", "装备", "配装", "战备");
        return currentEquipment && gearSubject;
    }

    /**
     * Reports the live gear value only when it is positive; zero or a missing state asks the
     * player to keep the match screen visible.
     */
    public final String gearValueAnswer() {
        DeltaOrchestrator m = matchState;
        if (m != null && m.getEquipmentValue() > 0) {
            String value = formatCurrency(String.valueOf(m.getEquipmentValue()));
            return isDeltaMode()
                    ? "Your current gear value is " + value + "."
                    : "你当前的装备价值是" + value + "。";
        }
        return isDeltaMode()
                ? "Gear value is not detected yet. Keep the match screen visible and ask again shortly."
                : "暂时还没识别到装备价值，请保持对局画面可见后再问我。";
    }

    /**
     * A detail question without a recognised operator returns null, so formatLinkPlaceholder can
     * ask for a name. English recommend-operator questions get a recommendation line. Otherwise
     * the skill description is returned with the name prefixed; with a match state the operator
     * profile is first saved as proactive text under operator_info.
     */
    public final String operatorAnswer(String question) {
        DeltaOrchestrator m = matchState;
        PromptManager manager = PromptManager.getInstance();
        PromptManager.OperatorRef ref = manager.findOperatorRef(question);
        if (ref == null && isOperatorDetailQuery(question)) return null;
        // The recognised name is appended to the question, so the profile and skill lookups
        // receive it alongside the original wording.
        String reference = ref == null ? question : question + " " + ref.getName();
        if (isDeltaMode() && ref != null && isRecommendOperatorQuery(question)) {
            String skill = manager.describeOperatorSkill(reference);
            if (TextUtils.isEmpty(skill)) return "I recommend " + ref.getName() + " for this request.";
            return "I recommend " + ref.getName() + " for this request. " + skill;
        }
        String profile = manager.describeOperatorProfile(reference);
        if (m == null) return prefixOperatorName(ref, manager.describeOperatorSkill(reference));
        m.getSettings().saveProactiveText("operator_info", profile);
        return prefixOperatorName(ref, manager.describeOperatorSkill(reference));
    }

    /**
     * Prefixes "Name: " in English mode, unless the answer already starts with the name compared
     * case-insensitively.
     */
    public final String prefixOperatorName(PromptManager.OperatorRef ref, String answer) {
        if (ref != null && !TextUtils.isEmpty(answer) && isDeltaMode()) {
            String name = ref.getName();
            if (!TextUtils.isEmpty(name) && !answer.regionMatches(true, 0, name, 0, name.length())) {
                AppLogger.info("DeltaIntentResponder", "operator entity=" + ref.getId());
                return name + ": " + answer;
            }
        }
        return answer;
    }

    /**
     * Returns the reference answer as is, possibly empty; a non-empty answer is logged. The local
     * and NPC variants below follow the same pattern.
     */
    public final String referenceAnswer(String question) {
        String value = referenceKnowledge.describe(question);
        if (!TextUtils.isEmpty(value)) AppLogger.info("DeltaIntentResponder", "English reference direct answer: " + question);
        return value;
    }

    public final String localKnowledgeAnswer(String question) {
        String value = localKnowledge.answer(question);
        if (!TextUtils.isEmpty(value)) AppLogger.info("DeltaIntentResponder", "local KB direct answer: " + question);
        return value;
    }

    public final String npcKnowledgeAnswer(String question) {
        String value = npcDatabase.describe(question);
        if (!TextUtils.isEmpty(value)) AppLogger.info("DeltaIntentResponder", "npc knowledge direct answer: " + question);
        return value;
    }

    /**
     * No facility word means every facility: keys 1 to 4 are added and the ranking runs in its
     * full mode.
     */
    public final String manufactureProfitAnswer(String question) {
        List<String> typeKeys = extractTypeKeys(question);
        AppLogger.info("DeltaIntentResponder", "typeKeys: " + typeKeys);
        boolean full = typeKeys.isEmpty();
        if (full) { typeKeys.add("1"); typeKeys.add("2"); typeKeys.add("3"); typeKeys.add("4"); }
        ensureItemsLoaded(typeKeys);
        return buildProfitRanking(typeKeys, full, isDeltaMode());
    }

    /**
     * Returns "" rather than null when no strategy applies.
     */
    public final String spawnStrategyAnswer(String question) {
        SpawnStrategyIndex.SpawnStrategy strategy = findSpawnStrategy(question);
        return strategy == null ? "" : strategy.fullText();
    }

    /**
     * Only spawn-route questions qualify. The map comes from the question, else the current match
     * map, and no map gives null.
     */
    public final SpawnStrategyIndex.SpawnStrategy findSpawnStrategy(String question) {
        if (!isSpawnRouteQuery(question)) return null;
        String map = extractMapName(question);
        if (TextUtils.isEmpty(map)) map = currentMapName();
        if (TextUtils.isEmpty(map)) return null;
        return spawnStrategies.findStrategy(map, question);
    }

    /**
     * Order: loading check, weapon recognition, bundled code presence, then either a cost answer
     * or copying the code. Copying to the clipboard is a side effect of answering, and cost
     * questions skip it.
     */
    public final String buildCodeAnswer(String question) {
        AppLogger.info("DeltaIntentResponder", question);
        if (!buildCodes.isLoaded()) {
            return isDeltaMode() ? "Build code data is still loading. Please try again in a moment." : "改枪码数据还在加载，请稍后再试。";
        }
        boolean attachmentQuestion = isAttachmentQuery(question);
        boolean buildCostQuestion = isBuildCostQuery(question);
        String weapon = buildCodes.findMatchingName(question);
        if (TextUtils.isEmpty(weapon)) {
            if (buildCostQuestion && isDeltaMode()) return "Build cost depends on the exact weapon. Tell me the weapon name and I will check whether local cost data is available.";
            return isDeltaMode() ? "I could not determine the weapon. Tell me the weapon name and I will find its build code." : "我没识别出具体武器，请告诉我武器名称，我再帮你查改枪码。";
        }
        WeaponCodeManager.WeaponCode code = buildCodes.findWeapon(weapon);
        if (code == null || code.getAttachmentPlans() == null || code.getAttachmentPlans().isEmpty()) {
            return isDeltaMode() ? "I do not have a bundled build code for " + weapon + "." : "我暂时没有收录" + weapon + "的改枪码。";
        }
        if (buildCostQuestion) return describeBuildCost(code);

        String clipboardCode = code.getCodeSuffix();
        // The code suffix is copied when present, otherwise the first attachment plan, which
        // exists because empty plan lists returned earlier.
        if (TextUtils.isEmpty(clipboardCode) && !code.getAttachmentPlans().isEmpty()) {
            clipboardCode = code.getAttachmentPlans().get(0);
        }
        Clipboard.copy(context, clipboardCode);
        AppLogger.info("DeltaIntentResponder", "改枪码已复制到剪贴板: " + clipboardCode);
        return buildCodeDetail(code, question, attachmentQuestion);
    }

    /** Describes the bundled build-cost range (English only). */
    public final String describeBuildCost(WeaponCodeManager.WeaponCode code) {
        if (!isDeltaMode()) return "当前改枪花费信息请在游戏内确认。";
        String weaponName = orDefault(code.getName(), "this weapon");
        String range = trimOrEmpty(code.getExpenseRange());
        if (TextUtils.isEmpty(range)) {
            return "I do not have a verified local build-cost range for " + weaponName + ".";
        }
        return "The bundled " + weaponName + " build cost range is " + range + ".";
    }

    /** Build code answer: a short template in English, full details in Chinese. */
    public final String buildCodeDetail(WeaponCodeManager.WeaponCode code, String question, boolean wantsAttachments) {
        // The English branch lists no attachments; it appends caveats for attachment questions and
        // for meta or range advice questions.
        if (isDeltaMode()) {
            String result = "I copied the bundled " + orDefault(code.getName(), "weapon")
                    + " build code to the clipboard. You can paste it in game.";
            if (wantsAttachments) {
                result += " I only have the bundled build code, not a verified attachment-by-attachment list.";
            }
            if (isWeaponAdvice(question)) {
                result += " It is a local default, not a verified current meta or mode-specific build.";
            }
            return result;
        }
        StringBuilder buffer = new StringBuilder();
        String fullName = code.getFullName();
        if (!TextUtils.isEmpty(fullName)) buffer.append(fullName);
        else buffer.append(code.getName());
        buffer.append("改枪码");
        if (!TextUtils.isEmpty(code.getModeOverride())) buffer.append("（").append(code.getModeOverride()).append("）");
        buffer.append("：\n");
        // Each Chinese detail line appears only when its field is present; the clipboard note
        // always closes the answer.
        if (!TextUtils.isEmpty(code.getExpenseRange())) buffer.append("花费区间：").append(code.getExpenseRange()).append("\n");
        if (code.getBudgetTiers() != null && !code.getBudgetTiers().isEmpty()) buffer.append("预算档位：").append(ListJoiner.join("、", code.getBudgetTiers())).append("\n");
        if (!TextUtils.isEmpty(code.getDefaultDescription())) buffer.append("推荐说明：").append(code.getDefaultDescription()).append("\n");
        buffer.append("我已经帮你复制到剪贴板了，你可以直接粘贴使用。");
        return buffer.toString();
    }

    /**
     * Needs a price word together with "build" or "weapon".
     */
    public static boolean isBuildCostQuery(String question) {
        String lower = trimOrEmpty(question).toLowerCase(Locale.ROOT);
        return (lower.contains("how much") || lower.contains("cost") || lower.contains("price")) && (lower.contains("build") || lower.contains("weapon"));
    }

    /**
     * Chinese tomorrow questions try the forecast first. The cached keyword is valid only when its
     * stored hour equals the next wall-clock hour, otherwise it is reloaded once. A still
     * mismatched hour means refreshing, an empty keyword means no data, and Chinese mode tries the
     * forecast before either message.
     */
    public final String keycardRefillAnswer(String question) {
        boolean deltaMode = isDeltaMode();
        if (!deltaMode && isTomorrowQuery(question)) {
            String forecast = ammoSnapshots.refillForecast(question, currentHour());
            if (!TextUtils.isEmpty(forecast)) return forecast;
        }
        KnowledgeBaseManager item = itemDatabase;
        String normalizedToday = item.getTodayKeyword();
        int index = item.getCurrentHour();
        // (hour + 1) % 24 wraps 23 to 0, so at 23:10 the expected cached hour is 0.
        int nextHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24;
        if (TextUtils.isEmpty(normalizedToday) || index != nextHour) {
            item.loadTodayKeyword();
            normalizedToday = item.getTodayKeyword();
            index = item.getCurrentHour();
        }
        if (!TextUtils.isEmpty(normalizedToday) && index != nextHour) {
            if (!deltaMode) {
                String forecast = ammoSnapshots.refillForecast(question, currentHour());
                if (!TextUtils.isEmpty(forecast)) return forecast;
            }
            return deltaMode
                    ? "Keycard refill information is refreshing. Please ask again in a moment."
                    : "补卡信息正在刷新，请稍后再问。";
        }
        if (TextUtils.isEmpty(normalizedToday)) {
            if (!deltaMode) {
                String forecast = ammoSnapshots.refillForecast(question, currentHour());
                if (!TextUtils.isEmpty(forecast)) return forecast;
            }
            return deltaMode
                    ? "I don't have any keycard refill info yet. Please ask again later."
                    : "暂时没有补卡机会哦，稍后再问我一次。";
        }
        // Resolves the keyword to a card name in the current language and speaks it with the
        // cached hour.
        String card = item.resolveKey(normalizedToday, deltaMode);
        return DeltaOrchestrator.buildKeycardSpeech(card, index, deltaMode);
    }

    /**
     * English battle-pass reward questions get a fixed no-snapshot reply. An empty activity
     * snapshot schedules a fetch and asks the player to retry, so a later call can find the data.
     */
    public final String activityAnswer(String question) {
        boolean delta = isDeltaMode();
        if (delta && isBattlePassRewardQuery(question)) return "I do not have a verified battle-pass reward snapshot yet.";
        String value = itemDatabase.getNetInfo(delta);
        if (TextUtils.isEmpty(value)) {
            itemDatabase.scheduleNetInfo(delta);
            return delta ? "I don't have activity information yet. Please ask again in a moment." : "暂时没有获取到活动信息，请稍后再问。";
        }
        return delta ? "Based on the last retrieved activity snapshot: " + value
                : "以下为最近一次获取的活动快照：" + value;
    }

    /**
     * Collects a fresh snapshot from the match state, stores it back in the collector, then
     * formats it in the current language.
     */
    public final String evacuationAnswer() {
        if (matchState == null) {
            return isDeltaMode()
                    ? "I am not connected to the in-match state yet. Ask again after screen recognition is stable."
                    : "我现在还没连上局内状态，等投屏和识别稳定后再问我撤不撤。";
        }
        ActivitySnapshot evacuation = ActivityFormatter.build(DataCollector.getInstance().collect(matchState));
        DataCollector.getInstance().updateEvacuation(evacuation);
        return ActivityFormatter.format(evacuation, isDeltaMode());
    }

    /**
     * English mode declines. Chinese mode resolves the map key from the current map, falls back to
     * the question text, then builds a sentence with map, tier, strategy and purchase list.
     */
    public final String loadoutAnswer(String question) {
        if (isDeltaMode()) {
            return "The bundled loadout cards currently use China-server gear thresholds and item data, so I will not apply them to the international version.";
        }
        String map = currentMapName();
        if (TextUtils.isEmpty(loadoutKnowledge.resolveMapKey(map))) map = question;
        String mapKey = loadoutKnowledge.resolveMapKey(map);
        if (TextUtils.isEmpty(mapKey)) return "暂时还没识别到支持的当前地图，请保持地图选择或开局画面可见后再问我卡战备。";

        String lower = trimOrEmpty(question).toLowerCase(Locale.ROOT);
        // A question about the adaptive tier on a key starting with 78W gets a no-plan reply,
        // prefixed by the knowledge source when one is known.
        if (mapKey.startsWith("78W") && (lower.contains("适应") || lower.contains("adaptive"))) {
            String source = loadoutKnowledge.getSource();
            if (TextUtils.isEmpty(source)) return "当前知识库还没有24W适应监狱的具体配装方案。";
            return source + " 当前知识库还没有这个档位的具体配装方案。";
        }
        LoadoutIndex.LoadoutEntry entry = loadoutKnowledge.find(map, question);
        if (entry == null) return "当前地图的卡战备知识暂时没有加载成功，请稍后再试。";
        StringBuilder answer = new StringBuilder();
        answer.append("当前地图是").append(mapNameFromCode(entry.getName())).append("，");
        answer.append("按").append(entry.getName()).append("，推荐").append("【").append(entry.getStrategy()).append("】").append("。");
        answer.append("需要购买：").append(entry.getPurchase());
        // A full stop is added only when the purchase text lacks its own ending mark.
        if (!endsWithPunctuation(entry.getPurchase())) answer.append('。');
        answer.append("价格会波动，进图前确认总战备值达到门槛。");
        return answer.toString();
    }

    /**
     * Maps the leading code of a loadout entry name to a Chinese map name; unknown codes give the
     * generic current-map phrase.
     */
    public static String mapNameFromCode(String code) {
        if (code.startsWith("11W")) return "零号大坝";
        if (code.startsWith("18W")) return "长弓溪谷";
        if (code.startsWith("55W")) return "巴克什";
        if (code.startsWith("60W")) return "航天基地";
        if (code.startsWith("78W")) return "潮汐监狱";
        return "当前地图";
    }

    public static boolean isTomorrowQuery(String question) {
        String value = trimOrEmpty(question);
        return containsAny(value, "明天", "明日", "预测");
    }

    /**
     * Empty when there is no match state.
     */
    public final String currentMapName() {
        DeltaOrchestrator m = matchState;
        if (m == null) return "";
        return m.getCurrentMap();
    }

    /**
     * Chinese mode uses LocationState's own description; English mode translates the current
     * location.
     */
    public final String locationAnswer() {
        boolean en = isDeltaMode();
        LocationState location = locationService;
        if (!en) return location.describeLocation();
        return describeCurrentLocation(location.getCurrentLocation());
    }

    /**
     * Unknown locations ask the player to move the view. When no English translation exists, the
     * reply is the Chinese sentence with the raw location.
     */
    public static String describeCurrentLocation(String location) {
        if (isUnknownLocation(location)) {
            return "I cannot identify your current location yet. Move your view a little and ask again.";
        }
        String english = resolveLocation(location, "");
        if (english.isEmpty()) return "你当前位于" + location.trim() + "。";
        return "You are at " + english + ".";
    }

    /**
     * Null, blank and "unknown" in any case all count as unknown.
     */
    public static boolean isUnknownLocation(String location) {
        return location == null || location.trim().isEmpty() || "unknown".equalsIgnoreCase(location.trim());
    }

    public static String resolveLocation(String location, String fallback) {
        return LocationNameTranslator.translate(location, fallback);
    }

    /**
     * Only the four live-state intents can be inactive, and they are whenever there is no match
     * state or no match in progress.
     */
    public final boolean isInactiveMatchIntent(String intent) {
        if (isDeltaDirectIntent(intent)) {
            DeltaOrchestrator m = matchState;
            return m == null || !m.isInMatch();
        }
        return false;
    }

    public static boolean isDeltaDirectIntent(String intent) {
        return "delta_location".equals(intent)
                || "delta_high_red_point".equals(intent)
                || "delta_evacuation_decision".equals(intent)
                || "delta_route".equals(intent);
    }

    /**
     * Device fallback language: "zh" for a CN locale, "en" otherwise.
     */
    public final String localeCode() {
        return isChineseLocale() ? "zh" : "en";
    }

    /**
     * Returns the trimmed primary only when it is non-blank and free of Chinese; otherwise the
     * fallback, untouched.
     */
    public static String firstNonBlank(String primary, String fallback) {
        if (!TextUtils.isEmpty(primary)) {
            String trimmed = primary.trim();
            if (!containsChinese(trimmed)) return trimmed;
        }
        return fallback;
    }

    /**
     * Match strength from rateMatch; results built by resolveMatch with EXACT or FUZZY carry the
     * item that isConfidentMatch accepts.
     */
    public enum MatchType {
        EXACT,
        FUZZY,
        AMBIGUOUS,
        NONE
    }

    /**
     * Type stored by setListener; it declares no callbacks.
     */
    public interface Listener {
    }

    /**
     * Match outcome whose name and candidates are never null; from resolveMatch, candidates holds
     * at most five items in score order, and none() holds an empty list.
     */
    public static final class MatchResult {
        public final MatchType matchType;
        public final Item item;
        public final String name;
        public final List<Item> candidates;

        public MatchResult(MatchType type, Item item, String name, List<Item> candidates) {
            this.matchType = type;
            this.item = item;
            this.name = name == null ? "" : name;
            this.candidates = candidates == null ? new ArrayList<>() : candidates;
        }

        public static MatchResult none() {
            return new MatchResult(MatchType.NONE, null, "", new ArrayList<>());
        }

        public static Item getItem(MatchResult result) {
            return result.item;
        }

        public static String getSuggestedName(MatchResult result) {
            return result.name;
        }

        public static List<Item> getCandidates(MatchResult result) {
            return result.candidates;
        }

        public static MatchType getType(MatchResult result) {
            return result.matchType;
        }
    }

    /**
     * Scoring row for one item: the alias that scored best and its score.
     */
    public static final class Candidate {
        public final Item item;
        public final String name;
        public final int score;

        public Candidate(Item item, String name, int score) {
            this.item = item;
            this.name = name;
            this.score = score;
        }

        public static Item getItem(Candidate candidate) {
            return candidate.item;
        }

        public static String getName(Candidate candidate) {
            return candidate.name;
        }

        public static int getScore(Candidate candidate) {
            return candidate.score;
        }
    }

    /**
     * Question shape chosen by classifyQuestion and used by marketAnswer and answerByQueryType.
     */
    public enum QueryType {
        DEFAULT,
        GRID_SIZE,
        QUALITY,
        MARKET_CHANGE,
        VALUE_PER_GRID,
        COMPARE,
        SELL_DECISION
    }
}
