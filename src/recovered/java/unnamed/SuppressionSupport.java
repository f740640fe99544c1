/*
 * Attaches a suppressed exception by calling Throwable.addSuppressed directly when the SDK level
 * is at least 19, and otherwise defers to the parent helper. AndroidSdk reads the level once, when
 * that class is initialized.
 */
package unnamed;

public abstract class SuppressionSupport extends SuppressionHelper {
    private final boolean isAtLeast(int target) {
        Integer sdkInt = AndroidSdk.sdkInt;
        // An unknown level (null, for example off Android or when reflection fails) counts as new
        // enough, so the direct call is used.
        return sdkInt == null ? true : sdkInt >= target;
    }

    @Override
    public void addSuppressed(Throwable throwable, Throwable throwable1) {
        if (isAtLeast(19)) {
            throwable.addSuppressed(throwable1);

        } else {
            super.addSuppressed(throwable, throwable1);
        }
    }

    public static final class AndroidSdk {
        public static final AndroidSdk INSTANCE = new AndroidSdk();
        public static final Integer sdkInt;

        // Reads Build.VERSION.SDK_INT reflectively; null when unavailable or not positive
        static {
            Integer version;
            try {
                // Reading the field by reflection avoids a hard link to android.os.Build, so the
                // class still loads where Build is absent, and any failure becomes null.
                Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get((Object) null);
                version = obj instanceof Integer ? (Integer) obj : null;
            } catch (Throwable e) {
                version = null;
            }

            Integer result;
            if (version != null) {
                int ver = version;
                result = ver > 0 ? version : null;
            } else {
                result = null;
            }

            sdkInt = result;
        }
    }
}
