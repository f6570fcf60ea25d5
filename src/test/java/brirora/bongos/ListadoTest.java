package brirora.bongos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import brirora.piano.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
public class ListadoTest {

    /** The list screen as the piano's play toggle starts it (request 11, no extras). */
    static ListadoPlayParaFragmentos abre() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ListadoPlayParaFragmentos a = Robolectric.buildActivity(ListadoPlayParaFragmentos.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void pestana(ListadoPlayParaFragmentos a, int i) {
        ((TabLayout) a.findViewById(R.id.tab)).getTabAt(i).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view showing this text, in the given tree. */
    static TextView texto(View v, String t) {
        if (v instanceof TextView && t.contentEquals(((TextView) v).getText()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView r = texto(((ViewGroup) v).getChildAt(i), t);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Taps the row holding this text (the nearest clickable view around it). */
    static void toca(View raiz, String t) {
        View v = texto(raiz, t);
        assertNotNull(t, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View dialogo() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void espera(BooleanSupplier hecho) throws InterruptedException {
        for (int i = 0; i < 500 && !hecho.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(hecho.getAsBoolean());
    }

    /** Job 14: a two-hand demo, learnt with the left hand, goes back to the piano; a locked premium demo asks for an ad. */
    @Test
    public void demoElegidaVuelveAlPiano() {
        ListadoPlayParaFragmentos a = abre();
        toca(a.getWindow().getDecorView(), "Ode to Joy");
        toca(dialogo(), a.getString(R.string.leccion_aprender));
        toca(dialogo(), a.getString(R.string.leccion_mano_izquierda));

        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("a Beginner 02 - Ode to Joy.mid", r.getStringExtra("nombre_archivo"));
        assertEquals(2313, r.getIntExtra("codigo", 0));
        assertEquals("aprender", r.getStringExtra("modo_leccion"));
        assertEquals(2, r.getIntExtra("mano", -1));
        assertTrue(a.isFinishing());

        ListadoPlayParaFragmentos b = abre();
        toca(b.getWindow().getDecorView(), b.getString(R.string.all).toUpperCase());
        toca(b.getWindow().getDecorView(), "Greensleeves");
        assertEquals(b.getString(R.string.aun_no_hay_anuncio), ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
    }
}
