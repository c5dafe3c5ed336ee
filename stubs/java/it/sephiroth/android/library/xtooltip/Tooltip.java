// Stand-in for xtooltip (sephiroth74, Kotlin library; Java view of its API): the text in a
// PopupWindow beside the anchor, dismissed after showDuration or by a touch the ClosePolicy allows.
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

    public View getContentView() { return contentView; }

    public boolean isShowing() { return popup != null && popup.isShowing(); }

    public void show(View parent, Gravity gravity, boolean fitToScreen) {
        if (isShowing() || parent.getWindowToken() == null) return;
        popup = new PopupWindow(contentView, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        ClosePolicy policy = builder.closePolicy;
        popup.setOutsideTouchable(policy != null && policy.outside());
        if (policy != null && policy.inside()) contentView.setOnClickListener(v -> dismiss());

        View anchor = builder.anchorView != null ? builder.anchorView : parent;
        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = contentView.getMeasuredWidth();
        int h = contentView.getMeasuredHeight();
        int x = loc[0] + builder.xoff;
        int y = loc[1] + builder.yoff;
        switch (gravity) {
            case LEFT: x -= w; y += (anchor.getHeight() - h) / 2; break;
            case RIGHT: x += anchor.getWidth(); y += (anchor.getHeight() - h) / 2; break;
            case TOP: x += (anchor.getWidth() - w) / 2; y -= h; break;
            case BOTTOM: x += (anchor.getWidth() - w) / 2; y += anchor.getHeight(); break;
            default: x += (anchor.getWidth() - w) / 2; y += (anchor.getHeight() - h) / 2; break;
        }
        if (fitToScreen) x = Math.max(0, x);
        popup.showAtLocation(parent, android.view.Gravity.NO_GRAVITY, x, y);
        if (builder.showDuration > 0)
            new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, builder.showDuration);
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) popup.dismiss();
    }

    public enum Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    public static final class Animation {
        public static final Companion Companion = new Companion();

        private final int radius;
        private final int direction;
        private final long duration;

        public Animation(int radius, int direction, long duration) {
            this.radius = radius;
            this.direction = direction;
            this.duration = duration;
        }

        public int getRadius() { return radius; }

        public int getDirection() { return direction; }

        public long getDuration() { return duration; }

        public static final class Companion {
            private static final Animation DEFAULT = new Animation(8, 0, 400);

            private Companion() {}

            public Animation getDEFAULT() { return DEFAULT; }
        }
    }

    public static final class Builder {
        private final Context context;
        private View anchorView;
        private int xoff;
        private int yoff;
        private boolean follow;
        private boolean overlay = true;
        private CharSequence text;
        private Integer styleId;
        private Animation floatingAnimation;
        private ClosePolicy closePolicy;
        private int maxWidth;
        private long showDuration;
        private long fadeDuration = 100;

        public Builder(Context context) { this.context = context; }

        public Builder anchor(View view, int xoff, int yoff, boolean follow) {
            this.anchorView = view;
            this.xoff = xoff;
            this.yoff = yoff;
            this.follow = follow;
            return this;
        }

        public Builder overlay(boolean value) { overlay = value; return this; }

        public Builder text(CharSequence text) { this.text = text; return this; }

        public Builder styleId(Integer styleId) { this.styleId = styleId; return this; }

        public Builder floatingAnimation(Animation value) { floatingAnimation = value; return this; }

        public Builder closePolicy(ClosePolicy policy) { closePolicy = policy; return this; }

        public Builder maxWidth(int w) { maxWidth = w; return this; }

        public Builder showDuration(long value) { showDuration = value; return this; }

        public Builder fadeDuration(long value) { fadeDuration = value; return this; }

        public Tooltip create() {
            if (anchorView == null) throw new IllegalArgumentException("missing anchor view");
            return new Tooltip(context, this);
        }
    }
}
