/*
 * Relays the stages of a typed test turn from LocalRtcManager to the activity's status area. User
 * text, reply, completion or failure each replace the status through postStatus, which posts to
 * the main thread, so these callbacks can arrive on any thread.
 */
package com.cyrato.gameskill.ui.activity;

import com.example.rtczipformer.LocalRtcManager;

final class TextTestCallback implements LocalRtcManager.TextTurnListener {

    private final RtcTestActivity activity;

    TextTestCallback(RtcTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUserText(String userText) {
        activity.postStatus("RTC 文本测试中...\n\n用户输入：" + userText
                + "\n\n正在执行记忆、意图与 LLM 阶段。");
    }

    @Override
    public void onReply(String replyText) {
        activity.postStatus("RTC 文本测试已得到回复，正在播报。\n\n助手回复：" + replyText);
    }

    @Override
    public void onCompleted() {
        activity.postStatus("RTC 文本测试完成。\n\n请查看 Log 区的记忆、意图、LLM 与 TTS 诊断。");
    }

    @Override
    public void onFailed(Throwable error) {
        // A null or message-less error shows as "unknown error" through the activity's fallback.
        activity.postStatus("RTC 文本测试失败：\n" + activity.getErrorMessage(error));
    }

}
