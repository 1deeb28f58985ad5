package fennefen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class accesses files in RJU file format.<br>
 * <br>
 * 
 * The RJU file format is very simple.  The only header information it
 * contains are three characters ("RJU"), followed by the device id,
 * and a two-byte little-endian value for the length of the data
 * following the header.
 * 
 */
public class RJUFile
{
    /**
     * devid and filelen mean something only after validate() has returned true on this object.
     */
    String filename;
    FileInputStream rjufile;
    boolean valid;
    int devid;
    int bytesread;
    int filelen;
    byte[] dataBuffer;
    
    /**
     * This is the buffer capacity. The two-byte header length can describe at most 65535 bytes,
     * well under this limit.
     */
    public static final int MAX_RJUFILE_SIZE = 256 * 1024;  // 256k bytes
    
    /**
     * No stream is opened here, so validate() always returns false on an object built this way.
     */
    public RJUFile()
    {
        valid = false;
        dataBuffer = new byte[MAX_RJUFILE_SIZE];
    }

    /**
     * A file that cannot be opened leaves rjufile null instead of throwing, and validate() then
     * reports it invalid.
     */
    public RJUFile(String fname)
    {
        filename = fname;
        valid = false;
        try
        {
            rjufile = new FileInputStream(fname);
        }
        catch (FileNotFoundException e)
        {
            rjufile = null;
        }
        dataBuffer = new byte[MAX_RJUFILE_SIZE];
    }
    
    public RJUFile(File newfile)
    {
        valid = false;
        try
        {
            rjufile = new FileInputStream(newfile);
            // This is set only when opening succeeds, so a missing file leaves filename null.
            filename = newfile.getName();
        }
        catch (FileNotFoundException e)
        {
            rjufile = null;
        }
        dataBuffer = new byte[MAX_RJUFILE_SIZE];
    }
    
    /**
     * Performs basic file validity checks of the RJMUpdate file.
     * 
     * @return true if the file header is valid, false otherwise.
     */
    public boolean validate()
    {
        byte[] header = new byte[6];
        valid = false;
        // A file that could not be opened is never valid
        if (rjufile == null)
        {
            return valid;
        }
        try
        {
            // This consumes the six header bytes. read() must therefore come after validate(), and
            // it then sees only the payload.
            int len = rjufile.read(header, 0, 6);
            if (len == 6 &&
                header[0] == 'R' && header[1] == 'J' && header[2] == 'U')
            {
                valid = true;
                // Masking undoes Java's signed byte, giving a value from 0 to 255.
                devid = 0xFF & header[3];
                // Little-endian: header bytes 0x34 and 0x12 give 52 + 18 * 256 = 4660.
                filelen = (0xFF & header[4]) + ((0xFF & header[5]) * 256);
            }
            else
            {
                rjufile.close();
            }
        }
        catch (IOException e)
        {
        }
        return valid;
    }
    
    /**
     * Reads the remainder of the data file.
     * 
     * @return
     *      Number of valid bytes in the data buffer.
     *      0 if the byte count does not match the header.
     *      -1 on I/O error.
     */
    public int read()
    {
        // Without a valid header nothing is read, and the previous count is returned (0 on a fresh
        // object).
        if (valid)
        {
            try
            {
                // This is a single read call, and any count other than filelen returns 0. At end
                // of file it gives -1, so a header length of 0 also returns 0.
                bytesread = rjufile.read(dataBuffer);
                rjufile.close();
                if (bytesread != filelen)
                {
                    return 0;
                }
            }
            catch (IOException e)
            {
                return -1;
            }
        }
        return bytesread;
    }
    
    /**
     * Returns the filename.
     * This does not include the path, only the file name itself.
     * 
     * @return
     *      The filename
     */
    public String getFilename()
    {
        return filename;
    }
    
    
    /**
     * Returns the device id.
     * 
     * @return
     *      The device ID
     */
    public int getDevId()
    {
        return devid;
    }
    
    /**
     * Returns the data length as reported in the RJU header.
     * This is the expected number of bytes in the file.  Reasonable values
     * for this are < MAX_RJUFILE_SIZE.  Be sure the file is validated
     * before trusting this value!
     * 
     * @return
     *      Expected data length, in bytes.
     */
    public int getDataLength()
    {
        return filelen;
    }
    
    /**
     * Returns a reference to this file's data buffer.
     * 
     * @return
     *      A byte array of MAX_RJUFILE_SIZE bytes.
     */
    public byte[] getData()
    {
        return dataBuffer;
    }
}
