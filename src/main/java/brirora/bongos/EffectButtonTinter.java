package brirora.bongos;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import brirora.piano.solo.hd.R;

/**
 * Tints EQ / Reverb / Delay / Compressor / Chorus buttons to color_accent
 * while their effect is active. Inactive buttons are left untouched.
 *
 * Detection rules:
 *   - EQ:         isActivadoAlgunaVezEQ == true AND any ampBandaN != 0
 *   - Reverb:     tipoReverb != 0
 *   - Delay:      isDelayActivo == true
 *   - Compressor: isCompresActivo == true
 *   - Chorus:     isChorusActivo == true
 */
abstract class EffectButtonTinter {

    private static boolean hasEqualizerSettings(android.content.SharedPreferences sp) {
        // Non-zero bands do not count unless the EQ was activated at least once.
        if (!sp.getBoolean("isActivadoAlgunaVezEQ", false)) return false;
        for (int i = 0; i < 6; i++) {
            // Checks bands ampBanda0 through ampBanda5.
            if (sp.getInt("ampBanda" + i, 0) != 0) return true;
        }
        return false;
    }

    private static void tintGroup(View root, int id, boolean active) {
        View v = root.findViewById(id);
        // An inactive call changes nothing, including a tint applied by an earlier call.
        if (!active) return;              // leave the theme's default colors alone
        // A missing id or a view that is not a group is a no-op.
        if (!(v instanceof ViewGroup)) return;
        int color = ContextCompat.getColor(root.getContext(), R.color.color_accent);
        ViewGroup group = (ViewGroup) v;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // SRC_IN keeps the icon's shape and alpha and replaces its colour.
            if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }

    static void tintEffectButtons(View root) {
        SharedPreferences sp = root.getContext()
                .getSharedPreferences("Preferencias", android.content.Context.MODE_PRIVATE);
        tintGroup(root, R.id.btnEQ,         hasEqualizerSettings(sp));
        tintGroup(root, R.id.btnReverb,     sp.getInt("tipoReverb", 0) != 0);
        tintGroup(root, R.id.btnDelay,      sp.getBoolean("isDelayActivo", false));
        tintGroup(root, R.id.btnCompressor, sp.getBoolean("isCompresActivo", false));
        tintGroup(root, R.id.btnChorus,     sp.getBoolean("isChorusActivo", false));
    }
}
