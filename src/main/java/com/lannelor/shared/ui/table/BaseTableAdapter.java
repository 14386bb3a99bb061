/*
 * Backs a ListView of table rows: getView reuses or inflates a row view, builds a list of view
 * holders whose first entry records the layout id and version, and binds the row through those
 * holders. Rows come from the abstract getRows(), are sorted by a SortingModel into m_sortedRows,
 * and are optionally filtered by a predicate into m_filteredRows; getCount and getItem read
 * whichever list applies. Change notifications go through the notifyChange variants, which can
 * pace full refreshes with a Handler, skip rows outside a viewport, or rebind a single visible row
 * through the attached ListView. Header cells for configurable columns are inflated and sized from
 * the shortest screen side, the column weights and a shared extra width. Sort choices are kept in
 * static maps keyed by layout type and optional page key.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.partitions.PartitionAllocationHelper;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import ui.table.IExpanderDataProvider;

import utils.S;

/**
 * Adapter class for table.
 */
public abstract class BaseTableAdapter extends BaseAdapter implements IBaseTableAdapter {

    /**
     * Incremented only while PerformanceStatMgr.s_countStat is set, when notifyChange(row) finds
     * the row in the list but off screen.
     */
    public static int s_invisibleRowUpdate = 0;
    /**
     * When true, pace() returns at once, so m_updatesPaceMs keeps whatever value it already had.
     */
    public static boolean s_noPace = false;//can be set to true to avoid pacing entirely
    /**
     * Shared by every adapter and keyed by createSaveSortKey(); these are raw maps, so values are
     * cast on read.
     */
    public static final Map s_pageSortColumns = new HashMap();
    public static final Map s_pageSortDirections = new HashMap();
    /**
     * When false, notifyChange(row) for a visible row does a full notifyChange() instead of
     * rebinding only that row's view.
     */
    public static boolean s_notifySingleRow = true;
    /**
     * Entered and exited around notifyChange(row) and around its UI-thread runnable, only while
     * PerformanceStatMgr.s_countStat is set.
     */
    public static StatDataNano s_notifyChangeStat = new StatDataNano();
    public static StatDataNano s_notifyChangeUiStat = new StatDataNano();

    /**
     * Row layout resource that getRowResourceId returns by default when a row view is inflated.
     */
    public final int m_resource;
    /**
     * Supplies the columns, layout id and version; the version is compared with
     * LayoutVersionHolder to decide whether recycled row views and the header must be rebuilt.
     */
    public final Layout m_layout;
    public final LayoutInflater m_inflater;//used to inflate resource when getView() is called. But used also in subclasses.
    public final SortingModel m_sortModel;
    /**
     * While null, notifyChange(row) cannot locate the row on screen and goes through
     * notifyChangeInt instead.
     */
    public       ListView m_listView;    //optionally set function which enables fast update
    //used to connect to UI widgets
    public final IBaseTableAdapterContext m_context;

    /**
     * Assigned once from initExpandLogic() in the constructor; null is still accepted with a
     * warning, so callers test it with TableExpandLogic.isNotNull.
     */
    @Nullable
    public final TableExpandLogic m_expandLogic;//state of expanded row is maintained here

    /**
     * Null until the first sort; getNonFilteredSortedRows then falls back to getRows().
     */
    public List m_sortedRows;//cached view on rows sorted

    /**
     * Recomputed only by calculateFilteredRows(), yet read by getSortedRows() whenever a predicate
     * is set, so that method must run after setting a predicate and before the list is queried.
     */
    public List m_filteredRows;//cached view on m_sortedRows filtered using m_rowFilterPredicate

    public Predicate m_rowFilterPredicate;//if not null, contains filter criteria defining which rows should be shown

    public Drawable m_tableHeaderBG = null;
    
    //state for viewPort()
    public int m_firstVisibleRow = -1;
    public int m_lastVisibleRow = -1;

    //state for paced update of performance sensitive values
    public long m_updatesPaceMs = 0;
    /**
     * Row count seen by the previous notifyChange(); it starts at -1, so the first call always
     * refreshes without pacing.
     */
    public int m_lastKnownRowsNum = -1;

    // executes updates skipped while the pace delay was running
    public final Handler m_updatesPacer = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg){
            // The flag is read and cleared before the refresh runs, so a notifyChange() made
            // during the refresh can set it again for the next cycle.
            final boolean execCall = m_updatesSkippedDueToPase;
            m_updatesSkippedDueToPase = false;
            if(execCall){
                CHANGE_NOTIFIER.run();
                if(Control.logAll())log("Table paced update executed", true);
            }
            return true;
        }
    });
    /**
     * Set when notifyChange() arrives while the pacer message is still pending; volatile, so the
     * Handler callback sees a write from whichever thread made it.
     */
    public volatile boolean m_updatesSkippedDueToPase;

    /**
     * Used only when Control.logAll() is on: inflated cells are counted and reported at most once
     * per second, after which the count and time reset.
     */
    public long m_lastCellInflateReportTime = System.currentTimeMillis();
    public int m_cellsInflated = 0;

    /**
     * @return first table row which is expanded or null if no row is expanded.
     */
    public BaseTableRow expandedRow() {
        // Searches the visible (filtered when a predicate is set) list, and returns null when
        // expand logic is NULL or null.
        return TableExpandLogic.isNotNull(m_expandLogic) ? m_expandLogic.getExpandedRow(getSortedRows()) : null;
    }

    @Override
    public int getCount() {
        // Counts the filtered rows when a predicate is set, otherwise the sorted rows, or
        // getRows() if nothing has been sorted yet.
        return getSortedRows().size();
    }

    @Override
    public BaseTableRow getItem(int position) {
        return (BaseTableRow) getSortedRows().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever the rows are resorted or refiltered.
        return position;
    }

    public View findViewById(int id){
        return m_context.findViewById(id);
    }

    public List columns() {
        return m_layout.allColumns();
    }

    public Activity activity(){
        return m_context.activity();
    }

    public void runOnUiThread(Runnable action){
        m_context.runOnUiThread(action);
    }

    /**
     * Called from the constructor, so an override runs before any subclass field initialisers.
     */
    public SortingModel createSortModel(Context context){
        return new SortingModel(context, this);
    }

    @SuppressWarnings("SameReturnValue")
    @Nullable
    public TableExpandLogic initExpandLogic() {
        // Default with no expanding; because the base constructor calls this, overrides cannot
        // rely on subclass fields being set.
        return TableExpandLogic.NULL;
    }

    /**
     * Order matters: the context must yield an activity for the inflater, then expand logic and
     * the sort model are created through overridable calls, and the header background is loaded
     * last.
     */
    public BaseTableAdapter(IBaseTableAdapterContext context, int res, Layout layout) {
        m_context = context;
        m_resource = res;
        m_layout = layout;
        final Activity activity = context.activity();
        m_inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @Nullable
        TableExpandLogic expandLogic = initExpandLogic();
        if(expandLogic == null){
            S.warning("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
        }
        m_expandLogic = expandLogic;
        //UI initialization
        m_sortModel = createSortModel(activity);

        // headerContainer() applies this drawable to each header container it finds.
        m_tableHeaderBG = AppCompatResources.getDrawable(m_context.activity(), R.drawable.table_header_fixed_bg);
    }

    public BaseTableAdapter(Activity activity, int res, Layout layout) {
        this(new IBaseTableAdapterContext.ActivityBaseTableAdapterContext(activity), res, layout);
    }

    public BaseTableAdapter(IBaseFragment fragment, int res, Layout layout) {
        this(new IBaseTableAdapterContext.FragmentBaseTableAdapterContext(fragment), res, layout);
    }

    /**
     * Set the list view on which getView() is called so that
     * the mechanism to notify change only the requested row
     * can be activated by the BaseTableAdapter. If this is not
     * done the complete list will be refreshed on any notifyChange()
     * call. However if viewport is set using setting viewPort()
     * the fine handling is only done for visible rows.
     */
    public void setView(ListView listView){
        m_listView = listView;
    }

    public void setRowFilterPredicate (Predicate rowFilterPredicate) {
        m_rowFilterPredicate = rowFilterPredicate;
    }

    /**
     * Full refresh: the empty-text hook runs first, then observers are notified. notifyChange
     * posts it, and the pacer runs it for skipped updates.
     */
    public Runnable CHANGE_NOTIFIER = new Runnable() {
        public void run() {
            setEmptyText();
            notifyDataSetChanged();
            if (Control.logAll()) {
                log("Update", false);
            }
        }
    };

    /**
     * Same as CHANGE_NOTIFIER but without logging; only notifyInvalidate posts it.
     */
    public Runnable INVALIDATE_NOTIFIER = new Runnable() {
        public void run() {
            setEmptyText();
            notifyDataSetChanged();
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BaseTableRow row = getItem(position);

        // Both mismatch checks apply only to a recycled view; a fresh inflation needs neither.
        boolean layoutVerNotMatched = false;
        if (convertView != null) {
            layoutVerNotMatched = layoutVerNotMatched(row, convertView);
        }
        boolean rowTypeNotMatched = false;
        if (convertView != null) {
            rowTypeNotMatched = rowTypeNotMatched(row, convertView);
        }

        // The tag of a recycled row view is the holder list created by createViewHolders.
        ArrayList inHolders = convertView == null ? null : (ArrayList) convertView.getTag();
        try {
            View view = convertView;
            ArrayList holders = inHolders;

            // A null view or a different row type inflates a new view. A stale layout with the
            // same row type reuses the view after clearing cell_container, e.g.
            // layoutVerNotMatched true and rowTypeNotMatched false keep convertView.
            if (view == null || layoutVerNotMatched || rowTypeNotMatched) {
                if (layoutVerNotMatched && !rowTypeNotMatched) {
                    View container = convertView.findViewById(R.id.cell_container);
                    if (container != null) {
                        ((ViewGroup) container).removeAllViews();
                    }
                    view = convertView;
                } else {
                    final int rowResourceId = getRowResourceId(row);
                    view = m_inflater.inflate(rowResourceId, parent, false);
                }
                // Holders are always rebuilt in this branch; createLayoutViewHolders refills
                // cell_container for configurable columns.
                holders = createViewHolders(view, row);
                view.setTag(holders);
                if (Control.logAll()) {
                    log("Table row inflated", true);
                }
            }

            // Auxiliary rows show FAKE_ROW (shaped by the adjustFakeRow hook) and hide CONTENT;
            // row layouts lacking either id are left untouched.
            final boolean isFakeRow = isFakeRow(row);
            final View content = view.findViewById(R.id.CONTENT);
            if (content != null) {
                content.setVisibility(isFakeRow ? View.GONE : View.VISIBLE);
            }

            final View fakeRowView = view.findViewById(R.id.FAKE_ROW);

            if (fakeRowView != null) {
                if (isFakeRow) {
                    fakeRowView.setVisibility(View.VISIBLE);
                    adjustFakeRow(fakeRowView);
                } else {
                    fakeRowView.setVisibility(View.GONE);
                }
            }

            // Handling expanding and collapsing of row
            if(TableExpandLogic.isNotNull(m_expandLogic)) {
                showExpanderGui(row, view);
            }

            // Binding comes last, after visibility and expander state are set on the view.
            bindViewHolder(view, row, holders, position);
            return view;
        } catch (NullPointerException e) {
            S.err("bz80887 error: position=" + position + "; row=" + row);
            S.err(" layoutVerNotMatched=" + layoutVerNotMatched + "; rowTypeNotMatched=" + rowTypeNotMatched + "; convertView=" + convertView);
            if (convertView != null && inHolders != null) {
                S.err(" inHolders=" + inHolders);
                S.err(" rowLayout=" + getRowLayout(row));
                S.err(" holders=" + (ArrayList) convertView.getTag());
            }
            throw e;
        }
    }

    /**
     * Sets EXPANDER visibility from row.expanded() on every bind, so a recycled view never keeps
     * another row's expanded state.
     */
    public void showExpanderGui(BaseTableRow row, View view) {
        View owner = view.findViewById(R.id.EXPANDER);
        if (owner != null) {
            owner.setVisibility(row.expanded() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isFakeRow(BaseTableRow row) {
        // By default every auxiliary row renders as a fake row.
        return row.auxiliary();
    }

    public int getRowResourceId(BaseTableRow row) {
        return m_resource;
    }

    public void adjustFakeRow(View fakeRow) {
    }


    /**
     * Default single view type; an override must return values below getViewTypeCount(), which
     * BaseAdapter leaves at 1.
     */
    public int getItemViewType(BaseTableRow row) {
        return 0;
    }

    /**
     * Hook: return true to make getView inflate a fresh view when the recycled one was built for a
     * different kind of row.
     */
    public boolean rowTypeNotMatched(BaseTableRow row, View view) {
        return false;
    }

    /**
     * True when the tag is missing, the layout id differs or the version differs; any of these
     * makes getView rebuild the holders.
     */
    public final boolean layoutVerNotMatched(final BaseTableRow row, View view) {
        final ArrayList holders = (ArrayList) view.getTag();
        if (holders == null) {
            return true;
        }
        // This relies on createViewHolders() always putting a LayoutVersionHolder first. The
        // NullPointerException fallback there also keeps this holder first.
        final LayoutVersionHolder layoutVerHolder = (LayoutVersionHolder) holders.get(0);
        final Layout rowLayout = getRowLayout(row);
        final String rowLayoutId = rowLayout.layoutId();
        if (!BaseUtils.equals(rowLayoutId, layoutVerHolder.layoutId())) {
            log("layoutVerNotMatched: layout are different: rowLayout=" + rowLayoutId + "; LayoutVersionHolder=" + layoutVerHolder, true);
            return true;
        }
        int rowLayoutVer = rowLayout.version();
        if (rowLayoutVer != layoutVerHolder.version()) {
            log("layoutVerNotMatched: same layout but different versions rowLayout.version=" + rowLayoutVer + "; LayoutVersionHolder=" + layoutVerHolder, true);
            return true;
        }
        return false;
    }

    public final ArrayList createViewHolders(View view, final BaseTableRow row) {
        final Layout rowLayout = getRowLayout(row);
        // Capacity covers the column holders plus the version holder and the possible expander and
        // child-rows holders.
        ArrayList result = new ArrayList(2 + rowLayout.allColumns().size());
        // The version holder is added before the try block. If the catch below replaces the list,
        // the new list again starts with a version holder, so the next layout check still works.
        result.add(new LayoutVersionHolder(rowLayout));//LayoutVersionHolder must be beginning of list. Do it here so that it is always added after weired exception.
        try{
            //base class must be always provide holders for his columns
            createLayoutViewHolders(view, row, rowLayout, result);
            // An expander holder is added only for rows that could be expanded and only with real
            // expand logic; a child-rows holder further needs allowComboPositions() and a non-zero
            // childRowsLayoutRes().
            if(row.couldBeExpanded() && TableExpandLogic.isNotNull(m_expandLogic)){
                final ViewHolder er = m_expandLogic.createExpanderViewHolder(view, row);
                if(er != null){
                    result.add(er);
                    child_rows:
                    if(PartitionAllocationHelper.allowComboPositions()){
                        final int childRowLayoutRes = childRowsLayoutRes();
                        // The labelled break leaves the child-rows block when no child layout
                        // resource is configured.
                        if(childRowLayoutRes == 0)break child_rows;
                        final ViewHolder crh = createChildViewHolders(view, rowLayout, childRowLayoutRes);
                        if(crh != null){
                            result.add(crh);
                        }
                    }
                }
            }
        }catch(NullPointerException ignored){
            S.err(ignored);
            // On a NullPointerException while building holders, the row keeps only its version
            // holder. It then binds nothing rather than binding part of its cells.
            result = new ArrayList();
            result.add(new LayoutVersionHolder(rowLayout));
        }
        return result;
    }

    /**
     * 0 disables child-row holders; subclasses return a layout resource to enable them.
     */
    public int childRowsLayoutRes() {
        return 0;
    }

    public final ViewHolder createChildViewHolders(View view, final Layout rowLayout, int childRowsLayoutRes){
        // A missing container is logged and yields null, which createViewHolders skips.
        final ViewGroup childRowsContainer = view.findViewById(R.id.child_rows_container_holder);
        if(childRowsContainer == null){
            S.err("no child_rows_container found");
            return null;
        }
        return new ChildRowsViewHolder(childRowsContainer, rowLayout, childRowsLayoutRes);
    }

    /**
     * Overwrite if you do not connect all columns with your UI.
     */
    public void createLayoutViewHolders(View view, BaseTableRow row, Layout rl, List result) {
        // Configurable columns are inflated as cells into cell_container and sized from the
        // shortest screen side; other columns bind views that already exist in the row layout. One
        // holder per column is appended to result in column order.
        final List cols = rl.allColumns();
        int minDisplaySize = minDisplaySize(m_context.activity());
        int extraWidth = 0;
        boolean extraWidthDone = false;
        final boolean addDividers = WebAppColumn.hasTwoRowColumn(cols);
        ViewGroup cellContainer = null;

        for (Object o : cols) {
            final Column col = (Column) o;
            ViewHolder currentViewHolder;
            if (col.isConfigurableColumn()) {
                // The container lookup, clearing and extra-width calculation run once, at the
                // first configurable column.
                if (!extraWidthDone) {
                    cellContainer = (ViewGroup) view.findViewById(R.id.cell_container);
                    //noinspection ConstantConditions
                    if (cellContainer == null) continue;
                    cellContainer.removeAllViews();
                    extraWidth = calcExtraWidth(cols, cellContainer);
                    // calcExtraWidth has already subtracted the padding on its own, so this
                    // reduces only the base used for each cell width below.
                    minDisplaySize -= getLeftRightPaddings(cellContainer);
                    extraWidthDone = true;
                }
                //inflate column
                final int cellLayoutId = col.cellLayoutId();
                final View child = m_inflater.inflate(cellLayoutId, cellContainer, false);
                if (Control.logAll()) {
                    ++m_cellsInflated;
                    final long curTime = System.currentTimeMillis();
                    final long millisDiff = curTime - m_lastCellInflateReportTime;
                    if (millisDiff > 1000) {
                        log("inflated " + m_cellsInflated + " cells in " + millisDiff + "ms", true);
                        m_cellsInflated = 0;
                        m_lastCellInflateReportTime = curTime;
                    }
                }
                cellContainer.addView(child);
                currentViewHolder = createColumnViewHolder(col, child, addDividers);

                if (currentViewHolder instanceof FixedColumnTextViewHolder) {
                    final FixedColumnTextViewHolder fixedColumnTextViewHolder = (FixedColumnTextViewHolder) currentViewHolder;
                    fixedColumnTextViewHolder.setFixedLayoutWidth(minDisplaySize);
                }
                // Every configurable cell gets this same fixed id.
                child.setId(1862861109);
                BaseUIUtil.accessabilityDescription(child, null, col.getIdForLogOrAqa() + ".cell");
                // Integer arithmetic: weight 25, display size 1080 less padding 40 gives 1040,
                // plus extra width 30 gives 25*1040/100+30 = 290 pixels.
                child.getLayoutParams().width = col.weight() * minDisplaySize / 100 + extraWidth;
            } else {
                //non configurable columns not assumed to be constant width
                currentViewHolder = createColumnViewHolder(col, view, addDividers);
                // The holder binds to the whole row view; if it exposes a screen-width view, that
                // view is stretched to the full screen width.
                final View screenWidthView = currentViewHolder.getScreenWidthView(view, row);//use full screen width
                if (screenWidthView != null) {
                    screenWidthView.getLayoutParams().width = BaseUIUtil.getScreenWidth(m_context.activity());
                }
            }
            // Runs once per column, for configurable and other columns alike.
            BaseUIUtil.adjustExpandRowWidthIfNeeded(view, BaseUIUtil.getScreenWidth(m_context.activity()));
            // Holders that support extra width get the same extra width that was added to the
            // cell's layout width.
            if (extraWidth > 0 && currentViewHolder instanceof IExtraWidthSupport) {
                ((IExtraWidthSupport) currentViewHolder).extraWidth(extraWidth);
            }
            result.add(currentViewHolder);
        }
    }

    public ViewHolder createColumnViewHolder(Column col, View child, boolean addDividers) {
        return col.createColumnViewHolder(child, addDividers);
    }

    /**
     * Spreads whatever the screen width leaves beyond the weighted widths evenly across
     * configurable columns. E.g. display 1080, padding 40, no header extras leaves remaining 1040;
     * weights 50 and 30 give 520+312 = 832; screen 1920 gives sumWidth 1880, so each gets
     * (1880-832)/2 = 524.
     */
    public int calcExtraWidth(List columns, ViewGroup view) {
        final int reservedFixWidth = 0;
        final int lrPadding = getLeftRightPaddings(view);
        final int minDisplaySize = minDisplaySize(m_context.activity());
        final int remainingWidth = minDisplaySize - lrPadding - reservedFixWidth;

        final int screenWidth = BaseUIUtil.getScreenWidth(m_context.activity());
        final int extraPaddings = lrPadding;
        final int sumWidth = screenWidth - extraPaddings;

        int remaining = remainingWidth;
        for (Object columnObj : columns) {
            // headerExtraWidth is subtracted for every column, configurable or not.
            remaining -= ((Column) columnObj).headerExtraWidth();
        }

        int columnWidth = 0;
        int countConfigColumn = 0;
        for (Object column2Obj : columns) {
            Column column2 = (Column) column2Obj;
            if (column2.isConfigurableColumn()) {
                columnWidth += column2.weight() * remaining / 100;
                ++countConfigColumn;
            }
        }
        // Returns 0 when there are no configurable columns or when they already fill the available
        // width.
        if (countConfigColumn > 0 && sumWidth > columnWidth) {
            return (sumWidth - columnWidth) / countConfigColumn;
        } else {
            return 0;
        }
    }

    public static int getLeftRightPaddings(ViewGroup view) {
        return view.getPaddingRight() + view.getPaddingLeft();
    }

    /**
     * Every holder, including the leading LayoutVersionHolder, gets update(position, row); a
     * holder that returns a row-header view makes its headers adjust for that row.
     */
    public void bindViewHolder(View view, final BaseTableRow row, final ArrayList holders, int position) {
        //bind row to UI
        for (Object holder1 : holders) {
            ViewHolder holder = (ViewHolder) holder1;
            holder.update(position, row);
            View cell = holder.getRowHeader(view, row);
            if (cell != null) {
                adjustHeaders(cell, row);
            }
        }
    }

    /**
     * A pending pacer message is rescheduled with the new delay, counted from now, only when the
     * delay actually changed; otherwise the new delay applies from the next paced refresh.
     */
    public void pace(final long millis) {
        if (s_noPace) return;
        //UI-Update machanism
        if (millis != m_updatesPaceMs && m_updatesPacer.hasMessages(1)) {//pace changed?
            m_updatesPacer.removeMessages(1);
            m_updatesPacer.sendEmptyMessageDelayed(1, millis);
        }
        m_updatesPaceMs = millis;
        if (Control.logAll()) log("Pace set to:" + millis, false);
    }

    /**
     * With pace 500 and an unchanged row count, the first call refreshes and schedules message 1;
     * calls within the next 500 ms only set the skip flag, and the message then runs one refresh.
     */
    public void notifyChange() {
        final int currentRowsNum = getCount();
        // A change in row count bypasses pacing, so a row that exists only between two paced
        // refreshes is still shown.
        if (currentRowsNum != m_lastKnownRowsNum) {//paced would hide row seen for only one notify
            if (Control.logAll()) {
                log("rows num changed - notify without pace (" + m_lastKnownRowsNum + "->" + currentRowsNum + ")", true);
            }
            runOnUiThread(CHANGE_NOTIFIER);
        } else if (m_updatesPaceMs == 0) {//not using pace
            runOnUiThread(CHANGE_NOTIFIER);
        } else {//using pace
            if (!m_updatesPacer.hasMessages(1)) {
                runOnUiThread(CHANGE_NOTIFIER);
                m_updatesSkippedDueToPase = false;//executed now - ignore flag
                m_updatesPacer.sendEmptyMessageDelayed(1, m_updatesPaceMs);
                if (Control.logAll()) log("Table executed pacer started", true);
            } else {
                m_updatesSkippedDueToPase = true;
            }
        }
        // Recorded on every call, including skipped ones.
        m_lastKnownRowsNum = currentRowsNum;
    }

    /**
     * Updates can be ignore only for situations not mentioned in the viewport,
     * so don't forget to call it prior to setView()!
     * Note: If using the new notifyChange( row ) call this will allow to only
     * update the requested row avoiding the need to refresh the complete list.
     */
    public void viewPort(int first, int num) {
        // The end is first+num and inViewport includes both bounds, so first 10 and num 5 cover
        // rows 10 through 15.
        m_firstVisibleRow = first;
        m_lastVisibleRow = first + num;
        if (Control.logAll()) log("View port set:" + m_firstVisibleRow + "-" + m_lastVisibleRow, false);
    }

    /**
     * Calling this method will enable fast update mode, you must tell whether
     * a listview is attached
     *
     */
    public void notifyChange( final BaseTableRow row ) {
        // With a ListView, a UI-thread lookup rebinds the row's view if it is visible, ignores it
        // if it is off screen, and uses notifyChangeInt if it is not in the list. Without a
        // ListView, notifyChangeInt is used directly.
        if ( PerformanceStatMgr.s_countStat )
            s_notifyChangeStat.enter();
        if (m_listView != null) {
            runOnUiThread(new Runnable() {
                @SuppressWarnings("deprecation")
                public void run() {
                    if ( PerformanceStatMgr.s_countStat )
                        s_notifyChangeUiStat.enter();
                    final int position = getSortedRows().indexOf( row );
                    if(position >= 0) {
                        final int first = m_listView.getFirstVisiblePosition();
                        if(position >= first && position <= m_listView.getLastVisiblePosition()) {
                            if( s_notifySingleRow ) {
                                // ListView children cover only the visible rows, so the child
                                // index is the position minus the first visible position.
                                final View view = m_listView.getChildAt( position - first );
                                if(view != null) {
                                    // A view tagged as a footer means the adapter and ListView
                                    // positions disagree, so a full refresh is used instead.
                                    if( view.getTag( R.integer.is_footer_view_key ) != null ) {
                                        S.warning( "list-adapter not in sync, notifySingleRow ignored");
                                        notifyChange();
                                    }
                                    else {
                                        // The result is not attached to the list, so the screen
                                        // updates only when getView rebinds the passed view in
                                        // place.
                                        getView( position, view, m_listView);
                                    }
                                }
                            }
                            else {
                                notifyChange();
                            }
                        } else if ( PerformanceStatMgr.s_countStat )
                            s_invisibleRowUpdate++;
                    }
                    else {
                        notifyChangeInt( row );
                    }
                    if ( PerformanceStatMgr.s_countStat )
                        s_notifyChangeUiStat.exit();
                }
            });
        }
        else {
            notifyChangeInt( row );
        }
        // Exits right after posting, so this stat does not include the time of the posted
        // runnable.
        if ( PerformanceStatMgr.s_countStat )
            s_notifyChangeStat.exit();
    }

    /**
     * With no viewport, this is a full refresh. Otherwise the row's index is checked on the UI
     * thread, and a row missing from the list (index -1) causes no refresh when the viewport
     * starts at 0 or later.
     */
    public void notifyChangeInt( final BaseTableRow row) {
        if (!isViewportSet()) {//no viewport set: refresh the complete list
            notifyChange();
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                final int rowNum = getSortedRows().indexOf(row);
                if (inViewport(rowNum)) {
                    notifyChange();
                }
            }
        });
    }

    public void notifyChange(final int[] rows) {
        // An empty array also falls back to a full refresh.
        if (m_firstVisibleRow == -1 || rows.length == 0) {//no viewport set: refresh the complete list
            notifyChange();
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // The return skips the refresh when no listed row is in the viewport; break leaves
                // the block so only one refresh runs, even if several rows are visible.
                outer:
                {
                    for (int rowNum : rows) {
                        if (inViewport(rowNum)) {
                            break outer;
                        }
                    }
                    return;
                }
                notifyChange();
            }
        });
    }

    public void notifyChange(final int rowNum) {
        if (m_firstVisibleRow == -1) {//no viewport set: refresh the complete list
            notifyChange();
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if (inViewport(rowNum)) {
                    notifyChange();
                }
            }
        });
    }

    public void notifyInvalidate() {
        BaseUIUtil.checkUiThread();
        runOnUiThread(INVALIDATE_NOTIFIER);
    }

    public boolean isViewportSet() {
        return m_firstVisibleRow != -1;
    }

    /**
     * Both bounds are inclusive.
     */
    public final boolean inViewport(int rowNum) {
        return rowNum <= m_lastVisibleRow && rowNum >= m_firstVisibleRow;
    }

    /**
     * Hook that runs before every full refresh posted by CHANGE_NOTIFIER or INVALIDATE_NOTIFIER.
     */
    public void setEmptyText() {
    }

    /**
     * Returning false sets the header container's height to 0 whenever the header is rebuilt.
     */
    public boolean showHeader() {
        return true;
    }


    @Override
    public void adjustHeaders() {
        adjustHeaders(null);
    }

    public void adjustHeaders(View view) {
        adjustHeaders(view, null);
    }

    /**
     * The header container's tag caches a LayoutVersionHolder for m_layout, and a matching version
     * (the id is not compared) returns early, so a rebuild needs a version increase. Without a
     * row, the fixed headers are sized to the screen width first; with a row, the configurable
     * headers use the row's layout.
     */
    public void adjustHeaders(View view, final BaseTableRow row/*optional for columns which depend on row*/) {
        Layout rl = null;
        final ViewGroup containerOfHeaderCells = headerContainer(view);
        if (containerOfHeaderCells != null) {
            final LayoutVersionHolder layoutVerHolder = (LayoutVersionHolder) containerOfHeaderCells.getTag();
            // If no container is found, nothing is cached and the headers are rebuilt on every
            // call.
            if (layoutVerHolder != null && layoutVerHolder.version() == m_layout.version()) {
                return;//we alaready adjusted headers for this layout
            }
            containerOfHeaderCells.setTag(new LayoutVersionHolder(m_layout));
            if (!showHeader()) {
                ViewGroup.LayoutParams lp = containerOfHeaderCells.getLayoutParams();
                lp.height = 0;
                containerOfHeaderCells.setLayoutParams(lp);
            }
        }
        if (row == null) {
            final int width = BaseUIUtil.getScreenWidth(m_context.activity());
            adjustHeaders(width);
        } else {
            rl = getRowLayout(row);
        }
        adjustConfigurableHeaders(view, rl);
    }

    /**
     * Cell widths are based on the shortest screen side by default, so the weighted part stays the
     * same in both orientations.
     */
    public int minDisplaySize(Context context) {
        return BaseUIUtil.screenShortestSide(context);
    }

    /**
     * Rebuilds the header row for configurable columns: the container is cleared except for the
     * anchor, and cells are chained end to end, each sized like the row cells plus
     * headerExtraWidth; a spacer then fills the leftover width.
     */
    public final void adjustConfigurableHeaders(final View optionalView, Layout rl) {
        final int minDisplaySize = minDisplaySize(m_context.activity());
        // A zero or negative display size leaves the header untouched.
        if (minDisplaySize <= 0) return;
        if (rl == null) {
            rl = m_layout;
        }
        final List cols = rl.allColumns();
        final int columnPadding = L.getDimensionPixels(R.dimen.table_header_column_gap);
        int columnWidthSum = 0;
        int lrPaddings = 0;
        int extraWidth = 0;
        boolean extraWidthDone = false;
        ViewGroup container = null;
        View anchor = null;
        int i = 0;
        Map headerTitleCells = new HashMap();
        for (Object colObj : cols) {
            final Column col = (Column) colObj;
            if (!col.isConfigurableColumn()) {
                continue;//handled in base class
            }
            if (!extraWidthDone) {
                extraWidthDone = true;
                // This path needs a header container whenever the layout has a configurable
                // column.
                container = headerContainer(optionalView);
                container.setPaddingRelative(container.getPaddingStart(), 0, container.getPaddingEnd(), 0);
                anchor = container.findViewById(R.id.anchor);
                // The anchor is removed with the other children and added back first, so it stays
                // the first child.
                container.removeAllViews();
                extraWidth = calcExtraWidth(cols, container);
                lrPaddings = getLeftRightPaddings(container);
                if (anchor != null) {
                    container.addView(anchor);
                    anchor.setPaddingRelative(anchor.getPaddingStart(), columnPadding, anchor.getPaddingEnd(), columnPadding);
                }
            }
            // When the layout has no anchor, one is inflated once, before the first header cell.
            if (anchor == null && i == 0) {
                addAnchor(container);
                anchor = container.findViewById(R.id.anchor);
                anchor.setPaddingRelative(anchor.getPaddingStart(), columnPadding, anchor.getPaddingEnd(), columnPadding);
            }
            final View headerCell = inflateHeaderCell(col);
            final int captionResourceId = col.headerCellResourceId();
            final TextView textView = (TextView) headerCell.findViewById(captionResourceId);
            if(textView!=null) {
                headerTitleCells.put(col, textView);
            }
            // Header ids are consecutive from a fixed base, so updateHeaderCellLayout can place
            // each cell after the id one below its own.
            headerCell.setId(1862861109 + i);
            container.addView(headerCell);

            // Weight 25, display 1080, paddings 40, extra width 30 and header extra 10 give
            // 25*1040/100+30+10 = 300 pixels.
            final int cellWidth = col.weight() * (minDisplaySize - lrPaddings) / 100 + extraWidth + col.headerExtraWidth();
            columnWidthSum += cellWidth;

            updateHeaderCellLayout(container, headerCell, cellWidth);
            // Receives null when the header cell has no caption view.
            col.setupHeader(textView);
            ++i;
        }

        addSpacerIfNeeded(container, columnWidthSum);
        // Caption text size is adjusted across all collected title cells, only for layouts that
        // support web-app columns.
        if (layout().supportsWebAppColumns()) {
            BaseFixedColumnTableRowAdapter.adjustColumnsHeaderMinTextSize(headerTitleCells, m_context);
        }
    }

    @Nullable
    public final ViewGroup headerContainer(View optionalView) {
        // Without a view, the container is looked up through the adapter context; the background
        // is set again on each lookup.
        ViewGroup containerOfHeaderCells = (ViewGroup) (optionalView == null ? findViewById(R.id.header_container) : optionalView.findViewById(R.id.header_container));
        if (containerOfHeaderCells != null) {
            containerOfHeaderCells.setBackground(m_tableHeaderBG);
        }
        return containerOfHeaderCells;
    }

    /**
     * Sets the cell width; TextView cells also align on the anchor's baseline and get header
     * padding. A cell that is the container's only child starts at the parent start; any other
     * cell goes after the view whose id is one below its own.
     */
    private static void updateHeaderCellLayout(ViewGroup container, View headerCell, int cellWidth) {
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headerCell.getLayoutParams();
        lp.width = cellWidth;
        if (headerCell instanceof TextView) {
            lp.addRule(RelativeLayout.ALIGN_BASELINE, R.id.anchor);
            headerCell.setPaddingRelative(
                    headerCell.getPaddingStart(),
                    L.getDimensionPixels(R.dimen.component_med1_gap),
                    headerCell.getPaddingEnd(),
                    L.getDimensionPixels(R.dimen.table_header_column_gap)
            );
        }
        if (container.getChildCount() == 1)
            lp.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        else
            lp.addRule(RelativeLayout.END_OF, headerCell.getId() - 1);
    }

    /**
     * The anchor is centred vertically at the start and serves as the baseline reference for
     * TextView header cells.
     */
    private void addAnchor(ViewGroup container) {
        final View anchor = m_inflater.inflate(R.layout.table_header_anchor, container, false);
        container.addView(anchor);
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
    }

    public View inflateHeaderCell(Column col) {
        final int layoutId = col.headerCellLayoutId();
        // Inflated without a parent, so the cell gets its layout params from the container when
        // addView is called.
        final View headerCell = m_inflater.inflate(layoutId, null, false);
        final TextView headerTextView = (TextView) headerCell.findViewById(col.headerCellResourceId());
        if (headerTextView == null) {
            S.err("no headerCell for column " + col.getIdForLogOrAqa() + " found");
        } else {
            // Ties the caption to the sort model so that tapping it sorts by this column; it is
            // also announced as a button.
            m_sortModel.install(headerTextView, col);
            AccessibilityUtils.setButtonRole(headerTextView);
        }
        return headerCell;
    }

    /**
     * Hook: extra pixels added to the spacer width.
     */
    public int extraPixelForOverscroll() {
        return 0;
    }

    /**
     * The child count is taken before the spacer is added. E.g. screen 1920, paddings 40 and
     * columns totalling 1500 give a spacer of 380 plus the overscroll extra; columns wider than
     * 1880 get no spacer.
     */
    public void addSpacerIfNeeded(ViewGroup container, int columnWidthSum) {
        if (container == null) {
            return;
        }
        final int cols = container.getChildCount();
        final int extraPaddings = getLeftRightPaddings(container);
        final int screenWidth = BaseUIUtil.getScreenWidth(m_context.activity());
        final int freeSpace = screenWidth - extraPaddings;
        if (columnWidthSum > freeSpace) {
            return;
        }
        final int spacerWidth = freeSpace - columnWidthSum + extraPixelForOverscroll();
        if (spacerWidth > 0) {
            final View v = new View(container.getContext());
            container.addView(v);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            lp.width = spacerWidth;
            lp.height = 10;
            lp.addRule(RelativeLayout.END_OF, 1862861107 + cols);//id of the last header cell
        }
    }

    /**
     * Sizes headers of non-configurable columns, found by resource id through the adapter context.
     * Switchable columns and FixedColumnTextView headers get only a minimum width, and only if
     * respectHeaderWeight(); the rest get a fixed width, with span headers absorbing the widths of
     * the columns they span.
     */
    public void adjustHeaders(int width) {
        if (width <= 0) return;
        ViewGroup.LayoutParams currentMultiRowSpanStartLp = null;
        int currentMultiRowSpanCount = 0;
        final List cols = m_layout.allColumns();
        for (Object colObj : cols) {
            final Column col = (Column) colObj;
            if (col.isConfigurableColumn()) continue;
            final int resourceId = col.resourceId();
            // A negative resource id marks a column with no header view.
            if (resourceId < 0) continue;
            final String text = col.title();
            TextView v;
            v = (TextView) findViewById(resourceId);
            if (v == null) {
                log("unable to find header for " + text, false);
            } else {
                // toUpperCase() without arguments uses the device's default locale.
                v.setText(text.toUpperCase());
                if (col.switchable() || v instanceof FixedColumnTextView) {
                    if (col.respectHeaderWeight()) {
                        v.setMinimumWidth(col.weight() * width / 100);
                    }
                } else {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    //for col span>1 the first column takes the width of all spanned columns
                    final int colWidth = col.weight() * width / 100;
                    // Width 1000 with a span-3 header of weight 20 followed by weights 10 and 15:
                    // the span header gets 200, then 100 and 150 are added to reach 450, and both
                    // following headers get width 0.
                    if (currentMultiRowSpanStartLp != null && currentMultiRowSpanCount > 0) {
                        lp.width = 0;//ignore weight for following columns
                        currentMultiRowSpanStartLp.width += colWidth;
                        if (--currentMultiRowSpanCount < 1) {
                            currentMultiRowSpanStartLp = null;
                        }
                    } else {
                        lp.width = colWidth;
                        if (col instanceof Column.ISpanColumnHeader) {
                            currentMultiRowSpanCount = ((Column.ISpanColumnHeader) col).span() - 1;
                            currentMultiRowSpanStartLp = lp;
                        }
                    }
                }
                v.setGravity(col.align());
            }
        }
    }

    /**
     * @param columnId column to sort by; no initial sort is done if null
     * @param ascending sort direction
     */
    public void initialSort(final String columnId, Boolean ascending){
        final Column c = m_layout.getColumn(columnId);
        m_sortModel.init(c, ascending, false);
        if(columnId != null){
            final List rows = getRows();
            m_sortedRows = m_sortModel.initialSort(rows);
            calculateFilteredRows();
        }
    }

    /**
     * @param pageKey Optional. Needed for pages with different sorting like clicked home screen.
     *                Can be null.
     */
    public void initialSort(final String pageKey) {
        // No layout means no key and nothing is restored; a key never saved yields null values and
        // so no initial sort.
        final String key = createSaveSortKey(pageKey);
        if(BaseUtils.isNull(key)){
            return;
        }
        final String columnId = (String) s_pageSortColumns.get(key);
        final Boolean sortDirection = (Boolean) s_pageSortDirections.get(key);
        initialSort(columnId, sortDirection);
    }

    /**
     * Saves sorting for the layout [and page]. If no sorting given (columnId null) then
     * it resets sorting to default.
     *
     * @param pageKey Optional. Needed for pages with different sorting like clicked home screen.
     *                Can be null .
     * @param ascending sort direction
     */
    public void saveSorting(final String pageKey, final String columnId, final Boolean ascending){
        // A null columnId is stored as given, and initialSort later reads it as no sort.
        final String key = createSaveSortKey(pageKey);
        if(BaseUtils.isNull(key)){
            S.err("Failed to save sorting since layout is unknown.");
            return;
        }
        s_pageSortColumns.put(key, columnId);
        s_pageSortDirections.put(key, ascending);
    }

    /**
     * Key built from the layout type id and the optional page key.
     * Returns null if the layout is unknown.
     */
    private String createSaveSortKey(final String pageKey){
        final Layout layout = layout();
        if(layout == null) return null;
        final String key = layout.layoutType().id();
        // E.g. layout type id "positions" and page key "home" give "positions_home"; without a
        // page key the bare type id is used.
        return BaseUtils.isNotNull(pageKey) ? (key + "_" + pageKey) : key;
    }

    /**
     * The maps are static, so this clears the saved sorting for every adapter.
     */
    public static void resetSavedSorting() {
        s_pageSortColumns.clear();
        s_pageSortDirections.clear();
    }

    /**
     * Only the first switchable column changes mode. adjustHeaders() returns early while the
     * header's cached version equals the layout version, so the headers show the new mode once
     * that version has changed.
     */
    public void switchToNextColumnMode() {
        for (Object colObj : m_layout.allColumns()) {
            Column col = (Column) colObj;
            if (col.switchable()) {
                col.switchToNextMode();
                adjustHeaders();
                break;
            }
        }
    }

    /**
     * @return -1 if not found
     */
    public int indexOf(ICriteria crit) {
        // Scans the visible list, so the index matches getItem positions.
        final List sortedRows = getSortedRows();
        for (int i = 0; i < sortedRows.size(); i++) {
            BaseTableRow item = (BaseTableRow) sortedRows.get(i);
            if (crit.accept(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onSort(Column col, Boolean ascending, boolean ctrlHold, boolean invertOrder) {
        // The arguments are not used here; the rows are resorted through m_sortModel and the list
        // is refreshed.
        sortRowsForcedAndNotify();
        return true;
    }

    /**
     * sort the rows and notifies any registered observers for
     * changes  in the adapter of the sorted rows.
     */
    public void sortRowsForcedAndNotify() {
        // The forced resort also increases the layout version, which makes recycled row views and
        // the header rebuild.
        updateSortedRows(true, true);
        notifyChange();
    }

    /**
     * Will sort and filter rows if resortNeeded or forced.
     * @param increaseVersion should layout version be increased.
     * @param forceResort ignore resortNeeded flag and sort list.
     * @return true if list sorted
     */
    public boolean updateSortedRows(boolean increaseVersion, boolean forceResort) {
        // resortNeeded() returns true by default, so forceResort matters only when a subclass
        // overrides it.
        final boolean needsSorting = resortNeeded() || forceResort;
        if (needsSorting) {
            updateSortedRowsInt();
            calculateFilteredRows();
            if (increaseVersion) {
                layout().increaseVersion();
            }
        }
        return needsSorting;
    }

    //overwrite to calculate sorted rows differently
    public void updateSortedRowsInt() {
        // Sorts the full getRows() list; filtering is applied afterwards by calculateFilteredRows.
        m_sortedRows = m_sortModel.sort(getRows());
    }

    /**
     * Filters rows based on m_rowFilterPredicate and stores filtered results in m_filteredRows
     */
    public void calculateFilteredRows(){
        // Without a predicate, m_filteredRows is left as it was; getSortedRows ignores it in that
        // case.
        if (m_rowFilterPredicate != null){
            List filteredRows = new ArrayList();

            // Before any sort, the raw getRows() list is filtered.
            List sortedRows = m_sortedRows != null ? m_sortedRows : getRows();

            BaseTableRow row;

            for (Iterator iter = sortedRows.iterator(); iter.hasNext(); ) {
                row = (BaseTableRow)iter.next();
                if (m_rowFilterPredicate.test(row)){
                    filteredRows.add(row);
                }
            }
            m_filteredRows = filteredRows;
        }
    }


    /**
     * filters the rows and notifies any registered observers for
     * changes  in the adapter of the rows.
     */
    public void calculateFilteredRowsAndNotify() {
        calculateFilteredRows();
        notifyChange();
    }

    /**
     * @return sorted list of rows, filtered if a filter predicate is set.
     */
    public List getSortedRows() {
        // Returns m_filteredRows as it stands, so calculateFilteredRows must have run since the
        // predicate was set.
        if (m_rowFilterPredicate != null) {
            return m_filteredRows;
        }
        return getNonFilteredSortedRows();
    }

    public final List getNonFilteredSortedRows() {
        List sortedRows = m_sortedRows;
        if (sortedRows == null) {
            return getRows();
        }
        return sortedRows;
    }
    
    public void resetSortedRows() {
        // Afterwards the unsorted getRows() list is shown until the next sort; m_filteredRows is
        // not cleared.
        m_sortedRows = null;
    }

    /**
     * Always sort on adapter reset/full refresh?
     */
    public boolean resortNeeded() {
        return true;
    }

    public SortingModel sortingModel() {
        return m_sortModel;
    }

    public Layout layout() {
        return m_layout;
    }

    public Layout getRowLayout(BaseTableRow row) {
        return m_layout;
    }

    public abstract List getRows();

    /**
     * Snapshot of a layout's id and version at creation. It is the first entry of every row holder
     * list and the tag of the header container, and its update does nothing, so binding passes
     * through it.
     */
    public static class LayoutVersionHolder extends ViewHolder {
        public final String m_layoutId;
        public final int m_version;

        public LayoutVersionHolder(final Layout rl) {
            super(null);
            m_layoutId = rl.layoutId();
            m_version = rl.version();
        }

        public final int version() {
            return m_version;
        }

        public final String layoutId() {
            return m_layoutId;
        }

        @Override
        public void update(BaseTableRow row) {
        }

        @Override
        public String toString() {
            return "LayoutVersionHolder{" +
                    "layoutId='" + m_layoutId + '\'' +
                    ", version=" + m_version +
                    '}';
        }
    }

    /**
     * The flag c is passed through unchanged to S.log.
     */
    static private void log(String text, boolean c) {
        S.log("BaseTableAdapter:" + text, c);
    }

    public void onExpandedRowDataUpdate( final IExpanderDataProvider dataProvider ) {
        // These expand helpers call m_expandLogic directly, so they need the expand logic to be
        // non-null.
        m_expandLogic.onExpandedRowDataUpdate( dataProvider, getSortedRows(), m_context );
    }

    public boolean expandRow(int position) {
        return m_expandLogic.expandRow(position, getSortedRows());
    }

    public boolean canExpandRowNow(int position) {
        return m_expandLogic.canExpandRowNow(position, getSortedRows());
    }

    public TableExpandLogic expandLogic() {
        return m_expandLogic;
    }

    public void collapseAll(List rows) {
        if(TableExpandLogic.isNotNull(m_expandLogic)){
            m_expandLogic.collapseAll(rows);
            // Notifies observers directly, bypassing pacing and the empty-text hook.
            notifyDataSetChanged();
        }
    }

    public BaseTableRow getExpandedRow(List rows) {
        return m_expandLogic.getExpandedRow(rows);
    }

    public void fireRestoreExpandedRow( final String expandedRowOrderLinkIdOrNull, final int expandHeightToUse ) {
        // Posted to the UI thread, so the restore works on the row list as it stands when the
        // runnable runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_expandLogic.restoreExpandedRow(getSortedRows(), expandedRowOrderLinkIdOrNull, expandHeightToUse);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // The position is mapped to its row and the type comes from the overridable row hook.
        return getItemViewType(getItem(position));
    }

    /**
     * Hook called after a child row's background has been set on click.
     */
    public void onChildRowClick(BaseTableRow rowItem) {
    }

    /**
     * Lives inside an expandable row: it rebuilds child row views through reset() when the counts
     * disagree, otherwise it rebinds the existing ones. Each child row holder owns cell holders
     * built from the parent's layout.
     */
    @SuppressWarnings("WeakerAccess")
    public class ChildRowsViewHolder extends ViewHolder{
        public final Layout m_childRowLayout;
        public final ViewGroup m_childRowsContainer;
        public final List m_rowHolders = new ArrayList();
        public final View m_childSectionContainer;

        /**
         * Creates child rows and adds them to the container. Initially collapsed till
         * we have some rows to show we should render.
         */
        public ChildRowsViewHolder(final ViewGroup childRowContainerHolder, final Layout rowLayout, final int childRowsLayoutRes){
            super(null);
            m_childRowLayout = rowLayout;
            // Existing views are cleared before the section is inflated and attached to the
            // container holder.
            childRowContainerHolder.removeAllViews();
            m_childSectionContainer = m_inflater.inflate(childRowsLayoutRes, childRowContainerHolder, true);
            m_childRowsContainer = m_childSectionContainer.findViewById(R.id.child_rows_container);
        }

        @Override
        public void update(final BaseTableRow row) {
            // Collapsed rows are not updated, so their child views keep what was last bound.
            if(row.expanded()){
                final List childRows = row.getChildRows();
                final int rowsInRow = childRows.size();
                final int cellHolderCount = m_rowHolders.size();
                final int childContainerCount = m_childRowsContainer.getChildCount();
                // Rebuilds when the child row, holder and view counts disagree, e.g. 3 holders but
                // 4 child rows; equal counts only rebind.
                if(rowsInRow != cellHolderCount || cellHolderCount != childContainerCount){
                    reset(childRows);
                }
                for(int i=0, imax = rowsInRow ; i<imax ; ++i){
                    final BaseTableRow r = (BaseTableRow) childRows.get(i);
                    final ChildRowViewHolder viewHolder = (ChildRowViewHolder) m_rowHolders.get(i);
                    // Each child holder gets its index within the child list, not the parent's
                    // position.
                    viewHolder.update(i, r);
                }
            }
        }

        public final void reset(List childRows) {
            m_rowHolders.clear();
            m_childRowsContainer.removeAllViews();
            // No child rows hides the whole child section.
            if(childRows.isEmpty()){
                m_childSectionContainer.setVisibility(View.GONE);
            }else{
                for (Object childRow1 : childRows) {
                    BaseTableRow childRow = (BaseTableRow) childRow1;
                    // Child rows are inflated with the adapter's getRowResourceId, like top-level
                    // rows.
                    final int rowResourceId = BaseTableAdapter.this.getRowResourceId(childRow);
                    final View row = m_inflater.inflate(rowResourceId, m_childRowsContainer, false);
                    m_childRowsContainer.addView(row);
                    final ChildRowViewHolder childRowViewHolder = new ChildRowViewHolder(row, childRow);
                    m_rowHolders.add(childRowViewHolder);
                }
                m_childSectionContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Binds one child row view: its cells come from createLayoutViewHolders, and a click tints
         * the row and reports the child row.
         */
        public class ChildRowViewHolder extends ViewHolder {
            public final List m_cellHolders = new ArrayList();
            public final BaseTableRow m_childRow;
            public final int m_bgColor;

            public ChildRowViewHolder(final View row, final BaseTableRow childRow) {
                super(row);
                m_childRow = childRow;
                // The colour is read from the theme once, at creation, and applied on each click.
                m_bgColor = BaseUIUtil.getColorFromTheme(row, R.attr.table_header_bg);
                // Cells are built with the parent row's layout, not getRowLayout(childRow).
                BaseTableAdapter.this.createLayoutViewHolders(row, childRow, m_childRowLayout, m_cellHolders);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setBackgroundColor(m_bgColor);
                        onChildRowClick(m_childRow);
                    }
                });
            }

            @Override
            public void update(final int position, final BaseTableRow row) {
                // Rebinds every cell holder with the child's index; the single-argument update
                // below does nothing.
                for (Object cellHolder1 : m_cellHolders) {
                    ViewHolder cellHolder = (ViewHolder) cellHolder1;
                    cellHolder.update(position, row);
                }
            }

            @Override
            public void update(final BaseTableRow row) {
            }
        }
    }
}
