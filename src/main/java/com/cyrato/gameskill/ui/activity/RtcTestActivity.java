/*
 * Drives a test screen for the real-time voice pipeline. A background thread preloads the pipeline
 * through LocalRtcManager, and three buttons then start or stop live voice, submit typed text that
 * skips speech recognition, or speak custom text in a Chinese or English version. Worker threads
 * and manager callbacks report back only through appendLog and postStatus, which buffer text or
 * post to mainHandler so views are touched only on the main thread. The log buffer is shared
 * across threads under its own lock and capped at 6000 characters. initView routes the manager's
 * and DebugLog's output into this page, and onDestroy shuts the pipeline down and detaches both
 * sinks.
 */
package com.cyrato.gameskill.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.rtczipformer.LocalRtcManager;

import unnamed.BaseActivity;
import unnamed.DebugLog;
import unnamed.DialogLayoutBinding;
import unnamed.FeatureSwitches;
import unnamed.AudioRouting;
import unnamed.DeviceCapabilities;
import unnamed.LayoutResourceIds;
import unnamed.PermissionUtils;
import unnamed.ToastUtil;
import unnamed.TtsSpeechTextRewriter;

/**
 * RTC 测试页。
 * 仅承担用户入口说明与状态回显，核心链路编排下沉到 LocalRtcManager。
 */
public class RtcTestActivity extends BaseActivity {

    /**
     * Main-looper handler; the preload thread, broadcast thread and manager callbacks run off the
     * main thread, so every view update is posted through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Accumulated log text, also used as the lock for every read and write because appendLog is
     * called from several threads.
     */
    private final StringBuilder logBuilder = new StringBuilder();
    /**
     * Built once in the constructor, so the same reference is handed to
     * LocalRtcManager.setLogSink.
     */
    private final LocalRtcManager.LogSink logListener;
    /**
     * Last version chosen in the custom TTS dialog, used to preselect its radio button next time;
     * it starts false, so the first dialog defaults to Chinese.
     */
    private boolean englishVersion;
    /**
     * Application context set in initView and passed to manager and rewrite calls made from worker
     * threads; it is null before initView runs.
     */
    private Context appContext;
    private boolean debugForceCloudAudio;
    private String pendingText;

    public RtcTestActivity() {
        logListener = this::appendLog;
    }

    @Override
    public int getLayoutId() {
        return LayoutResourceIds.activity_rtc_test;
    }

    private void initViews() {
    }

    /**
     * Log sinks are registered before the preload thread starts, so manager output produced during
     * preloading already lands in this page's log.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        initViews();
        appContext = getApplicationContext();
        LocalRtcManager.setLogSink(logListener);
        // 把 LLM→TTS 全链路调试日志（例如 Gemini 改写后的播报文本）
        // 也镜像到本页 Log 区，供用户排查语音实际播报内容。
        DebugLog.setSink(this::appendLog);
        ((DialogLayoutBinding) binding).titleView.setMovementMethod(new ScrollingMovementMethod());
        ((DialogLayoutBinding) binding).cancelButton.setOnClickListener(this::onToggleRtcClick);
        ((DialogLayoutBinding) binding).neutralButton.setOnClickListener(this::onTextInputClick);
        ((DialogLayoutBinding) binding).confirmButton.setOnClickListener(this::onCustomTtsClick);
        ((DialogLayoutBinding) binding).messageView.setText("当前测试页使用运行时 RTC 链路：" + getPipelineArrowLabel());
        // Clears any earlier buffer content before the first line is written.
        resetLog("RTC 页面已打开");
        if (debugForceCloudAudio) {
            appendLog("Debug 覆盖已启用：强制云端音频链路（仅当前 Debug 进程）。");
        }
        appendLog("当前链路：" + getPipelinePlusLabel());
        postStatus("当前测试页使用运行时 RTC 链路：\n" + getPipelineArrowLabel()
                + "\n\n1. 第一按钮：启动 / 停止整条实时语音链路\n2. 第二按钮：输入文本，跳过 ASR 并测试记忆、意图、LLM、TTS\n3. 第三按钮：输入任意文字，选择中文版/英文版进行独立 TTS 播报");
        // The label comes from the manager's running state rather than a local flag, so it
        // reflects a chain that is already running.
        refreshToggleButtonAsync();
        startPreloadThread();
    }

    private void onToggleRtcClick(View view) {
        toggleRtcChain();
    }

    private void onTextInputClick(View view) {
        showTextTestDialog();
    }

    private void onCustomTtsClick(View view) {
        showCustomTtsDialog();
    }

    /**
     * Posts a "preparing" status, then runs the blocking preload on a named thread so the main
     * thread is not held while models load.
     */
    private void startPreloadThread() {
        String label = getPipelinePlusLabel();
        appendLog("正在准备 RTC 链路：" + label);
        postStatus("RTC 页面已打开。\n\n正在准备 " + label + "，请稍候...");
        new Thread(this::preloadRtcPipeline, "rtc-page-preload").start();
    }

    /**
     * Catches Throwable, so errors as well as exceptions become a log line and a status message
     * instead of ending the thread silently.
     */
    private void preloadRtcPipeline() {
        try {
            LocalRtcManager.preloadRtcBlocking(appContext);
            appendLog("RTC 链路已就绪：" + getPipelinePlusLabel());
            postStatus("RTC 页面已打开。\n\nRTC 链路已就绪，可启动语音链路或测试自定义文字播报。\n"
                    + getPipelineArrowLabel());
            clearPendingText();
        } catch (Throwable error) {
            appendLog("RTC 模型预加载异常：" + getErrorMessage(error));
            postStatus("RTC 模型预加载异常：\n" + getErrorMessage(error));
        }
    }

    /**
     * Checks run in a fixed order. Without record permission it requests it and returns, and
     * onRecordPermissionResult re-enters here on grant. The feature switch gates only starting, so
     * a running chain can still be stopped after the switch was turned off.
     */
    private void toggleRtcChain() {
        if (!PermissionUtils.hasRecordAudioPermission(this)) {
            postToast("请先授予录音权限");
            PermissionUtils.requestRecordAudioPermission(this,
                    ((isGranted, isDoNoAskAgain) -> onRecordPermissionResult(isGranted, isDoNoAskAgain)));
            return;
        }
        // 已启动时允许停止；未启动时必须同时满足“我的页开关 + 整链路权限”。
        if (!LocalRtcManager.isRunning() && !FeatureSwitches.isRtcEnabled(this)) {
            postStatus("RTC 流程已关闭。\n\n请先到我的页面开启 RTC 流程。");
            appendLog("RTC 流程已关闭，启动请求已拦截。");
            postToast("RTC 流程已关闭");
            return;
        }

        if (LocalRtcManager.isRunning()) {
            LocalRtcManager.stopLocalRtc();
            postStatus("语音链路已停止。");
            appendLog("已停止：" + getPipelinePlusLabel());
            postToast("语音链路已停止");
        } else {
            LocalRtcManager.startLocalRtc(appContext);
            postStatus("语音链路已启动。\n\n请对着手机说话，当前链路为：\n" + getPipelineArrowLabel());
            appendLog("已启动：" + getPipelinePlusLabel());
            postToast("语音链路已启动");
        }
        // Posted rather than called directly so the label update also runs after any other queued
        // main-thread work.
        refreshToggleButtonAsync();
    }

    /**
     * On grant, toggleRtcChain runs again and repeats every check; the do-not-ask-again flag is
     * not used.
     */
    private void onRecordPermissionResult(boolean isGranted, boolean isDoNoAskAgain) {
        ToastUtil.show(isGranted ? "已授予录音权限" : "语音链路需要麦克风权限");
        if (isGranted) {
            toggleRtcChain();
        }
    }

    /**
     * Touches a view, so it must run on the main thread; callers go through
     * refreshToggleButtonAsync.
     */
    private void refreshToggleButton() {
        ((DialogLayoutBinding) binding).cancelButton.setText(LocalRtcManager.isRunning()
                ? "停止语音链路"
                : "启动语音链路");
    }

    private void refreshToggleButtonAsync() {
        mainHandler.post(this::refreshToggleButton);
    }

    private void clearPendingText() {
        pendingText = null;
    }

    /**
     * The send listener is attached after show(), because getButton only returns the button once
     * the dialog is shown. Replacing the builder's listener keeps the dialog open when validation
     * fails.
     */
    private void showTextTestDialog() {
        EditText inputView = new EditText(this);
        inputView.setHint("输入要模拟说出的内容；将跳过 ASR，继续 RTC 后续链路");
        inputView.setMinLines(3);
        inputView.setGravity(Gravity.TOP | Gravity.START);
        // Converts 20dp to pixels with truncation; at density 2.75 this gives 55 px.
        int padding = (int) (getResources().getDisplayMetrics().density * 20);
        inputView.setPadding(padding, 0, padding, 0);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("RTC 文本输入测试")
                .setView(inputView)
                .setPositiveButton("发送", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                onTextTestConfirmed(inputView, dialog, v));
    }

    /**
     * The dialog stays open on empty text, a disabled switch, or a busy chain, and is dismissed
     * only when submitTextTurn accepts the turn. The log records just the input length.
     */
    private void onTextTestConfirmed(EditText inputView, AlertDialog dialog, View view) {
        String userText = inputView.getText() == null ? "" : inputView.getText().toString().trim();
        if (TextUtils.isEmpty(userText)) {
            postToast("请输入测试文本");
            return;
        }
        if (!FeatureSwitches.isRtcEnabled(this)) {
            postStatus("RTC 流程已关闭。\n\n请先到我的页面开启 RTC 流程。");
            appendLog("文本 RTC 测试被拦截：RTC 流程已关闭。");
            postToast("RTC 流程已关闭");
            return;
        }
        boolean accepted = LocalRtcManager.submitTextTurn(appContext, userText, new TextTestCallback(this));
        if (!accepted) {
            postStatus("当前 RTC 链路忙，请先停止实时语音或等待播报完成。");
            appendLog("文本 RTC 测试被拦截：已有语音或文本任务在运行。");
            postToast("RTC 链路忙");
            return;
        }
        dialog.dismiss();
        appendLog("RTC 文本测试已提交，跳过 ASR，输入长度=" + userText.length());
    }

    /**
     * Blocks the calling thread until the rewriter returns, so it is called only from the
     * broadcast worker thread; the result is the speech text of the returned object.
     */
    private String rewriteWithGemini(String sourceText) {
        return TtsSpeechTextRewriter.rewriteNumbersInChinese(
                appContext,
                sourceText,
                20000L,
                256).getSpeechText();
    }

    /**
     * Runs on the rtc-custom-tts thread. startedAtMs is taken before any rewrite, so the timings
     * reported by TtsProgressCallback include rewrite time. An empty rewrite result is thrown so
     * it reaches the same catch path as other failures.
     */
    private void runCustomBroadcast(String toneLabel, String routeLabel, String sourceText,
                                    boolean useGemini, boolean englishVersion) {
        DebugLog.logBanner("自定义文字播报 [" + toneLabel + "，" + routeLabel + "]");
        DebugLog.log("用户选择播报版本=" + toneLabel);
        DebugLog.log("用户输入原文=\"" + sourceText + "\" (len=" + sourceText.length() + ")");
        long startedAtMs = SystemClock.elapsedRealtime();
        try {
            String finalText = sourceText;
            if (useGemini) {
                postStatus("Gemini 正在改写中文版播报文本...\n\n原文：".concat(sourceText));
                appendLog("中文版 Gemini 播报文本改写开始");
                DebugLog.log("中文版 Gemini 改写开始，原文=\"" + sourceText + "\"");
                finalText = rewriteWithGemini(sourceText);
                if (TextUtils.isEmpty(finalText)) {
                    throw new IllegalStateException("Gemini 未返回可播报文本");
                }
                appendLog("中文版 Gemini 播报文本改写完成：" + finalText);
                DebugLog.log("中文版 Gemini 改写后文本=\"" + finalText + "\" (len=" + finalText.length() + ")");
                postStatus("Gemini 改写完成，准备通过 Cartesia 播报。\n\n原文：" + sourceText
                        + "\n\n播报文本：" + finalText + "\n\n播报版本：" + toneLabel);
            } else {
                appendLog("自定义文字播报：" + toneLabel + "，跳过 Gemini 改写，直接送入 Cartesia TTS");
                DebugLog.log("跳过 Gemini 改写，直接播报文本=\"" + sourceText + "\" (len=" + sourceText.length() + ")");
                postStatus("准备直接播报自定义文字。\n\n播报文本：" + sourceText + "\n\n播报版本：" + toneLabel
                        + "\n\n说明：英文版 RTC 测试页本次不经过 Gemini 数字/小数改写。");
            }
            LocalRtcManager.TtsPlaybackCallback callback = new TtsProgressCallback(this, startedAtMs);
            // The englishVersion parameter shadows the field here; the value passed is the one
            // captured when the thread was started.
            LocalRtcManager.speakEnglishOrChinese(appContext, finalText, englishVersion, callback);
        } catch (Throwable error) {
            DebugLog.log("自定义播报异常: " + getErrorMessage(error));
            appendLog("自定义播报异常：" + getErrorMessage(error));
            postStatus("自定义播报异常：\n" + getErrorMessage(error));
            postToast("播报失败");
        }
    }

    /**
     * A missing record permission is only logged, because this path plays audio and does not
     * record. The dialog layout is built in code.
     */
    private void showCustomTtsDialog() {
        if (!PermissionUtils.hasRecordAudioPermission(this)) {
            appendLog("提示：当前未授予录音权限，TTS 播报通常不受影响。");
        }
        // Converts dp to pixels; at density 3.0 the padding is 60 px and the input's top margin is
        // 24 px.
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density);
        int inputTopMargin = (int) (density * 8);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(padding, 0, padding, 0);

        TextView labelView = new TextView(this);
        labelView.setText("播报版本");
        container.addView(labelView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton chineseButton = new RadioButton(this);
        RadioButton englishButton = new RadioButton(this);
        // Generated ids let the confirm handler tell which button is checked by comparing against
        // englishButtonId.
        int chineseButtonId = View.generateViewId();
        int englishButtonId = View.generateViewId();
        chineseButton.setId(chineseButtonId);
        englishButton.setId(englishButtonId);
        chineseButton.setText("中文版");
        englishButton.setText("英文版");
        radioGroup.addView(chineseButton);
        radioGroup.addView(englishButton);
        radioGroup.check(englishVersion ? englishButtonId : chineseButtonId);
        container.addView(radioGroup, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        EditText inputView = new EditText(this);
        inputView.setHint("输入要播报的文字，可包含标点，例如：太棒了！你赢了。我们继续。");
        inputView.setMinLines(3);
        inputView.setGravity(Gravity.TOP | Gravity.START);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        inputParams.topMargin = inputTopMargin;
        container.addView(inputView, inputParams);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("自定义文字播报")
                .setView(container)
                .setPositiveButton("播报", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
        // Attached after show() for the same reason as in showTextTestDialog, so an empty input
        // keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                onCustomTextConfirmed(inputView, dialog, radioGroup, englishButtonId, v));
    }

    /**
     * The dialog is dismissed before startCustomTts runs its switch and busy checks, so a blocked
     * broadcast is reported through status and toast rather than in the dialog. The chosen version
     * is saved only when the text is not empty.
     */
    private void onCustomTextConfirmed(EditText inputView, AlertDialog dialog,
                                       RadioGroup radioGroup, int englishButtonId, View view) {
        String userText = inputView.getText() == null ? "" : inputView.getText().toString().trim();
        if (TextUtils.isEmpty(userText)) {
            postToast("请输入要播报的文字");
            return;
        }
        dialog.dismiss();
        englishVersion = radioGroup.getCheckedRadioButtonId() == englishButtonId;
        startCustomTts(userText, englishVersion);
    }

    /**
     * Trims again because it also accepts null. The English version skips the rewrite step. After
     * the LLM+TTS switch and busy checks pass, it posts a status and hands the work to a new
     * thread.
     */
    private void startCustomTts(String userText, boolean englishVersion) {
        String safeText = userText == null ? "" : userText.trim();
        if (TextUtils.isEmpty(safeText)) {
            postToast("请输入要播报的文字");
            return;
        }
        String toneLabel = englishVersion ? "英文版" : "中文版";
        boolean useGemini = !englishVersion;
        String routeLabel = useGemini
                ? "Gemini 播报文本改写 -> Cartesia TTS"
                : "输入文本 -> Cartesia TTS（跳过 Gemini 改写）";
        if (!FeatureSwitches.isLlmTtsEnabled(this)) {
            postStatus("LLM + TTS 流程已关闭。\n\n请先到我的页面开启 LLM + TTS 流程。");
            appendLog("自定义播报被拦截：LLM + TTS 流程已关闭。");
            postToast("LLM + TTS 流程已关闭");
            return;
        }
        // Rejects the broadcast while any voice interaction, live or typed, holds the pipeline.
        if (LocalRtcManager.isVoiceInteractionActive()) {
            postStatus("当前语音链路忙，请先停止语音链路或等待其它播报结束。");
            appendLog("自定义播报被拦截：voice interaction active。");
            postToast("语音链路忙");
            return;
        }
        postStatus("自定义文字播报中...\n"
                + "调用方式：" + routeLabel
                + "\n\n播报版本：" + toneLabel
                + "\n文字：" + safeText
                + "\n\n请留意下方 Log 区的全过程诊断。");
        new Thread(() -> runCustomBroadcast(toneLabel, routeLabel, safeText, useGemini, englishVersion),
                "rtc-custom-tts").start();
    }

    /**
     * Ignores null or empty messages, joins entries with newlines, and then trims from the front
     * to keep the last 6000 characters. For example, a length of 6040 deletes the first 40
     * characters, and the cut can fall inside a line. Each call posts one view refresh.
     */
    private void appendLog(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        synchronized (logBuilder) {
            if (logBuilder.length() > 0) {
                logBuilder.append('\n');
            }
            logBuilder.append(message.trim());
            if (logBuilder.length() > 6000) {
                logBuilder.delete(0, logBuilder.length() - 6000);
            }
        }
        mainHandler.post(this::refreshLogView);
    }

    /**
     * Posted refreshes can arrive after the page closes, so it returns when binding is null or the
     * activity is finishing or destroyed. It copies the text under the lock and sets the view
     * outside it.
     */
    private void refreshLogView() {
        if (binding == null || isFinishing() || isDestroyed()) {
            return;
        }
        String logText;
        synchronized (logBuilder) {
            logText = logBuilder.toString();
        }
        ((DialogLayoutBinding) binding).titleView.setText(logText);
    }

    private void resetLog(String firstMessage) {
        synchronized (logBuilder) {
            logBuilder.setLength(0);
        }
        appendLog(firstMessage);
    }

    /**
     * Package-private so the callback classes can report status; safe to call from any thread
     * because it only posts.
     */
    void postStatus(String message) {
        mainHandler.post(() -> setStatusText(message));
    }

    private void postToast(String message) {
        mainHandler.post(() -> showToast(message));
    }

    /**
     * Uses the same guard as refreshLogView against posts that arrive after the page closes.
     */
    private void setStatusText(String message) {
        if (binding == null || isFinishing() || isDestroyed()) {
            return;
        }
        ((DialogLayoutBinding) binding).footerView.setText(message);
    }

    private void showToast(String message) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        ToastUtil.show(message);
    }

    private String getAsrName() {
        return DeviceCapabilities.isWhisperAsrSelected(this) ? "Whisper Base ASR" : "Zipformer ASR";
    }

    private static String getLlmName() {
        return FeatureSwitches.isGeminiEnabled() ? "Gemini LLM" : "豆包 LLM";
    }

    /**
     * The cloud-routing check selects the stage names; the selected ASR and LLM names are filled
     * in only for the non-cloud form.
     */
    private String getPipelineArrowLabel() {
        if (AudioRouting.isCloudPipeline(this)) {
            return "Deepgram ASR -> " + getLlmName() + " -> Cartesia TTS";
        }
        return getAsrName() + " -> " + getLlmName() + " -> Melo TTS";
    }

    /**
     * Same choice as getPipelineArrowLabel, joined with "+" for log lines.
     */
    private String getPipelinePlusLabel() {
        if (AudioRouting.isCloudPipeline(this)) {
            return "Deepgram ASR + " + getLlmName() + " + Cartesia TTS";
        }
        return getAsrName() + " + " + getLlmName() + " + Melo TTS";
    }

    /**
     * Falls back to "unknown error" for a null error or a null or empty message; package-private
     * so TextTestCallback can use it.
     */
    String getErrorMessage(Throwable error) {
        return error == null || TextUtils.isEmpty(error.getMessage()) ? "unknown error" : error.getMessage();
    }

    /**
     * Shuts the pipeline down first and then clears both sinks, so later manager or DebugLog
     * output is no longer routed to this destroyed page.
     */
    @Override
    public void onDestroy() {
        LocalRtcManager.shutdownLocalRtc();
        LocalRtcManager.setLogSink(null);
        DebugLog.setSink(null);
        super.onDestroy();
    }

    /**
     * Uses elapsedRealtime, so startedAtMs must come from the same clock, as it does in
     * runCustomBroadcast.
     */
    static long elapsedMillisSince(long startedAtMs) {
        return SystemClock.elapsedRealtime() - startedAtMs;
    }
}
