/*
 * Starts its BaseOptions state from TimeRange's default instance.
 */
package unnamed;

public final class ConfigTask2 extends BaseOptions implements BaseOptionsOrBuilder {

    public ConfigTask2(ConfigTask2Access access) {
        super(TimeRange.getDefaultInstance());
    }
}
