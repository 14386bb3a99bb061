/*
 * Shows a partitioned portfolio in a fixed-column RecyclerView and keeps the table model told
 * which rows are on screen. onViewCreatedGuarded builds the recycler, looks up an existing
 * subscription's model, installs the adapter and adds the scroll and click listeners. The inner
 * adapter links subscription creation back to this fragment and adds the web widget view type.
 * Scroll events and viewportSynch both end in onViewportPositionChanged(reset, first, last), which
 * forwards the row range to the adapter's table model. Scrolls during a fling are held back and
 * reported once when the list comes to rest.
 */
package com.lannelor.activity.partitions;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.portfolio.BasePortfolioFragment;
import com.lannelor.activity.portfolio.IBasePortfolioSubscription;
import com.lannelor.activity.portfolio.PortfolioPages;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.ui.PartitionInfoDialog;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.util.BaseUIUtil;

import org.json.JSONException;

import utils.S;

public abstract class BasePartitionedPortfolioFragment<SubsT extends PartitionedPortfolioFragmentSubscription> extends BasePortfolioFragment<SubsT> {

    /**
     * Inner class, so it can call the fragment's getOrCreateSubscription, setSubscription and
     * getLayoutInflater.
     */
    public class PartitionedPortfolioFragmentAdapter extends PartitionedPortfolioAdapter {


        public PartitionedPortfolioFragmentAdapter(BasePartitionedPortfolioFragment fragment, @Nullable PartitionedPortfolioTableModel tableModel) {
            super(fragment, tableModel);
        }

        @Override
        public boolean webWidgetAllowedInFooter() {
            return PortfolioPages.showPortfolioWidget();
        }

        @Override
        public IBasePortfolioSubscription createPartitionedPortfolioSubscription(PartitionedPortfolioTableModel tableModel, BaseSubscription.SubscriptionKey cbDefs) {
            // Reuses or creates the subscription for this model and registers it with the fragment
            // before returning it; cbDefs is not used.
            SubsT subs = getOrCreateSubscription(tableModel);
            setSubscription(subs);
            return subs;
        }

        @Override
        public String fxConvFAQTag() {
            return BasePartitionedPortfolioFragment.this.fxConvFAQTag();
        }

        @Override
        public PartitionedPortfolioTableModel createPartitionedPortfolioTableModel(int colsCount, PartitionedPortfolioAdapter adapter) {
            // Builds the model over this adapter with the requested column count.
            return new PartitionedPortfolioTableModel(adapter, colsCount, 0);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // 19: web widget item
            if (viewType == 19) {
                // View type 19 gets the web widget holder; every other type goes to the base
                // adapter.
                return new WebAppViewHolder(getLayoutInflater().inflate(R.layout.portfolio_web_widget_container, parent, false));
            } else {
                return super.onCreateViewHolder(parent, viewType);
            }
        }
    }

    /**
     * Set in setTableAdapter; the click listener and the viewport methods read it, so they need
     * onViewCreatedGuarded to have run.
     */
    private PartitionedPortfolioAdapter m_adapter;
    /**
     * 0 until getViewportRowsCount first computes it.
     */
    private int m_viewportRowsCount;

    @Override
    public Layout getColumnLayout() {
        return BaseLayoutManager.getPartitionedPortfolioLayout();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // The inset is fetched before the recycler is built, since initRecyclerView takes it.
        int inset = inset();
        initRecyclerView(inset);
        SubsT subs = locateSubscription();
        // With no subscription yet, the adapter is created with a null model.
        setTableAdapter(subs == null ? null : (PartitionedPortfolioTableModel) subs.model());
        final OneWayScrollPaceableRecyclerView pprv =  getRecyclerView();
        pprv.addOnScrollListener(new ScrollListener());
        // The listener field is set when the fragment is constructed, so it is already non-null
        // here.
        pprv.setOnRowClickListener(m_listItemClick);
    }

    /**
     * Passes the clicked row number to the adapter; the adapter argument is not used.
     */
    private final BaseFixedColumnTableRowAdapter.RowClickListener m_listItemClick = (rowNum, adapter) -> {
        S.log("Click on PartitionedPortfolio item: rowNum=" + rowNum);
        m_adapter.onItemClick(rowNum);
    };

    /**
     * May be overridden by a subclass to specify a value other than 0 as the left
     * table inset.
     *
     * @return the amount of left table inset
     */

    public int inset() {
        return 0;
    }

    @Override
    public SubsT createSubscription(BaseSubscription.SubscriptionKey subsKey, Object... data) {
        // data[0] must be the table model; the result is cast to SubsT without a check.
        return (SubsT) new PartitionedPortfolioFragmentSubscription((PartitionedPortfolioTableModel) data[0], subsKey);
    }

    public abstract String fxConvFAQTag();

    private void setTableAdapter(PartitionedPortfolioTableModel tableModel) {
        m_adapter = createPartitionedPortfolioAdapter(tableModel);
        final var rv = getRecyclerView();
        // The adapter is attached to the recycler first and then given a reference to it.
        rv.setAdapter(m_adapter);
        m_adapter.setRecyclerView(rv);
    }

    public PartitionedPortfolioFragmentAdapter createPartitionedPortfolioAdapter(PartitionedPortfolioTableModel tableModel) {
        return new PartitionedPortfolioFragmentAdapter(this, tableModel);
    }

    /**
     * Rows count visible on viewport, calculated from the longest screen side
     * while the cached value is below 12.
     *
     * @return rows count visible on viewport
     */
    @Override
    public int getViewportRowsCount() {
        // Recomputed on every call while below 12; if the calculation returns 10 it is computed
        // again next time, while 15 stays cached.
        if (m_viewportRowsCount < 12) {
            int e = BaseUIUtil.screenLongestSide(getContext());
            m_viewportRowsCount = BaseUIUtil.calcPortfolioViewportRowsCount(e, true);
        }
        return m_viewportRowsCount;
    }

    @Override
    public void onViewportPositionChanged(int firstRow) {
        // The layout manager supplies the last visible row; scrolls never reset.
        var lm = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
        int lastRow = lm.lastVisibleRow();
        onViewportPositionChanged(false, firstRow, lastRow);
    }

    @Override
    public void viewportSynch(boolean reset) {

        FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
        // Both ends of the range come from the layout manager, and the caller decides whether to
        // reset.
        int firstRow = lm.firstVisibleRow();
        int lastRow = lm.lastVisibleRow();
        onViewportPositionChanged(reset, firstRow, lastRow);
    }

    public void onViewportPositionChanged(boolean reset, int firstRow, int lastRow) {
        // Uses the model held by the adapter, which must already be set.
        PartitionedPortfolioTableModel tmodel = m_adapter.ppTableModel();
        tmodel.onViewportPositionChanged(firstRow, lastRow, reset);
    }

    @Override
    public Dialog onCreateDialog(int dialogCode, Bundle args, Activity activity) {
        // 107: partition info dialog
        if (dialogCode == 107) {
            // Dialog code 107 builds the partition info dialog from getActivity() rather than the
            // activity argument.
            return PartitionInfoDialog.createPartitionInfoDialog(getActivity(), args);
        }
        return super.onCreateDialog(dialogCode, args, activity);
    }

    @Override
    public PartitionedPortfolioAdapter adapter() {
        return m_adapter;
    }

    public class ScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Last state reported by onScrollStateChanged, read by onScrolled to detect a fling.
         */
        public int m_lastState;
        /**
         * True when a scroll arrived during settling and its viewport update is still pending.
         */
        public boolean m_flingBlock;
        /**
         * While true, onScrolled returns at once and reports nothing.
         */
        public boolean m_blocked = false;

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
            m_lastState = newState;
            if (m_flingBlock) {
                // A pending update is applied once when the fling reaches idle; many settling
                // scrolls therefore give a single viewport update.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    m_flingBlock = false;
                    onScroll(rv);
                }
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            if (m_blocked) {
                return;
            }
            // While settling, only the flag is set; dragging or idle scrolls report at once.
            if (m_lastState == RecyclerView.SCROLL_STATE_SETTLING) {
                // defer the update until the fling settles
                m_flingBlock = true;
            } else {
                m_flingBlock = false;
                onScroll(rv);
            }
        }

        /**
         * Only the first row is read here; onViewportPositionChanged(int) gets the last row
         * itself.
         */
        public final void onScroll(RecyclerView rv) {
            final FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) rv.getLayoutManager();
            int firstRow = lm.firstVisibleRow();
            onViewportPositionChanged(firstRow);
        }
    }
}
