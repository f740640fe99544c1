/*
 * Lite message with one repeated field, records, of PlayerRecord entries. dispatch answers
 * numbered requests from the base class with a byte 1, field metadata, a new instance, a new
 * builder or the shared default instance. The static block registers that default instance for
 * this class.
 */
package unnamed;

public final class ConfigMessage2 extends LiteMessageBase implements LiteMessageView {
    private static final ConfigMessage2 DEFAULT_INSTANCE = new ConfigMessage2();
    private ProtoList2 records;

    public static ConfigMessage2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dispatch(int methodId, Object arg0, Object arg1)
    {
        // The id is shifted down by one, so request 1 reaches case 0. Ids outside 1 to 6 return
        // null.
        switch (methodId - 1)
        {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                Object[] fieldInfo = {"", PlayerRecord.class};
                return LiteMessageBase.newMessageInfo(DEFAULT_INSTANCE, "", fieldInfo);
            case 3:
                return new ConfigMessage2();
            case 4:
                return new ProtoBuilderImpl(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public ConfigMessage2() {
        this.records = LiteMessageBase.emptyList();
    }

    static
    {
        LiteMessageBase.registerDefaultInstance(ConfigMessage2.class, DEFAULT_INSTANCE);
    }
}
