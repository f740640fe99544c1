/*
 * Holds five settings that the constructor reads through ConfigReader's static readers. The
 * getters expose them, and each final field is assigned exactly once.
 */
package unnamed;

public final class ParsedConfig {
    public final Boolean enabled;
    public final Long timeMillis;

    public final Boolean pinned;
    public final ClientSettings source;
    public final Boolean visible;

    public ParsedConfig(ConfigReader reader, ConfigOptions options) {
        this.timeMillis = ConfigReader.readTimeMillis(reader);
        this.source = ConfigReader.readSource(reader);
        this.enabled = ConfigReader.readEnabled(reader);
        this.visible = ConfigReader.readVisible(reader);
        this.pinned = ConfigReader.readPinned(reader);
    }

    public final ClientSettings getSource() {
        return this.source;
    }

    public final Boolean getVisible() {
        return this.visible;
    }

    public final Boolean getPinned() {
        return this.pinned;
    }

    public final Boolean getEnabled() {
        return this.enabled;
    }

    public final Long getTimeMillis() {
        return this.timeMillis;
    }

}
