/*
 * A settings screen that reads and writes the shared "Preferencias" store. It has chip groups for
 * key labels, pitch-wheel side and notation, sliders for reverb, chorus, release, vibration,
 * transpose and chord height, and rows that close the screen with a follow-up action. onCreate
 * loads the stored values, wires every click and slider listener, styles the chips, shows or hides
 * the VIP card and queues a chip-height pass before the first draw. Chip choices are saved on
 * click, and slider values are saved when a drag ends. The caller gets RESULT_OK with
 * EXTRA_ACCION, which is set to ACCION_NINGUNA at creation and replaced by finishWithAction just
 * before finish.
 */
package brirora.bongos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import brirora.lib.iap.GestorCompras;
import brirora.piano.solo.hd.R;

import utilidades.ConstantesYBancos;

public class SettingsGeneral extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    // Extra del resultado: indica qué pantalla lanzar en cuanto se cierre SettingsGeneral.
    public static final String EXTRA_ACCION = "accion_ajustes";

    /**
     * Result codes for EXTRA_ACCION. ACCION_NINGUNA is what the caller receives when the screen
     * closes through the back button, or any path other than finishWithAction, because onCreate
     * already stored it as the result.
     */
    public static final int ACCION_NINGUNA = 0;
    public static final int ACCION_VIP = 1;
    public static final int ACCION_VELOCIDAD = 2;
    public static final int ACCION_SOUNDFONT = 3;
    public static final int ACCION_MIDI = 4;
    public static final int ACCION_SOCIAL = 5;
    public static final int ACCION_PRIVACIDAD = 6;

    /**
     * Read by setResultAction, so finishWithAction must assign it before calling that method.
     */
    private int resultAction = ACCION_NINGUNA;

    // Rango del slider de Alto de acordes y su valor por defecto. Se guarda
    // directamente la altura en % en 'alto_acordes' de Preferencias.
    public static final int ALTO_ACORDES_MINIMO = 20;
    /**
     * The slider works in offsets from the minimum, so its range is 0..40. For example, a stored
     * 29 becomes progress 9, and progress 9 is written back as 29.
     */
    public static final int ALTO_ACORDES_MAXIMO = 60;
    public static final int ALTO_ACORDES_POR_DEFECTO = 29;

    SeekBar transposeSeekBar;
    TextView transposeText;
    SeekBar chordHeightSeekBar;
    TextView chordHeightText;

    SwitchCompat vibrationSwitch;
    LinearLayout vibrationContainer;

    SeekBar reverbSeekBar;
    SeekBar chorusSeekBar;
    SeekBar releaseSeekBar;
    SeekBar vibrationSeekBar;

    /**
     * Opened once in onCreate. Every listener writes through it with apply(), so saves are
     * asynchronous.
     */
    private SharedPreferences prefs;

    /**
     * Cached current selections. refreshKeysChips, refreshWheelChips and refreshNotationChips
     * compare against them to decide which chip is highlighted.
     */
    private int keysMode;
    private int wheelSide;
    private int notationIndex;

    /**
     * Parallel to keysModeValues: the chip at index i stores the value at index i, so the two
     * arrays must keep the same order and length.
     */
    private static final int[] keysButtonIds = {
            R.id.teclasSoloDo,
            R.id.teclasTodas,
            R.id.teclasNinguna
    };

    private static final int[] keysModeValues = {
            ConstantesYBancos.MOSTRAR_TECLAS_SOLO_DO,
            ConstantesYBancos.MOSTRAR_TECLAS_TODAS_TECLAS,
            ConstantesYBancos.MOSTRAR_TECLAS_NO_MOSTRAR
    };

    /**
     * Public key and values for the pitch-wheel side. The chip for RUEDA_IZQUIERDA is highlighted
     * when nothing has been stored yet.
     */
    public static final String PREF_LADO_RUEDA = "ladoRuedaPitch";
    public static final int RUEDA_IZQUIERDA = 0;
    public static final int RUEDA_DERECHA = 1;
    public static final int RUEDA_OCULTA = 2;

    /**
     * Parallel to wheelValues by index, in the same way as keysButtonIds and keysModeValues.
     */
    private static final int[] wheelButtonIds = {
            R.id.ruedaIzquierda,
            R.id.ruedaDerecha,
            R.id.ruedaOculta
    };

    private static final int[] wheelValues = {
            RUEDA_IZQUIERDA,
            RUEDA_DERECHA,
            RUEDA_OCULTA
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Applies the non-sticky immersive flags at once. hideSystemUiDelayed at the end of
        // onCreate switches them to the sticky variant.
        hideSystemUi();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_global);

        prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        // Stores ACCION_NINGUNA as the result right away, so any close that skips finishWithAction
        // still returns RESULT_OK with a defined action.
        setResultAction();

        keysMode = prefs.getInt(
                "mostrarTeclas",
                ConstantesYBancos.MOSTRAR_TECLAS_SOLO_DO
        );

        // Defaults to 0, the first notation chip.
        notationIndex = prefs.getInt("indiceNotacion", 0);

        // These defaults must match the values written by resetSoundDefaults and the readers'
        // defaults (the piano, the sessions' export), or a reset, a first launch and playback
        // would disagree.
        int reverbActual = prefs.getInt("valorReverb", 40);
        int chorusActual = prefs.getInt("valorChorus", 25);
        int releaseActual = prefs.getInt("valorRelease", 85);
        int transposeActual = prefs.getInt("valorTranspose", 0);
        boolean vibracionActiva = prefs.getBoolean("estadoVibracion", false);
        int vibracionActual = prefs.getInt("valorVibracion", 25);

        // Eventos — asignamos el listener DIRECTAMENTE a la vista de cada fila
        for (int id : keysButtonIds) {
            findViewById(id).setOnClickListener(this);
        }

        for (int id : wheelButtonIds) {
            findViewById(id).setOnClickListener(this);
        }

        // notationButtonIds is declared further down, but it is a static array filled at class
        // load, so it is ready here.
        for (int id : notationButtonIds) {
            findViewById(id).setOnClickListener(this);
        }

        findViewById(R.id.tarjetaVip).setOnClickListener(this);
        findViewById(R.id.filaVelocidad).setOnClickListener(this);
        findViewById(R.id.filaSoundfont).setOnClickListener(this);
        findViewById(R.id.filaMidi).setOnClickListener(this);
        findViewById(R.id.filaDiscord).setOnClickListener(this);
        findViewById(R.id.filaSeguir).setOnClickListener(this);
        findViewById(R.id.filaPrivacidad).setOnClickListener(this);
        findViewById(R.id.btnAtras).setOnClickListener(this);
        findViewById(R.id.btnRestablecerSonido).setOnClickListener(this);

        vibrationSwitch = findViewById(R.id.checkVibration);
        vibrationContainer = findViewById(R.id.contenedorIntensidadVibracion);

        // La fila entera hace de interruptor: tocar el texto (no sólo el
        // switch) conmuta el estado igual que haría el switch al clicarlo.
        findViewById(R.id.filaVibracion).setOnClickListener(this);

        // The switch only reflects state. Its saved value changes through the row click in
        // onClick, which flips it and writes "estadoVibracion".
        vibrationSwitch.setChecked(vibracionActiva);
        tintSwitch(vibrationSwitch);

        // The intensity slider is shown only while vibration is on. onClick keeps this in step
        // when the row is tapped.
        vibrationContainer.setVisibility(
                vibracionActiva ? View.VISIBLE : View.GONE
        );

        vibrationSeekBar = findViewById(R.id.seekbarVibration);
        // With base 0 the stored intensity equals the progress, so it stays within 0..50.
        vibrationSeekBar.setMax(50);
        vibrationSeekBar.setProgress(vibracionActual);
        bindSeekBarPref(
                vibrationSeekBar,
                "valorVibracion",
                0
        );

        reverbSeekBar = findViewById(R.id.seekbarReverb);
        // Reverb, chorus and release all use 0..127 with base 0, so the stored value is the slider
        // position itself.
        reverbSeekBar.setMax(127);
        reverbSeekBar.setProgress(reverbActual);
        bindSeekBarPref(reverbSeekBar, "valorReverb", 0);

        chorusSeekBar = findViewById(R.id.seekbarChorus);
        chorusSeekBar.setMax(127);
        chorusSeekBar.setProgress(chorusActual);
        bindSeekBarPref(chorusSeekBar, "valorChorus", 0);

        releaseSeekBar = findViewById(R.id.seekbarRelease);
        releaseSeekBar.setMax(127);
        releaseSeekBar.setProgress(releaseActual);
        bindSeekBarPref(releaseSeekBar, "valorRelease", 0);

        transposeText = findViewById(R.id.textoTranspose);
        updateTransposeLabel(transposeActual);

        transposeSeekBar = findViewById(R.id.seekbarTranspose);
        // Transpose is stored as -10..+10 semitones and shown as progress 0..20. A stored -3
        // becomes progress 7, and progress 13 is saved as +3.
        transposeSeekBar.setMax(20);
        transposeSeekBar.setProgress(transposeActual + 10);

        transposeSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser
                    ) {
                        // The label follows the thumb while it is dragged, but the value is saved
                        // only in onStopTrackingTouch.
                        updateTransposeLabel(progress - 10);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        prefs.edit()
                                .putInt("valorTranspose",
                                        seekBar.getProgress() - 10)
                                .apply();
                    }
                }
        );

        // Slider de alto de los botones de acordes.
        int altoAcordesActual = prefs.getInt("alto_acordes", ALTO_ACORDES_POR_DEFECTO);

        chordHeightText = findViewById(R.id.textoAltoAcordes);
        updateChordHeightText(altoAcordesActual);

        chordHeightSeekBar = findViewById(R.id.seekbarAltoAcordes);
        // Same offset scheme as transpose, with ALTO_ACORDES_MINIMO as the shift instead of 10.
        chordHeightSeekBar.setMax(ALTO_ACORDES_MAXIMO - ALTO_ACORDES_MINIMO);
        chordHeightSeekBar.setProgress(altoAcordesActual - ALTO_ACORDES_MINIMO);

        chordHeightSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromUser) {
                        updateChordHeightText(progress + ALTO_ACORDES_MINIMO);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        prefs.edit()
                                .putInt("alto_acordes",
                                        seekBar.getProgress() + ALTO_ACORDES_MINIMO)
                                .apply();
                    }
                }
        );

        // Read before refreshWheelChips below, which needs it to highlight the right chip.
        wheelSide = prefs.getInt(PREF_LADO_RUEDA, RUEDA_IZQUIERDA);

        refreshKeysChips();
        refreshWheelChips();
        refreshNotationChips();
        updateVipCard();
        // Chip heights are only known after layout, so equalizing is queued for the pre-draw pass
        // instead of run now.
        equalizeLayoutOnPreDraw();
        // Posted rather than run directly, so the sticky flags are set after onCreate returns.
        hideSystemUiDelayed();
    }

    /**
     * Builds the label from two string resources around the signed value. For example, -3 gives
     * "<transpose>: -3 <semitones>", using whatever those resources hold.
     */
    private void updateTransposeLabel(int value) {

        transposeText.setText(
                getString(R.string.transpose)
                        + ": "
                        + value
                        + " "
                        + getString(R.string.semitones)
        );
    }

    /**
     * Actualiza el texto del slider 'Alto de los acordes', mostrando al
     * lado el valor actual en porcentaje (como hace el de 'Transposición').
     */
    private void updateChordHeightText(int valorPorcentaje) {

        chordHeightText.setText(
                getString(R.string.alto_acordes)
                        + ": "
                        + valorPorcentaje
                        + "%"
        );
    }

    // Estética de chip: fondo y texto distintos para el seleccionado.
    private void styleChip(TextView chip, boolean selected) {

        // Selected chips get the "_sel" background with black text, and the others get the plain
        // background with white text.
        chip.setBackgroundResource(
                selected
                        ? R.drawable.bg_chip_glass_sel
                        : R.drawable.bg_chip_glass
        );

        chip.setTextColor(
                selected
                        ? Color.BLACK
                        : Color.WHITE
        );
    }

    /**
     * Highlights the chip whose value equals keysMode. If the stored value matches none of
     * keysModeValues, no chip is highlighted.
     */
    private void refreshKeysChips() {

        for (int i = 0; i < keysButtonIds.length; i++) {

            styleChip(
                    (TextView) findViewById(keysButtonIds[i]),
                    keysModeValues[i] == keysMode
            );
        }
    }

    private void refreshWheelChips() {

        for (int i = 0; i < wheelButtonIds.length; i++) {

            styleChip(
                    (TextView) findViewById(wheelButtonIds[i]),
                    wheelValues[i] == wheelSide
            );
        }
    }

    private static final int[] notationButtonIds = {
            R.id.notacionInglesa,
            R.id.notacionAlemana,
            R.id.notacionLatina,
            R.id.notacionJaponesa,
            R.id.notacionBengali
    };

    // Valores de indiceNotacion en el mismo orden que los botones
    // (Inglés=0, Alemán=1, …, Bengalí=4).
    private static final int[] notationValues = {0, 1, 2, 3, 4};

    /**
     * Same scheme as refreshKeysChips, matching notationValues against notationIndex.
     */
    private void refreshNotationChips() {

        for (int i = 0; i < notationButtonIds.length; i++) {

            styleChip(
                    (TextView) findViewById(notationButtonIds[i]),
                    notationValues[i] == notationIndex
            );
        }
    }

    /**
     * Treats the user as premium if either GestorCompras reports it or the "premium" flag is set,
     * and then hides the card. This runs only from onCreate, so the price text is filled once. It
     * stays empty if GestorCompras is not ready yet.
     */
    private void updateVipCard() {

        View card = findViewById(R.id.tarjetaVip);
        boolean premium =
                GestorCompras.get().esPremium()
                        || prefs.getBoolean("premium", false);

        card.setVisibility(
                premium
                        ? View.GONE
                        : View.VISIBLE
        );

        if (!premium) {

            TextView precio = findViewById(R.id.precioVip);

            precio.setText(
                    GestorCompras.get().estaListo()
                            ? GestorCompras.get().precio()
                            : ""
            );
        }
    }

    /**
     * Confirmación antes de restablecer los valores de sonido.
     */
    private void confirmResetSound() {

        // The builder is handed to DialogoGlass.muestraDialogoGlass to be shown. Cancel has a null
        // listener, so it only dismisses, and OK runs resetSoundDefaults.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.confirmar_restablecer);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(
                R.string.ok,
                (d, w) -> resetSoundDefaults()
        );

        DialogoGlass.muestraDialogoGlass(builder);
    }

    /**
     * Devuelve reverb, chorus y release a sus valores por defecto.
     */
    private void resetSoundDefaults() {

        // The values are written to prefs directly, because setProgress below does not fire
        // onStopTrackingTouch, which is where bindSeekBarPref saves. Vibration, transpose and
        // chord height are left untouched.
        prefs.edit()
                .putInt("valorReverb", 40)
                .putInt("valorChorus", 25)
                .putInt("valorRelease", 85)
                .apply();

        reverbSeekBar.setProgress(40);
        chorusSeekBar.setProgress(25);
        releaseSeekBar.setProgress(85);
    }

    @Override
    public void onClick(View v) {

        // The three chip groups are matched first, and each match returns early. The fixed rows
        // are handled by the else-if chain below.
        int id = v.getId();

        for (int i = 0; i < keysButtonIds.length; i++) {

            if (id == keysButtonIds[i]) {

                keysMode = keysModeValues[i];

                prefs.edit()
                        .putInt("mostrarTeclas", keysMode)
                        .apply();

                refreshKeysChips();
                return;
            }
        }

        for (int i = 0; i < wheelButtonIds.length; i++) {

            if (id == wheelButtonIds[i]) {

                wheelSide = wheelValues[i];

                prefs.edit()
                        .putInt(PREF_LADO_RUEDA, wheelSide)
                        .apply();

                refreshWheelChips();
                return;
            }
        }

        for (int i = 0; i < notationButtonIds.length; i++) {

            if (id == notationButtonIds[i]) {

                notationIndex = notationValues[i];

                prefs.edit()
                        .putInt("indiceNotacion", notationIndex)
                        .apply();

                refreshNotationChips();
                return;
            }
        }

        if (id == R.id.filaVibracion) {

            // The new state comes from the switch's current state, so each row tap flips vibration
            // once, and the value is saved and the slider shown or hidden to match.
            boolean nuevoEstado = !vibrationSwitch.isChecked();

            vibrationSwitch.setChecked(nuevoEstado);
            vibrationContainer.setVisibility(
                    nuevoEstado
                            ? View.VISIBLE
                            : View.GONE
            );

            prefs.edit()
                    .putBoolean("estadoVibracion", nuevoEstado)
                    .apply();

        } else if (id == R.id.filaDiscord) {

            // startActivity throws if no app can handle the VIEW intent. The catch turns that, or
            // any other exception, into a short toast instead of a crash.
            try {

                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://discord.gg/example")
                );

                // Asks the system to start the viewer in a new task.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                );

                startActivity(intent);

            } catch (Exception e) {

                Toast.makeText(
                        this,
                        getString(R.string.error_opening_link),
                        Toast.LENGTH_SHORT
                ).show();
            }

        } else if (id == R.id.tarjetaVip) {

            // Each of these rows closes the screen and leaves the follow-up to the caller through
            // the action code.
            finishWithAction(ACCION_VIP);

        } else if (id == R.id.filaVelocidad) {

            finishWithAction(ACCION_VELOCIDAD);

        } else if (id == R.id.filaSoundfont) {

            finishWithAction(ACCION_SOUNDFONT);

        } else if (id == R.id.filaMidi) {

            finishWithAction(ACCION_MIDI);

        } else if (id == R.id.filaSeguir) {

            finishWithAction(ACCION_SOCIAL);

        } else if (id == R.id.filaPrivacidad) {

            finishWithAction(ACCION_PRIVACIDAD);

        } else if (id == R.id.btnRestablecerSonido) {

            confirmResetSound();

        } else if (id == R.id.btnAtras) {

            // Closes with whatever result is already set, which is ACCION_NINGUNA from onCreate.
            finish();
        }
    }

    /**
     * Marca qué fila se pulsó en el resultado y cierra esta pantalla.
     */
    private void finishWithAction(int accion) {

        // Order matters: the field is updated first, setResultAction packs it into the result, and
        // only then does finish deliver it.
        resultAction = accion;
        setResultAction();

        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Saves the channel as 1-based, so position 0 stores 1. commit() writes synchronously,
        // unlike the apply() calls elsewhere.
        SharedPreferences.Editor editor = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
        editor.putInt("selectorCanal", position + 1);
        editor.commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Always reports RESULT_OK. Only the EXTRA_ACCION value tells the caller what was chosen.
     */
    private void setResultAction() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_ACCION, resultAction);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Hides the status and navigation bars with the non-sticky immersive flag. The posted runnable
     * later applies the sticky variant.
     */
    void hideSystemUi() {

        View decorView =
                getWindow().getDecorView();

        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );
    }

    /**
     * Created with the no-argument constructor during instance setup, so it posts to the looper of
     * the thread that builds the activity.
     */
    private final Handler handler =
            new Handler();

    /**
     * A single reusable runnable, so every call to hideSystemUiDelayed posts the same instance.
     */
    private final Runnable hideUiRunnable =
            () -> getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );

    @Override
    public void onWindowFocusChanged(
            boolean hasFocus
    ) {

        super.onWindowFocusChanged(hasFocus);

        // Reapplies the sticky immersive flags whenever the window gets focus back, because the
        // bars can return while focus is elsewhere.
        if (hasFocus) {

            hideSystemUiDelayed();
        }
    }

    void hideSystemUiDelayed() {

        // A delay of 0 still goes through the message queue, so the flags are set after the
        // current callback, such as onCreate, finishes.
        handler.postDelayed(
                hideUiRunnable,
                0
        );
    }

    /**
     * Saves base + progress under pref when a drag ends, and ignores live changes. Every caller in
     * this class passes base 0, so the stored value is the raw progress.
     */
    private void bindSeekBarPref(
            SeekBar seekBar,
            String pref,
            int base
    ) {

        // Keyboard and D-pad steps move the slider by one unit.
        seekBar.setKeyProgressIncrement(1);

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(
                            SeekBar s,
                            int progress,
                            boolean fromUser
                    ) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {

                        prefs.edit()
                                .putInt(
                                        pref,
                                        base + s.getProgress()
                                )
                                .apply();
                    }
                }
        );
    }

    private void tintSwitch(
            SwitchCompat toggle
    ) {

        // Builds a two-state tint shared by the thumb and the track: the accent colour when
        // checked, the fixed literal colour otherwise.
        int checked =
                getResources().getColor(
                        R.color.color_accent
                );

        int unchecked =
                0xFF9E9E9E;

        // A ColorStateList uses the first state set that matches, so the checked entry must come
        // before the empty catch-all set.
        int[][] states = {
                {
                        android.R.attr.state_checked
                },
                {}
        };

        int[] colors = {
                checked,
                unchecked
        };

        ColorStateList tint =
                new ColorStateList(
                        states,
                        colors
                );

        toggle.setThumbTintList(tint);

        toggle.setTrackTintList(tint);
    }

    /**
     * Antes de dibujar, iguala la altura de los chips de cada grupo a la del
     * más alto. Repite la pasada mientras alguna altura cambie, hasta un
     * máximo de 8 veces.
     */
    private void equalizeLayoutOnPreDraw() {

        // The listener sits on the root view's tree observer, reached from the title view, so it
        // runs before each draw of the whole window until it removes itself.
        View content =
                findViewById(R.id.tituloAjustes)
                        .getRootView();

        content
                .getViewTreeObserver()
                .addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            // Counts layout passes that still changed a height. It is stored in
                            // the anonymous listener so it lasts across calls.
                            private int count = 0;

                            @Override
                            public boolean onPreDraw() {

                                // The bitwise | evaluates all three calls, so every group is
                                // equalized in each pass. With || the later groups would be
                                // skipped once an earlier one changed.
                                boolean changed =
                                        equalizeHeights(
                                                keysButtonIds
                                        )
                                                | equalizeHeights(
                                                wheelButtonIds
                                        )
                                                | equalizeHeights(
                                                notationButtonIds
                                        );

                                // Stops when nothing changed or after 8 retries, then removes
                                // itself and returns true so the frame is drawn.
                                if (!changed || ++count >= 8) {

                                    content
                                            .getViewTreeObserver()
                                            .removeOnPreDrawListener(this);

                                    return true;
                                }

                                // Returning false cancels this frame. requestLayout then measures
                                // again with the new heights, and onPreDraw runs once more.
                                content.requestLayout();
                                return false;
                            }
                        }
                );
    }

    /**
     * Gives every chip in the group the height of the tallest one and returns whether any layout
     * params changed. For example, heights 40, 52 and 40 all become 52 and the method returns
     * true. On the next pass all are 52, so it returns false.
     */
    private boolean equalizeHeights(int[] buttonIds) {

        int tallest = 0;

        for (int id : buttonIds) {

            tallest = Math.max(
                    tallest,
                    findViewById(id).getHeight()
            );
        }

        // A tallest height of 0 means the group has not been laid out yet. It reports no change
        // instead of forcing zero heights.
        if (tallest == 0) {

            return false;
        }

        boolean changed = false;

        for (int id : buttonIds) {

            View chip =
                    findViewById(id);

            ViewGroup.LayoutParams params =
                    chip.getLayoutParams();

            // Params are set only when the height differs. Writing equal values would keep changed
            // false but still trigger another layout.
            if (params.height != tallest) {
                params.height = tallest;
                chip.setLayoutParams(params);
                changed = true;
            }
        }

        return changed;
    }
}
