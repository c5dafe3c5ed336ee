package app.cynovia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.reader.R;

import java.util.List;

/**
 * Titles and icons are parallel sources. Only titles sets the row count, so iconIds needs at least
 * as many entries.
 */
public class LiteratureAdapter extends RecyclerView.Adapter<LiteratureAdapter.LiteratureViewHolder> {

    private final LayoutInflater inflater;
    List<String> titles;
    int[] iconIds;
    private OnLiteratureClickListener listener;

    // data is passed into the constructor
    public LiteratureAdapter(Context context, int[] iconIds, List<String> titles) {
        this.inflater = LayoutInflater.from(context);
        this.iconIds = iconIds;
        this.titles = titles;
    }

    // rows with a blank icon are headers (type 1), all others are items (type 2)
    @Override
    public int getItemViewType(int position) {
        // Header rows are recognised only by the ic_blank icon, so any item using ic_blank is
        // drawn as a header.
        if (iconIds[position] == R.drawable.ic_blank) {
            return 1;
        } else {
            return 2;
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public LiteratureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any viewType other than 1 gets the item layout.
        if (viewType == 1) {
            view = inflater.inflate(R.layout.row_literature_header, parent, false);
        } else {
            view = inflater.inflate(R.layout.row_literature, parent, false);
        }
        return new LiteratureViewHolder(view);
    }


    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(LiteratureViewHolder holder, int position) {
        String s = titles.get(position);
        holder.titleView.setText(titles.get(position));

        // A title containing "↗" marks a link row and gets the link_to_official subtitle. Both
        // branches set visibility because views are recycled.
        if (s.contains("↗")) {
            holder.subtitleView.setText(R.string.link_to_official);
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }

        holder.iconView.setImageResource(iconIds[position]);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return titles.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class LiteratureViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        TextView titleView;
        TextView subtitleView;
        ImageView iconView;

        LiteratureViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tvTitle);
            // Both layouts need tvSubTitle and imageViewIcon, because headers are bound through
            // the same code.
            subtitleView = itemView.findViewById(R.id.tvSubTitle);
            iconView = itemView.findViewById(R.id.imageViewIcon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) listener.onItemClick(getAdapterPosition());
        }
    }

    // allows clicks on the RecyclerView item to be consumed in the
    // listener implemented in the containing activity or fragment.
    public interface OnLiteratureClickListener {
        void onItemClick(int thisPosition);
    }

    // allows clicks events to be consumed
    public void setListener(OnLiteratureClickListener listener) {
        this.listener = listener;
    }

}
