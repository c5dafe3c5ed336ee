/*
 * Checks CircularEaseInOut's calculate(time, start, change, duration) at its ends, its middle and
 * a quarter of the way, and its evaluate as an animator fraction.
 */
package app.animation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CircularEaseInOutTest {

    @Test
    public void easesInThenOutOverTheDuration() {
        CircularEaseInOut easing = new CircularEaseInOut(1000f);
        assertEquals(10f, easing.calculate(0f, 10f, 100f, 1000f), 0.001f);
        // Half the duration gives half the change: 10 + 100 / 2 = 60.
        assertEquals(60f, easing.calculate(500f, 10f, 100f, 1000f), 0.001f);
        // At the full duration the whole change is added: 10 + 100 = 110.
        assertEquals(110f, easing.calculate(1000f, 10f, 100f, 1000f), 0.001f);
        // A quarter of the way in, the circular curve has covered far less than a quarter.
        assertEquals(10f + 50f * (1f - (float) Math.sqrt(0.75)), easing.calculate(250f, 10f, 100f, 1000f), 0.001f);
        // As an animator's evaluator the fraction is taken over the duration given.
        assertEquals(50f, easing.evaluate(0.5f, 0, 100).floatValue(), 0.001f);
    }
}
