/*
 * Builds the portfolio table's rows and forwards sorting, type, search and expansion requests to a
 * ZalbeVioBaseLogic helper created in the constructor and kept through helper(). The helper calls
 * back into createPortfolioRow for each position. That yields a PortfolioRow whose constructor
 * builds one child row per combo leg right away. Sort changes are accepted only once the helper
 * reports a snapshot, and are then saved to Config before the helper re-sorts.
 */
package com.lannelor.activity.portfolio;

import amc.datamodel.portfolio.PortfolioBaseRow;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.partitions.PartitionAllocationHelper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.ICashPriceSupport;
import com.lannelor.shared.zalbevio.ZalbeVioBaseLogic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import portfolio.Position;
import portfolio.PositionData;

import ui.table.CtExpanderChartParams;

import zalbevio.ZalbeVioSorting;
import zalbevio.ZalbeVioType;

/**
 * Portfolio table model that hands all data logic to a ZalbeVioBaseLogic helper and builds
 * PortfolioRow rows, with combo legs as child rows.
 */
public class PortfolioTableModel extends BaseRegularPortfolioTableModel {

    public PortfolioTableModel(
            final PortfolioAdapter adapter,
            final ZalbeVioType portfolioType,
            final ZalbeVioSorting sortType,
            final boolean displayComboRows,
            final boolean showLegs,
            final int rowLimit,
            int rowOffset,
            final Integer groupID,
            final Integer accountID) {
        super(adapter);
        helper( new ZalbeVioBaseLogic(this, portfolioType, sortType, displayComboRows, showLegs, rowLimit, rowOffset, groupID, accountID));
    }

    @Override public String loggerName() {
        return "PortfolioTableModel";
    }

    /**
     * Returns an empty string while the portfolio widget is shown, so no placeholder text appears
     * there; otherwise it returns the localized nothing-to-display message.
     */
    @Override public String noDataString() {
        return PortfolioPages.showPortfolioWidget() ? "" : L.getString(R.string.NOTHING_TO_DISPLAY_IN_PORTFOLIO);
    }

    @Override
    public boolean sortingTypeChanged(final ZalbeVioSorting sortType,
            final boolean displayComboRows, final boolean displayLegRows,
            final boolean force) {
        // Before the helper reports a snapshot the request is dropped with a warning and false is
        // returned, so Config keeps its old sort settings and the helper is not told.
        if (helper().snapshotReceived()) {
            Config.INSTANCE.portfolioSorting(sortType, displayComboRows, displayLegRows);
            helper().sortingTypeChanged(sortType, displayComboRows, displayLegRows, force);
            return true;
        }

        logger().warning(".sortingTypeChanged ignored - snapshot not yet received");
        return false;
    }

    public void portfolioTypeChanged(ZalbeVioType type) {
        helper().portfolioTypeChanged(type);
    }

    public void searchSymbol(String symbol) {
        helper().searchSymbol(symbol);
    }

    public void expandedRowKey(String id) {
        helper().expandedRowKey(id);
    }

    @Override public PortfolioBaseRow createPortfolioRow(final Position position) {
        return new PortfolioRow(position);
    }

    public static class PortfolioRow extends PortfolioBaseRow implements ICashPriceSupport {

        /**
         * Cached child rows for combo legs, created on first use and reused between calls to
         * getChildRows.
         */
        public List m_legs;
        /**
         * True only for rows made by the PositionData constructor, which getChildRows uses for
         * each leg.
         */
        public final boolean m_isLeg;

        @Override public String toString() {
            return "PortfolioRow[position=" + positionData() + "]";
        }

        @Override public List getChildRows() {
            if (m_legs == null) {
                m_legs = new ArrayList();
            }

            Position parentPosition = positionData().position();
            // When combo positions are not allowed or the row has no position, the cache is
            // emptied and an empty list is returned, so the row shows no children.
            if (!PartitionAllocationHelper.allowComboPositions() || parentPosition == null) {
                m_legs.clear();
                return m_legs;
            }

            // The cache is rebuilt only when its size differs from the parent's leg count: with 3
            // legs and 2 cached rows it is cleared and 3 new rows are built, while a later call
            // that still sees 3 legs returns the same list and row objects.
            if (m_legs.size() != parentPosition.legs().size()) {
                m_legs.clear();
                for (portfolio.Position leg : (Collection<Position>) parentPosition.legs().values()) {

                    PositionData pd = new PositionData();
                    pd.position(leg);
                    PortfolioRow legRow = new PortfolioRow(pd);
                    m_legs.add(legRow);
                }
            }

            return m_legs;
        }

        public PortfolioRow(Position position) {
            super(position);
            m_isLeg = false;
            // Builds leg rows eagerly so the children are present right after construction.
            getChildRows();
        }

        public PortfolioRow(PositionData pd) {
            super(pd);
            m_isLeg = true;
        }

        @Override public ui.table.CtExpanderChartParams chartParams() {
            ui.table.CtExpanderChartParams result = null;
            Position position = position();
            // Dummy positions get no chart parameters, and null is returned for them.
            if (!position.isDummy()) {
                result = new ui.table.CtExpanderChartParams(position);
            }

            return result;
        }

        @Override
        public int getPriceRenderingHint() {
            return position().priceRenderingHint();
        }

        @Override
        public boolean isLeg() {
            return m_isLeg;
        }
    }
}
