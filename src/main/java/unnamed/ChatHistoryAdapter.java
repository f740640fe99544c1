package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrato.gameskill.R;

import java.util.List;

/**
 * Chat bubbles over the {@link MessageHistory} messages: the assistant's on the left, the user's on
 * the right. The list is the caller's; {@link #refresh()} reloads it from the history.
 */
public class ChatHistoryAdapter extends RecyclerView.Adapter<ChatHistoryAdapter.MessageViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Chat.Message item, int position);
    }

    public final Context context;
    public final List<Chat.Message> messages;
    public OnItemClickListener listener;
    public RecyclerView recyclerView;

    public ChatHistoryAdapter(Context context, List<Chat.Message> messages) {
        this.context = context;
        this.messages = messages;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** The list this adapter feeds; a message that arrives while it lays out is added after the pass. */
    public void attachTo(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void addMessage(Chat.Message message) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(() -> addMessage(message));
            return;
        }
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    /** Reloads every message from the history, after it was cleared or switched to another account. */
    public void refresh() {
        messages.clear();
        messages.addAll(MessageHistory.snapshot(context).getEntries());
        notifyDataSetChanged();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutResourceIds.item_chat_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Chat.Message message = messages.get(position);
        holder.messageText.setText(message.text);
        holder.row.setGravity(message.flag ? Gravity.START : Gravity.END);
        holder.messageText.setBackgroundResource(message.flag ? Drawables.bg_chat_assistant : Drawables.bg_chat_user);
        holder.itemView.setOnClickListener(v -> {
            int index = holder.getAdapterPosition();
            if (listener != null && index != RecyclerView.NO_POSITION) {
                listener.onItemClick(messages.get(index), index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout row;
        public final TextView messageText;

        public MessageViewHolder(View itemView) {
            super(itemView);
            row = (LinearLayout) itemView;
            messageText = itemView.findViewById(R.id.messageText);
        }
    }
}
