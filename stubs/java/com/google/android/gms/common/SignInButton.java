// Stand-in for Google Play services: the "Sign in with Google" button, a plain FrameLayout with a
// label; clicks go to the listener set on it.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class SignInButton extends FrameLayout {
    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;
    public static final int SIZE_ICON_ONLY = 2;
    public static final int COLOR_DARK = 0;
    public static final int COLOR_LIGHT = 1;
    public static final int COLOR_AUTO = 2;

    private final TextView label;
    private int size = SIZE_STANDARD;
    private int colorScheme = COLOR_LIGHT;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setDuplicateParentStateEnabled(true);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
        update();
    }

    public void setSize(int buttonSize) {
        size = buttonSize;
        update();
    }

    public void setColorScheme(int colorScheme) {
        this.colorScheme = colorScheme;
        update();
    }

    private void update() {
        label.setText(size == SIZE_WIDE ? "Sign in with Google" : size == SIZE_ICON_ONLY ? "G" : "Sign in");
        boolean dark = colorScheme == COLOR_DARK;
        label.setTextColor(dark ? 0xFFFFFFFF : 0xFF757575);
        setBackgroundColor(dark ? 0xFF4285F4 : 0xFFFFFFFF);
    }
}
