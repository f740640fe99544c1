package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens screens and keeps the stack of the app's open screens, newest last.
 */
public class Navigator {

    public static final Navigator instance = new Navigator();
    public final List<Activity> activities = new ArrayList<>();

    public static Navigator getInstance() {
        return instance;
    }

    public synchronized void push(Activity activity) {
        activities.add(activity);
    }

    public synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    /** Starts the screen; from a context that is no activity it starts in a new task. */
    public void open(Context context, Class<? extends Activity> target) {
        Intent intent = new Intent(context, target);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void start(Context context, Class<? extends Activity> target) {
        open(context, target);
    }

    public void startActivity(Activity activity, Class<? extends Activity> target) {
        open(activity, target);
    }

    /** Starts the screen and closes the one that asked. */
    public void startAndFinish(Activity activity, Class<? extends Activity> target) {
        open(activity, target);
        activity.finish();
    }

    /** After a login: the target screen is opened and every open screen before it is closed. */
    public void navigateTo(Activity activity, Class<? extends Activity> target) {
        open(activity, target);
        List<Activity> open;
        synchronized (this) {
            open = new ArrayList<>(activities);
        }
        for (Activity each : open) {
            each.finish();
        }
        activity.finish();
    }

    /** Closes the newest open screen. */
    public void finishCurrent() {
        Activity current;
        synchronized (this) {
            current = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
        if (current != null) {
            current.finish();
        }
    }
}
