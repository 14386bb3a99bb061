/*
 * Shows one order in a portfolio table row. The column marks itself as a market-data column that
 * asks for the last price, and it creates a view holder that looks up the row's views once. On
 * each update, the holder fills those views from a BaseOrderRow and its OrderDataRecord. It picks
 * a status icon and tint from the row's background colour, indents child orders, and hides the
 * connector views. It also shows a grouping line when the order has an OCA group id, and formats
 * the order time, fill text and side-coloured description. The date formatters and the GMT
 * calendar are static, so every holder shares them and each update changes that shared state.
 */
package com.lannelor.activity.portfolio;

import amc.datamodel.orders.BaseOrderRow;
import amc.table.BaseTableRow;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.lannelor.activity.orders.OrderListUtils;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.liveorders.ChildOrderShiftViewHolder;
import com.lannelor.shared.activity.liveorders.StatusView;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.IMktDataColumn;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import control.Side;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mktdata.MktDataField;

import orders.OrderDataRecord;
import orders.OrderStatus;

import utils.S;
import utils.SharedUtils;

public class PortfolioOrderColumn extends Column implements IMktDataColumn
{
    public PortfolioOrderColumn()
    {
        // Fixed arguments for the base Column: a value of 100, left gravity, -1 and one empty
        // string.
        super(100, Gravity.LEFT, -1, new String[]{""});
    }

    @Override
    public ViewHolder createViewHolder(View view)
    {
        return new PortfolioOrderRowViewHolder(view);
    }

    @Override
    public Integer[] getMktDataField()
    {
        // Only the last price is requested, and each call returns a new array.
        return new Integer[]{MktDataField.LAST_PRICE};
    }

    public static class PortfolioOrderRowViewHolder extends ViewHolder
    {
        /**
         * Parses the raw order timestamp as two-digit year, month, day, hour, minute and second,
         * read in GMT rather than the device zone.
         */
        public static final SimpleDateFormat ORDER_TIME_FORMATTER = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH)
        {{
            setTimeZone(TimeZone.getTimeZone("GMT"));
        }};
        /**
         * Formats the month abbreviation and day for orders not placed today, in the default
         * locale that was current when the class loaded.
         */
        public static       SimpleDateFormat DATE_FORMATTER       = new SimpleDateFormat("MMM dd", Locale.getDefault());

        /**
         * The short time style uses the default locale and the default time zone, so the time
         * shown is local even though the day check below uses GMT.
         */
        public static final DateFormat TIME_FORMATTER = DateFormat.getTimeInstance(DateFormat.SHORT);
        /**
         * One calendar shared by all holders; update resets it with setTime before reading it, so
         * earlier values never carry over.
         */
        public static final Calendar CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        public final ImageView m_statusImage;
        public final View      m_childOrderGap;
        public final TextView  m_symbol;
        public final TextView  m_contractDetails;
        public final TextView  m_addInfo;
        public final TextView  m_time;
        public final TextView  m_description;
        public final TextView  m_filledLastPrice;
        public final int       m_filledIconTint;
        public final TextView  m_extPosHolder;
        public final View      m_groupingLine;
        public final View      m_statusIconConnectorTop;
        public final View      m_statusIconConnectorBottom;
        public final View      m_connectorLevel1;
        public final View      m_connectorLevel2;


        /**
         * Finds each child view once so that update does no lookups. The two status connectors get
         * rounded ends: the top connector rounds its bottom corners and the bottom connector
         * rounds its top corners, both using the same OCA grouping radius.
         */
        public PortfolioOrderRowViewHolder(View view)
        {
            super(view);
            m_statusImage = (ImageView) view.findViewById(R.id.view_status);
            m_childOrderGap = view.findViewById(R.id.child_order_gap);
            m_symbol = BaseUIUtil.findTextView(view, R.id.text_symbol);
            m_contractDetails = BaseUIUtil.findTextView(view, R.id.text_contract_details);
            m_addInfo = BaseUIUtil.findTextView(view, R.id.text_add_info);
            m_time = BaseUIUtil.findTextView(view, R.id.text_time);
            m_description = BaseUIUtil.findTextView(view, R.id.text_description);
            m_filledLastPrice = BaseUIUtil.findTextView(view, R.id.text_filled_last_price);
            // Resolved from the primary_text theme attribute at construction and used only to tint
            // the filled-status icon.
            m_filledIconTint = BaseUIUtil.getColorFromTheme(view, R.attr.primary_text);

            m_extPosHolder = BaseUIUtil.findTextView(view, R.id.ext_pos_holder);
            m_groupingLine = view.findViewById(R.id.grouping_line);
            m_statusIconConnectorTop = view.findViewById(R.id.status_icon_connector_top);
            m_statusIconConnectorBottom = view.findViewById(R.id.status_icon_connector_bottom);

            m_connectorLevel1 = view.findViewById(R.id.connector_level_1);
            m_connectorLevel2 = view.findViewById(R.id.connector_level_2);

            m_statusIconConnectorTop.setBackground(new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                                                                                                 .setBottomLeftCorner(CornerFamily.ROUNDED, L.getDimension(R.dimen.oca_grouping_line_radius))
                                                                                                 .setBottomRightCorner(CornerFamily.ROUNDED, L.getDimension(R.dimen.oca_grouping_line_radius))
                                                                                                 .build()));
            m_statusIconConnectorBottom.setBackground(new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                                                                                                    .setTopLeftCorner(CornerFamily.ROUNDED, L.getDimension(R.dimen.oca_grouping_line_radius))
                                                                                                    .setTopRightCorner(CornerFamily.ROUNDED, L.getDimension(R.dimen.oca_grouping_line_radius))
                                                                                                    .build()));
        }

        /**
         * Overwrites every view from the row, because a recycled holder may still show a previous
         * order. If the row has no data record, it returns before any view is touched, so the old
         * content stays.
         */
        @Override
        public void update(BaseTableRow record_)
        {
            // Any row that is not a BaseOrderRow fails here with a ClassCastException.
            BaseOrderRow orderRow = (BaseOrderRow) record_;

            OrderDataRecord orderDataRec = orderRow.record();
            if (orderDataRec == null)
            {
                return;
            }

            // Left null for cancelled orders, so setImageTintList clears any tint left over from
            // an earlier bind.
            ColorStateList statusImageTint = null;
            final int bgColor = orderRow.getBgColor();
            final int statusImage;
            // Status is inferred only by comparing the background colour with the two StatusView
            // constants. Any other colour counts as pending, and the icon is tinted with that same
            // colour.
            if (StatusView.CANCELED_COLOR == bgColor)
            {
                statusImage = R.drawable.ic_order_status_cancelled;
            }
            else if (StatusView.FILLED_COLOR == bgColor)
            {
                statusImageTint = ColorStateList.valueOf(m_filledIconTint);
                statusImage = R.drawable.ic_order_status_filled;
            }
            else
            {
                statusImageTint = ColorStateList.valueOf(bgColor);
                statusImage = R.drawable.ic_order_status_pending;
            }

            ImageViewCompat.setImageTintList(m_statusImage, statusImageTint);
            m_statusImage.setImageResource(statusImage);

            // child order gap
            final int childShiftLevel = orderRow.childShiftLevel();
            if (childShiftLevel == 0)
            {
                m_childOrderGap.setVisibility(View.GONE);
            }
            else
            {
                // The layout params are changed in place and then set back, because
                // setLayoutParams requests a new layout so the new width takes effect.
                ViewGroup.LayoutParams layoutParams = m_childOrderGap.getLayoutParams();
                layoutParams.width = ChildOrderShiftViewHolder.calculateShiftGap(childShiftLevel, L.getDimensionPixels(R.dimen.portfolio_orders_child_order_gap));
                m_childOrderGap.setLayoutParams(layoutParams);
                m_childOrderGap.setVisibility(View.VISIBLE);
            }

            m_symbol.setText(OrderListUtils.orderRowSymbolToDisplay(orderRow));

            orderDataRec.orderItemOcaGroupMetadata();

            // connectors are always hidden
            BaseUIUtil.visibleOrGone(m_connectorLevel1, false);
            BaseUIUtil.visibleOrGone(m_connectorLevel2, false);
            BaseUIUtil.visibleOrGone(m_statusIconConnectorTop, false);
            BaseUIUtil.visibleOrGone(m_statusIconConnectorBottom, false);

            // grouping line
            boolean showGroupingLine = orderDataRec.ocaGroupId() != null;
            BaseUIUtil.visibleOrGone(m_groupingLine, showGroupingLine);

            if (showGroupingLine)
            {
                ShapeAppearanceModel.Builder builder = ShapeAppearanceModel.builder();
                // A default ShapeAppearanceModel has square corners, so the grouping line gets a
                // plain rectangular background.
                m_groupingLine.setBackground(new MaterialShapeDrawable(builder.build()));
            }

            String contractDetails = OrderUtils.getContractDetailsForOrderRow(orderRow);
            // The details view is hidden rather than left blank when there are no details, so it
            // takes no space.
            if (BaseUtils.isNotNull(contractDetails))
            {
                m_contractDetails.setText(contractDetails);
                m_contractDetails.setVisibility(View.VISIBLE);
            }
            else
            {
                m_contractDetails.setVisibility(View.GONE);
            }

            CharSequence addInfo = BaseUIUtil.getExchangeForDisplay(context(), orderDataRec);
            m_addInfo.setText(addInfo);

            // Populate the Ext Pos Holder
            String extPosHolder = orderDataRec.extPosHolder();
            // The helper receives the value even when it is null and decides how to show it.
            BaseUIUtil.updateExtPosHolder(m_extPosHolder, extPosHolder);

            // orderTime stays null unless a 12-character timestamp parses; date and time then stay
            // empty.
            Date orderTime = null;
            String orderTimeStamp = orderDataRec.orderTime();
            String date = "";
            String time = "";
            if (BaseUtils.isNotNull(orderTimeStamp))
            {
                final int orderTimeLen = orderTimeStamp.length();
                // Only length 12 fits the yyMMddHHmmss pattern. Any other length is logged and
                // skipped, without trying to parse it.
                if (orderTimeLen == 12)
                {
                    try
                    {
                        orderTime = ORDER_TIME_FORMATTER.parse(orderTimeStamp);
                        date = DATE_FORMATTER.format(orderTime);
                        time = TIME_FORMATTER.format(orderTime);
                    }
                    catch (ParseException e)
                    {
                        // A parse failure is only logged. Because orderTime stays null, the time
                        // view is cleared below.
                        S.err("unable to parse order time '" + orderTimeStamp + "'");
                    }
                }
                else
                {
                    S.err("unsupported order time len=" + orderTimeLen);
                }
            }

            if (orderTime != null)
            {
                // The day is compared in GMT on both sides, because CALENDAR and today both
                // use GMT. Both the year and the day of year must match.
                CALENDAR.setTime(orderTime);
                final Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                // Today's orders show only the time, older orders show "MMM dd". When the
                // timestamp is missing or cannot be parsed, m_time is cleared.
                m_time.setText(CALENDAR.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                               && CALENDAR.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) ? time : date);
            }
            else
            {
                m_time.setText("");
            }

            // The fill value is built from both the formatted and the raw cumulative fill. The
            // plain FILLED_WITH_VALUE text is used for all rows that the branches below do not
            // change.
            final String fillValue = OrderUtils.getFillValueString(orderDataRec.formattedCumFill(), orderDataRec.cumFill());
            final String filled = L.getString(R.string.FILLED_WITH_VALUE, fillValue);

            // A row without a side character stays NO_SIDE, so the price branches are skipped and
            // the text shows only the fill.
            Side side = Side.NO_SIDE;
            Character sideChar = orderRow.getSide();
            if (sideChar != null)
            {
                side = Side.get(sideChar);
            }
            String mfl = filled;
            // For buy or sell orders, a filled order adds its average price and any other order
            // adds its last price, each only when that price is present.
            if (side.isBuySide() || side.isSellSide())
            {
                if (OrderStatus.orderFilled(orderRow.getStatus()))
                {
                    final String filledAvgPrice = orderDataRec.avgPrice();
                    if (BaseUtils.isNotNull(filledAvgPrice))
                    {
                        mfl = L.getString(R.string.FILLED_AVG_PRICE, fillValue, filledAvgPrice);
                    }
                }
                else
                {
                    final String filledLastPrice = orderDataRec.lastPrice();
                    if (BaseUtils.isNotNull(filledLastPrice))
                    {
                        mfl = L.getString(R.string.FILLED_LAST_PRICE, fillValue, BaseUtils.notNull(filledLastPrice));
                    }
                }
            }

            m_filledLastPrice.setText(mfl);
            // A null description is passed through notNull, and the result is coloured according
            // to the side worked out above.
            m_description.setText(SharedUtils.colorSideOfDescription(m_description.getContext(), BaseUtils.notNull(orderRow.getDescription()), side));
        }
    }
}
