// Stand-in for SpinKit: the "Circle" loading style, drawn as an orange dot.
package com.github.ybq.android.spinkit.style;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Circle extends Sprite {
    public Circle() {
        super(0xFFFB8C00);
    }
}
