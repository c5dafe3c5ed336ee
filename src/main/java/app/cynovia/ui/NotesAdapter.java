/*
 * Lists notes or bookmarks, chosen by noteType, in small or large rows chosen once in the
 * constructor from the "view_type" preference. Each bind fills the row from its Note and, where
 * needed, looks up the highlight color name and the noted line through LiteratureDatabase. Tapping
 * a row sends its position to OnNoteClickListener. The row's jump button instead posts a
 * JUMP_TO_LINE AnalyticsEvent on the default EventBus, carrying the line and chapter ids.
 */
package app.cynovia.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.data.BookLine;
import app.cynovia.data.Note;
import app.cynovia.reader.R;
import app.cynovia.reader.extras.AnalyticsEvent;
import app.cynovia.reader.extras.LiteratureDatabase;
import app.cynovia.reader.extras.ReaderUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteViewHolder> {

    private final LayoutInflater inflater;
    private final int noteType;        // 1 : Note, 2 : Bookmark
    private final int viewType;        // 1 : small rows, 2 : large rows
    ArrayList<Note> notes;
    private OnNoteClickListener listener;


    // data is passed into the constructor
    public NotesAdapter(Context context,
                        ArrayList<Note> notes,
                        int noteType) {
        this.inflater = LayoutInflater.from(context);
        this.notes = notes;
        this.noteType = noteType;

        // Any stored value other than 1 selects large rows. The preference is read only here, so a
        // change to it takes a new adapter.
        if (ReaderUtils.getIntPref(context, "view_type") == 1) {
            this.viewType = 1;
        } else {
            this.viewType = 2;
        }
    }

    private static void jumpToLine(Note note, View view) {
        Bundle bundle = new Bundle();

        // The line is fetched to get its chapterId; both ids then go into the event bundle.
        BookLine line = LiteratureDatabase.getInstance().getLine(note.lineId);
        bundle.putInt("line_id", note.lineId);
        bundle.putInt("chapter_id", line.chapterId);
        EventBus.getDefault().post(new AnalyticsEvent("JUMP_TO_LINE", "", bundle));
        ReaderUtils.logDebug("NotesAdapter", "Jump to " + note.lineId);
    }

    // allows clicks events to be consumed
    public void setListener(OnNoteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        Note note = notes.get(position);
        // Hidden first because holders are recycled; otherwise a row with an empty description
        // would keep the previous row's title.
        holder.titleView.setVisibility(View.GONE);
        if (note.description.length() > 0) {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(note.description);
        }

        holder.timeStampView.setText(ReaderUtils.formatRelativeTime(note.lastEdited));

        // A colorId of 0 or below means no highlight; INVISIBLE, unlike GONE, keeps the icon's
        // layout space.
        if (note.colorId > 0) {
            int color = Color.parseColor("#" + LiteratureDatabase.getInstance().getHighlightColorName(note.colorId));
            holder.iconView.setColorFilter(color);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.INVISIBLE);
        }

        if (viewType == 2) {

            String chapterText = "";
            // Example: noteType 2 with chapterDescription "Act 2" gives "Bookmark On - Act 2"; any
            // noteType other than 1 or 2 gives the bare description.
            if (noteType == 1) {
                chapterText += "Note On - ";
            } else if (noteType == 2) {
                chapterText += "Bookmark On - ";
            }
            chapterText += note.chapterDescription;
            holder.chapterView.setText(chapterText);

            String lineText = LiteratureDatabase.getInstance().getLine(note.lineId).text;
            holder.lineView.setText(lineText);
        } else if (viewType == 1 && noteType == 2) {
            String lineText = LiteratureDatabase.getInstance().getLine(note.lineId).text;
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(lineText);

        }


        // Set on every bind, so a recycled holder's button jumps to the note shown now and not to
        // the one it held before.
        holder.jumpButton.setOnClickListener(view -> jumpToLine(note, view));
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view;
        // Follows viewType, read once in the constructor. Holders look up tvChapter and tvLine only
        // when viewType is 2, and bind writes to them only in that case.
        if (viewType == 1) {
            view = inflater.inflate(R.layout.row_notes_small, parent, false);
        } else {
            view = inflater.inflate(R.layout.row_notes_large, parent, false);
        }
        return new NoteViewHolder(view);
    }

    // allows clicks on the RecyclerView item to be consumed in the
    // listener implemented in the containing activity or fragment.
    public interface OnNoteClickListener {
        void onItemClick(int thisPosition);
    }

    // stores and recycles views as they are scrolled off screen
    public class NoteViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        TextView titleView;
        TextView timeStampView;
        Button jumpButton;

        ImageView iconView;

        TextView chapterView;
        TextView lineView;

        NoteViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tvTitle);
            timeStampView = itemView.findViewById(R.id.tvTimeStamp);
            iconView = itemView.findViewById(R.id.imageView);
            jumpButton = itemView.findViewById(R.id.buttonJumpToPage);

            // viewType is the adapter's field, reachable because this holder is an inner class;
            // small rows leave chapterView and lineView null.
            if (viewType == 2) {
                chapterView = itemView.findViewById(R.id.tvChapter);
                lineView = itemView.findViewById(R.id.tvLine);
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the position read at tap time; until setListener has been called, a tap does
            // nothing.
            if (listener != null) listener.onItemClick(getAdapterPosition());
        }
    }
}
