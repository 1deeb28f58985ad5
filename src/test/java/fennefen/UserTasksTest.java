/*
 * Runs the updater as a user would, through its own buttons and dialogs, with StandInUnit as the
 * only port the chooser lists. Tests cover start-up, the port chooser, the file chooser and a full
 * update. The update test sets the unit's ID and output properties, so the unit's DONE writes what
 * it kept to a file that is then compared with the payload. Both properties are cleared after each
 * test so they cannot leak into the next.
 */
package fennefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInUnit;

/**
 * One test for each task a user does with the updater, with the stand-in unit as the only MIDI
 * port.
 */
public class UserTasksTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        Gui.disposeAll();
        System.clearProperty(StandInUnit.ID_PROPERTY);
        System.clearProperty(StandInUnit.OUT_PROPERTY);
    }

    @Test
    public void startSelectsFirstPortsAndLastFileAndIsReady() throws Exception {
        Gui.rju(dir.getRoot(), "fw_1.rju", 7, 3, new byte[3]);
        Gui.rju(dir.getRoot(), "fw_2.rju", 7, 3, new byte[3]);
        System.setProperty("user.dir", dir.getRoot().getPath());
        // Main starts from user.dir, the folder holding both files; fw_2.rju, the later of the two
        // names, is the one it must pick.
        Main.main(new String[0]);

        UpdaterFrame frame = null;
        // Frames of earlier tests were disposed and no longer show, so the loop finds the one Main
        // opened.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof UpdaterFrame && f.isShowing()) {
                frame = (UpdaterFrame) f;
            }
        }
        assertEquals("FenneFen", frame.getTitle());
        assertEquals(StandInUnit.NAME, Gui.text(frame, "inputLabel"));
        assertEquals(StandInUnit.NAME, Gui.text(frame, "outputLabel"));
        assertEquals("fw_2.rju", Gui.text(frame, "filenameField"));
        assertEquals("Ready.", Gui.text(frame, "statusLabel"));
    }

    @Test
    public void chooserListsPortsAndCommitsOnOkOnly() throws Exception {
        Gui.rju(dir.getRoot(), "fw.rju", 7, 3, new byte[3]);
        UpdaterFrame frame = Gui.frameIn(dir.getRoot());
        MIDIChooser chooser = Gui.field(frame, "midiChooser");
        JList inputs = Gui.field(chooser, "inputList");
        JList outputs = Gui.field(chooser, "outputList");
        // Clearing the frame's choice first makes the labels read none, so each later commit is
        // visible.
        EventQueue.invokeAndWait(() -> frame.MIDIDevicesChosen(new MIDIChooserEvent()));

        Gui.click(frame, "Select MIDI Ports");
        Gui.waitFor(chooser::isShowing, "the MIDI chooser");
        assertEquals("Choose MIDI Ports", chooser.getTitle());
        // The stand-in is in both lists; the machine's own synthesizer and sequencer are not.
        String synthesizer = MidiSystem.getSynthesizer().getDeviceInfo().getName();
        // getSequencer(false) returns the sequencer without connecting it to the default
        // synthesizer.
        String sequencer = MidiSystem.getSequencer(false).getDeviceInfo().getName();
        for (JList list : new JList[] { inputs, outputs }) {
            List<String> names = names(list.getModel());
            assertTrue(names.contains(StandInUnit.NAME));
            assertFalse(names.contains(synthesizer));
            assertFalse(names.contains(sequencer));
        }

        // Cancel: the earlier choice stands and the list shows it again.
        EventQueue.invokeAndWait(inputs::clearSelection);
        Gui.click(chooser, "Cancel");
        Gui.waitFor(() -> !chooser.isShowing(), "the chooser to close");
        assertEquals("none", Gui.text(frame, "inputLabel"));
        assertEquals(0, inputs.getSelectedIndex());

        // OK: the main window shows the chosen ports and refreshes its status.
        Gui.click(frame, "Select MIDI Ports");
        Gui.waitFor(chooser::isShowing, "the MIDI chooser");
        Gui.click(chooser, "OK");
        // The click reaches OK through invokeLater, so the status is polled rather than read at
        // once.
        Gui.waitForText(frame, "statusLabel", "Ready.");
        assertEquals(StandInUnit.NAME, Gui.text(frame, "inputLabel"));
        assertEquals(StandInUnit.NAME, Gui.text(frame, "outputLabel"));

        // OK with both selections cleared (ctrl-click): the earlier choice is reported again.
        EventQueue.invokeAndWait(() -> frame.MIDIDevicesChosen(new MIDIChooserEvent()));
        Gui.click(frame, "Select MIDI Ports");
        Gui.waitFor(chooser::isShowing, "the MIDI chooser");
        EventQueue.invokeAndWait(() -> {
            inputs.clearSelection();
            outputs.clearSelection();
        });
        Gui.click(chooser, "OK");
        // The frame's choice was cleared just before, so these names can only come from the
        // chooser's own earlier OK.
        Gui.waitForText(frame, "inputLabel", StandInUnit.NAME);
        assertEquals(StandInUnit.NAME, Gui.text(frame, "outputLabel"));
    }

    @Test
    public void fileChooserLoadsGoodFilesAndRejectsBadOnes() throws Exception {
        File files = dir.newFolder("files");
        // The upper-case extension checks that the filter still accepts the file; cut declares 100
        // bytes but holds 99.
        File good = Gui.rju(files, "good.RJU", 7, 100, Gui.payload(100));
        File bad = Files.write(new File(files, "bad.rju").toPath(), "RJX\7\1\0!".getBytes()).toFile();
        File cut = Gui.rju(files, "cut.rju", 7, 100, Gui.payload(99));
        // The frame opens in the parent folder, which holds no update file, so none is loaded at
        // start.
        UpdaterFrame frame = Gui.frameIn(dir.getRoot());
        assertEquals("Please select an update file.", Gui.text(frame, "statusLabel"));

        choose(frame, good);
        Gui.waitForText(frame, "filenameField", "good.RJU");
        assertEquals("Ready.", Gui.text(frame, "statusLabel"));

        choose(frame, bad);
        assertEquals("bad.rju is not a valid update file.", Gui.dismissMessage());
        Gui.waitForText(frame, "filenameField", "none");
        Gui.waitForText(frame, "statusLabel", "Please select an update file.");

        // good is loaded again so that the cut file's rejection is seen to clear a file that was
        // loaded.
        choose(frame, good);
        Gui.waitForText(frame, "filenameField", "good.RJU");
        choose(frame, cut);
        // The cut file passes validate but read fails on its length, giving the reading error
        // rather than the invalid-file one.
        assertEquals("Error reading cut.rju", Gui.dismissMessage());
        Gui.waitForText(frame, "filenameField", "none");
        Gui.waitForText(frame, "statusLabel", "Please select an update file.");
    }

    @Test
    public void updateSendsEveryBlockAndCompletes() throws Exception {
        byte[] payload = Gui.payload(200);
        Gui.rju(dir.getRoot(), "fw.rju", 7, payload.length, payload);
        File written = new File(dir.getRoot(), "written.bin");
        // Matches the ID in fw.rju; the output property makes DONE write the kept bytes to
        // written.bin.
        System.setProperty(StandInUnit.ID_PROPERTY, "7");
        System.setProperty(StandInUnit.OUT_PROPERTY, written.getPath());
        UpdaterFrame frame = Gui.frameIn(dir.getRoot());

        // The frame picks its ports on its own; the test chooses none before pressing the button.
        Gui.click(frame, "Begin Update");
        Gui.waitForText(frame, "statusLabel", "Downloading update...");
        // The button stays disabled while blocks are sent, so a second update cannot start
        // meanwhile.
        assertFalse(Gui.find(frame, JButton.class, "Begin Update").isEnabled());
        Gui.waitForText(frame, "statusLabel", "Update complete!");
        assertEquals("Device ID: 7 (MasterMind)", Gui.text(frame, "idLabel"));
        // Four blocks of 64: the payload, then zeros to the end of the last block.
        assertArrayEquals(Arrays.copyOf(payload, 256), Files.readAllBytes(written.toPath()));
        Gui.waitFor(() -> Gui.find(frame, JButton.class, "Begin Update").isEnabled(),
                    "Begin Update to work again");
    }

    /**
     * Presses "Select Update File" and opens the file in the chooser, checking its filter.
     */
    private static void choose(UpdaterFrame frame, File file) throws Exception {
        Gui.click(frame, "Select Update File");
        // click uses invokeLater, so the modal chooser can open while this thread waits for it in
        // dialogWith.
        JFileChooser chooser = Gui.dialogWith(JFileChooser.class);
        assertEquals("RJM Update File", chooser.getFileFilter().getDescription());
        assertTrue(chooser.getFileFilter().accept(file));
        // Selection and approval run on the event thread, as for any Swing component.
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    private static List<String> names(ListModel model) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < model.getSize(); i++) {
            // toString gives the names that are compared against the device names.
            names.add(model.getElementAt(i).toString());
        }
        return names;
    }
}
