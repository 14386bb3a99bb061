/*
 * Table model over rows kept by an AbstractRowsHolder. It changes that list and reports each
 * change through the abstract fireDataChangedEvent, using the ROWS_* codes as the event type. It
 * also tracks a ListState and the message that goes with it. Subclasses supply event delivery, the
 * default state texts and the logger name.
 */
package amc.table;

import com.connection.util.ILog;

import utils.ArrayList;
import utils.NamedLogger;

public abstract class BaseRowTableModel {
    /**
     * Event type codes passed as the first argument of fireDataChangedEvent.
     */
    public static int       ROWS_CHANGED                = 2;
    public static int       ROWS_ADDED                  = 1;
    public static int       ROWS_REMOVED                = 0;
    public static int       ROWS_ADDED_NO_INVALIDATE    = 3;

    public static int       UNLIMITED_ROWS_COUNT        = Integer.MAX_VALUE;

    public final AbstractRowsHolder                     m_rowsHolder;
    public       ListState                              m_listState                 = ListState.LOADING;
    public       String                                 m_emptyString               = "";

    public       int                                    m_selectedIndex             = 0;
    public final ILog                                   m_logger;

    public BaseRowTableModel(AbstractRowsHolder rowsHolder) {
        m_rowsHolder    = rowsHolder;
        // loggerName() is a subclass method called from this constructor, so it runs before the
        // subclass's own fields are initialized; the hash code makes the name unique to this
        // instance.
        m_logger        = new NamedLogger(loggerName() + "@" + hashCode());
    }

    /**
     * A non-null msg is used as given. With null, the text comes from the state: for example,
     * ERROR gives loadingFailedString() and LOADED gives an empty string.
     */
    public void        listState( ListState state, String msg) {
        m_listState = state;
        if (msg != null)
            m_emptyString = msg;
        else {
            String stateMsg;
            switch( state) {
                case EMPTY:     stateMsg = noDataString();          break;
                case LOADED:    stateMsg = "";                      break;
                case LOADING:   stateMsg = loadingString();         break;
                case ERROR:     stateMsg = loadingFailedString();   break;
                default:        stateMsg = "";                      break;
            }

            m_emptyString = stateMsg;
        }
    }

    public ArTableRow  rows() { return m_rowsHolder.rows(); }

    public void addAll(ArrayList list) {
        rows().addAll( list );
        fireTableChanged();
    }

    public void fireTableChanged() {
        // A whole-table change is reported as ROWS_ADDED carrying the row count, not a row index.
        fireDataChangedEvent( ROWS_ADDED, rows().size() );
    }

    public void fireRowUpdated(int[] rows) { fireDataChangedEvent( rows ); }
    public void fireRowUpdated(int row)    { fireDataChangedEvent( BaseRowTableModel.ROWS_CHANGED, row); }


    public void removeAll() {
        rows().removeAllElements();
        // -1 marks the removal of all rows rather than of one index.
        fireDataChangedEvent(ROWS_REMOVED, -1);
    }

    public int getSize() {
        return rows().size();
    }

    public void removeItem(int index) {
        // An index outside 0 to size-1 is ignored and fires no event.
        if( index  < getSize() && index >= 0) {
            rows().removeElementAt(index);
            fireDataChangedEvent(ROWS_REMOVED, index);
        }
    }

    /**
     * Empty hooks that subclasses may override.
     */
    public void subscribeData()     {}
    public void unsubscribeData()   {}
    public void onData()            {}

    public abstract void fireDataChangedEvent(int type, int row);
    public abstract void fireDataChangedEvent(int[] rows);

    public abstract String noDataString();
    public abstract String loadingString();
    public abstract String loadingFailedString();
    public abstract String loggerName();

    /**
     * When false, ScannerQuotesLogic fires an update for row 0 instead of finding the changed row.
     */
    public boolean supportsExactRowUpdate() { return true; }

    public String      emptyString()       { return m_emptyString; }
    public ListState   listState()         { return m_listState; }

    public int         maxRowsToShow()     { return UNLIMITED_ROWS_COUNT; }

    public ILog        logger()            { return m_logger;}
    public AbstractRowsHolder rowsHolder() { return m_rowsHolder; }
}
