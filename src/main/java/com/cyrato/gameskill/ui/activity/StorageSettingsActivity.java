/*
 * Shows the combined size of the internal and external cache directories and offers two confirmed
 * actions: clear the cache, or clear app data through MessageHistory. Each slow step runs on
 * AppExecutors.background and posts its result to AppExecutors.mainHandler. The clear buttons are
 * disabled before the background work and re-enabled in the main-thread callback. Those callbacks
 * do nothing once binding is null. Static helpers walk the file tree recursively to delete and to
 * measure.
 */
package com.cyrato.gameskill.ui.activity;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import unnamed.ActivityStorageSettingsBinding;
import unnamed.AppExecutors;
import unnamed.BaseActivity;
import unnamed.Layouts;
import unnamed.MessageHistory;
import unnamed.Strings;
import unnamed.ToastUtil;

public class StorageSettingsActivity extends BaseActivity<ActivityStorageSettingsBinding> {

    @Override
    public int getLayoutId() {
        return Layouts.activity_storage_settings;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        binding.backButton.setOnClickListener(this::onBackClick);
        binding.clearCacheButton.setOnClickListener(this::onClearCacheClick);
        binding.clearDataButton.setOnClickListener(this::onClearDataClick);
        // Measures the caches off the main thread as soon as the screen is built.
        refreshCacheSize();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onClearCacheClick(View view) {
        showClearCacheDialog();
    }

    private void onClearDataClick(View view) {
        showClearDataDialog();
    }

    public final void showClearCacheDialog() {
        // The cancel button has no listener, so it only dismisses the dialog; clear starts
        // clearCache.
        new AlertDialog.Builder(this)
                .setTitle(Strings.clear_cache)
                .setMessage(Strings.clear_cache_message)
                .setNegativeButton(Strings.cancel, null)
                .setPositiveButton(Strings.clear, (dialog, which) -> clearCache())
                .show();
    }

    public final void showClearDataDialog() {
        new AlertDialog.Builder(this)
                .setTitle(Strings.clear_app_data)
                .setMessage(Strings.clear_app_data_message)
                .setNegativeButton(Strings.cancel, null)
                .setPositiveButton(Strings.clear, (dialog, which) -> clearAppDataInBackground())
                .show();
    }

    public final void clearCache() {
        setButtonsEnabled(false);
        AppExecutors.background.execute(this::clearCacheAndReport);
    }

    public final void clearCacheAndReport() {
        // Both directories are cleared, then remeasured. Example: one locked file left behind
        // makes ok false, so the toast reports a partial clear and the shown size is that file's
        // size.
        boolean s1 = clearDirectory(getCacheDir());
        boolean s2 = clearDirectory(getExternalCacheDir());
        long remain = calculateSize(getCacheDir()) + calculateSize(getExternalCacheDir());
        final boolean ok = s1 && s2;
        AppExecutors.mainHandler.post(() -> onCacheCleared(remain, ok));
    }

    public final void onCacheCleared(long remainBytes, boolean ok) {
        if (binding == null) {
            return;
        }
        binding.cacheSizeText.setText(Formatter.formatFileSize(this, remainBytes));
        setButtonsEnabled(true);
        ToastUtil.show(getString(ok ? Strings.cache_cleared : Strings.cache_clear_partial));
    }

    public final void clearAppDataInBackground() {
        setButtonsEnabled(false);
        AppExecutors.background.execute(this::clearAppDataAndReport);
    }

    public final void clearAppDataAndReport() {
        // The boolean from MessageHistory.reload alone decides which toast is shown.
        boolean cleared = MessageHistory.reload();
        AppExecutors.mainHandler.post(() -> onAppDataCleared(cleared));
    }

    public final void onAppDataCleared(boolean cleared) {
        if (binding == null) {
            return;
        }
        setButtonsEnabled(true);
        ToastUtil.show(getString(cleared ? Strings.app_data_cleared : Strings.app_data_clear_failed));
    }

    public final void refreshCacheSize() {
        AppExecutors.background.execute(() -> {
            long size = calculateSize(getCacheDir()) + calculateSize(getExternalCacheDir());
            AppExecutors.mainHandler.post(() -> updateCacheSizeText(size));
        });
    }

    public final void updateCacheSizeText(long size) {
        if (binding != null) {
            binding.cacheSizeText.setText(Formatter.formatFileSize(this, size));
        }
    }

    /**
     * Has no binding check, so it is called only while the views exist.
     */
    public final void setButtonsEnabled(boolean enabled) {
        binding.clearCacheButton.setEnabled(enabled);
        binding.clearDataButton.setEnabled(enabled);
    }

    /**
     * A missing or null directory counts as success, a path that is a plain file fails, and an
     * unlistable directory counts as success. Only the contents are deleted; the directory itself
     * stays.
     */
    public static boolean clearDirectory(File directory) {
        if (directory == null || !directory.exists()) {
            return true;
        }
        if (!directory.isDirectory()) {
            return false;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return true;
        }
        boolean success = true;
        for (File file : files) {
            // The &= keeps the loop going after a failure, so every entry is still attempted.
            success &= deleteRecursively(file);
        }
        return success;
    }

    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean success = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    success &= deleteRecursively(child);
                }
            }
        }
        // Children go first because a non-empty directory cannot be deleted; delete() runs before
        // the && so it is tried even when a child failed.
        return file.delete() && success;
    }

    public static long calculateSize(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            // Clamps the file length so a negative value never lowers the total.
            return Math.max(0L, file.length());
        }
        long size = 0L;
        File[] children = file.listFiles();
        // A directory whose listing fails adds 0 bytes.
        if (children == null) {
            return 0L;
        }
        for (File child : children) {
            size += calculateSize(child);
        }
        return size;
    }
}
