/*
 * Defines a trades table column and its row view holder, which fills in date, time, descriptions,
 * legs, status and external position holder for each TradesTableRow. update splits rows into two
 * cases. Placeholder rows show only a title and blank or hide the other fields. Trade rows get a
 * local date and time plus text built by the static setDescriptions and setLegsDescription
 * helpers. Those helpers take the views as arguments and skip any view that is null, so other code
 * can reuse them.
 */
package com.lannelor.impact.trades;

import amc.table.BaseTableRow;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.activity.trades.TradesTableRow;
import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.components.ImpactContractOrderViewHolder;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.IMktDataColumn;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.AccessibilityUtils;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Side;

import java.util.Calendar;
import java.util.Date;

import trades.Trade;

import utils.DateFormatHelper;
import utils.TimeUtilities;

public class ImpactTradeColumn extends Column implements IMktDataColumn {
    public ImpactTradeColumn() {
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new ImpactTradeRowViewHolder(view);
    }

    @Override
    public Integer[] getMktDataField() {
        // A new array is built on each call, so callers cannot change what later calls return.
        return new Integer[] { 4, 6, 1, 15, 16, 10, 18, 17, 5, 38 };
    }

    /**
     * View holder for a single trade row.
     */
    public static class ImpactTradeRowViewHolder extends ViewHolder {
        /**
         * One Calendar is shared by every holder and reused on each update to convert trade times.
         */
        public static final Calendar s_calendar = Calendar.getInstance();

        public final TextView m_date;
        public final TextView m_time;
        public final TextView m_status;
        public final ImageView m_statusIcon;
        public final TextView m_mainDescription;
        public final TextView m_secondaryDescription;
        public final TextView m_legsDescription;
        public final TextView m_extPosHolder;
        public final View m_separator;

        /**
         * Child views are looked up once per row view. The accessibility delegate orders
         * screen-reader traversal by the order view holder's id list.
         */
        public ImpactTradeRowViewHolder(View row) {
            super(row);
            m_date = BaseUIUtil.findTextView(row, R.id.date);
            m_time = BaseUIUtil.findTextView(row, R.id.time);
            m_status = BaseUIUtil.findTextView(row, R.id.status);
            m_mainDescription = BaseUIUtil.findTextView(row, R.id.description_1);
            m_secondaryDescription = BaseUIUtil.findTextView(row, R.id.description_2);
            m_legsDescription = BaseUIUtil.findTextView(row, R.id.description_legs);
            m_extPosHolder = BaseUIUtil.findTextView(row, R.id.ext_pos_holder);
            m_separator = row.findViewById(R.id.impact_orders_separator);
            m_statusIcon = (ImageView) row.findViewById(R.id.status_icon);

            AccessibilityUtils.setOrderedAccessibilityDelegate(row,
                    ImpactContractOrderViewHolder.IDS_ORDER_FOR_SCREEN_READER);
        }

        @Override
        public void update(int position, BaseTableRow row) {
            if (row instanceof TradesTableRow) {
                // The separator is hidden for the first row (position 0) and shown above every
                // later row.
                BaseUIUtil.visibleOrGone(position != 0, m_separator);
                TradesTableRow tableRow = (TradesTableRow) row;
                // Non-trade rows are cast to NoDataRow and show only their title. Every other
                // field is blanked or hidden, since the holder may have shown a trade before.
                if (!tableRow.isTradeRow()) {
                    String description = ((TradesTableRow.NoDataRow) row).title();
                    m_mainDescription.setText(description);
                    m_secondaryDescription.setText("");

                    m_date.setText("");
                    m_time.setText("");

                    m_extPosHolder.setVisibility(View.GONE);
                    m_legsDescription.setVisibility(View.GONE);
                    if (m_status != null) {
                        m_status.setText("");
                        // INVISIBLE rather than GONE keeps the status area's space, so the row
                        // layout does not shift.
                        m_status.setVisibility(View.INVISIBLE);
                    }
                    if (m_statusIcon != null) {
                        m_statusIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    Trade trade = tableRow.trade();
                    // With a null trade nothing is rebound, and the views keep what they showed
                    // before.
                    if (trade != null) {
                        try {
                            Date date = TimeUtilities.toLocalCalendar(trade.tradeTime(), s_calendar).getTime();
                            m_date.setText(DateFormatHelper.SHORT_DATE_FORMAT.format(date));
                            m_time.setText(DateFormatHelper.TIME_FORMAT.format(date));

                            setDescriptions(context(), trade, m_mainDescription, m_secondaryDescription);
                            setLegsDescription(trade, m_legsDescription);

                            // Every trade row shows the fixed "Filled" status with the localized
                            // FILLED_ label. The status text is then gone whenever the HSBC UI is
                            // on.
                            ImpactContractOrderViewHolder.setStatus(m_status, m_statusIcon, "Filled",
                                L.getString(R.string.FILLED_));
                            BaseUIUtil.visibleOrGone(m_status, !AllowedFeatures.useHsbcUi());
                            BaseUIUtil.updateExtPosHolder(m_extPosHolder, trade.extPosHolder());
                        } catch (Exception e) {
                            m_mainDescription.setText(L.getString(R.string.ERROR));
                        }
                    }
                }
            }
        }

        @Override
        public void update(BaseTableRow tableRow) {
            // NOP, NA method for Trades table.
        }
    }

    /**
     * The main text is the trade's primary description or, when that is null, "<action> <size>
     * <symbol>", so size 100 and symbol XYZ give "<action> 100 XYZ". It is bolded and then
     * followed by the listing-exchange text. The secondary text and its accessibility description
     * are worked out separately.
     */
    public static void setDescriptions(Context ctx, Trade trade, TextView mainDescription, TextView secondaryDescription) {
        if (mainDescription != null) {
            CharSequence mainDescr = trade.impactPrimaryTradeDescription();
            final Side side = Side.get(trade.side());
            if (BaseUtils.isNull(mainDescr)) {
                mainDescr = TextUtils.concat(side.tradeActionName(), " ", trade.size(), " ", trade.symbol());
            }
            // The bold span covers only the main text, from 0 to its length, so the exchange
            // suffix concatenated after it stays regular weight.
            Spannable spannable = new SpannableString(mainDescr);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            mainDescr = spannable;
            if (BaseUtils.isNotNull(trade.listingExchange())) {
                mainDescr = TextUtils.concat(
                    mainDescr,
                    BaseUIUtil.getDescriptionExchangeForDisplay("", trade.listingExchange()));
            }
            mainDescription.setText(mainDescr);
        }
        if (secondaryDescription != null) {
            String secondaryDescr = trade.impactSecondaryTradeDescription();
            String secondaryDescrAcc = secondaryDescr;
            // With a price, screen readers get the long average-price label even when a custom
            // secondary description is shown. Without a price they get the same text as shown.
            if (BaseUtils.isNotNull(trade.price())) {
                secondaryDescrAcc = L.getString(R.string.AVG_PX_LABEL_LONG_FORMAT, trade.price());
                if (BaseUtils.isNull(secondaryDescr)) {
                    secondaryDescr = L.getString(R.string.IMPACT_AVG_PRICE_X, trade.price());
                }
            }
            secondaryDescription.setText(secondaryDescr);
            secondaryDescription.setContentDescription(secondaryDescrAcc);
            // With no secondary description and no price, the view is gone.
            BaseUIUtil.visibleOrGone(secondaryDescription, BaseUtils.isNotNull(secondaryDescr));
        }
    }

    /**
     * Shows the trade's contractDescription2 as the legs text, or hides the view when it is null.
     */
    public static void setLegsDescription(Trade trade, TextView text) {
        if (text != null) {
            if (BaseUtils.isNotNull(trade.contractDescription2())) {
                text.setVisibility(View.VISIBLE);
                text.setText(trade.contractDescription2());
            } else {
                text.setVisibility(View.GONE);
            }
        }
    }
}
