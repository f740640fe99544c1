/*
 * BaseOptions subtype tagged with Marker, built from AdapterConfig's default instance.
 */
package unnamed;

public final class ConfigAdapter extends BaseOptions implements Marker {
    public ConfigAdapter(PromptBuilder configDir) {
        super(AdapterConfig.defaultInstance());
    }
}
