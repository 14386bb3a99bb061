/*
 * Static helpers that build the contract search intent for option combos and color a chain cell by
 * the selected side of its leg.
 */
package com.lannelor.shared.activity.combo;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.QueryContractStarter;

import combo.OptionChainLegData;

import contract.ComboLegSecType;
import contract.SecType;

import control.Side;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class OptionChainComboUtils {

    /**
     * Uses the localized options search title.
     */
    public static Intent createInlineSearchIntentForOptCombo(Context ctx) {
        return createInlineSearchIntentForOptCombo(ctx, L.getString(R.string.SEARCH_TITTLE_OPTIONS));
    }

    public static Intent createInlineSearchIntentForOptCombo(Context ctx, String tittle) {
        // The search gets a filter built from BAG alone, FUT as the combo leg type, and OPT and
        // FOP encoded together as one value.
        List<SecType> types = Collections.singletonList(SecType.BAG);
        return QueryContractStarter.inlineSearchIntent(ctx, SecType.filterAllExcept(types), new String[] {
                ComboLegSecType.FUT.toString()}, SecType.encodeFromList(Arrays.asList(new SecType[] {SecType.OPT, SecType.FOP})), tittle);
    }

    public static void setContractBackground(OptionChainRow row, boolean call, View cellView, IColorProvider resources) {
        OptionChainLegData legData = row.getLegData(call);
        Double inTheMoney = row.getInTheMoney(call);
        Side side = legData.selectedSide();
        // Side decides first, with none, buy and sell each getting their own color, so
        // in-the-money tinting applies only to another side with a positive value; a sell leg with
        // inTheMoney 1.5 stays red, and anything else is transparent.
        int color = side == Side.NO_SIDE ? resources.provideColor(R.attr.table_header_bg)
                : side == Side.BUY_SIDE ? resources.provideColor(R.attr.buy_blue_25)
                : Side.SELL_SIDE == side ? resources.provideColor(R.attr.common_red_25)
                : inTheMoney != null && inTheMoney > 0 ? resources.provideColor(R.attr.in_the_money)
                : L.getColor(android.R.color.transparent);
        cellView.setBackgroundColor(color);
    }

}
