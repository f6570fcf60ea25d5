// Stand-in for the libmidi BleMidiManager (Bluetooth LE MIDI link): no Bluetooth MIDI device is ever attached here.
package lib.batalsoft.libmidi;

public class BleMidiManager {

    BleMidiManager() {
    }

    /** No Bluetooth MIDI device is attached in this stand-in. */
    public boolean isConnected() {
        return false;
    }

    public interface BleMidiListener {
        void onBleMidiConnected(String deviceName);

        void onBleMidiDisconnected(String deviceName);

        void onBleMidiConnectionFailed(String deviceName);

        void onBleMidiNoteOn(int noteNumber, int velocity);

        void onBleMidiNoteOff(int noteNumber);

        void onBleMidiControlChange(int controller, int value);

        void onBleMidiPitchBend(int bend14bit, int note);
    }
}
