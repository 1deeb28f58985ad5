/*
 * Shows a window listing MIDI devices as inputs and outputs so the user can pick one of each, and
 * reports the committed pair to MIDIChooserListeners. The constructor enumerates devices once,
 * filters and sorts them, and selects the first entry of each list. List clicks only update the
 * temp indices; OK copies them into the curr indices and notifies listeners, while Cancel restores
 * the lists to the committed choice. The Rx indices refer to the output list and the Tx indices to
 * the input list.
 */
package fennefen;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Vector;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class MIDIChooser extends JFrame {

    // list of device names that we reject
    private String[] excludedDevices = {"Microsoft MIDI Mapper",
                                        "Microsoft GS Wavetable SW Synth"};

    /**
     * Sorted MidiListItems for devices with transmitters (inputs) and with receivers (outputs);
     * one device may appear in both.
     */
    private Vector inputDevices;
    private Vector outputDevices;

    /**
     * Committed selections, changed only by OK; index 0 until then.
     */
    private int currRxIndex;
    private int currTxIndex;

    /**
     * Live selections from the lists; getSelectedIndex gives -1 when a list has nothing selected.
     */
    private int tempRxIndex;
    private int tempTxIndex;

    private int currInstance;
    private int tempInstance;

    /**
     * Pairs a device with its display name; JList shows toString, and sorting compares labels.
     */
    private class MidiListItem implements Comparable {
        private MidiDevice device;
        private String label;

        public MidiListItem() {
            device = null;
            label = null;
        }
        
        public MidiListItem(MidiDevice newDevice, String newLabel) {
            device = newDevice;
            label = newLabel;
        }
        
        public MidiDevice getDevice() {
            return device;
        }
        
        public String toString() {
            return label;
        }
        
        /**
         * Compares with the other item's toString, so Collections.sort orders the lists by label
         * ignoring case, e.g. "alpha" before "Beta".
         */
        public int compareTo(Object o) {
            return label.compareToIgnoreCase(o.toString());
        }
        
    }
    
    /**
     * MIDIChooserListeners told of the committed devices.
     */
    private Vector listeners;
    
    public MIDIChooser() {
        // this will take care of all the Swing component initialisation
        initComponents();
        
        // The window starts hidden; a caller shows it with setVisible(true).
        setVisible(false);
        
        currRxIndex = 0;
        currTxIndex = 0;
        tempRxIndex = 0;
        tempTxIndex = 0;
        
        inputDevices = new Vector();
        outputDevices = new Vector();
        listeners = new Vector();
        
        MidiDevice theDevice;

        // Devices are looked up once here; ones added later do not appear.
        MidiDevice.Info[] midiDevices = MidiSystem.getMidiDeviceInfo();

        String os = System.getProperty("os.name");

        int index = 0;
        for (int i = 0; i < midiDevices.length; i++) {
            int maxTx = 0;
            int maxRx = 0;

            try {
                theDevice = MidiSystem.getMidiDevice(midiDevices[i]);
            } catch (MidiUnavailableException e) {
                theDevice = null;
            }

            // A device that cannot be obtained is skipped.
            if (theDevice == null)
                continue;

            // reject Sequencer and Synthesizer instances

            if ( (theDevice instanceof Sequencer)
                 || (theDevice instanceof Synthesizer))
                continue;


            // check if it's in the exclusion list

            boolean excluded = false;
            String devicename = midiDevices[i].getName();

            for (int edIndex = 0; edIndex < excludedDevices.length; edIndex++) {
                if (devicename.equalsIgnoreCase(excludedDevices[edIndex])) {
                    excluded = true;
                    break;
                }
            }

            // On Mac OS X the two com.sun.media.sound device classes are also excluded; if loading
            // them fails both stay null and no device matches.
            if (os.equalsIgnoreCase("Mac OS X")) {
                // check if it's either of the special in and out devices
                Class midiInClass = null;
                Class midiOutClass = null;

                try {
                    midiInClass = Class.forName("com.sun.media.sound.MidiInDevice");
                    midiOutClass = Class.forName("com.sun.media.sound.MidiOutDevice");
                } catch (ClassNotFoundException e) {
                }

                if ((theDevice.getClass() == midiInClass)
                    || (theDevice.getClass() == midiOutClass)) {
                    excluded = true;
                }
            }

            if (excluded)
                continue;
            
            MidiListItem listItem = new MidiListItem(theDevice,
                                                     devicename);
                
            // getMaxTransmitters and getMaxReceivers return -1 for no limit, so only a count of 0
            // keeps a device out of a list.
            maxTx = theDevice.getMaxTransmitters();
            maxRx = theDevice.getMaxReceivers();
                
            if (maxTx != 0) {
                inputDevices.add(listItem);
            }
            
            if (maxRx != 0) {
                outputDevices.add(listItem);
            }
                
        }

        // Sorting before setListData makes a row's index in a list its index in the Vector, which
        // the getters and notifyListeners rely on.
        Collections.sort(inputDevices);
        Collections.sort(outputDevices);

        inputList.setListData(inputDevices);
        outputList.setListData(outputDevices);

        // Selecting index 0 fires the list listener, which sets the temp index to 0; with an empty
        // list nothing is selected and the indices stay 0.
        if (inputDevices.size() > 0)
            inputList.setSelectedIndex(0);

        if (outputDevices.size() > 0)
            outputList.setSelectedIndex(0);

        inputList.validate();
        outputList.validate();
    }

    /**
     * Returns the committed output-list device; with no output devices, get on the empty Vector
     * throws.
     */
    public MidiDevice getSelectedRxDevice() {
        return ((MidiListItem)outputDevices.get(currRxIndex)).getDevice();
    }
    
    /**
     * Returns the committed input-list device; with no input devices, get on the empty Vector
     * throws.
     */
    public MidiDevice getSelectedTxDevice() {
        return ((MidiListItem)inputDevices.get(currTxIndex)).getDevice();
    }
    
    /**
     * Notifies every listener at once with the current committed devices, not only the new one.
     */
    public void AddMIDIChooserListener(MIDIChooserListener l) {
        listeners.add(l);
        notifyListeners();
    }
    
    /**
     * Builds the window: each list sits in a scroll pane nested in a second one with horizontal
     * scrolling off, and the buttons and list selections forward to the handlers below.
     */
    private void initComponents() {
        jLabel1 = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();
        jScrollPane2 = new JScrollPane();
        jScrollPane1 = new JScrollPane();
        inputList = new JList();
        jScrollPane4 = new JScrollPane();
        jScrollPane3 = new JScrollPane();
        outputList = new JList();
        jLabel2 = new JLabel();
        setTitle("Choose MIDI Ports");
        setAlwaysOnTop(true);
        setResizable(false);
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("MIDI Input");
        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    okButtonActionPerformed(evt);
                }
            });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    cancelButtonActionPerformed(evt);
                }
            });

        jScrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setPreferredSize(new Dimension(260, 132));
        inputList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        inputList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent evt) {
                    inputListValueChanged(evt);
                }
            });

        jScrollPane1.setViewportView(inputList);

        jScrollPane2.setViewportView(jScrollPane1);

        jScrollPane4.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane4.setPreferredSize(new Dimension(260, 132));
        jScrollPane3.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane3.setPreferredSize(new Dimension(260, 132));
        outputList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent evt) {
                    outputListValueChanged(evt);
                }
            });

        jScrollPane3.setViewportView(outputList);

        jScrollPane4.setViewportView(jScrollPane3);

        jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel2.setText("MIDI Output");
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Input label and list on the left, output label and list on the right, with OK and Cancel
        // aligned right below the output column.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
                                      .add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.LEADING).add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE).add(jLabel1, GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)).add(layout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, layout.createSequentialGroup().addPreferredGap(LayoutStyle.RELATED).add(okButton).addPreferredGap(LayoutStyle.RELATED).add(cancelButton)).add(layout.createSequentialGroup().add(30, 30, 30).add(layout.createParallelGroup(GroupLayout.TRAILING, false).add(GroupLayout.LEADING, jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(GroupLayout.LEADING, jScrollPane4, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)))).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().add(23, 23, 23).add(layout.createParallelGroup(GroupLayout.BASELINE).add(jLabel1).add(jLabel2)).addPreferredGap(LayoutStyle.RELATED).add(layout.createParallelGroup(GroupLayout.LEADING).add(jScrollPane2, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE).add(jScrollPane4, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)).add(26, 26, 26).add(layout.createParallelGroup(GroupLayout.BASELINE).add(cancelButton).add(okButton)).addContainerGap()));
        pack();
    }

    /**
     * Records the live output choice only; nothing is committed until OK.
     */
    private void outputListValueChanged(ListSelectionEvent evt) {
        tempRxIndex = outputList.getSelectedIndex();
    }

    /**
     * Resetting the selections fires the list listeners, which copy the committed indices back
     * into the temp ones, so a later OK does not commit the cancelled choice.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        
        inputList.setSelectedIndex(currTxIndex);
        outputList.setSelectedIndex(currRxIndex);
    }
    
    private void inputListValueChanged(ListSelectionEvent evt) {
        tempTxIndex = inputList.getSelectedIndex();
    }
    
    /**
     * Commits both live selections and reports them, even if nothing changed. A list whose
     * selection was cleared keeps its earlier choice.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        
        if (tempRxIndex >= 0)
            currRxIndex = tempRxIndex;
        if (tempTxIndex >= 0)
            currTxIndex = tempTxIndex;
        
        notifyListeners();
    }

    /**
     * Builds the event from the committed indices; a null device stands for an empty list.
     */
    private void notifyListeners() {
        MidiDevice inputDevice = null;
        MidiDevice outputDevice = null;

        if (inputDevices.size() > 0)
            inputDevice = ((MidiListItem)inputDevices.get(currTxIndex)).getDevice();

        if (outputDevices.size() > 0)
            outputDevice = ((MidiListItem)outputDevices.get(currRxIndex)).getDevice();
        
        MIDIChooserEvent evt = new MIDIChooserEvent(inputDevice,
                                                    outputDevice);
        
        for (int i = 0; i < listeners.size(); i++) {
            ((MIDIChooserListener)listeners.get(i)).MIDIDevicesChosen(evt);
        }
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(final String args[]) {
        // Builds and shows the window on the Swing event thread so the chooser can run alone.
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    new MIDIChooser().setVisible(true);
                }
            });
    }
    
    private JButton cancelButton;
    private JList inputList;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JButton okButton;
    private JList outputList;
    
}
