/*
 * Drives a song list whose rows show title, subtitle, id and serial number plus a status visual: a
 * Wave spinner for a playing song, a Circle spinner for state 1, or a donut progress ring for
 * state 3. setData replaces all row data at once and resets every row's progress to zero.
 * setStates then pushes new state codes and, for rows in state 3, the value last given to
 * setDownloadProgress. Row clicks go through dispatchItemClick to a PositionClickListener with the
 * row position and the clicked view.
 */
package app.cynovia.ui;

import com.github.ybq.android.spinkit.style.Circle;
import com.github.ybq.android.spinkit.style.Wave;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.reader.R;
import app.cynovia.reader.extras.PositionClickListener;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.MusicViewHolder> {

    /**
     * Parallel lists: index i in each describes row i. Each must hold at least as many entries as
     * titles, because getItemCount uses titles and onBindViewHolder indexes all of them by
     * position.
     */
    private final List<Integer> iconIds = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    /**
     * Scratch buffer for setStates; its contents only matter during that call.
     */
    private final List<Integer> newStates = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Each onBindViewHolder call appends its holder, so a recycled holder appears once per bind.
     */
    ArrayList<MusicViewHolder> boundHolders = new ArrayList<>();
    private final LayoutInflater inflater;
    private final List<String> titles = new ArrayList<>();
    private final List<String> subtitles = new ArrayList<>();
    private final List<Integer> serialNumbers = new ArrayList<>();
    private final List<Integer> ids = new ArrayList<>();
    private final List<Boolean> playing = new ArrayList<>();
    private PositionClickListener listener;
    /**
     * Copied into every state-3 row on the next setStates call; setting it alone does not change
     * or redraw any row.
     */
    private int downloadProgress;

    public MusicListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    private void dispatchItemClick(MusicViewHolder vh, View v) {
        // Read at click time, so the listener gets the row's current position; RecyclerView gives
        // NO_POSITION (-1) when the holder no longer maps to an item.
        int pos = vh.getAdapterPosition();

        if (this.listener != null) {
            this.listener.onItemClick(pos, v);
        }
    }

    public void setListener(PositionClickListener listener) {
        this.listener = listener;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<String> songTitles,
                        List<String> songSubtitles,
                        List<Integer> songSerialNumbers,
                        List<Integer> songIDs,
                        List<Boolean> songPlaying,
                        List<Integer> icons,
                        List<Integer> initialStates
    ) {
        // The lists are cleared and refilled rather than replaced, so the final fields keep their
        // list objects, and later changes to the caller's lists do not reach the adapter.
        this.titles.clear();
        this.subtitles.clear();
        this.serialNumbers.clear();
        this.ids.clear();
        this.playing.clear();
        this.titles.addAll(songTitles);
        this.subtitles.addAll(songSubtitles);
        this.serialNumbers.addAll(songSerialNumbers);
        this.ids.addAll(songIDs);
        this.playing.addAll(songPlaying);
        this.iconIds.clear();
        this.iconIds.addAll(icons);
        this.states.clear();
        this.states.addAll(initialStates);
        progress.clear();
        // One zero per title keeps progress as long as titles; state-3 rows show 0 until setStates
        // copies in downloadProgress.
        for (int i = 0; i < titles.size(); i++) {
            progress.add(0);
        }
        // A full refresh, since any number of rows may have changed; the lint warning for it is
        // suppressed on the method.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.titles.size();
    }

    @Override
    public void onBindViewHolder(MusicViewHolder holder,
                                 int position) {
        boundHolders.add(holder);
        holder.titleView.setText(this.titles.get(position));
        holder.subtitleView.setText(this.subtitles.get(position));
        holder.idView.setText(String.valueOf(this.ids.get(position)));
        holder.serialNumberView.setText(String.valueOf(this.serialNumbers.get(position)));
        holder.iconView.setImageResource(this.iconIds.get(position));
        // The tag keeps the drawable resource id next to the image so it can be read back from the
        // view.
        holder.iconView.setTag(this.iconIds.get(position));

        // The state check below runs after this block and overrides it. A playing row in state 3
        // ends with the spinner hidden and the donut shown.
        if (playing.get(position).equals(true)) {
            Wave loadingSpinner = new Wave();
            holder.spinKitView.setIndeterminateDrawable(loadingSpinner);
            holder.spinKitView.setVisibility(View.VISIBLE);
            holder.progressView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
        } else {
            // INVISIBLE keeps the spinner's layout space, unlike the GONE used for state 3.
            holder.spinKitView.setVisibility(View.INVISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
        }

        if (states.get(position) == 1) {
            Circle stateSprite = new Circle();
            holder.spinKitView.setIndeterminateDrawable(stateSprite);
            holder.spinKitView.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.GONE);

        } else if (states.get(position) == 3) {
            holder.spinKitView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setProgress(progress.get(position));
            holder.progressView.setText("");

        } else {
            // Only the donut is hidden here; the spinner and icon keep whatever the playing branch
            // above set.
            holder.progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.item_pager_music_list, parent, false);

        final MusicViewHolder vh = new MusicViewHolder(view);
        // The lambda captures the holder, not a position, so the position is looked up on each
        // click and is still correct after rows move.
        vh.itemView.setOnClickListener(v -> dispatchItemClick(vh, v));

        return vh;
    }

    /**
     * Applies new state codes row by row, with newStates as a reused buffer. notifyItemChanged(i)
     * runs for rows whose code changed and for every row in state 3.
     */
    public void setStates(List<Integer> states) {
        try {
            newStates.clear();
            newStates.addAll(states);
            // Each pass reads this.states.get(i) for every index of the new list, so the new list
            // may be shorter than the current one but not longer. Example: current [0, 1], new [0,
            // 3, 2], downloadProgress 40. Row 0 is equal and skipped. Row 1 becomes 3, is
            // notified, then gets progress 40 and is notified again. At i = 2 the get throws.
            for (int i = 0; i <= newStates.size() - 1; i++) {
                if (!Objects.equals(this.states.get(i), newStates.get(i))) {
                    this.states.set(i, newStates.get(i));
                    notifyItemChanged(i);
                }
                // A row in state 3 gets downloadProgress as its progress on every call, even when
                // its state did not change, so notifyItemChanged(i) can run twice for that row.
                if (this.states.get(i) == 3) {
                    this.progress.set(i, downloadProgress);
                    notifyItemChanged(i);
                }
            }
        } catch (IndexOutOfBoundsException exception) {
            FirebaseCrashlytics.getInstance().log("setDataOffline: " + exception);
            exception.printStackTrace();
        }
    }

    /**
     * Static, so it holds no reference to the adapter; click handling is attached from
     * onCreateViewHolder instead.
     */
    static class MusicViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView serialNumberView;
        private final TextView idView;
        private final SpinKitView spinKitView;
        private final ImageView iconView;
        private final DonutProgress progressView;

        public MusicViewHolder(View itemView) {
            super(itemView);

            this.titleView = itemView.findViewById(R.id.tv_title);
            this.subtitleView = itemView.findViewById(R.id.tv_sub_title);
            this.serialNumberView = itemView.findViewById(R.id.tv_SerialNumber);
            this.idView = itemView.findViewById(R.id.tvID);
            this.spinKitView = itemView.findViewById(R.id.spin_kit);
            this.iconView = itemView.findViewById(R.id.imageView);
            this.progressView = itemView.findViewById(R.id.donut_progress);
        }
    }
}
