/*
 * Registers sort modes, each a code with display text. Every new instance adds itself to ALL
 * unless one with the same code is already there. Single-letter legacy codes coexist with server
 * codes, and the default and legacy migration depend on the allowServerSorting feature flag, read
 * with false as the fallback. Lookups scan ALL linearly by code, and createIfNotExist adds a
 * server code that has not been seen before.
 */
package zalbevio;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lang.CL;

import scanner.CodeText;

import utils.S;

public class ZalbeVioSorting extends CodeText {
    /**
     * A copy-on-write list lets lookups iterate while new sortings are registered from other
     * paths.
     */
    public static final List ALL = new CopyOnWriteArrayList();
    /** legacy sorting, migrated to ZalbeVioSorting.INSTRUMENT when server sorting is allowed */
    public static final ZalbeVioSorting LEGACY_SYMBOL = new ZalbeVioSorting("S", CL.get(CL.INSTRUMENT));
    /** legacy sorting, migrated to ZalbeVioSorting.ASSET_CLASS when server sorting is allowed */
    public static final ZalbeVioSorting LEGACY_ASSET_CLASS = new ZalbeVioSorting("A", CL.get(CL.ASSET_CLASS));
    /** legacy sorting, migrated to ZalbeVioSorting.UNREALIZED_PL when server sorting is allowed */
    public static final ZalbeVioSorting LEGACY_PNL = new ZalbeVioSorting("P", CL.get(CL.UNRLEALIZED_P_L));
    
    public static final ZalbeVioSorting INSTRUMENT = new ZalbeVioSorting("INSTRUMENT", CL.get(CL.INSTRUMENT));
    public static final ZalbeVioSorting ASSET_CLASS = new ZalbeVioSorting("ASSET_CLASS", CL.get(CL.ASSET_CLASS));
    public static final ZalbeVioSorting UNREALIZED_PL = new ZalbeVioSorting("UNREALIZED_PL", CL.get(CL.UNRLEALIZED_P_L));
    public static final ZalbeVioSorting EXPIRATION = new ZalbeVioSorting("DAYS_TO_LTD", CL.get(CL.DAYS_TO_EXPIRATION));


    public ZalbeVioSorting(String code, String name) {
	super(code, name);
	// contains relies on the equals override below, so a second instance with an existing code is
	// not registered and sorting(code) keeps returning the first one.
	if (!ALL.contains(this)) {
	    ALL.add(this);
	}
    }
    
    /**
     * A null sorting yields the default code, "INSTRUMENT" when server sorting is allowed,
     * otherwise "S".
     */
    public static String sortingCode(ZalbeVioSorting sorting) {
	if (sorting == null) {
	    sorting = getDefaultSorting();
	}
	return sorting.code();
    }
    
    public static ZalbeVioSorting createIfNotExist(String serverName, String displayName) {
	// Looks up the code first; only an unknown code constructs, and thereby registers, a new
	// sorting.
	ZalbeVioSorting ret = sorting(serverName);
	if (ret == null) {
	    ret = new ZalbeVioSorting(serverName, displayName);
	    S.log(String.format("WebAppColumns-ZalbeVioSorting created new server sorting =\"%s\", displayName=\"%s\"", ret.code(), ret.text()), true);
	}
	return ret;
    }
    
    public static ZalbeVioSorting get(String serverName) {
	if (serverName == null) {
	    return getDefaultSorting();
	}
	ZalbeVioSorting found = sorting(serverName);
	// Unknown names fall back to the default instead of returning null.
	return found != null ? found : getDefaultSorting();
    }

    public static ZalbeVioSorting getDefaultSorting() {
	//use instrument based sorting when server sorting is allowed
	return S.safeUnbox(Control.instance().allowedFeatures().allowServerSorting(), false) ? INSTRUMENT : LEGACY_SYMBOL;
    }
    
    public static ZalbeVioSorting sorting(String serverName) {
	for (Iterator it = ALL.iterator(); it.hasNext();) {
            ZalbeVioSorting sorting = (ZalbeVioSorting) it.next();
            // First match in registration order wins.
            if (sorting.code().equals(serverName)) {
                return sorting;
            }
        }
        return null;
    }
    
    /**
     * Migrate legacy sorting to a new one in case of 'allow_server_sorting' is current. No-op if server sorting is unavailable
     */
    public static ZalbeVioSorting migrateLegacySortingIfNeeded(ZalbeVioSorting sorting) {
	// With server sorting off or its flag unset, legacy codes stay as they are.
	if (!S.safeUnbox(Control.instance().allowedFeatures().allowServerSorting(), false)) {
	    return sorting;
	}
	// For example, LEGACY_SYMBOL ("S") becomes INSTRUMENT, and any non-legacy sorting is returned
	// unchanged.
	if (LEGACY_SYMBOL.equals(sorting)) {
	    return INSTRUMENT;
	} else if (LEGACY_ASSET_CLASS.equals(sorting)) {
	    return ASSET_CLASS;
	} else if (LEGACY_PNL.equals(sorting)) {
	    return UNREALIZED_PL;
	}
	return sorting;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}
	// Equality uses only the class and the code, not the display text.
	if (obj == null || getClass() != obj.getClass()) {
	    return false;
	}
	ZalbeVioSorting other = (ZalbeVioSorting) obj;
	return BaseUtils.equals(code(), other.code());
    }
}
