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
    public static final int COLOR_DARK = 0;

    private final TextView label;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setDuplicateParentStateEnabled(true);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
        setSize(SIZE_STANDARD);
    }

    public void setSize(int buttonSize) {
        // Any size but SIZE_WIDE shows "Sign in"; the real button shows only its icon for the
        // icon-only size.
        label.setText(buttonSize == SIZE_WIDE ? "Sign in with Google" : "Sign in");
    }

    public void setColorScheme(int colorScheme) {
        boolean dark = colorScheme == COLOR_DARK;
        label.setTextColor(dark ? 0xFFFFFFFF : 0xFF757575);
        setBackgroundColor(dark ? 0xFF4285F4 : 0xFFFFFFFF);
    }
}
