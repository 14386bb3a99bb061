/*
 * Binds one order table row to the views of an order list item, handling two kinds of row.
 * Recurring-investment rows show the next maturity date, active state, symbol with amount, and
 * frequency. Other order rows show the parsed order time, a status badge, side, size and symbol,
 * order type with price, an optional exchange prefix, legs, and a second row for exchange-side
 * swaps. When built with a border, each row's background is picked from section top, middle or
 * bottom drawables by its position in the model. The static setStatus, getBackground and
 * getStatusTextColor map order status strings to text, badge, colour and an optional icon, and are
 * public for reuse.
 */
package com.lannelor.impact.contractdetails3.components;

import amc.datamodel.orders.BaseOrderRow;
import amc.table.BaseTableRow;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.activity.contractdetails4.section.orders.LiveOrderSeeAllRow;
import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.HsbcOrderStatus;
import com.lannelor.shared.activity.liveorders.LiveOrderRecurringInvestmentRow;
import com.lannelor.shared.activity.liveorders.LiveOrdersTableModel;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.recurringinvestment.RecurringInvData;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ImpactUtils;
import com.lannelor.util.RecurringInvestmentStatusHelper;

import contract.SecType;

import control.AllowedFeatures;
import control.Record;
import control.Side;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import orders.OrderDataRecord;
import orders.OrderTypeToken;

import utils.DateFormatHelper;

import static com.lannelor.activity.orders.OrderListUtils.orderRowSymbolToDisplay;
import static com.lannelor.shared.util.AccessibilityUtils.setOrderedAccessibilityDelegate;
import static com.lannelor.shared.util.BaseUIUtil.findTextView;
import static com.lannelor.shared.util.BaseUIUtil.forceLTRTextDirection;
import static com.lannelor.shared.util.BaseUIUtil.getColorFromTheme;
import static com.lannelor.shared.util.BaseUIUtil.getExchangeForDisplay;
import static com.lannelor.util.RecurringInvestmentStatusHelper.formattedDescription;
import static com.lannelor.util.RecurringInvestmentStatusHelper.getFrequencyString;
import static com.connection.util.BaseUtils.isNotNull;
import static com.connection.util.BaseUtils.isNull;
import static utils.S.err;

public class ImpactContractOrderViewHolder extends ViewHolder {
    /**
     * Parses order time strings of exactly 12 characters, two-digit year down to seconds, as GMT;
     * the instance-initializer block sets the zone once when this shared static instance is
     * created.
     */
    public static final SimpleDateFormat ORDER_TIME_FORMATTER = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH) {{
        setTimeZone(TimeZone.getTimeZone("GMT"));
    }};

    /**
     * Turns the parsed order time into a month and day in the device locale; the clock part goes
     * through TIME_FORMATTER's short style.
     */
    public static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("MMM dd", Locale.getDefault());
    public static final DateFormat TIME_FORMATTER = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Order in which the screen reader visits the child views; handed to
     * setOrderedAccessibilityDelegate in the constructor.
     */
    public static final List IDS_ORDER_FOR_SCREEN_READER = Collections.unmodifiableList(Arrays.asList(R.id.description_1, R.id.description_2, R.id.description_legs, R.id.status, R.id.status_icon, R.id.date, R.id.time));

    public final View m_content;
    public final TextView m_mainDescription;
    public final TextView m_secondaryDescription;
    public final TextView m_legsDescription;
    public final TextView m_date;
    public final TextView m_time;
    public final TextView m_status;
    public final TextView m_extPosHolder;
    public final ImageView m_statusIcon;
    public final View m_separator;
    /**
     * When true, rows draw partitioned section backgrounds instead of separators, and m_model must
     * be non-null because background selection reads it.
     */
    public final boolean m_withBorder;
    /**
     * Read only in the m_withBorder branches, for the row count and to look at the following row.
     */
    public final LiveOrdersTableModel m_model;

    // second row
    public final View m_secondRow;
    public final TextView m_secondRowMainDescription;
    public final TextView m_secondRowSecondaryDescription;
    public final TextView m_secondRowStatus;
    public final ImageView m_secondRowStatusIcon;

    /**
     * Plain variant with no border and no model, so every background-selection branch is skipped.
     */
    public ImpactContractOrderViewHolder(View content) {
        this(content, false, null);
    }

    public ImpactContractOrderViewHolder(View content, boolean withBorder, LiveOrdersTableModel model) {
        super(content);
        m_content = content;
        m_mainDescription = findTextView(m_content, R.id.description_1);
        m_secondaryDescription = findTextView(m_content, R.id.description_2);
        m_legsDescription = findTextView(m_content, R.id.description_legs);
        m_date = findTextView(m_content, R.id.date);
        m_time = findTextView(m_content, R.id.time);
        m_status = findTextView(m_content, R.id.status);
        m_extPosHolder = findTextView(m_content, R.id.ext_pos_holder);

        m_separator = m_content.findViewById(R.id.impact_orders_separator);
        m_statusIcon = m_content.findViewById(R.id.status_icon);

        // Bordered rows get their edges from the background drawable, so the separator is hidden
        // up front.
        if (withBorder) {
            m_separator.setVisibility(View.GONE);
        }
        m_withBorder = withBorder;
        m_model = model;

        setOrderedAccessibilityDelegate(m_content, IDS_ORDER_FOR_SCREEN_READER);

        // second row
        m_secondRow = m_content.findViewById(R.id.second_row);
        m_secondRowMainDescription = findTextView(m_secondRow, R.id.second_row_description_1);
        m_secondRowSecondaryDescription = findTextView(m_secondRow, R.id.second_row_description_2);
        m_secondRowStatus = findTextView(m_secondRow, R.id.second_row_status);
        m_secondRowStatusIcon = m_secondRow.findViewById(R.id.second_row_status_icon);
    }

    @Override
    public void update(int index, BaseTableRow row) {
        // Auxiliary rows and rows that are not orders leave the views exactly as they were.
        if (row.auxiliary() || !(row instanceof BaseOrderRow)) {
            return;
        }
        BaseOrderRow orderRow = (BaseOrderRow) row;
        if (row instanceof LiveOrderRecurringInvestmentRow) {
            LiveOrderRecurringInvestmentRow liveOrdersRecurrInvRow = (LiveOrderRecurringInvestmentRow) row;
            if (m_separator != null) {
                m_separator.setVisibility(View.GONE);
            }

            if (m_withBorder) {
                int res = R.drawable.impact_partitioned_portfolio_row_bg;
                // Row 0 gets the top drawable, the last row or a row directly followed by a
                // see-all row gets the bottom one, and the rest keep the middle one; e.g. with 5
                // rows and a see-all row at index 4, row 3 becomes the bottom.
                if (index == 0) {
                    res = R.drawable.impact_partitioned_portfolio_section_top;
                } else {
                    int lastIndex = m_model.getSize() - 1;
                    if (index == lastIndex) {
                        res = R.drawable.impact_partitioned_portfolio_section_bottom;
                    } else if (index + 1 <= lastIndex && m_model.rows().get(index + 1) instanceof LiveOrderSeeAllRow) {
                        res = R.drawable.impact_partitioned_portfolio_section_bottom;
                    }
                }
                m_content.setBackgroundResource(res);
            }

            RecurringInvData invData = liveOrdersRecurrInvRow.data();
            Record record = liveOrdersRecurrInvRow.contractRecord();

            m_date.setText(R.string.NEXT);
            // Inactive plans clear the time text so a recycled view shows no date left over from
            // another row.
            m_time.setText(invData.isActive() ? DateFormatHelper.MONTH_DAY_YEAR_FORMAT.format(invData.nextMaturityDate()) : "");
            RecurringInvestmentStatusHelper.setStatus(m_status, m_statusIcon, invData.isActive());

            // Lets long recurring descriptions wrap to two lines; the order branch sets
            // single-line again because the same view may be reused for either kind of row.
            m_mainDescription.setSingleLine(false);
            m_mainDescription.setMaxLines(2);

            // With the exchange shown, the symbol-plus-exchange span is forced left-to-right so it
            // reads correctly in right-to-left layouts; otherwise only the underlying symbol is
            // used.
            CharSequence symbol = ImpactUtils.showExchange(record) ? forceLTRTextDirection(ImpactUtils.symbolExchangeSpannableForImpact(m_mainDescription.getContext(), record.underlying(), getExchangeForDisplay(context(), record))) : record.underlying();

            if (isNotNull(symbol)) {
                m_mainDescription.setText(formattedDescription(invData, symbol));
            }
            m_secondaryDescription.setText(getFrequencyString(invData.frequency()));

        } else {
            m_mainDescription.setSingleLine(true);

            String datePart = "";
            String timePart = "";
            OrderDataRecord od = orderRow.record();
            String orderTime = od != null ? od.orderTime() : null;

            // Only 12-character times are parsed; other lengths and parse failures are logged and
            // leave date and time blank.
            if (isNotNull(orderTime)) {
                final int orderTimeLength = orderTime.length();
                if (orderTimeLength == 12) {
                    try {
                        Date date = ORDER_TIME_FORMATTER.parse(orderTime);
                        datePart = DATE_FORMATTER.format(date);
                        timePart = TIME_FORMATTER.format(date);
                    } catch (ParseException pe) {
                        err("unable to parse order time '" + orderTime + "'");
                    }
                } else {
                    err("unsupported order time len=" + orderTimeLength);
                }
            }
            // Child rows, with a nonzero shift level, hide date, time, separator and position
            // holder and use the medium font; top-level rows show the date and time and get a
            // separator unless they are first or bordered.
            if (orderRow.childShiftLevel() != 0) {
                m_date.setText("");
                m_time.setText("");
                // Dividing the pixel dimension by the screen density gives a density-independent
                // number, which setTextSize(float) takes as scaled pixels.
                m_mainDescription.setTextSize(L.getDimensionPixels(R.dimen.impact_orders_font_medium) / BaseUIUtil.density());
                m_separator.setVisibility(View.GONE);
                m_extPosHolder.setVisibility(View.GONE);
            } else {
                m_date.setText(datePart);
                m_time.setText(timePart);
                m_mainDescription.setTextSize(L.getDimensionPixels(R.dimen.impact_orders_font_size) / BaseUIUtil.density());
                BaseUIUtil.visibleOrGone(!m_withBorder && index != 0, m_separator);
                BaseUIUtil.updateExtPosHolder(m_extPosHolder, od.extPosHolder());
            }

            if (m_withBorder) {
                int res = R.drawable.impact_partitioned_portfolio_row_bg;
                int size = m_model.getSize();
                // A single row gets the full section drawable, row 0 the top, row size - 2 the
                // bottom, and all others the middle; e.g. with size 4, rows 0..3 get top, middle,
                // bottom, middle.
                if (size == 1) {
                    res = R.drawable.impact_partitioned_portfolio_section_bg;
                } else if (index == 0) {
                    res = R.drawable.impact_partitioned_portfolio_section_top;
                } else if (index == size - 2) {
                    res = R.drawable.impact_partitioned_portfolio_section_bottom;
                }
                m_content.setBackgroundResource(res);
            }

            String status = od.orderStatus();
            setStatus(m_status, m_statusIcon, status, od.shortOrderStatus());
            // The second row mirrors the first row's status so both lines of a swap look alike.
            setStatus(m_secondRowStatus, m_secondRowStatusIcon, status, od.shortOrderStatus());
            char action = orderRow.getSide();
            Side side = Side.get(action);
            // Side 'F' is labelled with the sell side's name; every other code uses the name of
            // its own Side.
            String actionStr = action == 'F' ? Side.SELL_SIDE.name() : side.name();

            CharSequence descriptionFirstRow = od.impactPrimaryDescription();

            // Without a server-supplied description, the first line is built as side, quantity or
            // cash amount, and display symbol, separated by spaces.
            if (isNull(descriptionFirstRow)) {
                descriptionFirstRow = TextUtils.concat(actionStr, " ", OrderUtils.getOrderSizeOrCashQuantity(od), " ", orderRowSymbolToDisplay(orderRow));
            }
            m_mainDescription.setText(descriptionFirstRow);

            // Exchange-side orders reveal the second row, which reads as the buy side name
            // followed by the swap symbol.
            if (side == Side.EXCHANGE_SIDE) {
                String buySideString = Side.BUY_SIDE.name();
                String swapSymbol = od.swapSymbol();
                String swapDescription = buySideString + " " + swapSymbol;
                m_secondRowMainDescription.setText(swapDescription);

                m_secondRow.setVisibility(View.VISIBLE);
            } else {
                m_secondRow.setVisibility(View.GONE);
            }

            String orderDescr = od.impactSecondaryDescription();

            // Without a server-supplied secondary text, the order type's display name is used,
            // followed by a space and the dominant price when there is one.
            if (isNull(orderDescr)) {
                OrderTypeToken token = OrderTypeToken.getByKey(od.orderType());
                orderDescr = token.displayName();
                String price = od.dominantPrice();
                if (isNotNull(price)) {
                    orderDescr += ' ' + price;
                }
            }

            // When the exchange should be shown, it is put in front of the order description on
            // both rows.
            if (ImpactUtils.showExchange(
                    od.impactTradeEligible(),
                    od.getExchangeOrListingExchange(),
                    od.secType(),
                    od.currency(),
                    od.extPosHolder(),
                    od.directedExchange(),
                    SecType.isCombo(SecType.get(od.secType()))
            )) {
                CharSequence exchangeOrderDescr = TextUtils.concat(getExchangeForDisplay(context(), od), " ", orderDescr);
                m_secondaryDescription.setText(exchangeOrderDescr);
                m_secondRowSecondaryDescription.setText(exchangeOrderDescr);
            } else {
                m_secondaryDescription.setText(orderDescr);
                m_secondRowSecondaryDescription.setText(orderDescr);
            }

            // The legs line is hidden for side 'F' and whenever there is no second contract
            // description.
            if (action != 'F' && isNotNull(od.contractDescription2())) {
                m_legsDescription.setVisibility(View.VISIBLE);
                m_legsDescription.setText(od.contractDescription2());
            } else {
                m_legsDescription.setVisibility(View.GONE);
            }
            // Cancelled orders are struck through unless AllowedFeatures turns on the icon-based
            // status UI; otherwise strikethrough is cleared, because recycled views may still
            // carry it from an earlier row.
            if ("Cancelled".equals(status) && !AllowedFeatures.useHsbcUi()) {
                BaseUIUtil.setStrikethroughOn(m_mainDescription);
                BaseUIUtil.setStrikethroughOn(m_secondaryDescription);
                BaseUIUtil.setStrikethroughOn(m_legsDescription);
                BaseUIUtil.setStrikethroughOn(m_secondRowMainDescription);
                BaseUIUtil.setStrikethroughOn(m_secondRowSecondaryDescription);
            } else {
                BaseUIUtil.setStrikethroughOff(m_mainDescription);
                BaseUIUtil.setStrikethroughOff(m_secondaryDescription);
                BaseUIUtil.setStrikethroughOff(m_legsDescription);
                BaseUIUtil.setStrikethroughOff(m_secondRowMainDescription);
                BaseUIUtil.setStrikethroughOff(m_secondRowSecondaryDescription);
            }
        }
    }

    /**
     * Text prefers the short status and falls back to the full one, while badge and colour are
     * keyed on the full status; the icon is shown only when an image view is given and the
     * icon-based UI flag is on, and hidden otherwise.
     */
    public static void setStatus(TextView statusTv, ImageView statusImg, String status, String shortOrdrStatus) {
        if (statusTv != null) {
            String statusDisplay;
            if (isNotNull(shortOrdrStatus)) {
                statusDisplay = shortOrdrStatus;
            } else {
                statusDisplay = status;
            }
            statusTv.setText(statusDisplay);
            int bg = getBackground(status);
            if (bg != 0) {
                statusTv.setBackgroundResource(bg);
            } else {
                statusTv.setBackgroundDrawable(null);
            }
            statusTv.setTextColor(getStatusTextColor(statusTv.getContext(), status));
        }
        boolean hsbc = statusImg != null && AllowedFeatures.useHsbcUi();
        if (hsbc) {
            HsbcOrderStatus hsbcStatus = HsbcOrderStatus.Companion.fromOrderStatus(status);
            statusImg.setImageResource(hsbcStatus.getIconResId());
            statusImg.setContentDescription(L.getString(R.string.ACCESSIBILITY_STATUS, hsbcStatus.getTitle()));
        }
        BaseUIUtil.visibleOrGone(statusImg, hsbc);
    }

    /**
     * Filled maps to the positive bubble, Cancelled to the negative one, and any other value,
     * including null, to neutral.
     */
    private static int getBackground(String orderStatus) {
        int result = R.drawable.impact_bubble_neutral;
        if (isNotNull(orderStatus)) {
            switch (orderStatus) {
                case "Filled":
                    result = R.drawable.impact_bubble_positive;
                    break;
                case "Cancelled":
                    result = R.drawable.impact_bubble_negative;
                    break;
            }
        }
        return result;
    }

    /**
     * Submitted and PreSubmitted are listed but give the same neutral colour as the default; only
     * Filled and Cancelled change it.
     */
    public static int getStatusTextColor(Context context, String orderStatus) {
        int result = getColorFromTheme(context, R.attr.impact_neutral);
        if (isNotNull(orderStatus)) {
            switch (orderStatus) {
                case "Submitted":
                case "PreSubmitted":
                    result = getColorFromTheme(context, R.attr.impact_neutral);
                    break;
                case "Filled":
                    result = getColorFromTheme(context, R.attr.impact_positive);
                    break;
                case "Cancelled":
                    result = getColorFromTheme(context, R.attr.impact_negative);
                    break;
            }
        }
        return result;
    }

    /**
     * Treats the row as index 0, so a bordered holder always picks the top background and an
     * unbordered top-level row never shows a separator.
     */
    @Override
    public void update(BaseTableRow row) {
        update(0, row);
    }
}
