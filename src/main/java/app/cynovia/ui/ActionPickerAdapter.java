package app.cynovia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.reader.R;

import java.util.List;

/**
 * Shows one text row per string in items and reports a clicked row through the listener given to
 * setListener.
 */
public class ActionPickerAdapter extends RecyclerView.Adapter<ActionPickerAdapter.ActionViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Kept by reference, not copied, so the row count and titles follow this list and callers must
     * notify the adapter after changing it.
     */
    List<String> items;
    private OnActionClickListener listener;

    // data is passed into the constructor
    public ActionPickerAdapter(Context context, List<String> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    // inflates the row layout from xml when needed
    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_action_picker, parent, false);
        return new ActionViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        // position is always below items.size(), the count getItemCount reports.
        holder.titleView.setText(items.get(position));
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return items.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ActionViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        TextView titleView;

        ActionViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tvActionTitle);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, clicks on a row are ignored.
            if (listener != null) listener.onItemClick(getAdapterPosition());
        }
    }

    // allows clicks on the RecyclerView item to be consumed in the
    // listener implemented in the containing activity or fragment.
    public interface OnActionClickListener {
        void onItemClick(int thisPosition);
    }

    // allows clicks events to be consumed
    public void setListener(OnActionClickListener listener) {
        this.listener = listener;
    }

}
