/*
 * Exposes one shared ad1 implementation. Loading the class runs a static block that pairs the
 * field names options, latencyMs, frameCount and errorCode with the numbers 1 to 4 through sa0 and
 * i25 builders.
 */
package unnamed;

public final class StatsEventEncoder implements ad1 {
   /**
    * The class declares no fields, so this shared instance carries no per-caller state.
    */
   public static final StatsEventEncoder INSTANCE = new StatsEventEncoder();

   @Override
   public final void a(Object value, Object context) {
      u03.a(value);
      bd1 encoderContext = (bd1) context;
      throw null;
   }

   static {
      // Builds the field descriptors with their numeric tags; the results are not kept
      sa0.b optionsField = sa0.a("options");
      i25 optionsTag = new i25();
      optionsTag.a(1);
      optionsField.b(optionsTag.b()).a();
      sa0.b latencyField = sa0.a("latencyMs");
      i25 latencyTag = new i25();
      latencyTag.a(2);
      latencyField.b(latencyTag.b()).a();
      sa0.b frameCountField = sa0.a("frameCount");
      i25 frameCountTag = new i25();
      frameCountTag.a(3);
      frameCountField.b(frameCountTag.b()).a();
      sa0.b errorCodeField = sa0.a("errorCode");
      i25 errorCodeTag = new i25();
      errorCodeTag.a(4);
      errorCodeField.b(errorCodeTag.b()).a();
   }
}
