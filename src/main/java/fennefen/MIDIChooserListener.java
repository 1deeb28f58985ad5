/*
 * Callback MIDIChooser invokes on registration and whenever OK commits devices.
 */
package fennefen;

public interface MIDIChooserListener {
    void MIDIDevicesChosen(MIDIChooserEvent evt);
}
