package unnamed;

/**
 * The map and match state the Delta scene tracking works on: the map chosen before the match,
 * whether a match is running, and the OCR profile in use.
 */
public final class MapTracker {
    public static final MapTracker INSTANCE = new MapTracker();

    public volatile String mapName = "";
    public volatile boolean active = false;
    public volatile LanguageProfile languageProfile;

    public static MapTracker getInstance() {
        return INSTANCE;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName == null ? "" : mapName;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void applyLanguageProfile(LanguageProfile profile) {
        this.languageProfile = profile;
    }
}
