/*
 * Shows a game's detail screen with two tabs: a feature list built from per-game resource arrays,
 * and a match review panel built in code. The game arrives as JSON in the launching intent, and
 * the screen closes if it is missing. For review-capable games, refreshReview loads the review for
 * the current ReviewScope on a background executor and posts it to onReviewLoaded on the UI
 * thread. This reload runs on every resume and on every review-updated broadcast. The requestId
 * counter and the cached latestReview fields are shared by these methods: they drop stale results
 * and keep the last completed review visible while a newer load runs or fails.
 */
package com.cyrato.gameskill.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryPayloadVO;
import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryVO;
import com.cyrato.gameskill.data.model.GameInfo;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import unnamed.ActivityGameDetailBinding;
import unnamed.AppExecutors;
import unnamed.BaseActivity;
import unnamed.DeltaPlugin;
import unnamed.DeviceCapabilities;
import unnamed.GameLauncher;
import unnamed.Navigator;
import unnamed.ResIds;
import unnamed.ResourceIds;
import unnamed.ArrayIds;
import unnamed.LayoutResourceIds;
import unnamed.ReviewScope;
import unnamed.SummaryMapper;
import unnamed.TftPlugin;
import unnamed.ToastUtil;

public class GameDetailActivity extends BaseActivity {

    /**
     * Parallel two-element arrays indexed by tab position, 0 for the stats tab and 1 for the
     * review tab; selectTab relies on there being exactly two.
     */
    public TextView[] tabTitles;
    public LinearLayout[] tabContainers;
    public ImageView[] tabIndicators;
    public GameInfo gameInfo;
    /**
     * Incremented by each refreshReview call; a loaded result is applied only if its captured
     * value still equals this field.
     */
    public int requestId;
    /**
     * Scope of the last refresh; when a new scope differs from it, the cached review is cleared.
     */
    public ReviewScope currentScope;
    public MidMatchSummaryVO latestReview;
    /**
     * Match id and update time of latestReview, cached by setLatestReview for isNewerReview
     * comparisons; 0 means nothing is cached.
     */
    public String latestMatchId;
    public long latestUpdatedAt;
    /**
     * Prevents registering the receiver twice and unregistering one that was never registered.
     */
    public boolean receiverRegistered;

    public final BroadcastReceiver reviewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the review-updated action is handled; a null intent or any other action is
            // ignored.
            if (intent == null || !"com.cyrato.gameskill.action.TFT_REVIEW_UPDATED".equals(intent.getAction())) {
                return;
            }
            if (isSupportedGame()) {
                refreshReview();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return LayoutResourceIds.activity_game_detail;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        tabTitles = new TextView[]{((ActivityGameDetailBinding) binding).firstTabText, ((ActivityGameDetailBinding) binding).secondTabText};
        tabContainers = new LinearLayout[]{((ActivityGameDetailBinding) binding).statsContainer, ((ActivityGameDetailBinding) binding).reviewContainer};
        tabIndicators = new ImageView[]{((ActivityGameDetailBinding) binding).firstIndicator, ((ActivityGameDetailBinding) binding).secondIndicator};
        // Order matters: gameInfo must be parsed before renderContent reads it, and the tab arrays
        // must exist before bindListeners attaches clicks to them.
        loadGameInfo();
        renderContent();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The review reloads on every resume, not only on creation, so a review finished while the
        // screen was hidden appears when the user returns.
        if (isSupportedGame()) {
            refreshReview();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before super means no further broadcasts reach refreshReview during
        // teardown.
        unregisterReviewReceiver();
        super.onDestroy();
    }

    private void loadGameInfo() {
        String gameInfoJson = getIntent().getStringExtra("gameInfo");
        // On a missing or empty extra, gameInfo stays null, so renderContent returns early and the
        // review paths do nothing while the screen closes.
        if (TextUtils.isEmpty(gameInfoJson)) {
            ToastUtil.show("游戏信息为空");
            Navigator.getInstance().finishCurrent();
            return;
        }
        gameInfo = new Gson().fromJson(gameInfoJson, GameInfo.class);
    }

    private void renderContent() {
        if (gameInfo == null) {
            return;
        }
        bindTitle();
        populateStats();
        // Review-capable games show the loading placeholder and start listening for updates; the
        // actual load is left to refreshReview from onResume and the receiver.
        if (isSupportedGame()) {
            showLoadingState();
            registerReviewReceiver();
            return;
        }
        ((ActivityGameDetailBinding) binding).reviewContainer.removeAllViews();
        addHintText(DeviceCapabilities.isEnglish(this) ? ("No match review available") : ("暂无对局复盘"));
        addSection(
                DeviceCapabilities.isEnglish(this) ? ("Match review") : ("对局复盘"),
                DeviceCapabilities.isEnglish(this)
                        ? ("No review is available for this game yet.")
                        : ("当前游戏暂无可展示的对局复盘。")
        );
        addSpacer();
    }

    private void bindListeners() {
        ((ActivityGameDetailBinding) binding).backButton.setOnClickListener(v -> Navigator.getInstance().finishCurrent());
        ((ActivityGameDetailBinding) binding).infoButton.setOnClickListener(v -> openGameInfo());
        for (int i = 0; i < tabTitles.length; i++) {
            final int index = i;
            // The index is copied to a final local so each lambda captures its own tab position.
            tabTitles[i].setOnClickListener(v -> selectTab(index, v));
        }
    }

    public final void bindTitle() {
        ((ActivityGameDetailBinding) binding).titleText.setText(gameInfo.getLocalizedGameName(DeviceCapabilities.isEnglish(this)));
    }

    public final void openGameInfo() {
        if (gameInfo != null) {
            GameLauncher.start(this, gameInfo);
        }
    }

    public final void populateStats() {
        ((ActivityGameDetailBinding) binding).statsContainer.removeAllViews();
        String packageName = gameInfo.getPackageName();

        int backgroundRes;
        int titleArrayRes;
        int descArrayRes;

        int[] imageRes;

        boolean english = DeviceCapabilities.isEnglish(this);

        // Delta and TFT packages each pick their own header, English or Chinese title and
        // description arrays, and three feature icons; any other package returns here with the
        // list empty and the header unchanged.
        if (DeltaPlugin.isSupportedPackage(packageName)) {
            backgroundRes = ResourceIds.deltaHeaderBackground;
            titleArrayRes = english ? (ArrayIds.deltaTitlesEn) : (ArrayIds.deltaTitlesZh);
            descArrayRes = english ? (ArrayIds.deltaDescriptionsEn) : (ArrayIds.deltaDescriptionsZh);
            imageRes = new int[]{ResourceIds.deltaFirstFeatureIcon, ResourceIds.deltaSecondFeatureIcon, ResourceIds.deltaThirdFeatureIcon};
        } else if (TftPlugin.isSupportedPackage(packageName)) {
            backgroundRes = ResourceIds.tftHeaderBackground;
            titleArrayRes = english ? (ArrayIds.tftTitlesEn) : (ArrayIds.tftTitlesZh);
            descArrayRes = english ? (ArrayIds.tftDescriptionsEn) : (ArrayIds.tftDescriptionsZh);
            imageRes = new int[]{ResourceIds.tftFirstFeatureIcon, ResourceIds.tftSecondFeatureIcon, ResourceIds.tftThirdFeatureIcon};
        } else {
            return;
        }

        ((ActivityGameDetailBinding) binding).headerBackground.setBackgroundResource(backgroundRes);

        String[] titles = getResources().getStringArray(titleArrayRes);
        String[] descriptions = getResources().getStringArray(descArrayRes);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Only as many items as both arrays can fill are built: with 5 titles and 4 descriptions,
        // 4 items appear.
        int count = Math.min(titles.length, descriptions.length);
        for (int i = 0; i < count; i++) {
            View item = inflater.inflate(LayoutResourceIds.item_game_feature, ((ActivityGameDetailBinding) binding).statsContainer, false);
            TextView title = item.findViewById(ResIds.featureTitle);
            TextView desc = item.findViewById(ResIds.featureDescription);
            title.setText(titles[i]);
            desc.setText(descriptions[i]);
            // Icons repeat when there are more items than icons: with three icons, item index 3
            // uses icon 0 and index 4 uses icon 1.
            int resId =  (imageRes[i % imageRes.length]);
            ((ImageView) item.findViewById(ResIds.featureIcon)).setImageResource(resId);
            ((ActivityGameDetailBinding) binding).statsContainer.addView(item);
        }
    }

    public final void selectTab(int index, View view) {
        tabContainers[index].setVisibility(View.VISIBLE);
        tabTitles[index].setTextSize(22);
        tabIndicators[index].setVisibility(View.VISIBLE);

        // With two tabs, the other index is simply the opposite one: selecting 1 hides 0, and
        // selecting 0 hides 1.
        int otherIndex = index == 0 ? (1) : (0);
        tabContainers[otherIndex].setVisibility(View.GONE);
        tabTitles[otherIndex].setTextSize(16);
        tabIndicators[otherIndex].setVisibility(View.INVISIBLE);
    }

    public final void refreshReview() {
        // When ReviewScope.of returns null, the refresh stops and the panel is left as it is.
        ReviewScope scope = ReviewScope.of(this, gameInfo == null ? (null) : (gameInfo.getPackageName()));
        if (scope == null) {
            return;
        }
        // A scope change drops the cached review, so a review from the previous scope is never
        // kept or compared against.
        if (!scope.equals(currentScope)) {
            currentScope = scope;
            setLatestReview(null);
        }

        // The captured value tags this load. For example, two quick refreshes produce 1 and 2;
        // when result 1 arrives after load 2 has started, result 1 is discarded.
        final int currentRequest = ++requestId;
        // With a review already cached, the old content stays visible during the reload instead of
        // being replaced by the loading placeholder.
        if (latestReview == null) {
            showLoadingState();
        }

        Runnable worker = () -> {
            MidMatchSummaryVO summary = null;
            boolean failed = false;
            try {
                summary = scope.load(getApplicationContext());
            } catch (RuntimeException exception) {
                Log.e("GameDetailActivity", "Failed to load scoped match review", exception);
                failed = true;
            }

            final boolean finalFailed = failed;
            final MidMatchSummaryVO finalSummary = summary;

            // View changes must happen on the UI thread, so the result is posted back rather than
            // bound here.
            runOnUiThread(() -> onReviewLoaded(currentRequest, scope, finalFailed, finalSummary));
        };

        AppExecutors.background.execute(worker);
    }

    public final void onReviewLoaded(int requestId, ReviewScope sourceScope, boolean failed, MidMatchSummaryVO summary) {
        // Ignore results of an outdated request or of a scope that no longer matches this game.
        if (requestId != this.requestId
                || isFinishing()
                || isDestroyed()
                || !sourceScope.equals(ReviewScope.of(this, gameInfo.getPackageName()))) {
            return;
        }
        // A failed load falls back to showRetryState, which still shows any cached review.
        if (failed) {
            showRetryState();
            return;
        }
        if (summary != null) {
            // An older or identical result leaves the cache unchanged, and the cached review is
            // bound instead. latestReview is non-null here because isNewerReview returns true when
            // nothing is cached.
            if (isNewerReview(summary)) {
                setLatestReview(summary);
            }
            bindSummary(latestReview);
        } else {
            // When the load returns nothing, the last completed review stays on screen, or the
            // empty state appears if none was ever loaded.
            if (latestReview != null) {
                bindSummary(latestReview);
            } else {
                bindSummary(null);
            }
        }
    }

    public final void bindSummary(MidMatchSummaryVO summary) {
        ((ActivityGameDetailBinding) binding).reviewContainer.removeAllViews();
        // A null summary renders the Chinese-only placeholder for "no finished review yet".
        if (summary == null) {
            addHintText("暂无已结束的对局复盘");
            addSection("对局复盘", "完成一局金铲铲对局后，系统会在识别到结算名次时生成复盘。下一把游戏结束前，这里会保持上一把已完成复盘。");
            addSpacer();
            return;
        }

        MidMatchSummaryPayloadVO payload = summary.getSummary();
        String summaryTitle = payload == null ? (null) : (payload.getSummaryTitle());
        Integer rank = summary.getFinalRank();
        // The hint shows the rank with its rankLabel category, e.g. rank 3 gets the top-four
        // label; a summary title, if present, goes on a second line.
        String rankText = rank == null
                ? ("最新对局复盘")
                : ("最新对局复盘：第" + rank + "名，" + rankLabel(rank));
        addHintText(TextUtils.isEmpty(summaryTitle) ? (rankText) : (rankText + "\n" + summaryTitle));

        String summaryText = summary.getSummaryText();
        // The overview text falls back first to the title, then to a fixed "summary is empty"
        // message.
        if (TextUtils.isEmpty(summaryText)) {
            summaryText = TextUtils.isEmpty(summaryTitle)
                    ? ("这局已完成结算，但复盘摘要暂时为空。")
                    : (summaryTitle);
        }
        String updatedAt = formatTime(summary.getUpdatedAt());
        // The update-time line is appended only when formatTime returns text, i.e. for a positive
        // timestamp.
        String overview = TextUtils.isEmpty(updatedAt)
                ? (summaryText)
                : (summaryText + "\n\n更新时间：" + updatedAt);
        Map<String, String> sections = SummaryMapper.toSections(payload);
        addSection("对局概要", overview);

        // Sections from SummaryMapper follow the overview, in the map's own iteration order.
        for (Map.Entry<String, String> entry : sections.entrySet()) {
            addSection(entry.getKey(), entry.getValue());
        }
        addSpacer();
    }

    public final void showLoadingState() {
        ((ActivityGameDetailBinding) binding).reviewContainer.removeAllViews();
        addHintText("正在读取最新对局复盘...");
        addSection("对局复盘", "完成一局金铲铲对局并识别到结算名次后，这里会展示最新复盘。");
        addSpacer();
    }

    public final void showRetryState() {
        // The cached review, if any, is redrawn first, so the failure notice and retry link are
        // appended below it rather than replacing it.
        if (latestReview != null) {
            bindSummary(latestReview);
        } else {
            ((ActivityGameDetailBinding) binding).reviewContainer.removeAllViews();
        }

        boolean english = DeviceCapabilities.isEnglish(this);
        addHintText(english ? ("Unable to load the latest review") : ("最新复盘读取失败"));

        TextView retry = new TextView(this);
        retry.setText(english ? ("Tap to retry") : ("点击重试"));
        retry.setTextColor(Color.parseColor("#FFA500"));
        retry.setTextSize(16);
        retry.setPadding(0, dpToPx(12), 0, dpToPx(12));
        // Tapping retry starts a new refresh with a new request id.
        retry.setOnClickListener(v -> refreshReview());
        ((ActivityGameDetailBinding) binding).reviewContainer.addView(retry);
        addSpacer();
    }

    public final boolean isSupportedGame() {
        // Only packages accepted by TftPlugin have reviews; a null gameInfo counts as unsupported.
        return gameInfo != null && TftPlugin.isSupportedPackage(gameInfo.getPackageName());
    }

    public final void registerReviewReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter("com.cyrato.gameskill.action.TFT_REVIEW_UPDATED");
        // From API 33, a runtime-registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(reviewReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(reviewReceiver, filter);
        }
        receiverRegistered = true;
    }

    public final void unregisterReviewReceiver() {
        if (!receiverRegistered) {
            return;
        }
        // Any exception from unregisterReceiver is swallowed, and the flag is cleared either way.
        try {
            unregisterReceiver(reviewReceiver);
        } catch (Throwable ignored) {
        }
        receiverRegistered = false;
    }

    public final boolean isNewerReview(MidMatchSummaryVO summary) {
        if (summary == null) {
            return false;
        }
        if (latestReview == null) {
            return true;
        }
        // A different match id counts as newer regardless of time; for the same match, only a
        // strictly later updatedAt counts. E.g. with A at 1000 cached: A at 1000 is rejected, A at
        // 1500 is accepted, and B at 500 is accepted.
        if (!TextUtils.equals(latestMatchId, summary.getMatchId())) {
            return true;
        }
        return summary.getUpdatedAt() > latestUpdatedAt;
    }

    public final void setLatestReview(MidMatchSummaryVO summary) {
        // Keeps the review, its id and its timestamp in step; null resets them to null, null and
        // 0.
        latestReview = summary;
        latestMatchId = summary == null ? (null) : (summary.getMatchId());
        latestUpdatedAt = summary == null ? (0L) : (summary.getUpdatedAt());
    }

    public final int dpToPx(int dp) {
        // Rounds dp times screen density, e.g. 12 dp at density 2.75 gives 33 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final String formatTime(long timestamp) {
        // Zero or negative timestamps yield an empty string, which bindSummary treats as "no time
        // line".
        if (timestamp <= 0L) {
            return "";
        }
        // Formats epoch milliseconds in the device's default time zone with a fixed pattern and
        // Chinese locale, creating a new formatter on each call.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        return formatter.format(new Date(timestamp));
    }

    public final void addSpacer() {
        View spacer = new View(this);
        ((ActivityGameDetailBinding) binding).reviewContainer.addView(spacer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(30)));
    }

    public final void addDivider() {
        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#333333"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dpToPx(1)));
        params.setMargins(0, dpToPx(16), 0, dpToPx(16));
        ((ActivityGameDetailBinding) binding).reviewContainer.addView(divider, params);
    }

    /**
     * Adds a bold orange line with a 12 dp top margin to the review panel; it is used for status
     * and headline text.
     */
    public final void addHintText(String text) {
        TextView hint = new TextView(this);
        hint.setText(text);
        hint.setTextColor(Color.parseColor("#FFA500"));
        hint.setTextSize(16);
        hint.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        hint.setLineSpacing(dpToPx(4), 1.0f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dpToPx(12), 0, 0);
        ((ActivityGameDetailBinding) binding).reviewContainer.addView(hint, params);
    }

    public final void addSection(String title, String content) {
        // Each section starts with a divider, so consecutive sections are visually separated.
        addDivider();

        TextView sectionTitle = new TextView(this);
        sectionTitle.setText(title);
        sectionTitle.setTextColor(Color.WHITE);
        sectionTitle.setTextSize(18);
        sectionTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 0, 0, dpToPx(8));
        ((ActivityGameDetailBinding) binding).reviewContainer.addView(sectionTitle, titleParams);

        TextView body = new TextView(this);
        // Empty or null content shows a placeholder instead of a blank body.
        body.setText(TextUtils.isEmpty(content) ? ("暂无。") : (content));
        body.setTextColor(Color.parseColor("#CCCCCC"));
        body.setTextSize(14);
        body.setLineSpacing(dpToPx(6), 1.0f);
        ((ActivityGameDetailBinding) binding).reviewContainer.addView(body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public final String rankLabel(int rank) {
        // Rank 1 gets the first label, any other value up to 4 gets the second, and anything above
        // 4 gets the third.
        if (rank == 1) {
            return "吃鸡";
        }
        if (rank <= 4) {
            return "吃分";
        }
        return "未吃分";
    }
}
