/*
 * Asks for confirmation of an order routed directly to a named exchange. It uses IconDialog's
 * label-and-callback constructor, which makes the dialog non-cancelable. The layout from
 * rootLayoutId is inflated during the super call, so directed_exchange_text already exists when
 * the constructor fills it with the localized sentence naming the exchange.
 */
package com.lannelor.shared.msg;

import android.content.Context;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

/**
 * Handles confirmation prompt for Directed-Exchange order
 */
public class DirectedExchangeOrderDialog extends IconDialog
{
    public DirectedExchangeOrderDialog(Context context, String message, int okLabelId, int cancelLabelId,
            int neutralLabelId,
            Runnable okAction, Runnable cancelAction, Runnable neutralAction, String exchange)
    {
        super(context, message, null, okLabelId, cancelLabelId, neutralLabelId, okAction, cancelAction, neutralAction);
        TextView tv = containerView().findViewById(R.id.directed_exchange_text);
        tv.setText(L.getString(R.string.ORDER_WILL_BE_DIRECTLY_ROUTED, exchange));
    }

    @Override
    public int rootLayoutId()
    {
        return R.layout.directed_exchange_confirmation_dialog;
    }
}
