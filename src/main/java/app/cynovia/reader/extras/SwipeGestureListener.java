/*
 * Turns touch events on a view into swipe callbacks: onTouch feeds each event to a
 * GestureDetector, whose FlingListener picks the dominant axis of a fling and calls the matching
 * hook when both distance and speed exceed 100.
 */
package app.cynovia.reader.extras;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeGestureListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SwipeGestureListener (Context c){
        gestureDetector = new GestureDetector(c, new FlingListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft(){
        throw null;
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void onSwipeTop(){}
    public void onSwipeRight(){}
    public void onSwipeBottom(){}

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener{
        // Determines the fling velocity and then fires the appropriate swipe event accordingly
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // True once the fling is taken as a swipe.
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // For example, diffX -150, diffY 40 and velocityX -800 count as horizontal, pass
                // both thresholds and, being negative, call onSwipeLeft; ties between the axes go
                // to the vertical branch.
                if (Math.abs(diffX)>Math.abs(diffY)){
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100){
                        result = true;
                        if (diffX>0){
                            onSwipeRight();
                        }else{
                            onSwipeLeft();
                        }
                    }
                }else{
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        result = true;
                        if (diffY > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }
                    }
                }
            } catch (Exception exception) {
                // An exception from a hook is printed here; result was already set to true, so the
                // fling still counts as handled.
                exception.printStackTrace();
            }
            return result;
        }

        /**
         * Returning true from onDown lets the detector keep tracking the gesture and report the
         * fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

    }
}
