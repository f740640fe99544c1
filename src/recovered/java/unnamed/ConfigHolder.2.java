package unnamed;

public final class ConfigHolder {

    public ConfigHolder(ConfigSource2 configSource) {
    }
}
