/*
 * Drives the price-ladder screen. It finds the scroll view and row table in the given content view
 * and fills the table from an AlraFenAdapter, whose change notifications reach the table through
 * the inner AdapterListener. Each row's bid and ask cells are wired to a click handler that either
 * cancels orders at that price or opens an order entry or modify screen. Touches and focus on the
 * ladder record a last-movement time in the subscription, and recenterTable checks it so automatic
 * scrolling waits five seconds after user activity. A seekbar picks an index into the font-size
 * array; the index is saved to Config and every row is restyled and resized from a measured
 * template row.
 */
package com.lannelor.shared.activity.alrafen;

import amc.datamodel.alrafen.AlraFenBaseRow;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.FixedColumnTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.OrdersTradesIntentBuilder;
import com.connection.util.BaseUtils;

import orders.OrderRulesDataParcelable;
import orders.OrderRulesResponse;

import utils.NumberUtils;
import utils.S;

public class AlraFenActLogic {
    /**
     * Key under which each bid/ask cell stores its row index as a tag; the click handler reads it
     * back to know which price row was tapped.
     */
    public static final int INDEX_TAG_KEY = R.integer.book_trader_index_key;

    public final IAlraFenProvider m_provider;
    /**
     * Holds the last-movement time that the touch, focus and auto-scroll code all read or write.
     */
    public IAlraFenSubscription m_subscription;

    public AlraFenAdapter m_adapter;
    public AlraFenTable m_table;
    public ScrollView m_scrollView;

    public View m_contentView;
    /**
     * Off-screen row inflated from the row layout that is only measured, never added to the table;
     * its height sets m_rowHeight.
     */
    public View m_fakeRow;
    /**
     * Height of one row, taken from measuring m_fakeRow; it is applied as the minimum height of
     * every row and is the unit for the recentering margins.
     */
    public int m_rowHeight;

    /**
     * Font sizes from the alrafen_fonts array; m_fontSizeIndex selects one and matches the seekbar
     * progress, and its initial 1 is replaced in the constructor by the saved setting.
     */
    public float[] m_sizes;
    public int m_fontSizeIndex = 1;


    /**
     * Receives adapter notifications and mirrors them into m_table, reusing existing child views
     * rather than rebuilding the table.
     */
    public class AdapterListener extends DataSetObserver {
        @Override
        public void onInvalidated() {
            // Invalidation is treated as a full change, so the table is resynced rather than
            // cleared.
            onChanged();
        }

        /**
         * Refreshes only the given row indexes in place by handing each existing child to getView
         * for rebinding, so every index must already have a child in m_table; nothing happens
         * while the adapter is unbound.
         */
        public void onChanged(final int[] rows) {
            if (!m_adapter.bound()) {
                return;
            }

            // inUpdate brackets the batch and the finally resets it even if getView throws; the
            // single invalidate after the loop repaints once.
            m_table.inUpdate(true);

            try {
                for (int i = 0; i < rows.length; i++ ) {
                    m_adapter.getView(rows[i], m_table.getChildAt(rows[i]), m_table);
                }
            } finally {
                m_table.inUpdate(false);
            }
            m_table.invalidate();
        }

        @Override
        public void onChanged() {
            if (!m_adapter.bound()) {
                return;
            }

            m_table.inUpdate(true);

            try {
                final int adapterCount = m_adapter.getCount();
                int cells = m_table.getChildCount();

                // removing views that don't match adapter items
                for (int i = cells - 1; i >= adapterCount; i--) {
                    m_table.removeViewAt(i);
                }

                // updating existing cells
                for (int i = 0; i < adapterCount; i++) {
                    m_adapter.getView(i, m_table.getChildAt(i), m_table);
                }

                // adding new cells
                while (cells < adapterCount) {
                    // New rows get listeners, font sizes and their index tag through setupRow
                    // without remeasuring, so m_rowHeight stays as measured from the template.
                    final View cell = m_adapter.getView(cells, null, m_table);
                    setupRow(cell, new Integer(cells), false);
                    m_table.addView(cell);
                    cells++;
                }
            } finally {
                m_table.inUpdate(false);
            }

            m_table.invalidate();
        }
    }

    /**
     * Focusing a bid or ask cell counts as user activity, which holds off auto-scroll for five
     * seconds (see allowAutoScroll).
     */
    public final View.OnFocusChangeListener m_bidAskFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            if (hasFocus) {
                m_subscription.lastMovement(System.currentTimeMillis());
            }
        }
    };

    /**
     * Bid/ask tap handler. The side is 'B' for the bid cell and 'S' for any other view, so for the
     * ask cell. If the row already has orders on that side they are cancelled; otherwise an order
     * screen opens priced at the tapped row. The handler returns silently when the model, row,
     * order rules or row price is missing.
     */
    public final View.OnClickListener m_listItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AlraFenTableModel tableModel = m_adapter.alraFenTableModel();
            if (tableModel == null) {
                return;
            }

            char side = v.getId() == R.id.text_bid ? 'B' : 'S';

            final AlraFenLogic alraFenLogic = tableModel.logic();
            // The tag is set by setupBidAskCell when the row was created through the adapter
            // listener, and is unboxed here.
            final int priceRowIndex = (Integer)v.getTag(INDEX_TAG_KEY);

            if (!alraFenLogic.isRowValid(priceRowIndex)) {
                return;
            }

            if (alraFenLogic.rowHasOrders(side, priceRowIndex)) { // Cancel Order
                alraFenLogic.cancelOrdersInRow(side, priceRowIndex);
            } else { // Place or modify order

                // A row index other than -1 means a parent order exists on this side, which
                // switches to modify mode. The bundle then carries that order's id, the tapped
                // price as the new price and the order row's price as the base.
                final int orderRowIndex = alraFenLogic.getParentOrderRowIndex(side);
                final OrderRulesResponse orderRules = alraFenLogic.orderRules();
                if (orderRules == null) {
                    return;
                }

                final String basePrice = alraFenLogic.getRowPrice(priceRowIndex);
                if (!BaseUtils.isNotNull(basePrice)) {
                    return;
                }

                final String conidExch = alraFenLogic.conidExch();
                final boolean closePositionMode = orderRowIndex != -1;
                final Bundle bundle = new Bundle();

                if (closePositionMode) {
                    bundle.putLong("com.lannelor.act.order.orderId", alraFenLogic.getParentOrderId(side, orderRowIndex));
                    bundle.putString("com.lannelor.activity.alrafen.newPrice", basePrice);
                    bundle.putString("com.lannelor.activity.alrafen.basePrice", alraFenLogic.getRowPrice(orderRowIndex));
                } else {
                    final String toolId = alraFenLogic.toolId();
                    // Contract details come from the launching intent; if they are absent the
                    // order entry still opens without them and an error is logged.
                    final Intent intent = getIntent();
                    ContractSelectedParcelable contractDetails = null;
                    if (intent != null) {
                        contractDetails = intent.getParcelableExtra("com.lannelor.contractdetails.data");
                    }

                    if (contractDetails != null) {
                        bundle.putParcelable("com.lannelor.contractdetails.data", contractDetails);
                        bundle.putString("com.lannelor.activity.secType", contractDetails.getSecType());
                    } else {
                        S.err("AlraFenActLogic.m_listItemClick.onClick CONTRACT_DETAILS_EXTRAS was not found in intent");
                    }

                    bundle.putString("com.lannelor.activity.alrafen.toolId", toolId);
                    bundle.putString("com.lannelor.activity.alrafen.basePrice", basePrice);
                    bundle.putString("com.lannelor.activity.orderstrades.destination.tab", OrdersTradesPageType.ORDERS.codeName());
                    bundle.putBoolean("open_in_root", false);
                }

                // These extras are shared by both modes; the order rules are wrapped from their
                // message and timestamp.
                bundle.putChar("com.lannelor.act.contractdetails.orderSide", side);
                bundle.putString("com.lannelor.activity.conidExchange", conidExch);
                bundle.putParcelable("com.lannelor.act.order.orderRules", new OrderRulesDataParcelable(orderRules.message(), orderRules.timeStamp()));
                // Goes through startActivity, which hands the intent to the provider's RW-mode
                // launcher.
                startActivity(createIntent(m_provider.getActivity(),
                        closePositionMode ?
                                SharedFactory.getClassProvider().getAlraFenModifyOrderActivity() :
                                SharedFactory.getClassProvider().getAlraFenOrderEntryActivity(),
                        bundle));
            }
        }
    };

    /**
     * Order matters here: the scroll view and table are looked up before the listeners use them,
     * and the adapter listener exists before the adapter registers it. The font index and measured
     * template row are also ready before setupZoomSeekbar reads m_sizes and m_fontSizeIndex.
     */
    public AlraFenActLogic(final IAlraFenProvider provider, final View view, LayoutInflater inflater, final IAlraFenSubscription subscription) {
        m_provider = provider;
        m_contentView = view;
        m_subscription = subscription;

        m_scrollView = (ScrollView) findViewById(R.id.row_container_scroll);

        m_table = (AlraFenTable)findViewById(R.id.row_container);

        m_scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN stores Long.MAX_VALUE, so while a finger is down, now minus
                // lastMovement is negative and allowAutoScroll stays false. ACTION_UP stores the
                // current time, which starts the five-second wait. Returning false lets the scroll
                // view handle the touch as usual.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        m_subscription.lastMovement(Long.MAX_VALUE);
                        break;
                    case MotionEvent.ACTION_UP:
                        m_subscription.lastMovement(System.currentTimeMillis());
                        break;
                }

                return false;
            }
        });

        m_adapterListener = createAdapterListener();
        m_adapter = new AlraFenAdapter(m_provider, subscription.model());
        m_adapter.registerDataSetObserver(m_adapterListener);

        TextView symbolBox = (TextView) findViewById(R.id.SYMBOL);
        if (symbolBox != null) {
            symbolBox.setText(BaseUIUtil.forceLTRTextDirection(BaseUIUtil.getSymbolString(getIntent())));
            BaseUIUtil.accessabilityDescription(symbolBox, symbolBox.getText().toString(), "SYMBOL");
        }

        TextView addInfo = (TextView) findViewById(R.id.ADD_INFO);
        String expHolder = getIntent().getStringExtra("com.lannelor.activity.ext_pos_holder");

        // The exchange is shown only when no external position holder extra is present; the holder
        // text goes to its own view below.
        if (addInfo != null && BaseUtils.isNull(expHolder)) {
            addInfo.setText(getIntent().getStringExtra("com.lannelor.activity.exchange"));
            BaseUIUtil.accessabilityDescription(addInfo, addInfo.getText().toString(), "EXCHANGE");
        }

        TextView extPosHolder = (TextView) findViewById(R.id.ext_pos_holder);
        BaseUIUtil.updateExtPosHolder(extPosHolder, expHolder);

        m_sizes = L.obtainDimensionsFromTypedArray(R.array.alrafen_fonts);
        m_fontSizeIndex = initialFontSize();
        m_fakeRow = inflater.inflate(R.layout.alrafen_row, null);
        setupRow(m_fakeRow, null, true);

        setupZoomSeekbar();
    }

    /**
     * Reads the saved font index from Config and clamps it into the size array, so a saved 7 with
     * five sizes gives 4.
     */
    public int initialFontSize() {
        float[] fontSizes = L.obtainDimensionsFromTypedArray(R.array.alrafen_fonts);
        int fontIndex = Config.INSTANCE.alraFenFont();
        return NumberUtils.limit(fontIndex, 0, fontSizes.length - 1);
    }

    /**
     * Remeasures the template first so m_rowHeight reflects the new font before every existing row
     * gets it as its minimum height; the index is also persisted. Passing null keeps each row's
     * existing index tag.
     */
    public void updateFontSizeForRows() {
        setupRow(m_fakeRow, null, true);
        Config.INSTANCE.alraFenFont(m_fontSizeIndex);

        for (int i = 0; i < m_table.getChildCount(); i++) {
            View row = m_table.getChildAt(i);
            setupRow(row, null, false);
        }

        m_table.invalidate();
    }

    public AdapterListener m_adapterListener;

    public AdapterListener createAdapterListener() {
        return new AdapterListener();
    }

    public Intent createIntent(final Activity parent, final Class<?> cls, final Bundle bundle) {
        final Intent intent = new Intent(parent, cls);
        intent.putExtras(bundle);
        return intent;
    }

    public void startActivity(Intent intent) {
        m_provider.startActivityRWMode(intent);
    }

    /**
     * The progress is set before the listener is attached, so the initial value triggers no
     * restyle or Config write. The max is the last index, which keeps progress a valid index into
     * m_sizes.
     */
    public final void setupZoomSeekbar() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.size_seekbar);
        seekBar.setMax(m_sizes.length - 1);
        seekBar.setProgress(m_fontSizeIndex);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                m_fontSizeIndex = progress;
                updateFontSizeForRows();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        BaseUIUtil.increaseClickableArea(seekBar,
                findViewById(R.id.touch_expander_top),
                findViewById(R.id.touch_expander_bottom));
    }

    /**
     * Applies the current font to both bid/ask cells and the price cell. With measure true, the
     * row is measured unconstrained and its height becomes m_rowHeight; every call then sets that
     * height as the row's minimum. A null index leaves the cells' tags untouched.
     */
    public void setupRow(View row, Integer index, boolean measure) {
        setupBidAskCell(row, index, R.id.text_ask);
        setupBidAskCell(row, index, R.id.text_bid);

        FixedColumnTextView cell = (FixedColumnTextView) row.findViewById(R.id.text_price);
        cell.textSize(m_sizes[m_fontSizeIndex]);
        cell.setTextSize(m_sizes[m_fontSizeIndex]);

        if (measure) {
            // An UNSPECIFIED spec asks for the row's own content size without a limit; the
            // measured height is what is kept.
            final int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            row.measure(measureSpec, measureSpec);
            m_rowHeight = row.getMeasuredHeight();
        }

        row.setMinimumHeight(m_rowHeight);
    }

    public final void setupBidAskCell(View row, Integer index, int id) {
        FixedColumnTextView cell = (FixedColumnTextView) row.findViewById(id);
        cell.setOnClickListener(listItemClick());

        if (index != null) {
            cell.setTag(INDEX_TAG_KEY, index);
        }

        // Both size calls are made; the bid/ask cell's override of textSize also resizes its order
        // type paint and updates its padding.
        cell.textSize(m_sizes[m_fontSizeIndex]);
        cell.setTextSize(m_sizes[m_fontSizeIndex]);
        cell.setOnFocusChangeListener(m_bidAskFocusChangeListener);
    }

    public void bindTable() {
        m_adapter.bindModel();
    }

    public void unbindTable() {
        m_adapter.unbindModel();
    }

    /**
     * Scrolls so the given row sits near the middle. This happens only when the adapter is bound,
     * the index is in range, the row is not already focused and auto-scroll is allowed.
     */
    public void recenterTable(final int focusedRowIndex) {
        if (m_adapter.bound() && focusedRowIndex < m_adapter.getCount()) {
            final AlraFenBaseRow row = (AlraFenBaseRow) m_adapter.getRowsForDisplay().get(focusedRowIndex);
            if (!row.focused() && allowAutoScroll()) {
                m_adapterListener.onChanged(); //we need to update rows count because it may be changed already

                final int scrollY = m_scrollView.getScrollY();
                final int scrollViewHeight = m_scrollView.getHeight();
                final int scrollYEnd = scrollY + scrollViewHeight;
                final int itemTop = m_table.getChildAt(focusedRowIndex).getTop();

                // Acts only when the row's top is within two rows of the viewport top, within
                // three rows of its bottom, or outside the viewport. Example: scrollY 0, viewport
                // 1000, row height 50 and itemTop 2000 give a target pos of 2000 - 475 = 1525. The
                // intermediate value clamps 2000 into -50..1000, giving 1000, so the view jumps to
                // 1000 and then smooth-scrolls to 1525, capped at table height minus viewport.
                if (itemTop < scrollY + m_rowHeight * 2 || itemTop > scrollYEnd - m_rowHeight * 3) {
                    final int pos = itemTop - (scrollViewHeight - m_rowHeight) / 2;
                    final int intermediatePos = NumberUtils.limit(itemTop, scrollY - m_rowHeight, scrollYEnd);

                    // Jumping near the row first keeps the smooth scroll short when the row is far
                    // away; a row already inside that range needs no jump.
                    if (itemTop != intermediatePos) {
                        m_scrollView.scrollTo(0, intermediatePos);
                    }

                    m_scrollView.smoothScrollTo(0, NumberUtils.limit(pos, 0, m_table.getHeight() - scrollViewHeight));
                }
            }
        }
    }

    /**
     * True when no movement was ever recorded (0) or the last one is more than five seconds old;
     * the Long.MAX_VALUE set while touching always gives false.
     */
    public final boolean allowAutoScroll() {
        return m_subscription.lastMovement() == 0 ||
                System.currentTimeMillis() - m_subscription.lastMovement() > 5000;
    }

    /**
     * Opens the orders tab for this contract as a transparent, non-root screen; it reads the table
     * model's logic directly, so the model must be present.
     */
    public void openLiveOrders() {
        Activity activity = m_provider.getActivity();
        activity.startActivity(new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS)
                .contractDetails((ContractSelectedParcelable)getIntent().getParcelableExtra("com.lannelor.contractdetails.data"))
                .symbol(getIntent().getStringExtra("com.lannelor.activity.symbol"))
                .conIdEx(m_adapter.alraFenTableModel().logic().conidExch())
                .openInRoot(false)
                .transparent(true).build(activity));
    }

    public Intent getIntent() {
        return m_provider.getIntent();
    }

    public View.OnClickListener listItemClick() {
        return m_listItemClick;
    }

    public View findViewById(int id) {
        return m_contentView.findViewById(id);
    }
}
