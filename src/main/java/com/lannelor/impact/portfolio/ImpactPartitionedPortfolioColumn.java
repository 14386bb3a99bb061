/*
 * Defines a single table column whose view holder sets the background drawable of position and
 * cash rows in the partitioned portfolio. The drawable depends on where the row sits in its
 * section, so that only the last row of a section gets the section-bottom look. Cash header rows
 * and every other row type are left untouched.
 */
package com.lannelor.impact.portfolio;

import android.view.Gravity;
import android.view.View;

import com.lannelor.activity.partitions.BasePartitionPortfolioRowViewHolder;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowType;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;

public class ImpactPartitionedPortfolioColumn extends Column
{

    public ImpactPartitionedPortfolioColumn()
    {
        // The header text is the localized UNKNOWN string; the other arguments go to Column
        // unchanged.
        super(50, Gravity.END, R.id.column_1, new String[]{L.getString(R.string.UNKNOWN)});
    }

    @Override
    public ViewHolder createViewHolder(View view)
    {
        return new PortfolioModelsRowViewHolder(view);
    }

    public static class PortfolioModelsRowViewHolder extends BasePartitionPortfolioRowViewHolder
    {
        public PortfolioModelsRowViewHolder(View view)
        {
            super(view);
        }

        @Override
        public View updatePartitionedPortfolioRow(PartitionedPortfolioRow value, PartitionedPortfolioRowType type)
        {
            // Returns the row container whose background was set, or null for row types that are
            // not handled.
            View container = null;
            switch (type)
            {
                case POSITION:
                case CASH:
                    // The background goes on the parent of this cell's view, so it covers the
                    // whole row and not just this column.
                    container = (View) m_view.getParent();
                    updatePosition(value, container);
                    break;
                case CASH_HEADER_ROW:
                default:
                    break;
            }
            return container;
        }

        /**
         * Expects non-null position data. A row that is not last, or a last row with no parent or
         * an unknown parent type, gets the plain row background. The last row of a section gets
         * the section bottom. The last row of a subsection gets the section bottom only when that
         * subsection is itself last in its section.
         */
        public final void updatePosition(PartitionedPortfolioRow value, View container)
        {
            final PartitionedPortfolioRow.PartitionPositionData positionData = value.positionData();
            final PartitionedPortfolioRow.BaseSectionData parentSection = positionData.parent();
            final boolean isPositionLast = positionData.isLast();

            boolean lastRowInSection = false;
            if (isPositionLast)
            {
                if (parentSection == null) // is single row
                {
                    container.setBackgroundResource(R.drawable.impact_partitioned_portfolio_row_bg);
                    return;
                }

                if (parentSection instanceof PartitionedPortfolioRow.SubsectionData)
                {
                    lastRowInSection = ((PartitionedPortfolioRow.SubsectionData) parentSection).isLast();
                }
                else if (parentSection instanceof PartitionedPortfolioRow.SectionData)
                {
                    container.setBackgroundResource(R.drawable.impact_partitioned_portfolio_section_bottom);
                    return;
                }
                else
                {
                    container.setBackgroundResource(R.drawable.impact_partitioned_portfolio_row_bg);
                    return;
                }
            }

            // Reached only for rows that are not last or for the last row of a subsection. For
            // example, the last row of a middle subsection gets the plain background, and the last
            // row of the final subsection gets the section bottom.
            int resId = isPositionLast && lastRowInSection ?
                    R.drawable.impact_partitioned_portfolio_section_bottom :
                    R.drawable.impact_partitioned_portfolio_row_bg;

            container.setBackgroundResource(resId);
        }
    }
}
