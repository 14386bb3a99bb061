/*
 * Gives IWatchListData a base in which the setters do nothing, the optional getters return null
 * and isLocalEmptyWatchlist is false, so subclasses supply only pageId() and pageHash(). Because
 * pageName() is null, pageIdOrName() yields null whenever the id is unset.
 */
package fenlemex;

import com.lannelor.shared.activity.quotes.QuotePageType;

import java.util.List;

public abstract class  WatchListDataStubImpl implements IWatchListData {
    
    @Override public void pageHash(String hash) { }
    @Override public void pageId(String id) { }
    @Override public String pageName() { return null; }
    @Override public List conids() { return null; }
    @Override public QuotePageType pageType() { return null; }
    @Override public String scannerJsonParams() { return null; }
    @Override public List quotes() { return null; }

    @Override
    public boolean isLocalEmptyWatchlist() {
        return false;
    }

}
