/*
 * Turns a held touch into repeated clicks: ACTION_DOWN fires the click listener once and schedules
 * repeatRunnable after initialDelay, and the runnable then reposts itself every repeatInterval and
 * clicks again while the view stays enabled. ACTION_UP or ACTION_CANCEL removes the pending
 * runnable and clears the pressed state, and pressedView is the state the touch handler and the
 * runnable share.
 */
package brirora.bongos;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatListener implements View.OnTouchListener {

    private Handler handler = new Handler();

    private int initialDelay;
    private final int repeatInterval;
    private final View.OnClickListener clickListener;
    private View pressedView;

    public RepeatListener(int initialDelay,
                          int repeatInterval,
                          View.OnClickListener clickListener) {
        if (clickListener == null) throw new IllegalArgumentException("null runnable");
        if (initialDelay < 0 || repeatInterval < 0) throw new IllegalArgumentException("negative interval");

        this.initialDelay = initialDelay;
        this.repeatInterval = repeatInterval;
        this.clickListener = clickListener;
    }

    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Removing first keeps a second DOWN from leaving two chains of reposts running at
                // once.
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, initialDelay);
                pressedView = view;
                pressedView.setPressed(true);
                clickListener.onClick(view);
                // Returning true claims the gesture, so the UP or CANCEL that ends it comes back
                // to this listener.
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                // the runnable may already have released the view if it was disabled during the press
                if (pressedView != null) {
                    pressedView.setPressed(false);
                }
                pressedView = null;
                return true;
        }

        return false;
    }


    private Runnable repeatRunnable = new Runnable() {
        public void run() {
            if (pressedView.isEnabled()) {
                // The next tick is posted before the click; e.g. with initialDelay 400 and
                // repeatInterval 100, clicks come at 0, 400, 500, 600 ms and so on until release.
                handler.postDelayed(this, repeatInterval);
                clickListener.onClick(pressedView);
            } else {
                // just to be sure that the pressed state is reset if the view is disabled
                // during its press
                handler.removeCallbacks(this);
                pressedView.setPressed(false);
                pressedView = null;
            }
        }
    };

}
