/*
 * Final class with only a constructor that takes a ConfigSource2.
 */
package unnamed;

public final class ConfigSourceHolder {

    public ConfigSourceHolder(ConfigSource2 configSource) {
    }
}
