/*
 * Message type holding one field. Its default instance is registered through jg4.g when the class
 * loads, so getDefaultInstance and p share it.
 */
package unnamed;

public final class EquipmentSettingsMessage extends jg4 implements uh4 {
    private static final EquipmentSettingsMessage DEFAULT_INSTANCE = new EquipmentSettingsMessage();
    private qg4 zbd = jg4.D();

    static {
        jg4.g(EquipmentSettingsMessage.class, DEFAULT_INSTANCE);
    }

    public static EquipmentSettingsMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object p(int method, Object arg0, Object arg1) {
        // p subtracts one from the code. 1 returns byte 1, 3 returns jg4.d over the default
        // instance with EquipmentSettingsEntry among its arguments, 4 a new message, 5 a builder
        // and 6 the default instance, while 2 or any other code gives null.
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
                    return new EquipmentSettingsMessageBuilder(null);
                }
                return new EquipmentSettingsMessage();
            }
            Object[] args = {"", EquipmentSettingsEntry.class};
            return jg4.d(DEFAULT_INSTANCE, "", args);
        }
        return (byte) 1;
    }
}
