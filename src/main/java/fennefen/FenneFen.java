/*
 * Uploads a data buffer to a MIDI unit as a series of sysex blocks on a background thread, and
 * reports each stage to RJMUpdateListeners. Callers set the data and both devices, then call
 * startUpdate, and run opens the ports, makes this object the input's receiver and sends an ID
 * request. Replies reach send on the MIDI input thread, which queues them in msgQueue and
 * interrupts the sleeping update thread. After a matching ID, run sends a program request, then
 * one 64-byte block per OK reply, and a done message once all data is sent.
 */
package fennefen;

import java.util.Vector;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

public class FenneFen implements Runnable,
                                   Receiver {

    // constants

    private static final int RJM_UPDATER_TIMEOUT = 10000;
    /**
     * Milliseconds run waits after the program request before the first block; the wait restarts
     * in full if a message interrupts it.
     */
    private static final int RJM_UPDATER_INIT_DELAY = 4000;
    /**
     * Milliseconds run pauses between accepting the ID reply and sending the program request.
     */
    private static final int RJM_UPDATER_ID_DELAY = 200;

    /**
     * Payload size after the sysex header: two command bytes plus ten 8-byte groups, 2 + 10 × 8 =
     * 82.
     */
    private static final int RJM_UPDATER_BLOCK_SIZE = 82;
    /**
     * Upper bound for a group's start index; groups start at 2, 10, ..., 74, which gives ten
     * groups.
     */
    private static final int RJM_UPDATER_BLOCK_DATALEN = 80;
    /**
     * Real data bytes per block; the ten groups have 70 data slots, and the six past these 64 hold
     * zero padding, two of which the checksum then overwrites.
     */
    private static final int RJM_UPDATER_BLOCK_ACTUAL_DATALEN = 64;

    /**
     * Bytes per encoded group: seven 7-bit data bytes followed by one byte holding their top bits.
     */
    private static final int RJM_UPDATER_MIDI_NCODE_LEN = 8;
    /**
     * Offset within a group of its top-bits byte.
     */
    private static final int RJM_UPDATER_MIDI_DCODE_LEN = 7;

    /**
     * Payload indexes of the checksum's low and high 7 bits; both fall in the last group, whose
     * slots after its first are padding.
     */
    private static final int RJM_UPDATER_CHKSUM_L = 75;
    private static final int RJM_UPDATER_CHKSUM_H = 76;

    // data members

    int devId;
    /**
     * Data to upload and its length; each block reads 64 bytes starting at dataPos.
     */
    byte[] dataBuffer;
    int dataLength;
    /**
     * RJMUpdateListeners, called in order by notifyListeners.
     */
    Vector listeners;

    /**
     * Latest status; replaced before each notifyListeners call, and the same object is passed to
     * every listener.
     */
    RJMUpdateEvent evt;

    /**
     * Update thread; send interrupts it to wake run when a message is queued.
     */
    Thread t;
    /**
     * Messages queued by send on the MIDI input thread and drained by run; Vector's methods are
     * synchronized.
     */
    Vector msgQueue;

    /**
     * Devices given to setMidiDevices; run opens them and takes a transmitter and receiver, and
     * close releases them.
     */
    MidiDevice inputDevice;
    MidiDevice outputDevice;
    Transmitter inport;
    Receiver outport;
    
    /**
     * Creates a new instance of FenneFen
     */
    public FenneFen(int newDevId) {
        devId = newDevId;
        dataBuffer = null;
        dataLength = 0;

        inputDevice = null;
        outputDevice = null;
        outport = null;
        inport = null;

        listeners = new Vector();
        msgQueue = new Vector();
        
        t = null;

        // Starts idle so a listener added before startUpdate is told IDLE.
        evt = new RJMUpdateEvent(RJMUpdateEvent.RJM_UPDATE_IDLE);
    }

    protected void finalize() throws Throwable {
        // make sure we close the ports if they're open

        try {
            close();
        } finally {
            super.finalize();
        }

    }

    /**
     * Closes each port before its device; the devices become null so a second call does nothing,
     * while inport and outport keep their old references.
     */
    public void close() {
        if (inputDevice != null) {
            // A failed open leaves the port null.
            if (inport != null)
                inport.close();
            inputDevice.close();
            inputDevice = null;
        }

        if (outputDevice != null) {
            if (outport != null)
                outport.close();
            outputDevice.close();
            outputDevice = null;
        }
    }

    /**
     * Keeps the caller's array itself; run reads it directly as blocks are sent.
     */
    public void setData(byte[] newBuffer, int newLength) {
        dataBuffer = newBuffer;
        dataLength = newLength;
    }
    
    /**
     * Must be called before startUpdate, since run opens these devices without a null check;
     * always returns true.
     */
    public boolean setMidiDevices(MidiDevice iDevice, MidiDevice oDevice) {
        inputDevice = iDevice;
        outputDevice = oDevice;

        return true;
    }

    /**
     * Receiver callback, run on the MIDI input thread; the timestamp is ignored.
     */
    public void send(MidiMessage message, long timeStamp) {
        msgQueue.add(message);

        // wake the update thread so it processes the queue

        if (t != null) {
            // The message is queued before this, so run finds it on waking; an interrupt landing
            // while run is busy leaves the flag set and its next sleep throws at once.
            t.interrupt();
        }
    }

    /**
     * Calls notifyListeners at once, so the new listener and every earlier one get the current
     * status.
     */
    public void addRJMUpdateListener(RJMUpdateListener l) {
        listeners.add(l);
        notifyListeners();
    }

    /**
     * Starts a thread only when data with a positive length has been set; otherwise returns false
     * and reports nothing.
     */
    public boolean startUpdate() {
        if ((dataBuffer != null) && (dataLength > 0)){
            t = new Thread(this);
            t.start();
            return true;
        } else {
            return false;
        }
    }

    public void run() {
        // Payload of the ID request; setData wraps it as F0 00 01 5B 03 F7.
        byte[] txdata = new byte[] { RJMSysexMessage.RJM_SYSEX_CMD_ID_REQ };
        // Reused for every data block; each index 0 to 81 is rewritten before a block is sent.
        byte[] pgmdata = new byte[RJM_UPDATER_BLOCK_SIZE];

        // done ends the outer loop, haveid marks that the unit's ID matched, and sendData asks for
        // the next block once the current message is handled.
        boolean done = false;
        boolean haveid = false;
        boolean sendData = false;

        // Index of the next byte of dataBuffer to send; advances by 64 per block.
        int dataPos = 0;
        
        try {
            // A MidiUnavailableException from opening or taking a port reports ERR_MIDI and ends
            // the thread before anything is sent.
            outputDevice.open();
            inputDevice.open();

            outport = outputDevice.getReceiver();
            inport = inputDevice.getTransmitter();

            inport.setReceiver(this);

        } catch (MidiUnavailableException e) {
            evt = new RJMUpdateEvent(RJMUpdateEvent.RJM_UPDATE_ERROR,
                                     RJMUpdateEvent.RJM_UPDATE_ERR_MIDI);
            notifyListeners();
            return;
        }
        
        // One message object reused for every outgoing request and block; only this thread touches
        // it.
        RJMSysexMessage txmsg = new RJMSysexMessage();
        txmsg.setData(txdata);
        
        outport.send(txmsg, -1);
        
        // Each pass sleeps RJM_UPDATER_TIMEOUT ms; a queued message interrupts it, so the timeout
        // measures silence since the last wake, before and after the ID. On expiry run sends a
        // cancel and reports ERR_TIMEOUT.
        while (!done) {
            try {
                // sleep the timer

                Thread.sleep(RJM_UPDATER_TIMEOUT);
                
                // timer expired, set an error
                
                byte[] cancelData = new byte[] {RJMSysexMessage.RJM_SYSEX_CMD_PGM,
                                                RJMSysexMessage.RJM_SYSEX_PGM_CANCEL};
                
                RJMSysexMessage cancelMsg = new RJMSysexMessage();
                cancelMsg.setData(cancelData);

                outport.send(cancelMsg, -1);
                
                evt = new RJMUpdateEvent(RJMUpdateEvent.RJM_UPDATE_ERROR,
                                         RJMUpdateEvent.RJM_UPDATE_ERR_TIMEOUT);
                notifyListeners();
                
                // Returns with the ports still open; close releases them.
                return;
            } catch (InterruptedException e) {
                // the timer has been interrupted by some kind of action

                while (!msgQueue.isEmpty()) {

                    // get the first message and remove it from the queue

                    MidiMessage rxmsg = (MidiMessage)msgQueue.get(0);


                    
                    // Vector shifts the rest down, so index 0 stays the oldest queued message.
                    msgQueue.remove(0);

                    byte[] rxdata = rxmsg.getMessage();
                    
                    // Before the ID arrives, only an 8-byte ID response is acted on; anything else
                    // is dropped.
                    if (!haveid) {
                        // see if it's an ID message
                        
                        if ((rxmsg.getLength() == RJMSysexMessage.RJM_SYSEX_CMD_ID_RSP_LEN)
                            && (rxdata[RJMSysexMessage.RJM_SYSEX_CMD_POS] ==
                                RJMSysexMessage.RJM_SYSEX_CMD_ID_RSP)) {
                            // OK, got the ID, report this back and continue

                            evt = new RJMUpdateEvent(RJMUpdateEvent.RJM_UPDATE_ID,
                                                     rxdata[RJMSysexMessage.RJM_SYSEX_SUB_POS]);
                            notifyListeners();

                            // check the ID

                            if (rxdata[RJMSysexMessage.RJM_SYSEX_SUB_POS] != devId) {
                                evt = new RJMUpdateEvent(RJMUpdateEvent.RJM_UPDATE_ERROR,
                                                         RJMUpdateEvent.RJM_UPDATE_ERR_DEVID);
                                notifyListeners();
                                return;
                            }
                            
                            // got the ID, send the note saying we're programming...
                            
                            haveid = true;
                            
                            // first, wait a little bit

                            try {
                                // An interrupt just ends this pause early; the message that caused
                                // it stays queued.
                                Thread.sleep(RJM_UPDATER_ID_DELAY);
                            } catch (InterruptedException e2) {}
                            
                            byte[] pgmreq = new byte[] { RJMSysexMessage.RJM_SYSEX_CMD_PGM,
                                                         RJMSysexMessage.RJM_SYSEX_PGM_REQ };
                            
                            txmsg.setData(pgmreq);

                            outport.send(txmsg, -1);
                            
                            // wait for the initialisation delay

                            boolean delayCompleted = false;
                            // Each interrupt restarts the full four-second wait; replies arriving
                            // now stay queued and are handled afterwards in this same drain loop.
                            while (!delayCompleted) {
                                try {
                                    Thread.sleep(RJM_UPDATER_INIT_DELAY);
                                    delayCompleted = true;
                                } catch (InterruptedException e2) {
                                    delayCompleted = false;
                                }
                            }
                            
                            // set the flag so the first data block gets sent
                            
                            sendData = true;
                        }
                    } else {
                        // we already have the ID, process the responses

                        if ((rxmsg.getLength() == RJMSysexMessage.RJM_SYSEX_CMD_PGM_RSP_LEN)
                            && (rxdata[RJMSysexMessage.RJM_SYSEX_CMD_POS] ==
                                RJMSysexMessage.RJM_SYSEX_CMD_PGM)
                            && (rxdata[RJMSysexMessage.RJM_SYSEX_SUB_POS] ==
                                RJMSysexMessage.RJM_SYSEX_PGM_RSP)) {
                            // Reached only for an 8-byte reply whose command and subcommand bytes
                            // mark a program response; other messages are dropped.
                            System.out.println("Response received, code = " +
                                               rxdata[RJMSysexMessage.RJM_SYSEX_CODE_POS]);

                            // Code at position 6: 0x7f asks for the next block and reports
                            // progress dataPos/dataLength, e.g. 128/256 = 0.5 after two blocks;
                            // 0x00 and any other code end the upload with an error.
                            switch (rxdata[RJMSysexMessage.RJM_SYSEX_CODE_POS]) {
                                case RJMSysexMessage.RJM_SYSEX_PGM_RSP_OK:
                                // we've got clearance, send the message
                                // make sure holding flag is set so we know to send next block
                                evt = new RJMUpdateEvent(RJMUpdateEvent.RJM_UPDATE_IN_PROGRESS,
                                                         (double)dataPos/(double)dataLength);
                                notifyListeners();
                                sendData = true;
                                break;
                                case RJMSysexMessage.RJM_SYSEX_PGM_RSP_ERR:
                                // we have an error report
                                evt = new RJMUpdateEvent(RJMUpdateEvent.RJM_UPDATE_ERROR,
                                                         RJMUpdateEvent.RJM_UPDATE_ERR_MSG);
                                notifyListeners();
                                // done stops the outer loop only after the messages still queued
                                // are drained.
                                done = true;
                                break;
                                default:
                                // nonsense code received!
                                evt = new RJMUpdateEvent(RJMUpdateEvent.RJM_UPDATE_ERROR,
                                                         RJMUpdateEvent.RJM_UPDATE_ERR_CODE);
                                notifyListeners();
                                done = true;
                                break;
                            }
                        }
                    }

                    // Sends a block when the ID step or an OK reply asked for one, so the first
                    // block follows the init delay with no reply needed.
                    if (sendData) {
                        // send the next data block, or finish if all data is sent

                        int blockpos = 2;
                        int dataCount = 0;
                        // Sum of the unsigned bytes in this block; padding adds nothing, so 64
                        // bytes give at most 64 × 255 = 16320.
                        int checksum = 0;

                        // All data sent: a dataLength of 64 ends on the first OK reply, which
                        // reports progress 1.0 before this sends the done message.
                        if (dataPos >= dataLength) {
                            System.out.println("Done!");
                            // finished!
                            byte[] donemsg = new byte[] { RJMSysexMessage.RJM_SYSEX_CMD_PGM,
                                                          RJMSysexMessage.RJM_SYSEX_PGM_DONE};
                            txmsg.setData(donemsg);
                            outport.send(txmsg, -1);
                            evt = new RJMUpdateEvent(RJMUpdateEvent.RJM_UPDATE_DONE);
                            notifyListeners();
                            done = true;
                           
                        } else {
                            System.out.println("Sending block " + dataPos);

                            // Body starts with the PGM command and DATA subcommand; the groups
                            // fill indexes 2 to 81.
                            pgmdata[0] = RJMSysexMessage.RJM_SYSEX_CMD_PGM;
                            pgmdata[1] = RJMSysexMessage.RJM_SYSEX_PGM_DATA;

                            // start the 80-byte chunk of data bytes

                            for (blockpos = 2;
                                 blockpos < RJM_UPDATER_BLOCK_DATALEN;
                                 blockpos += RJM_UPDATER_MIDI_NCODE_LEN) {
                                // get a 7-byte encoding...

                                int msbs = 0x00;

                                // Seven bytes per group with bit 7 of each shifted into msbs;
                                // after these seven shifts and one more below, bit 7 of the k-th
                                // byte sits at bit k, e.g. a first byte of 0x80 alone yields 0x01.
                                int bufpos = 0;
                                while (bufpos < (RJM_UPDATER_MIDI_NCODE_LEN-1)) {
                                    byte dataByte;

                                    // grab a data byte, make it 0 if we've already
                                    // dumped the 64 data bytes

                                    if (dataCount >= RJM_UPDATER_BLOCK_ACTUAL_DATALEN) {
                                        // Past 64 real bytes the rest of the last group is zero
                                        // and dataPos stops advancing, so each block moves dataPos
                                        // on by exactly 64.
                                        dataByte = 0;
                                    } else {
                                        dataByte = dataBuffer[dataPos++];
                                    }

                                    // and update the checksum

                                    checksum += ((int)dataByte & 0xff);

                                    // accumulate the msb

                                    msbs >>= 1;
                                    msbs |= (dataByte & 0x80) & 0xff;

                                    // and store the LSBs

                                    try {
                                        // Each slot carries only the low 7 bits, keeping every
                                        // sysex data byte below 0x80.
                                        pgmdata[blockpos+bufpos] = (byte)(dataByte & 0x7f);
                                    } catch (ArrayIndexOutOfBoundsException e2) {
                                        // we're overrun by 1 byte so shift down the msbs
                                        // by 1

                                        msbs >>= 1;
                                    }

                                    // increment both counters!
                                    
                                    bufpos++;
                                    dataCount++;
                                }
                                msbs >>= 1;
                                // Top-bits byte fills the group's eighth slot, e.g. index 9 for
                                // the group at 2 and 81 for the last.
                                pgmdata[blockpos + RJM_UPDATER_MIDI_DCODE_LEN] = (byte)(msbs & 0x7f);
                            }
                            
                            // encoding complete, now shift out the checksum
                            
                            pgmdata[RJM_UPDATER_CHKSUM_L] = (byte)(checksum & 0x7f);
                            // These replace padding slots 75 and 76, the second and third slots of
                            // the last group, so their bit 7 goes into bits 1 and 2 of its
                            // top-bits byte at 81, the same layout as data.
                            pgmdata[RJM_UPDATER_CHKSUM_H] = (byte)((checksum >> 8) & 0x7f);

                            // top two bits of the two checksum bytes get stored in
                            // their own byte

                            if ((checksum & 0x80) > 0)
                                pgmdata[81] |= 0x02;

                            if ((checksum & 0x8000) > 0)
                                pgmdata[81] |= 0x04;

                            // With header and end byte the frame is 87 bytes,
                            // RJMSysexMessage.RJM_SYSEX_CMD_PGM_REQ_LEN.
                            txmsg.setData(pgmdata);

                            outport.send(txmsg, -1);
                            // Cleared so the next block waits for the unit's OK reply.
                            sendData = false;
                        }
                    }
                }
            }
        }        
    }

    /**
     * Runs on the calling thread: the update thread during run, the caller's thread for
     * addRJMUpdateListener, so callbacks from run are not on the Swing event thread.
     */
    private void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            ((RJMUpdateListener)listeners.get(i)).RJMUpdateStatus(evt);
        }
    }

}
