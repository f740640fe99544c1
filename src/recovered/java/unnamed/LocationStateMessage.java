/*
 * Message type with an int and two string fields that default to empty. Its default instance is
 * registered through jg4.g when the class loads.
 */
package unnamed;

public final class LocationStateMessage extends jg4 implements uh4 {
    private static final LocationStateMessage DEFAULT_INSTANCE = new LocationStateMessage();
    private int zbd;
    private String zbe = "";
    private String zbf = "";

    static {
        jg4.g(LocationStateMessage.class, DEFAULT_INSTANCE);
    }

    public static LocationStateMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object p(int method, Object arg0, Object arg1) {
        // The code dispatch matches EquipmentSettingsMessage. 1 returns byte 1, 3 returns jg4.d
        // over the default instance, 4 a new message, 5 a LocationStateMessageBuilder and 6 the
        // default, while other codes give null.
        int switchIndex = method - 1;
        if (switchIndex != 0) {
            if (switchIndex != 2) {
                if (switchIndex != 3) {
                    if (switchIndex != 4) {
                        if (switchIndex != 5) {
                            return null;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new LocationStateMessageBuilder(null);
                }
                return new LocationStateMessage();
            }
            Object[] args = {"", "", ""};
            return jg4.d(DEFAULT_INSTANCE, "", args);
        }
        return (byte) 1;
    }
}
