/*
 * Shows an option chain as three side-by-side lists: call columns in the left list, the strike in
 * the middle list, and put columns in the right list. Each list has its own adapter, but all three
 * read one shared row list. The outer adapter rebuilds that list from an OptionChainPage and
 * measures one row to get a common row height. It attaches the list adapters only when
 * animationEnded runs, and it drops change notifications until then. The middle list is the
 * master: its scrolling saves the page position and, after a short delay, requests leg details for
 * the visible strikes as contiguous ranges. Once all three lists go idle, the two side lists snap
 * back to the master's position.
 */
package com.lannelor.activity.combo;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.combo.IColorProvider;
import com.lannelor.shared.activity.combo.IOptionChainProvider;
import com.lannelor.shared.activity.combo.IOptionChainTableAdapter;
import com.lannelor.shared.activity.combo.OptionChainPage;
import com.lannelor.shared.activity.combo.OptionChainRow;
import com.lannelor.shared.columnchooser.FixFieldDataProviderParams;
import com.lannelor.shared.columnchooser.IWebAppColumnHolder;
import com.lannelor.shared.columnchooser.WebAppColumn;
import com.lannelor.shared.columnchooser.WebAppColumnTouchHandler;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.SyncEventRelativeLayout;
import com.lannelor.shared.ui.ViewSwiper;
import com.lannelor.shared.ui.component.HScroll;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.BaseTableAdapter;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ICriteria;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.connection.util.StatDataNano;

import combo.OptionChainLegData;

import contract.Right;

import control.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import utils.S;

public class OptionChainTableAdapter implements IOptionChainTableAdapter {

    /**
     * Percentage of the shorter display side given to the middle strike column; the constructor
     * uses it to size that column.
     */
    public static final int STRIKE_COLUMN_WEIGHT = L.getInteger(R.integer.strike_column_weight);
    /**
     * Label prefix for the implied volatility text that updateFromRecord writes into the header.
     */
    public static final String IV = L.getString(R.string.IV);
    /**
     * Static, so every adapter instance adds its getView timings to one shared counter, and only
     * while OptPerfStatMgr.s_countStat is set.
     */
    public static StatDataNano s_getViewStat = new StatDataNano();

    /**
     * Adapter for one side table, either calls or puts, chosen by m_isCallRight; the same flag
     * picks the leg data its option chain columns show and goes with every click sent to the
     * parent's onClick.
     */
    public class OptionChainSubTableAdapter extends BaseTableAdapter {

        public final OptionChainTableAdapter m_parentAdapter;
        public final boolean m_isCallRight;
        public final IColorProvider m_colorProvider;
        public final int m_layoutWidth;
        public final FixFieldDataProviderParams m_dataProviderParams;
        /**
         * Same list object as the parent's m_rows, passed in by the constructor, so the parent's
         * in-place clear and refill shows up here without reassignment.
         */
        public List m_ocRows;

        public OptionChainSubTableAdapter(Activity context, int layoutId, boolean isCallRight, OptionChainTableAdapter parentAdapter,
                List rows, IColorProvider colorProvider, int layoutWidth) {
            super(context, layoutId, BaseLayoutManager.getOptionChainLayout());
            m_parentAdapter = parentAdapter;
            m_ocRows = rows;
            m_isCallRight = isCallRight;
            m_colorProvider = colorProvider;
            m_layoutWidth = layoutWidth;
            // Created only when the layout supports web app columns; otherwise null, and that null
            // is what createColumnViewHolder hands to web app holders.
            m_dataProviderParams = layout().supportsWebAppColumns() ? new FixFieldDataProviderParams().optChainCallRight(m_isCallRight) : null;
        }

        @Override
        public void adjustHeaders() {
            // Header alignment is done against one of the two horizontal scrollers, picked by the
            // right flag.
            View hScroll = m_parentAdapter.contentView().findViewById(m_isCallRight ? R.id.right_scroll : R.id.left_scroll);
            super.adjustHeaders(hScroll);
        }

        @Override
        public int calcExtraWidth(List columns, ViewGroup viewGroup) {
            int viewGroupPadding = getLeftRightPaddings(viewGroup);
            int minDisplaySize = minDisplaySize(viewGroup.getContext()) - viewGroupPadding;
            int effectiveWidth = m_layoutWidth - viewGroupPadding;

            // Header extras come off the base first, so the percentage weights apply only to what
            // is left.
            for (Object column : columns) {
                minDisplaySize -= ((Column) column).headerExtraWidth();
            }

            int totalWidth = 0;
            int columnCount = 0;
            for (Object column : columns) {
                // Weight is a percentage of the base, and each column's share is truncated
                // separately by integer division.
                totalWidth += (minDisplaySize * ((Column) column).weight() / 100);
                columnCount++;
            }

            // When the weighted columns already reach the effective width, the result is 0, so
            // columns are never narrowed.
            return (effectiveWidth > totalWidth) ? ((effectiveWidth - totalWidth) / columnCount) : 0;
        }

        @Override
        public void addSpacerIfNeeded(ViewGroup tableContent, int totalWidth) {
            if (tableContent == null) {
                return;
            }

            int viewCount = tableContent.getChildCount();
            int leftRightPaddings = getLeftRightPaddings(tableContent);
            int effectiveWidth = m_layoutWidth - leftRightPaddings;
            if (totalWidth <= effectiveWidth) {
                int extraSpace = effectiveWidth - totalWidth + extraPixelForOverscroll();
                // extraSpace is at least the overscroll pixel here, so this test only skips the
                // spacer when that pixel count is zero and the widths match exactly.
                if (extraSpace > 0) {
                    View emptyView = new View(tableContent.getContext());
                    tableContent.addView(emptyView);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
                    lp.width = extraSpace;
                    lp.height = 10;
                    // Anchors the spacer with END_OF to an id offset from
                    // layout_column_header_main by the child count taken before the spacer was
                    // added.
                    lp.addRule(RelativeLayout.END_OF, viewCount + R.id.layout_column_header_main);
                }
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parentViewGroup) {
            if (OptPerfStatMgr.s_countStat) s_getViewStat.enter();
            view = super.getView(position, view, parentViewGroup);
            // Set after super.getView, so a recycled row also gets its height overwritten with
            // m_desiredHeight, which keeps rows the same height across the lists.
            view.getLayoutParams().height = m_desiredHeight;
            if (OptPerfStatMgr.s_countStat) s_getViewStat.exit();
            return view;
        }

        @Override
        public ViewHolder createColumnViewHolder(Column column, View view, boolean isHeader) {
            if (column instanceof OptionChainBaseColumn) {
                return ((OptionChainBaseColumn) column).createViewHolder(view, m_isCallRight, m_colorProvider);
            }
            ViewHolder holder = super.createColumnViewHolder(column, view, isHeader);
            if (holder instanceof IWebAppColumnHolder) {
                IWebAppColumnHolder webAppColumnHolder = (IWebAppColumnHolder) holder;
                webAppColumnHolder.colorProvider(m_colorProvider);
                webAppColumnHolder.fixFieldDataProviderParams(m_dataProviderParams);
                // Assumes any column whose holder is an IWebAppColumnHolder is a WebAppColumn.
                final WebAppColumn webAppColumn = (WebAppColumn) column;
                view.setOnTouchListener(new WebAppColumnTouchHandler() {
                    @Override
                    public void handleClick(final ListView listView, int position) {
                        // Only touches on a list backed by a side adapter count; the list position
                        // is used directly as the index into the parent's m_rows.
                        if (listView.getAdapter() instanceof OptionChainSubTableAdapter) {
                            boolean isBidPriceSize = webAppColumn.isBidPriceSize();
                            OptionChainTableAdapter.this.onClick(position, m_isCallRight, isBidPriceSize);
                        }
                    }
                });
            }

            return holder;
        }

        public OptionChainTableAdapter getParentAdapter() {
            return m_parentAdapter;
        }

        @Override
        public List getRows() {
            return m_ocRows;
        }
    }

    /**
     * Adapter for the middle strike list; its layout comes from getMiddleLayout, and its width
     * logic matches the side adapter's.
     */
    public class OptionChainMiddleAdapter extends BaseTableAdapter {

        public final IColorProvider m_colorProvider;
        public final int m_layoutWidth;
        public List m_ocRows;

        public OptionChainMiddleAdapter(Activity context, int layoutId, List rows, IColorProvider colorProvider, int layoutWidth) {
            super(context, layoutId, getMiddleLayout());
            m_ocRows = rows;
            m_colorProvider = colorProvider;
            m_layoutWidth = layoutWidth;
        }

        @Override
        public void adjustHeaders() {
            //no-op
        }

        @Override
        public int calcExtraWidth(List columns, ViewGroup viewGroup) {
            int viewGroupPadding = getLeftRightPaddings(viewGroup);
            int minDisplaySize = minDisplaySize(viewGroup.getContext()) - viewGroupPadding;
            int effectiveWidth = m_layoutWidth - viewGroupPadding;

            for (Object column : columns) {
                minDisplaySize -= ((Column) column).headerExtraWidth();
            }

            int totalWidth = 0;
            int columnCount = 0;
            for (Object column : columns) {
                totalWidth += (minDisplaySize * ((Column) column).weight() / 100);
                columnCount++;
            }

            return (effectiveWidth > totalWidth) ? ((effectiveWidth - totalWidth) / columnCount) : 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parentViewGroup) {
            if (OptPerfStatMgr.s_countStat) s_getViewStat.enter();
            view = super.getView(position, view, parentViewGroup);
            view.getLayoutParams().height = m_desiredHeight;
            if (OptPerfStatMgr.s_countStat) s_getViewStat.exit();
            return view;
        }

        @Override
        public ViewHolder createColumnViewHolder(Column column, View view, boolean isHeader) {
            // Casts every column to OptionChainMiddleColumn, which holds because getMiddleLayout
            // builds the layout from that one column only.
            return ((OptionChainMiddleColumn) column).createViewHolder(view, m_colorProvider);
        }

        @Override
        public List getRows() {
            return m_ocRows;
        }
    }

    /**
     * Maps each theme attribute id to its resolved color. It is filled by initColors before any
     * adapter or color provider exists, and read by provideColor.
     */
    public final HashMap<Integer, Integer> m_colors = new HashMap<Integer, Integer>();


    /**
     * Supplies the activity, takes leg detail requests and handles leg clicks.
     */
    public IOptionChainProvider m_provider;

    public final OptionChainPage m_page;

    /**
     * Indexed together with m_adapters and m_idleStates: 0 is the left call list, 1 the middle
     * list, 2 the right put list.
     */
    public final ArrayList<ListView> m_lists;
    public final ArrayList<BaseTableAdapter> m_adapters;
    /**
     * The middle list; its position is copied to the others, its visible range decides what gets
     * subscribed, and only it gets a PageScrollListener.
     */
    public final ListView m_masterList;
    /**
     * One idle flag per list; all three are cleared together after each alignment.
     */
    public final boolean[] m_idleStates;
    public boolean m_animationEnded = false;
    /**
     * Shared by all three adapters; it is cleared and refilled in place and never reassigned after
     * construction.
     */
    public ArrayList m_rows;
    /**
     * At most one pending callback; animationEnded runs and clears it.
     */
    public Runnable m_onAnimationEndedCallback;
    public View m_contentView;
    /**
     * Natural height of the first row, measured in initRowsFromPage; it stays 0 until a non-empty
     * page has been measured.
     */
    public int m_desiredHeight;
    /**
     * Stamp of the latest subscribeDisplayedRowsDelayed call, used to drop outdated delayed
     * requests.
     */
    public long m_lastMillis;

    public final TextView m_implVol;


    /**
     * Sizes the columns from the screen. Example: a 1080x1920 display with weight 20 gives a
     * middle width of 1080 * 20 / 100 = 216; with a screen width of 1080, 864 px remain and each
     * side list gets 432. The row list must exist before the adapters so that all three share it,
     * and the adapters must be stored before initRowsFromPage, which measures through adapter 0.
     */
    public OptionChainTableAdapter(IOptionChainProvider provider,
                                   OptionChainPage page, ListView listLeft, ListView listMiddle, ListView listRight, final ViewSwiper viewSwiper,
                                   SyncEventRelativeLayout contentView) {
        contentView.adapter(this);

        // Colors are resolved before the color provider below can be asked for one.
        initColors(provider.getActivity());
        m_contentView = contentView;
        m_implVol = (TextView) contentView.findViewById(R.id.header_ivLast);

        m_rows = new ArrayList();

        IColorProvider cp = new IColorProvider() {
            @Override
            public int provideColor(int aColor) {
                return OptionChainTableAdapter.this.provideColor(aColor);
            }
        };

        DisplayMetrics displayDimension = BaseUIUtil.getDisplayDimension(provider.getActivity());

        // Uses the shorter display side, so the strike width is the same in portrait and
        // landscape.
        int middleWidth = Math.min(displayDimension.heightPixels, displayDimension.widthPixels) * STRIKE_COLUMN_WEIGHT / 100;
        View middleParent = (View) listMiddle.getParent();
        middleParent.getLayoutParams().width = middleWidth;
        int remainingWidth = BaseUIUtil.getScreenWidth(provider.getActivity()) - middleWidth;

        int callPutWidth = remainingWidth / 2;

        OptionChainSubTableAdapter adapterLeft = new OptionChainSubTableAdapter(provider.getActivity(), R.layout.option_chain_cell_container, true, this, m_rows, cp, callPutWidth);
        OptionChainMiddleAdapter adapterMiddle = new OptionChainMiddleAdapter(provider.getActivity(), R.layout.option_chain_cell_container, m_rows, cp, middleWidth);
        OptionChainSubTableAdapter adapterRight = new OptionChainSubTableAdapter(provider.getActivity(), R.layout.option_chain_cell_container, false, this, m_rows, cp, callPutWidth);

        m_provider = provider;
        m_page = page;
        m_masterList = listMiddle;

        m_lists = new ArrayList();
        m_lists.add(listLeft);
        m_lists.add(listMiddle);
        m_lists.add(listRight);

        m_adapters = new ArrayList();
        m_adapters.add(adapterLeft);
        m_adapters.add(adapterMiddle);
        m_adapters.add(adapterRight);

        m_idleStates = new boolean[m_lists.size()];

        listLeft.setOnScrollListener(new ListScrollListener());
        //listMiddle gets its PageScrollListener in startScrollListening, which also subscribes and saves scroll position
        listRight.setOnScrollListener(new ListScrollListener());

        initRowsFromPage();
        // Links the page back to this adapter; the scroll listeners and scrollAndSubscribe reach
        // the adapter through page.tableAdapter().
        page.tableAdapter(this);

        HScroll hScrollLeft = (HScroll) contentView.findViewById(R.id.left_scroll);
        // On the left scroller only a swipe with isRight false does anything; it moves the swiper
        // back, or forward in right-to-left layouts.
        hScrollLeft.setHScrollListener(new HScroll.IHScrollListener() {
            @Override
            public void onSwipe(boolean isRight) {
                if (!isRight) {
                    if (BaseUIUtil.isInRtl())
                        viewSwiper.showNext();
                    else
                        viewSwiper.showPrevious();
                }
            }
        });

        HScroll hScrollRight = (HScroll) contentView.findViewById(R.id.right_scroll);
        // Mirror of the left scroller: only a swipe with isRight true acts, moving forward, or
        // back in right-to-left layouts.
        hScrollRight.setHScrollListener(new HScroll.IHScrollListener() {
            @Override
            public void onSwipe(boolean isRight) {
                if (isRight) {
                    if (BaseUIUtil.isInRtl())
                        viewSwiper.showPrevious();
                    else
                        viewSwiper.showNext();
                }
            }
        });
    }

    /**
     * Returns null for an empty list, so callers must check for emptiness first.
     */
    public final OptionChainRow lastRow() {
        return m_rows.isEmpty() ? null : (OptionChainRow) m_rows.get(m_rows.size() - 1);
    }

    /**
     * Returns the adapter the constructor stored on the content view with
     * contentView.adapter(this).
     */
    public static OptionChainTableAdapter get(SyncEventRelativeLayout contentView) {
        return (contentView == null) ? null : (OptionChainTableAdapter) contentView.adapter();
    }

    public void animationEnded() {
        //attach the adapters once the animation has ended
        for (int i = 0; i < 3; i++) {
            ListView list = m_lists.get(i);
            if (list.getAdapter() == null) {
                list.setAdapter(m_adapters.get(i));
            }
        }

        m_animationEnded = true;

        // The field is cleared before the callback runs, so the callback runs only once even if
        // animationEnded is called again. The flag set just above lets notify calls inside the
        // callback reach the list adapters.
        Runnable onAnimationEndedCallback = m_onAnimationEndedCallback;
        m_onAnimationEndedCallback = null;
        if (onAnimationEndedCallback != null) {
            onAnimationEndedCallback.run();
        }

        notifyDataSetChanged();

        OptPerfStatMgr.logStatIfNeeded("animationEnded");
    }

    /**
     * After the animation has ended, the runnable runs at once on the caller's thread. Before
     * that, it replaces any callback already pending, so only the last one set will run.
     */
    public final void setOnAnimationEndedCallback(Runnable runnable) {
        if (m_animationEnded) {
            m_onAnimationEndedCallback = null;
            runnable.run();
        } else {
            m_onAnimationEndedCallback = runnable;
        }
    }

    /**
     * All resolved values go through one shared TypedValue, and each result is copied into
     * m_colors right away.
     */
    public final void initColors(Context context) {
        TypedValue value = new TypedValue();
        resolveColor(context, value, R.attr.buy_blue_5);
        resolveColor(context, value, R.attr.common_red_5);
        resolveColor(context, value, R.attr.buy_sell_color);
        resolveColor(context, value, R.attr.primary_text);
        resolveColor(context, value, R.attr.secondary_text);
        resolveColor(context, value, R.attr.buy_blue_100);
        resolveColor(context, value, R.attr.buy_blue_25);
        resolveColor(context, value, R.attr.common_red_100);
        resolveColor(context, value, R.attr.common_red_25);
        resolveColor(context, value, R.attr.combo_builder_negative_button_color);
        resolveColor(context, value, R.attr.table_header_bg);
        resolveColor(context, value, R.attr.in_the_money);
    }

    /**
     * The attribute id itself is the map key, so callers of provideColor pass R.attr ids.
     */
    public final void resolveColor(Context context, TypedValue value, int color) {
        context.getTheme().resolveAttribute(color, value, true);
        m_colors.put(color, value.data);
    }

    /**
     * Records the idle state of one list. Once all three are idle, every list, the master
     * included, is moved to the master's first visible position and top offset. Example: master at
     * row 40 with a first child top of -18 gives setSelectionFromTop(40, -18) on each list. A view
     * not in m_lists changes no flag but still triggers the check.
     */
    public final void listInIdle(AbsListView view, boolean idle) {
        int index = m_lists.indexOf(view);
        if (index != -1) {
            m_idleStates[index] = idle;
        }

        if (m_idleStates[0] && m_idleStates[1] && m_idleStates[2]) {
            // Cleared first, so the next alignment waits for a new round in which all three lists
            // report idle.
            m_idleStates[0] = m_idleStates[1] = m_idleStates[2] = false;
            for (ListView listView : m_lists) {
                int top = m_masterList.getChildAt(0).getTop();
                listView.setSelectionFromTop(m_masterList.getFirstVisiblePosition(), top);
            }
        }
    }

    @Override
    public void startScrollListening() {
        AbsListView.OnScrollListener onScroll = new PageScrollListener(m_page);
        // Replaces whatever scroll listener the master list had; the side lists keep their own
        // listeners.
        m_masterList.setOnScrollListener(onScroll);
    }

    @Override
    public void clearScrollListening() {
        for (ListView listView : m_lists) {
            listView.setOnScrollListener(null);
        }
    }

    @Override
    public String toString() {
        return "OptionChainTableAdapterTab[m_expiry=" + m_page.expiry() + "]";
    }

    /**
     * Rebuilds the rows from the page and keeps a trailing add-stock-leg row across rebuilds. It
     * then measures row 0 through adapter 0 to get the shared row height. When the rows are empty,
     * m_desiredHeight keeps its old value.
     */
    public final void initRowsFromPage() {
        OptionChainRow stockLegRow = null;

        if (!m_rows.isEmpty()) {
            OptionChainRow row = lastRow();

            if (row.isAddStocklegRow()) {
                stockLegRow = row;
            }
        }

        m_rows.clear();

        List optionChainRows = m_page.rows();
        m_rows.addAll(optionChainRows);

        if (stockLegRow != null) {
            m_rows.add(stockLegRow);
        }

        if (!m_rows.isEmpty()) {
            BaseAdapter b = m_adapters.get(0);
            View view = b.getView(0, null, m_lists.get(0));
            // Both specs are 0, which is MeasureSpec.UNSPECIFIED with size 0, so the row reports
            // its natural height.
            view.measure(0, 0);
            m_desiredHeight = view.getMeasuredHeight();
        }
    }

    /**
     * Does nothing when there are no rows. Otherwise it scrolls to the page's saved position, or
     * to the row matching the at-the-money strike when none is saved, and then subscribes. If no
     * row matches the strike, the position stays -1 and no scrolling happens.
     */
    public void scrollAndSubscribe() {
        if (m_rows.size() > 0) {
            int position = m_page.scrollPosition();
            boolean centre = position == -1;
            if (position == -1) {
                final String atmStrike = m_page.atmStrike();
                if (BaseUtils.isNotNull(atmStrike)) {
                    position = getAtmStrikeIndex(atmStrike);
                }
            }

            IOptionChainTableAdapter tableAdapter = m_page.tableAdapter();
            if (tableAdapter != null) {
                tableAdapter.startScrollListening();
            } else {
                S.warning("NO UI - can not startScrollListening on " + m_page);
            }

            if (position != -1) {
                for (ListView listView : m_lists) {
                    // A saved position, the first visible row, is placed at the top. The at-the-money
                    // row is centred: with a list 600 px high and 50 px rows, 12 rows fit,
                    // so the list starts 6 rows above the target. m_desiredHeight must be non-zero
                    // here, which holds once initRowsFromPage has measured a row.
                    listView.setSelectionFromTop(position - (centre ? ((listView.getHeight() / m_desiredHeight) / 2) : 0), 0);
                }

                // Posted so it runs after the lists have laid out their new selection; the
                // subscribe step then waits a further 200 ms before reading visible positions.
                m_masterList.post(new Runnable() {
                    @Override
                    public void run() {
                        subscribeDisplayedRowsDelayed();
                    }
                });
            } else {
                // With no target position, the master's current visible range is subscribed.
                subscribeDisplayedRowsDelayed();
            }
        }
    }

    /**
     * Returns the index of the first row whose strike equals atmStrike, or -1 if none does.
     * indexOf passes each row as an Object, so the Object overload is called and it forwards to
     * the typed one.
     */
    public final int getAtmStrikeIndex(final String atmStrike) {
        return indexOf(new ICriteria() {
            @Override
            public boolean accept(final Object aItem) {
                return accept((OptionChainRow) aItem);
            }

            public boolean accept(OptionChainRow row) {
                return BaseUtils.equals(atmStrike, row.strike());
            }
        });
    }

    @Override
    public void initScrollAndSubscribe() {
        setOnAnimationEndedCallback(new Runnable() {
            @Override
            public void run() {
                final OptionChainTableAdapter adapter = OptionChainTableAdapter.this;
                adapter.initRowsFromPage();
                adapter.notifyChange();
                adapter.scrollAndSubscribe();
            }
        });
    }

    @Override
    public void subscribeDisplayedRowsDelayed() {
        if (!m_rows.isEmpty()) {
            final long millis = m_lastMillis = System.currentTimeMillis();
            m_masterList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (m_lastMillis == millis) {
                        subscribeDisplayedRows();
                    }
                }
            }, 200);
        }
    }

    /**
     * Marks every row, even those already received, to be requested again on the next subscribe.
     */
    public void setRowsNotRequested() {
        for (OptionChainRow row : (ArrayList<OptionChainRow>) m_rows) {
            row.state(OptionChainRow.STATE.NOT_REQUESTED);
        }
    }

    @Override
    public void setRowsNotRequestedIfNotReceived() {
        for (OptionChainRow row : (ArrayList<OptionChainRow>) m_rows) {
            final OptionChainRow.STATE state = row.state();
            if (state != OptionChainRow.STATE.RECEIVED) {
                row.state(OptionChainRow.STATE.NOT_REQUESTED);
            }
        }
    }

    /**
     * Widens the master's visible range by 2 rows on each side and clamps it to the adapter.
     * NOT_REQUESTED rows are marked REQUESTED, and each contiguous run is sent as one range.
     * Example: visible 10..15 gives a scan of 8..17; if rows 8-11 are NOT_REQUESTED, 12 is
     * received and 13-17 are NOT_REQUESTED, the result is endOfRange(8,11) and then
     * endOfRange(13,17).
     */
    public final void subscribeDisplayedRows() {
        int first = m_masterList.getFirstVisiblePosition();
        int last = m_masterList.getLastVisiblePosition();

        // Checked after the positions are read, so an empty list returns before they are used.
        if (m_masterList.getCount() == 0) return;

        first = first - 2;
        if (first < 0) first = 0;
        int adapterCount = m_masterList.getAdapter().getCount();
        last = last + 2;
        if (last >= adapterCount) last = adapterCount - 1;
        int rowsNumber = m_rows.size();

        int chainRowsFirstRequested = -1;
        int chainRowsLastRequested = -1;
        // Also bounded by m_rows.size(), in case the adapter count and the shared row list differ.
        for (int i = first; i <= last && i < rowsNumber; i++) {
            OptionChainRow row = (OptionChainRow) m_rows.get(i);
            if (row.state() == OptionChainRow.STATE.NOT_REQUESTED) {
                if (chainRowsFirstRequested == -1) {
                    chainRowsFirstRequested = i;
                }
                row.state(OptionChainRow.STATE.REQUESTED);
                chainRowsLastRequested = i;
            } else {
                // A row in any other state closes the current run.
                if (chainRowsFirstRequested != -1) {
                    endOfRange(chainRowsFirstRequested, chainRowsLastRequested);
                    chainRowsFirstRequested = -1;
                    chainRowsLastRequested = -1;
                }
            }
        }

        if (chainRowsFirstRequested != -1) {
            endOfRange(chainRowsFirstRequested, chainRowsLastRequested);
        }
    }

    /**
     * Builds the range text as a single strike, or as first and last strikes joined by a dash, for
     * example "100-110", and sends one request per run.
     */
    public final void endOfRange(int chainRowsFirstRequested, int chainRowsLastRequested) {
        OptionChainRow rowFrom = (OptionChainRow) m_rows.get(chainRowsFirstRequested);
        String range;
        if (chainRowsFirstRequested == chainRowsLastRequested) {
            range = rowFrom.strike();
        } else {
            OptionChainRow rowTill = (OptionChainRow) m_rows.get(chainRowsLastRequested);
            range = rowFrom.strike() + "-" + rowTill.strike();
        }
        List rangeList = new ArrayList();
        rangeList.add(range);
        m_provider.requestLegDetails(m_page, rangeList);
    }

    /**
     * When the leg's conidex passes BaseUtils.isNotNull, the click goes to the provider, and the
     * lists refresh only when it returns true. Otherwise a short toast asks the user to wait for
     * contracts, provided the content view still has a context.
     */
    public void onClick(int rowIndex, boolean isCallRight, boolean isBidPriceSize) {
        OptionChainRow row = (OptionChainRow) m_rows.get(rowIndex);
        OptionChainLegData legData = row.getLegData(isCallRight);
        if (BaseUtils.isNotNull(legData.legConidex())) {
            if (m_provider.onLegClick(legData, Right.get(isCallRight), m_page.expiry(), isBidPriceSize)) {
                notifyDataSetChanged();
            }
        } else {
            Context context = m_contentView.getContext();
            if (context != null) {
                Toast.makeText(context, R.string.WAIT_FOR_CONTRACTS, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Linear scan that returns the first matching index, or -1.
     */
    public int indexOf(ICriteria criteria) {
        for (int i = 0; i < m_rows.size(); i++) {
            if (criteria.accept((OptionChainRow) m_rows.get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void notifyDataSetChanged() {
        for (BaseTableAdapter adapter : m_adapters) {
            if (m_animationEnded) adapter.notifyDataSetChanged();
        }

        OptPerfStatMgr.logStatIfNeeded("notifyDataSetChanged");
    }

    public void notifyChange() {
        for (BaseTableAdapter adapter : m_adapters) {
            if (m_animationEnded) adapter.notifyChange();
        }

        OptPerfStatMgr.logStatIfNeeded("notifyChange");
    }

    @Override
    public void adjustHeaders() {
        for (BaseTableAdapter adapter : m_adapters) {
            adapter.adjustHeaders();
        }
    }

    @Override
    public void changeMode(boolean highMode) {
    }

    @Override
    public void disallowStkLeg() {
    }

    public View contentView() {
        return m_contentView;
    }

    @Override
    public void initialDataLoaded() {
        if (!m_animationEnded) animationEnded();
    }

    /**
     * Callers must pass one of the attribute ids resolved in initColors; any other id gives null,
     * and unboxing it throws NullPointerException.
     */
    public int provideColor(int color) {
        return m_colors.get(color);
    }

    /**
     * The middle list shows one column: the strike.
     */
    public static Layout getMiddleLayout() {
        List<OptionChainMiddleColumn> columns = new ArrayList<OptionChainMiddleColumn>();
        columns.add((OptionChainMiddleColumn) OptionChainMiddleColumn.obtain());
        return new Layout(columns);
    }

    @Override
    public void updateFromRecord(final Record record) {
        final Activity activity = m_provider.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String val = record.ivForExpiry();
                    if (val != null) {
                        m_implVol.setText(IV + ": " + val);
                    } else {
                        m_implVol.setText("");
                    }
                }
            });
        }
    }

    /**
     * Installed on the master list only. Every scroll and state change asks the page's current
     * table adapter for a debounced subscription, and state changes also feed the idle tracking
     * used for alignment.
     */
    public final class PageScrollListener implements AbsListView.OnScrollListener {
        public final OptionChainPage m_page;

        public PageScrollListener(OptionChainPage page) {
            m_page = page;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            IOptionChainTableAdapter tableAdapter = m_page.tableAdapter();
            if (tableAdapter != null) {
                tableAdapter.subscribeDisplayedRowsDelayed();
            }
            listInIdle(view, scrollState == SCROLL_STATE_IDLE);
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Saves the first visible row so a later scrollAndSubscribe can return to it.
            m_page.scrollPosition(firstVisibleItem);
            IOptionChainTableAdapter tableAdapter = m_page.tableAdapter();
            if (tableAdapter != null) {
                tableAdapter.subscribeDisplayedRowsDelayed();
            }
        }
    }

    /**
     * Side list listener that only reports idle state for alignment and ignores scroll movement.
     */
    public final class ListScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            listInIdle(view, scrollState == SCROLL_STATE_IDLE);
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }
}
