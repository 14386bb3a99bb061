/*
 * Describes one watchlist or scanner page for the storage messages: its id, hash and name, its
 * rows and its scanner parameters.
 */
package fenlemex;

import com.lannelor.shared.activity.quotes.QuotePageType;
import com.connection.util.BaseUtils;

import java.util.List;

public interface IWatchListData {

    String pageName();

    String pageId();

    void pageId(String id);

    String pageHash();

    void pageHash(String hash);

    List quotes();

    List conids();

    QuotePageType pageType();

    String scannerJsonParams();
    
    /**
     * Falls back to the name when the id is not set, so an unnamed page with no id yields whatever
     * pageName() returns.
     */
    default String pageIdOrName() {
        String res = pageId();
        return BaseUtils.isNotNull(res) ? res : pageName();
    }

    boolean isLocalEmptyWatchlist();
    
}
