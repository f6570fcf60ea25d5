/*
 * Drives each effect screen (equalizer, delay, compressor) under Robolectric and checks the
 * parameters the BASS engine reports, both right after the controls move and after the screen
 * closes and the engine restarts. abre frees the engine first, and espera flushes the app's
 * executor so queued engine work has run before any read. reinicia rebuilds the engine and a
 * stream and re-applies saved effects through Efectos.ponTodosEfectos, which is how values kept
 * across a restart are checked. fx finds an effect by probing handles, so it relies on one stream
 * carrying the effects.
 */
package brirora.bongos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.SeekBar;


import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASS_FX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

import brirora.piano.solo.hd.R;

/** The effect screens as PianoActivity opens them from the effects picker (request 2317). */
@RunWith(RobolectricTestRunner.class)
public class EfectosTest {

    /**
     * espera casts this to MyApplication, so the test needs Robolectric to build the app's own
     * Application class.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    /** As from the piano: its onPause has freed the engine before the screen starts. */
    <T extends Activity> ActivityController<T> abre(Class<T> pantalla) throws InterruptedException {
        // Freeing first means the screen is exercised with no engine running when it starts.
        BASS.BASS_Free();
        ActivityController<T> c = Robolectric.buildActivity(pantalla, new Intent(ctx, pantalla)).setup();
        espera();
        return c;
    }

    /** Waits for the engine work queued on the app's executor. */
    void espera() throws InterruptedException {
        // The countdown is queued behind the screen's engine work, so await returns once that task
        // has run; await has no timeout, so a stalled executor hangs the test.
        CountDownLatch hecho = new CountDownLatch(1);
        ((MyApplication) ctx).ejecutaTask(hecho::countDown);
        hecho.await();
    }

    /** Closes the screen, then restarts the engine as PianoActivity.onResume does, on a new stream. */
    void reinicia(ActivityController<?> c) throws InterruptedException {
        // The full close runs before the wait so that anything the screen queues while closing has
        // finished before the engine is initialised again.
        c.pause().stop().destroy();
        espera();
        // 44100 Hz on the default device (-1); on the new MIDI stream, any effect found afterwards
        // was put there by ponTodosEfectos rather than left by the screen.
        BASS.BASS_Init(-1, 44100, 0);
        new Efectos(BASSMIDI.BASS_MIDI_StreamCreate(2, 0, 0), ctx).ponTodosEfectos();
    }

    /** The parameters of the effect of this type on the engine (one stream at a time), or null. */
    static <T> T fx(T params) {
        // Tries every handle from 1 to 99999 and returns the first whose effect of this parameter
        // type fills params; if two streams held such an effect, the lower handle would win.
        for (int h = 1; h < 100000; h++) if (BASS.BASS_FXGetParameters(h, params)) return params;
        return null;
    }

    /**
     * lBand is set before the lookup so the read fills that band's settings; banda(2), for
     * example, reads band 2's gain and centre.
     */
    static BASS_FX.BASS_BFX_PEAKEQ banda(int n) {
        BASS_FX.BASS_BFX_PEAKEQ eq = new BASS_FX.BASS_BFX_PEAKEQ();
        eq.lBand = n;
        return fx(eq);
    }

    /**
     * setProgress fires the SeekBar's change listener, which tells the screen of the new value
     * without touch events.
     */
    static void mueve(Activity a, int id, int progress) {
        ((SeekBar) a.findViewById(id)).setProgress(progress);
    }

    @Test
    public void ecualizadorChangesTheBandAndKeepsIt() throws InterruptedException {
        ActivityController<Ecualizador> c = abre(Ecualizador.class);
        // Progress 25 reads back as gain 10 and progress 3 as -12, consistent with gain = progress
        // - 15.
        mueve(c.get(), R.id.ecualizadorBanda2, 25);
        mueve(c.get(), R.id.ecualizadorBanda5, 3);
        espera();
        assertEquals(10f, banda(2).fGain, 0);
        assertEquals(-12f, banda(5).fGain, 0);
        // Moving the gain leaves band 2's centre at 400.
        assertEquals(400f, banda(2).fCenter, 0);

        reinicia(c);
        assertEquals(10f, banda(2).fGain, 0);
        assertEquals(-12f, banda(5).fGain, 0);
        // Band 0 was never moved and reads 0 after the restart.
        assertEquals(0f, banda(0).fGain, 0);
    }

    /** On: the echo is set and restored on the next start; off: removed and not restored. */
    @Test
    public void delaySwitchesTheEchoAndKeepsIt() throws InterruptedException {
        ActivityController<Delay> c = abre(Delay.class);
        Activity a = c.get();
        ((CompoundButton) a.findViewById(R.id.delayActivo)).performClick();
        mueve(a, R.id.delayMix, 50);
        mueve(a, R.id.delayFeedback, 40);
        // Delay progress 499 reads back as 500 on both sides (progress + 1); mix 50 and feedback
        // 40 read back unchanged.
        mueve(a, R.id.delayDelay, 499);
        espera();
        BASS.BASS_DX8_ECHO eco = fx(new BASS.BASS_DX8_ECHO());
        assertEquals(50f, eco.fWetDryMix, 0);
        assertEquals(40f, eco.fFeedback, 0);
        assertEquals(500f, eco.fLeftDelay, 0);
        assertEquals(500f, eco.fRightDelay, 0);

        reinicia(c);
        assertEquals(500f, fx(new BASS.BASS_DX8_ECHO()).fLeftDelay, 0);

        // After the restart the switch is on, so this click turns the echo off.
        c = abre(Delay.class);
        ((CompoundButton) c.get().findViewById(R.id.delayActivo)).performClick();
        espera();
        // null means no handle carried an echo.
        assertNull(fx(new BASS.BASS_DX8_ECHO()));
        reinicia(c);
        assertNull(fx(new BASS.BASS_DX8_ECHO()));
    }

    /** On: the compressor is set and restored; off: only the compressor goes, the EQ stays. */
    @Test
    public void compresorSwitchesTheCompressorAndKeepsIt() throws InterruptedException {
        ActivityController<Compresor> c = abre(Compresor.class);
        Activity a = c.get();
        ((CompoundButton) a.findViewById(R.id.compresActivo)).performClick();
        mueve(a, R.id.compresGain, 6);
        mueve(a, R.id.compresThreshold, 40);
        // Threshold progress 40 reads back as -20 (progress - 60), ratio 3 as 4, attack 19 as 20
        // and release 299 as 300 (each progress + 1); gain 6 stays 6.
        mueve(a, R.id.compresRatio, 3);
        mueve(a, R.id.compresAttack, 19);
        mueve(a, R.id.compresRelease, 299);
        espera();
        BASS_FX.BASS_BFX_COMPRESSOR2 comp = fx(new BASS_FX.BASS_BFX_COMPRESSOR2());
        assertEquals(6f, comp.fGain, 0);
        assertEquals(-20f, comp.fThreshold, 0);
        assertEquals(4f, comp.fRatio, 0);
        assertEquals(20f, comp.fAttack, 0);
        assertEquals(300f, comp.fRelease, 0);

        reinicia(c);
        comp = fx(new BASS_FX.BASS_BFX_COMPRESSOR2());
        assertEquals(-20f, comp.fThreshold, 0);
        assertEquals(300f, comp.fRelease, 0);

        c = abre(Compresor.class);
        ((CompoundButton) c.get().findViewById(R.id.compresActivo)).performClick();
        espera();
        assertNull(fx(new BASS_FX.BASS_BFX_COMPRESSOR2()));
        assertEquals(400f, banda(2).fCenter, 0);
        reinicia(c);
        assertNull(fx(new BASS_FX.BASS_BFX_COMPRESSOR2()));
    }
}
