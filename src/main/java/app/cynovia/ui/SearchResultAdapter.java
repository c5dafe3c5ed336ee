package app.cynovia.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.data.BookLine;
import app.cynovia.reader.R;
import app.cynovia.reader.extras.LiteratureDatabase;

import java.util.List;

/**
 * One row per matching BookLine, showing the line text, the chapter title with its page, and a
 * color mark.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {

    List<BookLine> results;
    private final LayoutInflater inflater;
    private OnSearchResultClickListener listener;


    // data is passed into the constructor
    public SearchResultAdapter(Context context, List<BookLine> results) {
        this.inflater = LayoutInflater.from(context);
        this.results = results;
    }

    // inflates the row layout from xml when needed
    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_search_result, parent, false);
        return new SearchResultViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, int position) {
        BookLine line = results.get(position);
        holder.titleView.setText(line.text);
        // A line in "Chapter 1" with pageId 12 shows "Chapter 1 (12)".
        String s = line.getChapterTitle() + " (" + line.pageId + ")";
        holder.subtitleView.setText(s);

        // A positive colorId is a highlight. Its color name is read from the database and gets a
        // '#' prefix, so it must be hex digits.
        if (results.get(position).colorId > 0) {
            int color = Color.parseColor("#" + LiteratureDatabase.getInstance().getHighlightColorName(line.colorId));
            holder.colorView.setColorFilter(color);
            holder.colorView.setVisibility(View.VISIBLE);
        } else {
            // Unhighlighted rows get a fixed #eeeeee tint. Visibility is not set here, so the view
            // keeps whatever visibility it already had.
            int color = Color.parseColor("#eeeeee");
            holder.colorView.setColorFilter(color);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return results.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class SearchResultViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        TextView titleView;
        TextView subtitleView;
        ImageView colorView;

        SearchResultViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tvTitle);
            subtitleView = itemView.findViewById(R.id.tvSubTitle);
            colorView = itemView.findViewById(R.id.imageView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored while no listener is set.
            if (listener != null) listener.onItemClick(getAdapterPosition());
        }
    }

    // allows clicks on the RecyclerView item to be consumed in the
    // listener implemented in the containing activity or fragment.
    public interface OnSearchResultClickListener {
        void onItemClick(int thisPosition);
    }

    // allows clicks events to be consumed
    public void setListener(OnSearchResultClickListener listener) {
        this.listener = listener;
    }
}
