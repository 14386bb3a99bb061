/*
 * Confirmation dialog for cancelling an order. Confirming runs the callback and then removes the
 * dialog by its id. Declining only removes the dialog.
 */
package com.lannelor.shared.activity.orders.oe2

import android.app.Activity
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.msg.IconDialog

class ImpactOrderCancelDialog(activity: Activity, dialogId:Int, okCallBack:Runnable): IconDialog(activity, L.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),null, R.string.CANCEL_ORDER, R.string.IMPACT_NEVER_MIND, Int.MAX_VALUE, { okCallBack.run(); activity.removeDialog(dialogId)},{activity.removeDialog(dialogId)}, null) {
    // Replaces the base root layout with impact_cancel_order_dialog.
    override fun rootLayoutId(): Int {
        return R.layout.impact_cancel_order_dialog
    }

}
