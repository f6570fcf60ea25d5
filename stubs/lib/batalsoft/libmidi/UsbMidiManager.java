// Stand-in for the libmidi USB MIDI link (the object LibMIDI.getUsbManager() returns): no USB MIDI device is ever
// attached here.
package lib.batalsoft.libmidi;

public class UsbMidiManager {

    UsbMidiManager() {
    }

    /** No USB MIDI device is attached in this stand-in. */
    public boolean isConnected() {
        return false;
    }

    /** The attached device's name; null, as none is attached. */
    public String getConnectedDeviceName() {
        return null;
    }
}
