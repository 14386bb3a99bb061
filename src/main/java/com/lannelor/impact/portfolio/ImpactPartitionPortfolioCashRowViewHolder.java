/*
 * Binds a cash row in the partitioned portfolio table, wiring its go-to-IA link to open IA and
 * showing the link's panel only beside the final position of an IA section or of a subsection
 * inside one.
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

public class ImpactPartitionPortfolioCashRowViewHolder extends BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder
{

    public final View m_goToIaPanel;

    public ImpactPartitionPortfolioCashRowViewHolder(PartitionedPortfolioAdapter adapter, View view, BaseFixedColumnTableRowAdapter.FixedColumnViewHolder fixedColumnViewHolder, BaseFixedColumnTableRowAdapter.ScrollableColumnsViewHolder scrollableColumnsViewHolder)
    {
        // The adapter serves as the enclosing instance that the inner parent view holder needs.
        adapter.super(view, fixedColumnViewHolder, scrollableColumnsViewHolder);

        View goToIAText = view.findViewById(R.id.go_to_ia);
        View.OnClickListener listener = view1 -> IAPortfolioUtils.openIA(view1.getContext());
        goToIAText.setOnClickListener(listener);

        m_goToIaPanel = view.findViewById(R.id.go_to_ia_panel);
    }

    @Override
    public void setupView (BaseTableRow row, int position)
    {
        // The generic bind casts to PartitionedPortfolioRow, so rows of another type throw here.
        setupView((PartitionedPortfolioRow) row, position);
    }

    public void setupView (PartitionedPortfolioRow row, int position)
    {
        super.setupView(row, position);

        final PartitionedPortfolioRow.PartitionPositionData positionData = row.positionData();
        boolean showGoToIA = showGoToIA(positionData);

        // The panel is re-evaluated on every bind because recycled views may carry the previous
        // row's visibility.
        UIUtil.visibleOrGone(m_goToIaPanel, showGoToIA);
    }

    /**
     * A null position, a non-last position or a missing parent gives false. Otherwise true when
     * the parent is an IA section, or when the parent is a subsection and the section above it is
     * IA. For example, the last position of a non-IA section gives false.
     */
    private boolean showGoToIA(PartitionedPortfolioRow.PartitionPositionData positionData)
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
