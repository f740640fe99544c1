/*
 * Shows a grid of games as icons and keeps one cell selected. Binding loads each icon and paints
 * the selection background. A click moves the selection, rebinds every row, then tells the
 * listener. The selection is held in a static field, so every instance of this adapter shares it,
 * and it outlives any one adapter.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrato.gameskill.data.model.GameInfo;

import java.util.List;

public class GameGridAdapter extends RecyclerView.Adapter<GameGridAdapter.GameViewHolder> {
    /**
     * Adapter position of the highlighted cell. It starts at 0, so the first game shows as
     * selected until a click moves it.
     */
    public static int selectedPosition;
    public OnGameClickListener listener;
    public final List<GameInfo> items;

    public interface OnGameClickListener {
        void onGameClick(GameInfo gameInfo, int i);
    }

    public static class GameViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public LinearLayout itemLayout;

        public GameViewHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(ResIds.gameIcon);
            this.itemLayout = (LinearLayout) view.findViewById(ResIds.gameItemLayout);
        }
    }

    public GameGridAdapter(List<GameInfo> list) {
        this.items = list;
    }

    public final void onItemClicked(int i, GameInfo gameInfo, View view) {
        selectedPosition = i;
        // Rebinding all rows is what clears the highlight from the previous cell and draws it on
        // the new one.
        notifyDataSetChanged();
        OnGameClickListener onGameClickListener = this.listener;
        if (onGameClickListener != null) {
            onGameClickListener.onGameClick(gameInfo, i);
        }
    }

    public void bindGameItem(GameViewHolder gameViewHolder, int i) {
        GameInfo gameInfo = this.items.get(i);
        boolean z = selectedPosition == i;
        boolean englishUi = DeviceCapabilities.isEnglish(gameViewHolder.itemView.getContext());
        com.bumptech.glide.Glide.with(gameViewHolder.iconView.getContext()).load(gameInfo.getLocalizedGameIcon(englishUi)).placeholder(ResourceIds.defaultGameIcon).into(gameViewHolder.iconView);
        if (z) {
            gameViewHolder.itemLayout.setBackgroundResource(ResourceIds.selectedGameBackground);
        } else {
            // Holders are recycled, so the background must be cleared here or a reused row would
            // keep the highlight.
            gameViewHolder.itemLayout.setBackground(null);
        }
        // The click handler captures this bind's position and item; the next rebind replaces it
        // with fresh ones.
        gameViewHolder.itemView.setOnClickListener(view -> onItemClicked(i, gameInfo, view));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setOnItemClickListener(OnGameClickListener onGameClickListener) {
        this.listener = onGameClickListener;
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new GameViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutResourceIds.item_game_grid, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(GameViewHolder gameViewHolder, int i) {
        bindGameItem(gameViewHolder, i);
    }
}
