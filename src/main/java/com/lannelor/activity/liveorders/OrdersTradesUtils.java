/*
 * Static helpers that read orders/trades navigation and search keys from an intent-extras Bundle.
 * Each one handles null extras by treating the keys as absent.
 */
package com.lannelor.activity.liveorders;

import android.os.Bundle;

import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.connection.util.BaseUtils;

public abstract class OrdersTradesUtils {
    public static OrdersTradesPageType pageToSwitch(final Bundle extras) {
        final String pageCode = (extras != null) ?
            extras.getString("com.lannelor.activity.orderstrades.destination.tab") :
            null;

        // Null extras or a missing page code give null; otherwise the code string is mapped
        // through OrdersTradesPageType.byCodeName.
        return BaseUtils.isNotNull(pageCode) ?
            OrdersTradesPageType.byCodeName(pageCode) :
            null;
    }

    public static boolean isSearchByConIdEx(final Bundle extras) {
        final String conIdExStr = (extras != null) ?
            extras.getString("com.lannelor.activity.conidExchange") :
            null;
        return BaseUtils.isNotNull(conIdExStr);
    }

    public static boolean isSearchBySymbol(final Bundle extras) {
        final String lookupTxt = (extras != null) ?
            extras.getString("com.lannelor.selectcontract.local_search_text") :
            null;
        return BaseUtils.isNotNull(lookupTxt);
    }

    /**
     * After both search keys are removed, isSearchByConIdEx and isSearchBySymbol report false for
     * the same bundle.
     */
    public static void removeSearchData(final Bundle extras){
        if( extras != null  ){
            extras.remove("com.lannelor.activity.conidExchange");
            extras.remove("com.lannelor.selectcontract.local_search_text");
        }
    }
}
