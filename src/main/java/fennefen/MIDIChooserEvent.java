/*
 * Carries the input and output devices committed in MIDIChooser; either field is null when that
 * list had no devices.
 */
package fennefen;

import javax.sound.midi.MidiDevice;

public class MIDIChooserEvent {
    public MidiDevice inputDevice;
    public MidiDevice outputDevice;

    public MIDIChooserEvent() {
        inputDevice = null;
        outputDevice = null;
    }

    public MIDIChooserEvent(MidiDevice iDevice, MidiDevice oDevice) {
        inputDevice = iDevice;
        outputDevice = oDevice;
    }
}
