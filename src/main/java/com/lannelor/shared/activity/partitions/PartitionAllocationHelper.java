/*
 * Builds and refreshes a vertical list of partition rows for one record inside a details view.
 * update works out how many rows are needed: a heading, a total when there are two or more
 * partitions, and one row per non-zero partition. It rebuilds the container's children only when
 * that number changes, then refreshes texts through updateHeading, updateTotal and
 * updatePartitionRows. Each row comes from an inner PartitionViewHolder that inflates a shared row
 * layout and styles it by view type. m_viewList keeps the holders in child order, and the update
 * methods reach rows by position in it.
 */
package com.lannelor.shared.activity.partitions;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.ui.table.AdjustableTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import portfolio.PartitionAllocation;
import portfolio.PartitionAllocationData;

public class PartitionAllocationHelper {
    public LinearLayout m_partitionDetailsContainer;
    /**
     * Raw list of PartitionViewHolder in the same order as the container's children: heading at 0,
     * total at 1 when present, then one row per partition; readers cast on get.
     */
    public ArrayList m_viewList;
    public LayoutInflater m_inflater;
    public View m_view;
    /**
     * Start margin for the P&L column on heading and total rows, in pixels, computed once in the
     * constructor.
     */
    public int m_headingMarginLeftPx;

    /**
     * Inner class so it can use the outer inflater and container; viewType 0 builds the heading, 1
     * the total and 2 a partition row, and any other value leaves the inflated layout unstyled.
     */
    public class PartitionViewHolder {
        public View m_partitionRowView;
        public View m_partitionColorIndicator;
        public AdjustableTextView m_caption;
        public AdjustableTextView m_pnl;
        public AdjustableTextView m_pos;
        public AdjustableTextView m_mktVal;

        public View partitionRowView() {
            return m_partitionRowView;
        }

        public View partitionColorIndicator() {
            return m_partitionColorIndicator;
        }

        public AdjustableTextView caption() {
            return m_caption;
        }

        public AdjustableTextView pnl() {
            return m_pnl;
        }

        public AdjustableTextView pos() {
            return m_pos;
        }

        public AdjustableTextView mktVal() {
            return m_mktVal;
        }

        public PartitionViewHolder(int viewType) {
            // Inflated with attachToRoot false so the container's layout params apply, while
            // addRow adds the view itself.
            m_partitionRowView = m_inflater.inflate(R.layout.partition_details_table_row, m_partitionDetailsContainer, false);
            m_caption = m_partitionRowView.findViewById(R.id.partitionCaption);
            m_pnl = m_partitionRowView.findViewById(R.id.partitionPnl);
            m_pos = m_partitionRowView.findViewById(R.id.partitionPos);
            m_mktVal = m_partitionRowView.findViewById(R.id.partitionMktVal);
            m_partitionColorIndicator = m_partitionRowView.findViewById(R.id.partitionColorIndicator);

            switch (viewType) {
                case 0: {
                    initHeading();
                    initDefaultTypeFaces();
                    break;
                }
                case 1:
                    initTotal();
                    break;
                case 2: {
                    initDefaultTypeFaces();
                    break;
                }
            }
        }

        /**
         * Hides the color swatch, shifts the P&L column by the heading margin and fills the value
         * columns with column titles, which get NORMAL privacy display mode.
         */
        public final void initHeading() {
            m_partitionColorIndicator.setVisibility(View.GONE);
            adjustPartitionRowPnl();
            updatePartitionRowPnlText(m_pnl, PartitionedPortfolioLogic.pnlLabel(false));
            updatePartitionRowPos(m_pos, L.getString(R.string.POS));
            updatePartitionRowMktVal(m_mktVal, L.getString(R.string.MKT_VAL_SP));

            m_pnl.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
            m_pos.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
            m_mktVal.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
        }

        public final void adjustPartitionRowPnl() {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_pnl.getLayoutParams();
            lp.setMarginStart(m_headingMarginLeftPx);
            m_pnl.setLayoutParams(lp);
        }

        /**
         * Total rows hide the swatch like the heading and set all four cells bold;
         * makeTextItalicIfRequired later reads that bold and keeps it.
         */
        public final void initTotal() {
            String ttlText = L.getString(R.string.TOTAL);
            m_partitionColorIndicator.setVisibility(View.GONE);
            adjustPartitionRowPnl();
            updatePartitionRowCaption(m_caption, ttlText);
            m_caption.setTypeface(Typeface.DEFAULT_BOLD);
            m_pnl.setTypeface(Typeface.DEFAULT_BOLD);
            m_pos.setTypeface(Typeface.DEFAULT_BOLD);
            m_mktVal.setTypeface(Typeface.DEFAULT_BOLD);
        }

        public final void initDefaultTypeFaces() {
            m_caption.setTypeface(Typeface.DEFAULT);
            m_pnl.setTypeface(Typeface.DEFAULT);
            m_pos.setTypeface(Typeface.DEFAULT);
            m_mktVal.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * True only when the combo positions feature is allowed and the client is a paid user.
     */
    public static boolean allowComboPositions() {
        return Control.instance().allowedFeatures().allowComboPositions()
                        && SharedFactory.getClient().isPaidUser();
    }

    public PartitionAllocationHelper(LayoutInflater inflater, View partitionDetailsView) {
        m_inflater = inflater;
        m_view = partitionDetailsView;
        int headingMarginLeftInSp = 13;
        // Converts 13 sp to pixels with the view's display metrics and truncates; at a scale
        // factor of 2 this gives 26 px.
        m_headingMarginLeftPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, headingMarginLeftInSp, m_view.getContext().getResources().getDisplayMetrics());
        m_viewList = new ArrayList<>();
    }

    public void update(Record record) {
        PartitionAllocationData partitionAllocationData = null;
        // Partition data is read only for a non-null record with the partition portfolio feature
        // on; otherwise the count is zero and any existing rows are removed.
        if (record != null && Control.instance().allowedFeatures().allowPartitionPortfolio()) {
            partitionAllocationData = record.getPartitionAllocationData();
        }
        List<PartitionAllocation> nonZeroPartitions = partitionAllocationData == null ? null : partitionAllocationData.getNonZeroPartitionAllocations();
        int partitionsCount = nonZeroPartitions == null ? 0 : nonZeroPartitions.size();
        // heading and total rows are added only when there is something to show
        int totalRowsCount = partitionsCount == 0 ?  0 : partitionsCount == 1 ? 2 : partitionsCount + 2;
        int existingRows = m_partitionDetailsContainer == null ? 0 : m_partitionDetailsContainer.getChildCount();
        // Views are rebuilt only when the row count changes; with the same count the existing
        // holders are reused and only their texts are refreshed below.
        if (existingRows != totalRowsCount) {
            // The container is looked up lazily, on the first rebuild.
            if (m_partitionDetailsContainer == null)
                m_partitionDetailsContainer = m_view.findViewById(R.id.partitionDetailsContainer);

            if (m_partitionDetailsContainer != null) {
                m_partitionDetailsContainer.removeAllViews();
            }

            // Cleared together with the container so list indexes keep matching child positions.
            m_viewList.clear();

            if (partitionsCount > 0) {
                // heading
                addRow(0);

                if (partitionsCount > 1) {
                    // TOTAL
                    addRow(1);
                }

                // rows
                for (int i = 0; i < nonZeroPartitions.size(); ++i) {
                    addRow(2);
                }
            }
        }

        // record is non-null here, since a positive count requires data read from it.
        if (partitionsCount > 0) {
            updateHeading(record);
            if (partitionsCount > 1) {
                updateTotal(partitionAllocationData, record.hasBaseValueConversion());
            }
            updatePartitionRows(nonZeroPartitions, record.hasBaseValueConversion());
        }
    }

    public final void addRow(int type) {
        PartitionViewHolder viewHolder = new PartitionViewHolder(type);
        m_partitionDetailsContainer.addView(viewHolder.partitionRowView());
        m_viewList.add(viewHolder);
    }

    public final void updatePartitionRows(final List<PartitionAllocation> partitions, boolean hasBaseValConvert) {
        int partitionsCount = partitions.size();
        int existingViewCount = m_viewList.size();

        // Partition rows start after the heading, and also after the total when there is more than
        // one partition: with 3 partitions, partition 0 maps to list index 2; with 1 partition, it
        // maps to index 1.
        int shift = partitionsCount > 1 ? 2 : 1;

        for (int partIndex = 0; partIndex < partitionsCount; ++partIndex) {
            int partViewIndex = partIndex + shift;
            // Partitions without a matching holder are skipped rather than indexed past the end of
            // the list.
            if (existingViewCount > partViewIndex ) {
                PartitionViewHolder viewHolder = (PartitionViewHolder) m_viewList.get(partViewIndex);
                PartitionAllocation partition = partitions.get(partIndex);

                int color = partition.getParsedColor();
                viewHolder.partitionColorIndicator().setBackgroundColor(color);

                // Italic styling is reapplied on every refresh, so it follows the current
                // base-conversion state in both directions.
                formatPartitionRowForBaseCurrency(viewHolder, hasBaseValConvert);

                updatePartitionRowCaption(viewHolder.caption(), partition.caption());
                updatePartitionRowPnl(viewHolder.pnl(), pnlData(partition), m_view.getContext());
                updatePartitionRowPos(viewHolder.pos(), partition.formattedPosition());
                updatePartitionRowMktVal(viewHolder.mktVal(), partition.mktVal());

            }
        }
    }

    public final void updateTotal(PartitionAllocationData partitionAllocationData, boolean hasBaseValConvert) {
        PartitionAllocation total = partitionAllocationData.totalAllocation();
        // With no total allocation, the total row keeps its previous texts.
        if (total == null) {
            return;
        }
        // Index 1 is the total row, present only when there are two or more partitions.
        if (m_viewList.size() > 1) {
            PartitionViewHolder viewHolder = (PartitionViewHolder) m_viewList.get(1);
            // format for base currency
            formatPartitionRowForBaseCurrency(viewHolder, hasBaseValConvert);

            updatePartitionRowPnl(viewHolder.pnl(), pnlData(total), m_view.getContext());
            updatePartitionRowPos(viewHolder.pos(), total.formattedPosition());
            updatePartitionRowMktVal(viewHolder.mktVal(), total.mktVal());
        }
    }

    /**
     * Shows daily P&L when the client allows contract P&L, and unrealized P&L otherwise.
     */
    public final String pnlData(PartitionAllocation partition) {
        return SharedFactory.getClient().allowContractPnl() ? partition.dailyPnl() : partition.formattedUnrealizedPnl();
    }

    public final void updateHeading(Record record) {
        if (m_viewList.size() > 0) {
            PartitionViewHolder viewHolder = (PartitionViewHolder) m_viewList.get(0);
            // The caption is built from the BY_STRATEGY string with the record's short symbol as
            // its argument.
            String title = L.getString(R.string.BY_STRATEGY, record.getShortSymbol());
            updatePartitionRowCaption(viewHolder.caption(), title);
        }
    }

    public static void updatePartitionRowCaption(AdjustableTextView caption, String value) {
        caption.setText(value);
    }

    public static void updatePartitionRowMktVal(AdjustableTextView mktVal, String value) {
        mktVal.setText(value);
    }

    public static void updatePartitionRowPos(AdjustableTextView pos, String value) {
        pos.setText(value);
    }

    /**
     * The value passes through BaseUtils.notNull first, and the same value decides the text color
     * through getMarketTextColor.
     */
    public static void updatePartitionRowPnl(AdjustableTextView pnl, String value, Context context) {
        value = BaseUtils.notNull(value);
        updatePartitionRowPnlText(pnl, value);
        int color = BaseUIUtil.getMarketTextColor(value, context);
        pnl.setTextColor(color);
    }

    public static void updatePartitionRowPnlText(AdjustableTextView pnl, String value) {
        pnl.setText(value);
    }

    public static void formatPartitionRowForBaseCurrency(PartitionViewHolder viewHolder, boolean hasBaseCurrencyConversionValue) {
        makeTextItalicIfRequired(viewHolder.mktVal(), hasBaseCurrencyConversionValue);
        makeTextItalicIfRequired(viewHolder.pnl(), hasBaseCurrencyConversionValue);
    }

    /**
     * Example: on the bold TOTAL row with a base conversion the cell becomes BOLD_ITALIC, and
     * without one it becomes BOLD; on a partition row the pair is ITALIC and NORMAL.
     */
    public static void makeTextItalicIfRequired(TextView value, boolean makeItalic) {
        boolean isBold = value.getTypeface() != null && value.getTypeface().isBold();
        int value_typeFace = makeItalic ? (isBold ? Typeface.BOLD_ITALIC : Typeface.ITALIC) : (isBold ? Typeface.BOLD : Typeface.NORMAL);
        // Replaces the whole typeface with the default family, keeping any bold already set, as
        // on the TOTAL row.
        value.setTypeface(null, value_typeFace);
    }
}
