/*
 * Shows the assistant's message history in an overlay panel that slides in from the left and back
 * out. setupAdapter seeds a list from a MessageHistory snapshot and records its watermark in
 * lastTimestamp. While the view is attached, a MessageHistory listener appends only entries whose
 * id is above that watermark, so the snapshot, the replay on attach and live callbacks skip
 * entries already shown. Show and hide animate translation and alpha, then report the final offset
 * through the layout callback.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The TFT overlay panel (registered for the TFT packages in App): the assistant's message history
 * with the voice state and a close button; slides in from the left.
 */
public class TftPanelView extends BaseOverlayView implements PanelContract {
    /** Set in setupAdapter: BaseOverlayView runs the set-up hooks before this class's field initializers. */
    public List<Chat.Message> messages;
    public ChatHistoryAdapter adapter;
    public MessageHistory.Listener historyListener;
    /**
     * A watermark compared with entry ids: onEntry adds an entry only when its id is greater, then
     * raises the watermark to that id.
     */
    public long lastTimestamp;
    public boolean panelVisible;
    public PanelContract.LayoutCallback layoutListener;

    public TftPanelView(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return LayoutResourceIds.layout_tft_panels_view;
    }

    public final TftPanelsViewBinding views() {
        return (TftPanelsViewBinding) binding;
    }

    @Override
    public void setupAdapter(Context context) {
        // The panel starts hidden: transparent, gone, and shifted left by the same offset that
        // hidePanelAnimated slides it to.
        resetPanel();
        enablePhone();
        MessageHistory.Snapshot snapshot = MessageHistory.snapshot(context);
        messages = new ArrayList<>();
        messages.addAll(snapshot.getEntries());
        lastTimestamp = snapshot.getTimestamp();
        // The adapter is given this new list, which holds a copy of the snapshot's entries rather
        // than the snapshot's own list.
        adapter = new ChatHistoryAdapter(context, messages);
        adapter.attachTo(views().messageRecycler);
        views().messageRecycler.setLayoutManager(new LinearLayoutManager(context));
        views().messageRecycler.setAdapter(adapter);
        if (!messages.isEmpty()) {
            views().messageRecycler.scrollToPosition(messages.size() - 1);
        }
    }

    @Override
    public void bindListeners(Context context) {
        views().closeButton.setOnClickListener(this::onCloseClick);
    }

    public final void onCloseClick(View v) {
        // The icon turns off before the session shutdown. enablePhone turns it back on when setup
        // runs again.
        views().phoneIcon.setImageResource(ResourceIds.ic_phone_off);
        GameSessionShutdown.shutdownAll();
    }

    @Override
    public void showPanelAnimated() {
        if (panelVisible || binding == null) return;
        panelVisible = true;
        View root = views().getRoot();
        root.setVisibility(VISIBLE);
        // The layout callback runs only after the 300 ms slide finishes, with a translation of 0.
        root.animate().translationX(0).alpha(1f).setDuration(300).withEndAction(this::notifyLayout).start();
    }

    @Override
    public void hidePanelAnimated() {
        if (!panelVisible || binding == null) return;
        // panelVisible stays true until the slide ends. Until then, showPanelAnimated returns
        // early and another hide call restarts the animation.
        views().getRoot().animate().translationX(-dp(240)).alpha(0f).setDuration(300).withEndAction(() -> {
            panelVisible = false;
            views().getRoot().setVisibility(GONE);
            notifyLayout();
        }).start();
    }

    public final void notifyLayout() {
        if (layoutListener != null) {
            View root = views().getRoot();
            layoutListener.onLayoutChanged((int) root.getTranslationX(), (int) root.getTranslationY());
        }
    }

    @Override
    public void resetPanel() {
        panelVisible = false;
        if (binding != null) {
            View root = views().getRoot();
            // Cancelling stops a running show or hide. ViewPropertyAnimator does not run
            // withEndAction after a cancel, so a pending hide cannot later reset panelVisible or
            // the visibility.
            root.animate().cancel();
            root.setAlpha(0f);
            root.setTranslationX(-dp(240));
            root.setVisibility(GONE);
        }
    }

    @Override
    public void enablePhone() {
        if (binding != null) {
            views().phoneIcon.setImageResource(ResourceIds.ic_phone_on);
        }
    }

    @Override
    public void setLayoutListener(PanelContract.LayoutCallback listener) {
        this.layoutListener = listener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Built once and kept, so onDetachedFromWindow removes the same instance that was added.
        if (historyListener == null) {
            historyListener = new MessageHistory.Listener() {
                @Override
                public void onChanged() {
                    // After a wholesale change the watermark drops to 0, so any later entry passes
                    // the id check.
                    lastTimestamp = 0;
                    if (adapter != null) adapter.refresh();
                }

                @Override
                public void onEntry(MessageHistory.Entry entry) {
                    if (adapter != null && entry.getId() > lastTimestamp) {
                        lastTimestamp = entry.getId();
                        adapter.addMessage(entry.toPublic());
                        views().messageRecycler.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            };
        }
        MessageHistory.addListener(historyListener);
        // The listener is registered before the replay, so an entry added in between may arrive
        // both ways. The id check in onEntry drops the second copy.
        for (MessageHistory.Entry entry : MessageHistory.entriesAfter(getContext(), lastTimestamp)) {
            historyListener.onEntry(entry);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        MessageHistory.removeListener(historyListener);
        super.onDetachedFromWindow();
    }
}
