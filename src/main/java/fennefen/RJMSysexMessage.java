/*
 * Builds sysex frames for the unit's protocol: every frame set through setData is the four-byte
 * header, a command payload and the end byte 0xF7. Fixed positions after the header hold the
 * command, subcommand and response code, and the constants below give their values and full frame
 * lengths.
 */
package fennefen;

import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;

public class RJMSysexMessage extends MidiMessage {

    public static final int RJM_MAX_SYSEX_LEN = 80;
    /**
     * Indexes into a full frame: the first byte after the header is the command, then the
     * subcommand, then the response code.
     */
    public static final int RJM_SYSEX_CMD_POS = 4;
    public static final int RJM_SYSEX_SUB_POS = 5;
    public static final int RJM_SYSEX_CODE_POS = 6;

    public static final byte RJM_SYSEX_START = (byte) 0xf0;
    public static final byte RJM_SYSEX_END = (byte) 0xf7;
    public static final byte RJM_SYSEX_ID_BYTE1 = 0x00;
    public static final byte RJM_SYSEX_ID_BYTE2 = 0x01;
    public static final byte RJM_SYSEX_ID_BYTE3 = 0x5b; // 91

    public RJMSysexMessage() {
        // Starts as just the header; setData replaces it with a complete frame.
        super(RJM_SYSEX_HEADER);
    }


    /**
     * Returns a new message with the same bytes, or null if setMessage rejects them.
     */
    public RJMSysexMessage clone() {
        RJMSysexMessage newobj = new RJMSysexMessage();

        try {
            newobj.setMessage(getMessage(), getMessage().length);
            return newobj;
        } catch (InvalidMidiDataException e) {
            return null;
        }
    }

    /**
     * Example: {0x10, 0x03} becomes F0 00 01 5B 10 03 F7, the array having one extra slot for the
     * end byte. Returns false and prints an error if setMessage throws.
     */
    public boolean setData(byte[] msgData) {

        Vector allData = new Vector(msgData.length + RJM_SYSEX_HEADER.length);
        byte[] dataArray = new byte[msgData.length+RJM_SYSEX_HEADER.length+1];
        boolean retcode = false;

        // set up the stream...

        for (byte item : RJM_SYSEX_HEADER) {
            allData.add(item);
        }

        for (byte item : msgData) {
            allData.add(item);
        }


        int i;
        for (i = 0; i < allData.size(); i++) {
            dataArray[i] = ((Byte)allData.get(i)).byteValue();
        }
        dataArray[i] = RJM_SYSEX_END;

        try {
            super.setMessage(dataArray, dataArray.length);
            retcode = true;
        } catch (InvalidMidiDataException e) {
            System.err.println("Error in sysex data!");
        }

        return retcode;
    }

    // PROTOCOL CONSTANTS GO HERE
    
    public static final byte[] RJM_SYSEX_HEADER = { RJM_SYSEX_START,
                                                    RJM_SYSEX_ID_BYTE1,
                                                    RJM_SYSEX_ID_BYTE2,
                                                    RJM_SYSEX_ID_BYTE3 };

    /**
     * Command codes, placed at RJM_SYSEX_CMD_POS.
     */
    public static final byte RJM_SYSEX_CMD_DUMP8 = 0x00;
    public static final byte RJM_SYSEX_CMD_DUMPREQ = 0x01;
    public static final byte RJM_SYSEX_CMD_DUMP16 = 0x02;
    public static final byte RJM_SYSEX_CMD_ID_REQ = 0x03;
    public static final byte RJM_SYSEX_CMD_ID_RSP = 0x04;
    public static final byte RJM_SYSEX_CMD_PGM = 0x10;

    /**
     * Subcommands of RJM_SYSEX_CMD_PGM, placed at RJM_SYSEX_SUB_POS.
     */
    public static final byte RJM_SYSEX_PGM_REQ = 0x00;
    public static final byte RJM_SYSEX_PGM_DATA = 0x01;
    public static final byte RJM_SYSEX_PGM_RSP = 0x02;
    public static final byte RJM_SYSEX_PGM_DONE = 0x03;
    public static final byte RJM_SYSEX_PGM_CANCEL = 0x04;

    /**
     * Response codes at RJM_SYSEX_CODE_POS in a PGM_RSP frame.
     */
    public static final byte RJM_SYSEX_PGM_RSP_ERR = 0x00;
    public static final byte RJM_SYSEX_PGM_RSP_OK = 0x7f;

    /**
     * Full frame lengths including header and end byte, e.g. the ID request F0 00 01 5B 03 F7 is
     * 6.
     */
    public static final byte RJM_SYSEX_CMD_DUMP8_LEN = 6;
    public static final byte RJM_SYSEX_CMD_DUMPREQ_LEN = 6;
    public static final byte RJM_SYSEX_CMD_DUMP16_LEN = 6;
    public static final byte RJM_SYSEX_CMD_ID_REQ_LEN = 6;
    public static final byte RJM_SYSEX_CMD_ID_RSP_LEN = 8;
    /**
     * 0x57 is 87: an 82-byte data payload plus 4 header bytes and the end byte; 0x52 is that
     * 82-byte payload alone.
     */
    public static final byte RJM_SYSEX_CMD_PGM_REQ_LEN = (byte) 0x57;
    public static final byte RJM_SYSEX_CMD_PGM_RSP_LEN = 8;
    public static final byte RJM_SYSEX_CMD_PGM_REQ_SEND_LEN = 0x52;

}
