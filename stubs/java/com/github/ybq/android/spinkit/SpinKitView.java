// Stand-in for SpinKit: an indeterminate ProgressBar showing a Sprite.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        // Ignores the SpinKit_Style attribute the library picks its sprite by.
        super(context, attrs);
        setIndeterminate(true);
    }

    public void setIndeterminateDrawable(Sprite d) {
        super.setIndeterminateDrawable(d);
        d.setBounds(0, 0, getWidth(), getHeight()); // a row bound again is already laid out
    }
}
