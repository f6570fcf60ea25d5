/*
 * Measures and stores the delay between a played click and the user's tap, keeping one value per
 * audio output route: Bluetooth, wired or speaker. runCalibration gets its dialog from
 * buildCalibrationDialog and plays 16 clicks from a main-looper Handler. It pairs each touch on
 * the round pad with the nearest click, and after 8 usable offsets it saves their median as the
 * delay if the taps were steady. getDelayOrDefault reads that value back, with a fallback for each
 * route. saveCalibratedDelay is a second way in: it nudges a given baseline using at least 10
 * offsets. Every read and write goes through the "Preferencias" SharedPreferences and delayKey, so
 * the route is detected again on each call.
 */
package brirora.bongos;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import brirora.piano.solo.hd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

abstract class DelayCalibration {

    /**
     * Lets buildCalibrationDialog hand back the dialog and the views that runCalibration later
     * changes, including the pad's drawable so its colour can be switched on success.
     */
    static final class CalibrationViews {
        AlertDialog dialog;
        TextView titleView;
        TextView tapView;
        TextView countView;
        GradientDrawable tapBackground;
    }

    /**
     * Called once when the calibration dialog closes, or straight away when no dialog could be
     * shown.
     */
    interface CalibrationCallback {
        void onDone();
    }

    /**
     * Returns the stored delay in seconds for the current route. If none is stored it returns 0.20
     * for Bluetooth, 0.05 for wired and 0.07 for the speaker or when detection failed.
     */
    static double getDelayOrDefault(Context activity) {
        String type = detectOutputType(activity);
        float fallback = "bt".equals(type) ? 0.20f : "cable".equals(type) ? 0.05f : 0.07f;
        return activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getFloat(delayKey(activity), fallback);
    }

    /**
     * sincce holds tap offsets in seconds. The baseline sincro moves by 70% of their median,
     * limited to ±0.05 s, and the result is clamped to 0..0.40 s. Example: median 0.10 and sincro
     * 0.07 give 0.07 + min(0.05, 0.07) = 0.12.
     */
    static void saveCalibratedDelay(Context activity, List sincce, double sincro) {
        // A null list or fewer than 10 offsets leaves the stored value untouched.
        if (sincce == null || sincce.size() < 10) {
            return;
        }
        List sorted = new ArrayList<>(sincce);
        Collections.sort(sorted);
        // With an even count this takes the upper of the two middle values, for example index 5 of
        // 10.
        double median = (Double) sorted.get(sorted.size() / 2);
        // These are the absolute distances from the median. Their own median gives a typical
        // spread that a few stray taps cannot inflate.
        List desviations = new ArrayList<>();
        Iterator it = sincce.iterator();
        while (it.hasNext()) {
            desviations.add(Math.abs(((Double) it.next()) - median));
        }
        Collections.sort(desviations);
        // If the typical spread is above 80 ms, the taps did not follow the beat and nothing is
        // saved.
        if ((Double) desviations.get(desviations.size() / 2) > 0.08) {
            return;
        }
        double delay = sincro + Math.max(-0.05, Math.min(0.05, median * 0.7));
        delay = Math.max(0.0, Math.min(0.40, delay));
        activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                .edit().putFloat(delayKey(activity), (float) delay).apply();
    }

    /**
     * The first Bluetooth output found wins, even if wired devices are also listed. Any exception
     * while querying devices falls back to "altavoz".
     */
    static String detectOutputType(Context activity) {
        try {
            AudioDeviceInfo[] devices = ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                    .getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            boolean wired = false;
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || type == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
                    return "bt";
                }
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    wired = true;
                }
            }
            if (wired) {
                return "cable";
            }
        } catch (Exception ignored) {
        }
        return "altavoz";
    }

    /**
     * Builds a separate preference key for each route, so headphones and the speaker each keep
     * their own delay. Each call queries the audio devices again.
     */
    private static String delayKey(Context activity) {
        return "retraso_juego_v2_" + detectOutputType(activity);
    }

    static boolean hasCalibratedDelay(Context activity) {
        return activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).contains(delayKey(activity));
    }

    /**
     * Returns null when DialogoGlass.muestraDialogoGlass gives no dialog, so callers must check
     * for it. Sizes are in dp times display density; at density 3, 96 dp becomes 288 px.
     */
    static CalibrationViews buildCalibrationDialog(Activity activity) {
        float scale = activity.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding((int) (20 * scale), (int) (4 * scale), (int) (20 * scale), (int) (4 * scale));

        TextView titleView = new TextView(activity);
        titleView.setText(R.string.calibrar_texto);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setGravity(Gravity.CENTER);
        content.addView(titleView);

        TextView tapView = new TextView(activity);
        tapView.setText(R.string.calibrar_toca);
        tapView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tapView.setTextColor(0xFF0E1A1C);
        tapView.setGravity(Gravity.CENTER);
        GradientDrawable tapBackground = new GradientDrawable();
        tapBackground.setShape(GradientDrawable.OVAL);
        tapBackground.setColor(0xFF4DD0E1);
        tapView.setBackground(tapBackground);
        LinearLayout.LayoutParams tapParams =
                new LinearLayout.LayoutParams((int) (96 * scale), (int) (96 * scale));
        tapParams.topMargin = (int) (12 * scale);
        tapParams.bottomMargin = (int) (8 * scale);
        content.addView(tapView, tapParams);

        TextView countView = new TextView(activity);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        countView.setTextColor(0xB3FFFFFF);
        countView.setGravity(Gravity.CENTER);
        content.addView(countView);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.calibrar_titulo);
        builder.setView(content);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setCancelable(true);
        AlertDialog dialog = DialogoGlass.muestraDialogoGlass(builder);
        if (dialog == null) {
            return null;
        }
        // The "fija" tag is set before FragmentoDemos.applyFontScale runs. The title colour is set
        // only after that call.
        for (TextView view : new TextView[]{titleView, tapView, countView}) {
            view.setTag("fija");
        }
        FragmentoDemos.applyFontScale(dialog);
        titleView.setTextColor(0xE6FFFFFF);

        CalibrationViews views = new CalibrationViews();
        views.dialog = dialog;
        views.titleView = titleView;
        views.tapView = tapView;
        views.countView = countView;
        views.tapBackground = tapBackground;
        return views;
    }

    /**
     * Plays clicks, scores the user's taps and saves the median offset, allowing up to three
     * attempts before giving up.
     */
    static void runCalibration(PianoActivity activity, CalibrationCallback done) {
        final Handler handler = new Handler(Looper.getMainLooper());
        CalibrationViews views = buildCalibrationDialog(activity);
        // The callback still runs when no dialog can be shown, so the caller is never left
        // waiting.
        if (views == null) {
            done.onDone();
            return;
        }
        final AlertDialog dialog = views.dialog;
        final TextView titleView = views.titleView;
        final TextView tapView = views.tapView;
        final TextView countView = views.countView;
        final GradientDrawable tapBackground = views.tapBackground;
        // 8 scored taps are needed out of 16 clicks 720 ms apart. A tap counts only within 360 ms,
        // half an interval, of its nearest click. The 60 ms spread limit is stricter than the 80
        // ms used in saveCalibratedDelay.
        final int totalTaps = 8;
        final long intervalMs = 720;
        final long windowMs = 360;
        final double dispersionLimit = 0.06;

        final List taps = new ArrayList();
        final List sincce = new ArrayList();
        // One-element arrays give the anonymous classes mutable shared state. finished silences
        // queued clicks and ignores touches once the session is over.
        final boolean[] finished = {false};
        final int[] intentos = {0};

        // The runnable is held in an array so the touch listener can post this same runnable again
        // for a retry.
        final Runnable[] schedule = new Runnable[1];
        // A failed round, irregular or short of taps.
        final Runnable falloRonda = new Runnable() {
            @Override
            public void run() {
                // This cancels the rest of this round's clicks. The handler was created for
                // this session, so nothing else is removed.
                handler.removeCallbacksAndMessages(null);
                // The third failed round ends the session and closes the dialog after 2.4 s.
                // The first two failures restart the clicks after 600 ms.
                if (++intentos[0] >= 3) {
                    finished[0] = true;
                    titleView.setText(R.string.calibrar_sin_sentido);
                    countView.setText("");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }, 2400);
                    return;
                }
                titleView.setText(R.string.calibrar_irregular);
                handler.postDelayed(schedule[0], 600);
            }
        };
        schedule[0] = new Runnable() {
            @Override
            public void run() {
                // Each attempt starts with empty lists, so offsets from a failed round are never
                // mixed into the next one.
                taps.clear();
                sincce.clear();
                countView.setText(activity.getString(R.string.calibrar_cuenta, 0, totalTaps));
                // The first click plays 900 ms after scheduling, and click p plays at t0 + p*720.
                // For example, the 16th click plays at t0 + 10800.
                long t0 = SystemClock.uptimeMillis() + 900;
                for (int p = 0; p < totalTaps * 2; p++) {
                    handler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            if (finished[0] || !dialog.isShowing()) {
                                return;
                            }
                            // Click times use uptimeMillis, the same time base as
                            // MotionEvent.getEventTime, so touch time minus click time is the
                            // offset.
                            taps.add(SystemClock.uptimeMillis());
                            activity.midi.playClick(0.80f);
                        }
                    }, t0 + p * intervalMs);
                }
                // Once the last click's window has passed, a round with fewer than totalTaps
                // scored taps fails as an irregular one does.
                handler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        if (finished[0] || !dialog.isShowing() || sincce.size() >= totalTaps) {
                            return;
                        }
                        falloRonda.run();
                    }
                }, t0 + totalTaps * 2 * intervalMs);
            }
        };

        tapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only finger-down events are scored. Returning true consumes every action, so the
                // pad keeps receiving the whole gesture.
                if (event.getActionMasked() != MotionEvent.ACTION_DOWN || finished[0]) {
                    return true;
                }
                v.animate().scaleX(0.90f).scaleY(0.90f).setDuration(60)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                v.animate().scaleX(1f).scaleY(1f).setDuration(90);
                            }
                        });
                // Touches made before the fourth click has played are animated but not scored,
                // which gives the user time to find the beat.
                if (taps.size() <= 3) {
                    return true;
                }
                long tEvento = event.getEventTime();
                long esTap = Long.MAX_VALUE;
                // Finds the click closest in time to the touch, whether it came before or after.
                Iterator it = taps.iterator();
                while (it.hasNext()) {
                    long tTap = (Long) it.next();
                    if (Math.abs(tEvento - tTap) < Math.abs(tEvento - esTap)) {
                        esTap = tTap;
                    }
                }
                if (esTap == Long.MAX_VALUE) {
                    return true;
                }
                // A positive delta means the touch came after its click. 140 ms late is stored as
                // 0.14.
                long delta = tEvento - esTap;
                if (Math.abs(delta) > windowMs) {
                    return true;
                }
                sincce.add(delta / 1000.0);
                countView.setText(activity.getString(R.string.calibrar_cuenta, sincce.size(), totalTaps));
                if (sincce.size() < totalTaps) {
                    return true;
                }

                List sorted = new ArrayList<>(sincce);
                Collections.sort(sorted);
                double mediana = (Double) sorted.get(sorted.size() / 2);
                List desviations = new ArrayList<>();
                Iterator dit = sincce.iterator();
                while (dit.hasNext()) {
                    desviations.add(Math.abs(((Double) dit.next()) - mediana));
                }
                Collections.sort(desviations);
                // The round fails if the typical distance from the median is over 60 ms, or if the
                // median is outside -50..400 ms.
                boolean irregular = (Double) desviations.get(desviations.size() / 2) > dispersionLimit
                        || mediana < -0.05
                        || mediana > 0.40;
                if (irregular) {
                    falloRonda.run();
                    return true;
                }
                finished[0] = true;
                handler.removeCallbacksAndMessages(null);
                // A negative median, from tapping early, is stored as 0 under the current route's
                // key. It is shown in milliseconds, so 0.123 s becomes 123.
                float retraso = (float) Math.max(0.0, mediana);
                activity.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                        .edit().putFloat(delayKey(activity), retraso).apply();
                titleView.setText(activity.getString(R.string.calibrar_listo, Math.round(retraso * 1000f)));
                countView.setText("");
                tapBackground.setColor(0xFF76FF03);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }, 1600);
                return true;
            }
        });

        // Every way of closing, including the cancel button, the back key or a timed dismiss,
        // passes through here. onDone therefore runs once, and no queued clicks outlive the
        // dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                finished[0] = true;
                handler.removeCallbacksAndMessages(null);
                done.onDone();
            }
        });
        // Starts the first round 600 ms after the dialog opens.
        handler.postDelayed(schedule[0], 600);
    }

}
