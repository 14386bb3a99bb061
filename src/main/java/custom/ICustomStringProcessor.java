package custom;

import java.util.List;

/**
 * Receives all entries parsed from one custom-string reply.
 */
public interface ICustomStringProcessor {

    void onCustomStringsReceived(List<CustomString> list);

}
