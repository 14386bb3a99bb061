/*
 * A record callback that also exposes the listener's FlagsHolder.
 */
package control;

import mktdata.FlagsHolder;

public interface IRecordListener extends IRecordCallback {

    FlagsHolder flags();
}
