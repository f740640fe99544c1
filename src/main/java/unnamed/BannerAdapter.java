package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrato.gameskill.data.model.GameInfo;

import java.util.List;
import java.util.function.Consumer;

/**
 * Banner pages of the home screen over a virtual, endless range: with more than one item the pager
 * counts Integer.MAX_VALUE pages and page {@code position % count} shows item {@code position %
 * count}, so it can scroll either way from the middle.
 */
public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

    /** One banner: its image and the game it opens (null when the server does not list it). */
    public static final class Item {
        public final int drawableRes;
        public final GameInfo game;

        public Item(int drawableRes, GameInfo game) {
            this.drawableRes = drawableRes;
            this.game = game;
        }
    }

    public final List<Item> items;
    public Consumer<Item> listener;

    public BannerAdapter(List<Item> items) {
        this.items = items;
    }

    public void setOnItemClickListener(Consumer<Item> listener) {
        this.listener = listener;
    }

    /** The number of real items. */
    public int getDataCount() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        return items.size() > 1 ? Integer.MAX_VALUE : items.size();
    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BannerViewHolder((ImageView) LayoutInflater.from(parent.getContext())
                .inflate(LayoutResourceIds.item_banner, parent, false));
    }

    @Override
    public void onBindViewHolder(BannerViewHolder holder, int position) {
        Item item = items.get(position % items.size());
        holder.image.setImageResource(item.drawableRes);
        holder.image.setOnClickListener(v -> {
            if (listener != null) {
                listener.accept(item);
            }
        });
    }

    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;

        public BannerViewHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
