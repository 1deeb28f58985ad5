/*
 * Stand-in for the unit, not the unit: it lists the one StandInUnit to Java Sound, so that
 * MidiSystem, and so MIDIChooser, offer it as an input and an output port.
 */
package standin;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

public class StandInUnitProvider extends MidiDeviceProvider {

    // One unit for every provider instance, so MidiSystem always hands out the same device.
    private static final StandInUnit UNIT = new StandInUnit();

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] { UNIT.getDeviceInfo() };
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != UNIT.getDeviceInfo()) {
            throw new IllegalArgumentException("Not the stand-in unit: " + info);
        }
        return UNIT;
    }
}
