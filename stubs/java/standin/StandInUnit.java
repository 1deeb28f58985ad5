/*
 * Stand-in for the unit that FenneFen updates, for machines that lack it: a plain MIDI device,
 * both input and output, that answers the updater's sysex the way the unit does. It keeps the
 * programmed bytes in memory and, on DONE, writes them to a file. It is no firmware.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

public class StandInUnit implements MidiDevice {

    /** System property with the ID the unit reports; 7 when unset. */
    public static final String ID_PROPERTY = "fennefen.unit.id";
    /** System property naming the file that DONE writes the kept bytes to; none when unset. */
    public static final String OUT_PROPERTY = "fennefen.unit.out";
    public static final String NAME = "FenneFen Stand-in Unit";

    private static final byte[] HEADER = { (byte) 0xf0, 0x00, 0x01, 0x5b };
    private static final byte CMD_ID_REQ = 0x03;
    private static final byte CMD_ID_RSP = 0x04;
    private static final byte CMD_PGM = 0x10;

    /**
     * A data block holds ten 8-byte groups from byte 6: seven low-7-bit bytes, then a byte with
     * their top bits, bit k for byte k. Of the 70 decoded bytes, 64 are data and the next two the
     * checksum, low byte first.
     */
    private static final int BLOCK_GROUPS = 10;
    private static final int BLOCK_DATA = 64;

    /**
     * Replies leave on the unit's own thread once the message and the reply would have crossed a
     * MIDI cable: 31250 baud, 10 bits a byte.
     */
    private static final long MICROS_PER_BYTE = 320;
    private static final ScheduledExecutorService CABLE =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in unit");
            t.setDaemon(true);
            return t;
        });

    private final Info info = new Info(NAME, "FenneFen", "Stand-in for the unit", "1.0") { };
    private final List<Transmitter> transmitters = new CopyOnWriteArrayList<Transmitter>();
    private final ByteArrayOutputStream kept = new ByteArrayOutputStream();
    private boolean open;
    private int heardLength;

    private final Receiver receiver = new Receiver() {
        public void send(MidiMessage message, long timeStamp) {
            receive(message.getMessage());
        }

        public void close() {
        }
    };

    /**
     * Handles one message from the updater; anything without the unit's header is ignored.
     */
    protected void receive(byte[] msg) {
        if (msg.length < 6 || !Arrays.equals(msg, 0, HEADER.length, HEADER, 0, HEADER.length)) {
            return;
        }
        heardLength = msg.length;
        if (msg[4] == CMD_ID_REQ) {
            reply(CMD_ID_RSP, (byte) (int) Integer.getInteger(ID_PROPERTY, 7), (byte) 0x00);
        } else if (msg[4] == CMD_PGM) {
            switch (msg[5]) {
                case 0x00: // programming request: start afresh, no answer
                case 0x04: // cancel: drop what was kept
                    kept.reset();
                    break;
                case 0x01:
                    reply(CMD_PGM, (byte) 0x02, block(msg) ? (byte) 0x7f : (byte) 0x00);
                    break;
                case 0x03:
                    done();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes a data block and keeps its 64 bytes when the checksum matches.
     */
    private boolean block(byte[] msg) {
        byte[] decoded = new byte[BLOCK_GROUPS * 7];
        for (int i = 0; i < decoded.length; i++) {
            int group = 6 + (i / 7) * 8;
            int top = (msg[group + 7] >> (i % 7)) & 1;
            decoded[i] = (byte) (msg[group + i % 7] | (top << 7));
        }
        int checksum = (decoded[BLOCK_DATA] & 0xff) | ((decoded[BLOCK_DATA + 1] & 0xff) << 8);
        int sum = 0;
        for (int i = 0; i < BLOCK_DATA; i++) {
            sum += decoded[i] & 0xff;
        }
        if (sum != checksum) {
            return false;
        }
        kept.write(decoded, 0, BLOCK_DATA);
        return true;
    }

    private void done() {
        String out = System.getProperty(OUT_PROPERTY);
        String where = "";
        if (out != null) {
            try {
                Files.write(Paths.get(out), kept.toByteArray());
                where = " to " + out;
            } catch (IOException e) {
                where = ", not written: " + e;
            }
        }
        System.out.println("Stand-in unit: update done, " + kept.size() + " bytes" + where);
    }

    /**
     * Sends header, body and end byte to the receivers of every open transmitter, after the
     * cable time.
     */
    protected void reply(byte... body) {
        byte[] msg = new byte[HEADER.length + body.length + 1];
        System.arraycopy(HEADER, 0, msg, 0, HEADER.length);
        System.arraycopy(body, 0, msg, HEADER.length, body.length);
        msg[msg.length - 1] = (byte) 0xf7;
        SysexMessage sysex;
        try {
            sysex = new SysexMessage(msg, msg.length);
        } catch (InvalidMidiDataException e) {
            throw new IllegalStateException(e);
        }
        CABLE.schedule(() -> {
            for (Transmitter t : transmitters) {
                if (t.getReceiver() != null) {
                    t.getReceiver().send(sysex, -1);
                }
            }
        }, (heardLength + msg.length) * MICROS_PER_BYTE, TimeUnit.MICROSECONDS);
    }

    public Info getDeviceInfo() {
        return info;
    }

    public void open() throws MidiUnavailableException {
        open = true;
    }

    public void close() {
        open = false;
        transmitters.clear();
    }

    public boolean isOpen() {
        return open;
    }

    public long getMicrosecondPosition() {
        return -1;
    }

    public int getMaxReceivers() {
        return -1;
    }

    public int getMaxTransmitters() {
        return -1;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    public List<Receiver> getReceivers() {
        return List.of(receiver);
    }

    public Transmitter getTransmitter() {
        Transmitter t = new Transmitter() {
            private Receiver target;

            public void setReceiver(Receiver r) {
                target = r;
            }

            public Receiver getReceiver() {
                return target;
            }

            public void close() {
                transmitters.remove(this);
            }
        };
        transmitters.add(t);
        return t;
    }

    public List<Transmitter> getTransmitters() {
        return new ArrayList<Transmitter>(transmitters);
    }
}
