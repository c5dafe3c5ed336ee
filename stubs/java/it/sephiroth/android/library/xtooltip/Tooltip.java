// Stand-in for xtooltip (sephiroth74, Kotlin library; Java view of its API): the text in a
// PopupWindow left of the anchor, dismissed after showDuration or by a touch the ClosePolicy allows.
package it.sephiroth.android.library.xtooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
    private final Builder builder;
    private final TextView contentView;
    private PopupWindow popup;

    private Tooltip(Context context, Builder builder) {
        this.builder = builder;
        this.contentView = new TextView(context);
        contentView.setText(builder.text);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        contentView.setPadding(pad, pad, pad, pad);
        contentView.setBackgroundColor(0xEE333333);
        contentView.setTextColor(0xFFFFFFFF);
        if (builder.maxWidth > 0) contentView.setMaxWidth(builder.maxWidth);
    }

    /**
     * The gravity argument is ignored here; xtooltip places the bubble by it.
     */
    public void show(View parent, Gravity gravity, boolean fitToScreen) {
        if (popup != null || parent.getWindowToken() == null) return;
        popup = new PopupWindow(contentView, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(builder.closePolicy.outside());
        if (builder.closePolicy.inside()) contentView.setOnClickListener(v -> dismiss());
        int[] loc = new int[2];
        builder.anchorView.getLocationInWindow(loc);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = loc[0] + builder.xoff - contentView.getMeasuredWidth();
        int y = loc[1] + builder.yoff + (builder.anchorView.getHeight() - contentView.getMeasuredHeight()) / 2;
        if (fitToScreen) x = Math.max(0, x);
        popup.showAtLocation(parent, android.view.Gravity.NO_GRAVITY, x, y);
        new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, builder.showDuration);
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) popup.dismiss();
    }

    public enum Gravity { LEFT }

    /** The bubble's floating movement; the stand-in's bubble stands still. */
    public static final class Animation {
        public static final Companion Companion = new Companion();

        private Animation() {}

        public static final class Companion {
            private static final Animation DEFAULT = new Animation();

            private Companion() {}

            public Animation getDEFAULT() { return DEFAULT; }
        }
    }

    public static final class Builder {
        private final Context context;
        private View anchorView;
        private int xoff;
        private int yoff;
        private CharSequence text;
        private ClosePolicy closePolicy;
        private int maxWidth;
        private long showDuration;

        public Builder(Context context) { this.context = context; }

        /**
         * follow is ignored; xtooltip moves the bubble with the anchor when it is true.
         */
        public Builder anchor(View view, int xoff, int yoff, boolean follow) {
            this.anchorView = view;
            this.xoff = xoff;
            this.yoff = yoff;
            return this;
        }

        /**
         * Ignored; xtooltip draws an overlay on the anchor when true.
         */
        public Builder overlay(boolean value) { return this; }

        public Builder text(CharSequence text) { this.text = text; return this; }

        /**
         * Ignored, so the bubble keeps the fixed colours and padding set in the constructor.
         */
        public Builder styleId(Integer styleId) { return this; }

        public Builder floatingAnimation(Animation value) { return this; }

        public Builder closePolicy(ClosePolicy policy) { closePolicy = policy; return this; }

        public Builder maxWidth(int w) { maxWidth = w; return this; }

        public Builder showDuration(long value) { showDuration = value; return this; }

        /**
         * Ignored; the popup here appears and vanishes without fading.
         */
        public Builder fadeDuration(long value) { return this; }

        public Tooltip create() { return new Tooltip(context, this); }
    }
}
