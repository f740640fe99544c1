/*
 * Answers whether reflective access to a member is allowed, using one AccessChecker chosen when
 * the nested class initializes. Where RuntimeVersion.supportsCanAccess holds, it calls
 * AccessibleObject.canAccess reflectively. Otherwise, or when that method cannot be found, every
 * check returns true.
 */
package unnamed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.List;

public abstract class AccessCheckUtil
{
    public abstract static class AccessChecker
    {
        public abstract boolean canAccess(AccessibleObject ao, Object base);

        /**
         * Built once during class initialization and shared by every canAccess call.
         */
        public static final AccessChecker CHECKER = initializeAccessChecker();

        private static AccessChecker initializeAccessChecker()
        {
            if (RuntimeVersion.supportsCanAccess())
            {
                AccessChecker checkPermissionsChecker = null;
                try
                {
                    Class<?> aClass = AccessibleObject.class;
                    final Method canAccessMethod;
                    Class<?>[] params = new Class[1];
                    params[0] = Object.class;
                    // Looked up by reflection, so initialization still completes where
                    // canAccess(Object) is absent; NoSuchMethodException is caught below.
                    canAccessMethod = aClass.getDeclaredMethod("canAccess", params);

                    checkPermissionsChecker = new AccessChecker()
                    {
                        @Override
                        public boolean canAccess(AccessibleObject ao, Object base)
                        {
                            try
                            {
                                // The Boolean result is unboxed; base is the object the member
                                // would be accessed on.
                                return (Boolean) canAccessMethod.invoke(ao, base);
                            }
                            catch (Exception inner)
                            {
                                // Any invocation failure is handed to ExceptionHelper.throwRuntime
                                // along with its cause.
                                ExceptionHelper.throwRuntime("Failed invoking canAccess", inner);
                                return false;
                            }
                        }
                    };
                }
                catch (NoSuchMethodException ex)
                {
                    /* drop through */
                }
                // A lookup that failed leaves the checker null, and the fallback allows
                // everything.
                return checkPermissionsChecker == null ? new AccessChecker()
                {
                    @Override
                    public boolean canAccess(AccessibleObject ao, Object base)
                    {
                        return true;
                    }
                } : checkPermissionsChecker;
            }

            return new AccessChecker()
            {
                @Override
                public boolean canAccess(AccessibleObject ao, Object base)
                {
                    return true;
                }
            };
        }
    }

    public static boolean canAccess(AccessibleObject ao, Object base)
    {
        return AccessChecker.CHECKER.canAccess(ao, base);
    }

    /**
     * Returns AccessDecision.ALLOW when policies is empty.
     */
    public static AccessDecision checkPolicy(List policies, Class context)
    {
        for (Object policy : policies)
        {
            ValueCheck.check(policy);
            throw null;
        }

        return AccessDecision.ALLOW;
    }
}
