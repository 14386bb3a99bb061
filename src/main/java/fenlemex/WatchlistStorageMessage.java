/*
 * Builds watchlist storage requests of type "WS" and helps read their stored rows. The static
 * factories choose an action and a flag value. The main constructor writes a request id, the
 * action code and any nonzero flags, then passes each IWatchListData to
 * addWatchlistSpecificFields, which adds a JSON payload of quote items only for SAVE. The nested
 * enums supply the action codes and classify rows by their JSON key. detectRowType and
 * detectHiddenRowDescription parse a row and read that key, and isReadOnly tests one bit of a
 * flags value.
 */
package fenlemex;

import amc.persistent.QuotePersistentItem;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lang.CL;

import messages.BaseMessage;
import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class WatchlistStorageMessage extends BaseMessage {
    
    /**
     * Kept so a caller can later ask through action() which request this was.
     */
    public final WatchlistStorageAction m_action;
    
    /**
     * A hash of "-", in either case, marks the watchlist as removed.
     */
    public static boolean isWatchlistRemoved(IWatchListData data) {
        return S.equalsIgnoreCase(data.pageHash(), "-");
    }
    
    /**
     * Scans the actions in declaration order and returns null if no code matches.
     */
    public static WatchlistStorageAction findActionById(String actionCode) {
        for (WatchlistStorageAction action : WatchlistStorageAction.values()) {
            if (BaseUtils.equals(action.action(), actionCode)) return action;
        }
        return null;
    }
    
    public static WatchlistStorageMessage listWatchlist(List watchlistList) {
        return new WatchlistStorageMessage(WatchlistStorageAction.LIST_WATCHLIST, watchlistList);
    }
    
    public static WatchlistStorageMessage unSubscribeForWatchlist(IWatchListData watchlist) {
        return new WatchlistStorageMessage(WatchlistStorageAction.UNSUBSCRIBE, watchlist);
    }
    
    /**
     * Subscription and snapshot share the G action and differ only in the flags tag, 2 versus 1.
     */
    public static WatchlistStorageMessage getAndSubscribeWatchlist(IWatchListData watchlist) {
        return new WatchlistStorageMessage(WatchlistStorageAction.GET_AND_SUBSCRIBE, 
                Arrays.asList(watchlist), 2L);
    }
    
    public static WatchlistStorageMessage getWatchlistSnapshot(IWatchListData watchlist) {
        return new WatchlistStorageMessage(WatchlistStorageAction.GET_AND_SUBSCRIBE, 
                Arrays.asList(watchlist), 1L);
    }
    
    public static WatchlistStorageMessage saveWatchlistOnUpgrade(List watchlistList) {
        return new WatchlistStorageMessage(WatchlistStorageAction.SAVE, watchlistList, 32L);
    }
    
    public static WatchlistStorageMessage saveWatchlist(List watchlistList) {
        return new WatchlistStorageMessage(WatchlistStorageAction.SAVE, watchlistList);
    }
    
    /**
     * Removal is the U action with flags 4, and names are left out as for any U request.
     */
    public static WatchlistStorageMessage removeLocalWatchList(List watchlistList) {
        return new WatchlistStorageMessage(WatchlistStorageAction.UNSUBSCRIBE, watchlistList, 4L);
    }
    
    /**
     * The empty list means only the request id and action tags are written, and the timeout is
     * raised to 30000.
     */
    public static WatchlistStorageMessage initialSetup() {
        WatchlistStorageMessage m = new WatchlistStorageMessage(WatchlistStorageAction.INIT_SETUP, new ArrayList(0));
        m.timeout(30000L);
        
        return m;
    }
    
    /**
     * These codes are separate from ScannerStorageAction, where U means CLOSE rather than
     * unsubscribe.
     */
    public enum WatchlistStorageAction {
        LIST_WATCHLIST {
            @Override
            public String action() { return "L"; }
            
            @Override
            public boolean initialListAction() { return true; }
        },
        UNSUBSCRIBE {
            @Override
            public String action() { return "U"; }
        },
        SAVE {
            @Override
            public String action() { return "S"; }
            
            @Override
            public boolean saveHashValue() { return true; }
        },
        GET_AND_SUBSCRIBE {
            @Override
            public String action() { return "G"; }
            
            @Override
            public boolean saveHashValue() { return true; }
        },
        INIT_SETUP {
            @Override
            public String action() { return "I"; }
            
            @Override
            public boolean initialListAction() { return true; }
        };
        
        WatchlistStorageAction() { }

        public abstract String action();
        
        /**
         * True only for LIST_WATCHLIST and INIT_SETUP.
         */
        public boolean initialListAction() { return false; }
        
        /**
         * True only for SAVE and GET_AND_SUBSCRIBE.
         */
        public boolean saveHashValue() { return false; }
    }
    
    /**
     * Classifies one stored row by the JSON key it holds. Declaration order matters, because
     * detectRowType returns the first type whose key is present.
     */
    public enum WatchlistRowType {
        CONIDEX {
            @Override 
            public String description() { return null; }
            
            @Override
            public boolean isHidden() { return false; }
            
            @Override
            public String jsonParamName() { return "C"; }
        },
        HEADER_ROW_JSON {
            @Override 
            public String description() { return "Header"; }
            
            @Override 
            public String jsonParamName() { return "H"; }
        },
        BALANCE_ROW_JSON {
            @Override 
            public String description() { return "Cash Balance"; }
            
            @Override 
            public String jsonParamName() { return "B"; }
        },
        MKT_STAT_ROW_JSON {
            @Override 
            public String description() { return "Market Statistics"; }
            
            @Override 
            public String jsonParamName() { return "M"; }
        },
        NOTES_ROW_JSON {
            @Override 
            public String description() { return "Notes"; }
            @Override 
            public String jsonParamName() { return "N"; }
        },
        UNKNOWN_CONIDEX {
            @Override 
            public String description() { return "Non rendered instrument"; }
            
            @Override
            public String jsonParamName() { return "UC"; }
        },
        UNKNOWN {
            @Override 
            public String description() { return CL.get(CL.UNKNOWN); }
            
            @Override 
            public String jsonParamName() { return null; }
        };
        
        WatchlistRowType() { }
        
        /**
         * With a title, the result is the title followed by the description in brackets: "XYZ"
         * with NOTES_ROW_JSON gives "XYZ(Notes)". Without a title, a header reads "Blank" and
         * every other type gives its plain description.
         */
        public String createDescription(String symbolTitle) {
            if (BaseUtils.isNotNull(symbolTitle)) {
                return symbolTitle + "(" + description() + ")";
            }
            return this == HEADER_ROW_JSON ? "Blank" : description();
        }
        
        public abstract String description();
        
        /**
         * Every type except CONIDEX is hidden, so only instrument rows get null from
         * detectHiddenRowDescription.
         */
        public boolean isHidden() { return true; }
        
        public abstract String jsonParamName();
    
    }
    
    public WatchlistStorageMessage(WatchlistStorageAction action, IWatchListData watchlist) {
        this(action, Arrays.asList(watchlist));
    }
    
    public WatchlistStorageMessage(WatchlistStorageAction action, List watchListList) {
        this(action, watchListList, 0L);
    }
    
    /**
     * LIST_WATCHLIST requests get a 7000 timeout. Other actions keep whatever BaseMessage sets
     * unless a factory changes it.
     */
    public WatchlistStorageMessage(WatchlistStorageAction action, List watchListList, long flags) {
        super("WS");
        m_action = action;
        
        if (m_action == WatchlistStorageAction.LIST_WATCHLIST) {
            timeout(7000L);
        }

        add(FixTags.REQUEST_ID.mkTag("WS." + createNextRequestID()));
        add(FixTags.WL_ACTION.mkTag(m_action.action()));

        // Flags go before the per-watchlist fields and are omitted when zero.
        if (flags != 0L) {
            add(FixTags.WL_FLAGS.mkTag(flags));
        }

        // This is an unchecked cast, so every element must implement IWatchListData.
        for (IWatchListData data : (List<IWatchListData>) watchListList) {
            addWatchlistSpecificFields(action, data);
        }
        
    }
    
    /**
     * The id and hash are written only when set. The name is written only for SAVE and INIT_SETUP,
     * because LIST_WATCHLIST, GET_AND_SUBSCRIBE and UNSUBSCRIBE skip it.
     */
    public final void addWatchlistSpecificFields(WatchlistStorageAction action, IWatchListData data) {
        String name = data.pageName();
        String pid = data.pageId();

        if (BaseUtils.isNotNull(pid)) {
            add(FixTags.WL_ID.mkTag(pid));
        }

        boolean skipNameField = (action == WatchlistStorageAction.LIST_WATCHLIST
                || action == WatchlistStorageAction.GET_AND_SUBSCRIBE
                || action == WatchlistStorageAction.UNSUBSCRIBE
        );
        if (!skipNameField && BaseUtils.isNotNull(name)) {
            add(FixTags.WL_NAME.mkTag(name));
        }

        String hash = data.pageHash();
        if (BaseUtils.isNotNull(hash)) {
            add(FixTags.WL_HASH.mkTag(hash));
        }

        // For SAVE with quotes, the payload is {"I":[...]}, holding one object parsed from each
        // quote's jsonMetaData in list order.
        if (action == WatchlistStorageAction.SAVE) {
            List quotes = data.quotes();
            if (!BaseUtils.isNull(quotes)) {
                JSONObject jsonResult = new JSONObject();
                JSONArray arr = new JSONArray();
                try {
                    jsonResult.put("I", arr);
                    for (QuotePersistentItem rs : (List<QuotePersistentItem>) quotes) {
                        String itemInJsonFormat = rs.jsonMetaData();
                        arr.put(new JSONObject(itemInJsonFormat));
                    }

                } catch (JSONException ex) {
                    S.err(ex);
                }

                add(FixTags.JSON_PAYLOAD.mkTag(jsonResult.toString()));
            }
        }
    }
    
    /**
     * Upper-cases the whole text first so that lower-case keys match. A null or unparseable string
     * is logged and leaves json null, which yields UNKNOWN.
     */
    public static WatchlistRowType detectRowType(String oneWatchlistRowWithJsonData) {
        JSONObject json = null;
        try {
            json = new JSONObject(oneWatchlistRowWithJsonData.toUpperCase());
        } catch (Exception ex) {
            S.err(ex);
        }
        return detectRowType(json);
    }
    
    public static WatchlistRowType detectRowType(JSONObject json) {
        WatchlistRowType result = WatchlistRowType.UNKNOWN;
        if (json == null) return result;
        
        // The first match wins: a row holding both "C" and "UC" keys is CONIDEX, because CONIDEX
        // is declared first.
        for (WatchlistRowType r : WatchlistRowType.values()) {
            if (json.has(r.jsonParamName())) {
                result = r;
                break;
            }
        }
        return result;
    }
    
    /**
     * Returns null for non-hidden types or when parsing fails. Otherwise it returns the value
     * under the type's key from the upper-cased JSON, so the text comes back in upper case, or an
     * empty string when the key is absent.
     */
    public static String detectHiddenRowDescription(WatchlistRowType existingType, String oneWatchlistRowWithJsonData) {
        if (!existingType.isHidden()) return null;
        
        String descr = null;
        try {
            JSONObject json = new JSONObject(oneWatchlistRowWithJsonData.toUpperCase());
            descr = json.optString(existingType.jsonParamName());
        } catch (Exception ex) {
            S.err(ex);
        }
        return descr;
    }
    
    /**
     * Tests bit 0x40: flags 0x41 give true, and flags 0x01 give false.
     */
    public static boolean isReadOnly(long aFlags) {
        return (aFlags & 0x40L) == 64L;
    }
    
    public WatchlistStorageAction action() { return m_action; }

}
