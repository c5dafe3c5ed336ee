/*
 * Shows highlight colors as tinted swatches in a RecyclerView and reports each pick to an
 * OnColorSelectedListener. Binding and clicking follow one position rule: rows at position 3 and
 * later are locked unless ReaderUtils.isPremiumUser returns true, so the first three colors are
 * open to every user. The row whose colorId equals selectedColorId gets a close-circle marker
 * instead of the lock, even when it sits in the locked range.
 */
package app.cynovia.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.cynovia.data.HighlightColor;
import app.cynovia.reader.R;
import app.cynovia.reader.extras.ReaderUtils;

import es.dmoral.toasty.Toasty;

import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {

    private final LayoutInflater inflater;
    private final Context context;
    List<HighlightColor> colors;
    /**
     * Compared with each HighlightColor.colorId at bind time; it is final, so showing a different
     * selection takes a new adapter.
     */
    private final int selectedColorId;

    private OnColorSelectedListener listener;

    // data is passed into the constructor
    public ColorPickerAdapter(Context context,
                              List<HighlightColor> colors,
                              int selectedColorId) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.colors = colors;
        this.selectedColorId = selectedColorId;
    }

    // inflates the row layout from xml when needed
    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_color_picker, parent, false);
        return new ColorViewHolder(view);
    }


    // binds the color and its lock state to each row
    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {

        // color swatch
        int color = Color.parseColor("#" + colors.get(position).colorName);
        // colorName is used as a hex string without its leading '#', so the prefix is added before
        // Color.parseColor, which throws IllegalArgumentException on text it cannot parse.
        holder.colorView.setColorFilter(color);

        // The selection check runs before the lock check, so if selectedColorId matches the color
        // at position 5, that row shows the close-circle icon rather than the lock, whatever the
        // premium status.
        if (selectedColorId == colors.get(position).colorId) {
            holder.lockView.setVisibility(View.VISIBLE);
            holder.lockView.setImageResource(R.drawable.ic_close_circle_outline);
        } else if (position > 2 && !ReaderUtils.isPremiumUser(context)) {
            holder.lockView.setVisibility(View.VISIBLE);
            holder.lockView.setImageResource(R.drawable.ic_close_circle_lock);
        } else {
            // Hiding is needed because a recycled holder can still show the icon left by the row
            // it was bound to before.
            holder.lockView.setVisibility(View.GONE);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return colors.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ColorViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        ImageView colorView;
        ImageView lockView;


        ColorViewHolder(View itemView) {
            super(itemView);

            colorView = itemView.findViewById(R.id.imageView);
            lockView = itemView.findViewById(R.id.imageViewCross);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Same rule as onBindViewHolder: for a non-premium user, positions 0 to 2 reach
                // the listener and position 3 or later shows a toast instead. While no listener is
                // set, a click does nothing, and no toast appears.
                if (getAdapterPosition() > 2 && !ReaderUtils.isPremiumUser(context)) {
                    Toasty.info(context, "Please subscribe to unlock more colors").show();
                } else {
                    // Hands over both the HighlightColor and its position, read again from
                    // getAdapterPosition at click time.
                    listener.onColorSelected(colors.get(getAdapterPosition()), getAdapterPosition());

                }
            }
        }
    }

    // allows clicks on the RecyclerView item to be consumed in the
    // listener implemented in the containing activity or fragment.
    public interface OnColorSelectedListener {
        void onColorSelected(HighlightColor thisColor, int thisPosition);
    }

    // allows clicks events to be consumed
    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }
}
