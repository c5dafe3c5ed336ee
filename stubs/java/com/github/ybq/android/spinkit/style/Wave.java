// Stand-in for SpinKit: the "Wave" loading style, drawn as a blue dot.
package com.github.ybq.android.spinkit.style;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Wave extends Sprite {
    public Wave() {
        super(0xFF1E88E5);
    }
}
