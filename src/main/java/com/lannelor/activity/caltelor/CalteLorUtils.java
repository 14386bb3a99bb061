/*
 * Static helpers for the futures-spread screen. One builds the inline search intent.
 * isCalteLorAvailable decides from a Record whether the screen can be offered. createCalteLorArgs
 * packs the conid, exchange list and symbol into a Bundle, and getExchangesFromBundle reads the
 * exchange list back under the same key.
 */
package com.lannelor.activity.caltelor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannelor.shared.util.QueryContractStarter;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import contract.ComboLegSecType;
import contract.SecType;

import control.AllowedFeatures;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import utils.NamedLogger;

public abstract class CalteLorUtils {

    public static final ILog s_logger = new NamedLogger("CalteLorUtils");

    public static Intent createInlineSearchIntentForFutCombo(Context context) {
        return QueryContractStarter.inlineSearchIntent(context,
                SecType.filterAllExcept(Collections.singletonList(SecType.BAG)),
                new String[]{ComboLegSecType.OPT.toString()},
                SecType.FUT.toString());
    }


    /**
     * Returns true only when the feature flag is on, exchanges and symbol are present, and the
     * conid that createCalteLorArgs would use is present.
     */
    public static boolean isCalteLorAvailable(Record record) {

        if (!AllowedFeatures.allowContractDetailsFutSpread()) {
            return false;
        }

        String futuresExchanges = record.futuresExchanges();
        SecType secType = record.secTypeObj();
        String symbol = record.underlying();

        if (!BaseUtils.isNotNull(futuresExchanges) || !BaseUtils.isNotNull(symbol)) {
            return false;
        }

        // Futures are looked up by their underlying's conid, other types by their own conidExch;
        // createCalteLorArgs makes the same choice.
        if (SecType.isFuture(secType)) {
            return BaseUtils.isNotNull(record.underlyingConid());
        }

        return BaseUtils.isNotNull(record.conidExch());
    }

    /**
     * Never returns null: on any failure it logs and returns a Bundle with none of the three keys,
     * or with whatever was put before the failure (nothing, in both branches).
     */
    public static Bundle createCalteLorArgs(Record record) {
        Bundle res = new Bundle();

        String futuresExchanges = record.futuresExchanges();
        SecType secType = record.secTypeObj();
        String symbol = record.underlying();

        if (!BaseUtils.isNotNull(futuresExchanges)) {
            s_logger.err(String.format("Future spread args could not be created for [%s]. Futures exchanges is null", record));
            return res;
        }

        // For a future the spread is keyed on its underlying's conid; for other types it uses the
        // record's own conidExch.
        String conid = SecType.isFuture(secType) ? record.underlyingConid() : record.conidExch();

        // Exchanges are ';'-separated, so "CME;CBOT" gives two entries; split drops trailing
        // empties, so ";;" gives a zero-length array and fails the length check below.
        String[] exchanges = futuresExchanges.split(";");

        if (BaseUtils.isNotNull(conid) && BaseUtils.isNotNull(symbol) && exchanges.length > 0) {
            res.putString("com.lannelor.activity.conidExchange", conid);
            res.putStringArray("com.lannelor.activity.exchangelist", exchanges);
            res.putString("com.lannelor.activity.symbol", symbol);
        } else {
            s_logger.err(String.format("Future spread args could not be created. Conid: %s. Symbol: %s. Exch list %s", conid, symbol, futuresExchanges));
        }
        return res;
    }

    /**
     * Never returns null: a missing bundle or key gives an empty list, and otherwise a new
     * ArrayList that the caller may modify.
     */
    public static List<String> getExchangesFromBundle(Bundle bundle) {
        List<String> exchanges = new ArrayList<>();
        if (bundle == null) return exchanges;
        String[] arr = bundle.getStringArray("com.lannelor.activity.exchangelist");
        if (arr == null) return exchanges;
        exchanges = new ArrayList<>(Arrays.asList(arr));
        return exchanges;
    }
}
