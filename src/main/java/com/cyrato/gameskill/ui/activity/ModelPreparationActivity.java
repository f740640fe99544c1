/*
 * Gates model-dependent features behind a readiness check and shows download progress while the
 * model is prepared. The static launchers call ModelReadiness first: when the model is ready they
 * return false, on an unsupported device they show a toast, and otherwise they start this activity
 * for result with request code 101, packing the caller's options into extras. The activity starts
 * ModelDownloadService, receives its progress broadcasts and mirrors them in the UI. On "success"
 * it echoes the original extras back as RESULT_OK. The caller must pass its onActivityResult to
 * handleActivityResult, which then enters voice mode or launches recognition without preparation.
 */
package com.cyrato.gameskill.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyrato.gameskill.modeldownload.ModelDownloadService;
import com.cyrato.gameskill.modeldownload.ModelReadiness;

import unnamed.DeviceCapabilities;
import unnamed.ResIds;
import unnamed.LayoutResourceIds;
import unnamed.RecognitionLauncher;
import unnamed.RtcManager;
import unnamed.StringRes;
import unnamed.ToastUtil;

public final class ModelPreparationActivity extends AppCompatActivity {
    /**
     * Extra keys are shared by the launch intent and the result intent; finishWithResult copies
     * each one across so handleActivityResult sees the caller's original options.
     */
    private static final String EXTRA_HOME_VOICE = "home_voice";
    private static final String EXTRA_PREVIEW = "preview";
    private static final String EXTRA_OVERLAY = "overlay";
    private static final String EXTRA_GAME_PACKAGE = "game_package";
    private static final String EXTRA_MODE_ID = "mode_id";
    private static final String EXTRA_SUPPORT_PANEL = "support_panel";
    private static final String EXTRA_PROMOTE_RTC = "promote_rtc";
    private static final String EXTRA_WELCOME = "welcome";
    public ProgressBar progressBar;
    public TextView statusText;
    public TextView percentText;
    public Button retryButton;
    /**
     * Lets onDestroy unregister the receiver only after registerProgressReceiver has run.
     */
    public boolean receiverRegistered;
    /**
     * Makes finishWithResult set the result and finish once, even if several "success" broadcasts
     * arrive before the activity is gone.
     */
    public boolean resultSent;

    /**
     * A missing percent reads as 0 and a missing state or message as null; updateProgress then
     * keeps the old status text and changes nothing beyond the bar.
     */
    public final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String state = intent.getStringExtra("state");
            String message = intent.getStringExtra("message");
            int percent = intent.getIntExtra("percent", 0);
            updateProgress(state, message, percent);
        }
    };

    /**
     * Returns true for request code 101 whatever the outcome, so the caller treats it as consumed.
     * Any other code returns false. A cancel or null data launches nothing.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode,
                                               int resultCode, Intent data) {
        if (requestCode != 101) {
            return false;
        }
        if (resultCode == RESULT_OK && data != null) {
            // The voice path takes effect only when the caller is MainActivity, but it still
            // consumes the result for any other caller.
            if (data.getBooleanExtra(EXTRA_HOME_VOICE, false)) {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).enterVoiceModeIfAlive();
                }
                return true;
            }
            // These defaults match the ones in finishWithResult: overlay and support panel default
            // to true, and the rest to false or null.
            boolean launched = RecognitionLauncher.launchProjectionSkipPrep(activity,
                    data.getBooleanExtra(EXTRA_PREVIEW, false),
                    data.getBooleanExtra(EXTRA_OVERLAY, true),
                    data.getStringExtra(EXTRA_GAME_PACKAGE),
                    data.getStringExtra(EXTRA_MODE_ID),
                    data.getBooleanExtra(EXTRA_SUPPORT_PANEL, true),
                    data.getBooleanExtra(EXTRA_PROMOTE_RTC, false));
            // The welcome text is queued only when the projection actually launched.
            if (launched) {
                RtcManager.setPendingText(data.getStringExtra(EXTRA_WELCOME));
            }
        }
        return true;
    }

    /**
     * Returns false only when the model is READY, so the caller continues with its own flow. True
     * means the call was handled here, either by a toast or by starting preparation.
     */
    public static boolean launchHomeVoice(Activity activity) {
        ModelReadiness.ReadinessResult readiness = ModelReadiness.checkReadiness(activity);
        if (readiness.state == ModelReadiness.ReadinessState.READY) {
            return false;
        }
        if (readiness.state == ModelReadiness.ReadinessState.UNSUPPORTED_DEVICE) {
            // An empty or missing SoC name falls back to the generic "not supported" title for the
            // toast argument.
            String reason = readiness.support.socName;
            if (reason == null || reason.isEmpty()) {
                reason = activity.getString(StringRes.model_compatibility_not_supported_title);
            }
            ToastUtil.show(activity.getString(StringRes.model_compatibility_unsupported_toast, reason));
            return true;
        }
        activity.startActivityForResult(new Intent(activity, ModelPreparationActivity.class)
                .putExtra(EXTRA_HOME_VOICE, true), 101);
        return true;
    }

    /**
     * Applies the same readiness gate as launchHomeVoice, but stores every recognition option in
     * extras so the launch can be replayed after the download.
     */
    public static boolean launchWithOptions(Activity activity, boolean isPreview,
                                            boolean showOverlay,
                                            String gamePackage, String modeType,
                                            boolean supportPanel,
                                            boolean promoteRtc, String welcomeText) {
        ModelReadiness.ReadinessResult readiness = ModelReadiness.checkReadiness(activity);
        if (readiness.state == ModelReadiness.ReadinessState.READY) {
            return false;
        }
        if (readiness.state == ModelReadiness.ReadinessState.UNSUPPORTED_DEVICE) {
            String reason = readiness.support.socName;
            if (reason == null || reason.isEmpty()) {
                reason = activity.getString(StringRes.model_compatibility_not_supported_title);
            }
            ToastUtil.show(activity.getString(StringRes.model_compatibility_unsupported_toast, reason));
            return true;
        }
        activity.startActivityForResult(new Intent(activity, ModelPreparationActivity.class)
                .putExtra(EXTRA_PREVIEW, isPreview)
                .putExtra(EXTRA_OVERLAY, showOverlay)
                .putExtra(EXTRA_GAME_PACKAGE, gamePackage)
                .putExtra(EXTRA_MODE_ID, modeType)
                .putExtra(EXTRA_SUPPORT_PANEL, supportPanel)
                .putExtra(EXTRA_PROMOTE_RTC, promoteRtc)
                .putExtra(EXTRA_WELCOME, welcomeText), 101);
        return true;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(DeviceCapabilities.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResourceIds.activity_model_preparation);
        progressBar = (ProgressBar) findViewById(ResIds.progressBar);
        statusText = (TextView) findViewById(ResIds.statusText);
        percentText = (TextView) findViewById(ResIds.percentText);
        retryButton = (Button) findViewById(ResIds.retryButton);
        Button cancelButton = (Button) findViewById(ResIds.cancelButton);
        retryButton.setOnClickListener(v -> onRetryClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        // Registration comes before the download starts, so broadcasts sent as soon as the service
        // begins still reach updateProgress.
        registerProgressReceiver();
        // Only a fresh launch stops the RTC pipeline and resets the UI to 0%.
        if (savedInstanceState == null) {
            RtcManager.stopPipeline();
            startDownload();
        } else {
            // On recreation the UI is restored from the service's current snapshot instead of
            // being reset, and START is sent again.
            ModelDownloadService.DownloadProgress progress = ModelDownloadService.getProgress();
            updateProgress(progress.state, progress.message, progress.percent);
            ContextCompat.startForegroundService(this, new Intent(this, ModelDownloadService.class)
                    .setAction("com.cyrato.gameskill.modeldownload.START"));
        }
    }

    @Override
    public void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(progressReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    public final void onRetryClick(View view) {
        startDownload();
    }

    public final void onCancelClick(View view) {
        // Finishes without setResult, so the caller gets RESULT_CANCELED and handleActivityResult
        // launches nothing.
        startService(new android.content.Intent(this, ModelDownloadService.class)
                .setAction("com.cyrato.gameskill.modeldownload.CANCEL"));
        finish();
    }

    public final void registerProgressReceiver() {
        // 4 == Context.RECEIVER_NOT_EXPORTED
        registerReceiver(progressReceiver,
                new IntentFilter("com.cyrato.gameskill.modeldownload.PROGRESS"),
                4);
        receiverRegistered = true;
    }

    /**
     * Also used by the retry button: it hides retry, resets the bar and text to 0%, and sends
     * START to the service again.
     */
    private void startDownload() {
        retryButton.setVisibility(View.GONE);
        progressBar.setProgress(0);
        statusText.setText(StringRes.preparing_model);
        percentText.setText("0%");
        ContextCompat.startForegroundService(this, new Intent(this, ModelDownloadService.class)
                .setAction("com.cyrato.gameskill.modeldownload.START"));
    }

    /**
     * Percent is clamped to 0..100, so 130 shows 100% and -5 shows 0%. "failure" reveals retry,
     * "success" returns the result, and "canceled" finishes without one. Any other state only
     * updates the bar.
     */
    public final void updateProgress(String state, String message, int percent) {
        if (message != null && !message.trim().isEmpty()) {
            statusText.setText(message);
        }
        progressBar.setProgress(Math.max(0, Math.min(100, percent)));
        percentText.setText(Math.max(0, Math.min(100, percent)) + "%");
        if ("failure".equals(state)) {
            retryButton.setVisibility(View.VISIBLE);
        } else if ("success".equals(state)) {
            finishWithResult();
        } else if ("canceled".equals(state)) {
            finish();
        }
    }

    public final void finishWithResult() {
        if (resultSent) {
            return;
        }
        resultSent = true;
        // Reads the launching intent, so the result carries exactly what launchHomeVoice or
        // launchWithOptions put in it.
        android.content.Intent data = getIntent();
        setResult(RESULT_OK, new android.content.Intent()
                .putExtra(EXTRA_HOME_VOICE, data.getBooleanExtra(EXTRA_HOME_VOICE, false))
                .putExtra(EXTRA_PREVIEW, data.getBooleanExtra(EXTRA_PREVIEW, false))
                .putExtra(EXTRA_OVERLAY, data.getBooleanExtra(EXTRA_OVERLAY, true))
                .putExtra(EXTRA_GAME_PACKAGE, data.getStringExtra(EXTRA_GAME_PACKAGE))
                .putExtra(EXTRA_MODE_ID, data.getStringExtra(EXTRA_MODE_ID))
                .putExtra(EXTRA_SUPPORT_PANEL,
                        data.getBooleanExtra(EXTRA_SUPPORT_PANEL, true))
                .putExtra(EXTRA_PROMOTE_RTC, data.getBooleanExtra(EXTRA_PROMOTE_RTC, false))
                .putExtra(EXTRA_WELCOME, data.getStringExtra(EXTRA_WELCOME)));
        finish();
    }
}
