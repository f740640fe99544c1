package unnamed;

public abstract class AppLogger {

    public static void verbose(String tag, String msg) {
        // 空实现
    }

    public static void info(String tag, String msg) {
        // 空实现
    }

    public static void warning(String tag, String msg) {
        // 空实现
    }

    public static void warning(String tag, String msg, Throwable throwable) {
        // 空实现
    }

    public static void error(String tag, String msg) {
        LogPrinter.log('E', tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        LogPrinter.log('E', tag, msg, throwable);
    }
}
