/*
 * Circular ease-in-out curve: a quarter-circle rise from b to b+c/2 over the first half of d,
 * mirrored up to b+c over the second.
 */
package app.animation;

import com.daimajia.easing.BaseEasingMethod;

public class CircularEaseInOut extends BaseEasingMethod{

    public CircularEaseInOut(float duration) {
        super(duration);
    }

    @Override
    public Float calculate(float time, float b, float c, float d) {

        // Rescales time so the first half of d maps to 0..1 and the second to 1..2; for example,
        // d=2 and time=1 gives 1 and returns b+c/2.
        time /= d/2;
        if (time < 1) return -c/2 * ((float)Math.sqrt(1 - time*time) - 1) + b;
        time -= 2;
        return c/2 * ((float)Math.sqrt(1 - time*time) + 1) + b;
    }
}
