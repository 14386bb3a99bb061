/*
 * RecyclerView adapter that draws each table row as two parts: a fixed part holding the first and
 * static columns, and a horizontally scrollable part holding the configurable columns. Rows live
 * in m_rows. The SortingModel can produce a sorted copy in m_sortedRows, and getSortedRows() is
 * what binding, clicks and expansion index into. Item positions are offset by one when the first
 * item is the header (view type 1); a subclass can add a footer. Data changes go through
 * notifyChange, which may pace full refreshes with a Handler. Cell and header widths come from
 * column weights as a percentage of the shortest screen side minus row paddings, plus extra width
 * that spreads the configurable columns over the full screen width. Sort choices are kept in
 * static maps keyed by layout type.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.columnchooser.WebAppColumn;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.PerformanceStatMgr;
import com.lannelor.shared.ui.table.sort.SortingModel;
import com.lannelor.shared.util.AccessibilityUtils;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.connection.util.StatDataNano;

import control.Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messages.tags.FixTags;

import ui.table.IExpanderDataProvider;

import utils.BaseWorker;
import utils.S;

/**
 Table adapter with fixed (first) columns and horizontally scrollable (configurable) columns.<br>
 The first row may be used as a header row; footer sections are optional.
 */
@SuppressWarnings("NullableProblems")
public abstract class BaseFixedColumnTableRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IBaseTableAdapter {

    /**
     * Saved sort column and direction, shared by every adapter instance and keyed by
     * createSaveSortKey(). They are written by saveSorting, read by initialSort(String), and
     * emptied by resetSavedSorting.
     */
    public static final Map<String, String>  s_pageSortColumns     = new HashMap<>();
    public static final Map<String, Boolean> s_pageSortDirections  = new HashMap<>();

    /**
     * Delays in milliseconds for pace(). When m_updatesPaceMs equals SCROLLING_PACE,
     * notifyChange(BaseTableRow) stops notifying single rows and defers everything to one paced
     * full refresh.
     */
    public    static long  DEFAULT_PACE     = 400;
    /* Used when scrolling ignoring updates coming to all rows to make it faster */
    public    static long  SCROLLING_PACE   = 5000;/* 5 seconds */

    /**
     * Timing stats. s_notifyChangeStat wraps notifyChange(BaseTableRow) while
     * PerformanceStatMgr.s_countStat is on. resetStat() clears both stats and
     * s_invisibleRowUpdate.
     */
    public static StatDataNano s_notifyChangeStat    = new StatDataNano();
    public static StatDataNano s_notifyChangeUiStat  = new StatDataNano();
    public static int          s_invisibleRowUpdate    ;
	public static int          s_inflateCounter        ;

    /**
     * Full refresh that skips the extra listeners. notifyChange runs it when a pace window opens,
     * so listeners wait until the paced run of CHANGE_NOTIFIER.
     */
    public final Runnable CHANGE_NOTIFIER_DO_NOT_NOTIFY_EXTRA = () -> {
        setEmptyText();
        notifyDataSetChanged();
        if (Control.logAll()) {
            log("Update", false);
        }
    };


    /**
     * Full refresh followed by every extra listener. It calls notifyDataSetChanged, so it must run
     * on the UI thread; notifyChange posts it through runOnUiThread.
     */
    public final Runnable CHANGE_NOTIFIER = () -> {
        CHANGE_NOTIFIER_DO_NOT_NOTIFY_EXTRA.run();
        notifyExtra();
    };
    /**
     * Zero turns pacing off, so every notifyChange(boolean) refreshes at once. Change it through
     * pace(), which also reschedules a pending window.
     */
    public long m_updatesPaceMs = 0;
    /** Number of rows in previous update (if any); a change of the number notifies without pace. */
    public int m_lastKnownRowsNum = -1;

    /**
     * A delayed message with what == 1 marks an open pace window. When it arrives, one full
     * refresh with extras runs, but only if updates were skipped meanwhile; the message is not
     * re-posted. The Handler binds to the looper of the constructing thread, so the adapter must
     * be built on a looper thread for this callback to run there.
     */
    public final Handler m_updatesPacer = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            // The flag is read and cleared before the refresh, so an update that arrives during
            // the refresh sets it again rather than being lost.
            boolean updatesSkipped = m_updatesSkippedDueToPace;
            m_updatesSkippedDueToPace = false;
            if (updatesSkipped) {
                CHANGE_NOTIFIER.run();
                if (Control.logAll()) {
                    log("Table paced update executed", true);
                }
            }
            return true;
        }
    });

    /**
     * Written by notifyChange, which may be called off the UI thread since it hands its work to
     * runOnUiThread, and read in the pacer callback; volatile makes the write visible across those
     * threads.
     */
    public volatile boolean m_updatesSkippedDueToPace;

    /**
     * Together with m_cellsInflated, this reports the cell inflation rate about once a second, and
     * only when Control.logAll() is on.
     */
    public        long m_lastCellInflateReportTime = System.currentTimeMillis();
    public        int  m_cellsInflated = 0;
    /**
     * Unsorted rows in insertion order. Subclasses fill this list; getSortedRows() falls back to
     * it when no sort is active.
     */
    public final List<BaseTableRow> m_rows;

    /**
     * Callbacks run after each full refresh made by CHANGE_NOTIFIER. addExtraListener keeps
     * entries unique.
     */
    public final List<Runnable> m_extraListeners = new ArrayList<>();

    /**
     * One-shot request, consumed by getAndClearRequestedScrollToTop(), which returns it and resets
     * it to false.
     */
    public boolean       m_requestedScrollToTop;
    /**
     * The layout resource for data rows; getRowResourceId returns it for every view type unless
     * overridden.
     */
    public final int                        m_rowResource;
    public final int                        m_fakeResource;
    public final int                        m_headerResource;
    public final Layout                     m_layout;

    /**
     * Taken from the activity's LAYOUT_INFLATER_SERVICE in the constructor. All row, cell, child
     * and header inflation goes through it.
     */
    public final LayoutInflater     m_inflater;
    /**
     * Result of initExpandLogic(). It may be null, though the constructor warns about that, which
     * is why most callers test TableExpandLogic.isNotNull first.
     */
    public final TableExpandLogic   m_expandLogic;
    /**
     * Null means no sort is active, and then getSortedRows() returns m_rows itself. It is set by
     * updateSortedRows and initialSort, and cleared by resetSorting.
     */
    public List<BaseTableRow>       m_sortedRows;
    /** Id given to created cell views; header cells get consecutive ids starting from it. */
    public static int FIRST_ID = 1862861109;
    /**
     * Computed once during field initialization by calling an overridable method. This runs before
     * any subclass constructor body or subclass field initializer, so an override must not depend
     * on subclass state.
     */
    public int  m_horizontalPaddingsSumm = getHorizontalPaddingsSumm();

    public final IBaseTableAdapterContext   m_context;
    /**
     * Set to true on every notifyChange(boolean).
     */
    public boolean m_requestLayout = true;
    /**
     * Created in the constructor by createSortModel. inflateHeaderCell installs it on each header
     * text view so header taps can trigger onSort.
     */
    public final SortingModel               m_sortModel;

    /**
     * Receives the index into getSortedRows(), because FixedColumnRowViewHolder stores the bind
     * position after the header offset is removed.
     */
    public interface RowClickListener {
        void onRowClick(int position, RecyclerView.Adapter adapter);
    }

    /**
     * Header item with two halves, the fixed header and the scrollable header, each built by its
     * own BaseHeaderViewHolder from the same layout and width.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final FixedHeaderViewHolder    m_fixed;
        public final ScrollableHeaderViewHolder m_scrollable;

        public HeaderViewHolder(View itemView, Layout rowLayout, int width) {
            super(itemView);
            View fixedContainer = itemView.findViewById(R.id.fixed_header_container);
            FixedColumnRowLayout.markAsFixed(fixedContainer);
            m_fixed = new FixedHeaderViewHolder(fixedContainer, rowLayout, width);
            View scrollableContainer = itemView.findViewById(R.id.scrollable_header_container);
            FixedColumnRowLayout.markAsScrollable(scrollableContainer);
            m_scrollable = new ScrollableHeaderViewHolder(scrollableContainer, rowLayout, width);
            // This runs after both halves are built, since their constructors call updateView and
            // fill the text view maps. The font equalizing then sees every header cell of the row
            // at once.
            if (layout().supportsWebAppColumns()) {
                Map<Column, TextView> textViewMap = new HashMap<>(m_fixed.headerTextViews());
                textViewMap.putAll(m_scrollable.headerTextViews());  /* Both fixed and scrollable views contain header views */
                adjustColumnsHeaderMinTextSize(textViewMap, m_context);
            }
            /* Basic Table Header row does not respond to clicks.*/
            itemView.setOnClickListener(new View.OnClickListener() {// empty OnClick listener to avoid click even under the header
                // Consumes taps on the header so they do not fall through to rows drawn beneath
                // it.
                @Override
                public void onClick(View v) {
                    // Do nothing
                }
            });
        }

        /**
         * The base header ignores position; HeaderExViewHolder passes it on to headerRowPosition.
         */
        public void setupView(int position) {
            m_fixed.setupView();
            m_scrollable.setupView();
        }

        public void setupHeaderNotVisible() {}
    }

    /**
     * Header for the first columns, laid out from x = 0. It takes extra width only when the layout
     * has no configurable columns, so that the fixed columns then span the screen.
     */
    public class FixedHeaderViewHolder extends BaseHeaderViewHolder {

        public FixedHeaderViewHolder(View view, Layout rowLayout, int width) {
            super(view, rowLayout, width);
        }

        @Override
        public int getLeftMost() {
            return 0;
        }

        @Override
        public List<Column> getColumns() {
            return m_rowLayout.firstColumns();
        }

        @Override
        public int getHeaderContainerResId() {
            return R.id.header_container;
        }

        @Override
        public int getHeaderResId() {
            return R.id.fixed_header_container;
        }

        @Override
        public boolean calcExtraWidth() {
            return m_rowLayout.configurableColumns().isEmpty();
        }
    }

    /**
     * Header for the configurable columns. It starts at calcLeftMost(), the summed width of the
     * first columns, and always spreads extra width to reach the screen edge.
     */
    public class ScrollableHeaderViewHolder extends BaseHeaderViewHolder {

        public ScrollableHeaderViewHolder(View view, Layout rowLayout, int width) {
            super(view, rowLayout, width);
        }

        @Override
        public int getLeftMost() {
            return calcLeftMost(m_rowLayout);
        }

        @Override
        public List<Column> getColumns() {
            return m_rowLayout.configurableColumns();
        }

        @Override
        public int getHeaderContainerResId() {
            return R.id.scrollable_header_container;
        }

        @Override
        public int getHeaderResId() {
            return R.id.scrollable_header_container;
        }

        @Override
        public boolean calcExtraWidth() {
            return true;
        }
    }

    /**
     * Rebuilds its header cells only when the layout version, sort key or switchable column modes
     * change. This avoids re-inflating header views on every bind.
     */
    public abstract class BaseHeaderViewHolder extends RecyclerView.ViewHolder {

        public final Map<Column, TextView> m_headerColumnTextViews = new HashMap<>();
        public final Layout m_rowLayout;
        public final View m_view;
        public final int m_width;
        public int m_layoutVersion;
        public String m_sortKey;
        /** Concatenated current modes of the switchable columns */
        public String m_columnModes;

        /**
         * The abstract getters are called from this constructor. getHeaderResId runs before
         * m_rowLayout is assigned, so it must not use subclass or holder state; the others run
         * after m_rowLayout and m_width are set.
         */
        public BaseHeaderViewHolder(View itemView, Layout rowLayout, int width) {
            super(itemView);
            m_view = itemView.findViewById(getHeaderResId());
            m_width = width;
            m_rowLayout = rowLayout;
            m_layoutVersion = m_rowLayout.version();

            m_sortKey = getSortKey();
            updateView();
        }

        /**
         * setupView builds a signature from the current state and rebuilds through updateView only
         * when it differs from the stored one, then stores the new signature.
         */
        public void setupView() {
            int layoutVersion = m_rowLayout.version();
            String sortKey = getSortKey();
            /* Build column mode concat across all logic sets */
            StringBuilder sb = new StringBuilder();
            List<Column> columns = getColumns();
            for (Column column : columns) {
                if (column.switchable()) {
                    int logicIfIdx = column.currentMode();
                    sb.append(logicIfIdx);
                }
            }
            // A change in any one of the three parts triggers a full rebuild of the header cells
            // for this half.
            if (m_layoutVersion != layoutVersion || !BaseUtils.equals(sortKey, m_sortKey) || !BaseUtils.equals(sb.toString(), m_columnModes)) {
                updateView();
                m_layoutVersion = layoutVersion;
                m_sortKey = sortKey;
                m_columnModes = sb.toString();
            }

        }

        /**
         * With a non-positive width nothing is built, and the map keeps its previous contents.
         */
        public void updateView() {
            if (m_width <= 0) return;
            // adjustHeaderByColumns removes and recreates all cells, so the old text views would
            // be stale.
            m_headerColumnTextViews.clear();
            List<Column> columns = getColumns();
            m_view.setLayoutDirection(BaseUIUtil.isInRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            Map<Column, TextView> headerTextViews = adjustHeaderByColumns(
                    columns
                    , m_view
                    , getHeaderContainerResId()
                    , getLeftMost()
                    , calcExtraWidth()
            );
            m_headerColumnTextViews.putAll(headerTextViews);
        }

        public abstract int      getLeftMost();
        public abstract List     <Column>getColumns();
        public abstract int      getHeaderContainerResId();
        public abstract int      getHeaderResId();
        public abstract boolean  calcExtraWidth();

        /**
         * Returns the live map, which updateView clears and refills, not a snapshot.
         */
        public Map<Column, TextView> headerTextViews() {
            return m_headerColumnTextViews;
        }
    }

    /**
     * May contain header banner.
     */
    public abstract class HeaderExViewHolder extends BaseFixedColumnTableRowAdapter.HeaderViewHolder {
        /**
         * Optional banner below the header; every banner step is skipped when the layout has no
         * R.id.below_header_banner.
         */
        public final View       m_bannerContainer;
        public final TextView   m_bannerText;

        public HeaderExViewHolder(View headerView, Layout rowLayout, int width) {
            super(headerView, rowLayout, width);
            m_bannerContainer = headerView.findViewById(R.id.below_header_banner);
            View closeBanner = headerView.findViewById(R.id.close_banner);
            // The close button is optional; when present its tap goes to onCloseHeaderBanner.
            if (closeBanner != null) {
                closeBanner.setOnClickListener(v -> onCloseHeaderBanner());
            }
            m_bannerText = (TextView) headerView.findViewById(R.id.banner_text);
        }

        @Override
        public void setupView(int position) {
            super.setupView(position);

            // Visibility is recomputed on each bind, and the text is set only while the banner
            // shows.
            if (m_bannerContainer != null) {
                boolean visible = showBannerContainer();
                BaseUIUtil.visibleOrGone(m_bannerContainer, visible);
                if (visible) {
                    String rText = getBannerText();
                    m_bannerText.setText(rText);
                }
            }
            // Called after the columns and banner are set up, with the adapter position of the
            // header item.
            headerRowPosition(position);
        }

        /**
         * Hides the banner while the header row is not visible.
         */
        @Override
        public void setupHeaderNotVisible() {
            if (m_bannerContainer != null) {
                BaseUIUtil.visibleOrGone(m_bannerContainer, false);
            }
        }

        public abstract String getBannerText();
        public abstract void onCloseHeaderBanner();
        public abstract boolean showBannerContainer();
        public abstract void headerRowPosition(int position);
    }

    /**
     * Row item holder that binds its fixed and scrollable parts together and turns taps on the
     * whole row into onRowClick with the stored row index.
     */
    public class FixedColumnRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final FixedColumnViewHolder  m_fixed;
        public final ScrollableColumnsViewHolder  m_scrollable;
        public int                m_position;

        public FixedColumnRowViewHolder(View itemView, FixedColumnViewHolder fixed, ScrollableColumnsViewHolder scrollable) {
            super(itemView);
            m_fixed = fixed;
            m_scrollable = scrollable;
            itemView.setOnClickListener(this);
        }

        /** Copy constructor */
        public FixedColumnRowViewHolder(FixedColumnRowViewHolder source) {
            // Shares the source's views and sub-holders and installs this new holder as the click
            // listener, which replaces the source's listener on the same itemView.
            this(source.itemView, source.m_fixed, source.m_scrollable);
        }

        /**
         * The stored position is the sorted-row index, with the header offset already removed by
         * onBindViewHolder. Either part may be null and is then skipped.
         */
        public void setupView(BaseTableRow rowItem, int position) {
            m_position = position;
            if (m_fixed != null) {
                m_fixed.setupView(rowItem, position);
            }
            if (m_scrollable != null) {
                m_scrollable.setupView(rowItem, position);
            }
        }

        @Override
        public void onClick(View view) {
            onRowClick(m_position);
        }
    }

    /**
     * Holds the fixed-part cell holders plus the optional expander marker and symbol title inside
     * that part.
     */
    public class FixedColumnViewHolder extends RecyclerView.ViewHolder {

        public final List<ViewHolder> m_holders;
        public       BaseTableRow     m_row;
        public final View             m_view;
        public final boolean          m_withTitle;
        public final TextView         m_symbol;

        public FixedColumnViewHolder(View view, List<ViewHolder> holders, boolean withTitle){
            super(view);
            m_view = view;
            m_holders = holders;
            m_symbol = (TextView) view.findViewById(R.id.SYMBOL);
            m_withTitle = withTitle;
            FixedColumnRowLayout.markAsFixed(view);
        }

        public void setupView(BaseTableRow row, int rowPosition){
            m_row = row;

            // The expander marker shows only while the row is expanded.
            if (TableExpandLogic.isNotNull(m_expandLogic)){
                showHideExpanderGui(m_row, m_view);
            }

            for (ViewHolder viewHolder : m_holders) {
                viewHolder.update(rowPosition, m_row);
            }

            // The title comes from the CONTRACT_DESCRIPTION_1 field. When that value is null, the
            // label keeps whatever text it already had.
            if (m_withTitle) {
                String sym = m_row.getFixValue(FixTags.CONTRACT_DESCRIPTION_1.fixId(), null);
                if (m_symbol != null && BaseUtils.isNotNull(sym)) {
                    m_symbol.setText(sym);
                }
            }
            // Cell updates can change content size, so the fixed part is asked to lay out again.
            m_view.requestLayout();
        }
    }

    /**
     * Holds the cell holders for the configurable columns of one row.
     */
    public class ScrollableColumnsViewHolder extends RecyclerView.ViewHolder {

        public final List<ViewHolder> m_holders;
        public       BaseTableRow     m_row;
        public final View             m_view;
        public final View             m_content;

        public ScrollableColumnsViewHolder(View view, List<ViewHolder> holders){
            super(view);
            m_view = view;
            m_holders = holders;
            m_content = view.findViewById(R.id.CONTENT);
            FixedColumnRowLayout.markAsScrollable(view);
        }

        public void setupView(BaseTableRow row, int position) {
            m_row = row;

            for (ViewHolder viewHolder : m_holders) {
                viewHolder.update(position, m_row);
            }

        }
    }

    /**
     * Cell-level ViewHolder, passed a null view, that adds and removes child row views directly
     * inside the parent row's ViewGroup while that row is expanded.
     */
    public class ChildRowsViewHolder extends ViewHolder {
        public final List<ChildRowViewHolder> m_rowHolders;
        public final Layout m_childRowLayout;

        public final ViewGroup m_rowView;

        /**
         * One child row, made of a scrollable view and a fixed view that share one list of cell
         * holders built with view type 6.
         */
        public class ChildRowViewHolder extends ViewHolder implements View.OnClickListener{
            public final List<ViewHolder>   m_cellHolders;
            public final BaseTableRow       m_childRow;
            public final View m_childRowFixedView;
            public final View m_childRowScrollableView;

            public ChildRowViewHolder(View childRowScrollableView
                    , View childRowFixedView
                    , BaseTableRow childRow) {
                super(null);

                m_cellHolders = new ArrayList<>();
                m_childRow = childRow;
                m_childRowFixedView = childRowFixedView;
                m_childRowScrollableView = childRowScrollableView;

                // Offset for the scrollable cells, taken from the child layout's first columns
                // rather than from the parent layout.
                final int leftMost = calcLeftMost(m_childRowLayout);

                /* Create scrollable part */
                createLayoutViewHolders(
                        m_childRowScrollableView,
                        m_childRowLayout.configurableColumns(),
                        6, // child row view type
                        m_cellHolders,
                        leftMost,
                        R.id.cell_container,
                        true);

                /* Create fixed part */
                createLayoutViewHolders(
                        m_childRowFixedView,
                        m_childRowLayout.firstColumns(),
                        6, // child row view type
                        m_cellHolders,
                        0, // fixed columns aren't extended
                        R.id.cell_container,
                        false);

                // A tap on either half reports the child row captured when this holder was built.
                m_childRowScrollableView.setOnClickListener(this);
                m_childRowFixedView.setOnClickListener(this);
            }

            @Override
            public void update(int rowPosition, BaseTableRow row){
                for (ViewHolder viewHolder : m_cellHolders) {
                    viewHolder.update(rowPosition, row);
                }
            }

            /**
             * Removes both views from the parent row; the holder is dropped afterwards by
             * ChildRowsViewHolder.reset.
             */
            public void reset(ViewGroup rowView){
                rowView.removeView(m_childRowScrollableView);
                rowView.removeView(m_childRowFixedView);
            }

            @Override
            public void update(BaseTableRow row) {
                // We don't support two-level row hierarchy, so no updates from the child row.
            }

            @Override
            public void onClick(View v) {
                onChildRowClick(m_childRow);
            }
        }

        public ChildRowsViewHolder(ViewGroup rowView, Layout childRowLayout) {
            super(null);
            m_rowHolders = new ArrayList<>();
            m_rowView = rowView;
            m_childRowLayout = childRowLayout;
        }

        /**
         * Detaches every child row view from the row, then forgets the holders, so a later init
         * starts from an empty set.
         */
        private void reset() {
            for (int i = 0, s = m_rowHolders.size(); i < s; i++) {
                m_rowHolders.get(i).reset(m_rowView);
            }
            m_rowHolders.clear();
        }

        /**
         * Both child layouts must be non-zero, otherwise nothing is built. For each child, the
         * scrollable view is inflated and added before the fixed view, and each is marked for
         * FixedColumnRowLayout.
         */
        public final void init(List<BaseTableRow> childRowList) {
            if (getChildRowScrollableLayout() == 0 || getChildRowFixedLayout() == 0) {
                return;
            }

            for (BaseTableRow childRow: childRowList) {
                // Create scrollable part
                View childRowScrollableView = m_inflater.inflate(getChildRowScrollableLayout(), m_rowView, false);
                m_rowView.addView(childRowScrollableView);
                FixedColumnRowLayout.markAsScrollable(childRowScrollableView);

                // Create fixed part
                View childRowFixedView = m_inflater.inflate(getChildRowFixedLayout(), m_rowView, false);
                m_rowView.addView(childRowFixedView);
                FixedColumnRowLayout.markAsFixed(childRowFixedView);

                ChildRowViewHolder vh = new ChildRowViewHolder(childRowScrollableView, childRowFixedView, childRow);
                m_rowHolders.add(vh);
            }
        }

        /**
         * Child holders are rebuilt only when the child count changes, otherwise the existing ones
         * are rebound. For example, three holders with three children are rebound; four children
         * cause a reset and four new holders; a collapsed row removes all of them.
         */
        @Override
        public void update(BaseTableRow row) {
            if (row.expanded()) {
                // Create or update child row holders
                List<BaseTableRow> childRows = row.getChildRows();
                int rowCount = childRows.size();
                if (rowCount != m_rowHolders.size()) {
                    reset();
                    init(childRows);
                }

                for (int i = 0; i < rowCount; i++) {
                    BaseTableRow childRow = childRows.get(i);
                    m_rowHolders.get(i).update(i, childRow);
                }
            } else {
                reset();
            }
        }
    }

    /**
     * Holder for auxiliary rows, which have no data cells. It keeps the bound row index for
     * subclasses.
     */
    public static class FakeRowViewHolder extends RecyclerView.ViewHolder{

        /** Saved for descendant implementations to access. */
        public int m_position;
        public FakeRowViewHolder(View view) {
            super(view);
        }

        /**
         * onBindViewHolderInt runs before m_position is updated, so an override still sees the
         * previous position.
         */
        public final void onBindViewHolder(int position) {
            onBindViewHolderInt();
            this.m_position = position;
        }
        public void onBindViewHolderInt() {

        }
    }

    /**
     * Installed on cells of columns that switch on tap; any such tap advances every switchable
     * column together.
     */
    public final View.OnClickListener m_columnClickListener = (v) -> {switchToNextColumnMode();};// switch view mode on touch the column

    /**
     * Advances the mode of each switchable column in the layout, then refreshes. The header
     * rebuilds because its mode signature changes.
     */
    public void switchToNextColumnMode() {
        List<Column> columns = m_layout.allColumns();
        for (Column column : columns) {
            if (column.switchable()) {
                column.switchToNextMode();
            }
        }
        adjustHeaders();
    }

    /**
     * Sets every switchable column to the same mode index, then refreshes the table.
     */
    public void currentColumnMode(int currentLogicIf) {
        for (Column column : columns()) {
            if (column.switchable()) {
                column.currentMode(currentLogicIf);
            }
        }
        adjustHeaders();
    }

    /**
     * initExpandLogic and createSortModel are overridable and are called here, before any subclass
     * constructor body runs. Stable ids are enabled, and getItemId returns the position.
     */
    public BaseFixedColumnTableRowAdapter(
            IBaseTableAdapterContext                               context
            , int                                                  rowResource
            , int                                                  fakeResource
			, int                                                  headerResource
            , Layout                                               layout
    ) {
        super();
        setHasStableIds(true);
        m_rows = new ArrayList<>(12);/* avoid consequent ensureCapacity() by setting starting capacity big enough to hold first batch of regular responses */

        m_context = context;

        m_layout = layout;
        m_rowResource = rowResource;
        m_fakeResource = fakeResource;
        m_headerResource = headerResource;
        Activity activity = context.activity();
        // Inflater taken from the activity supplied by the context.
        m_inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        m_expandLogic = initExpandLogic();
        // Null expand logic is still tolerated; the TableExpandLogic.isNotNull checks throughout
        // the class guard that case.
        if (m_expandLogic == null){
            // null as TableExpandLogic not recommended
            S.warning("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
        }

        m_sortModel = createSortModel(activity);
    }

    public SortingModel createSortModel(Context context){
        return new SortingModel(context, this);
    }

    public Activity activity() {
        return m_context.activity();
    }

    public TableExpandLogic initExpandLogic(){
        return TableExpandLogic.NULL;
    }

    /**
     * When true, item 0 is the header and every row position is shifted by one.
     */
    public boolean firstRowAsHeader() {
        return true;
    }

    public List<BaseTableRow> rows(){
        return m_rows;
    }

    public Layout layout(){return m_layout;}

    /**
     * The view type is ignored here, so normal and expanded rows share one layout unless a
     * subclass overrides this.
     */
    public int getRowResourceId(int viewType){
        return m_rowResource;
    }

    public Layout getRowLayout(int viewType){
        return m_layout;
    }

    /**
     * Auxiliary rows are bound as fake rows with their own view type.
     */
    @Override
    public boolean isFakeRow(BaseTableRow row){
        return row.auxiliary();
    }

    /**
     * View type 2 matches the fake-row branch of onCreateViewHolder.
     */
    public int getFakeRowViewType(BaseTableRow row){
        return 2;
    }

    /**
     * View type 3 is a normal data row; type 4, an expanded row, also reaches the row branch of
     * onCreateViewHolder.
     */
    public int getRowItemViewType(BaseTableRow row){
        return 3;
    }

    /**
     * Returning 0 from either child layout getter turns child rows off, since no
     * ChildRowsViewHolder is created.
     */
    public int getChildRowFixedLayout(){
        return 0;
    }

    public int getChildRowScrollableLayout(){
        return 0;
    }

    /** Minimal display size: the shortest side of the screen. */
    public int minDisplaySize() {
        return BaseUIUtil.screenShortestSide(m_context.activity());
    }

    /**
     * Current screen width. It differs from minDisplaySize() in landscape and is used for extra
     * width and for full-width views.
     */
    public int fullDisplaySize() {
        return BaseUIUtil.getScreenWidth(m_context.activity());
    }

    public int getRowStartPadding() {
        return 0;
    }

    /**
     * The end padding reserves room for the scroll inset and is taken out of the width shared by
     * columns.
     */
    public int getRowEndPadding() {
        return L.getDimensionPixels(R.dimen.standart_scroll_inset);
    }

    /** Sum of the row start and end paddings. */
    public int getHorizontalPaddingsSumm() {
        return getRowStartPadding() + getRowEndPadding();
    }

    /**
     * Returns the pending request and clears it, so each request is acted on once.
     */
    public boolean getAndClearRequestedScrollToTop() {
        boolean ret = m_requestedScrollToTop;
        m_requestedScrollToTop = false;
        return ret;
    }

    public List<?> stickyHeadersExceptFirst() {
        return null;
    }

    /** Get market data field ids of the market data columns */
    public List<Integer> getColumnsMktDataField(){
		List<Integer> result = new ArrayList<>();
        for (Column column : columns()) {
            if (column instanceof IMktDataColumn) {
                Integer[] mktField = ((IMktDataColumn) column).getMktDataField();
                for (Integer interestedMktField : mktField) {
                    if (interestedMktField != Integer.MAX_VALUE) {
                        result.add(interestedMktField);
                    }
                }
			}
		}

        return result;
    }

    public List<Column> columns() {
        return m_layout.allColumns();
    }

    /**
     * Builds a data row holder. The fixed part comes from R.id.row_fixed, using first and static
     * columns with no title; the scrollable part comes from R.id.row_scrollable, using
     * configurable columns.
     */
    public FixedColumnRowViewHolder getRowViewHolder(
            View cellContainer
            , Layout layout
            , int viewType) {

        //*************************************************************************
        //*********************  Create fixed part  *******************************
        //*************************************************************************
        View rowFixedView = cellContainer.findViewById(R.id.row_fixed);
        List<ViewHolder> fixedHolders = createFixedViewHolders(cellContainer, rowFixedView, layout, viewType);
        FixedColumnViewHolder fixed = getFixedViewHolder(rowFixedView, fixedHolders, false);

        //********************************************************************************
        //*********************  Create scrollable cells part  ****************************
        //********************************************************************************
        View rowScrollableView = cellContainer.findViewById(R.id.row_scrollable);
        List<ViewHolder> scrollableHolders = createScrollableViewHolders(rowScrollableView, layout, viewType);
        ScrollableColumnsViewHolder scrollable = new ScrollableColumnsViewHolder(rowScrollableView, scrollableHolders);


        //********************************************************************************
        //*********************  Create arranged view holders  ****************************
        //********************************************************************************
        return  newFixedColumnRowViewHolder(cellContainer, fixed, scrollable, viewType);
    }

    /**
     * Hook for subclasses that need a FixedColumnRowViewHolder subtype per view type.
     */
    public FixedColumnRowViewHolder newFixedColumnRowViewHolder(View cellContainer, FixedColumnViewHolder fixed, ScrollableColumnsViewHolder scrollable, int viewType){
        return new FixedColumnRowViewHolder(cellContainer, fixed, scrollable);
    }

    public FixedColumnViewHolder getFixedViewHolder(View rowFixedView, List<ViewHolder> fixedHolders, boolean withTitle){
        return new FixedColumnViewHolder(rowFixedView, fixedHolders, withTitle);
    }

    public boolean runOnUiThread(Runnable runnable) {
        return m_context.runOnUiThread(runnable);
    }

    @Override
    public int getItemViewType(int position){
        // Header is always at 0 position and has own view type.
        if (position == 0 && firstRowAsHeader()) {
            return 1;
        }

        int rowsNum = rows().size();
        if (showFooterSections(rowsNum)) {
            // Footer positions are resolved before the header offset is removed, so the footer
            // check uses raw adapter positions.
            Integer footerViewType = getFooterViewType(position, getItemCount(), rowsNum);
            if (footerViewType != null) {
                return footerViewType;
            }
        }

        position -= firstRowAsHeader() ? 1: 0; // header has position 0
        BaseTableRow row = getSortedRows().get(position);

        // Fake row is row with not data. It should be rendered in other view type
        if (isFakeRow(row)) {
            return getFakeRowViewType(row);
        }

        return getRowItemViewType(row);
    }

    /**
     * @param position of the row. 0 is header but not when {@link #getItemViewType(int)} is overriden!.
     * @param itemCount total items including header and footer
     * @param rowsNum total number of rows without header and footer (0 up to rowsNum-1)
     * @return view type for footer or null if not a footer position
     */
    public Integer getFooterViewType(int position, int itemCount, int rowsNum) {
        // With the default, only the last item is a footer. For example, a header, 5 rows and a
        // footer give 7 items, and position 6 is view type 5.
        if (position == itemCount - 1) {
            return 5;
        }

        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 3 || viewType == 4) { // normal or expanded row
            View rowView = inflateRowView(getRowResourceId(viewType), parent);
            Layout rowLayout = getRowLayout(viewType);
            holder = getRowViewHolder(rowView, rowLayout, viewType);
        } else if (viewType == 1) { // header
            View rowView = inflateRowView(getHeaderResourceId(), parent);
            Layout rowLayout = m_layout;
            holder = createHeaderRowViewHolder(rowView, rowLayout, fullDisplaySize());
        } else if (viewType == 2) { // fake row
            View rowView = inflateRowView(getFakeRowResourceId(), parent);
            holder = createFakeRowViewHolder(rowView);
        } else {
            throw new RuntimeException("unsupported viewType=" + viewType);
        }

        return holder;
    }

    public HeaderViewHolder createHeaderRowViewHolder(View rowView, Layout rowLayout, int clientWidth) {
        return new HeaderViewHolder(rowView, rowLayout, clientWidth);
    }

    public FakeRowViewHolder createFakeRowViewHolder(View rowContainer) {
        return new FakeRowViewHolder(rowContainer);
    }

    public final int getHeaderResourceId() {
        return m_headerResource;
    }

    public final int getFakeRowResourceId() {
        return m_fakeResource;
    }

    /**
     * Inflates without attaching, so RecyclerView can add the view itself.
     */
    public View inflateRowView(int resId, ViewGroup parent) {
        long start = System.currentTimeMillis();
        return m_inflater.inflate(resId, parent, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) { // header
            HeaderViewHolder hh = (HeaderViewHolder) holder;
            hh.setupView(position);
        } else {

            position -= firstRowAsHeader() ? 1 : 0; // header has position 0

            BaseTableRow row = getSortedRows().get(position);

            if (isFakeRow(row)) {
                FakeRowViewHolder fr = (FakeRowViewHolder) holder;
                fr.onBindViewHolder(position);
            } else if (FixedColumnRowViewHolder.class.isInstance(holder)) {
                FixedColumnRowViewHolder rh = (FixedColumnRowViewHolder) holder;

                rh.setupView(row, position);

                markRowSelected(rh.itemView, row);
            }
        }
    }

    /**
     * position is a sorted-row index and is bounded by the row count. Clicks are dropped with a
     * warning when out of range or when no listener is set.
     */
    public void onRowClick(int position){
        int rowsNum = rows().size();
        if (position < rowsNum) {
            if (m_rowClickListener != null) {
                m_rowClickListener.onRowClick(position, this);
            } else {
                S.warning("ignored click on row with index=" + position + "; null listener");
            }
        } else {
            S.warning("ignored click on row with index=" + position + "; we have only " + rowsNum + " rows");
        }
    }

    /**
     * Hook called after a row binds, so a subclass can highlight its view.
     */
    public void markRowSelected(View view, BaseTableRow rowItem) {}
    /**
     * Put some (possibly null) text into an empty grid
     */
    public void setEmptyText() {}

    public void notifyChange() {
        notifyChange(false);
    }
    /**
     * Use this method to present/update rows list in adapter.<br>
     * If you prefer pace on your own please use {@link #pace(long)} and {@link #notifyChange(boolean)} with true.
     */
    public void notifyChange(boolean withoutPace) {
        m_requestLayout = true;
        int rowsNum = rows().size();

        // A change in row count must always reach the adapter at once, since item positions shift.
        if (rowsNum != m_lastKnownRowsNum) {
            // never miss rows update
            if (Control.logAll()) {
                log("rows num changed - notify without pace ("+m_lastKnownRowsNum+"->"+rowsNum+")", true);
            }
            runOnUiThread(CHANGE_NOTIFIER);
        } else if (m_updatesPaceMs != 0 && !withoutPace) {
            final boolean needToStartPace = !m_updatesPacer.hasMessages(1);
            if (needToStartPace) {// no pace running
                runOnUiThread(CHANGE_NOTIFIER_DO_NOT_NOTIFY_EXTRA);
                // The refresh just queued already covers the current data, so no deferred run is
                // needed yet.
                m_updatesSkippedDueToPace = false;
                m_updatesPacer.sendEmptyMessageDelayed(1, m_updatesPaceMs);

                if (Control.logAll()) {
                    log("Table executed pacer started", true);
                }
            } else {
                m_updatesSkippedDueToPace = true;
            }
        } else {
            runOnUiThread(CHANGE_NOTIFIER);
        }
        // Recorded on every path so the next call compares against this count.
        m_lastKnownRowsNum = rowsNum;
    }

    public void notifyChange(BaseTableRow row) {
        // During the scrolling pace, single-row updates are not notified; they mark the window
        // dirty so that one full refresh runs after it. Otherwise the row is looked up in sorted
        // order and shifted by the header; rows not found are ignored.
        if (PerformanceStatMgr.s_countStat) {
            s_notifyChangeStat.enter();
        }

        if (m_updatesPaceMs == SCROLLING_PACE) {
            boolean needToStartPace = !m_updatesPacer.hasMessages(1);
            if (needToStartPace) {
                m_updatesPacer.sendEmptyMessageDelayed(1, m_updatesPaceMs);
            }
            // Set even when a window was already open, so the pending message always triggers a
            // refresh.
            m_updatesSkippedDueToPace = true;/* smartest scrolling requires presentation after the pace */
        } else {
            int index = getSortedRows().indexOf(row);

            if (index >= 0) {
                notifyItemChanged(index + (firstRowAsHeader() ? 1: 0));
            }
        }

        if (PerformanceStatMgr.s_countStat) {
            s_notifyChangeStat.exit();
        }
    }

    /**
     * Collapses all expanded rows.
     */
    public void collapseAll() {
        // Collapses in sorted order, then redraws everything because view types change from
        // expanded to normal.
        if (TableExpandLogic.isNotNull(m_expandLogic)) {
            m_expandLogic.collapseAll(getSortedRows());
            notifyDataSetChanged();
        }
    }

    /**
     * Shows R.id.EXPANDER only for expanded rows; containers without that view are left alone.
     */
    public final void showHideExpanderGui(BaseTableRow row, View containerView){
        View expanderGUI = containerView.findViewById(R.id.EXPANDER);
        if (expanderGUI != null) {
            expanderGUI.setVisibility(row.expanded()? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Create view holders for the fixed (first and static) columns.
     */
    public List<ViewHolder> createFixedViewHolders(final View containerView, View rowFixedView, final Layout layout, int viewType){
        List<ViewHolder> holders = new ArrayList<>();
        try {
            List<Column> allColumns = new ArrayList<>();
            if (layout.firstColumns() != null) {
                allColumns.addAll(layout.firstColumns());
            }
            if (layout.staticColumns() != null) {
                allColumns.addAll(layout.staticColumns());
            }

            createLayoutViewHolders(rowFixedView, allColumns, viewType, holders, 0, R.id.cell_container, layout.configurableColumns().isEmpty());

            if (viewType == 4 && TableExpandLogic.isNotNull(m_expandLogic)) { // expanded row
                ViewHolder fieldExpander = m_expandLogic.createExpanderViewHolder(rowFixedView, viewType);
                if (fieldExpander != null) {
                    holders.add(fieldExpander);

                    if (getChildRowScrollableLayout() != 0 && getChildRowFixedLayout() != 0) {
                        ViewHolder childRows = createChildViewHolders(containerView, layout);
                        holders.add(childRows);
                    }
                }
            }
        } catch (NullPointerException e) {
            S.err(e);
            holders = new ArrayList<>();
        }
        return holders;
    }

    /**
     * Create view holders for the configurable (scrollable) columns.
     */
    public final List<ViewHolder> createScrollableViewHolders(final View containerView, final Layout layout, int viewType){
        List<ViewHolder> holders = new ArrayList<>();
        try {
            final int leftMost = calcLeftMost(layout);
            createLayoutViewHolders(containerView
                    , layout.configurableColumns()
                    , viewType
                    , holders
                    , leftMost
                    , getScrollableCellContainerId());
        } catch ( NullPointerException e ) {
            S.err(e);
            holders = new ArrayList<>();
        }
        return holders;
    }

    public abstract int getScrollableCellContainerId();

    /**
     * Sums the first columns' widths, each being weight percent of the shortest side minus
     * paddings, with each term truncated. For example, 1080 minus 40 gives 1040; weights 30 and 20
     * give 312 + 208 = 520.
     */
    public int  calcLeftMost(Layout layout) {
        int dispWidth = minDisplaySize();
        final int viewWidth = dispWidth - m_horizontalPaddingsSumm;
        int leftMost = 0;
        List<Column> firstColumns = layout.firstColumns();
        for(Column column : firstColumns) {
            int columnWidth = (viewWidth * column.weight()) / 100;
            leftMost += columnWidth;
        }
        return leftMost;
    }

    /**
     * Variant that picks fixed or scrollable by flag, putting both into R.id.cell_container with
     * extra width enabled. The fixed branch also adds the expander for type 4, and for type 14
     * when allowBelteVia() is on.
     */
    public List<ViewHolder> createLayoutViewHolders(boolean fixed
            , final View containerView
            , final Layout layout
            , int viewType) {

        List<ViewHolder> holders = new ArrayList<>();
        try {
            final int leftMost;
            if (fixed) {
                leftMost = 0;

                List<Column> allColumns = new ArrayList<>();
                if (layout.firstColumns() != null) {
                    allColumns.addAll(layout.firstColumns());
                }
                if (layout.staticColumns() != null) {
                    allColumns.addAll(layout.staticColumns());
                }
                createLayoutViewHolders(containerView
                        , allColumns
                        , viewType
                        , holders
                        , leftMost
                        , R.id.cell_container);

                // expanded row, or FX conversion row when allowed
                if ((viewType == 4
                     || (viewType == 14
                         && Control.instance().allowedFeatures().allowBelteVia()))
                    && TableExpandLogic.isNotNull(m_expandLogic)) {
                    ViewHolder fieldExpander = m_expandLogic.createExpanderViewHolder(containerView, viewType);
                    if (fieldExpander != null) {
                        holders.add(fieldExpander);

                        if (getChildRowScrollableLayout() != 0 && getChildRowFixedLayout() != 0) {
                            ViewHolder childRows = createChildViewHolders(containerView, layout);
                            holders.add(childRows);
                        }
                    }
                }
            } else {
                leftMost = calcLeftMost(layout);
                createLayoutViewHolders(containerView
                        , layout.configurableColumns()
                        , viewType
                        , holders
                        , leftMost
                        , R.id.cell_container);
            }
        } catch ( NullPointerException e ) {
            S.err(e);
            holders = new ArrayList<>();
        }
        return holders;
    }

    /**
     * Child rows are added straight into the container, so it must be a ViewGroup.
     */
    public final ViewHolder createChildViewHolders(final View containerView, final Layout layout) {
        return new ChildRowsViewHolder((ViewGroup) containerView, layout);
    }

    /**
     * Same as the full overload, with extra width enabled.
     */
    public final void createLayoutViewHolders(final View containerView
            , final List<Column> columns
            , int viewType
            , List<ViewHolder> holders
            , int leftMost
            , int parentId) {
        createLayoutViewHolders(containerView, columns, viewType, holders, leftMost, parentId, true);
    }
    /**
     * Configurable columns get a cell inflated into the parent container; other columns bind to
     * containerView directly. The container is looked up, cleared and its extra width computed
     * once, at the first configurable column. If it is missing, configurable columns are skipped.
     */
    public final void createLayoutViewHolders(final View containerView
            , final List<Column> columns
            , int viewType
            , List<ViewHolder> holders
            , int leftMost
            , int parentId
            , boolean extraWidthEnabled) {
        int dispLen = minDisplaySize();
        final int viewWidth = dispLen - m_horizontalPaddingsSumm;
        boolean is2lineData = WebAppColumn.hasTwoRowColumn(columns);
        ViewGroup parent = null;
        int extraWidth = 0;

        for(Column column : columns) {
            ViewHolder viewHolder;
            if(column.isConfigurableColumn()) {
                if (parent == null) {
                    parent = containerView.findViewById(parentId);
                    if (parent == null)
                        continue;

                    // Clearing first keeps a rebuild from stacking new cells on top of old ones.
                    parent.removeAllViews();
                    if (extraWidthEnabled) {
                        extraWidth = calcExtraWidth(columns, leftMost);
                    }
                }

                int layoutId = column.cellLayoutId();
                View cellView = m_inflater.inflate(layoutId, parent, false);

                if (Control.logAll()) {
                    // The counter and the time window change only while Control.logAll() is on.
                    ++m_cellsInflated;
                    long currentTime = System.currentTimeMillis();
                    long difference = currentTime - m_lastCellInflateReportTime;

                    if (difference > 1000) {// report per second
                        log("inflated " + m_cellsInflated + " cells in " + difference + "ms", true);
                        m_cellsInflated = 0;
                        m_lastCellInflateReportTime = currentTime;
                    }
                }
                parent.addView(cellView);

                viewHolder = column.createColumnViewHolder(cellView, is2lineData);

                if (viewHolder instanceof FixedColumnTextViewHolder) {
                    final FixedColumnTextViewHolder viewHolder1 = (FixedColumnTextViewHolder) viewHolder;
                    viewHolder1.setFixedLayoutWidth(viewWidth);
                }

                // Every cell receives the same id, FIRST_ID.
                cellView.setId(FIRST_ID);

                // Width is weight percent of the usable shortest side plus the shared extra width.
                // For example, 1040 at weight 25 is 260, and with extra width 30 the cell is 290.
                final int columnWidth = (viewWidth * column.weight()) / 100;

                BaseUIUtil.accessabilityDescription(cellView, null, column.getIdForLogOrAqa() + ".cell");

                ViewGroup.LayoutParams lp = cellView.getLayoutParams();
                lp.width = columnWidth + extraWidth;
            } else {
                viewHolder = column.createColumnViewHolder(containerView, is2lineData);
                setupScreenWidthView(containerView, viewType, viewHolder);
            }
            // Runs once per column with the full screen width.
            BaseUIUtil.adjustExpandRowWidthIfNeeded(containerView, fullDisplaySize());
            // Holders that support it get the extra width too, so their content can match the
            // widened cell.
            if (extraWidth > 0&&viewHolder instanceof IExtraWidthSupport) {
                ((IExtraWidthSupport) viewHolder).extraWidth(extraWidth);
            }
            if (column.switchableOnTap()) {
                viewHolder.columnClickListener(m_columnClickListener);
            }
            holders.add(viewHolder);
        }
    }

    /**
     * Do setup sub view if exist.
     */
    public void setupScreenWidthView(final View containerView, int viewType, ViewHolder viewHolder) {
        // Holders may expose a view that should span the whole screen width.
        View extraI = viewHolder.getScreenWidthView(containerView, viewType);
        if (extraI != null) {
            ViewGroup.LayoutParams lp = extraI.getLayoutParams();
            lp.width = fullDisplaySize();
        }
    }

    /**
     * The header extra widths of all columns are taken out of the base width first. Configurable
     * columns then share what remains of the full width beyond leftMost. For example, base 1040
     * minus 40 is 1000; weights 20, 20, 20 sum to 600; full 1920 minus 40 minus 520 leaves 1360,
     * so extra = (1360 - 600) / 3 = 253.
     */
    public final int calcExtraWidth(List<Column> columns, int leftMost) {
        int dispLen = minDisplaySize();
        final int viewWidth = dispLen - m_horizontalPaddingsSumm;
        int fixedWidth = viewWidth;
        for (Column column : columns) {
            int headerExtraWidth = column.headerExtraWidth();
            fixedWidth -= headerExtraWidth;
        }
        int extrasNum = 0;
        int sumWidth = 0;
        for (Column column : columns) {
            if(column.isConfigurableColumn()) {
                final int columnWidth = (fixedWidth * column.weight()) / 100;
                sumWidth += columnWidth;
                extrasNum++;
            }
        }

        boolean needExtras = fullDisplaySize() - m_horizontalPaddingsSumm - leftMost > sumWidth;
        int extraWidth = 0;
        // Zero when there are no configurable columns or the columns already fill the width; the
        // remainder of the division is dropped.
        if (extrasNum > 0 && needExtras) {
            extraWidth = (fullDisplaySize() - m_horizontalPaddingsSumm - leftMost - sumWidth) / extrasNum;
        }

        return extraWidth;
    }

    /**
     * Change data updates dispatching pace.
     * @param millis millis
     */
    public void pace(long millis) {
        // Only an open window is rescheduled, and it restarts with the new delay from now. Setting
        // the same value leaves a pending window untouched.
        if (millis != m_updatesPaceMs) {
            if (m_updatesPacer.hasMessages(1)) {
                m_updatesPacer.removeMessages(1);
                m_updatesPacer.sendEmptyMessageDelayed(1, millis);
            }
        }
        m_updatesPaceMs = millis;
        if (Control.logAll()) {
            log("Pace set to:" + millis, false);
        }
    }

    /**
     * @param rowView parent and container of cell views (container = row view)
     * @param headerCellView should not be null
     * @param width resulting header cell view width
     */
    public static void updateHeaderCellLayout(ViewGroup rowView, View headerCellView, int width) {
        // Expects RelativeLayout params. Text cells align their baseline to the anchor. A lone
        // child is placed at the parent start; otherwise the cell goes after the view whose id is
        // one less, which relies on consecutive header ids.
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) headerCellView.getLayoutParams());

        params.width = width;
        if (headerCellView instanceof TextView) {
            params.addRule(RelativeLayout.ALIGN_BASELINE, R.id.anchor);

            headerCellView.setPaddingRelative(headerCellView.getPaddingStart()
                    , L.getDimensionPixels(R.dimen.table_header_cell_top_padding)
                    , headerCellView.getPaddingEnd()
                    , L.getDimensionPixels(R.dimen.table_header_cell_bottom_padding));
        }

        if (rowView.getChildCount() == 1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        } else {
            params.addRule(RelativeLayout.END_OF, headerCellView.getId() - 1);
        }
    }

    /**
     * Invisible reference view, centered vertically at the start of the row, that text cells align
     * their baselines to.
     */
    public final void addAnchor(ViewGroup rowView) {
        final View anchor = m_inflater.inflate(R.layout.table_header_anchor, rowView, false);
        rowView.addView(anchor);
        final RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) anchor.getLayoutParams());
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
    }

    /**
     * The sort model is attached to the cell's text view so taps on it sort. A missing text view
     * is logged.
     */
    public final View inflateHeaderCell(Column column, ViewGroup rowView) {
        final int headerCellLayoutId = column.headerCellLayoutId();
        View view = m_inflater.inflate(headerCellLayoutId, rowView, false);

        TextView textView = view.findViewById(column.headerCellResourceId());
        if (textView == null) {
            S.err("no headerCell for column " + column.getIdForLogOrAqa() + " found");
        } else {
            m_sortModel.install(textView, column);
        }
        AccessibilityUtils.updateAccessibilityDescriptionIfNeeded(textView, column);
        return view;
    }

    /**
     * Called to update header text(end time,language,etc)
     */
    @Override
    public void adjustHeaders() {
        // Full refresh; each header holder decides in setupView whether its cells must be rebuilt.
        notifyDataSetChanged();
    }

    /**
     * Rebuilds a header half. It clears the row, re-adds or creates the anchor, then inflates one
     * cell per column. Each cell's width is weight percent of the usable width, plus extra width
     * and the column's header extra width. Returns each column's text view, or an empty map when
     * the usable width is not positive.
     */
    public final Map<Column, TextView> adjustHeaderByColumns(final List<Column> columns
            , final View containerView
            , int rowViewId
            , int leftMost
            , boolean extraWidthEnabled) {

        Map<Column, TextView> textViews = new HashMap<>();
        int dispLen = minDisplaySize();
        int screenWidth = dispLen;
        int columnsSpace = screenWidth - m_horizontalPaddingsSumm;
        if (columnsSpace <= 0) {/* Without proper screen size the computation is not reliable */
            return textViews;
        }
        final ViewGroup rowView = containerView.findViewById(rowViewId);
        int paddingStart = rowView.getPaddingStart();
        int paddingEnd = rowView.getPaddingEnd();
        // Vertical padding is zeroed; the anchor's padding supplies the column gap instead.
        rowView.setPaddingRelative(paddingStart, 0, paddingEnd, 0);
        View anchor = rowView.findViewById(R.id.anchor);

        //first clean all views, anchor will be used as base view so save it
        rowView.removeAllViews();

        int columnGap = L.getDimensionPixels(R.dimen.table_header_column_gap);

        // calculate extra width for columns behind the right screen border
        int extraWidth = 0;
        if (extraWidthEnabled) {
            extraWidth = calcExtraWidth(columns, leftMost);
        }

        //return anchor if already exist
        if (anchor != null) {
            // The saved anchor is re-added first, so it stays the first child.
            rowView.addView(anchor);
            anchor.setPaddingRelative(anchor.getPaddingStart(), columnGap, anchor.getPaddingEnd(), columnGap);
        }

        int i = 0;

        int columnsWidth = 0;
        for (final Column column : columns) {

            //create anchor
            if (anchor == null) {
                if (i == 0) {
                    addAnchor(rowView);
                    anchor = rowView.findViewById(R.id.anchor);
                    anchor.setPaddingRelative(anchor.getPaddingStart(), columnGap, anchor.getPaddingEnd(), columnGap);
                }
            }

            final View headerCellView = inflateHeaderCell(column, rowView);

            TextView view = headerCellView.findViewById(column.headerCellResourceId());

            // Consecutive ids let updateHeaderCellLayout place each cell after the one before it.
            headerCellView.setId(FIRST_ID + i);

            //add to container
            rowView.addView(headerCellView);

            if (view != null) {
                textViews.put(column, view);
            }

            //adjust view
            final int columnWidth = (columnsSpace * column.weight()) / 100;

            int desiredWidth = columnWidth + extraWidth + column.headerExtraWidth();
            columnsWidth = columnsWidth + desiredWidth;

            updateHeaderCellLayout(rowView, headerCellView, desiredWidth);

            //name and arrow
            column.setupHeader(view);

            i++;
        }

        /*
         * add the last column extra width till the right border
         */
        if(extraWidthEnabled && i > 0) {
            int renderWidth = (fullDisplaySize() - leftMost - m_horizontalPaddingsSumm - columnsWidth);
            if( renderWidth > 0 ) {
                // leave no extra space on the right
                View lastHeaderCellView = rowView.getChildAt(rowView.getChildCount()-1);
                ViewGroup.LayoutParams lp = lastHeaderCellView.getLayoutParams();
                lp.width += renderWidth;
            }
        }
        return textViews;
    }

    /** Common adjust webapp column header minimal font size&adjust for <em>WebAppColumn</em>.
     * Header cells width must be set for this to work correctly.
     * */
    public static void adjustColumnsHeaderMinTextSize(final Map<Column, TextView> headerTextViews, final IBaseTableAdapterContext headerOwnerContext) {
        final Context activity = headerOwnerContext.activity();
        // Nothing is done for a null map, a single header, or a missing activity.
        if (!BaseUtils.isNull(headerTextViews) && headerTextViews.size() != 1 && activity != null) {
            TypedValue outTV = new TypedValue();
            activity.getResources().getValue(R.dimen.web_app_column_header_min_size, outTV, true);
            Map<Float, Integer> textSizesFontMap = new HashMap<>();
            float origMaxFontPx = 0f;
            for (TextView view:headerTextViews.values()) {
                int width = view.getLayoutParams().width;
                int widthWithSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                // Usable text width is the cell's layout width minus its left and right padding.
                int cellSize = View.MeasureSpec.getSize(widthWithSpec) - view.getPaddingLeft() - view.getPaddingRight();
                float newSize = BaseUIUtil.adjustText(view, view.getText(), cellSize, outTV.getFloat(), 1);/* no single line limit here! */
                if (origMaxFontPx == 0f || newSize > origMaxFontPx) {
                    origMaxFontPx = newSize;
                }
                Integer integer = textSizesFontMap.get(newSize);
                if (integer == null) {
                    textSizesFontMap.put(newSize, 1);
                } else {
                    int newCnt = integer;
                    textSizesFontMap.put(newSize, ++newCnt);
                }
            }
            // A single distinct size means every header already fits at the same size.
            if (textSizesFontMap.size() == 1) {
                return;//all texts fits assigned width.
            }
            double wa = 0;
            for(float key:textSizesFontMap.keySet()) {
                wa += key * textSizesFontMap.get(key);
            }
            wa = wa / headerTextViews.size();

            /* Weighted average text size (in px); max size is limited to 115% of it */
            final float newMax = Math.min((float) (1.15d * wa), origMaxFontPx);

            // Pixels are divided by density because setTextSize(float) takes scaled-pixel units.
            final float NEW_MIN_SIZE_PX_NONE_DENS = (float)(wa / BaseUIUtil.density());
            final float NEW_MAX_SIZE_PX_NONE_DENS = newMax / BaseUIUtil.density();

            for (TextView view:headerTextViews.values()) {
                if (view instanceof AdjustableTextView) {
                    ((AdjustableTextView) view).minTextSizeDip(NEW_MIN_SIZE_PX_NONE_DENS);
                }
                view.setTextSize(NEW_MAX_SIZE_PX_NONE_DENS);
            }

            if (S.extLogEnabled()) {
                S.log("WebAppColumn.adjustColumnsHeaderMinTextSize FontMap:" + textSizesFontMap);
                S.log(String.format("WebAppColumn.adjustColumnsHeaderMinTextSize: NONE density MIN size=%s, orig MAX=%s, adjusted MAX=%s", NEW_MIN_SIZE_PX_NONE_DENS, origMaxFontPx /*CURRENT density*/ / BaseUIUtil.density(), NEW_MAX_SIZE_PX_NONE_DENS));
            }

            /* now arrange header */
            for (Column column : headerTextViews.keySet()) {
                // Headers are set up again because their text sizes changed.
                TextView v = headerTextViews.get(column);
                column.setupHeader(v);
            }
        }
    }

    @Override
    public boolean onSort(Column column, Boolean isAscending, boolean onDemand, boolean isOnSoft) {
        // The arguments are ignored; the sort model already holds the new choice, and all rows are
        // re-sorted.
        sortRowsInWorkerAndNotifyInUI();
        return true;
    }

    /**
     * Sorts on the worker only when the subclass opts in and a worker exists; otherwise it sorts
     * on the calling thread.
     */
    public void sortRowsInWorkerAndNotifyInUI() {
        BaseWorker worker = Control.instance().workerInstance();
        if (sortInWorkerThread() && worker != null) {
            sortRowsInWorkerAndNotifyInUI(worker);
        } else {
            sortRowsAndNotify();
        }
    }

    public final void sortRowsAndNotify() {
        updateSortedRows();
        notifyChange();
    }

    public final void sortRowsInWorkerAndNotifyInUI(final BaseWorker worker) {
        // The sort runs on the worker and replaces m_sortedRows there; only the notification is
        // posted to the UI thread.
        worker.registerTask(new Runnable() {
            @Override
            public void run() {
                updateSortedRows();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyChange();
                    }
                });

            }
        });
    }

    public boolean sortInWorkerThread(){
        return false;
    }

    /**
     * Replaces the sorted list with the model's result for the current rows.
     */
    public void updateSortedRows(){
        List<BaseTableRow> rows = rows();
        m_sortedRows = m_sortModel.sort(rows);
    }

    public List<BaseTableRow> getSortedRows(){
        // Callers get m_rows itself when no sort is active.
        return (m_sortedRows == null) ? rows(): m_sortedRows;
    }

    public void resetSorting() {
        // The model is reset against the current rows and the sorted copy is dropped, so the raw
        // order shows.
        m_sortModel.resetSorting(rows());
        m_sortedRows = null;
        notifyChange();
    }

    private void initialSort(String column, Boolean asc) {
        // The model is always initialized, even with a null column; rows are sorted only when a
        // column name is given.
        Column col = m_layout.getColumn(column);

        m_sortModel.init(col, asc, false);

        if (column != null) {
            List<BaseTableRow> rows = rows();
            m_sortedRows = m_sortModel.initialSort(rows);
        }
    }

    public final String getSortKey() {
        // Null-safe, since it can be called before the sort model is assigned.
        return m_sortModel != null ? m_sortModel.getSortKey() : null;
    }

    public int indexOf(ICriteria criteria) {
        // First match in sorted order, or -1 when no row matches.
        int rowIndex = -1;
        List<BaseTableRow> rows = getSortedRows();
        for (int i = 0; i < rows.size(); i++) {
            if (criteria.accept(rows.get(i))) {
                rowIndex = i;
                break;
            }
        }
        return rowIndex;
    }

    public BaseTableRow getRowItem(int i){
        // Raw order, not the displayed order.
        return rows().get(i);
    }

    public BaseTableRow getSortedRowItem(int i){
        // An index past the end is logged along with both row lists and returns null.
        List<BaseTableRow> rows = getSortedRows();
        int size = rows.size();
        if (i < size) {
            return rows.get(i);
        } else {
            S.err("sorted rows index mismatch: position=" + i + " size=" + size);
            S.err("sorted rows =" + m_sortedRows);
            S.err("rows =" + m_rows);
            S.err("sortModel =" + m_sortModel);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int rowsNum = rows().size();
        int itemCount = rowsNum;

        if (firstRowAsHeader()) {
            itemCount++;//header
        }
        if (showFooterSections(rowsNum)) {
            itemCount++;
        }
        return itemCount;
    }

    /** Additional When needed. */
    public boolean showFooterSections(int rowsNum) {
        return false;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a given id refers to a different row after sorting or inserting.
        return position;
    }

    public void setRowClickListener(RowClickListener rowClickListener) {
        m_rowClickListener = rowClickListener;
    }

    public RowClickListener m_rowClickListener;

    /**
     * Expansion works on sorted indices, matching what is on screen.
     */
    public boolean expandRow(int position) {
        return m_expandLogic.expandRow(position, getSortedRows());
    }

    public boolean canExpandRowNow(int position) {
        return m_expandLogic.canExpandRowNow(position, getSortedRows());
    }

    public void onExpandedRowDataUpdate(IExpanderDataProvider provider) {
        m_expandLogic.onExpandedRowDataUpdate(provider, getSortedRows(), m_context);
    }

    public void onChildRowClick(BaseTableRow childRow){
        // Optional
    }

    public void fireRestoreExpandedRow(final String rowKey, final int defaultIndex) {
        // Runs on the UI thread. It restores expansion by key, forces that row's update, then
        // notifies.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_expandLogic.restoreExpandedRow(getSortedRows(), rowKey, defaultIndex);
                forceRowUpdate(rowKey);
                notifyChange();
            }
        });
    }

    public void forceRowUpdate(String rowKey) {
        if (TableExpandLogic.isNotNull(m_expandLogic)) {
            m_expandLogic.forceRowUpdate(rowKey, rows());
        }
    }

    public IBaseTableAdapterContext context() {
        return m_context;
    }

    public TableExpandLogic expandLogic(){
        return m_expandLogic;
    }

    /** Get expanded row if any*/
    public BaseTableRow getExpandedRow(){
        // Null when expand logic is absent or no row is expanded.
        return (TableExpandLogic.isNotNull(m_expandLogic)) ? m_expandLogic.getExpandedRow(getSortedRows()) : null;
    }

    public static void resetSavedSorting() {
        s_pageSortColumns.clear();
        s_pageSortDirections.clear();
    }

    /**
     * Missing saved entries give a null column and direction, which leaves the rows unsorted.
     */
    public void initialSort(String saveKey) {
        saveKey = createSaveSortKey(saveKey);
        if (BaseUtils.isNull(saveKey)) {
            return;
        }

        String column = s_pageSortColumns.get(saveKey);
        Boolean asc = s_pageSortDirections.get(saveKey);

        initialSort(column, asc);
    }

    /**
     * Without a layout there is no key, and nothing is saved.
     */
    public void saveSorting(String saveKey, String column, Boolean asc) {
        saveKey = createSaveSortKey(saveKey);
        if (BaseUtils.isNull(saveKey)) {
            S.err("Failed to save sorting since layout is unknown.");
            return;
        }

        s_pageSortColumns.put(saveKey, column);
        s_pageSortDirections.put(saveKey, asc);
    }

    public void clearSorting(String saveKey) {
        saveKey = createSaveSortKey(saveKey);
        if (BaseUtils.isNull(saveKey)) {
            return;
        }

        s_pageSortColumns.remove(saveKey);
        s_pageSortDirections.remove(saveKey);
    }

    /**
     * The key is the layout type id, with "_" and the base appended when the base is present.
     */
    public final String createSaveSortKey(String base) {
        Layout layout = layout();
        if (layout == null) {
            return null;
        }

        String layoutType = layout.layoutType().id();

        return BaseUtils.isNotNull(base) ? layoutType + "_" + base : layoutType;
    }

    private static void log(String message, boolean showEAT){
        S.log("BaseFixedColumnTableRowAdapter:" + message, showEAT);
    }

    public static void resetStat() {
        s_notifyChangeStat.reset();
        s_notifyChangeUiStat.reset();
        s_invisibleRowUpdate = 0;
    }

    /**
     * The listener runs at once, even if it was already registered.
     */
    public void addExtraListener(Runnable extraUpdate) {
        if (!m_extraListeners.contains(extraUpdate)) {
            m_extraListeners.add(extraUpdate);
        }
        extraUpdate.run();
    }

    public void removeExtraListener(Runnable extraUpdate) {
        m_extraListeners.remove(extraUpdate);
    }

    /**
     * Runs listeners in registration order. A listener must not add or remove listeners while this
     * runs, since ArrayList.forEach then throws ConcurrentModificationException.
     */
    public final void notifyExtra() {
        m_extraListeners.forEach(Runnable::run);
    }
}
