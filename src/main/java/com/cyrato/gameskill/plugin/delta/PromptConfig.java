/*
 * Holds prompt text and game-guide data as public fields grouped into nested static classes. It
 * has no logic, so every field stays null until something assigns it. Top-level lists hold free
 * text lines for soldiers, items, praise and route suggestions. The six MapHighRedConfig fields
 * give one nested group per map, each made of string lists and string-keyed maps of lists.
 */
package com.cyrato.gameskill.plugin.delta;

import java.util.List;
import java.util.Map;

public class PromptConfig {

    public String systemPrompt;
    public Identity identity;
    public Greeting greeting;
    public List<Operator> operators;
    public Chat chat;
    public Status status;
    public Item item;
    public QualityNames qualityNames;
    public List<String> zeroDamAllSoldiers;
    public List<String> bakshiSoldiers;
    public List<String> spaceBaseSoldiers;
    public List<String> tidalPrisonSoldiers;
    public List<String> longBowValleySoldiers;
    public List<String> purpleItems;
    public List<String> redItems;
    public List<String> goldenItems;
    public Strategy strategy;
    public Evacuation evacuation;
    public List<String> purpleItemPraiseTeammate;
    public List<String> redItemPraiseTeammate;
    public List<String> goldenItemPraiseTeammate;
    public List<String> bksRouteRecommend;
    public List<String> longValleyRouteRecommend;
    public List<String> zerodamRouteRecommend;
    public List<String> prisonRouteRecommend;
    public List<String> spaceCityRouteRecommend;
    public Fallback fallback;
    /**
     * One MapHighRedConfig per map; a map with no data leaves its field null rather than holding
     * an empty group.
     */
    public MapHighRedConfig zero_dam;
    public MapHighRedConfig bakshi;
    public MapHighRedConfig space_base;
    public MapHighRedConfig tidal_prison;
    public MapHighRedConfig long_bow_valley;
    public MapHighRedConfig nuclear;

    public static class Identity {
        public String introduction;
    }

    public static class Greeting {
        public String response;
    }

    /**
     * A profile made of plain strings plus a list of core_skills; each field can be null
     * independently of the others.
     */
    public static class Operator {
        public String name;
        public String type;
        public String full_name;
        public String position;
        public String specialty;
        public String background;
        public List<String> core_skills;
    }

    public static class Chat {
        public List<String> responses;
    }

    /**
     * One string per reported value, including counts and coin values, so any arithmetic needs
     * parsing first.
     */
    public static class Status {
        public String gameState;
        public String location;
        public String lastLocation;
        public String killCount;
        public String curGameProfit;
        public String currentMap;
        public String equipmentValue;
        public String myItems;
        public String huffCoin;
        public String triangleCoin;
        public String redItemsCount;
        public String areaKeyRefill;
        public String itemCount;
        public String birthLocation;
        public String coinNotDetected;
        public String abilities;
    }

    public static class Item {
        public String format;
        public String notFound;
    }

    /**
     * One display string for each quality tier, from unknown through mythic.
     */
    public static class QualityNames {
        public String unknown;
        public String common;
        public String uncommon;
        public String rare;
        public String epic;
        public String legendary;
        public String mythic;
    }

    public static class Strategy {
        public List<String> outsideMatch;
        public List<String> inMatch;
    }

    public static class Evacuation {
        public List<String> reminder300;
        public List<String> reminder120;
        public List<String> reminder60;
        public List<String> reminder30;
    }

    public static class Fallback {
        public String cloudUnavailable;
    }

    /**
     * The two outer fields are plain string lists, while indoor_high_red and location_aliases map
     * a string key to a list of strings.
     */
    public static class MapHighRedConfig {
        public List<String> outdoor_treasure_pile;
        public List<String> underwater_hidden;
        public Map<String, List<String>> indoor_high_red;
        public Map<String, List<String>> location_aliases;
    }
}
