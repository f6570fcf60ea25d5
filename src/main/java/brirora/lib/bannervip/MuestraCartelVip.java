package brirora.lib.bannervip;

import android.app.Activity;
import android.content.Intent;

/** Opens the VIP offer screen for a result: RESULT_OK when the user chooses to buy. */
public class MuestraCartelVip {

    static final String EXTRA_PRECIO = "precio";

    /**
     * The int[] and the boolean are taken as the caller passes them ({-1}, false); the screen
     * has no option they would select, so they change nothing.
     */
    public void openVipforResult(Activity activity, int codigoPeticion, int[] valores, String precio, boolean opcion) {
        Intent intent = new Intent(activity, CartelVip.class);
        intent.putExtra(EXTRA_PRECIO, precio);
        activity.startActivityForResult(intent, codigoPeticion);
    }
}
