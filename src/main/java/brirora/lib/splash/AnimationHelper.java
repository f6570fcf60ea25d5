package brirora.lib.splash;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import brirora.piano.solo.hd.R;

/** Puts the splash overlay into a frame and hands back its controller. */
public class AnimationHelper {

    public static MyAnimationController inflateAndCreateController(Activity activity, FrameLayout contenedor) {
        View splash = activity.getLayoutInflater().inflate(R.layout.lib_splash, contenedor, false);
        contenedor.addView(splash);
        return new MyAnimationController(splash);
    }
}
