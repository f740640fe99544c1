package unnamed;

import android.content.Context;

import java.util.Locale;

/**
 * The Delta Force OCR profile of one game language (Chinese or English client): the OCR script,
 * the screen regions, the words the OCR stages look for, and the config files of that language.
 */
public final class LanguageProfile {

    public enum Script {
        LATIN,
        CHINESE
    }

    /** A model that replaces a detector's built-in one (see DeltaConfig.configFromSpec). */
    public static final class ModelSpec {
        public final String type;
        public final String displayName;
        public final String fileName;
        public final String dirName;
        public final int width;
        public final int height;
        public final String classNamesPath;

        public ModelSpec(String type, String displayName, String fileName, String dirName, int width, int height,
                         String classNamesPath) {
            this.type = type == null ? "" : type;
            this.displayName = displayName == null ? "" : displayName;
            this.fileName = fileName;
            this.dirName = dirName;
            this.width = width;
            this.height = height;
            this.classNamesPath = classNamesPath;
        }
    }

    /** Tells whether a normalized text holds the words of an extraction result. */
    public interface StatusMatcher {
        boolean matches(ResultCode code, String line);
    }

    /** Tells whether a normalized text is a value of the expected form. */
    public interface Validator {
        boolean matches(String text);
    }

    /** Tells which of the two equipment-value layouts a normalized text was read from. */
    public interface OcrSettingsReader {
        boolean isPrimaryLayout(String text);

        boolean isSecondaryLayout(String text);
    }

    // Map names: the Chinese name is the canonical one used by the prompts, routes and detectors.
    private static final String[][] MAPS = {
            {"ZERO_DAM", "零号大坝", "零号", "大坝", "zerodam"},
            {"LAYALI_GROVE", "长弓溪谷", "长弓", "溪谷", "layali", "longbow"},
            {"SPACE_CITY", "航天基地", "航天", "spacecity", "spacebase"},
            {"BRAKKESH", "巴克什", "巴克", "brakkesh", "bakshi"},
            {"TIDAL_PRISON", "潮汐监狱", "潮汐", "监狱", "tidal", "prison"},
            {"AZ3", "核电站", "核电", "az3", "a23", "powerplant"},
    };

    // S.O.D. screens: id, Chinese name, English name, then the words that identify the screen.
    // The special-operations facilities come before the special-operations screen itself.
    private static final String[][] SOD_SCREENS = {
            {"TECH_CENTER", "技术中心", "Tech Center", "技术中心", "techcenter"},
            {"WORKBENCH", "工作台", "Workbench", "工作台", "workbench"},
            {"MEDICAL_STATION", "制药台", "Medical Station", "制药", "medicalstation", "pharmacy"},
            {"ARMOR_STATION", "防具台", "Armor Station", "防具", "armorstation"},
            {"BLACK_SITE", "特勤处", "Black Site", "特勤", "blacksite"},
            {"OPERATORS", "特战干员", "Operators", "干员", "operators"},
            {"GUNSMITH", "改枪台", "Gunsmith", "改枪", "gunsmith"},
            {"AUCTION", "交易行", "Auction", "交易行", "auction", "market"},
            {"STASH", "仓库", "Stash", "仓库", "stash"},
            {"EVENTS", "活动", "Events", "活动", "events"},
            {"SUPPLY_STATION", "补给站", "Supply Station", "补给", "supply"},
    };

    public final boolean english;

    public LanguageProfile(boolean english) {
        this.english = english;
    }

    public static LanguageProfile create(Context context, boolean english) {
        return new LanguageProfile(english);
    }

    public boolean isEnglish() {
        return english;
    }

    public Script getScript() {
        return english ? Script.LATIN : Script.CHINESE;
    }

    public boolean useUsNumberFormat() {
        return english;
    }

    /** The intent rules of this language. */
    public String getIntentConfigPath() {
        return english ? "intent/delta_config_en.json" : "intent/delta_config.json";
    }

    /** The prompt YAML; PromptManager switches its wording by isEnglish. */
    public String getConfigPath() {
        return "data/prompt_config.yaml";
    }

    /** Both language clients share the default layout, so the named region is its default. */
    public RegionConfig getRegion(String name, RegionConfig defaultRegion) {
        return defaultRegion;
    }

    /** Where the goods detector looks for the player's own items. */
    public RegionConfig getPrimaryRegion() {
        return RegionConfig.of("goods_me", 0.0f, 0.1f, 0.5f, 1.0f);
    }

    /** Where the goods detector looks for the items outside the backpack. */
    public RegionConfig getSecondaryRegion() {
        return RegionConfig.of("goods_enemy", 0.5f, 0.1f, 1.0f, 1.0f);
    }

    /** No language replaces the built-in goods and birth models. */
    public ModelSpec getModelSpec() {
        return null;
    }

    public String normalize(String text) {
        return OcrRecognizer.normalize(text, false);
    }

    /** Keeps decimal points and separators, which number parsing needs. */
    public String normalizeInput(String text) {
        return text == null ? "" : text.replace("\n", "").replace("\r", "").replace(" ", "").trim();
    }

    /** The first non-blank line of the text, normalized. */
    public String extract(String text) {
        if (text == null) {
            return "";
        }
        for (String line : text.split("\n")) {
            String normalized = normalize(line);
            if (!normalized.isEmpty()) {
                return normalized;
            }
        }
        return "";
    }

    public MapOcr.MapResult matchMap(String line) {
        String text = normalize(line);
        for (String[] map : MAPS) {
            for (int i = 1; i < map.length; i++) {
                if (text.contains(map[i])) {
                    return new MapOcr.MapResult(map[1], map[0], line);
                }
            }
        }
        return null;
    }

    public SodOcrEngine.SodResult wrap(String text) {
        String normalized = normalize(text);
        for (String[] screen : SOD_SCREENS) {
            for (int i = 3; i < screen.length; i++) {
                if (normalized.contains(screen[i])) {
                    return new SodOcrEngine.SodResult(english ? screen[2] : screen[1], screen[0], text);
                }
            }
        }
        return null;
    }

    public StatusMatcher getStatusMatcher() {
        return (code, line) -> {
            String text = line == null ? "" : line.toLowerCase(Locale.ROOT);
            switch (code) {
                case SUCCESS:
                    return english ? text.contains("extractionsuccessful") || text.contains("extracted") : text.contains("撤离成功");
                case FAILURE:
                    return english ? text.contains("extractionfailed") || text.contains("killedinaction") : text.contains("撤离失败");
                case JAILBREAK_FAILURE:
                    return english ? text.contains("escapefailed") : text.contains("越狱失败");
                case TIMEOUT:
                    return english ? text.contains("timeout") || text.contains("timesup") : text.contains("超时");
                default:
                    return false;
            }
        };
    }

    public Validator getValidator() {
        return text -> text != null && text.matches(".*\\d.*");
    }

    /**
     * The value sits beside its label. A label read without a number means the value is in the
     * lower (secondary) region.
     */
    public OcrSettingsReader getSettingsReader() {
        return new OcrSettingsReader() {
            @Override
            public boolean isPrimaryLayout(String text) {
                return text != null && (english ? text.contains("gear") || text.contains("equipmentvalue")
                        : text.contains("战备") || text.contains("装备价值"));
            }

            @Override
            public boolean isSecondaryLayout(String text) {
                return isPrimaryLayout(text) && !text.matches(".*\\d.*");
            }
        };
    }

    public boolean sameAs(LanguageProfile other) {
        return other != null && other.english == english;
    }

    public String describe() {
        return english ? "en" : "zh";
    }
}
