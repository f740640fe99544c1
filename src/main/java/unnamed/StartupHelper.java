package unnamed;

import android.app.Activity;

/**
 * Work the home screen starts when it opens: preloads the on-device voice pipeline, so the first
 * push-to-talk does not wait for the models to load. RtcManager skips the preload when the RTC
 * flow is off or the cloud audio pipeline is in use.
 */
public abstract class StartupHelper {
    public static void prepare(Activity activity) {
        RtcManager.preloadVoice(activity.getApplicationContext());
    }
}
