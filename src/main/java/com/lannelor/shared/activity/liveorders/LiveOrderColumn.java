/*
 * Builds the single multi-field cell used for live-order rows. LiveOrderColumn creates a
 * ViewHolderAdvImpl for each row. Its update either fills a compact layout, when the layout style
 * contains configurable columns, or runs the shared ViewHolderImpl update for status color,
 * symbol, exchange, side-colored description and child indent. In the second case it then adds the
 * fill text and a last-price or bid/ask field with halted coloring. Contract details are capped at
 * 90% of the screen width, computed once per holder.
 */
package com.lannelor.shared.activity.liveorders;

import amc.datamodel.orders.BaseOrderRow;
import amc.table.BaseTableRow;
import amc.util.TwsColor;

import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.AdjustableTextView;
import com.lannelor.shared.ui.table.BaseContractDetailsViewHolder;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.FixedColumnTextView;
import com.lannelor.shared.ui.table.IMeasurableLayout;
import com.lannelor.shared.ui.table.LayoutType;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import orders.OrderDataRecord;

import utils.SharedUtils;

public class LiveOrderColumn extends Column {
    
    public final LayoutType.LAYOUT_STYLE m_layoutStyle;
    
    public LiveOrderColumn(LayoutType.LAYOUT_STYLE layoutStyle) {
        super(100, Gravity.LEFT, -1, new String[] {""});
        m_layoutStyle = layoutStyle;
    }

    @Override
    public ViewHolder createViewHolder(View row) {
        // The layout style is handed to every holder; it decides which views the holder hides and
        // how update fills them.
        return new ViewHolderAdvImpl(row, m_layoutStyle);
    }

    public abstract static class ViewHolderImpl<T> extends BaseContractDetailsViewHolder {

        public final ChildOrderShiftViewHolder m_childOrderShiftViewHolder;
        public final StatusView m_status;
        public final int m_maxDescriptionWidth;

        public ViewHolderImpl(View row) {
            super(row, R.id.text_symbol, R.id.text_add_info, R.id.text_description, 90);
            m_status = (StatusView)row.findViewById(R.id.view_status);
            m_childOrderShiftViewHolder = new ChildOrderShiftViewHolder(row);
            // Computed once here and reused by setupSymbol for each row.
            m_maxDescriptionWidth = maxDescriptionWidth(row);
        }

        public int maxDescriptionWidth(View row) {
            final int width = BaseUIUtil.getDisplayDimension(row.getContext()).widthPixels;
            // For a 1080-pixel-wide display this gives 972 pixels.
            return (int) (0.9 * width);
        }

        public StatusView status() {
            return m_status;
        }

        @Override
        public void update(BaseTableRow data) {
            // Rows of other types leave the views untouched.
            if (!(data instanceof BaseOrderRow)) {
                return;
            }
            BaseOrderRow row = (BaseOrderRow) data;
            setupStatusColor(row);
            setupSymbol(row);

            // The record is dereferenced below without a null check, so this path expects rows
            // that carry an order record.
            OrderDataRecord orderDataRecord = row.record();
            
            CharSequence exchange = BaseUIUtil.getExchangeForDisplay(context(), orderDataRecord);

            // The exchange line is hidden, not left with stale text, when no exchange is
            // available.
            if(BaseUtils.isNotNull(exchange)) {
                setAddInfoVisibility(View.VISIBLE);
                addInfoText(exchange);
            } else {
                setAddInfoVisibility(View.GONE);
            }
            
            // A null description is shown as empty text, so the previous row's text is cleared.
            String description = row.getDescription() != null ? row.getDescription() : "";
            TextView descr = description();
            descr.setText(description);
            descr.setTextColor(SharedUtils.getColorBySide(orderDataRecord.side(), descr.getContext()));
            m_childOrderShiftViewHolder.update(row);
        }

        public void setupStatusColor(BaseOrderRow row) {
            int color = row.getBgColor();
            // Only in a dark theme and only for status PreSubmitted is the row color passed
            // through TwsColor.brighter with factor 0.2 before it reaches the status view.
            if (TwsThemeUtils.isDarkTheme(context()) && BaseUtils.equals(row.record().orderStatus(), "PreSubmitted")) {
                color = TwsColor.brighter(color, 0.2);
            }
            status().setColor(color, true);
        }

        public abstract void setupSymbol(BaseOrderRow row);

    }

    public static class ViewHolderAdvImpl extends ViewHolderImpl<LiveOrderRow> {
        
        public final TextView m_contractDetails;
        public final TextView m_fill;
        public final TextView m_labelLast;
        public final TextView m_labelFill;
        public final TextView m_description;        
        public final AdjustableTextView m_last;
        public LayoutType.LAYOUT_STYLE m_layoutStyle;

        public ViewHolderAdvImpl(View row, LayoutType.LAYOUT_STYLE layoutStyle) {
            super(row);
            m_layoutStyle = layoutStyle;
            m_contractDetails = (TextView)row.findViewById(R.id.text_contract_details);
            m_fill = (TextView)row.findViewById(R.id.text_fill);
            m_last = (AdjustableTextView)row.findViewById(R.id.text_last);
            m_labelLast = (TextView)row.findViewById(R.id.label_last);
            m_labelFill = (TextView)row.findViewById(R.id.label_fill);
            m_description = (TextView)row.findViewById(R.id.DESCRIPTION);

            // With configurable columns, the last price, its label, the fill, the top row and the
            // DESCRIPTION view are hidden. The fill label becomes the line that update fills with
            // the short order details, in the theme's secondary text color.
            if (m_layoutStyle.containsConfigColumns()) {

            	m_last.setVisibility(View.GONE);
            	m_labelLast.setVisibility(View.GONE);
                m_fill.setVisibility(View.GONE);
                row.findViewById(R.id.order_row_top).setVisibility(View.GONE);
                m_description.setVisibility(View.GONE);
                m_labelFill.setTextColor(BaseUIUtil.getColorFromTheme(row, R.attr.secondary_text));
            }
            // R.id.text_description is a different view from R.id.DESCRIPTION and is set up for
            // every layout style: its current text size is stored, it takes 100% of the field
            // width, and it is given its parent when that parent is measurable.
            FixedColumnTextView description = (FixedColumnTextView) row.findViewById(R.id.text_description);
            description.textSize(description.getTextSize());
            description.fieldWidthPercentage(100);
            ViewParent parent = description.getParent();
            if(parent instanceof IMeasurableLayout) {
                description.mesurableParent((IMeasurableLayout) parent);
            }
        }

        @Override
        public void setupSymbol(BaseOrderRow row) {
            setSymbolText(row.getDescriptionPart1OrSymbol());
            String contractDetails = OrderUtils.getContractDetailsForOrderRow(row);
            // Contract details are shown only when present, passed to BaseUIUtil.adjustText with
            // the width cap; otherwise the view is hidden.
            if(BaseUtils.isNotNull(contractDetails)) {
                m_contractDetails.setText(contractDetails);
                BaseUIUtil.adjustText(m_contractDetails, contractDetails, m_maxDescriptionWidth);
                m_contractDetails.setVisibility(View.VISIBLE);
            } else {
                m_contractDetails.setVisibility(View.GONE);
            }
        }

        @Override
        public void update(BaseTableRow data) {
        	// Cast without a type check, unlike the base update, so this holder must only receive
        	// BaseOrderRow data.
        	final BaseOrderRow orderRow = (BaseOrderRow) data;

            // The compact branch skips the base update, so the exchange and description views are
            // not touched here.
            if (m_layoutStyle.containsConfigColumns()) {
            	m_labelFill.setText(orderRow.getOrderDetailsShort());
                setupStatusColor(orderRow);
                setupSymbol(orderRow);
                m_childOrderShiftViewHolder.update(orderRow);
            } else {
                super.update(data);
                m_fill.setText(orderRow.getFillString());

                OrderDataRecord record = orderRow.record();
                ConidEx conIdEx = record.conidExchObj();
                // A null contract id counts as not a combo.
                boolean isCombo = (conIdEx != null) && conIdEx.isCombo();
                if (isCombo) {
                    StringBuilder sb = new StringBuilder(L.getString(R.string.BID));
                    sb.append("/");
                    sb.append(L.getString(R.string.ASK));
                    sb.append(":");

                    m_labelLast.setText(sb.toString());
                } else {
                    m_labelLast.setText(L.getString(R.string.LAST_LABEL));
                }
                // Combo orders show bid/ask with "--" for a missing side, so bid 1.25 with no ask
                // gives 1.25/--; other orders show the last price.
                StringBuilder sb = new StringBuilder();
                String nullPrice = "--";
                if (isCombo) {
                    String bid = record.bidPrice();
                    String ask = record.askPrice();
                    sb.append(BaseUtils.isNull(bid) ? nullPrice : bid);
                    sb.append("/");
                    sb.append(BaseUtils.isNull(ask) ? nullPrice : ask);
                } else {
                    sb.append(BaseUtils.notNull(record.lastPrice()));
                }

                boolean halted = record.halted();
                // Pips are derived from the composed text, so for combos they come from the
                // bid/ask string.
                int pips = PriceRenderer.pips(sb.toString(), record.priceRenderingHint());
                m_last.pips(pips);
                if (halted) {
                    final int fg = BaseUIUtil.getColorFromTheme(context(), R.attr.halted_fg);
                    m_last.setTextColor(fg);
                    m_last.setText(sb.toString());
                } else {
                    BaseUIUtil.setLastPriceAndTextColor(record.mktDataAvailability(), sb.toString(),
                            m_last, defaultFgColor());

                }
                // The background is set in both cases, so a holder that showed a halted order
                // returns to the default color.
                final int bg = halted ? BaseUIUtil.getColorFromTheme(context(), R.attr.halted_bg) : defaultBgColor();
                m_last.setBackgroundColor(bg);
            }
        }
    }
}
