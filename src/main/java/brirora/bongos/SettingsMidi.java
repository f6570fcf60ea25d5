/*
 * A MIDI settings screen that shows which USB and BLE MIDI devices are connected, opens the BLE
 * scan, and saves the MIDI-out switch and output channel. Each choice is written to "Preferencias"
 * and also pushed to the LibMIDI singleton. The activity registers as a BLE listener in onCreate
 * and unregisters in onDestroy. Connection events and onResume all go through updateStatus, which
 * rebuilds the status line on the UI thread.
 */
package brirora.bongos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import brirora.piano.solo.hd.R;

import lib.batalsoft.libmidi.BleMidiManager;
import lib.batalsoft.libmidi.LibMIDI;

public class SettingsMidi extends Activity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, BleMidiManager.BleMidiListener {

    private TextView statusText;
    private ImageView backButton;
    private LinearLayout bleButton;
    private CheckBox midiOutCheck;
    private Button helpButton;
    private Spinner channelSpinner;
    private SharedPreferences prefs;
    
    /**
     * Created during instance setup with the no-argument constructor, so it posts to the looper of
     * the thread that builds the activity.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi();
        setContentView(R.layout.settings_midi);
        hideSystemUiDelayed();

        statusText = findViewById(R.id.midiStatusText);
        bleButton = findViewById(R.id.btnBluetoothMenu);
        midiOutCheck = findViewById(R.id.checkMidiOut);
        channelSpinner = findViewById(R.id.spinnerChannel);
        // The back button ID comes from another library's R class, not from this app's R.
        backButton = findViewById(brirora.lib.social.R.id.backButton);
        helpButton = findViewById(R.id.helpMidi);
        
        bleButton.setOnClickListener(this);
        midiOutCheck.setOnClickListener(this);
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        
        // Configurar Spinner de Canal
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.array_canales, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelSpinner.setAdapter(adapter);
        // The listener is attached before the stored channel is applied below, so a selection
        // change can reach onItemSelected.
        channelSpinner.setOnItemSelectedListener(this);
        
        prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
        // The channel is stored 1-based but spinner positions start at 0. The default 1 selects
        // position 0.
        channelSpinner.setSelection(prefs.getInt("selectorCanal", 1) - 1);
        // MIDI output counts as enabled when nothing has been stored yet.
        midiOutCheck.setChecked(prefs.getBoolean("checkMidiOut", true));
        
        // Paired with removeBleListener in onDestroy, so LibMIDI stops calling this activity after
        // it is destroyed.
        LibMIDI.getInstance().addBleListener(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LibMIDI.getInstance().removeBleListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return to the screen, for example after coming back from the BLE scan
        // activity.
        updateStatus();
    }


    private void updateStatus() {
        // runOnUiThread runs the block at once when already on the UI thread, and posts it
        // otherwise. That is why the listener callbacks can call updateStatus from any thread.
        runOnUiThread(() -> {
            StringBuilder statusBuilder = new StringBuilder();
            boolean anyConnected = false;
            
            // USB errors are swallowed so that a failure there still lets the BLE part be checked
            // and the line be shown.
            try {
                if (LibMIDI.getInstance().getUsbManager().isConnected()) {
                    anyConnected = true;
                    try {
                        String usbName = LibMIDI.getInstance().getUsbManager().getConnectedDeviceName();

                        // A null or blank device name falls back to the USB label, giving for
                        // example "<USB label> (<USB label>)".
                        if (usbName == null || usbName.trim().isEmpty()) {
                            usbName = getString(R.string.connection_type_usb);
                        }

                        statusBuilder.append(usbName).append(" (").append(getString(R.string.connection_type_usb)).append(")");
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
            
            boolean bleConnected = false;
            try {
                bleConnected = LibMIDI.getInstance().getBleManager().isConnected();
            } catch (Exception ignored) {}
            
            if (bleConnected) {
                if (anyConnected) statusBuilder.append("\n"); // Si hay USB y BLE a la vez, ponemos salto de línea
                anyConnected = true;
                
                // The BLE name is read from the "lastName" entry in "BleMidiPrefs", with the
                // Bluetooth label as the fallback.
                String bleName = getSharedPreferences("BleMidiPrefs", MODE_PRIVATE).getString("lastName", getString(R.string.connection_type_bluetooth));
                statusBuilder.append(bleName).append(" (").append(getString(R.string.connection_type_bluetooth)).append(")");
            }
            
            // With no device connected, the line shows the disconnected text instead.
            if (anyConnected) {
                statusText.setText(getString(R.string.midi_status_label) + ": " + statusBuilder.toString());
            } else {
                statusText.setText(getString(R.string.midi_status_label) + ": " + getString(R.string.status_disconnected));
            }

            // Re-enables the BLE button on every refresh.
            bleButton.setAlpha(1.0f);
            bleButton.setEnabled(true);
        });
    }

    @Override
    public void onClick(View v) {

        if (v == backButton) {
            super.onBackPressed();
        } else if (v == bleButton) {
            // Opens LibMIDI's BLE scan screen from this activity. Once it connects, status updates
            // arrive through the listener callbacks.
            LibMIDI.getInstance().openBleScanActivity(this, 6);
        } else if (v == midiOutCheck) {
            // A CheckBox toggles itself before onClick runs, so isChecked already holds the new
            // value. That value is saved and sent to LibMIDI.
            boolean isChecked = midiOutCheck.isChecked();
            prefs.edit().putBoolean("checkMidiOut", isChecked).apply();
            LibMIDI.getInstance().setMidiOutputEnabled(isChecked);
            updateStatus();
        } else if (v == helpButton) {
            startActivity(new Intent(this, AyudaMidi.class));
        }
    }

    @Override
    public void onBleMidiConnected(String deviceName) {
        // The connect, disconnect and failure callbacks only refresh the status line. Note,
        // control-change and pitch-bend events are ignored on this screen.
        updateStatus();
    }

    @Override
    public void onBleMidiDisconnected(String deviceName) {
        updateStatus();
    }

    @Override
    public void onBleMidiConnectionFailed(String deviceName) {
        updateStatus();
    }

    @Override
    public void onBleMidiNoteOn(int noteNumber, int velocity) {
    }

    @Override
    public void onBleMidiNoteOff(int noteNumber) {
    }

    @Override
    public void onBleMidiControlChange(int controller, int value) {
    }

    @Override
    public void onBleMidiPitchBend(int bend14bit, int note) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Saves the 1-based channel under "selectorCanal", the same key SettingsGeneral writes,
        // and applies it to LibMIDI at once. For example, position 9 means channel 10.
        prefs.edit().putInt("selectorCanal", position + 1).apply();
        LibMIDI.getInstance().setMidiOutputChannel(position + 1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Applies the non-sticky immersive flags directly. hideSystemUiDelayed later switches them to
     * the sticky variant.
     */
    void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Reapplies the sticky immersive flags each time the window regains focus.
        if (hasFocus) {

            hideSystemUiDelayed();
        }
    }

    void hideSystemUiDelayed() {

        // A delay of 0 runs the lambda after the current message, so calling it from onCreate
        // takes effect once setup finishes.
        handler.postDelayed(() ->
                {

                    getWindow()
                            .getDecorView()
                            .setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            );
                },

                0
        );
    }

}
