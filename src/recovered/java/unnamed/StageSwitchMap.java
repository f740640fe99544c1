/*
 * Fills a table at class load, indexed by each listed ProtoAccessor.MethodToInvoke constant minus
 * one and sized to the count of enum values, with case numbers 1 to 7. Each store has its own try,
 * so a missing constant is skipped while the rest still fill in.
 */
package unnamed;

public abstract class StageSwitchMap {
   public static final int[] methodSwitch = new int[ProtoAccessor.MethodToInvoke.values().length];

   static {
      try {
         // Slots no statement assigns keep the default 0.
         methodSwitch[ProtoAccessor.MethodToInvoke.NEW_MUTABLE_INSTANCE - 1] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         methodSwitch[ProtoAccessor.MethodToInvoke.NEW_BUILDER - 1] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         methodSwitch[ProtoAccessor.MethodToInvoke.BUILD_MESSAGE_INFO - 1] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         methodSwitch[ProtoAccessor.MethodToInvoke.GET_DEFAULT_INSTANCE - 1] = 4;
      } catch (NoSuchFieldError e) {
      }

      try {
         methodSwitch[ProtoAccessor.MethodToInvoke.GET_PARSER - 1] = 5;
      } catch (NoSuchFieldError e) {
      }

      try {
         methodSwitch[ProtoAccessor.MethodToInvoke.GET_MEMOIZED_IS_INITIALIZED - 1] = 6;
      } catch (NoSuchFieldError e) {
      }

      try {
         methodSwitch[ProtoAccessor.MethodToInvoke.SET_MEMOIZED_IS_INITIALIZED - 1] = 7;
      } catch (NoSuchFieldError e) {
      }
   }
}
