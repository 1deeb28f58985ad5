/*
 * Checks how UpdaterFrame refuses or fails an update, and how RJUFile judges a file. Most tests
 * write fw.rju to a fresh folder, open the frame there and press Begin Update with a StandInUnit
 * subclass that corrupts a block, rewrites a reply, stays silent or will not open. assertFailure
 * closes the alert and waits for the button, so one frame can run two updates. The ID property is
 * cleared after each test because the unit reads it on every ID request.
 */
package fennefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.swing.JButton;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInUnit;

/**
 * The rules and error paths that an update rests on. Where the stand-in unit has no such answer,
 * a test changes what it receives or replies.
 */
public class UpdateRulesTest {

    /**
     * Expected last message to a silent unit: StandInUnit's header, program command 0x10 and
     * subcommand 0x04, which the unit handles as cancel, then the end byte.
     */
    private static final byte[] CANCEL = { (byte) 0xf0, 0x00, 0x01, 0x5b, 0x10, 0x04, (byte) 0xf7 };

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** What the unit of a test has received, in order. */
    private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();

    @After
    public void closeWindows() throws Exception {
        Gui.disposeAll();
        System.clearProperty(StandInUnit.ID_PROPERTY);
    }

    @Test
    public void wrongDeviceIdStopsBeforeProgramming() throws Exception {
        // fw.rju declares ID 7, so a unit reporting 20 must fail the ID check.
        System.setProperty(StandInUnit.ID_PROPERTY, "20");
        UpdaterFrame frame = frameWithFile();
        begin(frame, recordingUnit(false));
        assertFailure(frame, "Wrong update file for this device!");
        assertEquals("Device ID: 20 (unknown)", Gui.text(frame, "idLabel"));
        // Only the ID request reached the unit.
        assertEquals(1, received.size());
        assertEquals(RJMSysexMessage.RJM_SYSEX_CMD_ID_REQ, received.get(0)[4]);
    }

    @Test
    public void errorAndUnknownReplyCodesEndTheUpdate() throws Exception {
        UpdaterFrame frame = frameWithFile();
        // A block spoilt on the way fails the unit's checksum, and the unit reports an error.
        begin(frame, new StandInUnit() {
            protected void receive(byte[] msg) {
                // A program block starts 0x10, 0x01; flipping the low bit of byte 6, the first
                // data byte's low seven bits, keeps it valid MIDI data but shifts the decoded sum
                // by one, so block() fails and the reply code is 0x00.
                if (msg[4] == 0x10 && msg[5] == 0x01) {
                    msg[6] ^= 0x01;
                }
                super.receive(msg);
            }
        });
        assertFailure(frame, "Error reported by device.");

        begin(frame, new StandInUnit() {
            protected void reply(byte... body) {
                // Every program reply gets code 0x33, which is neither 0x7f nor 0x00; the ID
                // reply, starting 0x04, passes unchanged, so the update gets as far as the blocks.
                super.reply(body[0] == 0x10 ? new byte[] { 0x10, 0x02, 0x33 } : body);
            }
        });
        assertFailure(frame, "Unknown error code from device.");
    }

    @Test
    public void silentUnitIsCancelledAfterTimeout() throws Exception {
        UpdaterFrame frame = frameWithFile();
        long start = System.currentTimeMillis();
        begin(frame, recordingUnit(true));
        assertFailure(frame, "Timeout waiting for response.");
        // The unit never answers, not even the ID request, so the updater has to wait out its
        // timeout, at least 10 seconds by this check, and then send cancel.
        assertTrue(System.currentTimeMillis() - start >= 10000);
        assertArrayEquals(CANCEL, received.get(received.size() - 1));
    }

    @Test
    public void portThatCannotOpenReportsMidiError() throws Exception {
        UpdaterFrame frame = frameWithFile();
        begin(frame, new StandInUnit() {
            public void open() throws MidiUnavailableException {
                throw new MidiUnavailableException("Held by another program");
            }
        });
        assertFailure(frame, "Unable to open MIDI device.");
    }

    @Test
    public void beginUpdateWithoutFileOrPortAlertsAndStartsNothing() throws Exception {
        UpdaterFrame frame = Gui.frameIn(dir.getRoot());
        begin(frame, recordingUnit(false));
        // No fw.rju exists in this folder, so the file check fails even though ports are chosen.
        assertEquals("Please select an update file.", Gui.dismissMessage());

        EventQueue.invokeAndWait(() -> frame.MIDIDevicesChosen(new MIDIChooserEvent()));
        Gui.click(frame, "Begin Update");
        // There is still no file, yet the alert names the port, so the port check comes before the
        // file check.
        assertEquals("Please select a MIDI device.", Gui.dismissMessage());
        assertTrue(Gui.find(frame, JButton.class, "Begin Update").isEnabled());
        assertTrue(received.isEmpty());
    }

    @Test
    public void updateFileNeedsHeaderAndPayloadOfItsLength() throws Exception {
        File bad = Files.write(new File(dir.getRoot(), "bad.rju").toPath(), "RJV\7\2\0ab".getBytes())
            .toFile();
        // The header reads RJV while the declared length 2 matches the payload, so only the header
        // makes validate fail.
        assertFalse(new RJUFile(bad).validate());

        RJUFile ok = new RJUFile(Gui.rju(dir.getRoot(), "ok.rju", 7, 300, Gui.payload(300)));
        assertTrue(ok.validate());
        assertEquals(300, ok.read());

        // One byte short or one over: validate still passes but read returns 0; only an exact
        // match of declared length and payload gives 300 as above.
        for (int size : new int[] { 299, 301 }) {
            RJUFile file = new RJUFile(Gui.rju(dir.getRoot(), "x.rju", 7, 300, Gui.payload(size)));
            assertTrue(file.validate());
            assertEquals(0, file.read());
        }
    }

    private UpdaterFrame frameWithFile() throws Exception {
        Gui.rju(dir.getRoot(), "fw.rju", 7, 100, Gui.payload(100));
        return Gui.frameIn(dir.getRoot());
    }

    /**
     * A stand-in unit that records what it receives and, if silent, never replies.
     */
    private StandInUnit recordingUnit(boolean silent) {
        return new StandInUnit() {
            protected void receive(byte[] msg) {
                // receive runs on whatever thread sends to the unit, hence the copy-on-write list
                // that the test thread reads.
                received.add(msg);
                super.receive(msg);
            }

            protected void reply(byte... body) {
                if (!silent) {
                    super.reply(body);
                }
            }
        };
    }

    private static void begin(UpdaterFrame frame, MidiDevice unit) throws Exception {
        // invokeAndWait makes the choice land before the click; the same unit serves as input and
        // output.
        EventQueue.invokeAndWait(() -> frame.MIDIDevicesChosen(new MIDIChooserEvent(unit, unit)));
        Gui.click(frame, "Begin Update");
    }

    /**
     * The update ends with the message in an alert and the status, and Begin Update works again.
     */
    private static void assertFailure(UpdaterFrame frame, String message) throws Exception {
        // The modal alert is closed first; the button is then polled rather than read, as it may
        // come back only later.
        assertEquals(message, Gui.dismissMessage());
        assertEquals(message, Gui.text(frame, "statusLabel"));
        Gui.waitFor(() -> Gui.find(frame, JButton.class, "Begin Update").isEnabled(),
                    "Begin Update to work again");
    }
}
