/*
 * Looks up the platform close guard through reflection so callers can open a guard with a tag and
 * later ask it to warn if it was never closed. The factory resolves all three methods once. If any
 * lookup fails, getMethod stays null, so open returns null and warnIfOpen then returns false.
 * Callers therefore run unchanged where the class is absent, and exceptions from the reflective
 * calls are swallowed the same way.
 */
package unnamed;

import java.lang.reflect.Method;

public final class CloseGuardReflector {
   public static final CloseGuardReflector.Factory FACTORY = new CloseGuardReflector.Factory();
   public final Method getMethod;
   public final Method openMethod;
   public final Method warnIfOpenMethod;

   public CloseGuardReflector(Method getMethod, Method openMethod, Method warnIfOpenMethod) {
      this.getMethod = getMethod;
      this.openMethod = openMethod;
      this.warnIfOpenMethod = warnIfOpenMethod;
   }

   /**
    * Returns the guard after calling open on it with the tag. Returns null when the lookups failed
    * or either reflective call throws, and warnIfOpen accepts that null.
    */
   public final Object open(String tag) {
      if (this.getMethod != null) {
         try {
            Object guard = this.getMethod.invoke(null, new Object[0]);
            Method open = this.openMethod;
            open.invoke(guard, new Object[]{tag});
            return guard;
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * True only when the warn call on a non-null guard completes without throwing.
    */
   public final boolean warnIfOpen(Object guard) {
      if (guard != null) {
         try {
            Method warnIfOpen = this.warnIfOpenMethod;
            warnIfOpen.invoke(guard, new Object[0]);
            return true;
         } catch (Exception e) {
            return false;
         }
      }
      return false;
   }

   public static final class Factory {
      public Factory() {
      }

      public final CloseGuardReflector create() {
         Method getMethod = null;
         Method openMethod;
         Method warnIfOpenMethod;
         try {
            Class<?> closeGuardClass = Class.forName("dalvik.system.CloseGuard");
            Method get = closeGuardClass.getMethod("get");
            openMethod = closeGuardClass.getMethod("open", String.class);
            warnIfOpenMethod = closeGuardClass.getMethod("warnIfOpen");
            // The get method is only kept once all three lookups succeeded.
            getMethod = get;
         } catch (Exception e) {
            // Both are cleared so a partial lookup leaves every handle null rather than a mix.
            warnIfOpenMethod = null;
            openMethod = null;
         }

         return new CloseGuardReflector(getMethod, openMethod, warnIfOpenMethod);
      }
   }
}
