/*
 * Drives a slide-in overlay panel that shows the shared message history, takes typed questions and
 * switches proactive broadcasting on or off. setupAdapter fills messageList from a MessageHistory
 * snapshot and hands that list to ChatHistoryAdapter. Attaching to the window registers a history
 * listener, reloads the snapshot, then replays entries newer than lastTimestamp. Typed text is
 * appended to history and sent to LocalRtcManager on a background executor, and the reply, or a
 * fallback notice, is appended to history and spoken. Show and hide run paired alpha and
 * translation animators and report the final translation to layoutListener.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.rtczipformer.LocalRtcManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 三角洲面板：展示消息记录，支持文字提问与主动播报开关
 */
public class DeltaPanelsView extends BaseOverlayView implements PanelContract {

    /**
     * Created on first use by getMessages and passed to ChatHistoryAdapter; reloadHistory refills
     * it in place and then notifies the adapter.
     */
    public List<Chat.Message> messageList;
    /**
     * Creates the list on first use, so callers never receive null.
     */
    public final List<Chat.Message> getMessages() {
        if (messageList == null) {
            messageList = new ArrayList<>();
        }
        return messageList;
    }
    public ChatHistoryAdapter adapter;
    public MessageHistory.Listener historyListener;
    /**
     * Starts true, so the first toggleDetails click hides the label, value and hint.
     */
    public boolean detailsVisible = true;
    /**
     * Highest snapshot timestamp or entry id seen so far. loadHistory asks only for entries after
     * it, and onEntry adds an entry only when its id is greater, which drops repeats.
     */
    public long lastTimestamp; // 记录最后一条消息的时间戳

    public DeltaPanelsView(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return LayoutResourceIds.layout_delta_panels_view;
    }

    @Override
    public void onInitialize(Context context) {

        // The stored switch goes into broadcastEnabled; setupAdapter later draws the broadcast
        // icon from this field.
        broadcastEnabled = FeatureSwitches.isProactiveTipsEnabled(context);
        showOfflineState();
    }

    @Override
    public void bindListeners(Context context) {
        ((DeltaPanelsViewBinding) binding).toggleDetailsButton.setOnClickListener(this::toggleDetails);
        ((DeltaPanelsViewBinding) binding).broadcastButton.setOnClickListener(this::toggleBroadcast);
        ((DeltaPanelsViewBinding) binding).closeButton.setOnClickListener(this::onCloseClick);
        ((DeltaPanelsViewBinding) binding).sendButton.setOnClickListener(this::onSendClick);
        ((DeltaPanelsViewBinding) binding).inputField.setOnClickListener(this::onInputClick);
        ((DeltaPanelsViewBinding) binding).sendButton.setEnabled(false);
        ((DeltaPanelsViewBinding) binding).inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                ((DeltaPanelsViewBinding) binding).sendButton.setEnabled(s != null && !s.toString().trim().isEmpty());
            }
        });
        ((DeltaPanelsViewBinding) binding).inputField.setOnEditorActionListener(this::onEditorAction);
    }

    @Override
    public void setupAdapter(Context context) {
        // Puts the panel into the hidden start state (transparent, 240 dp to the left, GONE) that
        // showPanelAnimated slides in from.
        resetPanel();
        updateBroadcastIcon(broadcastEnabled);
        setPhoneEnabled(true);
        List<Chat.Message> messages = getMessages();
        // getMessages has just ensured the list exists, so clearing it drops earlier content
        // before the snapshot is copied in.
        messageList.clear();
        MessageHistory.Snapshot snapshot = MessageHistory.snapshot(context);
        messages.addAll(snapshot.getEntries());
        // Storing the snapshot timestamp lets loadHistory and onEntry skip entries the snapshot
        // already holds.
        lastTimestamp = snapshot.getTimestamp();
        adapter = new ChatHistoryAdapter(context, messages);
        adapter.attachTo(((DeltaPanelsViewBinding) binding).messageRecycler);
        ((DeltaPanelsViewBinding) binding).messageRecycler.setLayoutManager(new LinearLayoutManager(context));
        ((DeltaPanelsViewBinding) binding).messageRecycler.setAdapter(adapter);

        // 定位到最后一条消息
        if (!messages.isEmpty()) {
            ((DeltaPanelsViewBinding) binding).messageRecycler.scrollToPosition(messages.size() - 1);
        }
    }

    // 面板动画
    public boolean panelVisible;

    @Override
    public void showPanelAnimated() {
        // Repeat calls while shown are ignored, as are calls made before the binding exists.
        if (panelVisible || binding == null) return;
        panelVisible = true;
        ((DeltaPanelsViewBinding) binding).getRoot().setVisibility(VISIBLE);
        // Slides in from 240 dp left of the resting position while fading in; onPanelShown runs
        // when the slide ends.
        animatePanel(-dp(240), 0, 0f, 1f, this::onPanelShown);
    }

    @Override
    public void hidePanelAnimated() {
        // panelVisible is cleared only in onPanelHidden, after the slide out ends.
        if (!panelVisible || binding == null) return;
        animatePanel(0, -dp(240), 1f, 0f, this::onPanelHidden);
    }

    /**
     * Runs two 300 ms decelerating animators on the root view at the same time, one for alpha and
     * one for translationX. Only the translation animator carries onEnd, so the callback runs once
     * when the slide ends. Both share duration and interpolator, so they finish together.
     */
    public final void animatePanel(float fromX, float toX, float fromAlpha, float toAlpha, Runnable onEnd) {
        View target = ((DeltaPanelsViewBinding) binding).getRoot();
        // 先设置初始值，确保第一帧就是正确位置
        target.setAlpha(fromAlpha);
        target.setTranslationX(fromX);
        // 透明度动画
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(fromAlpha, toAlpha);
        alphaAnimator.setDuration(300);
        alphaAnimator.setInterpolator(new DecelerateInterpolator());
        alphaAnimator.addUpdateListener(anim -> target.setAlpha((float) anim.getAnimatedValue()));
        // 水平移动动画，动画结束后执行回调
        ValueAnimator translationAnimator = ValueAnimator.ofFloat(fromX, toX);
        translationAnimator.setDuration(300);
        translationAnimator.setInterpolator(new DecelerateInterpolator());
        translationAnimator.addUpdateListener(anim -> target.setTranslationX((float) anim.getAnimatedValue()));
        if (onEnd != null) {
            translationAnimator.addListener(new android.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(android.animation.Animator animation) {}
                @Override
                public void onAnimationEnd(android.animation.Animator animation) { onEnd.run(); }
                @Override
                public void onAnimationCancel(android.animation.Animator animation) {}
                @Override
                public void onAnimationRepeat(android.animation.Animator animation) {}
            });
        }
        // 同时启动
        alphaAnimator.start();
        translationAnimator.start();
    }

    /**
     * Reports the root's translation, cast to int, which after the show animation is 0 on X.
     */
    public final void onPanelShown() {
        if (layoutListener != null) {
            layoutListener.onLayoutChanged((int) ((DeltaPanelsViewBinding) binding).getRoot().getTranslationX(), (int) ((DeltaPanelsViewBinding) binding).getRoot().getTranslationY());
        }
    }

    /**
     * Clears panelVisible and removes the panel from layout once the slide out ends, then reports
     * the final offset: -240 dp, truncated to an int.
     */
    public final void onPanelHidden() {
        panelVisible = false;
        ((DeltaPanelsViewBinding) binding).getRoot().setVisibility(GONE);
        if (layoutListener != null) {
            layoutListener.onLayoutChanged((int) ((DeltaPanelsViewBinding) binding).getRoot().getTranslationX(), (int) ((DeltaPanelsViewBinding) binding).getRoot().getTranslationY());
        }
    }

    @Override
    public void resetPanel() {
        panelVisible = false;
        if (binding != null) {
            ((DeltaPanelsViewBinding) binding).getRoot().clearAnimation();
            ((DeltaPanelsViewBinding) binding).getRoot().animate().cancel();
            ((DeltaPanelsViewBinding) binding).getRoot().setAlpha(0f);
            ((DeltaPanelsViewBinding) binding).getRoot().setTranslationX(-dp(240));
            ((DeltaPanelsViewBinding) binding).getRoot().setVisibility(GONE);
        }
    }

    @Override
    public void enablePhone() {
        setPhoneEnabled(true);
    }

    /**
     * Returns without effect before the binding exists; otherwise swaps the phone icon between its
     * on and off images.
     */
    private void setPhoneEnabled(boolean enabled) {

        if (binding == null) {
            return;
        }
        ((DeltaPanelsViewBinding) binding).phoneIcon.setImageResource(enabled ? ResourceIds.ic_phone_on : ResourceIds.ic_phone_off);
        ((DeltaPanelsViewBinding) binding).phoneText.setText(enabled ? "" : "");
    }

    /**
     * Shows the phone as off first, then shuts down every game session through
     * GameSessionShutdown.
     */
    public final void onCloseClick(View v) {
        setPhoneEnabled(false);
        GameSessionShutdown.shutdownAll();
    }

    /**
     * Hides the three detail views together when they were showing and shows them otherwise, then
     * flips the flag.
     */
    public final void toggleDetails(View v) {
        ((DeltaPanelsViewBinding) binding).detailLabel.setVisibility(detailsVisible ? GONE : VISIBLE);
        ((DeltaPanelsViewBinding) binding).detailValue.setVisibility(detailsVisible ? GONE : VISIBLE);
        ((DeltaPanelsViewBinding) binding).detailHint.setVisibility(detailsVisible ? GONE : VISIBLE);
        detailsVisible = !detailsVisible;
    }

    /**
     * Saves the flipped switch, then updateBroadcastIcon stores it in broadcastEnabled and redraws
     * the icon; the toast names the new state.
     */
    public final void toggleBroadcast(View v) {
        boolean next = !broadcastEnabled;
        FeatureSwitches.setProactiveTipsEnabled(getContext(), next);
        updateBroadcastIcon(next);
        ToastUtil.show(next ? "三角洲主动播报已开启" : "三角洲主动播报已关闭");
    }

    public boolean broadcastEnabled;

    /**
     * The field is updated even when the binding is not ready, so the icon can be redrawn from it
     * later.
     */
    public final void updateBroadcastIcon(boolean enabled) {
        broadcastEnabled = enabled;
        if (binding == null) {
            return;
        }
        ((DeltaPanelsViewBinding) binding).broadcastButton.setImageResource(enabled ? ResourceIds.ic_broadcast_on : ResourceIds.ic_broadcast_off);
    }

    public final void onSendClick(View v) {
        submitInput();
    }

    public final void onInputClick(View v) {
        DialogHelper.showSoftInput(((DeltaPanelsViewBinding) binding).inputField);
    }

    /**
     * Submits on the keyboard's send or done action, or on release of a hardware Enter key;
     * returning true consumes the event. An Enter key press that is not a release returns false,
     * so a key press submits only once.
     */
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_UP)) {
            submitInput();
            return true;
        }
        return false;
    }

    /**
     * Trims the field text; blank input returns and leaves the field untouched. Otherwise the
     * field is cleared and the keyboard hidden, then the question is logged on one line, appended
     * to history as a typed question and sent.
     */
    public final void submitInput() {
        String text = ((DeltaPanelsViewBinding) binding).inputField.getText() == null
                ? "" : ((DeltaPanelsViewBinding) binding).inputField.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        ((DeltaPanelsViewBinding) binding).inputField.setText("");
        DialogHelper.hideSoftInput();
        AppLogger.info("DeltaPanelsView", "typed.chat.input source=delta_panel text=" + sanitize(text));
        MessageHistory.append("delta_panel", "typed_question", text);
        sendQuestion(text);
    }

    public final void sendQuestion(String text) {

        // The application context is handed to the background task; it is null when getContext
        // returns null.
        Context appContext = getContext() == null ? null : getContext().getApplicationContext();
        // The reply request runs on AppExecutors.background, off the calling thread.
        AppExecutors.background.execute(() -> requestReply(text, appContext));
    }

    /**
     * Runs on the background executor. An exception from replyToText is logged and handled like an
     * empty reply: a blank or failed reply is replaced by a retry notice, in English when
     * DeviceCapabilities.isEnglish is true and in Chinese otherwise.
     */
    public final void requestReply(String text, Context appContext) {
        String result;
        try {
            AppLogger.info("DeltaPanelsView", "typed.chat.memory_flow.request source=delta_panel text=" + sanitize(text));
            result = LocalRtcManager.replyToText(appContext, text);
            AppLogger.info("DeltaPanelsView", "typed.chat.reply source=delta_panel text=" + sanitize(result));
        } catch (Exception e) {
            AppLogger.error("DeltaPanelsView", "三角洲面板云端回复失败", e);
            result = null;
        }
        String visibleReply = result == null || result.trim().isEmpty()
                ? (DeviceCapabilities.isEnglish(getContext())
                        ? "The network had a hiccup. Please try again later."
                        : "网络开小差了，请稍后再试。")
                : result.trim();
        // The reply reaches the screen only through MessageHistory; this method never touches the
        // adapter.
        MessageHistory.appendMarked("delta_panel", "typed_reply", visibleReply);
        speakReply(appContext, visibleReply);
    }

    /**
     * Skips a null context and blank text. Any Throwable from speakAsync is logged as a warning,
     * so a speech failure does not end the background task.
     */
    public final void speakReply(Context context, String text) {
        if (context == null || text == null || text.trim().isEmpty()) {
            return;
        }
        try {
            LocalRtcManager.speakAsync(context, text);
        } catch (Throwable e) {
            AppLogger.warning("DeltaPanelsView", "typed.chat.tts failed: " + e.getMessage());
        }
    }

    /**
     * Acts only when DeviceCapabilities.isEnglish is true; it then clears the close button
     * background, hides the phone icon and text, and shows the offline icon.
     */
    public final void showOfflineState() {
        if (!DeviceCapabilities.isEnglish(getContext())) {
            return;
        }
        ((DeltaPanelsViewBinding) binding).closeButton.setBackground(null);
        ((DeltaPanelsViewBinding) binding).phoneIcon.setVisibility(GONE);
        ((DeltaPanelsViewBinding) binding).phoneText.setVisibility(GONE);
        ((DeltaPanelsViewBinding) binding).offlineIcon.setImageResource(ResourceIds.ic_offline);
        ((DeltaPanelsViewBinding) binding).offlineIcon.setVisibility(VISIBLE);
    }

    /**
     * Feeds each entry newer than lastTimestamp to the history listener, whose onEntry advances
     * lastTimestamp and adds the entry to the adapter.
     */
    public final void loadHistory() {
        // 获取新增消息
        List<MessageHistory.Entry> newEntries = MessageHistory.entriesAfter(getContext(), lastTimestamp);
        // 逐条交给监听器处理
        for (MessageHistory.Entry entry : newEntries) {
            getHistoryListener().onEntry(entry);
        }
    }

    /**
     * Built once and reused, so addListener and removeListener receive the same object.
     */
    public final MessageHistory.Listener getHistoryListener() {
        if (historyListener == null) {
            historyListener = new MessageHistory.Listener() {
                @Override
                public void onChanged() {
                    // Resetting to 0 makes the next loadHistory request every entry.
                    lastTimestamp = 0;
                    if (adapter != null) {
                        adapter.refresh();
                    } else {
                        getMessages().clear();
                    }
                }

                @Override
                public void onEntry(MessageHistory.Entry message) {
                    // Nothing is added before the adapter exists. With lastTimestamp 50, ids 40
                    // and 50 are ignored, and id 51 is added and becomes the new mark. Entries
                    // must arrive in ascending id order, or a later smaller id is dropped.
                    if (adapter != null && message.getId() > lastTimestamp) {
                        lastTimestamp = message.getId();
                        adapter.addMessage(message.toPublic());
                    }
                }
            };
        }
        return historyListener;
    }

    /**
     * Posting lets the scroll run after the RecyclerView has handled the pending data change.
     */
    public final void scheduleScroll() {
        if (adapter != null && adapter.getItemCount() != 0) {
            ((DeltaPanelsViewBinding) binding).messageRecycler.post(this::scrollToBottomDelayed);
        }
    }

    public final void scrollToBottom() {
        if (adapter != null && adapter.getItemCount() > 0) {
            ((DeltaPanelsViewBinding) binding).messageRecycler.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Scrolls now and again 120 ms later through scrollToBottom, which checks the item count again
     * before scrolling.
     */
    public final void scrollToBottomDelayed() {
        if (adapter != null && adapter.getItemCount() != 0) {
            ((DeltaPanelsViewBinding) binding).messageRecycler.scrollToPosition(adapter.getItemCount() - 1);
            // 延迟120毫秒后再滚动一次
            ((DeltaPanelsViewBinding) binding).messageRecycler.postDelayed(this::scrollToBottom, 120);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered before the snapshot is read, so entries added in between
        // reach the view through the listener or through loadHistory.
        MessageHistory.addListener(getHistoryListener());
        // 注册监听器后，先刷新一次数据
        reloadHistory();
        // 然后处理新增消息
        loadHistory();
    }

    /**
     * Replaces messageList with the full snapshot and takes its timestamp, then notifies the
     * adapter if one exists and schedules a scroll to the last item.
     */
    public final void reloadHistory() {
        // 加载全部消息
        MessageHistory.Snapshot snapshot = MessageHistory.snapshot(getContext());
        List<Chat.Message> messages = getMessages();
        messages.clear();
        messages.addAll(snapshot.getEntries());
        lastTimestamp = snapshot.getTimestamp();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // 滚动到底部
        scheduleScroll();
    }

    @Override
    public void onDetachedFromWindow() {
        // Removes the same listener instance that onAttachedToWindow added.
        MessageHistory.removeListener(historyListener);
        super.onDetachedFromWindow();
    }

    public void setTouchable(boolean touchable) {

    }

    public PanelContract.LayoutCallback layoutListener;

    @Override
    public void setLayoutListener(PanelContract.LayoutCallback listener) {
        this.layoutListener = listener;
    }

    /**
     * These static accessors read or write fields of the given instance for code outside this
     * class.
     */
    public static List access$getMessages$p(DeltaPanelsView $this) {
        return $this.getMessages();
    }

    public static ViewDataBinding getBinding$p(DeltaPanelsView $this) {
        return $this.binding;
    }

    /**
     * Turns CR and LF into spaces and trims, so a logged message stays on one line; null gives an
     * empty string. For example "hi\nthere " becomes "hi there".
     */
    public static String sanitize(String text) {
        return text == null ? "" : text.replace('\r', ' ').replace('\n', ' ').trim();
    }

    public static ChatHistoryAdapter access$getAdapter$p(DeltaPanelsView $this) {
        return $this.adapter;
    }

    public static long access$getLastTimestamp$p(DeltaPanelsView $this) {
        return $this.lastTimestamp;
    }

    public static void access$setLastTimestamp$p(DeltaPanelsView $this, long timestamp) {
        $this.lastTimestamp = timestamp;
    }
}
