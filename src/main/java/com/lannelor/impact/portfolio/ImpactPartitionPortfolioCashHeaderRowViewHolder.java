/*
 * Binds a cash header row in the partitioned portfolio table. It wires the go-to-IA link to open
 * IA from the clicked view's context, and on each bind shows or hides the panel holding that link
 * by the rule in showGoToIA.
 */
package com.lannelor.impact.portfolio;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.activity.partitions.PartitionedPortfolioAdapter;
import com.lannelor.handydsa.R;
import com.lannelor.impact.portfolio.ia.IAPortfolioUtils;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.util.UIUtil;

public class ImpactPartitionPortfolioCashHeaderRowViewHolder extends BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder
{

    public final View m_goToIaPanel;

    public ImpactPartitionPortfolioCashHeaderRowViewHolder (PartitionedPortfolioAdapter adapter, View view, BaseFixedColumnTableRowAdapter.FixedColumnViewHolder fixedColumnViewHolder, BaseFixedColumnTableRowAdapter.ScrollableColumnsViewHolder scrollableColumnsViewHolder)
    {
        // The parent view holder is an inner class of the adapter, so the adapter instance must be
        // given as its enclosing instance.
        adapter.super(view, fixedColumnViewHolder, scrollableColumnsViewHolder);

        View goToIAText = view.findViewById(R.id.go_to_ia);
        View.OnClickListener listener = view1 -> IAPortfolioUtils.openIA(view1.getContext());
        goToIAText.setOnClickListener(listener);

        m_goToIaPanel = view.findViewById(R.id.go_to_ia_panel);
    }

    @Override
    public void setupView (BaseTableRow row, int position)
    {
        // Bound rows must be PartitionedPortfolioRow; any other row type fails the cast.
        setupView((PartitionedPortfolioRow) row, position);
    }

    public void setupView (PartitionedPortfolioRow row, int position)
    {
        super.setupView(row, position);

        final PartitionedPortfolioRow.PartitionPositionData positionData = row.positionData();
        boolean showGoToIA = showGoToIA(positionData);

        UIUtil.visibleOrGone(m_goToIaPanel, showGoToIA);
    }

    /**
     * True only for the last position of its parent, when that parent is an IA section or is a
     * subsection whose own parent section is IA. A null position, a position that is not last, or
     * a missing parent all give false. For example, the last position of a subsection under an IA
     * section shows the panel, while the one before it does not.
     */
    public final boolean showGoToIA(PartitionedPortfolioRow.PartitionPositionData positionData)
    {
        if (positionData == null || !positionData.isLast())
        {
            return false;
        }

        //should be last position even it is last row in the whole section
        final PartitionedPortfolioRow.BaseSectionData parentSection = positionData.parent();
        if (parentSection == null)
        {
            return false;
        }
        return parentSection.isInteractiveAdvisors() ||
                (parentSection instanceof PartitionedPortfolioRow.SubsectionData &&
                        ((PartitionedPortfolioRow.SubsectionData) parentSection).parent() != null &&
                        ((PartitionedPortfolioRow.SubsectionData) parentSection).parent().isInteractiveAdvisors());
    }
}
