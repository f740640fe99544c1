/*
 * Runs as a WorkManager job that opens the memory database, purges old rows against a single
 * timestamp, logs how many were removed and reports success, or asks WorkManager to retry whenever
 * anything throws.
 */
package com.cyrato.gameskill.data.local.memory;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.AppLogger;
import unnamed.MemoryDatabase;

public final class MemoryCleanupWorker extends Worker {
    public MemoryCleanupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        long now = System.currentTimeMillis();
        try (MemoryDatabase database = MemoryDatabase.open3(getApplicationContext())) {
            // The current time is read once, before the database opens, so the whole purge
            // measures age from one fixed moment. The returned row count is only logged.
            int deleted = database.purgeOld(now, 300, 30);
            AppLogger.info("MemoryCleanupWorker", "Memory cleanup finished, deleted rows = " + deleted);
            return Result.success();
        } catch (Exception exception) {
            AppLogger.error("MemoryCleanupWorker", "Memory cleanup failed", exception);
            return Result.retry();
        }
    }
}
