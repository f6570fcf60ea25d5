// Stand-in for the libmidi LibMIDI entry point (USB and Bluetooth LE MIDI devices): no device is attached; BLE
// listeners are added and removed; the MIDI-out switch and channel are kept; the BLE scan finds no device and says so.
package lib.batalsoft.libmidi;

import android.app.Activity;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LibMIDI {

    private static final LibMIDI INSTANCE = new LibMIDI();

    private final UsbMidiManager usbManager = new UsbMidiManager();
    private final BleMidiManager bleManager = new BleMidiManager();
    private final List<BleMidiManager.BleMidiListener> bleListeners = new CopyOnWriteArrayList<>();
    private boolean midiOutputEnabled = true;
    private int midiOutputChannel = 1;

    private LibMIDI() {
    }

    public static LibMIDI getInstance() {
        return INSTANCE;
    }

    public UsbMidiManager getUsbManager() {
        return usbManager;
    }

    public BleMidiManager getBleManager() {
        return bleManager;
    }

    public void addBleListener(BleMidiManager.BleMidiListener listener) {
        if (!bleListeners.contains(listener)) bleListeners.add(listener);
    }

    public void removeBleListener(BleMidiManager.BleMidiListener listener) {
        bleListeners.remove(listener);
    }

    public void setMidiOutputEnabled(boolean enabled) {
        midiOutputEnabled = enabled;
    }

    /** channel is 1-based (1..16). */
    public void setMidiOutputChannel(int channel) {
        midiOutputChannel = channel;
    }

    /** There is no Bluetooth device to find, so the scan screen is not opened: the user is told none was found. */
    public void openBleScanActivity(Activity activity, int requestCode) {
        Toast.makeText(activity, R.string.libmidi_no_ble_device_found, Toast.LENGTH_SHORT).show();
    }
}
