package app.cynovia.reader.extras;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeGestureListenerTest {

    private final List<String> swipes = new ArrayList<>();
    private final View view = new View(RuntimeEnvironment.getApplication());

    private final SwipeGestureListener listener = new SwipeGestureListener(RuntimeEnvironment.getApplication()) {
        @Override public void onSwipeRight() { swipes.add("right"); }
        @Override public void onSwipeTop() { swipes.add("top"); }
        @Override public void onSwipeBottom() { swipes.add("bottom"); }
    };

    private void fling(float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500 + dx / 2, 500 + dy / 2, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500 + dx, 500 + dy, 0));
    }

    @Test
    public void flingsAreReportedByTheirMainDirection() {
        fling(300, 40);
        fling(-40, -300);
        fling(30, 300);
        // The default left swipe fails inside onFling, which swallows the failure.
        fling(-300, 0);
        // Too short to count.
        fling(60, 0);
        assertEquals(List.of("right", "top", "bottom"), swipes);
    }
}
