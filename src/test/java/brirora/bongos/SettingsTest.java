package brirora.bongos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import brirora.piano.solo.hd.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
    }

    /** A finger drag on a slider from its left end to three quarters of its width. */
    private static void arrastra(SeekBar barra) {
        long t = SystemClock.uptimeMillis();
        float y = barra.getHeight() / 2f, x = barra.getWidth() * 0.75f;
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, barra.getPaddingLeft(), y, 0));
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** One chip of each group, the vibration row and a sound and the transpose slider write what the piano reads;
     *  a row closes the screen with its action for the piano. */
    @Test
    public void controlsWriteThePianosPrefsAndARowReturnsItsAction() {
        SettingsGeneral ajustes = Robolectric.buildActivity(SettingsGeneral.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        ajustes.findViewById(R.id.teclasNinguna).performClick();
        ajustes.findViewById(R.id.ruedaOculta).performClick();
        ajustes.findViewById(R.id.notacionJaponesa).performClick();
        View intensidad = ajustes.findViewById(R.id.contenedorIntensidadVibracion);
        assertEquals(View.GONE, intensidad.getVisibility());
        ajustes.findViewById(R.id.filaVibracion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar reverb = ajustes.findViewById(R.id.seekbarReverb);
        SeekBar transporte = ajustes.findViewById(R.id.seekbarTranspose);
        arrastra(reverb);
        arrastra(transporte);

        SharedPreferences p = prefs(ajustes);
        assertEquals(2, p.getInt("mostrarTeclas", -1));
        assertEquals(SettingsGeneral.RUEDA_OCULTA, p.getInt("ladoRuedaPitch", -1));
        assertEquals(3, p.getInt("indiceNotacion", -1));
        assertTrue(p.getBoolean("estadoVibracion", false));
        assertEquals(View.VISIBLE, intensidad.getVisibility());
        assertTrue(reverb.getProgress() > 40);
        assertEquals(reverb.getProgress(), p.getInt("valorReverb", -1));
        assertEquals(transporte.getProgress() - 10, p.getInt("valorTranspose", -99));
        assertEquals(ajustes.getString(R.string.transpose) + ": " + p.getInt("valorTranspose", 0) + " "
                + ajustes.getString(R.string.semitones), ((TextView) ajustes.findViewById(R.id.textoTranspose)).getText().toString());

        ajustes.findViewById(R.id.filaMidi).performClick();
        assertTrue(ajustes.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ajustes).getResultCode());
        assertEquals(SettingsGeneral.ACCION_MIDI, shadowOf(ajustes).getResultIntent().getIntExtra(SettingsGeneral.EXTRA_ACCION, -1));
    }

    /** On a fresh install the release slider shows the 85 that playback uses; after a change, reset sound brings
     *  back the same defaults (cancel keeps the change). */
    @Test
    public void resetSoundRestoresTheDefaultsThePianoUses() {
        SettingsGeneral ajustes = Robolectric.buildActivity(SettingsGeneral.class).setup().get();
        SeekBar release = ajustes.findViewById(R.id.seekbarRelease);
        assertEquals(85, release.getProgress());
        arrastra(release);
        int cambiado = prefs(ajustes).getInt("valorRelease", -1);
        assertEquals(release.getProgress(), cambiado);

        ajustes.findViewById(R.id.btnRestablecerSonido).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(cambiado, prefs(ajustes).getInt("valorRelease", -1));
        ajustes.findViewById(R.id.btnRestablecerSonido).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences p = prefs(ajustes);
        assertEquals(40, p.getInt("valorReverb", -1));
        assertEquals(25, p.getInt("valorChorus", -1));
        assertEquals(85, p.getInt("valorRelease", -1));
        assertEquals(85, release.getProgress());
    }

    /** MIDI settings: status line, MIDI out and the output channel the piano sends on, and help. */
    @Test
    public void midiOutAndChannelAreStoredAndHelpOpens() {
        SettingsMidi midi = Robolectric.buildActivity(SettingsMidi.class).setup().get();
        assertEquals(midi.getString(R.string.midi_status_label) + ": " + midi.getString(R.string.status_disconnected),
                ((TextView) midi.findViewById(R.id.midiStatusText)).getText().toString());
        midi.findViewById(R.id.checkMidiOut).performClick();
        ((Spinner) midi.findViewById(R.id.spinnerChannel)).setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs(midi).getBoolean("checkMidiOut", true));
        assertEquals(10, prefs(midi).getInt("selectorCanal", -1));

        midi.findViewById(R.id.helpMidi).performClick();
        assertEquals(AyudaMidi.class.getName(), shadowOf(midi).getNextStartedActivity().getComponent().getClassName());
    }
}
