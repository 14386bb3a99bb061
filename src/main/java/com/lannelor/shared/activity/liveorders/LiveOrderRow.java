/*
 * Wraps an OrderDataRecord as a live-orders table row and answers the market-data, cash-price and
 * fix-field interfaces from that record. Most accessors tolerate a missing record, as the
 * placeholder subclasses have, and return null or a neutral value instead.
 */
package com.lannelor.shared.activity.liveorders;

import amc.datamodel.orders.BaseOrderRow;

import android.content.Context;

import com.lannelor.shared.columnchooser.FixFieldDataProviderParams;
import com.lannelor.shared.interfaces.IFixFieldDataProvider;
import com.lannelor.shared.ui.table.ICashPriceSupport;
import com.lannelor.shared.ui.table.IMktDataRow;
import com.lannelor.shared.util.BaseUIUtil;

import contract.ConidEx;

import orders.OrderDataRecord;

import utils.SharedUtils;

public class LiveOrderRow extends BaseOrderRow implements IMktDataRow,
        ICashPriceSupport, IFixFieldDataProvider {

    public LiveOrderRow(
            OrderDataRecord record,
            BaseOrderRow parent) {
        super(record, parent);
    }

    @Override
    public String toString() {
        final OrderDataRecord r = record();
        StringBuilder s = new StringBuilder();
        s.append("LiveOrderRow:");
        // Prints "LiveOrderRow:null" when there is no record.
        s.append(r == null ? "null" : r.orderDescription());
        return s.toString();
    }

    public String ocaGroupId() {
        final OrderDataRecord r = record();
        return r != null ? r.ocaGroupId() : null;
    }

    @Override
    public String secType() {
        final OrderDataRecord r = record();
        return r != null ? r.secType() : null;
    }

    @Override
    public String getSymbolOnlyString() {
        // Uses the same text that the live-order cell shows as its symbol.
        return getDescriptionPart1OrSymbol();
    }

    @Override
    public String exchange() {
        // Unlike the other accessors this one does not check for a null record, so it needs a row
        // that has one.
        return record().getExchangeOrListingExchange();
    }

    @Override
    public CharSequence getExchangeForDisplay(Context context) {
        final OrderDataRecord r = record();
        // Returns empty text, not null, when there is no record.
        return r != null ? BaseUIUtil.getExchangeForDisplay(context, r) : "";
    }

    public String companyName() {
        final OrderDataRecord r = record();
        return r != null ? r.companyName() : null;
    }

    public Character side() {
        final OrderDataRecord r = record();
        return r != null ? r.side() : null;
    }

    public int getSideColor(Context context) {
        // With no record, side() returns null, and that null is passed on to getColorBySide.
        return SharedUtils.getColorBySide(side(), context);
    }

    @Override
    public ConidEx conidEx() {
        final OrderDataRecord r = record();
        return r != null ? r.conidExchObj() : null;
    }

    @Override
    public String extPosHolder() {
        final OrderDataRecord r = record();
        return r != null ? r.extPosHolder() : null;
    }

    @Override
    public String directedExchange() {
        final OrderDataRecord r = record();
        return r != null ? r.directedExchange() : null;
    }

    @Override
    public int getPriceRenderingHint() {
        final OrderDataRecord r = record();
        return r != null ? r.priceRenderingHint() : Integer.MAX_VALUE;
    }

    @Override
    public String getFixValue(int fixId, FixFieldDataProviderParams params) {
        final OrderDataRecord r = record();
        // Looks the value up on the record by its fix id; null when there is no record.
        return r != null ? r.getByFixId(fixId) : null;
    }
}
