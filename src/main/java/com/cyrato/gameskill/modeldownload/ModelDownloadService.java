/*
 * A started service that downloads, verifies and installs the app's speech and language models on
 * a background thread while it shows a foreground progress notification. START queues runDownload
 * on a single-thread executor unless a run is active; CANCEL and onDestroy set cancelRequested and
 * abort the in-flight HTTP call. runDownload checks device support, stages the bundled QNN runtime
 * and loads the catalog. It then downloads each missing or outdated model into a staging folder
 * via resolveFile, rechecks revisions against a fresh catalog, and hands the staged folders to
 * installPrepared. publishProgress shares each state three ways: the static currentProgress, a
 * package-scoped broadcast, and the notification.
 */
package com.cyrato.gameskill.modeldownload;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import androidx.core.app.NotificationCompat;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import unnamed.AppLog;
import unnamed.AppLogger;
import unnamed.BackendHost;
import unnamed.CatalogItem;
import unnamed.DeviceCapabilities;
import unnamed.Drawables;
import unnamed.ErrorLog;
import unnamed.ModelPaths;
import unnamed.ProgressListener;
import unnamed.ProgressReporter;
import unnamed.StringRes;

public final class ModelDownloadService extends Service {
    /**
     * Models are checked, downloaded and installed in this order. Every id must appear in the
     * catalog, or the run fails.
     */
    public static final String[] MODEL_IDS = new String[]{"zipformer", "whisper", "melotts", "qwen3"};

    /**
     * A progress snapshot. state is one of running, success, canceled or failure as published
     * here, message may be null, and percent is meant to be 0 to 100.
     */
    public static final class DownloadProgress {
        public final String state;
        public final String message;
        public final int percent;

        public DownloadProgress(final String state, final String message, final int percent) {
            this.state = state;
            this.message = message;
            this.percent = percent;
        }
    }

    /**
     * Thrown by throwIfCancelled to unwind runDownload; its own catch reports the run as canceled
     * rather than failure.
     */
    public static final class CancelledException extends Exception {
    }

    /**
     * Static and volatile, so any code in the process can read the latest snapshot from another
     * thread through getProgress. It starts as running with no message.
     */
    public static volatile DownloadProgress currentProgress = new DownloadProgress("running", null, 0);

    public static DownloadProgress getProgress() {
        return currentProgress;
    }

    /**
     * Redirects are followed, and a read or write stalled for 30 s fails the call. Every request
     * passes through the BackendHost interceptor.
     */
    public final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .followRedirects(true)
            .addInterceptor(new BackendHost())
            .build();
    /**
     * A single daemon worker serializes runs, and its thread does not keep the process alive.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        final Thread thread = new Thread(task, "gameskill-model-download");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set on the main thread in onStartCommand and cleared by the worker. It makes a second START
     * during a run a no-op.
     */
    public volatile boolean downloading;
    /**
     * Polled by throwIfCancelled before each file, after each buffer and before each install.
     */
    public volatile boolean cancelRequested;
    /**
     * The call resolveFile is executing, or null. It lets the main thread abort a blocking network
     * read.
     */
    public volatile Call activeCall;
    /**
     * Holds the failure from recovering interrupted installs in onCreate. Each run rethrows it
     * first, so it is reported through the normal failure path.
     */
    public IOException initFailure;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForegroundNotification posts to model_download.
        createNotificationChannel();
        try {
            ModelRecovery.recoverInterrupted(this);
        } catch (final IOException exception) {
            initFailure = exception;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent == null ? null : intent.getAction();
        // The flag is set before the call is cancelled. The worker then gets either an IOException
        // from the aborted call or a CancelledException, and both are reported as canceled because
        // cancelRequested is already true.
        if ("com.cyrato.gameskill.modeldownload.CANCEL".equals(action)) {
            cancelRequested = true;
            final Call call = activeCall;
            if (call != null) {
                call.cancel();
            }
            // stopSelf(startId) stops the service only if no newer start request has arrived.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Resetting cancelRequested keeps an earlier CANCEL from aborting this new run.
        if ("com.cyrato.gameskill.modeldownload.START".equals(action) && !downloading) {
            downloading = true;
            cancelRequested = false;
            startForegroundNotification(getString(StringRes.startingMessage), 0);
            executor.execute(this::runDownload);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        cancelRequested = true;
        final Call call = activeCall;
        if (call != null) {
            call.cancel();
        }
        // shutdownNow interrupts the worker, and throwIfCancelled also checks for interruption.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Ends early with success when the cloud pipeline is selected, when the catalog cannot be
     * fetched but stored models are present, or when nothing needs updating.
     */
    public final void runDownload() {
        // Maps model name to staging folder as each download completes. The finally deletes every
        // folder recorded here, including after a successful install.
        final Map<String, ModelRecovery.ModelDirectory> prepared = new LinkedHashMap<>();
        try {
            if (initFailure != null) {
                throw initFailure;
            }
            final DeviceSupport.SupportInfo support = DeviceSupport.detectSupport(this);
            if (support.status == DeviceSupport.SupportReason.CLOUD_PIPELINE) {
                publishProgress("success", getString(StringRes.cloudPipelineReady), 100);
                return;
            }
            if (!support.supported) {
                throw new IOException(getString(StringRes.unsupportedDevice, orDefaultMessage(support.socName)));
            }

            // The runtime bundled in the APK is staged before any network work, and an exception
            // here ends the run as failure.
            QnnRuntimes.verifyBaseRuntimeManifest(this, support);
            throwIfCancelled();

            publishProgress("running", getString(StringRes.preparing), 0);
            final CatalogStore catalog = new CatalogStore(this);
            final List models;
            try {
                models = ModelCatalog.loadCatalog(this);
            } catch (final IOException catalogException) {
                // A failed catalog fetch is tolerated when either hasAllModels or hasAllFiles is
                // true. The run then reports offline ready without checking revisions.
                if (!catalog.hasAllModels() && !catalog.hasAllFiles()) {
                    throw catalogException;
                }
                publishProgress("success", getString(StringRes.offlineReady), 100);
                return;
            }
            final Map spec = toLinkedMap(models);

            final List toDownload = new ArrayList<>();
            for (final String modelId : MODEL_IDS) {
                final CatalogItem item = (CatalogItem) spec.get(modelId);
                if (item == null) {
                    throw new IOException(getString(StringRes.missingModel, modelId));
                }
                // A model is queued when it is not installed or was installed at another revision.
                if (!catalog.isInstalled(modelId) || !catalog.isRevisionCurrent(modelId, item.revision)) {
                    toDownload.add(item);
                }
            }
            if (toDownload.isEmpty()) {
                publishProgress("success", getString(StringRes.allModelsReady), 100);
                return;
            }
            // The total byte count of the run drives the progress bar.
            long totalBytes = 0L;
            for (final Object model : toDownload) {
                final CatalogItem item = (CatalogItem) model;
                totalBytes += item.totalSize();
            }
            checkFreeSpace(toDownload);

            final ModelRecovery recovery = new ModelRecovery();
            long doneBytes = 0L;
            for (final Object model : toDownload) {
                final CatalogItem item = (CatalogItem) model;
                throwIfCancelled();
                final ModelRecovery.ModelDirectory directory = new ModelRecovery.ModelDirectory();
                // Each reporter gets doneBytes, the totalSize of earlier models, plus the run's
                // totalBytes. For example, with models of 100 MB and 300 MB, the second starts
                // with 100 MB of 400 MB.
                directory.directory = resolveFile(item, new ProgressReporter(this, doneBytes, totalBytes));
                // The folder is recorded right after its download, so the finally removes it even
                // if a later model or step fails.
                prepared.put(item.name, directory);
                doneBytes += item.totalSize();
            }

            throwIfCancelled();
            publishProgress("running", getString(StringRes.finalizing), 95);
            // The catalog is fetched again; a model whose revision changed meanwhile is not installed.
            final Map latest = toLinkedMap(ModelCatalog.loadCatalog(this));
            for (final Object model : toDownload) {
                final CatalogItem item = (CatalogItem) model;
                final CatalogItem current = (CatalogItem) latest.get(item.name);
                // One changed or removed model blocks installing all of them. The freshly
                // downloaded folders are then discarded by the finally.
                if (current == null || !item.revision.equals(current.revision)) {
                    throw new IOException(getString(StringRes.missingModel, item.name));
                }
            }
            // Installation runs inside the withCatalog callback, model by model, in MODEL_IDS
            // order.
            ModelCatalog.withCatalog(
                    this,
                    toDownload,
                    () -> installPrepared(toDownload, recovery, prepared)
            );
            publishProgress("success", getString(StringRes.readyMessage), 100);
        } catch (final CancelledException cancelled) {
            downloading = false;
            publishProgress("canceled", getString(StringRes.cancelledMessage), 0);
        } catch (final Throwable failure) {
            downloading = false;
            if (cancelRequested) {
                publishProgress("canceled", getString(StringRes.cancelledMessage), 0);
            } else {
                AppLogger.error("ModelDownloadService", "Model preparation failed", failure);
                publishProgress("failure", errorMessage(failure), 0);
            }
        } finally {
            // This also runs after success, so staging folders are deleted whatever the install
            // left in them. stopForeground(true) then removes the notification before the service
            // stops itself.
            for (final ModelRecovery.ModelDirectory directory : prepared.values()) {
                ModelRecovery.deleteRecursively(directory.directory);
            }
            downloading = false;
            stopForeground(true);
            stopSelf();
        }
    }

    public final void throwIfCancelled() throws CancelledException {
        // Checking for interruption lets shutdownNow from onDestroy stop the worker at the next
        // check.
        if (cancelRequested || Thread.currentThread().isInterrupted()) {
            throw new CancelledException();
        }
    }

    /** Model id to catalog item, in catalog order. */
    public static Map toLinkedMap(final List models) {
        // If a name occurs twice, the later item wins but keeps the first one's position, since
        // re-inserting a key does not change LinkedHashMap order.
        final LinkedHashMap map = new LinkedHashMap<>();
        for (final Object model : models) {
            final CatalogItem item = (CatalogItem) model;
            map.put(item.name, item);
        }
        return map;
    }

    /**
     * Downloads every file of the model into a fresh staging directory under the install root,
     * checking size and SHA-256, and returns that directory. The running call is kept in
     * activeCall so CANCEL can abort it.
     */
    public final File resolveFile(final CatalogItem model, final ProgressListener listener)
            throws IOException, CancelledException {
        // staging/<name> is wiped first, so nothing from an earlier attempt is reused and every
        // download restarts from byte zero.
        final File staging = new File(ModelPaths.getRoot(this), "staging/" + model.name);
        ModelRecovery.deleteRecursively(staging);
        if (!staging.mkdirs()) {
            throw new IOException("无法创建模型下载目录: " + staging.getAbsolutePath());
        }
        long done = 0L;
        // This 64 KiB buffer is reused for every file of the model.
        final byte[] buffer = new byte[64 * 1024];
        for (final CatalogItem.CatalogFile file : model.files) {
            throwIfCancelled();
            final File target = new File(staging, file.path);
            final File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("无法创建模型下载目录: " + parent.getAbsolutePath());
            }
            final MessageDigest digest;
            try {
                // A fresh digest is created per file, so each hash covers exactly one file.
                digest = MessageDigest.getInstance("SHA-256");
            } catch (final NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            final Call call = httpClient.newCall(new Request.Builder().url(file.url).get().build());
            // The call is published before execute so a CANCEL that arrives while connecting can
            // abort it. The finally clears it again.
            activeCall = call;
            long written = 0L;
            try (Response response = call.execute()) {
                final ResponseBody body = response.body();
                // Any non-2xx status, or a response with no body, fails the model with the HTTP
                // code in the message.
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("模型下载失败: HTTP " + response.code() + " " + file.path);
                }
                try (InputStream input = body.byteStream();
                     FileOutputStream output = new FileOutputStream(target)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // A cancel therefore takes effect within one buffer of data.
                        throwIfCancelled();
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        written += read;
                        // Reports cumulative bytes for this model: the finished files plus this
                        // file so far.
                        listener.onProgress(done + written);
                    }
                    // Forces the staged bytes to storage before the checks pass and the folder is
                    // installed.
                    output.getFD().sync();
                }
            } finally {
                activeCall = null;
            }
            // A catalog size of 0 or less skips the size check, and a null sha256 skips the hash
            // check.
            if (file.size > 0L && written != file.size) {
                throw new IOException("模型文件大小不符: " + file.path);
            }
            // The comparison is against lowercase hex from toHex using equals, so a catalog hash
            // must be lowercase hex to match.
            if (file.sha256 != null && !file.sha256.equals(toHex(digest.digest()))) {
                throw new IOException("模型文件校验失败: " + file.path);
            }
            // Advances by the catalog size when known, otherwise by the bytes written. The two are
            // equal whenever the size check ran.
            done += file.size > 0L ? file.size : written;
        }
        return staging;
    }

    /**
     * Emits two lowercase hex digits per byte. b & 0xff maps a negative byte such as -1 to 255,
     * which prints as ff.
     */
    public static String toHex(final byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Sums totalSize over the given models and measures the free space of the filesystem holding
     * getFilesDir.
     */
    public final void checkFreeSpace(final List models) {
        final StatFs stat = new StatFs(getFilesDir().getAbsolutePath());
        long required = 0L;
        for (final Object model : models) {
            final CatalogItem item = (CatalogItem) model;
            required += item.totalSize();
        }
        // At least 256 MiB must stay free after the download.
        if (stat.getAvailableBytes() - required >= 268435456L) {
            return;
        }
        // The message quotes the 256 MiB floor, which formatGigabytes renders as 0.25 GB, not the
        // actual shortfall.
        AppLog.fail(getString(StringRes.insufficientStorage, formatGigabytes(268435456L)));
    }

    /**
     * Installs models in list order from their staged folders. A cancel or an IOException goes to
     * ErrorLog.fail, and the method then returns, so later models are not installed.
     */
    public final void installPrepared(
            final List models,
            final ModelRecovery recovery,
            final Map<String, ModelRecovery.ModelDirectory> prepared
    ) {
        final CatalogStore catalog = new CatalogStore(this);
        for (final Object model : models) {
            final CatalogItem item = (CatalogItem) model;
            try {
                throwIfCancelled();
            } catch (final CancelledException cancelled) {
                ErrorLog.fail("模型下载已取消", cancelled);
                return;
            }
            // Every listed model has an entry here, because runDownload filled prepared from the
            // same list.
            final ModelRecovery.ModelDirectory directory = prepared.get(item.name);
            try {
                recovery.install(this, catalog, item.name, item.revision, item.files, directory.directory);
            } catch (final IOException e) {
                ErrorLog.fail(e.getMessage(), e);
                return;
            }
        }
    }

    public static String formatGigabytes(final long bytes) {
        // Uses binary units with two decimals; for example, 268435456 bytes gives 0.25 GB.
        return String.format(Locale.ROOT, "%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0);
    }

    public final void createNotificationChannel() {
        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationChannel channel = new NotificationChannel(
                "model_download",
                getString(StringRes.channelName),
                NotificationManager.IMPORTANCE_LOW
        );
        manager.createNotificationChannel(channel);
    }

    public final void startForegroundNotification(final String message, final int percent) {
        final android.app.Notification notification = buildProgressNotification(message, percent);
        // From API 29 the foreground service type is passed explicitly, and data sync is declared
        // here.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(
                    4102,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            );
        } else {
            startForeground(4102, notification);
        }
    }

    public final android.app.Notification buildProgressNotification(final String message, final int percent) {
        return new NotificationCompat.Builder(this, "model_download")
                .setSmallIcon(Drawables.notificationIcon)
                .setContentTitle(getString(StringRes.notificationTitle))
                .setContentText(message)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, Math.max(0, Math.min(100, percent)), false)
                .build();
    }

    public final void publishProgress(final String state, final String message, final int percent) {
        // The snapshot is replaced before the broadcast goes out, so a receiver calling
        // getProgress sees the same values.
        currentProgress = new DownloadProgress(state, message, percent);
        sendBroadcast(new Intent("com.cyrato.gameskill.modeldownload.PROGRESS")
                .setPackage(getPackageName())
                .putExtra("state", state)
                .putExtra("message", message)
                .putExtra("percent", percent));
        // Only running updates the notification. Terminal states leave it until stopForeground in
        // runDownload's finally removes it.
        if ("running".equals(state)) {
            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(4102, buildProgressNotification(message, percent));
        }
    }

    public final String orDefaultMessage(final String value) {
        // A null or blank value falls back to the defaultMessage string.
        return value == null || value.trim().isEmpty() ? getString(StringRes.defaultMessage) : value;
    }

    public final String errorMessage(final Throwable error) {
        // When shouldHideErrorDetails is true, every failure shows the generic text. Otherwise the
        // exception message is shown, falling back to the same text if it is null or blank.
        if (DeviceCapabilities.shouldHideErrorDetails(this)) {
            return getString(StringRes.unknownError);
        }
        final String message = error == null ? null : error.getMessage();
        return message == null || message.trim().isEmpty() ? getString(StringRes.unknownError) : message;
    }
}
