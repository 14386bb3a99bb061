/*
 * Binds the order-status-details row. It looks up an optional description text and an info icon in
 * the row's container. When the feature check at init returns false, the icon opens the status
 * description screen, and its tap area is enlarged through the parent's touch delegate after every
 * layout.
 */
package com.lannelor.impact.orders.params

import android.content.Intent
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.impact.orders.orderstatus.ImpactOrderStatusDescriptionActivity
import com.lannelor.shared.activity.orders.OrderParamUiResParams
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType
import control.AllowedFeatures

class ImpactOrderStatusDetailsUiHolder(
        orderParamItem: ImpactBaseOrderParamItem<*>,
        params: OrderParamUiResParams)
    :
        ImpactOrderParamUiHolder(Oe2EditorType.ORDER_STATUS_DETAILS, orderParamItem, params) {

    /**
     * Both views are nullable, and every later use goes through a safe call.
     */
    @JvmField
    val m_orderStatusDescription: TextView? = container().findViewById(R.id.order_status_description)
    @JvmField
    val m_orderStatusInfoIcon: ImageView? = container().findViewById(R.id.order_status_info_icon)

    init {
        if (!AllowedFeatures.useHsbcUi()) {
            m_orderStatusInfoIcon?.setOnClickListener { view: View ->
                val intent = Intent(view.context, ImpactOrderStatusDescriptionActivity::class.java)
                view.context.startActivity(intent)
            }

            // Increase size of the clickable area
            m_orderStatusInfoIcon?.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                val bounds = Rect()
                // Recomputed on each layout change so the delegate follows the icon's current
                // bounds; a parent holds one touch delegate, so this replaces any earlier one.
                v.getHitRect(bounds)
                (v.parent as View).touchDelegate = TouchDelegate(
                    bounds.apply { val extension = -v.resources.getDimensionPixelSize(R.dimen.impact_logo_touch_extension); inset(extension, extension) },
                    v
                )
            }
        }
    }

    fun orderStatusDescription(): TextView? = m_orderStatusDescription

    fun orderStatusInfoIcon(): ImageView? = m_orderStatusInfoIcon
}
