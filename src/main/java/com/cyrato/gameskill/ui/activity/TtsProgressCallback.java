/*
 * Logs timing for one custom broadcast. Each stage callback writes a line to DebugLog, which the
 * test page mirrors into its log area, and the playback-done callback also posts a completion
 * status. startedAtMs is the elapsedRealtime value taken before any rewrite, so the
 * submit-relative and end-to-end figures include rewrite time.
 */
package com.cyrato.gameskill.ui.activity;

import com.example.rtczipformer.LocalRtcManager;

import unnamed.DebugLog;

final class TtsProgressCallback implements LocalRtcManager.TtsPlaybackCallback {

    private final RtcTestActivity activity;

    private final long startedAtMs;

    TtsProgressCallback(RtcTestActivity activity, long startedAtMs) {
        this.activity = activity;
        this.startedAtMs = startedAtMs;
    }

    @Override
    public void onStarted() {
        // Time from the submit timestamp to synthesis start; for example, a start at 1000 ms and a
        // call at 1850 ms logs 850 ms.
        long sinceSubmit = RtcTestActivity.elapsedMillisSince(startedAtMs);
        DebugLog.log("阶段: 链路开始合成 (距用户提交=" + sinceSubmit + "ms)");
    }

    @Override
    public void onFirstAudio(long timeToFirstAudioMs) {
        DebugLog.log("阶段: 首包音频到达 TTFA=" + timeToFirstAudioMs + "ms");
    }

    @Override
    public void onAudioEnd(long timeToFirstAudioMs) {
        DebugLog.log("阶段: 开始播放 (首段 TTFA=" + timeToFirstAudioMs + "ms)");
    }

    /**
     * Reads the clock twice, once for the log line and once for the status, so the two totals may
     * differ slightly.
     */
    @Override
    public void onPlaybackDone(long totalPlayedMs) {
        long totalElapsed = RtcTestActivity.elapsedMillisSince(startedAtMs);
        DebugLog.log("阶段: 全部播放完成, 累计播放=" + totalPlayedMs
                + "ms, 端到端总耗时(提交->完成)=" + totalElapsed + "ms");
        activity.postStatus("自定义文字播报完成。\n端到端总耗时："
                + RtcTestActivity.elapsedMillisSince(startedAtMs) + "ms\n\n详见 Log 区。");
    }

}
