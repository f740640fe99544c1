package com.cyrato.gameskill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as a phone would: the Application from the manifest, then the
 * launcher activity and each screen it opens, printing which activity shows and its visible texts.
 * Run by `mvn -Pstart test` only; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSkillStart {

    @Test
    public void start() throws Exception {
        // The backend stand-in on a free localhost port, passing the cloud voice paths on to their stand-in;
        // the app's backend setting now points at it.
        backend.BackendServer.start().routeVoice(new backend.VoiceCloudServer());
        App app = (App) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = show(Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch));
        for (int screens = 0; screens < 5; screens++) {
            Intent next = null;
            for (int i = 0; i < 200 && next == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            activity = show(Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
        }
        System.out.println("Showing: " + activity.getClass().getName());
    }

    private static Activity show(ActivityController<? extends Activity> controller) {
        Activity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        return activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("   " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
