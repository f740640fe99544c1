/*
 * Sets up the app process by process. attachBaseContext wraps the base context through
 * DeviceCapabilities. onCreate stores the static instance and sets up cloud config, API keys,
 * feature switches and the QNN lock file in every process. A process whose name ends in
 * ":melo_tts" then only turns off debug logging, starts the network client and stops. The main
 * process also sets up file logging and message history, binds history to the saved user, and adds
 * a logout redirect. It then schedules two WorkManager jobs, resolves model paths and registers
 * four game package profiles.
 */
package com.cyrato.gameskill;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.cyrato.gameskill.data.local.memory.MemoryCleanupWorker;
import com.cyrato.gameskill.data.local.memory.MemorySyncWorker;
import com.cyrato.gameskill.data.model.vo.LoginData;
import com.cyrato.gameskill.ui.activity.LoginActivity;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.ApiClient;
import unnamed.ApiKeyProvider;
import unnamed.CloudConfigManager;
import unnamed.DebugLog;
import unnamed.DeltaPanelsView;
import unnamed.DeltaPlugin;
import unnamed.DeviceCapabilities;
import unnamed.FeatureSwitches;
import unnamed.FileLogger;
import unnamed.MessageHistory;
import unnamed.ModelPathResolver;
import unnamed.ModelSession;
import unnamed.Navigator;
import unnamed.QnnSerialCoordinator;
import unnamed.RtcManager;
import unnamed.TftPanelView;
import unnamed.TftPlugin;
import unnamed.UserStore;
import unnamed.ActiveWindowRegistry;

/**
 * 应用入口
 * <ul>
 *   <li>{@link #attachBaseContext(Context)} —— 包装基础 Context</li>
 *   <li>{@link #onCreate()} ——
 *       按序完成：CloudConfig → ApiKeyProvider → FeatureFlags → QNN 锁
 *       → 日志 → 用户 → 网络 → 内存调度 → 模型路径 → 游戏配置注册</li>
 * </ul>
 */
public class App extends Application {

    /** 全局 Application 实例 */
    @SuppressLint("StaticFieldLeak")
    public static App instance;

    /**
     * 获取 Application 实例
     *
     * @return 全局唯一的 {@link App} 实例
     */
    public static App getInstance() {
        // Returns null until onCreate has run, because the field is assigned there and not in a
        // constructor or in attachBaseContext.
        return instance;
    }

    // ═══════════════════════════════════════════════════════════════
    //  attachBaseContext — 包装 Context
    // ═══════════════════════════════════════════════════════════════

    /**
     * 使用 {@link DeviceCapabilities} 包装基础 Context
     */
    @Override
    public void attachBaseContext(Context base) {
        // The wrapped context becomes this Application's base, so every later getSystemService,
        // resource or file-directory call made through the app goes through the DeviceCapabilities
        // wrapper.
        super.attachBaseContext(DeviceCapabilities.wrapContext(base));
    }

    // ═══════════════════════════════════════════════════════════════
    //  onCreate — 按序执行的初始化序列
    // ═══════════════════════════════════════════════════════════════

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned right after super.onCreate and before any initializer, so code those
        // initializers run can already reach getInstance.
        instance = this;

        // ── 1. 云配置管理器
        CloudConfigManager.init(this);

        // ── 2. API Key 调度中心、功能开关
        ApiKeyProvider.init(this);
        // Everything up to the lock file runs in every process, including the TTS one, because it
        // comes before the process check.
        FeatureSwitches.init(this);

        // ── 3. QNN 全局锁文件
        QnnSerialCoordinator.setLockFile(new File(getFilesDir(), "qnn_global.lock"));

        // ── 4. MeloTTS 进程只做最少的初始化
        if (isMeloTtsProcess()) {
            // In the melo_tts process the return below skips the file logger, message history,
            // user binding, the logout callback, both scheduled jobs, model path resolution and
            // game profile registration.
            DebugLog.setEnabled(false);
            ApiClient.init(false);
            return;
        }

        // Placed after the process check, so only the main process creates the file logger under
        // the debug_log directory.
        FileLogger.init(getDebugLogDir(), 500, true, 'E');
        MessageHistory.init(this);

        // The stored login is read once at start-up, and CloudConfigManager receives it even when
        // it is null.
        LoginData user = UserStore.getInstance().getLoginData();
        CloudConfigManager.setUser(user);
        // The null checks come before the numeric comparison so a missing id is never unboxed. A
        // null user, a null id or an id of 0 or less leaves message history unbound. For example,
        // id 42 binds the account string "42".
        if (user != null && user.getUserId() != null && user.getUserId() > 0) {
            MessageHistory.bindAccount(String.valueOf(user.getUserId()));
        }
        // Debug logging ends up turned off in both branches, the TTS process and the main process.
        DebugLog.setEnabled(false);


        // The lambda holds this Application. It is added once per main-process start, and each
        // logout notification runs redirectToLogin.
        UserStore.getInstance().addLogoutCallback(() -> {
            redirectToLogin();
        });

        // ── 6. 网络层
        ApiClient.init(false);

        // ── 6b. 内存调度任务（定期清理 + 同步）
        scheduleMemoryCleanup();
        // Both jobs use unique work names, so calling these on every cold start does not pile up
        // duplicate periodic jobs.
        scheduleMemorySync();

        // ── 7. 模型路径路由
        ModelPathResolver.resolve(this);

        // ── 8. 注册游戏配置
        registerGameProfiles();

    }

    // ═══════════════════════════════════════════════════════════════
    //  子任务
    // ═══════════════════════════════════════════════════════════════

    /**
     * 将游戏配置注册到 {@link ActiveWindowRegistry}，按包名对应插件与面板
     */
    public final void registerGameProfiles() {
        // The registry receives four sessions keyed by package name. The two TFT packages share
        // TftPlugin with TftPanelView, and the two Delta packages share DeltaPlugin with
        // DeltaPanelsView.
        ActiveWindowRegistry registry = ActiveWindowRegistry.getInstance();
        registry.register(ModelSession.builder()
                .setPackageName("com.tencent.jkchess")
                .setTitle("金铲铲之战")
                .setPluginClass(TftPlugin.class)
                .setPanelClass(TftPanelView.class)
                .build());
        registry.register(ModelSession.builder()
                .setPackageName("com.riotgames.league.teamfighttactics")
                .setTitle("Teamfight Tactics")
                .setPluginClass(TftPlugin.class)
                .setPanelClass(TftPanelView.class)
                .build());
        registry.register(ModelSession.builder()
                .setPackageName("com.tencent.tmgp.dfm")
                .setTitle("三角洲之战")
                .setPluginClass(DeltaPlugin.class)
                .setPanelClass(DeltaPanelsView.class)
                .build());
        registry.register(ModelSession.builder()
                .setPackageName("com.proxima.dfm")
                .setTitle("Delta Force")
                .setPluginClass(DeltaPlugin.class)
                .setPanelClass(DeltaPanelsView.class)
                .build());
    }

    /**
     * 判断当前进程是否为 MeloTTS 独立进程
     *
     * <p>MeloTTS 进程跳过日志、用户、任务调度等初始化。
     *
     * @return true 表示当前是 MeloTTS 进程
     */
    public final boolean isMeloTtsProcess() {
        // For example, "com.app:melo_tts" returns true and "com.app" returns false. A null name,
        // meaning the lookup failed, also returns false, so such a process gets the full
        // main-process setup.
        String processName = getCurrentProcessName();
        return processName != null
                && processName.endsWith(":melo_tts");
    }

    /**
     * 登出时触发的跳转回调，在 onCreate 中通过 UserStore.addLogoutCallback 注册
     */
    public final void redirectToLogin() {
        // The RTC pipeline is stopped before the login screen opens. Navigator receives the
        // Application, not an Activity, as the context to open from.
        RtcManager.stopPipeline();
        Navigator.getInstance().open(this, com.cyrato.gameskill.ui.activity.LoginActivity.class);
    }

    /**
     * 获取调试日志目录
     *
     * @return 外部文件目录下的 {@code debug_log}，外部目录不可用时使用内部目录
     */
    public final File getDebugLogDir() {
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files directory is used then. Either way the debug_log subdirectory is only named here,
        // not created.
        File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();
        return new File(dir, "debug_log");
    }

    /**
     * 获取当前进程名
     *
     * <p>API 28+ 使用系统方法 {@link Application#getProcessName()}，
     * 低于 28 通过 {@link ActivityManager} 遍历兜底。
     *
     * @return 当前进程名（如 {@code "com.app"、"com.app:melo_tts"}），失败返回 null
     */
    public final String getCurrentProcessName() {
        // From API 28 the static Application.getProcessName gives the name directly, with no
        // service lookup.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }

        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }

        // Before API 28 the name is found by matching this process's pid against the running app
        // processes.
        int pid = Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager.getRunningAppProcesses();
        // A null list or a missing ActivityManager returns null rather than throwing, and callers
        // treat that as an unknown name.
        if (processes == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info != null && info.pid == pid) {
                return info.processName;
            }
        }

        // No entry with a matching pid also yields null.
        return null;
    }

    /**
     * 调度内存清理：每 12 小时执行一次，要求电量不低
     */
    public final void scheduleMemoryCleanup() {
        // NOT_REQUIRED lets cleanup run offline. The only gate is that the battery is not low.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .setRequiresBatteryNotLow(true)
                .build();

        PeriodicWorkRequest cleanupWork = new PeriodicWorkRequest.Builder(
                MemoryCleanupWorker.class, 12, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();

        // KEEP means that if periodic work with this name is already enqueued, the new request is
        // dropped. Changing the interval or constraints here has no effect until the existing work
        // is cancelled.
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork(
                "memory_cleanup_periodic",
                ExistingPeriodicWorkPolicy.KEEP,
                cleanupWork);
    }

    /**
     * 调度内存同步：每 15 分钟执行一次，使用 UPDATE 策略
     * <p>
     * 同时在冷启动时立即触发一次同步。
     */
    public final void scheduleMemorySync() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // 15 minutes is the shortest periodic interval WorkManager allows. Cleanup has no network
        // requirement, but this sync waits for a connected network.
        PeriodicWorkRequest syncWork = new PeriodicWorkRequest.Builder(
                MemorySyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();

        // UPDATE replaces the spec of an already enqueued job with this name in place, so edits to
        // the interval or constraints apply on the next start. The one-off enqueueSync that
        // follows tagged "app_start" runs besides the periodic job, so the first sync does not
        // wait for a period.
        WorkManager.getInstance(getApplicationContext()).enqueueUniquePeriodicWork(
                "memory_sync_periodic",
                ExistingPeriodicWorkPolicy.UPDATE,
                syncWork);

        // 冷启动立即执行一次
        MemorySyncWorker.enqueueSync(getApplicationContext(), "app_start");
    }
}
