/*
 * Extends the shared trades adapter for this screen. It picks the row layout from the HSBC flag
 * and hides the header. When attribution is allowed it adds a GFIS row, which gets its own view
 * type, layout resource and single-column layout. Item ids come from trade execution ids.
 */
package com.lannelor.impact.trades;

import amc.datamodel.trades.TradesDataModel;
import amc.table.BaseTableRow;

import com.lannelor.activity.trades.TradesAdapter;
import com.lannelor.activity.trades.TradesFragment;
import com.lannelor.activity.trades.TradesTableRow;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.GFisColumn;
import com.lannelor.shared.ui.table.Layout;

import control.AllowedFeatures;
import control.Control;

import java.util.List;

import trades.Trade;

/**
 * Adapter class for trades table.
 */
public class ImpactTradesAdapter extends TradesAdapter {
    private static final int ROW_TYPE_GFIS = 2;

    /**
     * One single-column layout instance is shared by every GFIS row.
     */
    public final Layout m_gfisLayout = new Layout(Layout.asList(new GFisColumn()));

    public ImpactTradesAdapter(TradesFragment frag){
        // The HSBC flag is read once here, so the row layout is fixed for the adapter's lifetime.
        super(frag, AllowedFeatures.useHsbcUi()
                        ? R.layout.impact_hsbc_order_row
                        : R.layout.impact_cd_order_row,
              BaseLayoutManager.getImpactTradesLayout());
    }

    @Override
    public void addFakeRows(List<TradesTableRow> nonTradeRows, List<Trade> tradeRows) {
        // The GFIS row is added before super.addFakeRows, so it sits ahead of anything the
        // superclass appends to the same list.
        if (Control.instance().allowedFeatures().showGfisAttribution()) {
            nonTradeRows.add(new ImpactTradeGFisRow());
        }
        super.addFakeRows(nonTradeRows, tradeRows);
    }

    @Override
    public boolean showHeader() {
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public String emptyString() {
        TradesDataModel dataModel = m_dataModel;
        // A null model, or one with no response yet, shows the loading text; only a received
        // response with no rows shows the no-items text.
        return L.getString(dataModel != null && dataModel.responseReceived() ? R.string.NO_ITEMS_TO_DISPLAY : R.string.LOADING);
    }

    @Override
    public int getViewTypeCount() {
        // see getItemViewType.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public boolean supportsNoDataRowType() {
        return true;
    }

    @Override
    public int getItemViewType(BaseTableRow row) {
        if (row instanceof ImpactTradeGFisRow) {
            return ROW_TYPE_GFIS;
        } else {
            return super.getItemViewType(row);
        }
    }

    @Override
    public int getRowResourceId(TradesTableRow row) {
        if (row instanceof ImpactTradeGFisRow) {
            return R.layout.gfis_row;
        } else {
            return super.getRowResourceId(row);
        }
    }

    @Override
    public Layout getRowLayout(TradesTableRow row) {
        if (row instanceof ImpactTradeGFisRow) {
            return m_gfisLayout;
        } else {
            return super.getRowLayout(row);
        }
    }

    /* Uses the hash code of the trade's execution id as the item id. */
    @Override
    public long getItemId(int position) {
        TradesTableRow trade;
        try{
            trade = (TradesTableRow) getSortedRows().get(position);
            // The id is the hash of the row's execution id. Any exception, from a non-trade row, a
            // null trade or a bad position, falls back to the superclass id.
            return trade.trade().executionId().hashCode();
        } catch (Exception e){
            return super.getItemId(position);
        }
    }
}
