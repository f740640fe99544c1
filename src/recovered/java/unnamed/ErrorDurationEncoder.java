/*
 * Declares two field keys, errorCode and durationMs, each built once in the static block from its
 * name and a zo4 given the number 1 or 2 respectively.
 */
package unnamed;

public final class ErrorDurationEncoder implements ad1 {
    /**
     * Single shared instance; the class keeps no per-call state.
     */
    public static final ErrorDurationEncoder INSTANCE = new ErrorDurationEncoder();
    public static final sa0 ERROR_CODE_KEY;
    public static final sa0 DURATION_KEY;

    static {
        sa0.b errorCodeBuilder = sa0.a("errorCode");
        zo4 errorCodeTag = new zo4();
        errorCodeTag.a(1);
        ERROR_CODE_KEY = errorCodeBuilder.b(errorCodeTag.b()).a();
        sa0.b durationBuilder = sa0.a("durationMs");
        zo4 durationTag = new zo4();
        durationTag.a(2);
        DURATION_KEY = durationBuilder.b(durationTag.b()).a();
    }

   @Override
   public final void a(Object obj, Object ctx) {
      u03.a(obj);
      bd1 context = (bd1)ctx;
      throw null;
   }
}
