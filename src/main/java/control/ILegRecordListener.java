/*
 * A record listener that can also be told to clear its stored flags.
 */
package control;

public interface ILegRecordListener extends IRecordListener {
    void clearStoredFlags();
}
