/*
 * Drives the home screen. It loads the user profile and the game catalogue over Rx network calls
 * and shows a shared chat history, which typed questions and their replies are appended to. It
 * also switches the home section into a full-screen voice mode whose status text and animated
 * avatar follow RTC listening and speaking events. A drag-aware slide-in drawer holds account
 * details and feature switches, while an auto-paging banner and two game lists open game sheets,
 * detail screens or launches. View work happens on the main thread: Rx results, history events and
 * voice events are moved there, and typed replies are fetched on a single background worker.
 * initView must run loadInitialData before setupListeners because the tab array is built there.
 */
package com.cyrato.gameskill.ui.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.example.rtczipformer.LocalPromptSpeaker;
import com.example.rtczipformer.LocalRtcManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.cyrato.gameskill.data.local.memory.MemorySyncWorker;
import com.cyrato.gameskill.data.model.GameInfo;
import com.cyrato.gameskill.data.model.UserInfo;
import com.cyrato.gameskill.http.model.BaseResponse;
import com.cyrato.gameskill.service.MediaProjectionService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import unnamed.ActivityMainBinding;
import unnamed.ApiClient;
import unnamed.AppCache;
import unnamed.AppLogger;
import unnamed.BannerAdapter;
import unnamed.BaseActivity;
import unnamed.Chat;
import unnamed.ChatHistoryAdapter;
import unnamed.Colors;
import unnamed.DayCounter;
import unnamed.DeviceCapabilities;
import unnamed.Drawables;
import unnamed.FeatureSwitches;
import unnamed.DebugFlags;
import unnamed.GameLauncher;
import unnamed.GameListAdapter;
import unnamed.GameGridAdapter;
import unnamed.GamePluginApi;
import unnamed.GameSheetAdapter;
import unnamed.InstalledAppScanner;
import unnamed.KeyboardHeightObserver;
import unnamed.LoginApi;
import unnamed.MessageHistory;
import unnamed.ModelSession;
import unnamed.Navigator;
import unnamed.OcrSettings;
import unnamed.PermissionUtils;
import unnamed.PerfLogger;
import unnamed.PhoneFormatter;
import unnamed.LayoutResourceIds;
import unnamed.RtcManager;
import unnamed.StartupHelper;
import unnamed.Strings;
import unnamed.ToastUtil;
import unnamed.UserSession;
import unnamed.UserStore;
import unnamed.ViewIds;

/**
 * The binding used throughout is inherited from BaseActivity and typed by the generic parameter.
 */
public class MainActivity extends BaseActivity<ActivityMainBinding> {
    private static final String TAG = "MainActivity";
    /**
     * Delay between automatic banner page turns, and also the first delay after the banner timer
     * is started.
     */
    private static final long BANNER_INTERVAL = 3000L;
    /**
     * Duration of each drawer open, close and snap animation.
     */
    private static final long DRAWER_ANIM_MS = 300L;

    /**
     * Holds both startup network subscriptions; disposing them in onDestroy stops their results
     * from being delivered afterwards.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final LoginApi userService = ApiClient.getInstance().create(LoginApi.class);
    private final GamePluginApi chatService = ApiClient.getInstance().create(GamePluginApi.class);

    private UserInfo currentUser;
    private BannerAdapter bannerAdapter;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * Server game catalogue, empty until handleGameListResult replaces it; read by the banner,
     * both game lists, the picker and the supported-game count.
     */
    private List<GameInfo> gameInfos = new ArrayList<>();
    /**
     * True while syncSettingSwitches sets switch states, so every switch handler returns early
     * instead of persisting values that are only being displayed.
     */
    private boolean updatingSwitches;
    private GameInfo selectedGame;

    private LinearLayout[] tabLayouts;
    private ChatHistoryAdapter gameAdapter;
    /**
     * Backing list handed to the chat adapter, filled from the history snapshot in initContent.
     */
    private final List<Chat.Message> historyItems = new ArrayList<>();
    /**
     * Id of the newest history entry already shown, seeded from the snapshot timestamp; entries at
     * or below it are ignored so the snapshot and live events never add the same message twice.
     */
    private long lastSyncTime = 0;
    /**
     * Index into tabLayouts of the highlighted tab; starts on the first tab.
     */
    private int selectedTab = 0;
    /**
     * A single worker, so typed questions are answered one at a time in the order they were sent.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Receives shared history events from any thread and replays them on the UI thread.
     */
    private final MessageHistory.Listener historyListener = new MessageHistory.Listener() {
        @Override
        public void onEntry(MessageHistory.Entry entry) {
            runOnUiThread(() -> handleEntry(entry));
        }

        @Override
        public void onChanged() {
            runOnUiThread(() -> handleChanged());
        }

        private void handleEntry(MessageHistory.Entry entry) {
            if (isFinishing() || isDestroyed() || gameAdapter == null) return;
            // Example: with lastSyncTime 40, an entry with id 40 is dropped, and one with id 41 is
            // shown and raises the mark to 41.
            if (entry.getId() <= lastSyncTime) return;
            lastSyncTime = entry.getId();
            gameAdapter.addMessage(entry.toPublic());
            scrollHistoryToEnd();
        }

        // On a wholesale history change the mark goes back to 0 and the adapter reloads; before
        // the adapter exists only the local list is emptied.
        private void handleChanged() {
            lastSyncTime = 0;
            if (gameAdapter != null) gameAdapter.refresh();
            else historyItems.clear();
        }
    };
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Advances the banner one page per BANNER_INTERVAL and does nothing with zero or one item;
     * positions keep growing because setupBanner starts near Integer.MAX_VALUE / 2 and indicators
     * use position % count.
     */
    private final Runnable bannerAutoScroll = new Runnable() {
        @Override
        public void run() {
            if (bannerAdapter == null || bannerAdapter.getDataCount() <= 1) return;
            int next = binding.bannerPager.getCurrentItem() + 1;
            binding.bannerPager.setCurrentItem(next, true);
            mainHandler.postDelayed(this, BANNER_INTERVAL);
        }
    };

    /**
     * Mic starts on; setMicEnabled is the only writer and also updates the toggle icon, RTC mute
     * and status text.
     */
    private boolean micEnabled = true;
    /**
     * Latest RTC flags for the user talking and the assistant talking; applyListeningState
     * combines them into one VoiceState.
     */
    private volatile boolean userSpeaking = false;
    private volatile boolean assistantSpeaking = false;
    /**
     * Chat list bottom padding as laid out, captured in initContent and restored when voice mode
     * ends.
     */
    private int defaultBottomPadding = 0;
    /**
     * Last state chosen by applyVoiceState or setMicEnabled; the status poller reads it so a
     * SPEAKING state is never replaced.
     */
    private VoiceState voiceState = VoiceState.IDLE;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Avatar frames from the voice_avatar/default assets, played while idle or mic-off.
     */
    private final List<Drawable> voiceAvatarFrames = new ArrayList<>();
    /**
     * Frames played while listening or speaking, filled lazily by loadWaveFrames.
     */
    private final List<Drawable> voiceWaveFrames = new ArrayList<>();
    private boolean waveFramesLoaded = false;
    /**
     * Scales red, green and blue by 1.18 and adds 18 to each while leaving alpha unchanged,
     * brightening the wave frames; it is set only while they play.
     */
    private final ColorMatrixColorFilter tintFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
        1.18f, 0, 0, 0, 18,
        0, 1.18f, 0, 0, 18,
        0, 0, 1.18f, 0, 18,
        0, 0, 0, 1, 0
    }));
    /**
     * Milliseconds between avatar frames: 66 for the idle frames, 80 for the wave frames.
     */
    private long frameDelay = 66;
    /**
     * Animators that resetAvatarAnimation cancels and clears.
     */
    private final List<ObjectAnimator> animators = new ArrayList<>();
    /**
     * Frame list the animator loop reads; points at one of the two frame lists.
     */
    private List<Drawable> currentPlaylist;
    private int avatarFrameIndex = 0;
    private boolean animating = false;
    /**
     * Self-reposting frame loop that stops once animating is false or the playlist is empty. The
     * index check wraps it when the playlist has been switched to a shorter one, so get never goes
     * out of range; with 24 frames the index cycles 0 to 23 and back to 0.
     */
    private final Runnable avatarFrameAnimator = new Runnable() {
        @Override
        public void run() {
            List<Drawable> playlist = currentPlaylist;
            if (!animating || playlist == null || playlist.isEmpty()) return;
            if (avatarFrameIndex >= playlist.size()) avatarFrameIndex = 0;
            binding.homeSection.voiceAvatar.setImageDrawable(playlist.get(avatarFrameIndex));
            avatarFrameIndex = (avatarFrameIndex + 1) % playlist.size();
            uiHandler.postDelayed(this, frameDelay);
        }
    };

    /**
     * LISTENING and SPEAKING play the wave frames; IDLE and MIC_OFF play the default avatar
     * frames.
     */
    public enum VoiceState { IDLE, LISTENING, SPEAKING, MIC_OFF }

    /**
     * Only cleared in onDestroy.
     */
    private final Handler drawerHandler = new Handler(Looper.getMainLooper());
    /** Kept so onDestroy removes the same listener that setupListeners added. */
    private final UserSession.UserInfoListener userInfoListener = info -> onUserInfoUpdated(info);
    /**
     * Whether the drawer is open or animating toward open; drag offsets are measured from this
     * resting position.
     */
    private boolean drawerOpen = false;
    /**
     * Raw screen X at the drawer touch-down and at the latest move, shared across the drag
     * handler's events.
     */
    private float touchDownX = 0;
    private float lastTouchX = 0;

    @Override
    public int getLayoutId() { return LayoutResourceIds.activity_main; }

    /**
     * Order matters: loadInitialData builds tabLayouts, which setupListeners iterates, and
     * initContent syncs the switches before setupListeners attaches their handlers.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        loadInitialData();
        StartupHelper.prepare(this);
        requestMicPermission();
        RtcManager.init(this);
        // An RTC callback becomes a request to leave voice mode while keeping the RTC session
        // running; see requestResumeRefresh.
        RtcManager.setListener(() -> requestResumeRefresh());
        initContent();
        setupListeners();
    }

    private void loadInitialData() {
        // The two tab containers; indexes 0 and 1 match the pages toggled by switchTabContent.
        tabLayouts = new LinearLayout[]{binding.tabOne, binding.tabTwo};

        // Both requests run on the IO scheduler and deliver on the main thread; an error only
        // shows its message in a toast.
        disposables.add(userService.getUserInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(result -> handleUserInfoResult(result), error -> ToastUtil.show(error.getMessage())));

        disposables.add(chatService.listGamePlugins()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(result -> handleGameListResult(result), error -> ToastUtil.show(error.getMessage())));

        // Ensures the shared history holds the welcome message before initContent snapshots it.
        MessageHistory.ensureWelcome(this, getString(Strings.message_welcome));
    }

    private void setupListeners() {
        // micButton toggles the drawer, micToggleButton in the home section flips the microphone,
        // the overlay button enters voice mode and the exit button leaves it.
        binding.micButton.setOnClickListener(this::onMicButtonClick);
        binding.micButton.setOnLongClickListener(this::onMicButtonLongClick);
        binding.homeSection.voiceOverlayButton.setOnClickListener(this::onVoiceOverlayClick);
        binding.voiceControls.exitButton.setOnClickListener(this::onAvatarClick);
        binding.homeSection.micToggleButton.setOnClickListener(this::onDrawerToggleClick);
        // The press-feedback listener consumes every touch and calls performClick itself, which is
        // how these click listeners still fire.
        attachPressFeedback(binding.homeSection.voiceOverlayButton);
        attachPressFeedback(binding.voiceControls.exitButton);
        attachPressFeedback(binding.voiceControls.listeningButton);
        attachPressFeedback(binding.voiceControls.voiceToggleButton);
        attachPressFeedback(binding.homeSection.micToggleButton);
        binding.voiceControls.listeningButton.setOnClickListener(this::onListeningClick);
        binding.voiceControls.voiceToggleButton.setOnClickListener(this::onVoiceToggleClick);

        // The index is copied to a final local so each lambda keeps its own tab position.
        for (int i = 0; i < tabLayouts.length; i++) {
            final int index = i;
            tabLayouts[i].setOnClickListener(v -> onTabClick(index, v));
        }

        // Swiping down over the chat area dismisses the keyboard
        binding.homeSection.getRoot().findViewById(ViewIds.swipe_area).setOnTouchListener(new View.OnTouchListener() {
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Moving more than 50 px below the touch-down point hides the keyboard; returning
                // false leaves every event to the view's own handling.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getY() - downY > 50) hideKeyboard();
                        break;
                }
                return false;
            }
        });

        setupDrawer();
        bindSettingSwitches();
        // The keyboard height becomes the input panel's bottom margin, so the panel sits above the
        // keyboard, and it is reset to 0 when the keyboard hides.
        KeyboardHeightObserver.attach(this).setListener(new KeyboardHeightObserver.Listener() {
            @Override
            public void onKeyboardHidden() {
                setPanelBottomMargin(0);
            }

            @Override
            public void onKeyboardShown(int keyboardHeight) {
                setPanelBottomMargin(keyboardHeight);
            }
        });
        binding.homeSection.chatInput.setOnEditorActionListener(this::onEditorAction);
        binding.drawerSection.logoutButton.setOnClickListener(v -> UserStore.getInstance().logout());
        binding.drawerSection.permissionRow.setOnClickListener(this::openPermissionSettings);
        binding.drawerSection.storageRow.setOnClickListener(this::openStorageSettings);
        // On tablet layouts the mobile-binding row and device note are hidden and the row gets no
        // click handler.
        boolean tablet = DeviceCapabilities.isTabletLayout(this);
        binding.drawerSection.mobileBindRow.setVisibility(tablet ? View.GONE : View.VISIBLE);
        binding.drawerSection.deviceNote.setVisibility(tablet ? View.GONE : View.VISIBLE);
        if (!tablet) {
            binding.drawerSection.mobileBindRow.setOnClickListener(this::openMobileBinding);
        }
        UserSession.getInstance().addListener(userInfoListener);

        // Voice callbacks may arrive on any thread; only listening and speaking changes are used,
        // moved to the UI thread and dropped once the activity is finishing or destroyed.
        LocalRtcManager.setVoiceListener(new LocalRtcManager.VoiceEventListener() {
            @Override
            public void onUserText(String text) {
            }

            @Override
            public void onReplyText(String text) {
            }

            @Override
            public void onListeningChanged(boolean listening) {
                runOnUiThread(() -> handleListeningChanged(listening));
            }

            @Override
            public void onSpeakingChanged(boolean speaking) {
                runOnUiThread(() -> handleSpeakingChanged(speaking));
            }

            private void handleListeningChanged(boolean listening) {
                if (isFinishing() || isDestroyed() || binding == null) return;
                userSpeaking = listening;
                applyListeningState();
            }

            private void handleSpeakingChanged(boolean speaking) {
                if (isFinishing() || isDestroyed() || binding == null) return;
                assistantSpeaking = speaking;
                applyListeningState();
            }
        });
    }

    /**
     * Sizes the drawer to 85% of the screen width and parks it fully off-screen to the left with
     * the scrim gone. Example: on a 1080 px wide screen the drawer is 918 px wide and starts at
     * translationX -918.
     */
    private void setupDrawer() {
        View drawerView = getDrawerContent();
        ViewGroup.LayoutParams params = drawerView.getLayoutParams();
        params.width = getDrawerWidth();
        drawerView.setLayoutParams(params);
        getDrawerContent().setTranslationX(-getDrawerWidth());
        binding.drawerScrim.setVisibility(View.GONE);
        drawerOpen = false;
        binding.drawerScrim.setOnClickListener(this::onDrawerScrimClick);
        // A drag starts only after more than 8 dp of horizontal travel that also exceeds the
        // vertical travel, so vertical scrolling inside the drawer is left alone until then.
        getDrawerContent().setOnTouchListener(new View.OnTouchListener() {
            private boolean dragging = false;
            private float startY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getRawX();
                        startY = event.getRawY();
                        lastTouchX = touchDownX;
                        dragging = false;
                        // Not consumed, so children still receive the press.
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        lastTouchX = event.getRawX();
                        float dx = lastTouchX - touchDownX;
                        float dy = event.getRawY() - startY;

                        if (!dragging && Math.abs(dx) > dpToPx(8) && Math.abs(dx) > Math.abs(dy)) {
                            dragging = true;
                        }

                        if (dragging) {
                            // The new offset is the resting offset plus finger travel, clamped to
                            // between -width and 0. Example: an open 918 px drawer dragged by -300
                            // sits at -300, giving scrim alpha 1 - 300/918 ≈ 0.67.
                            float n = (drawerOpen ? 0 : -getDrawerWidth()) + dx;
                            n = Math.max(-getDrawerWidth(), Math.min(0, n));
                            getDrawerContent().setTranslationX(n);
                            float p = Math.abs(n) / getDrawerWidth();
                            binding.drawerScrim.setAlpha(1f - p);
                            return true;
                        }
                        return false;

                    // For an open drawer, a leftward drag of more than 100 dp closes it. A
                    // rightward drag leaves it at 0, where the clamp already holds it, and a
                    // shorter leftward drag snaps it back open. With the drawer closed, the
                    // release only ends the drag.
                    case MotionEvent.ACTION_UP:
                        if (dragging) {
                            float totalDx = lastTouchX - touchDownX;
                            if (drawerOpen) {
                                if (totalDx < -dpToPx(100)) {
                                    closeDrawerAnimated();
                                } else if (totalDx > 0) {
                                    return true;
                                } else {
                                    snapDrawerOpen();
                                }
                            }
                            dragging = false;
                            return true;
                        }
                        return false;

                    // A cancelled drag snaps the drawer open.
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            snapDrawerOpen();
                        }
                        dragging = false;
                        return false;
                }
                return false;
            }
        });
        // Both rows open the profile screen with currentUser as JSON; before user info has arrived
        // Gson serializes the null reference as the text null.
        binding.drawerSection.profileRow.setOnClickListener(v -> openUserProfileFromAvatar(v));
        binding.drawerSection.nameRow.setOnClickListener(v -> openUserProfileFromName(v));
        binding.drawerSection.termsRow.setOnClickListener(v -> {
            // Opens the terms page in whatever app handles ACTION_VIEW for that URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms"));
            v.getContext().startActivity(intent);
        });
    }

    private View getDrawerContent() {
        return binding.drawerSection.getRoot();
    }

    /**
     * Scrim alpha for the drawer's current position: 1 when fully open, 0 when fully hidden.
     * Example: translationX -459 of a 918 px drawer gives 0.5.
     */
    private float getDrawerAlpha() {
        return 1f - (Math.abs(getDrawerContent().getTranslationX()) / getDrawerWidth());
    }

    /**
     * Recomputed from the current display width on every call: 85% of it, truncated to whole
     * pixels.
     */
    private int getDrawerWidth() {
        return (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
    }

    /**
     * Snapshots the shared history and binds it to the chat list. It then registers for live
     * events and replays entries newer than the snapshot, so entries added between the snapshot
     * and the registration still appear. Finally it loads avatar frames and sets the idle status.
     */
    private void initContent() {
        syncSettingSwitches();
        defaultBottomPadding = binding.homeSection.chatList.getPaddingBottom();
        historyItems.clear();
        // The snapshot timestamp becomes the sync mark, so only entries with larger ids are
        // appended later.
        MessageHistory.Snapshot snapshot = MessageHistory.snapshot(this);
        historyItems.addAll(snapshot.getEntries());
        lastSyncTime = snapshot.getTimestamp();
        binding.homeSection.chatList.setLayoutManager(new LinearLayoutManager(this));
        gameAdapter = createGameAdapter(this, historyItems);
        binding.homeSection.chatList.setAdapter(gameAdapter);
        MessageHistory.addListener(historyListener);
        loadHistoryItems();
        scrollHistoryToEnd();
        loadVoiceAvatarFrames();
        refreshAvatar();
        updateVoiceStatusText(VoiceState.IDLE);
    }

    private void loadHistoryItems() {
        // Catch-up entries go through the same listener path; on the UI thread runOnUiThread runs
        // each at once, in order, with the same id check.
        for (MessageHistory.Entry c : MessageHistory.entriesAfter(this, lastSyncTime)) {
            historyListener.onEntry(c);
        }
    }

    /**
     * Runs at the end of the close fade; a gone scrim no longer intercepts taps.
     */
    private void hideDrawerContent() {
        binding.drawerScrim.setVisibility(View.GONE);
    }

    /**
     * Fills the drawer's profile rows. Account age comes from the server creation time. When that
     * yields no day count, the per-account first-seen time from the local cache is used instead.
     * That cached time is recorded as now if it is missing (0 or less) or later than the current
     * clock.
     */
    private void showUserInfo(UserInfo user) {
        if (user == null) return;
        binding.drawerSection.nicknameText.setText(user.getNickname());
        long currentTimeMillis = System.currentTimeMillis();
        Long accountAgeDays = DayCounter.daysSince(user.getCreateTime(), currentTimeMillis);
        if (accountAgeDays == null) {
            String accountKey = String.valueOf(user.getid());
            AppCache cache = AppCache.getInstance(this);
            long firstSeenAt = cache.getLong(CacheKeys.USER_FIRST_SEEN_AT, 0L, accountKey);
            if (firstSeenAt <= 0L || firstSeenAt > currentTimeMillis) {
                firstSeenAt = currentTimeMillis;
                cache.putLong(CacheKeys.USER_FIRST_SEEN_AT, currentTimeMillis, accountKey);
            }
            // The cached millis go through the same day counter as a string; if that still yields
            // null, the age row is hidden.
            accountAgeDays = DayCounter.daysSince(String.valueOf(firstSeenAt), currentTimeMillis);
        }
        if (accountAgeDays != null) {
            binding.drawerSection.accountAgeText.setText(getString(Strings.account_age_days, accountAgeDays));
            binding.drawerSection.accountAgeRow.setVisibility(View.VISIBLE);
        } else {
            binding.drawerSection.accountAgeRow.setVisibility(View.GONE);
        }
        // A null or empty mobile number shows the not-bound text instead.
        if (user.getMobile() != null && !user.getMobile().isEmpty()) {
            binding.drawerSection.mobileText.setText(PhoneFormatter.format(user.getMobile()));
        } else {
            binding.drawerSection.mobileText.setText(getString(Strings.mobile_not_bound));
        }
        // The avatar loads asynchronously, with the placeholder shown until it arrives.
        Glide.with(binding.drawerSection.avatarImage)
                .load(user.getAvatar()).placeholder(Drawables.default_api)
                .into(binding.drawerSection.avatarImage);
    }

    /**
     * Leaves voice mode without stopping the RTC session. If the activity is finishing or
     * destroyed the flag stays set, and onResume calls this again.
     */
    private void resumeIfPending() {
        if (!pendingResume || isFinishing() || isDestroyed()) return;
        pendingResume = false;
        leaveVoiceMode(false);
    }

    /**
     * Called on the UI thread by fetchTypedReply.
     */
    private void showTypedReply(String answer) {
        // The reply may arrive after the activity has gone away. It is still stored, because the
        // history is shared and the question is already in it.
        // Blank or whitespace-only replies are replaced by the placeholder string. Other replies
        // are stored trimmed.
        if (answer != null && !answer.trim().isEmpty()) {
            MessageHistory.appendMarked("home", "typed_reply", answer.trim());
            return;
        }
        MessageHistory.appendMarked("home", "typed_reply", getString(Strings.message_assistant_empty));
    }

    /**
     * While listening mode is on, it re-derives the state every 250 ms from micEnabled and
     * RtcManager.isRtcBusy() and never replaces SPEAKING. It returns without reposting once
     * listening mode is off; setListeningMode and resetVoicePanel also remove it.
     */
    private final Runnable voiceStatePoller = new Runnable() {
        @Override
        public void run() {
            if (!listeningMode) return;
            if (voiceState != VoiceState.SPEAKING) {
                if (micEnabled && RtcManager.isRtcBusy()) {
                    applyVoiceState(VoiceState.LISTENING);
                } else {
                    applyVoiceState(micEnabled ? VoiceState.IDLE : VoiceState.MIC_OFF);
                }
            }
            uiHandler.postDelayed(this, 250);
        }
    };

    /**
     * Persists the flag; turning RTC off also stops push-to-talk and the voice pipeline at once.
     */
    private void onRtcSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (updatingSwitches) return;
        FeatureSwitches.setRtcEnabled(this, isChecked);
        if (!isChecked) {
            RtcManager.stopPushToTalk();
            RtcManager.stopPipeline();
        }
        ToastUtil.show(isChecked ? "RTC 流程已开启" : "RTC 流程已关闭");
    }

    /**
     * Turning this off cancels a pending spoken prompt and stops external TTS, passing a reason
     * tag.
     */
    private void onLlmSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (updatingSwitches) return;
        FeatureSwitches.setLlmTtsEnabled(this, isChecked);
        if (!isChecked) {
            LocalPromptSpeaker.cancelPrompt();
            LocalRtcManager.stopExternalTts("settings-disable-llm-tts");
        }
        ToastUtil.show(isChecked ? "LLM + TTS 流程已开启" : "LLM + TTS 流程已关闭");
    }

    /**
     * Keeps the locked switch checked by flipping any uncheck back. CompoundButton notifies only
     * on a real change, so the re-check reaches this handler with true and stops there.
     */
    private void onLockedSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (updatingSwitches) return;
        buttonView.setChecked(true);
    }

    private void onOcrSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (updatingSwitches) return;
        OcrSettings.setEnabled(this, isChecked);
        ToastUtil.show(isChecked ? "OCR 识别已开启" : "OCR 识别已关闭");
    }

    private void onPerfLogSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (updatingSwitches) return;
        // A capture-mode label is attached only when enabling while screen projection is running;
        // otherwise null is passed.
        String captureMode = !isChecked || !MediaProjectionService.isProjecting ? null : describeCaptureMode();
        PerfLogger.setEnabledAsync(getApplicationContext(), isChecked, captureMode);
        ToastUtil.show(isChecked ? "性能日志已开启" : "性能日志已关闭");
    }

    private void onEmptyLongPress() {
    }

    private void openUserProfileFromAvatar(View view) {
        Intent intent = new Intent(view.getContext(), UserProfileActivity.class);
        intent.putExtra("userInfo", new Gson().toJson(currentUser));
        view.getContext().startActivity(intent);
    }

    private void openUserProfileFromName(View view) {
        Intent intent = new Intent(view.getContext(), UserProfileActivity.class);
        intent.putExtra("userInfo", new Gson().toJson(currentUser));
        view.getContext().startActivity(intent);
    }

    /**
     * Called from the RtcManager listener. The flag is set first so a request made while the
     * activity cannot act is kept for onResume.
     */
    private void requestResumeRefresh() {
        pendingResume = true;
        resumeIfPending();
    }

    /**
     * Priority is assistant speaking, then mic off, then user speaking, else idle. Example: mic
     * off while the assistant speaks gives SPEAKING; mic off while the user speaks gives MIC_OFF.
     * Does nothing outside listening mode.
     */
    private void applyListeningState() {
        if (!listeningMode) return;
        applyVoiceState(assistantSpeaking ? VoiceState.SPEAKING
            : (!micEnabled ? VoiceState.MIC_OFF : (userSpeaking ? VoiceState.LISTENING : VoiceState.IDLE)));
    }

    /**
     * A lastIndex of -1 marks a missing or empty adapter, and then no scroll happens.
     */
    private void scrollToLastItem(RecyclerView recyclerView) {
        int lastIndex = gameAdapter == null ? -1 : gameAdapter.getItemCount() - 1;
        if (lastIndex >= 0) {
            recyclerView.scrollToPosition(lastIndex);
        }
    }

    /**
     * Builds the chat adapter over the shared list and lets it attach itself to the chat list.
     */
    private ChatHistoryAdapter createGameAdapter(Context ctx, List<Chat.Message> items) {
        ChatHistoryAdapter adp = new ChatHistoryAdapter(ctx, items);
        adp.setOnItemClickListener((item, pos) -> {
        });
        adp.attachTo(binding.homeSection.chatList);
        return adp;
    }

    /**
     * Scrolls after the list's next layout pass and again 120 ms later, re-reading the item count
     * each time so items added in between are included.
     */
    private void scrollHistoryToEnd() {
        RecyclerView rv = binding.homeSection.chatList;
        if (gameAdapter == null || gameAdapter.getItemCount() == 0) return;
        rv.post(() -> scrollToLastItemDelayed(rv));
    }

    private void scrollToLastItemDelayed(RecyclerView recyclerView) {
        int lastIndex = gameAdapter == null ? -1 : gameAdapter.getItemCount() - 1;
        if (lastIndex < 0) return;
        recyclerView.scrollToPosition(lastIndex);
        recyclerView.postDelayed(() -> scrollToLastItem(recyclerView), 120);
    }

    /**
     * Queued on the single worker; fetchTypedReply posts the reply back to the UI thread.
     */
    private void sendTypedQuestion(String content) {
        final Context ctx = getApplicationContext();
        backgroundExecutor.execute(() -> fetchTypedReply(content, ctx));
    }

    /**
     * Runs on the background worker. Any exception is logged and becomes a null reply, which
     * showTypedReply turns into the placeholder message.
     */
    private void fetchTypedReply(String content, Context appContext) {
        String reply = null;
        try {
            AppLogger.info(TAG, "typed.chat.memory_flow.request source=home text=" + cleanSingleLine(content));
            reply = LocalRtcManager.replyToText(appContext, content);
            AppLogger.info(TAG, "typed.chat.reply source=home text=" + cleanSingleLine(reply));
        } catch (Exception error) {
            AppLogger.error(TAG, "云端文本回复失败", error);
            reply = null;
        }
        final String finalReply = reply;
        runOnUiThread(() -> showTypedReply(finalReply));
    }

    /**
     * Flattens text for one-line log entries. Example: " hi\r\nthere " becomes "hi  there" with
     * two spaces; null becomes an empty string.
     */
    private static String cleanSingleLine(String text) {
        if (text == null) {
            return "";
        }
        return text.replace('\r', ' ').replace('\n', ' ').trim();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View focused = getCurrentFocus();
            if (focused instanceof EditText) {
                Rect rect = new Rect();
                focused.getGlobalVisibleRect(rect);
                if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    focused.clearFocus();
                    hideKeyboard();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Replaces the input panel's layout params with full width, wrapped height and the given
     * bottom margin.
     */
    private void setPanelBottomMargin(int keyboardHeight) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, 0, 0, keyboardHeight);
        binding.homeSection.getRoot().findViewById(ViewIds.input_panel).setLayoutParams(lp);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText et = binding.homeSection.getRoot().findViewById(ViewIds.input_edit);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * True while the full-screen voice layout is shown. It guards enterVoiceMode and
     * leaveVoiceMode against repeats and decides whether mic changes reach RTC.
     */
    private boolean voiceOverlayShown = false;
    /**
     * True while the voice panel replaces the chat list; voice states update the panel only while
     * it is set, except MIC_OFF.
     */
    private boolean listeningMode = false;
    /**
     * Set by requestResumeRefresh and cleared by resumeIfPending just before it leaves voice mode.
     */
    private boolean pendingResume = false;

    /**
     * Returns one label for captureMode 0, another for 1, and a third for any other value.
     */
    private String describeCaptureMode() {
        if (MediaProjectionService.captureMode == 0) {
            return "截图（无推理基线）";
        }
        if (MediaProjectionService.captureMode == 1) {
            return "投屏（YOLO推理）";
        }
        return "录屏";
    }

    /**
     * Voice mode uses a fixed 130 dp bottom padding, normal mode the padding recorded in
     * initContent; clipToPadding false lets items scroll into the padded area.
     */
    private void applyBottomPadding(boolean large) {
        RecyclerView rv = binding.homeSection.chatList;
        int pad = large ? dpToPx(130) : defaultBottomPadding;
        rv.setClipToPadding(false);
        rv.setPadding(rv.getPaddingLeft(), rv.getPaddingTop(), rv.getPaddingRight(), pad);
    }

    /**
     * The input bar follows voiceOverlayShown, not the new mode, so toggling listening inside
     * voice mode keeps it hidden. Switching off stops the poller and frame loop, resets the avatar
     * and scrolls the chat to its end.
     */
    private void setListeningMode(boolean on) {
        listeningMode = on;
        binding.homeSection.chatList.setVisibility(on ? View.GONE : View.VISIBLE);
        binding.homeSection.voicePanel.setVisibility(on ? View.VISIBLE : View.GONE);
        binding.homeSection.chatInputBar.setVisibility(voiceOverlayShown ? View.GONE : View.VISIBLE);

        if (on) {
            applyListeningState();
        } else {
            uiHandler.removeCallbacks(voiceStatePoller);
            resetVoicePanel();
            scrollHistoryToEnd();
        }
    }

    /**
     * RTC is muted or unmuted only while the voice overlay is shown; muting also clears the
     * user-speaking flag so the status cannot stay on LISTENING. Outside listening mode only the
     * stored state and status text change.
     */
    private void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
        binding.homeSection.micToggleButton.setImageResource(enabled ? Drawables.ic_mic_listening : Drawables.ic_mic_off_item);
        binding.homeSection.micToggleButton.setBackgroundResource(enabled ? Drawables.bg_mic : Drawables.bg_mic_off);
        if (voiceOverlayShown) {
            RtcManager.setMicMuted(!enabled);
            if (!enabled) userSpeaking = false;
        }
        if (listeningMode) {
            applyListeningState();
        } else {
            if (!enabled) {
                voiceState = VoiceState.MIC_OFF;
                updateVoiceStatusText(voiceState);
            } else {
                voiceState = VoiceState.IDLE;
                updateVoiceStatusText(voiceState);
            }
        }
    }

    /**
     * Loads PNG frames in file-name order, skipping other files and any that fail to decode. An
     * IOException from any file ends loading, keeping the frames read so far.
     */
    private void loadVoiceAvatarFrames() {
        voiceAvatarFrames.clear();
        try {
            String[] files = getAssets().list("voice_avatar/default");
            if (files == null || files.length == 0) return;
            Arrays.sort(files);
            for (String f : files) {
                if (f.endsWith(".png")) {
                    try (InputStream is = getAssets().open("voice_avatar/default/" + f)) {
                        Drawable d = Drawable.createFromStream(is, f);
                        if (d != null) voiceAvatarFrames.add(d);
                    }
                }
            }
        } catch (IOException e) {
            AppLogger.error(TAG, "loadVoiceAvatarFrames failed", e);
        }
    }

    /**
     * Shows the first idle frame, or a fallback image when there are none, without the wave tint.
     */
    private void refreshAvatar() {
        binding.homeSection.voiceAvatar.clearColorFilter();
        if (voiceAvatarFrames.isEmpty()) {
            binding.homeSection.voiceAvatar.setImageResource(Drawables.mic_active_bg);
        } else {
            binding.homeSection.voiceAvatar.setImageDrawable(voiceAvatarFrames.get(0));
        }
    }

    /**
     * Removing before posting keeps a single frame loop when this is called while already
     * animating. An empty playlist shows the still avatar instead.
     */
    private void startAvatarAnimation() {
        List<Drawable> playlist = currentPlaylist;
        if (playlist == null || playlist.isEmpty()) {
            refreshAvatar();
            return;
        }
        animating = true;
        uiHandler.removeCallbacks(avatarFrameAnimator);
        uiHandler.post(avatarFrameAnimator);
    }

    /**
     * Restarts only when switching from another playlist or when stopped, so repeated calls in the
     * same state keep the current frame index.
     */
    private void showDefaultAvatar() {
        binding.homeSection.voiceAvatar.clearColorFilter();
        if (currentPlaylist != voiceAvatarFrames || !animating) {
            currentPlaylist = voiceAvatarFrames;
            frameDelay = 66;
            avatarFrameIndex = 0;
            startAvatarAnimation();
        }
    }

    /**
     * Runs at most once per activity, since the flag is set before decoding even if every frame
     * fails. Drawables are looked up by name for ids 291, 294 and so on up to 360, at most 24
     * frames, and missing ones are skipped. inScaled false decodes at the file's own pixel size,
     * which the crop offsets rely on.
     */
    private void loadWaveFrames() {
        if (waveFramesLoaded) return;
        waveFramesLoaded = true;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        for (int id = 291; id <= 361; id += 3) {
            int resId = getResources().getIdentifier("ic_" + id + "_logo", "drawable", getPackageName());
            if (resId == 0) {
                continue;
            }
            try (InputStream is = getResources().openRawResource(resId)) {
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
                if (bitmap == null) {
                    continue;
                }
                // Crop the 240x240 wave area out of full-size frames
                if (bitmap.getWidth() >= 370 && bitmap.getHeight() >= 307) {
                    // The offsets 130 and 67 plus 240 give 370 and 307, the minimum size checked
                    // above. createBitmap can return the source itself, so the source is recycled
                    // only when a new bitmap came back.
                    Bitmap cropped = Bitmap.createBitmap(bitmap, 130, 67, 240, 240);
                    if (cropped != bitmap) {
                        bitmap.recycle();
                        bitmap = cropped;
                    }
                }
                voiceWaveFrames.add(new BitmapDrawable(getResources(), bitmap));
            } catch (Exception ex) {
                String resName = id == 291 ? "ic_291_logo" : "ic_" + id + "_logo";
                AppLogger.warning(TAG, "load wave frame failed: " + resName, ex);
            }

        }
        AppLogger.info(TAG, "voice wave frames loaded: " + voiceWaveFrames.size());
    }

    /**
     * Falls back to the idle frames when no wave frames loaded. The tint is set on every call, but
     * the playlist restarts at 80 ms per frame only on a change of playlist or when stopped.
     */
    private void showWaveAnimation() {
        loadWaveFrames();
        if (voiceWaveFrames.isEmpty()) {
            showDefaultAvatar();
            return;
        }
        binding.homeSection.voiceAvatar.setColorFilter(tintFilter);
        if (currentPlaylist != voiceWaveFrames || !animating) {
            currentPlaylist = voiceWaveFrames;
            frameDelay = 80;
            avatarFrameIndex = 0;
            startAvatarAnimation();
        }
    }

    /**
     * Leaves voice mode and also stops the RTC session, unlike the pending-resume path.
     */
    private void exitVoiceMode() {
        leaveVoiceMode(true);
    }

    /**
     * Voice mode is entered here only when the preparation screen reports it did not take over.
     */
    private void onVoiceOverlayClick(View v) {
        if (!ModelPreparationActivity.launchHomeVoice(this)) {
            enterVoiceMode();
        }
    }

    /**
     * voiceOverlayShown is set before setMicEnabled, so the mic is unmuted in RTC. It is also set
     * before setListeningMode, so the input bar stays hidden. Repeated calls do nothing.
     */
    private void enterVoiceMode() {
        if (voiceOverlayShown) return;
        voiceOverlayShown = true;
        setMicEnabled(true);
        binding.contentBackground.setBackgroundResource(Drawables.bottom_bar_bg_active);
        binding.topBar.setVisibility(View.GONE);
        binding.bottomBar.setVisibility(View.GONE);
        binding.gameGridSection.setVisibility(View.GONE);
        binding.historySection.setVisibility(View.GONE);
        binding.homeSection.chatInputBar.setVisibility(View.GONE);
        binding.voiceModeLayer.setVisibility(View.VISIBLE);
        applyBottomPadding(true);
        setListeningMode(true);
        hideKeyboard();
        startVoicePipeline();
    }

    /**
     * Public entry that does nothing once the activity is finishing or destroyed or the binding is
     * null.
     */
    public void enterVoiceModeIfAlive() {
        if (isFinishing() || isDestroyed() || binding == null) return;
        enterVoiceMode();
    }

    /**
     * The flag is cleared first, so setListeningMode shows the input bar again and the closing
     * setMicEnabled(true) only resets the toggle and status without touching RTC mute.
     * tearDownSession false keeps the RTC pipeline running.
     */
    private void leaveVoiceMode(boolean tearDownSession) {
        if (!voiceOverlayShown) return;
        voiceOverlayShown = false;
        if (tearDownSession) clearVoiceSession();
        binding.contentBackground.setBackgroundResource(Drawables.bottom_bar_bg);
        binding.voiceModeLayer.setVisibility(View.GONE);
        binding.homeSection.chatInputBar.setVisibility(View.VISIBLE);
        binding.gameGridSection.setVisibility(View.VISIBLE);
        binding.historySection.setVisibility(View.VISIBLE);
        binding.bottomBar.setVisibility(View.VISIBLE);
        binding.topBar.setVisibility(View.VISIBLE);
        applyBottomPadding(false);
        setListeningMode(false);
        setMicEnabled(true);
    }

    /**
     * With the mic off, every state except SPEAKING reads as mic off. SPEAKING and IDLE share the
     * idle title. The subtitle follows the mic: the stop hint while it is on, the start hint while
     * it is off.
     */
    private void updateVoiceStatusText(VoiceState state) {
        if (binding == null) return;
        if (!micEnabled && state != VoiceState.SPEAKING) state = VoiceState.MIC_OFF;
        String text = (state == VoiceState.LISTENING) ? getString(Strings.voice_status_listening)
                : (state == VoiceState.MIC_OFF) ? getString(Strings.voice_status_mic_off)
                : getString(Strings.voice_status_idle);
        binding.homeSection.statusTitle.setText(text);
        binding.homeSection.statusSubtitle.setText(micEnabled ? getString(Strings.voice_action_tap_stop) : getString(Strings.voice_action_tap_start));
    }

    /**
     * Updates the panel only in listening mode or for MIC_OFF; otherwise the state is just stored.
     * With the mic off, any state except SPEAKING is downgraded to MIC_OFF.
     */
    private void applyVoiceState(VoiceState state) {
        if ((listeningMode || state == VoiceState.MIC_OFF)) {
            if (!micEnabled && state != VoiceState.SPEAKING) state = VoiceState.MIC_OFF;
            voiceState = state;
            updateVoiceStatusText(state);
            switch (state) {
                case LISTENING:
                case SPEAKING:
                    resetAvatarAnimation();
                    binding.homeSection.voiceAvatar.setVisibility(View.VISIBLE);
                    showWaveAnimation();
                    break;
                default:
                    resetAvatarAnimation();
                    binding.homeSection.voiceAvatar.setVisibility(View.VISIBLE);
                    showDefaultAvatar();
                    break;
            }
        } else {
            voiceState = state;
        }
    }

    /**
     * Starts from fully hidden with a transparent scrim, then animates the drawer in and the scrim
     * to opaque over DRAWER_ANIM_MS.
     */
    private void openDrawer() {
        drawerOpen = true;
        binding.drawerScrim.setVisibility(View.VISIBLE);
        binding.drawerScrim.setAlpha(0f);
        getDrawerContent().setTranslationX(-getDrawerWidth());

        getDrawerContent().animate().translationX(0).setDuration(DRAWER_ANIM_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator()).start();
        binding.drawerScrim.animate().alpha(1f).setDuration(DRAWER_ANIM_MS).start();
    }

    /**
     * Used after a drag: the scrim keeps the alpha matching the drawer's current offset and only
     * the drawer animates to 0.
     */
    private void snapDrawerOpen() {
        drawerOpen = true;
        binding.drawerScrim.setVisibility(View.VISIBLE);
        binding.drawerScrim.setAlpha(getDrawerAlpha());
        getDrawerContent().animate().translationX(0).setDuration(DRAWER_ANIM_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }

    /**
     * The scrim fades out and is then made gone so it stops catching taps.
     */
    private void closeDrawerAnimated() {
        drawerOpen = false;
        getDrawerContent().animate().translationX(-getDrawerWidth()).setDuration(DRAWER_ANIM_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator()).start();
        binding.drawerScrim.animate().alpha(0f).setDuration(DRAWER_ANIM_MS)
                .withEndAction(this::hideDrawerContent).start();
    }

    private void toggleDrawer() {
        if (drawerOpen) {
            closeDrawerAnimated();
            return;
        }
        openDrawer();
    }

    private void onDrawerScrimClick(View v) {
        closeDrawerAnimated();
    }

    /**
     * initView calls this after initContent has already synced the switch states.
     */
    private void bindSettingSwitches() {
        binding.drawerSection.rtcSwitch.setOnCheckedChangeListener(this::onRtcSwitchChanged);
        binding.drawerSection.llmSwitch.setOnCheckedChangeListener(this::onLlmSwitchChanged);
        binding.drawerSection.settingsRow.setOnClickListener(this::onSettingsRowClick);
        binding.drawerSection.lockedSwitch.setOnCheckedChangeListener(this::onLockedSwitchChanged);
        binding.drawerSection.ocrSwitch.setOnCheckedChangeListener(this::onOcrSwitchChanged);
        binding.drawerSection.perfLogSwitch.setOnCheckedChangeListener(this::onPerfLogSwitchChanged);
    }

    /**
     * The locked switch and the settings row are shown but disabled.
     */
    private void syncSettingSwitches() {
        updatingSwitches = true;
        binding.drawerSection.rtcSwitch.setChecked(FeatureSwitches.isRtcEnabled(this));
        binding.drawerSection.llmSwitch.setChecked(FeatureSwitches.isLlmTtsEnabled(this));
        binding.drawerSection.lockedSwitch.setChecked(FeatureSwitches.isLockedEnabled(this));
        binding.drawerSection.lockedSwitch.setEnabled(false);
        binding.drawerSection.settingsRow.setEnabled(false);
        binding.drawerSection.ocrSwitch.setChecked(OcrSettings.isEnabled(this));
        binding.drawerSection.perfLogSwitch.setChecked(PerfLogger.isEnabledFor(getApplicationContext()));
        updatingSwitches = false;
    }

    private void onSettingsRowClick(View v) {
    }

    private void onMicButtonClick(View view) {
        toggleDrawer();
    }

    private void onVoiceToggleClick(View v) {
        showGamePicker();
    }

    private void onListeningClick(View v) {
        toggleListeningMode();
    }

    private void toggleListeningMode() {
        setListeningMode(!listeningMode);
        hideKeyboard();
    }

    private void onAvatarClick(View v) {
        exitVoiceMode();
    }

    private boolean onMicButtonLongClick(View v) {
        onEmptyLongPress();
        return false;
    }

    /**
     * An empty list shows a toast instead of an empty sheet; launching from this sheet keeps voice
     * mode on.
     */
    private void showGamePicker() {
        List<GameInfo> games = collectGameList();
        if (games.isEmpty()) {
            ToastUtil.show(getString(Strings.empty_game_list));
            return;
        }
        showGameSheet(games, getString(Strings.dialog_title_select_game), true, true);
    }

    /**
     * One entry per installed session, in the scanner's order. A session whose package matches the
     * catalogue uses the catalogue entry. Any other session gets a minimal entry built from its
     * name and package and marked supported.
     */
    private List<GameInfo> collectGameList() {
        List<GameInfo> list = new ArrayList<>();
        for (ModelSession session : InstalledAppScanner.getInstance().listSessions()) {
            GameInfo matched = null;
            for (GameInfo game : gameInfos) {
                if (session.getPackageName().equals(game.getPackageName())) {
                    matched = game;
                    break;
                }
            }
            if (matched != null) {
                list.add(matched);
            } else {
                GameInfo game = new GameInfo();
                game.setGameName(session.getDisplayName());
                game.setPackageName(session.getPackageName());
                game.setSupportStatus(true);
                list.add(game);
            }
        }
        return list;
    }

    /**
     * keepVoiceOnLaunch is carried through to launchGame, and showHeader toggles the sheet header
     * when the layout has one. Picking a game dismisses the sheet before launching.
     */
    private void showGameSheet(List<GameInfo> games, String title, boolean showHeader, boolean keepVoiceOnLaunch) {
        BottomSheetDialog dlg = new BottomSheetDialog(this);
        View content = this.getLayoutInflater().inflate(LayoutResourceIds.item_game_bottom, null);
        View header = content.findViewById(ViewIds.sheet_header);
        if (header != null) header.setVisibility(showHeader ? View.VISIBLE : View.GONE);
        RecyclerView rv = content.findViewById(ViewIds.sheet_list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        GameSheetAdapter sheetAdapter = new GameSheetAdapter(games);
        sheetAdapter.setTitle(title);
        sheetAdapter.setOnItemClickListener(game -> onGameSheetChosen(dlg, keepVoiceOnLaunch, game));
        rv.setAdapter(sheetAdapter);
        View close = content.findViewById(ViewIds.sheet_close);
        if (close != null) close.setOnClickListener(v -> dlg.dismiss());
        dlg.setContentView(content);
        dlg.show();
    }

    private void onGameSheetChosen(BottomSheetDialog dialog, boolean keepVoiceOnLaunch, GameInfo game) {
        dialog.dismiss();
        launchGame(game, keepVoiceOnLaunch);
    }

    /**
     * Leaves voice mode with a full teardown unless the caller asked to keep it.
     */
    private void launchGame(GameInfo game, boolean keepVoiceOnLaunch) {
        if (voiceOverlayShown && !keepVoiceOnLaunch) {
            exitVoiceMode();
        }
        selectedGame = game;
        GameLauncher.launch(this, game, keepVoiceOnLaunch);
    }

    /**
     * Re-clicking the selected tab does nothing. The old tab is reset and the new one styled
     * through the TextView tagged tv_period inside each tab.
     */
    private void onTabClick(int index, View view) {
        if (selectedTab == index) return;
        switchTabContent(index);
        tabLayouts[selectedTab].setBackgroundResource(android.R.color.transparent);
        ((TextView) tabLayouts[selectedTab].findViewWithTag("tv_period"))
                .setTextColor(getResources().getColor(Colors.tab_text_normal));
        LinearLayout tab = (LinearLayout) view;
        tab.setBackgroundResource(Drawables.tab_selected_bg);
        ((TextView) tab.findViewWithTag("tv_period")).setTextColor(getResources().getColor(Colors.tab_text_selected));
        selectedTab = index;
    }

    /**
     * Only indexes 0 and 1 have pages; the second tab gets a black background.
     */
    private void switchTabContent(int index) {
        binding.firstTabPage.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        binding.secondTabPage.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        binding.contentBackground.setBackgroundResource(index == 1 ? android.R.color.black : Drawables.bottom_bar_bg);
    }

    /**
     * Handles the Done and Send actions and the Enter key. The trimmed question is recorded in
     * history before the reply is requested. Blank input is ignored but still consumes the action
     * and leaves the field unchanged.
     */
    private boolean onEditorAction(TextView v, int action, KeyEvent event) {
        if (action != EditorInfo.IME_ACTION_DONE && action != EditorInfo.IME_ACTION_SEND
                && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
            return false;
        }
        String text = binding.homeSection.chatInput.getText().toString().trim();
        if (!text.isEmpty()) {
            AppLogger.info(TAG, "typed.chat.input source=home text=" + cleanSingleLine(text));
            MessageHistory.append("home", "typed_question", text);
            sendTypedQuestion(text);
            binding.homeSection.chatInput.setText("");
        }
        return true;
    }

    private void onDrawerToggleClick(View v) {
        setMicEnabled(!micEnabled);
    }

    /**
     * Consumes every event, so the view's own touch handling never runs. DOWN shrinks and dims the
     * view, UP restores it and calls performClick wherever the finger lifted, and CANCEL only
     * restores.
     */
    private void attachPressFeedback(View target) {
        target.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.92f).scaleY(0.92f).alpha(0.75f).setDuration(80).start();
                    return true;
                case MotionEvent.ACTION_UP:
                    v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(80).start();
                    v.performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(80).start();
                    return true;
            }
            return true;
        });
    }

    private void openPermissionSettings(View view) {
        Navigator.getInstance().open(this, PermissionSettingsActivity.class);
    }

    private void openStorageSettings(View view) {
        Navigator.getInstance().open(this, StorageSettingsActivity.class);
    }

    /**
     * isChange tells the binding screen whether a non-empty number is already bound.
     */
    private void openMobileBinding(View view) {
        UserInfo user = UserSession.getInstance().getUserInfo();
        boolean isChange = user != null && user.getMobile() != null && !user.getMobile().isEmpty();
        Intent intent = new Intent(this, BindMobileActivity.class);
        intent.putExtra("isChange", isChange);
        startActivity(intent);
    }

    /**
     * Session listener callback; ignores null users and any update after the activity is going
     * away.
     */
    private void onUserInfoUpdated(UserInfo user) {
        if (isFinishing() || isDestroyed() || binding == null || user == null) return;
        currentUser = user;
        showUserInfo(user);
    }

    /**
     * Each resume queues a memory sync, retries a pending voice exit and restarts the banner
     * timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        MemorySyncWorker.enqueueSync(getApplicationContext(), "main_resume");
        resumeIfPending();
        startBannerAutoScroll();
    }

    private void restartBannerAutoScroll() {
        startBannerAutoScroll();
    }

    /**
     * With RTC switched off, voice mode still opens but only a hint is shown.
     */
    private void startVoicePipeline() {
        if (!FeatureSwitches.isRtcEnabled(this)) {
            ToastUtil.show(getString(Strings.rtc_disabled_hint));
            return;
        }
        RtcManager.startVoicePipeline(this);
    }

    /**
     * Clears both talking flags before stopping RTC, so later state derivations start from
     * silence.
     */
    private void clearVoiceSession() {
        userSpeaking = false;
        assistantSpeaking = false;
        RtcManager.stopPushToTalk();
        RtcManager.stopPipeline();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner stops paging while the screen is paused; onResume starts it again.
        stopBannerAutoScroll();
    }

    @Override
    public void onDestroy() {
        UserSession.getInstance().removeListener(userInfoListener);
        disposables.dispose();
        resetVoicePanel();
        drawerHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        unregisterBannerPageCallback();
        RtcManager.stopPushToTalk();
        RtcManager.stopPipeline();
        RtcManager.setListener(null);
        LocalRtcManager.setVoiceListener(null);
        MessageHistory.removeListener(historyListener);
        // shutdown lets a reply still in flight and any queued questions finish, then ends the worker.
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Stops the frame loop and the status poller and leaves the still avatar visible.
     */
    private void resetVoicePanel() {
        animating = false;
        uiHandler.removeCallbacks(avatarFrameAnimator);
        uiHandler.removeCallbacks(voiceStatePoller);
        resetAvatarAnimation();
        binding.homeSection.voiceAvatar.setVisibility(View.VISIBLE);
        refreshAvatar();
    }

    /**
     * Cancels tracked animators, hides the bar wave container and restores each of the five bars
     * to full height.
     */
    private void resetAvatarAnimation() {
        for (ObjectAnimator animator : animators) {
            animator.cancel();
        }
        animators.clear();
        binding.homeSection.waveContainer.setVisibility(View.GONE);
        binding.homeSection.waveBar1.setScaleY(1f);
        binding.homeSection.waveBar2.setScaleY(1f);
        binding.homeSection.waveBar3.setScaleY(1f);
        binding.homeSection.waveBar4.setScaleY(1f);
        binding.homeSection.waveBar5.setScaleY(1f);
    }

    /**
     * On success the user is published to the shared session and shown in the drawer; otherwise
     * the server message is toasted.
     */
    private void handleUserInfoResult(BaseResponse<UserInfo> result) {
        if (result.isSuccess() && result.getData() != null) {
            currentUser = result.getData();
            UserSession.getInstance().setUserInfo(currentUser);
            showUserInfo(currentUser);
        } else {
            ToastUtil.show(result.getMessage());
        }
    }

    /**
     * Replaces the catalogue, then rebuilds the supported count, the vertical list, the horizontal
     * grid and the banner from the new list.
     */
    private void handleGameListResult(BaseResponse<List<GameInfo>> result) {
        if (result.isSuccess() && result.getData() != null) {
            gameInfos = result.getData();
            binding.drawerSection.gameCountText.setText(getString(Strings.drawer_game_count, countSupportedGames()));
            binding.gameListRecycler.setLayoutManager(new LinearLayoutManager(this));
            binding.gameListRecycler.setAdapter(new GameListAdapter(gameInfos));
            binding.gameGridRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            refreshGameGrid();
            setupBanner();
        } else {
            ToastUtil.show(result.getMessage());
        }
    }

    private void refreshGameGrid() {
        if (binding == null) return;
        List<GameInfo> filtered = filterInstalledGames(gameInfos);
        binding.gameGridRecycler.setAdapter(createGameGridAdapter(filtered));
    }

    private GameGridAdapter createGameGridAdapter(List<GameInfo> games) {
        GameGridAdapter adapter = new GameGridAdapter(games);
        adapter.setOnItemClickListener((game, pos) -> onGameItemClick(game, pos));
        return adapter;
    }

    private void onGameItemClick(GameInfo game, int index) {
        showSingleGameSheet(game);
    }

    private void showSingleGameSheet(GameInfo game) {
        if (game == null) return;
        List<GameInfo> list = new ArrayList<>();
        list.add(game);
        showGameSheet(list, getString(Strings.dialog_title_game_info), false, false);
    }

    /**
     * Example: three games with support flags true, false, true give 2.
     */
    private int countSupportedGames() {
        int n = 0;
        for (GameInfo g : gameInfos) if (g.isSupportStatus()) n++;
        return n;
    }

    /**
     * Returns a new list: empty for null input, every game when the debug flag is on, otherwise
     * the non-null games whose package is installed.
     */
    private List<GameInfo> filterInstalledGames(List<GameInfo> games) {
        List<GameInfo> installed = new ArrayList<>();
        if (games == null) return installed;
        if (DebugFlags.isDebugEnabled()) {
            installed.addAll(games);
            return installed;
        }
        InstalledAppScanner scanner = InstalledAppScanner.getInstance();
        for (GameInfo g : games) {
            if (g == null) continue;
            if (scanner.isInstalled(g.getPackageName())) installed.add(g);
        }
        return installed;
    }

    /**
     * Two fixed banner items, whose artwork depends on the tablet layout, each link to the
     * catalogue entry with a given package, or to null when the catalogue lacks it. The previous
     * page callback is removed first so repeated results do not stack callbacks.
     */
    private void setupBanner() {
        boolean tablet = DeviceCapabilities.isTabletLayout(this);
        List<BannerAdapter.Item> items = new ArrayList<>();
        items.add(new BannerAdapter.Item(tablet ? Drawables.ic_wzhp_p : Drawables.ic_wzhp, findGameByPackage("com.tencent.jkchess")));
        items.add(new BannerAdapter.Item(tablet ? Drawables.ic_cfm_p : Drawables.ic_cfm, findGameByPackage("com.tencent.tmgp.dfm")));

        unregisterBannerPageCallback();
        binding.bannerPager.setVisibility(View.VISIBLE);
        binding.pageIndicatorRow.setVisibility(View.VISIBLE);

        bannerAdapter = new BannerAdapter(items);
        bannerAdapter.setOnItemClickListener(this::openBannerGame);
        binding.bannerPager.setAdapter(bannerAdapter);

        int count = bannerAdapter.getDataCount();
        if (count > 1) {
            // Start in the middle of the virtual range so the banner can scroll both ways
            int start = Integer.MAX_VALUE / 2;
            // Rounds down to a multiple of count so the start position shows item 0. Example: with
            // count 2, Integer.MAX_VALUE / 2 is 1073741823, the remainder is 1 and the start is
            // 1073741822.
            start -= start % count;
            binding.bannerPager.setCurrentItem(start, false);
        }

        buildPageIndicators(count);
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Maps the virtual position back to an item index and restarts the timer, so a
                // manual swipe gets a full interval before the next automatic turn.
                if (count > 0) highlightPageIndicator(position % count);
                restartBannerAutoScroll();
            }
        };
        binding.bannerPager.registerOnPageChangeCallback(pageChangeCallback);

        startBannerAutoScroll();
    }

    /**
     * Linear search by package; a null or blank package gives null.
     */
    private GameInfo findGameByPackage(String pkg) {
        if (pkg == null || pkg.trim().isEmpty()) return null;
        for (GameInfo game : gameInfos) if (pkg.equals(game.getPackageName())) return game;
        return null;
    }

    /**
     * Banner items without a catalogue game show a hint toast instead of opening details.
     */
    private void openBannerGame(BannerAdapter.Item item) {
        if (item.game == null) {
            ToastUtil.show(getString(Strings.banner_click_hint));
            return;
        }
        Intent intent = new Intent(this, GameDetailActivity.class);
        intent.putExtra("gameInfo", new Gson().toJson(item.game));
        startActivity(intent);
    }

    /**
     * Removing first stops repeated starts from adding extra posts; a banner with fewer than two
     * items never auto-pages.
     */
    private void startBannerAutoScroll() {
        mainHandler.removeCallbacks(bannerAutoScroll);
        if (bannerAdapter != null && bannerAdapter.getDataCount() > 1) {
            mainHandler.postDelayed(bannerAutoScroll, BANNER_INTERVAL);
        }
    }

    private void stopBannerAutoScroll() {
        mainHandler.removeCallbacks(bannerAutoScroll);
    }

    private void unregisterBannerPageCallback() {
        if (pageChangeCallback == null) return;
        binding.bannerPager.unregisterOnPageChangeCallback(pageChangeCallback);
        pageChangeCallback = null;
    }

    /**
     * No dots for zero or one item; otherwise 7 dp dots with 4 dp side margins, the first one
     * active to match the start position.
     */
    private void buildPageIndicators(int count) {
        binding.pageIndicatorRow.removeAllViews();
        if (count <= 1) return;
        int size = dpToPx(7), margin = dpToPx(4);
        for (int i = 0; i < count; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, 0, margin, 0);
            dot.setLayoutParams(lp);
            dot.setBackgroundResource(i == 0 ? Drawables.dot_active : Drawables.dot_inactive);
            binding.pageIndicatorRow.addView(dot);
        }
    }

    /**
     * Exactly one dot becomes active when selectedIndex is within the child count.
     */
    private void highlightPageIndicator(int selectedIndex) {
        int childCount = binding.pageIndicatorRow.getChildCount();
        for (int i = 0; i < childCount; i++) {
            binding.pageIndicatorRow.getChildAt(i).setBackgroundResource(
                    i == selectedIndex ? Drawables.dot_active : Drawables.dot_inactive);
        }
    }

    /**
     * Asks only if the record-audio permission is missing; a denial shows a toast.
     */
    private void requestMicPermission() {
        if (!PermissionUtils.hasRecordAudioPermission(this)) {
            PermissionUtils.requestRecordAudioPermission(this, (granted, allGranted) -> {
                if (!granted) ToastUtil.show("RTC 语音通话需要麦克风权限");
            });
        }
    }

    /**
     * Key for the locally cached first-seen time, stored separately for each account id.
     */
    private static final class CacheKeys {
        private static final String USER_FIRST_SEEN_AT = "user_first_seen_at";
        private CacheKeys() { }
    }
}
