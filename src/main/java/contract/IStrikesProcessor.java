/*
 * Strike query callback: expirations and strikes lists, or a failure reason.
 */
package contract;

import utils.ArrayList;

public interface IStrikesProcessor {
    public void onSrikes(ArrayList expirations, ArrayList strikes);
    public void fail(String reason);
}
