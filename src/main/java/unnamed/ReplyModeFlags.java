/*
 * Turns a key into task and premium flags and uses them to adjust an automatic mode number;
 * isAlias always mirrors isPremium.
 */
package unnamed;

public final class ReplyModeFlags {
    public final boolean isTask;
    public final boolean isAlias;
    public final boolean isPremium;
    public final int mode;
    public final String label;

    public ReplyModeFlags(boolean task, boolean premium) {
        this.isPremium = premium;
        this.isTask = task;
        this.isAlias = premium;
        // Premium takes precedence: both flags give mode 2, task alone gives 1, and neither gives
        // -1 with an empty label.
        this.mode = premium ? 2
                : (task ? 1 : -1);
        this.label = premium ? "星神" : (task ? "任务" : "");
    }

    public static ReplyModeFlags fromKey(String key) {
        if ("s17".equals(key)) {
            return new ReplyModeFlags(false, true);
        } else if ("s16".equals(key)) {
            return new ReplyModeFlags(true, false);
        }
        // Any other key, null included, yields neither flag.
        return new ReplyModeFlags(false, false);
    }

    /** Reconciles a mode with these flags. */
    public static int resolveMode(int autoMode, ReplyModeFlags flags) {
        // Example: with s16 flags, autoMode 2 becomes 1; with no flags, 1 or 2 becomes 0; values
        // other than 1 and 2 pass through.
        if (flags == null) return autoMode;
        if (!flags.isTask && !flags.isAlias
                && (autoMode == 1 || autoMode == 2)) {
            return 0;
        }
        if (flags.isPremium && autoMode == 1) {
            return 2;
        }
        if (!flags.isPremium && autoMode == 2) {
            return 1;
        }
        return autoMode;
    }
}
