/*
 * The title row is built in code, and a layout is inflated only for game rows. The title is
 * optional, so the lookup from position to game subtracts one only while a title is set. A click
 * hands the bound GameInfo to a Consumer that is looked up at the moment of the click.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyrato.gameskill.data.model.GameInfo;

import java.util.List;
import java.util.function.Consumer;

/** Rows of the home screen's game sheet: a title row, then one row per game (icon and name). */
public class GameSheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_GAME = 1;

    public final List<GameInfo> games;
    public String title;
    public Consumer<GameInfo> listener;

    public GameSheetAdapter(List<GameInfo> games) {
        this.games = games;
    }

    /**
     * Notifies a full change because setting or clearing a title adds or removes a row and shifts
     * every game row by one.
     */
    public void setTitle(String title) {
        this.title = title;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(Consumer<GameInfo> listener) {
        this.listener = listener;
    }

    private boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        // With title "Picks" and three games, position 0 is the title and positions 1 to 3 are
        // games; with a null or empty title, every position is a game.
        return hasTitle() && position == 0 ? TYPE_TITLE : TYPE_GAME;
    }

    @Override
    public int getItemCount() {
        return games.size() + (hasTitle() ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_TITLE) {
            TextView titleView = new TextView(parent.getContext());
            titleView.setTextSize(18);
            titleView.setTextColor(0xFFFFFFFF);
            // setTextSize takes sp here, while the 24 of bottom padding is in raw pixels.
            titleView.setPadding(0, 0, 0, 24);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the plain
            // TextView.
            return new RecyclerView.ViewHolder(titleView) { };
        }
        return new GameViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(LayoutResourceIds.item_game_sheet, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof GameViewHolder)) {
            ((TextView) holder.itemView).setText(title);
            return;
        }
        // Example: with a title, position 2 reads games.get(1); without one it reads games.get(2).
        GameInfo game = games.get(position - (hasTitle() ? 1 : 0));
        GameViewHolder gameHolder = (GameViewHolder) holder;
        boolean english = DeviceCapabilities.isEnglish(holder.itemView.getContext());
        gameHolder.nameText.setText(game.getLocalizedGameName(english));
        Glide.with(gameHolder.iconView.getContext())
                .load(game.getLocalizedGameIcon(english))
                .placeholder(ResourceIds.defaultGameIcon)
                .into(gameHolder.iconView);
        // The listener field is read at click time, so a listener set after binding still gets the
        // click; with none set, the click is ignored.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.accept(game);
            }
        });
    }

    public static class GameViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView nameText;

        public GameViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ResIds.gameIcon);
            nameText = itemView.findViewById(ResIds.gameName);
        }
    }
}
