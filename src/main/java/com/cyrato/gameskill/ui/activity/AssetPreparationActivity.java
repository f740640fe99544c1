/*
 * Runs startup preparation on one background daemon thread, then opens the login screen or the
 * main screen depending on login state. On a supported device the preparation verifies the base
 * runtime manifest and prefetches the model catalog. Any exception during preparation is only
 * logged, and navigation goes ahead anyway. The volatile navigating flag stops the next screen
 * from opening twice and decides whether back presses are honoured. Destroying the activity shuts
 * the executor down.
 */
package com.cyrato.gameskill.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrato.gameskill.modeldownload.DeviceSupport;
import com.cyrato.gameskill.modeldownload.ModelCatalog;
import com.cyrato.gameskill.modeldownload.QnnRuntimes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityAssetPreparationBinding;
import unnamed.AppLogger;
import unnamed.Navigator;
import unnamed.UserStore;

public class AssetPreparationActivity extends AppCompatActivity {
    /**
     * Bound to the main looper so the worker thread can hand navigation back to the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the preparation steps one after another, away from the main thread; the
     * daemon flag keeps it from holding the process alive.
     */
    public final ExecutorService prepareExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "gameskill-asset-prepare");
        thread.setDaemon(true);
        return thread;
    });

    public ActivityAssetPreparationBinding binding;
    public volatile boolean navigating;

    private static final String TAG = "AssetPreparation";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAssetPreparationBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The status view stays hidden; this screen shows no progress text while it prepares.
        binding.statusView.setVisibility(View.GONE);
        startPreparation();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running preparation and discards any queued task.
        prepareExecutor.shutdownNow();
        binding = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed until navigation has started, so the user cannot leave while
        // preparation is still running.
        if (!navigating) {
            return;
        }
        super.onBackPressed();
    }

    public final void startPreparation() {
        prepareExecutor.execute(this::refreshModelCatalog);
    }

    /**
     * Checks device support and refreshes the model catalog in the background, then continues
     * to the next screen on the main thread. A failed refresh is only logged.
     */
    public final void refreshModelCatalog() {
        try {
            DeviceSupport.SupportInfo supportInfo = DeviceSupport.detectSupport(this);
            // Unsupported devices skip both the runtime check and the catalog prefetch, but still
            // go on to the next screen.
            if (supportInfo.supported) {
                QnnRuntimes.verifyBaseRuntimeManifest(this, supportInfo);
                ModelCatalog.prefetchCatalog(this);
            }
        } catch (Exception e) {
            AppLogger.warning(TAG, "Startup model catalog refresh failed: " + e.getMessage());
        }
        // Posted after the try block, so navigation happens whether the refresh succeeded, failed
        // or was skipped.
        mainHandler.post(this::openNextScreen);
    }

    public final void openNextScreen() {
        if (navigating) {
            return;
        }
        navigating = true;
        if (!UserStore.getInstance().isLoggedIn()) {
            Navigator.getInstance().startActivity(this, LoginActivity.class);
        } else {
            Navigator.getInstance().startActivity(this, MainActivity.class);
        }
    }
}
