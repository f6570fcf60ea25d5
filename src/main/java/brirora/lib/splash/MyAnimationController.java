/*
 * Fades a splash view in or out; a fade-out ends by setting the view GONE, so it neither draws nor
 * receives touches.
 */
package brirora.lib.splash;

import android.view.View;

/** Shows and hides the splash overlay with a fade of the given length. */
public class MyAnimationController {

    private final View splash;

    private final Runnable ocultar = new Runnable() {
        @Override
        public void run() {
            splash.setVisibility(View.GONE);
        }
    };

    MyAnimationController(View splash) {
        this.splash = splash;
    }

    public void setVisible(boolean visible, int ms) {
        // Cancelling first drops a running fade-out's end action, so showing during a hide is not
        // followed by GONE; each new fade starts from the current alpha.
        splash.animate().cancel();
        if (visible) {
            splash.setVisibility(View.VISIBLE);
            splash.animate().alpha(1f).setDuration(ms);
        } else {
            splash.animate().alpha(0f).setDuration(ms).withEndAction(ocultar);
        }
    }
}
