/*
 * Binds a list of GameInfo entries to game cards in a RecyclerView. onCreateViewHolder inflates a
 * card, and GameViewHolder looks up its child views once. onBindViewHolder fills the background
 * image through Glide, the name, a description with a fallback string, the badge through
 * bindBadge, and a fresh set of tag chips, all in the language that DeviceCapabilities reports for
 * the card's context. A card is clickable only when InstalledAppScanner reports the game's package
 * as installed. A click serializes the GameInfo to JSON, opens GameDetailActivity, and then
 * notifies the optional listener.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.cyrato.gameskill.App;
import com.cyrato.gameskill.data.model.GameInfo;
import com.cyrato.gameskill.ui.activity.GameDetailActivity;

import java.util.List;

/**
 * 游戏列表适配器
 */
public class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.GameViewHolder> {
    /**
     * Held by reference and read on every bind and count query, so later changes to this list show
     * up the next time items are bound.
     */
    public final List<GameInfo> games;
    /**
     * Optional, and may stay null; openDetail calls it only after the detail activity has been
     * started.
     */
    public GameGridAdapter.OnGameClickListener listener;

    public GameListAdapter(List<GameInfo> games) {
        this.games = games;
    }

    /**
     * Converts dp to pixels with the app-wide density, and the added 0.5 rounds to the nearest
     * pixel; at density 2.75, dp(8) gives 22.5, cast to 22.
     */
    public final int dp(int value) {
        return (int) (value * App.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns null for empty text or for text that Color.parseColor rejects, so callers can fall
     * back to resource colors instead of failing.
     */
    public static Integer parseColorOrNull(String colorText) {
        if (TextUtils.isEmpty(colorText)) {
            return null;
        }
        try {
            return Color.parseColor(colorText);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Hides the badge when there is no game, when shouldShowBadge is false, or when the localized
     * text is empty. The background color and the text color each fall back to their resource
     * defaults on their own, so a valid background with a bad text color still gets the custom
     * background.
     */
    public final void bindBadge(TextView badgeText, GameInfo gameInfo, boolean englishUi) {
        if (gameInfo == null || !gameInfo.shouldShowBadge()) {
            badgeText.setVisibility(View.GONE);
            return;
        }

        String badge = gameInfo.getLocalizedBadgeText(englishUi);
        if (TextUtils.isEmpty(badge)) {
            badgeText.setVisibility(View.GONE);
            return;
        }

        badgeText.setText(badge);
        badgeText.setVisibility(View.VISIBLE);

        Integer bgColor = parseColorOrNull(gameInfo.getBadgeBackgroundColor());
        Integer textColor = parseColorOrNull(gameInfo.getBadgeTextColor());

        if (bgColor != null) {
            // Creates a new rounded drawable on each bind, with an 8 dp corner radius, so recycled
            // views never share one drawable.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(bgColor);
            bg.setCornerRadius(dp(8));
            badgeText.setBackground(bg);
        } else {
            badgeText.setBackgroundResource(ResourceIds.gameBadgeBackground);
        }

        if (textColor != null) {
            badgeText.setTextColor(textColor);
        } else {
            badgeText.setTextColor(badgeText.getResources().getColor(Colors.game_badge_text));
        }
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutResourceIds.item_game_card, parent, false);
        return new GameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GameViewHolder holder, int position) {
        GameInfo gameInfo = games.get(position);

        Context context = holder.itemView.getContext();
        // The language is chosen again on every bind, so it follows the context of the view being
        // bound.
        boolean englishUi = DeviceCapabilities.isEnglish(context);

        // 加载游戏背景图
        Glide.with(holder.backgroundImage.getContext())
                .load(gameInfo.getLocalizedGameBackgroundImage(englishUi))
                .placeholder(ResourceIds.gameCardPlaceholder)
                .into(holder.backgroundImage);

        // 设置游戏名称
        holder.nameText.setText(gameInfo.getLocalizedGameName(englishUi));

        String description = gameInfo.getLocalizedGameDescription(englishUi);
        // An empty localized description falls back to the default description string, so a
        // recycled card never keeps an older text.
        if (TextUtils.isEmpty(description)) {
            description = context.getString(StringRes.game_default_description);
        }
        holder.descriptionText.setText(description);

        bindBadge(holder.badgeText, gameInfo, englishUi);

        // 设置标签
        holder.tagLayout.removeAllViews();
        // Recycled holders still hold the previous game's chips, so the layout is cleared first,
        // and each tag then gets a new trimmed white TextView.
        List<String> tags = gameInfo.getLocalizedGameTagList(englishUi);
        for (String tag : tags) {
            TextView tagView = new TextView(holder.tagLayout.getContext());
            tagView.setText(tag.trim());
            tagView.setTextColor(holder.itemView.getResources().getColor(android.R.color.white));
            tagView.setTextSize(12);
            tagView.setBackgroundResource(ResourceIds.gameTagBackground);
            // Chips get 8 dp of horizontal and 3 dp of vertical padding, plus a 2 dp margin on
            // every side inside the flexbox.
            int paddingH = dp(8);
            int paddingV = dp(3);
            tagView.setPadding(paddingH, paddingV, paddingH, paddingV);

            FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT,
                    FlexboxLayout.LayoutParams.WRAP_CONTENT);
            int margin = dp(2);
            lp.setMargins(margin, margin, margin, margin);
            tagView.setLayoutParams(lp);

            holder.tagLayout.addView(tagView);
        }

        // 设置点击事件
        View.OnClickListener clickListener = v -> onItemClick(gameInfo, position, v);

        // The lambda above captures the bind-time position. The else branch has to clear the
        // listeners and clickability, because a recycled holder may still carry them from an
        // installed game.
        if (InstalledAppScanner.getInstance().isInstalled(gameInfo.getPackageName())) {
            holder.itemView.setOnClickListener(clickListener);
            holder.detailView.setOnClickListener(clickListener);
            holder.itemView.setClickable(true);
            holder.detailView.setClickable(true);
        } else {
            // 清除点击事件
            holder.itemView.setOnClickListener(null);
            holder.detailView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            holder.detailView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    public final void onItemClick(GameInfo gameInfo, int position, View v) {
        openDetail(v, gameInfo, position);
    }

    /**
     * Gson writes the whole GameInfo into the "gameInfo" extra as a JSON string. The activity is
     * started from the clicked view's context before the listener runs.
     */
    public final void openDetail(View v, GameInfo gameInfo, int position) {
        Intent intent = new Intent(v.getContext(), GameDetailActivity.class);
        Gson converter = new Gson();
        String gameInfoJson = converter.toJson(gameInfo);
        intent.putExtra("gameInfo", gameInfoJson);
        v.getContext().startActivity(intent);
        if (listener != null) {
            listener.onGameClick(gameInfo, position);
        }
    }

    /**
     * Looks up each child once at creation; findViewById yields null if the card layout lacks an
     * id.
     */
    public static class GameViewHolder extends RecyclerView.ViewHolder {
        public ImageView backgroundImage;
        public TextView nameText;
        public TextView badgeText;
        public TextView descriptionText;
        public TextView detailView;
        public FlexboxLayout tagLayout;

        public GameViewHolder(View itemView) {
            super(itemView);
            backgroundImage = itemView.findViewById(ResIds.gameBackground);
            nameText = itemView.findViewById(ResIds.gameName);
            badgeText = itemView.findViewById(ResIds.gameBadge);
            descriptionText = itemView.findViewById(ResIds.gameDescription);
            detailView = itemView.findViewById(ResIds.gameDetail);
            tagLayout = itemView.findViewById(ResIds.gameTags);
        }
    }
}
