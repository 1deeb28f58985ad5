/*
 * Callback FenneFen invokes with each status change, on the reporting thread.
 */
package fennefen;

public interface RJMUpdateListener {
    void RJMUpdateStatus(RJMUpdateEvent evt);
}
