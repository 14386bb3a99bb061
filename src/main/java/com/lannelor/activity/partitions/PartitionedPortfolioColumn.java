/*
 * Supplies the table column whose view holder draws the special rows of the partitioned portfolio
 * list: cash, wizard, pie and position rows. updatePartitionedPortfolioRow is the entry point. It
 * switches on the row type and returns a view that the caller uses as the add-partition frame, or
 * null. Pie rows go through updatePie, which looks up the heading, chart and legend views on first
 * use and keeps them in the holder's public fields. It then calls createLegend, which rebuilds the
 * legend rows only when their count no longer matches the allocations, then recolours and refills
 * each row. Wizard rows wire their two link buttons to Client callbacks.
 */
package com.lannelor.activity.partitions;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.partitions.Allocation;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowType;
import com.lannelor.shared.activity.partitions.PieRow;
import com.lannelor.shared.activity.partitions.PieView;
import com.lannelor.shared.chart.PieRowTheme;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.LinkButton;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.ui.table.AdjustableTextView;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;

import java.util.List;

public class PartitionedPortfolioColumn extends Column
{
    public PartitionedPortfolioColumn()
    {
        // Passes a fixed width, right gravity, the column_1 view id and a single localized UNKNOWN
        // header string to Column; beyond that, the column only adds the view holder factory.
        super(50, Gravity.RIGHT, R.id.column_1, new String[]{L.getString(R.string.UNKNOWN)});
    }

    @Override
    public ViewHolder createViewHolder(View root)
    {
        // Every holder this column creates is a PortfolioModelsRowViewHolder, so all row types
        // share one holder class and choose their behaviour by row type.
        return new PortfolioModelsRowViewHolder(root);
    }

    public static class PortfolioModelsRowViewHolder extends BasePartitionPortfolioRowViewHolder
    {
        public PortfolioModelsRowViewHolder(View root)
        {
            super(root);
        }

        @Override
        public String toString()
        {
            return "PortfolioModelsRowViewHolder[rowType=" + rowType() + "]";
        }


        /**
         * Picks the view to stretch to screen width: the content container for wizard rows, the
         * pieRowParent view for pie rows, and null for every other type.
         */
        @Override
        public View getScreenWidthView(PartitionedPortfolioRowType ppRowType)
        {
            if (ppRowType == PartitionedPortfolioRowType.WIZARD)
                return lookupContentContainer();

            if (ppRowType == PartitionedPortfolioRowType.PIE)
                return m_view.findViewById(R.id.pieRowParent);

            return null;
        }

        @Override
        public View updatePartitionedPortfolioRow(PartitionedPortfolioRow ppRow, PartitionedPortfolioRowType ppRowType)
        {
            // Stays null for PIE rows and for any type not listed, so callers get null there; CASH
            // returns the holder's own view and POSITION returns its parent view.
            View  addPartitionFrame = null;
            switch (ppRowType)
            {
                case CASH:
                    addPartitionFrame = m_view;
                    break;
                case WIZARD:
                    addPartitionFrame = updateWizard(ppRow);
                    break;
                case PIE:
                    updatePie(ppRow);
                    break;
                case POSITION:
                    addPartitionFrame = (View) m_view.getParent();
                    break;
            }
            return addPartitionFrame;
        }

        /**
         * Set by updatePie on the first pie update so that later rebinds of a reused holder skip
         * the view lookups; null until then, like the two fields below.
         */
        public AdjustableTextView m_headingTextView;

        public PieView m_pieView;

        public LinearLayout m_legendContainer;

        /**
         * Created lazily in createLegend from the holder view's context, then reused for every
         * legend row inflation.
         */
        public LayoutInflater m_inflater;

        public final View updateWizard(PartitionedPortfolioRow ppRow)
        {
            View addPartitionFrame = null;

            View wizardRow = m_view.findViewById(R.id.wizard_row_contents);
            PartitionedPortfolioRow.WizardData wizardData = ppRow.wizardData();

            LinkButton investButton = m_view.findViewById(R.id.investmentStrategyWizardLinkButton);
            LinkButton moneyManagerButton = m_view.findViewById(R.id.findMoneyManagerLinkButton);
            LinkTextView adMoneyButton = m_view.findViewById(R.id.wizardAdMoneyManagerText);
            // Both listeners are replaced on every update, so a rebound holder never keeps a
            // handler from an earlier row; each forwards to the Client singleton.
            investButton.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Client.instance().wizardInvestButtonDidClick();
                        }
                    }
            );

            moneyManagerButton.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Client.instance().wizardMoneyManagerButtonDidClick();
                        }
                    }
            );

            // The ad text is only made clickable here; this method sets no listener on it.
            adMoneyButton.setClickable(true);
            return addPartitionFrame;
        }

        public final void updatePie(PartitionedPortfolioRow ppRow)
        {
            if (m_legendContainer == null)
            {
                m_legendContainer = m_view.findViewById(R.id.parentLegendView);
            }
            if (m_headingTextView == null)
            {
                m_headingTextView = m_view.findViewById(R.id.pieRowHeading);
            }
            if (m_pieView == null)
            {
                m_pieView = m_view.findViewById(R.id.pieview);
            }
            // The heading colour comes from the pie's theme; the chart receives the new PieRow and
            // is invalidated so that it redraws with it even when its size has not changed.
            PieRow pieRow = ppRow.pieData();
            int colorProxy = pieRow.theme().headingColor();
            m_headingTextView.setTextColor(colorProxy);
            m_pieView.pieRow(pieRow);
            m_pieView.invalidate();
            createLegend(pieRow);
        }

        /**
         * Child 0 of the legend container is never removed or filled; legend rows live at indices
         * 1 through allocationCount.
         */
        public final void createLegend(PieRow pieRow)
        {
            List<Allocation> allocations = pieRow.allocations();
            int allocationCount = allocations.size();
            int legendCount = m_legendContainer.getChildCount();
            // Rebuilds only on a count mismatch. With one leading child plus three rows (count 4),
            // three allocations reuse those rows, while five allocations remove the three and
            // inflate five new ones.
            boolean updateLegend = (legendCount - 1) != allocations.size();
            if(updateLegend)
            {
                if (legendCount > 1)
                {
                    m_legendContainer.removeViews(1, legendCount - 1);
                }

                for(int i=0; i<allocationCount; ++i)
                {
                    if (m_inflater == null)
                    {
                        m_inflater = (LayoutInflater) m_view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    }
                    // Inflated against the container so its layout params apply, but attached
                    // explicitly with addView so it is appended after the existing children.
                    View legendRow = m_inflater.inflate(R.layout.legend_row, m_legendContainer, false);
                    m_legendContainer.addView(legendRow);
                }
            }
            PieRowTheme pieRowTheme = pieRow.theme();
            int percentageColor = pieRowTheme.percentageColor();
            int captionColor = pieRowTheme.captionColor();
            Typeface percentageFont = pieRowTheme.percentageFont();

            // Runs on every call, whether or not the rows were rebuilt, so reused rows always show
            // the current colour, percentage, caption and theme styling.
            for(int i=0; i<allocationCount; ++i)
            {
                Allocation allocation = allocations.get(i);
                View legendRow = m_legendContainer.getChildAt(i + 1);

                legendRow.findViewById(R.id.colorIndicator).setBackgroundColor(allocation.color());
                AdjustableTextView percentage  = legendRow.findViewById(R.id.percentage);
                percentage.setTextColor(percentageColor);
                percentage.setTypeface(percentageFont);
                percentage.setText(allocation.percentage());
                AdjustableTextView legendCaption = legendRow.findViewById(R.id.legendCaption);
                legendCaption.setTextColor(captionColor);
                legendCaption.setText(allocation.caption());
            }
        }
    }
}
