package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines of the chosen level and above to a file a day under the debug log folder. A file
 * that reaches the size limit (in KiB) is started again.
 */
public class FileLogger {

    private static final String LEVELS = "VDIWE";
    public static File directory;
    public static long maxBytes;
    public static boolean enabled;
    public static char minLevel = 'E';

    public static synchronized void init(File dir, int maxKib, boolean enable, char level) {
        directory = dir;
        maxBytes = maxKib * 1024L;
        enabled = enable;
        minLevel = level;
    }

    public static synchronized void write(char level, String tag, String text) {
        if (!enabled || directory == null || LEVELS.indexOf(level) < LEVELS.indexOf(minLevel)) {
            return;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return;
        }
        Date now = new Date();
        File file = new File(directory, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        boolean append = file.length() < maxBytes;
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + ' ' + level + '/'
                    + tag + ": " + text + '\n');
        } catch (IOException ignored) {
            // Logging never fails the caller.
        }
    }
}
