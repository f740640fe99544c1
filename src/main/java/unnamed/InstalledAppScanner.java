package unnamed;

import android.content.pm.PackageManager;

import com.cyrato.gameskill.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Which of the supported games ({@link ActiveWindowRegistry}) are installed on the device. The game
 * packages must be listed under &lt;queries&gt; in the manifest to be visible from Android 11 on.
 */
public final class InstalledAppScanner {
    public static final InstalledAppScanner instance = new InstalledAppScanner();

    public static InstalledAppScanner getInstance() {
        return instance;
    }

    /** The registered games whose package is installed. */
    public List<ModelSession> listSessions() {
        List<ModelSession> installed = new ArrayList<>();
        for (ModelSession session : ActiveWindowRegistry.getInstance().sessions.values()) {
            if (isInstalled(session.getPackageName())) {
                installed.add(session);
            }
        }
        return installed;
    }

    public boolean isInstalled(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            App.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
