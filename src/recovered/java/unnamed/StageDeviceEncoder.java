/*
 * Holds one shared instance plus two field descriptors built once at class load, stageId with tag
 * number 1 and device with tag number 2, each made by giving sa0's builder the output of a zo4 set
 * to that number.
 */
package unnamed;

/**
 * stageId 与 device 字段的编码器
 */
public final class StageDeviceEncoder implements ad1 {

    public static final StageDeviceEncoder INSTANCE = new StageDeviceEncoder();

    // ==================== 字段描述符 ====================

    public static final sa0 STAGE_ID_FIELD;

    public static final sa0 DEVICE_FIELD;

    static {
        // stageId 字段
        sa0.b stageIdBuilder = sa0.a("stageId");
        zo4 stageIdTag = new zo4();
        stageIdTag.a(1);
        STAGE_ID_FIELD = stageIdBuilder.b(stageIdTag.b()).a();

        // device 字段
        sa0.b deviceBuilder = sa0.a("device");
        zo4 deviceTag = new zo4();
        deviceTag.a(2);
        DEVICE_FIELD = deviceBuilder.b(deviceTag.b()).a();
    }

    @Override
    public final void a(Object value, Object context) {
        u03.a(value);
        bd1 encoderContext = (bd1) context;
        throw null;
    }
}
