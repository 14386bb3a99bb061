/*
 * Backs the partitioned portfolio table by pairing the base portfolio table model with a
 * PartitionedPortfolioLogic that it creates in its constructor and mostly delegates to. Subscribe,
 * unsubscribe, clicks, collapsing, search, viewport and portfolio type changes pass straight to
 * the logic. Overrides that need the adapter reach it through adapter() and do nothing when it is
 * null: onPortfolio re-sorts the adapter and bumps its layout version, firePartitionInfoDialog
 * shows a dialog through the adapter's activity, and forceViewportCheck forwards to the adapter.
 * Sorting changes are accepted only after the logic reports a snapshot, and setting a null adapter
 * unbinds the logic.
 */
package com.lannelor.activity.partitions;

import android.os.Bundle;

import com.lannelor.activity.portfolio.BasePortfolioAdapter;
import com.lannelor.activity.portfolio.BasePortfolioTableModel;
import com.lannelor.impact.portfolio.RoPartitionUtils;
import com.lannelor.impact.portfolio.ia.IAPortfolioUtils;
import com.lannelor.shared.activity.partitions.IPartitionedPortfolioTableModel;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioLogic;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowsAnimation;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.PartitionInfoDialog;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;

import java.util.List;

import zalbevio.ZalbeVioSorting;
import zalbevio.ZalbeVioType;

public class PartitionedPortfolioTableModel extends BasePortfolioTableModel implements IPartitionedPortfolioTableModel
{
    public final PartitionedPortfolioLogic m_logic;
    /**
     * Raw list with no element type; in this class it is only stored and returned through
     * stickyHeaders.
     */
    public List m_stickyHeaders;

    @Override
    public PartitionedPortfolioTableModel tableModel()
    {
        return this;
    }

    @Override
    public void subscribeData()
    {
        // The base subscription runs before the logic's, both here and in unsubscribeData.
        super.subscribeData();
        m_logic.subscribeData();
    }

    @Override
    public void unsubscribeData()
    {
        super.unsubscribeData();
        m_logic.unsubscribeData();
    }

    public PartitionedPortfolioTableModel(PartitionedPortfolioAdapter adapter, int tickViewRow, int greekViewRow)
    {
        super(adapter);
        // Built by an overridable factory called from the constructor after super(adapter), so an
        // override runs before any subclass field initialisers.
        m_logic = createPartitionedPortfolioLogic(tickViewRow, greekViewRow);
    }
    public PartitionedPortfolioLogic createPartitionedPortfolioLogic(int tickViewRow, int greekViewRow)
    {
        PartitionedPortfolioLogic logic;
        logic = new PartitionedPortfolioLogic(this, tickViewRow, greekViewRow)
        {
            @Override
            public void onSubsectionClick(int parentIndex, PartitionedPortfolioRow subsectionRow, PartitionedPortfolioRowsAnimation rowsToAnimate, boolean launchParent)
            {
                PartitionedPortfolioRow.SubsectionData subsectionData = subsectionRow.subSectionData();

                // Only a click that launches the parent opens a separate screen.
                // Interactive-advisor partitions, or the IA simulation flag, open the IA partition
                // with its model id. That check comes before read-only partitions, or the RO
                // simulation flag, which open through RoPartitionUtils. Every other click falls
                // back to the default logic handling.
                if (launchParent && (subsectionData.isInteractiveAdvisors() || IAPortfolioUtils.s_simulateIaPartitions))
                {
                    ReadOnlyPartitionActivity.openIAPartition(subsectionData.id(), subsectionData.iaModelId());
                }
                else if(launchParent && (subsectionData.isReadonly() || RoPartitionUtils.s_simulateRoPartitions))
                {
                    RoPartitionUtils.openRoPartition(subsectionData.id());
                }
                else
                {
                    super.onSubsectionClick(parentIndex, subsectionRow, rowsToAnimate, launchParent);
                }
            }
        };
        return logic;
    }

    @Override
    public void adapter(IBaseTableModelAdapter adapter)
    {
        super.adapter(adapter);
        // Setting a null adapter also unbinds the logic, after the base has stored the null.
        if (adapter == null)
        {
            m_logic.unbind();
        }
    }

    public void onItemClick(int position, PartitionedPortfolioRow row, PartitionedPortfolioRowsAnimation rowsToAnimate, boolean parentRow)
    {
        m_logic.onItemClick(position, row, rowsToAnimate, parentRow);
    }

    public void collapsePartition(int partitionPosition)
    {
        m_logic.collapsePartition(partitionPosition);
    }

    public void resubscribeDataIfNeeded()
    {
        m_logic.resubscribeDataIfNeeded();
    }

    public void resubscribeData()
    {
        // Always passes true to the logic's resubscribeData.
        m_logic.resubscribeData(true);
    }

    public void searchSymbol(String symbol)
    {
        m_logic.searchSymbol(symbol);
    }

    public boolean isAnimating()
    {
        return m_logic.isAnimating();
    }

    public void onViewportPositionChanged(int startPosition, int endPosition, boolean respectVisibilityCheck)
    {
        m_logic.viewportPositionChanged(startPosition, endPosition, respectVisibilityCheck);
    }

    public void expandedRowKey(String rowKey)
    {
        m_logic.expandedRowKey(rowKey);
    }

    @Override
    public String loggerName()
    {
        return "PartitionedPortfolioTableModel";
    }

    @Override
    public void onPortfolio(boolean sortingIgnored)
    {
        BasePortfolioAdapter adapter = (BasePortfolioAdapter) adapter();
        if (adapter != null)
        {
            // Reports the new sort to the adapter and bumps its layout version; does nothing when
            // no adapter is attached.
            adapter.sortingChanged(sortingIgnored);
            adapter.layout().increaseVersion();
        }
    }

    @Override
    public void firePartitionInfoDialog(String partitionInfoText)
    {
        IBaseTableModelAdapter adapter = adapter();
        if (adapter != null)
        {
            // The info is marked as seen in Config just before the dialog is shown, and only when
            // an adapter is attached to show it.
            Config.INSTANCE.partitionInfoSeen(true);

            Bundle args = PartitionInfoDialog.createDialogBundle(partitionInfoText);
            adapter.activity().showDialog(107, args);
        }
    }

    @Override
    public boolean sortingTypeChanged(ZalbeVioSorting sortingType, boolean ascending, boolean triggerByUser, boolean preserveSelectedRow)
    {
        // Before a snapshot arrives, the request is only logged and false is returned. Otherwise
        // the choice is saved in Config and applied by the logic, the layout from
        // BaseLayoutManager gets a new version, listeners are notified, and true is returned.
        if (m_logic.snapshotReceived())
        {
            Config.INSTANCE.portfolioSorting(sortingType, ascending, triggerByUser);

            m_logic.sortingTypeChanged(sortingType, ascending, triggerByUser, preserveSelectedRow);

            BaseLayoutManager.getPartitionedPortfolioLayout().increaseVersion();

            fireTableChanged();
            return true;
        }
        else
        {
            logger().warning(".sortingTypeChanged ignored - snapshot not yet received");
        }
        return false;
    }

    public void cleanup()
    {
        m_logic.cleanup();
    }

    public void portfolioTypeChanged(ZalbeVioType portfolioType)
    {
        m_logic.portfolioTypeChanged(portfolioType);
    }

    @Override
    public void forceViewportCheck(boolean runNextTime)
    {
        // The cast assumes the attached adapter is a PartitionedPortfolioAdapter; nothing happens
        // when there is no adapter.
        PartitionedPortfolioAdapter ppTableRowAdapter = (PartitionedPortfolioAdapter)adapter();
        if (ppTableRowAdapter != null)
        {
            ppTableRowAdapter.forceViewportCheck(runNextTime);
        }
    }

    public PartitionedPortfolioLogic logic()
    {
        return m_logic;
    }

    public List stickyHeaders()
    {
        return m_stickyHeaders;
    }

    public void stickyHeaders(List newVal)
    {
        m_stickyHeaders = newVal;
    }
}
