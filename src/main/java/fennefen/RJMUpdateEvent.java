/*
 * Holds one status report as three mutable fields: a status code, a progress fraction and an error
 * code. Each constructor sets the fields its arguments name and defaults the rest to progress 0.0
 * and RJM_UPDATE_ERR_NONE.
 */
package fennefen;

/**
 * Status report from FenneFen. For RJM_UPDATE_ID the error field carries the unit's ID, not an
 * error code. Progress is the fraction of data already sent.
 */
public class RJMUpdateEvent {

    public static final int RJM_UPDATE_IDLE = 0;
    public static final int RJM_UPDATE_IN_PROGRESS = 1;
    public static final int RJM_UPDATE_DONE = 2;
    public static final int RJM_UPDATE_ERROR = 3;
    public static final int RJM_UPDATE_ID = 4;

    /**
     * Error codes, read with getError when the status is RJM_UPDATE_ERROR.
     */
    public static final int RJM_UPDATE_ERR_NONE = 0;
    public static final int RJM_UPDATE_ERR_MIDI = 1;
    public static final int RJM_UPDATE_ERR_TIMEOUT = 2;
    public static final int RJM_UPDATE_ERR_DEVID = 3;
    public static final int RJM_UPDATE_ERR_MSG = 4;
    public static final int RJM_UPDATE_ERR_CODE = 5;

    private int currStatus;
    private double currProgress;
    private int currError;

    public RJMUpdateEvent() {
        currStatus = RJM_UPDATE_IDLE;
        currProgress = 0.0;
        currError = RJM_UPDATE_ERR_NONE;
    }

    public RJMUpdateEvent(int status) {
        currStatus = status;
        currProgress = 0.0;
        currError = RJM_UPDATE_ERR_NONE;
    }
    
    /**
     * Picked for a double second argument; FenneFen passes dataPos/dataLength, e.g. 192/256 gives
     * 0.75.
     */
    public RJMUpdateEvent(int status, double progress) {
        currStatus = status;
        currProgress = progress;
        currError = RJM_UPDATE_ERR_NONE;
    }

    /**
     * Picked for an int, short or byte second argument, since a byte widens to int, the more
     * specific match, before double.
     */
    public RJMUpdateEvent(int status, int errcode) {
        currStatus = status;
        currProgress = 0.0;
        currError = errcode;
    }

    public int getStatus() {
        return currStatus;
    }

    public double getProgress() {
        return currProgress;
    }

    public int getError() {
        return currError;
    }

    /**
     * Setters change this object in place; FenneFen hands one object to every listener, so a
     * change made by one is seen by those called after it.
     */
    public void setStatus(int newStatus) {
        currStatus = newStatus;
    }

    public void setProgress(double newProgress) {
        currProgress = newProgress;
    }

    public void setError(int newError) {
        currError = newError;
    }


}
