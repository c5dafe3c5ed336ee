package app.cynovia.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.reader.R;

import java.util.ArrayList;

/**
 * Table-of-contents rows built from three parallel lists, where the same index in each list
 * describes one chapter.
 */
public class BookContentsAdapter extends RecyclerView.Adapter<BookContentsAdapter.ChapterViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Only chapterNames sets the row count, so chapterNumbers and pageNumbers need at least as
     * many entries or binding a row throws IndexOutOfBoundsException.
     */
    private final ArrayList<String> chapterNames;
    private final ArrayList<String> chapterNumbers;
    private final ArrayList<String> pageNumbers;
    private OnChapterClickListener listener;

    // data is passed into the constructor
    public BookContentsAdapter(Context context,
                               ArrayList<String> chapterNames,
                               ArrayList<String> chapterNumbers,
                               ArrayList<String> pageNumbers) {
        this.inflater = LayoutInflater.from(context);
        this.chapterNames = chapterNames;
        this.chapterNumbers = chapterNumbers;
        this.pageNumbers = pageNumbers;
    }

    // inflates the row layout from xml when needed
    @Override
    public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_book_contents, parent, false);
        return new ChapterViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(ChapterViewHolder holder, int position) {
        holder.chapterNameView.setText(chapterNames.get(position));
        holder.chapterNumberView.setText(chapterNumbers.get(position));
        holder.pageNumberView.setText(pageNumbers.get(position));
        // Reset on every bind, because a recycled row keeps whatever typeface its views last had.
        holder.chapterNameView.setTypeface(null, Typeface.NORMAL);
        holder.pageNumberView.setTypeface(null, Typeface.NORMAL);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return chapterNames.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ChapterViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        TextView chapterNameView;
        TextView pageNumberView;
        TextView chapterNumberView;

        ChapterViewHolder(View itemView) {
            super(itemView);

            // The row layout must contain all three ids, since binding writes to each view without
            // a null check.
            chapterNameView = itemView.findViewById(R.id.tvChapterName);
            chapterNumberView = itemView.findViewById(R.id.tvChapterNumber);
            pageNumberView = itemView.findViewById(R.id.tvPageNumber);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are dropped while no listener is set.
            if (listener != null) listener.onItemClick(getAdapterPosition());
        }
    }

    // allows clicks on the RecyclerView item to be consumed in the
    // listener implemented in the containing activity or fragment.
    public interface OnChapterClickListener {
        void onItemClick(int thisPosition);
    }

    // allows clicks events to be consumed
    public void setListener(OnChapterClickListener listener) {
        this.listener = listener;
    }

}
