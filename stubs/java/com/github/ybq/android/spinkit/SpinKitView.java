// Stand-in for SpinKit: an indeterminate ProgressBar showing a Sprite.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class SpinKitView extends ProgressBar {
    private Sprite sprite;

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }

    public void setIndeterminateDrawable(Sprite d) {
        super.setIndeterminateDrawable(d);
        d.setBounds(0, 0, getWidth(), getHeight()); // a row bound again is already laid out
        sprite = d;
        if (getVisibility() == VISIBLE) d.start();
    }

    @Override
    public Sprite getIndeterminateDrawable() { return sprite; }
}
