/*
 * A message type with one shared default instance, which the static block registers with its base
 * class. The dispatch method p answers by method number. Depending on the number it returns a new
 * instance, a new PanelSettingsBuilder, the default instance, a field table built from
 * DEFAULT_INSTANCE and an object array naming ChannelSettings and TimeRange, or the cached
 * initialized flag; any other number records whether input was null.
 */
package unnamed;

public final class PanelSettings extends jg4 implements uh4 {

    private static final PanelSettings DEFAULT_INSTANCE;
    private int zbd;
    private int zbe;
    private long zbi;
    private Object zbf;
    private float zbm;
    private float zbn;
    private float zbo;
    private byte memoizedIsInitialized;
    private FieldList zbh;
    private boolean zbg;
    private ExtensionList zbk;
    private boolean zbj;
    private float zbl;

    /**
     * Starts with the initialized flag at 2, both list fields from jg4 factories, zbj true and zbl
     * 0.15.
     */
    public PanelSettings() {
        this.zbe = 0;
        this.memoizedIsInitialized = 2;
        zbh = jg4.D();
        zbj = true;
        zbk = jg4.z();
        zbl = 0.15F;
    }

    @Override
    public final Object p(int method, Object input, Object extra) {
        // The switch is keyed on method - 1. Method 4 builds an instance, 5 a builder, 6 returns
        // the default and 3 the field table, and 1 returns the flag. Any other number sets the
        // flag to 0 for null input and to 1 otherwise, then returns null.
        switch (method - 1) {
            case 3: {
                return new PanelSettings();
            }
            case 4: {
                return new PanelSettingsBuilder(null);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            case 2: {
                Object[] objects = new Object[]{"", "", "", ChannelSettings.class, "", "", TimeRange.class, "", "", "", "", "", "", ""};
                return jg4.d(DEFAULT_INSTANCE, "", objects);
            }
            case 0: {
                return this.memoizedIsInitialized;
            }
            default: {
                this.memoizedIsInitialized = input == null ? (byte) 0 : (byte) 1;
                return null;
            }
        }
    }

    static {
        PanelSettings defaultInstance = new PanelSettings();
        DEFAULT_INSTANCE = defaultInstance;
        jg4.g(PanelSettings.class, defaultInstance);
    }

    public static PanelSettings getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
