/*
 * Holds one shared instance and one field descriptor, named errorCode, that is built once at class
 * load by giving sa0's builder a zo4 tag set to number 1.
 */
package unnamed;

/**
 * 错误码编码器
 */
public final class ErrorCodeEncoder4 implements ad1 {

    public static final ErrorCodeEncoder4 INSTANCE = new ErrorCodeEncoder4();

    // ==================== 字段描述符 ====================

    public static final sa0 ERROR_CODE_FIELD;

    static {
        // errorCode 字段
        sa0.b builder = sa0.a("errorCode");
        zo4 tag = new zo4();
        tag.a(1);
        ERROR_CODE_FIELD = builder.b(tag.b()).a();
    }

    @Override
    public final void a(Object value, Object context) {
        u03.a(value);
        bd1 encoderContext = (bd1) context;
        throw null;
    }
}
