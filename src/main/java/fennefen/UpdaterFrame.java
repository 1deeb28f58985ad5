/*
 * A Swing window that drives a device update over MIDI: the user picks input and output ports
 * through a MIDIChooser and an .rju file through a JFileChooser, and loadUpdateFile turns that
 * file into a byte buffer, a length and a device id via RJUFile. CheckStatus is rerun after every
 * change of ports or file and decides from inputDevice, outputDevice and updateFile whether an
 * update may start. Begin Update builds a new FenneFen from the loaded data, registers this frame
 * as its listener and starts it once the MIDI devices are accepted. Progress, completion, errors
 * and the reported device ID come back through RJMUpdateStatus, which drives the progress bar and
 * labels and re-enables the button.
 */
package fennefen;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import javax.sound.midi.MidiDevice;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * This class handles updating devices over MIDI.<br>
 * <br>
 * 
 * All updates should be in the RJU file format.  This is a very simple
 * file format containing only device type and length headers, and then
 * the data to be sent over MIDI.
 * 
 */

public class UpdaterFrame extends javax.swing.JFrame implements MIDIChooserListener, RJMUpdateListener
{
    /**
     * Compared against the lower-cased file name, so "FW.RJU" matches as well as "fw.rju"; the
     * constant itself must therefore stay lower case.
     */
    public static final String UPDATE_FILE_EXTENSION = ".rju";
    public static final String UPDATE_FILE_DESCRIPTION = "RJM Update File";

    /**
     * Creates new form UpdaterFrame
     */
    public UpdaterFrame()
    {
        // Must run first, because CheckStatus and the preselection below write into statusLabel
        // and filenameField.
        initComponents();
        
        // Reset our state
        inputDevice = null;
        outputDevice = null;
        updateFile = null;
        dataLength = 0;
        dataBuffer = null;
        // With both devices still null the first branch of CheckStatus fires, so the label reads
        // "Please select a MIDI device." whatever file is present.
        CheckStatus(false);
        
        // Create MIDI chooser
        midiChooser = new MIDIChooser();
        midiChooser.AddMIDIChooserListener(this);
        
        // Create a file chooser for selecting update files
        UpdateIOFileFilter filterio;
        FilenameComparator fnamecomp;
        filterio  = new UpdateIOFileFilter();
        fnamecomp = new FilenameComparator();
        chooser = new JFileChooser();
        filter  = new UpdateFileFilter();
        chooser.setFileFilter(filter);
        
        // The chooser opens in the working directory, and the same directory is scanned for a file
        // to preselect.
        File   tmpFile = new File(System.getProperty("user.dir"));
        chooser.setCurrentDirectory(tmpFile);
        if (tmpFile.isDirectory())
        {
            // Uses the extension-only filter, so subdirectories are not candidates for the initial
            // selection.
            File[] filelist = tmpFile.listFiles(filterio);
            if (filelist.length > 0)
            {
                // Sort the files in this directory by name, and pick the last
                // one as our initial selection.
                Arrays.sort(filelist, fnamecomp);
                // File.compareTo orders pathnames lexicographically (case handling depends on the
                // platform), so "fw_101.rju" sorts after "fw_099.rju", but "fw_9.rju" sorts after
                // "fw_10.rju".
                updateFile = filelist[filelist.length-1];
                chooser.setSelectedFile(updateFile);
                // Set before loading; if the load fails the field falls back to "none" and
                // updateFile is cleared, so CheckStatus will not report a file.
                filenameField.setText(updateFile.getName());
                
                // Pull in this file's data
                if (!loadUpdateFile(updateFile))
                {
                    filenameField.setText("none");
                    updateFile = null;
                }
            }
        }
        // Rerun after the preselection, but no ports are chosen yet, so the status still asks for
        // a MIDI device.
        CheckStatus(false);
        
        // No updater until an update is started
        fenneFen = null;
        
        // Set the range of our progress bar
        rangeModel = new DefaultBoundedRangeModel(0, 1, 0, 100);
        // Value 0, extent 1, range 0 to 100, so the largest value the bar can hold is 99;
        // RJMUpdateStatus scales progress onto this range as a percentage.
        progressBar.setModel(rangeModel);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jLabel2 = new JLabel();
        filenameField = new JTextField();
        selectUpdateButton = new JButton();
        beginUpdateButton = new JButton();
        jLabel1 = new JLabel();
        jLabel4 = new JLabel();
        inputLabel = new JLabel();
        outputLabel = new JLabel();
        midiButton = new JButton();
        statusLabel = new JLabel();
        progressBar = new JProgressBar();
        jLabel3 = new JLabel();
        idLabel = new JLabel();

        // Closing the window ends the whole JVM, including any update still running.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("FenneFen");
        setBackground(new Color(204, 204, 204));
        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setText("Update Filename:");

        filenameField.setText("none");

        selectUpdateButton.setText("Select Update File");
        selectUpdateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectUpdateButtonActionPerformed(evt);
            }
        });

        beginUpdateButton.setText("Begin Update");
        beginUpdateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                beginUpdateButtonActionPerformed(evt);
            }
        });

        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setText("MIDI Input Port:");

        jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel4.setText("MIDI Output Port:");

        inputLabel.setText("none");

        outputLabel.setText("none");

        midiButton.setText("Select MIDI Ports");
        midiButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                midiButtonActionPerformed(evt);
            }
        });

        // Overwritten in the constructor by CheckStatus straight after initComponents returns.
        statusLabel.setText("Please select a MIDI interface");

        jLabel3.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
        jLabel3.setHorizontalAlignment(SwingConstants.LEFT);
        // jLabel3 has no text; the device ID text goes into the field idLabel, a different label
        // despite this component name.
        jLabel3.setName("idLabel");

        idLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
        idLabel.setText("Device ID:");

        // Builds a GroupLayout from the swing-layout library; each component must appear in both
        // the horizontal and the vertical group.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabel4)
                            .add(midiButton)
                            .add(jLabel1))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(inputLabel)
                            .add(outputLabel)))
                    .add(layout.createSequentialGroup()
                        .add(beginUpdateButton)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(30, 30, 30)
                                .add(jLabel3))
                            .add(layout.createSequentialGroup()
                                .add(18, 18, 18)
                                .add(idLabel))))
                    .add(selectUpdateButton)
                    .add(statusLabel)
                    .add(layout.createParallelGroup(GroupLayout.TRAILING, false)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, progressBar, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                            .add(jLabel2)
                            .addPreferredGap(LayoutStyle.RELATED)
                            .add(filenameField, GroupLayout.PREFERRED_SIZE, 280, GroupLayout.PREFERRED_SIZE))))
                .add(20, 20, 20))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(inputLabel)
                    .add(jLabel1))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(outputLabel)
                    .add(jLabel4))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(midiButton)
                .add(17, 17, 17)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(filenameField, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(selectUpdateButton)
                .add(15, 15, 15)
                .add(statusLabel)
                .add(17, 17, 17)
                .add(progressBar, GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, 17, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(beginUpdateButton)
                    .add(jLabel3)
                    .add(idLabel))
                .addContainerGap())
        );
        // Sizes the frame to the preferred sizes the layout computes.
        pack();
    }

    private void beginUpdateButtonActionPerformed(ActionEvent evt) {
        // With showAlerts true, a missing port or file brings up a dialog and returns false, so no
        // updater is created.
        if (CheckStatus(true))
        {
            // A fresh FenneFen is made for each click, using the device id read from the loaded
            // file's header.
            fenneFen = new FenneFen(rjuFile.getDevId());
            fenneFen.setData(dataBuffer, dataLength);
            // The listener is registered before startUpdate so that no status event from the
            // update is missed.
            fenneFen.addRJMUpdateListener(this);
            // When the devices are refused, nothing starts, the button stays enabled and the
            // status label keeps "Ready.".
            if (fenneFen.setMidiDevices(inputDevice, outputDevice))
            {
                // Re-enabled only by RJMUpdateStatus when the update reports done or an error.
                beginUpdateButton.setEnabled(false);
                statusLabel.setText("Downloading update...");
                statusLabel.validate();
                fenneFen.startUpdate();
            }
        }
    }

    private boolean loadUpdateFile(File newUpdateFile)
    {
        // On a failed validation, dataBuffer and dataLength keep their earlier values; callers
        // then clear updateFile, which is enough for CheckStatus to block an update.
        boolean retcode = false;
        
        // A new RJUFile per load; validate has to come before read, because read does nothing
        // unless validation succeeded.
        rjuFile = new RJUFile(newUpdateFile);
        if (!rjuFile.validate())
        {
            // Covers an unopenable file, fewer than six header bytes, or a header not starting
            // with "RJU".
            JOptionPane.showMessageDialog(this,
                rjuFile.getFilename() + " is not a valid update file.");
        }
        else if ((dataLength = rjuFile.read()) <= 0)
        {
            // read gives 0 when the byte count differs from the header length (for example a
            // header of 1000 but only 998 bytes follow) and -1 on an I/O error; dataLength keeps
            // that 0 or -1.
            JOptionPane.showMessageDialog(this,
                "Error reading " + rjuFile.getFilename());
            dataBuffer = null;
        }
        else
        {
            // OK, we've loaded in our new file.
            dataBuffer = rjuFile.getData();
            // dataBuffer is RJUFile's full MAX_RJUFILE_SIZE array; only its first dataLength bytes
            // come from the file.
            retcode = true;
        }
        return retcode;
    }
    
    private void selectUpdateButtonActionPerformed(ActionEvent evt) {
        // Display our file chooser.  If the user approves, then
        // update our filename button and our target File object.
        int returnVal = chooser.showOpenDialog(this);
        // A cancelled dialog changes nothing, so the previously loaded file stays selected.
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            updateFile = chooser.getSelectedFile();
            
            if (loadUpdateFile(updateFile))
            {
                filenameField.setText(updateFile.getName());
            }
            else
            {
                filenameField.setText("none");
                // Clearing updateFile is what marks the application as having no usable file.
                updateFile = null;
            }
            filenameField.validate();
            // Recomputes the readiness message now that the file has changed.
            CheckStatus(false);
        }
    }

    private void midiButtonActionPerformed(ActionEvent evt) {
        // Slide up our MIDI chooser window.  All events from it will
        // be propagated through the MIDIChooserListener interface.
        midiChooser.setVisible(true);
    }

    /**
     *  The MIDIChooserListener interface will call this function when
     *  MIDI ports are selected.
     */
    public void MIDIDevicesChosen(MIDIChooserEvent evt)
    {
        // Someone has picked MIDI ports.  Update our buttons and labels
        // appropriately.
        if (evt.inputDevice != null)
        {
            // The port's name from its MidiDevice.Info is shown to the user.
            inputLabel.setText(evt.inputDevice.getDeviceInfo().getName());
            inputDevice = evt.inputDevice;
        }
        else
        {
            inputLabel.setText("none");
            inputDevice = null;
        }
        // A null device from the chooser clears both the label and the field, so CheckStatus
        // treats that port as unselected.
        inputLabel.validate();
        
        if (evt.outputDevice != null)
        {
            outputLabel.setText(evt.outputDevice.getDeviceInfo().getName());
            outputDevice = evt.outputDevice;
        }
        else
        {
            outputLabel.setText("none");
            outputDevice = null;
        }
        outputLabel.validate();
        
        // Finally, update our status label.
        CheckStatus(false);
    }
    
    /**
     * This function checks the current application state, and updates
     * statusLabel to reflect what needs to be done.
     * 
     * If showAlerts is true, a JOptionPane alert will be displayed for
     * the same message as show in statusLabel.
     * 
     * @return
     *      true if the application is ready, false otherwise.
     */
    private boolean CheckStatus(boolean showAlerts)
    {
        // Ports are checked before the file, so only the first missing item is reported.
        boolean ok = true;
        if (inputDevice == null || outputDevice == null)
        {
            statusLabel.setText("Please select a MIDI device.");
            if (showAlerts)
            {
                JOptionPane.showMessageDialog(this, "Please select a MIDI device.");
            }
            ok = false;
        }
        else if (updateFile == null)
        {
            statusLabel.setText("Please select an update file.");
            if (showAlerts)
            {
                JOptionPane.showMessageDialog(this, "Please select an update file.");
            }
            ok = false;
        }
        else
        {
            // Reached only when both ports and a successfully loaded file are present.
            statusLabel.setText("Ready.");
        }
        statusLabel.validate();
        return ok;
    }

    /**
     * RJMUpdateListener interface event.  This function is called
     * as the FenneFen thread progresses through the update process.
     * 
     * @param evt
     *      RJMUpdateEvent class describing the event.  This function updates
     *      the appropriate components to reflect the RJMUpdate state.
     */
    public void RJMUpdateStatus(RJMUpdateEvent evt)
    {
        String errString;
        
        switch (evt.getStatus())
        {
            case RJMUpdateEvent.RJM_UPDATE_IN_PROGRESS : // update in progress
                // Progress is scaled from 0.0 to 1.0 into a percentage by truncation, so 0.456
                // shows as 45.
                progressBar.setValue((int)(evt.getProgress() * 100.0));
                break;
            case RJMUpdateEvent.RJM_UPDATE_DONE : // update complete
                // The updater is closed before the controls are reset for another run.
                fenneFen.close();
                progressBar.setValue(0);
                statusLabel.setText("Update complete!");
                beginUpdateButton.setEnabled(true);
                break;
            case RJMUpdateEvent.RJM_UPDATE_ERROR : // update failed
                // Maps each FenneFen error code to a message shown both in the status label and in
                // a dialog.
                switch (evt.getError())
                {
                    case RJMUpdateEvent.RJM_UPDATE_ERR_MIDI:
                        errString = "Unable to open MIDI device.";
                        break;
                    case RJMUpdateEvent.RJM_UPDATE_ERR_TIMEOUT:
                        errString = "Timeout waiting for response.";
                        break;
                    case RJMUpdateEvent.RJM_UPDATE_ERR_DEVID:
                        errString = "Wrong update file for this device!";
                        break;
                    case RJMUpdateEvent.RJM_UPDATE_ERR_MSG:
                        errString = "Error reported by device.";
                        break;
                    case RJMUpdateEvent.RJM_UPDATE_ERR_CODE:
                        errString = "Unknown error code from device.";
                        break;
                    default:
                        errString = "Unknown error code from FenneFen.";
                        break;
                }
                // Same cleanup as on completion, so the user can retry straight away.
                fenneFen.close();
                progressBar.setValue(0);
                statusLabel.setText(errString);
                JOptionPane.showMessageDialog(this, errString);
                beginUpdateButton.setEnabled(true);
                break;
            case RJMUpdateEvent.RJM_UPDATE_ID : // device ID reported; the ID is carried in the error field
                // Indices 0 to 14 name a device; for example 7 gives "Device ID: 7 (MasterMind)"
                // and 15 gives "Device ID: 15 (unknown)".
                if (evt.getError() < deviceIDName.length)
                {
                    errString = "Device ID: " + evt.getError() + " ("
                        + deviceIDName[evt.getError()] + ")";
                }
                else
                {
                    errString = "Device ID: " + evt.getError() + " (unknown)";
                }
                idLabel.setText(errString);
                idLabel.validate();
                break;
            default :
                // Shouldn't be here.
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // Creates and shows the frame on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                new UpdaterFrame().setVisible(true);
            }
        });
    }

    /**
     *  A class used to filter for our update files.  Only files that
     *  end in the standard update file extensions are accepted.
     */
    private class UpdateFileFilter extends javax.swing.filechooser.FileFilter
    {
        public boolean accept(File f)
        {
            // Directories are accepted so the user can move through folders in the chooser.
            return ( f.getName().toLowerCase().endsWith(UPDATE_FILE_EXTENSION)
                     || f.isDirectory());
        }

        public String getDescription()
        {
            return UPDATE_FILE_DESCRIPTION;
        }
    }
    /**
     *  A class used to filter for our update files.  Only files that
     *  end in the standard update file extensions are accepted.
     *  This filter is for the input/output routines.
     */
    private class UpdateIOFileFilter implements FileFilter
    {
        public boolean accept(File f)
        {
            // Plain files only, by extension; used solely with listFiles for the initial
            // preselection.
            return ( f.getName().toLowerCase().endsWith(UPDATE_FILE_EXTENSION) );
        }
    }

    private class FilenameComparator implements Comparator
    {
        public int compare(Object f1, Object f2)
        {
            // Comparison by abstract pathname; the elements are always Files from listFiles.
            return ((File) f1).compareTo((File) f2);
        }
    }
    
    /**
     * Indexed by the device ID that RJMUpdateStatus receives; 15 entries, so valid indices run 0
     * to 14.
     */
    private static final String deviceIDName[] = {
        "???",
        "Amp Gizmo",
        "???",
        "MAC-2",
        "RG-16",
        "ASB-1",
        "ASB-2",
        "MasterMind",
        "Effect Gizmo",
        "Mini Amp Gizmo",
        "Y-Not",
        "IS-8",
        "Mini Effect Gizmo",
        "Loop Gizmo",
        "Mastermind GT"
    };
    
    // Variables declaration
    private MIDIChooser midiChooser;
    /**
     * Both ports must be non-null before CheckStatus reports ready.
     */
    private MidiDevice inputDevice;
    private MidiDevice outputDevice;
    /**
     * Non-null only while the last load succeeded; CheckStatus uses it as the sign that a file is
     * ready.
     */
    private File updateFile;
    private RJUFile rjuFile;
    /**
     * Replaced on each Begin Update and closed when that update finishes or fails.
     */
    private FenneFen fenneFen;
    private byte[] dataBuffer;
    /**
     * Number of file bytes in dataBuffer after a good read; after a failed read it holds 0 or -1.
     */
    private int dataLength;
    private DefaultBoundedRangeModel rangeModel;

    // Our file chooser and its filter.
    private JFileChooser         chooser;
    /**
     * Used by the dialog, so directories stay visible for navigation.
     */
    private UpdateFileFilter     filter;
    private JButton beginUpdateButton;
    private JTextField filenameField;
    private JLabel idLabel;
    private JLabel inputLabel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JButton midiButton;
    private JLabel outputLabel;
    private JProgressBar progressBar;
    private JButton selectUpdateButton;
    private JLabel statusLabel;
    // End of variables declaration
    
}
