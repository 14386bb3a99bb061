/*
 * Holds loaded session tokens keyed by their XYZSessionTokenType, so the map keeps at most one
 * token per type and a later put for the same type replaces the earlier one. The query helpers
 * group types into families: st covers SOFT_TOKEN and ZENITH_KEY, tst covers TST_TOKEN and
 * TST_PIN_TOKEN, and the permanent token stands alone.
 */
package com.connection.auth2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LoadedTokenDataList extends HashMap<XYZSessionTokenType, LoadedTokenData> {
    public LoadedTokenDataList() {
    }

    public LoadedTokenDataList(LoadedTokenData data) {
        put(data.tokenType(), data);
    }

    public LoadedTokenDataList(List<LoadedTokenData> list) {
        for (LoadedTokenData loadedToken : list) {
            put(loadedToken.tokenType(), loadedToken);
        }
    }

    public LoadedTokenDataList(LoadedTokenDataList instance) {
        putAll(instance);
    }

    public boolean hasTst() {
        return get(XYZSessionTokenType.TST_TOKEN) != null || get(XYZSessionTokenType.TST_PIN_TOKEN) != null;
    }

    /**
     * True when a TST-family token is loaded but neither SOFT_TOKEN nor ZENITH_KEY is.
     */
    public boolean aksUserFingerPrintRightNow() {
        return hasTst() && !hasSt();
    }

    public boolean hasSt() {
        return st() != null;
    }

    /**
     * SOFT_TOKEN wins when both it and ZENITH_KEY are present; null only when neither is loaded.
     */
    public LoadedTokenData st() {
        LoadedTokenData res = get(XYZSessionTokenType.SOFT_TOKEN);
        if (res != null) {
            return res;
        }

        return get(XYZSessionTokenType.ZENITH_KEY);
    }

    public boolean hasPernament() {
        return get(XYZSessionTokenType.PERM_TOKEN) != null;
    }

    public LoadedTokenData tst() {
        LoadedTokenData res = get(XYZSessionTokenType.TST_TOKEN);
        return res == null ? get(XYZSessionTokenType.TST_PIN_TOKEN) : res;
    }

    /**
     * Works on a copy, so this map keeps its st tokens; the copy shares the same LoadedTokenData
     * objects.
     */
    public LoadedTokenDataList excludeSt() {
        LoadedTokenDataList res = new LoadedTokenDataList(this);
        res.remove(XYZSessionTokenType.SOFT_TOKEN);
        res.remove(XYZSessionTokenType.ZENITH_KEY);
        return res;
    }

    public void removePSt() {
        remove(XYZSessionTokenType.PERM_TOKEN);
    }

    public LoadedTokenData pernament() {
        return get(XYZSessionTokenType.PERM_TOKEN);
    }

    /**
     * Linear scan returning the first value whose compareTo gives 0; HashMap order is unspecified,
     * so among several matches which one is returned is not fixed.
     */
    public LoadedTokenData searchForToken(Comparable<LoadedTokenData> token) {
        for (LoadedTokenData next : values()) {
            if (token.compareTo(next) == 0) {
                return next;
            }
        }

        return null;
    }
    public LoadedTokenData searchByType(XYZSessionTokenType type) {
        return searchForToken(new Comparable<LoadedTokenData>() {
             @Override
             public int compareTo(LoadedTokenData o) {
                 // Only the zero result matters to searchForToken; the id comparison for other
                 // types never orders anything there.
                 return o.tokenType() == type ? 0 : Integer.compare(o.tokenType().id(), type.id());
             }
         });
    }

    public void put(LoadedTokenData token) {
        put(token.tokenType(), token);
    }

    /**
     * Null on an empty map, otherwise whichever value the HashMap iterator yields first.
     */
    public LoadedTokenData getAny() {
        Iterator<LoadedTokenData> iterator = values().iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    @Override
    public String toString() {
        return "LoadedTokenDataList hasTST:" + hasTst() + " hasPST:" + hasPernament() + " hasSt:" + hasSt();
    }

    public enum ReadTokensMode {
        UseCacheTokens,
        ReadTokensFromPersistence
    }
}
