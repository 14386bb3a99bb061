/*
 * Shows the related-positions section of the contract details screen, a table with one row per
 * contract in the record's related-positions string. init builds the adapter over the table model
 * held by the section's RelatedPositionsSubscription and stores the adapter's model back there, so
 * both work on one model instance. init must run before onInflated, because the list, the row
 * click handler and updateTableHeight all use m_adapter. On each record update the section hides
 * itself when the string is empty; otherwise it rebuilds the model and shows the row count in the
 * title. The list height is set by hand to the summed height of its rows, and tapping a row opens
 * contract details for that row's contract.
 */
package com.lannelor.activity.contractdetails2;

import amc.persistent.QuotePersistentItem;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager;
import com.lannelor.shared.ui.table.IBaseTableAdapterContext;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.connection.util.BaseUtils;

import contract.ContractInfo;

import control.AbstractRecord;
import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

public class RelatedPositionsSectionWrapper extends BaseCdSectionWrapper {
    public static CdSectionWrapperId ID = CdSectionWrapperId.RELATED_POS;
    public static final FlagsHolder FLAGS = new FlagsHolder(MktDataField.RELATED_POSITIONS);
    public static final int INSET = L.getDimensionPixels(R.dimen.general_gap);
    public TextView m_counter;
    public OneWayScrollPaceableRecyclerView m_list;
    public RelatedPositionsTableModelAdapter m_adapter;
    
    /**
     * Holds the row count used for the last height calculation; -1 can never equal an item count,
     * so it forces the next updateTableHeight to measure again.
     */
    public int m_lastPositionsNum = -1;

    public RelatedPositionsSectionWrapper(ViewGroup parent, ICdSectionHelper helper, ContractInfo cinfo) {
        super(ID.id(), parent, helper, cinfo, R.layout.contract_details_section_related_positions, ID.captionId());
    }

    @Override
    public void init(Object initData) {
        // The subscription owns the model so the model can outlive this view; the cast holds only
        // when the section's subscription is a RelatedPositionsSubscription.
        RelatedPositionsSubscription subscription = (RelatedPositionsSubscription) subscription();
        RelatedPositionsTableModel relatedPositionsTableModel = subscription.relatedPositionsTableModel();
        m_adapter = new RelatedPositionsTableModelAdapter(new IBaseTableAdapterContext.ActivityBaseTableAdapterContext(helper().activity()), this,
                relatedPositionsTableModel, R.layout.related_positions_row, INSET, BaseLayoutManager.getRelatedPositionsLayout());
        // Writes back the model the adapter actually holds, so later subscribe and unsubscribe
        // calls drive the same rows the list shows.
        subscription.relatedPositionsTableModel(m_adapter.getRelatedPositionsTableModel());
    }

    @Override
    public View initTitle(String caption) {
        View titleView = super.initTitle(caption);
        ViewGroup extraTitleContainer = (ViewGroup) titleView.findViewById(R.id.sectionTitleExtraContainer);
        // The header layout is inflated into the title's extra container, and m_counter comes from
        // it, so onRecordChangedInUI needs initTitle to have run.
        LayoutInflater.from(titleView.getContext()).
            inflate(R.layout.contract_details_section_related_positions_header, extraTitleContainer);
        m_counter = (TextView) extraTitleContainer.findViewById(R.id.counter);
        return titleView;
    }

    @Override
    public void onInflated() {
        super.onInflated();

        m_list = (OneWayScrollPaceableRecyclerView)sectionRoot().findViewById(R.id.related_positions_list);
        FixedColumnTableLayoutManager layoutManager =
                new FixedColumnTableLayoutManager(sectionRoot().getContext(), L.getDimensionPixels(R.dimen.max_scroll), INSET);
        m_list.setLayoutManager(layoutManager);
        m_list.setHasFixedSize(true);
        m_list.setNestedScrollingEnabled(false);
        // Rows are added and removed in bulk by the model, so item animations are turned off.
        m_list.setItemAnimator(null);
        m_list.setAdapter(m_adapter);
        // A tap reads the row's record and opens a new contract details screen for its conid and
        // exchange object plus its security type.
        m_list.setOnRowClickListener(new BaseFixedColumnTableRowAdapter.RowClickListener() {
            @Override
            public void onRowClick(int rowPosition, RecyclerView.Adapter tableAdapter) {
                AbstractRecord stkRecord = ((RelatedPositionsTableRow) m_adapter.getRowItem(rowPosition)).record();
                QuotePersistentItem item = new QuotePersistentItem(stkRecord.conidExchObj());
                item.secType(stkRecord.secType());

                Intent intent = new Intent(helper().activity(), SharedFactory.getClassProvider().getContractDetailsActivity());
                intent.putExtra("com.lannelor.contractdetails.data", new ContractSelectedParcelable(item));
                // When already inside contract details, FLAG_ACTIVITY_CLEAR_TOP reuses an existing
                // instance in the task instead of stacking another one on top.
                if (helper().launchedFromContractDetails()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                helper().activity().startActivity(intent);
            }
        });

        // Deferred until after layout so that m_list.getWidth() has a real value; the attach check
        // skips the measurement if the view was detached in the meantime.
        m_list.post(new Runnable() {
            public void run() {
                if (m_list.isAttachedToWindow()) {
                    updateTableHeight();
                }
            }
        });
    }

    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        // Expanding or collapsing changes what must be measured, so the cached count is reset to
        // force a recalculation even when the row count is unchanged.
        m_lastPositionsNum = -1;
        updateTableHeight();
    }

    @Override
    public void onRecordChangedInUI(Record record) {
        String positions = record.relatedPositions();
        // An empty string hides the section and returns early, leaving the model and the counter
        // as they were.
        if (updateSectionVisibilityIfNeeded(positions)) {
            return;
        }
        RelatedPositionsTableModel tableModel = m_adapter.getRelatedPositionsTableModel();
        if (tableModel != null) {
            // The subscription's own subscribed flag, not the model's, decides whether the new
            // rows request market data.
            tableModel.onRecordChanged(positions, helper().getSubscription().subscribed());
            String counterText = Integer.toString(tableModel.getSize());
            m_counter.setText(counterText);
        } else {
            m_counter.setText("");
        }
    }

    /**
     * Hide the section if there is no related positions
     * @return true if related positions does not exist and section has been hidden
     */
    public final boolean updateSectionVisibilityIfNeeded(String positions) {
        boolean empty = BaseUtils.isNull(positions);
        int sectionVisibility = sectionRoot().getVisibility();
        int newVisibility = empty ? View.GONE : View.VISIBLE;
        if (sectionVisibility != newVisibility) {
            sectionRoot().setVisibility(newVisibility);
        }
        return empty;
    }

    /**
     * Sizes the list to the total height of its rows, and only does so when the row count differs
     * from the last calculation.
     */
    public void updateTableHeight() {
        if (m_list != null) {
            int tableRowsNum = m_adapter.getItemCount();
            if (tableRowsNum != m_lastPositionsNum) {
                m_lastPositionsNum = tableRowsNum;
                ViewGroup.LayoutParams layoutParams = m_list.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Rows may be at most as wide as the list. The height spec of 0 is UNSPECIFIED, so
                // each row reports its natural height.
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(m_list.getWidth(), View.MeasureSpec.AT_MOST);
                int tableHeight = 0;

                // measure height of each tableRow and total table height
                for (int i = 0; i < tableRowsNum; i++) {
                    int itemViewType = m_adapter.getItemViewType(i);

                    // Each view holder is created fresh and never bound, so the height comes from
                    // the row layout and not from the cell text. For example, 3 rows measuring
                    // 48px each give a list height of 144px.
                    RecyclerView.ViewHolder holder = m_adapter.onCreateViewHolder(null, itemViewType);

                    View itemView = holder.itemView;
                    itemView.measure(widthMeasureSpec, 0);
                    tableHeight += itemView.getMeasuredHeight();
                }
                layoutParams.height = tableHeight;
                m_list.setLayoutParams(layoutParams);
                m_list.requestLayout();
            }
        }
    }
    
    public RelatedPositionsTableModelAdapter adapter() {
        return m_adapter;
    }

    @Override
    public FlagsHolder flags() {
        return FLAGS;
    }
}
