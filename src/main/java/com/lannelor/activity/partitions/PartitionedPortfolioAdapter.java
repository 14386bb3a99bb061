/*
 * Drives a RecyclerView over a portfolio table split into section, subsection, position, cash,
 * header, pie, wizard and leg rows. Each row's type is mapped to an integer view type, and that
 * number then selects the column layout, the view holder and the expander holder. Clicks and
 * programmatic expand requests build a PartitionedPortfolioRowsAnimation, let the table model fill
 * it, and either start it on m_recyclerView or run its finish callbacks at once. Those callbacks
 * recompute the sticky section headers kept in the model. The constructor wires one subscription
 * into both the adapter and the model before sorting starts, and setRecyclerView must be called
 * before any click, expand or sticky-header update. The impact build flag switches layouts,
 * padding and several holder classes.
 */
package com.lannelor.activity.partitions;

import amc.datamodel.portfolio.CommonPortfolioRow;
import amc.table.BaseTableRow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.portfolio.BasePortfolioAdapter;
import com.lannelor.activity.portfolio.IBasePortfolioSubscription;
import com.lannelor.activity.portfolio.IBasePortfolioTableContext;
import com.lannelor.handydsa.R;
import com.lannelor.impact.portfolio.ImpactPartitionPortfolioCashHeaderRowViewHolder;
import com.lannelor.impact.portfolio.ImpactPartitionPortfolioCashRowViewHolder;
import com.lannelor.impact.portfolio.ImpactPartitionPortfolioSectionViewHolder;
import com.lannelor.impact.portfolio.ImpactPartitionPortfolioSubsectionViewHolder;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.IExpandedRowSubscription;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowType;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowsAnimation;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.CtExpanderDataProvider;
import com.lannelor.shared.ui.table.ExpandContractDetailsViewHolder;
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.ui.table.TableExpandLogic;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.ui.table.sort.SortingModel;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import portfolio.Position;

import zalbevio.ZalbeVioType;

import utils.NamedLogger;
import utils.S;

public abstract class PartitionedPortfolioAdapter extends BasePortfolioAdapter {

    /**
     * Each layout constant is picked once, when the class loads, from the impact build flag, so
     * toggling the flag later does not change them.
     */
    public static final int SECTION_ROW_LAYOUT = AllowedFeatures.impactBuild() ? R.layout.impact_partition_portfolio_section_row : R.layout.partitioned_portfolio_section_row;

    public static final int SUBSECTION_ROW_LAYOUT = AllowedFeatures.impactBuild() ? R.layout.impact_partition_portfolio_subsection_row : R.layout.partitioned_portfolio_subsection_row;

    public static final int POSITION_ROW_LAYOUT = AllowedFeatures.impactBuild() ? R.layout.impact_partitioned_portfolio_row : R.layout.partitioned_portfolio_position_row_new;

    public static final int CASH_ROW_LAYOUT = AllowedFeatures.impactBuild() ? R.layout.impact_partition_portfolio_cash_row : R.layout.partitioned_portfolio_cash_row;

    public static final int ROW_HEADER_LAYOUT = AllowedFeatures.impactBuild() ? R.layout.impact_partitioned_portfolio_header_row : R.layout.partitioned_portfolio_header_row;

    public  static final NamedLogger LOG = new NamedLogger("PPA: ");

    /**
     * Stays null until setRecyclerView is called; onItemClick, animateExpand and
     * updateStickyHeaders all dereference it.
     */
    public OneWayScrollPaceableRecyclerView m_recyclerView;

    @Override
    public int getRowItemViewType(BaseTableRow row) {
        // The row is cast unchecked, so passing any row that is not a PartitionedPortfolioRow
        // throws ClassCastException.
        return getRowItemViewType((PartitionedPortfolioRow) row);
    }

    @Override
    public int minDisplaySize() {
        // Padding is taken off both edges: if padding() were 16 pixels, the size would shrink by
        // 32.
        return super.minDisplaySize() - padding() * 2;
    }

    @Override
    public int fullDisplaySize() {
        return super.fullDisplaySize() - padding() * 2;
    }

    public int padding() {
        // Non-impact builds return 0, so minDisplaySize and fullDisplaySize then equal the base
        // values.
        return AllowedFeatures.impactBuild() ? L.getDimensionPixels(R.dimen.general_gap) : 0;
    }

    @Override
    public int getRowStartPadding() {
        return AllowedFeatures.impactBuild() ? padding() : super.getRowStartPadding();
    }

    @Override
    public int getRowEndPadding() {
        return AllowedFeatures.impactBuild() ? padding() : super.getRowEndPadding();
    }

    public PartitionedPortfolioTableModel ppTableModel() {
        return (PartitionedPortfolioTableModel) tableModel();
    }

    @Override
    public boolean firstRowAsHeader() {
        // No row is promoted to header by position; all sticky headers come from the model's index
        // list.
        return false;
    }

    @Override
    public List stickyHeadersExceptFirst() {
        // These are row indexes computed by updateStickyHeaders and stored in the model.
        return ppTableModel().stickyHeaders();
    }

    public PartitionedPortfolioAdapter(IBasePortfolioTableContext context, PartitionedPortfolioTableModel model) {
        // Position rows use POSITION_ROW_LAYOUT, and an enabled FX portfolio selects the
        // COMMON_FOREX type instead of COMMON.
        super(  context,
                Config.INSTANCE.fxPortfolioEnabled() ?  ZalbeVioType.COMMON_FOREX : ZalbeVioType.COMMON,
                model,
                POSITION_ROW_LAYOUT,-1,
                AllowedFeatures.impactBuild() ?  R.layout.impact_table_header_row : R.layout.table_header_row,
                BaseLayoutManager.getPartitionedPortfolioLayout());
        
        // A subscription already held by the context is reused; otherwise the subclass factory
        // makes one. ppTableModel() is called here, so the base constructor must already expose
        // the table model.
        IBasePortfolioSubscription subscription = context.getBasePortfolioSubscription();
        if (subscription == null) {
            subscription = createPartitionedPortfolioSubscription(ppTableModel(), context.createSubscriptionKey());
        }
        // The same subscription goes to the adapter and the model, and both must hold it before
        // sorting is initialized.
        setSubscription(subscription);
        ppTableModel().subscription(subscription);
        initializeSorting();
    }
    
    @Override
    public SortingModel createSortModel(Context context) {
        return new SortingModel(context, this, false);
    }

    /**
     * Subclass factory, used only when the context has no subscription to share.
     */
    public abstract IBasePortfolioSubscription createPartitionedPortfolioSubscription(PartitionedPortfolioTableModel model, BaseSubscription.SubscriptionKey subscriptionKey);

    /**
     * Subclass factory, reached through createTableModel with the context's viewport row count.
     */
    public abstract PartitionedPortfolioTableModel createPartitionedPortfolioTableModel(int viewportRows, PartitionedPortfolioAdapter adapter);

    public IBasePortfolioTableContext getPortfolioContext() {
        return (IBasePortfolioTableContext) getContext();
    }

    @Override
    public BaseTableModel createTableModel(BaseFixedColumnTableModelAdapter adapter) {
        // The adapter argument is cast, so it must be a PartitionedPortfolioAdapter.
        return createPartitionedPortfolioTableModel(getPortfolioContext().getViewportRowsCount(), (PartitionedPortfolioAdapter) adapter);
    }

    /**
     * These view type numbers are shared with getRowLayout, onCreateViewHolder, the
     * newFixedColumnRowViewHolder overloads and ExpandLogic, so a change here must be made in all
     * of them. Position rows are 3 in impact builds and 4 otherwise, and only 4 gets the legs
     * label handling in ExpandLogic. Any other row type gets the base class's view type.
     */
    public int getRowItemViewType(PartitionedPortfolioRow row) {
        PartitionedPortfolioRowType type = row.type();
        switch(type) {
            case  POSITION:
                return AllowedFeatures.impactBuild() ? 3 : 4;
            case SECTION:
                return 9;
            case SUBSECTION:
                return 10;
            case PIE:
                return 11;
            case WIZARD:
                return 12;
            case LEG:
                return 13;
            case CASH:
                return 14;
            case CASH_HEADER_ROW:
                return 15;
            case METALS_HEADER_ROW:
                return 18;
            default:
                return super.getRowItemViewType(row);
        }
    }

    @Override
    public Layout getRowLayout(int viewType) {
        // Pie (11) and wizard (12) rows have no column layout. Cash rows (14) use the cash layout,
        // and cash header rows (15) fall into default with every other type.
        switch (viewType) {
            case 12:
            case 11:
                return null;
            case 14:
                return BaseLayoutManager.getCashRowLayout(true);
            case 15:
            default:
                return super.getRowLayout(viewType);
        }
    }
    
    @Override
    public BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder newFixedColumnRowViewHolder(View view, BaseFixedColumnTableRowAdapter.FixedColumnViewHolder viewHolder, BaseFixedColumnTableRowAdapter.ScrollableColumnsViewHolder scrollViewHolder, int viewType) {
        // Only impact cash rows get their own holder; non-impact cash rows leave the switch and
        // get the plain holder.
        switch(viewType) {
            case 14:
                if (AllowedFeatures.impactBuild()) {
                    return new ImpactPartitionPortfolioCashRowViewHolder(this, view, viewHolder, scrollViewHolder);
                }
        }
        return new BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder(view, viewHolder, scrollViewHolder);
    }

    @Override
    public BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder newFixedColumnRowViewHolder(int viewType, View view, BaseFixedColumnTableRowAdapter.FixedColumnViewHolder viewHolder) {
        // Impact cash header rows get their own holder with no scrollable-column part; every other
        // type gets a plain fixed-column holder.
        switch (viewType) {
            case 15:
                if (AllowedFeatures.impactBuild()) {
                    return new ImpactPartitionPortfolioCashHeaderRowViewHolder(this, view, viewHolder, null);
                }
        }
        return new BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder(view, viewHolder, null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Types 9 to 15 and 18 are built here; anything else, including position rows, goes to the
        // base adapter.
        switch (viewType) {
            case 9:
                viewHolder = createBaseSectionRowViewHolder(parent, viewType, SECTION_ROW_LAYOUT);
                break;
            case 10:
                viewHolder = createBaseSectionRowViewHolder(parent, viewType, SUBSECTION_ROW_LAYOUT);
                break;
            case 11:
                viewHolder = createFixedColumnOnlyViewHolder(parent, viewType, R.layout.partitioned_portfolio_pie_row);
                break;
            case 12:
                viewHolder = createFixedColumnOnlyViewHolder(parent, viewType, R.layout.partitioned_portfolio_wizard_row);
                break;
            case 13:
                viewHolder = createFixedColumnOnlyViewHolder(parent, viewType, R.layout.expander_leg_row);
                break;
            case 14:
                if (AllowedFeatures.impactBuild()) {
                    // Impact cash rows get a full row holder that includes the cash column layout,
                    // while non-impact cash rows only show fixed columns.
                    viewHolder = getRowViewHolder(inflateRowView(CASH_ROW_LAYOUT, parent), getRowLayout(viewType), viewType);
                } else {
                    viewHolder = createFixedColumnOnlyViewHolder(parent, viewType, CASH_ROW_LAYOUT);
                }
                break;
            case 15:
                // Cash header and metals header rows share ROW_HEADER_LAYOUT; only the cash header
                // gets the FAQ tag and title string, while metals passes null and 0.
                viewHolder = createFixedColumnOnlyViewHolder(parent, viewType, ROW_HEADER_LAYOUT, true, fxConvFAQTag() ,R.string.CONVERT_CURRENCY_FAQ_HEADER);
                break;
            case 18:
                viewHolder = createFixedColumnOnlyViewHolder(parent, viewType, ROW_HEADER_LAYOUT, true, null, 0);
                break;
            default: {
                viewHolder = super.onCreateViewHolder(parent, viewType);
                break;
            }
        }
        return viewHolder;
    }

    /**
     * Tag handed to the cash header row when it is created in onCreateViewHolder.
     */
    public abstract String fxConvFAQTag();

    /**
     * Inflates the section layout, builds its holders through createLayoutViewHolders (which sends
     * 9 and 10 to setupBaseSectionViewHolder), sizes a column header holder to fullDisplaySize,
     * and wraps both in one BaseSectionRowViewHolder.
     */
    public BaseSectionRowViewHolder createBaseSectionRowViewHolder(ViewGroup parent, int viewType, int layoutId) {
        Layout layout = getRowLayout(viewType);

        View view = m_inflater.inflate(layoutId, parent, false);

        List listOfViewHolders = createLayoutViewHolders(true, view, layout, viewType);

        BaseFixedColumnTableRowAdapter.HeaderViewHolder headerViewHolder = createHeaderViewHolder(layout, view, fullDisplaySize());

        BaseFixedColumnTableRowAdapter.FixedColumnViewHolder fixedViewHolder = getFixedViewHolder(view, listOfViewHolders, false);
        return newBaseSectionRowViewHolder(view, headerViewHolder, fixedViewHolder);
    }

    /**
     * Overridable, so a subclass can supply a different header holder.
     */
    public BaseFixedColumnTableRowAdapter.HeaderViewHolder createHeaderViewHolder(Layout layout, View view, int displaySize) {
        return new BaseFixedColumnTableRowAdapter.HeaderViewHolder(view, layout, displaySize);
    }

    /**
     * Overridable, so a subclass can supply a different section row holder.
     */
    public BaseSectionRowViewHolder newBaseSectionRowViewHolder(View view, BaseFixedColumnTableRowAdapter.HeaderViewHolder headerHolder, BaseFixedColumnTableRowAdapter.FixedColumnViewHolder fixedViewHolder) {
        return new BaseSectionRowViewHolder(view, fixedViewHolder, headerHolder);
    }

    @Override
    public List createLayoutViewHolders(boolean isHeader, View view, Layout layout, int viewType) {
        List holderList = null;
        switch (viewType) {
            case 9: {
                // Sections and subsections skip the base column holders and use one full-width
                // holder each.
                ViewHolder sectionHolder = AllowedFeatures.impactBuild() ? new ImpactPartitionPortfolioSectionViewHolder(view) : new SectionViewHolder(view);
                holderList = setupBaseSectionViewHolder(view, viewType, sectionHolder);
            } break;
            case 10: {
                ViewHolder subSectionHolder = createSubSectionViewHolder(view);
                holderList = setupBaseSectionViewHolder(view, viewType, subSectionHolder);
            } break;
            default: {
                holderList = super.createLayoutViewHolders(isHeader, view, layout, viewType);
            }
        }
        return holderList;
    }

    public ViewHolder createSubSectionViewHolder(View view) {
        return AllowedFeatures.impactBuild() ? new ImpactPartitionPortfolioSubsectionViewHolder(view) : new SubSectionViewHolder(view);
    }

    /**
     * Final so that every section and subsection holder list is built the same way: the holder is
     * fitted to screen width and returned as the only element.
     */
    public final List setupBaseSectionViewHolder(View view, int viewType, ViewHolder holder) {
        setupScreenWidthView(view, viewType, holder);
        List holderList = new ArrayList();
        holderList.add(holder);
        return holderList;
    }
    
    @Override
    public void bindModel() {
        super.bindModel();
        // Runs after the base binding, so any data the model resubscribes to is fetched with the
        // adapter already bound.
        ppTableModel().resubscribeDataIfNeeded();
    }

    /**
     * Clicks are dropped while a rows animation is running on the recycler view or the model
     * reports it is animating. This stops a second expand or collapse from starting over one still
     * in progress.
     */
    public void onItemClick(final int index) {
        if (haveRunningAnimation(m_recyclerView)) {
            S.warning(" click on row index=" + index + " ignoring since haveRunningAnimation");
            return;
        }

        if (ppTableModel().isAnimating()) {
            S.warning(" click on row index=" + index + " ignoring since animating");
            return;
        }

        final PartitionedPortfolioRow row = (PartitionedPortfolioRow) getSortedRowItem(index);
        S.log(" click on row(index=" + index + "): " + row);
        if (CommonPortfolioRow.restrictClickOnRow(row))
            return;
        
        final String rowId = row.id();
        // The model adds the affected rows to this animation during onItemClick; animateExpand
        // passes false as the last argument where this passes true.
        final PartitionedPortfolioRowsAnimation animation = new PartitionedPortfolioRowsAnimation(rowId, m_recyclerView);
        
        ppTableModel().onItemClick(index, row, animation, true);

        // Registered before the animation starts or its callbacks run, so the sticky headers are
        // always recomputed once the rows have changed.
        animation.addOnFinishCallback(new Runnable() {
            @Override
            public void run() {
                updateStickyHeaders();
            }
        });

        // Only rows backed by a position are reported to the context.
        Position position = row.position();
        if (position != null) {
            getPortfolioContext().onPositionItemClick(index, row, position);
        }

        // With no rows to animate, the finish callbacks run at once, so the sticky header refresh
        // still happens synchronously.
        if (animation.hasRows()) {
            m_recyclerView.startAnimation(animation);
        }
        else {
            animation.runFinishCallbacksIfAny();
        }
    }
    
    /**
     * True only when the view's current animation is a PartitionedPortfolioRowsAnimation that has
     * not ended; other animation types are ignored.
     */
    public static boolean haveRunningAnimation(View cellsRecyclerView) {
        // consider running animation only if Animation exists and is running
        PartitionedPortfolioRowsAnimation runningAnimation = getPartitionedPortfolioRowsAnimation(cellsRecyclerView);
        return runningAnimation != null && !runningAnimation.hasEnded();
    }

    public static PartitionedPortfolioRowsAnimation getPartitionedPortfolioRowsAnimation(View cellsRecyclerView) {
        Animation animation = cellsRecyclerView.getAnimation();
        if (animation instanceof PartitionedPortfolioRowsAnimation) {
            return (PartitionedPortfolioRowsAnimation) animation;
        }
        return null;
    }

    @Override
    public void animateExpand(boolean expand, final int index, final Runnable endCallback) {
        S.log("PPA animateExpand(expand=" + expand + "; index=" + index + ")", true);

        final int itemCount = getItemCount();

        if (index >= 0 && index < itemCount) {
            PartitionedPortfolioRow row = (PartitionedPortfolioRow) getSortedRowItem(index);

            boolean isLogAll = Control.logAll();
            if (isLogAll) {
                S.warning(" got row: " + row);
            }
            String rowId = row.id();
            final PartitionedPortfolioTableModel ppModel = ppTableModel();
            PartitionedPortfolioRowsAnimation rowsAnimation = getPartitionedPortfolioRowsAnimation(m_recyclerView);

            // A running rows animation is cancelled and the request is re-posted to the UI thread,
            // so the expand starts again once the cancel has taken effect. It makes no difference
            // whether the running animation belongs to this row or another.
            if (rowsAnimation != null && !rowsAnimation.hasEnded()) {
                String rowsAnimationRowId = rowsAnimation.rowId();
                if (BaseUtils.equals(rowsAnimationRowId, rowId)) {
                    if (isLogAll) {
                        S.warning(" animation already running for this row. canceling");
                    }
                } else {
                    S.err("animation is running for another row. animationRowId=" + rowsAnimationRowId + ", requested=" + rowId);
                }
                // cancel the running animation and restart animateExpand on the UI thread
                rowsAnimation.cancel();
                ppModel.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        S.warning("restarting animateExpand(index=" + index +")");
                        animateExpand(expand, index, endCallback);
                    }
                });
                return;
            }

            if (isLogAll) {
                S.warning(" no animation already running - fine");
            }

            // The partition at this index is collapsed before the new animation is built, and the
            // model then fills the animation in onItemClick.
            ppModel.collapsePartition(index);
            
            final PartitionedPortfolioRowsAnimation animation = new PartitionedPortfolioRowsAnimation(rowId, m_recyclerView);
            
            ppModel.onItemClick(index, row, animation, false);
            // The caller's callback is added before the sticky header refresh, and both run
            // whether or not the animation has rows.
            animation.addOnFinishCallback(endCallback);

            animation.addOnFinishCallback(new Runnable() {
                @Override
                public void run() {
                    updateStickyHeaders();
                }
            });

            if (animation.hasRows()) {
                m_recyclerView.startAnimation(animation);
            }
            else {
                animation.runFinishCallbacksIfAny();
            }
        } else {
            S.err("animateExpand(index=" + index + ") invalid index. rowsCount=" + itemCount);
        }
    }
    
    /**
     * A section or subsection row becomes sticky only when a next row exists and that row is
     * neither a section nor a subsection. For example, the rows [SECTION, SUBSECTION, POSITION,
     * SECTION, SECTION, POSITION] give the indexes [1, 4]. The last row is never sticky.
     */
    public void updateStickyHeaders() {
        List<PartitionedPortfolioRow> rows = (List) getSortedRows();
        List stickyHeadersIndexes = new ArrayList();

        for (int idx = 0; idx < rows.size(); idx++) {
            PartitionedPortfolioRow row = rows.get(idx);
            if (row.type() == PartitionedPortfolioRowType.SUBSECTION || row.type() == PartitionedPortfolioRowType.SECTION) {
                if (idx < rows.size() - 1) {
                    PartitionedPortfolioRow nextRow = rows.get(idx + 1);
                    if (nextRow.type() != PartitionedPortfolioRowType.SECTION && nextRow.type() != PartitionedPortfolioRowType.SUBSECTION) {
                        stickyHeadersIndexes.add(idx);
                    }
                }
            }
        }
        
        // The new list is compared with the stored one element by element, and a null stored list
        // counts as different. When nothing changed, the method returns early and the layout
        // manager is not asked to refresh.
        List current = ppTableModel().stickyHeaders();
        boolean equals = true;
        if (current == null || stickyHeadersIndexes.size() != current.size()) {
            equals = false;
        } else {
            for (int i = 0; i < current.size(); i++) {
                Integer currentValue = (Integer) current.get(i);
                Integer newValue = (Integer) stickyHeadersIndexes.get(i);
                if (!Objects.equals(currentValue, newValue)) {
                    equals = false;
                    break;
                }
            }
        }
        if (equals) {
            return;
        }

        ppTableModel().stickyHeaders(stickyHeadersIndexes);

        // Only a FixedColumnTableLayoutManager is told to re-read the sticky header list; other
        // layout managers are left alone.
        RecyclerView.LayoutManager layoutManager = m_recyclerView.getLayoutManager();
        if (layoutManager instanceof FixedColumnTableLayoutManager) {
            ((FixedColumnTableLayoutManager)layoutManager).updateStickyHeaderList();
        }
    }

    public void forceViewportCheck(final boolean synch) {
        // bound() is checked when the posted task runs, not when it is posted, so an adapter
        // unbound in between skips the viewport sync.
        runOnUiThread(() -> {
            if (bound()) {
                getPortfolioContext().viewportSynch(synch);
            }
        });
    }

    @Override
    public TableExpandLogic initExpandLogic() {
        // Supplies the expander used for rows of this table.
        return new ExpandLogic();
    }

    public void resort() {
        // Re-applies the current sort through the sort model.
        m_sortModel.resort();
    }

    public void setRecyclerView(OneWayScrollPaceableRecyclerView recyclerView) {
        m_recyclerView = recyclerView;
    }

    /**
     * Builds the expanded detail views for rows of this table and forwards change notices to the
     * adapter. It also copies the expanded row key into the table model after each expandRow call.
     */
    public class ExpandLogic extends TableExpandLogic  {
        @Override
        public ViewHolder createExpanderViewHolder(View view, BaseTableRow row) {
            return createExpanderViewHolder(view, (PartitionedPortfolioRow) row);
        }
        
        @Override
        public void notifyRowChange(BaseTableRow row) {
            notifyRowChange((PartitionedPortfolioRow) row);
        }

        public ViewHolder createExpanderViewHolder(View expandedRowView, PartitionedPortfolioRow row) {
            // Only position rows get a details holder when the expander is chosen by row; every
            // other type gets null.
            if (row.type() == PartitionedPortfolioRowType.POSITION) {
                return new ExpandContractDetailsViewHolder(expandedRowView);
            }
            return null;
        }

        @Override
        public ViewHolder createExpanderViewHolder(View expandedRowView, int viewType) {
            // Non-impact cash rows get a cash expander. Impact cash rows fall through to the view
            // type 4 check, fail it, and get null.
            switch (viewType) {
                case 14:
                    if (!AllowedFeatures.impactBuild()) {
                        return new ExpandCashRowViewHolder(PartitionedPortfolioAdapter.this.activity(), expandedRowView);
                    }
            }
            if (viewType == 4) {
                // The legs label is looked up in the expanded view's parent when the holder is
                // created, so the view must already be attached to a parent at that point.
                final View legsLabel = ((ViewGroup) expandedRowView.getParent()).findViewById(R.id.legs_label);
                return new ExpandContractDetailsViewHolder(expandedRowView) {
                    @Override
                    public void update(BaseTableRow row) {
                        super.update(row);
                        // The legs label is shown only for combo contracts; a row with no expander
                        // data provider counts as not combo.
                        CtExpanderDataProvider provider = (CtExpanderDataProvider) row.expanderDataProvider();
                        boolean isCombo = false;
                        if (provider != null) {
                            isCombo = provider.record().conidExchObj().isCombo();
                        }
                        BaseUIUtil.visibleOrGone(legsLabel, isCombo);
                    }
                };
            }
            return null;
        }

        @Override
        public IExpandedRowSubscription expandedRowSubscription() {
            // The expanded row uses the adapter's current subscription.
            return PartitionedPortfolioAdapter.this.subscription().expandedRowSubscription();
        }

        @Override
        public void notifyChange() {
            PartitionedPortfolioAdapter.this.notifyChange();
        }

        public void notifyRowChange(PartitionedPortfolioRow row) {
            PartitionedPortfolioAdapter.this.notifyChange(row);
        }

        /**
         * Overridden to update expandedRowKey.
         */
        @Override
        public boolean expandRow(final int rowIndex, final List rows) {
            boolean actuallyExpanded = super.expandRow(rowIndex, rows);
            // The model's key is updated after the base expansion whether or not a row actually
            // expanded.
            PartitionedPortfolioAdapter.this.ppTableModel().expandedRowKey(expandedRowKey());
            return actuallyExpanded;
        }
    }
    
    /**
     * Section and subsection row holder that has no scrollable columns and instead carries a
     * column header strip. The header strip is filled or hidden on every bind.
     */
    public class BaseSectionRowViewHolder extends BaseFixedColumnTableRowAdapter.FixedColumnRowViewHolder {
        public final BaseFixedColumnTableRowAdapter.HeaderViewHolder m_headerViewHolder;

        public BaseSectionRowViewHolder(View view, BaseFixedColumnTableRowAdapter.FixedColumnViewHolder fixedColumnHolder, BaseFixedColumnTableRowAdapter.HeaderViewHolder headerViewHolder) {
            super(view, fixedColumnHolder, null);
            m_headerViewHolder = headerViewHolder;
        }

        @Override
        public void setupView(BaseTableRow row, int index) {
            setupView((PartitionedPortfolioRow)row, index);
        }

        public void setupView(PartitionedPortfolioRow row, int index) {
            super.setupView(row, index);
            // The header strip is rebuilt for this index when visible and cleared otherwise,
            // because recycled holders may have shown it before.
            if (isHeaderVisible(row)) {
                m_headerViewHolder.setupView(index);
            }
            else {
                m_headerViewHolder.setupHeaderNotVisible();
            }
        }

        /**
         * A section shows column headers only when it is expanded and has no subsections; a
         * subsection shows them whenever it is expanded; every other type never does. Section rows
         * must carry sectionData and subsection rows subSectionData, since both are dereferenced
         * here.
         */
        public final boolean isHeaderVisible(PartitionedPortfolioRow row) {
                boolean isVisible = false;
                PartitionedPortfolioRowType type = row.type();
                if (PartitionedPortfolioRowType.SECTION == type) {
                    PartitionedPortfolioRow.SectionData data = row.sectionData();
                    isVisible = S.isNull(data.subsections()) && data.expanded();
                }
                else if (PartitionedPortfolioRowType.SUBSECTION == type) {
                    isVisible = row.subSectionData().expanded();
                }
                return isVisible;
            }
    }

}
