package free.musicplayer.droidx.musicloops.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches an activity passes in into swipes (by direction) and double taps.
 */
public class GestureFilter extends GestureDetector.SimpleOnGestureListener {

    /**
     * Receives the recognised gestures.
     */
    public interface GestureListener {
        void onSwipe(int direction);

        void onDoubleTap();
    }

    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MIN_VELOCITY = 100;

    private GestureDetector detector;
    private GestureListener listener;

    public GestureFilter(Activity activity, GestureListener listener) {
        this.listener = listener;
        this.detector = new GestureDetector(activity, this);
    }

    public void onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
    }

    /**
     * Reports 1 up, 2 down, 3 left or 4 right, along the axis the finger moved most.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dy) >= Math.abs(dx)) {
            if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY) {
                return false;
            }
            listener.onSwipe(dy < 0 ? 1 : 2); // 1 up, 2 down
        } else {
            if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
                return false;
            }
            listener.onSwipe(dx < 0 ? 3 : 4); // 3 left, 4 right
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onDoubleTap();
        return true;
    }
}
