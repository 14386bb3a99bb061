/*
 * Right-aligned, string-sorted orders column showing the order's type. It prefers the order
 * subtype, then the short display name of the matching OrderTypeToken, then the raw order-type
 * string.
 */
package com.lannelor.activity.liveorders;

import android.view.Gravity;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.liveorders.BaseOrdersColumn;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.connection.util.BaseUtils;

import mktdata.MktDataField;

import orders.OrderTypeToken;

public class OrdersTypeColumn extends BaseOrdersColumn {
    public static final int WEIGHT = L.getInteger(R.integer.orders_type_column_weight);

    @Override
    public String shortTitle() {
        return L.getString(R.string.TYPE);
    }

    public OrdersTypeColumn() {
        super("o.ty", WEIGHT, Gravity.RIGHT, L.getString(R.string.ORDER_TYPE_2));
        sorter(Sorter.STRING_SORTER);
    }

    @Override
    public String getOrderText(final LiveOrderRow row) {
        // row.record() is dereferenced without a null check, so this requires a row that has an
        // order record.
        final String orderSubtype = row.record().orderSubtype();
        if (BaseUtils.isNotNull(orderSubtype))
            return orderSubtype;

        final String orderType = row.record().orderType();
        final OrderTypeToken ot = OrderTypeToken.getByKey(orderType);
        // When the lookup yields a null token, the raw order-type key is shown unchanged.
        return !OrderTypeToken.isNull(ot) ? ot.displayShortName() : orderType;
    }

    @Override
    public Integer[] getMktDataField() {
        // Only the subtype field is requested, even though the order type is also read from the
        // record.
        return new Integer[]{MktDataField.OI_ORDER_SUBTYPE};
    }
}
