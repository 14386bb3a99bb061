/*
 * Extends the quantity row with a cash/shares mode toggle. After the base label handling,
 * processLabel asks isQuantityModeSwitchAvailable whether to show the mode icon and whether a tap
 * on the label holder should flip the provider's cash-quantity mode.
 */
package com.lannelor.impact.orders.params

import android.view.View
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.orders.OrderParamUiResParams
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType
import com.lannelor.shared.util.BaseUIUtil

class ImpactQtyUiHolder(editorType: Oe2EditorType,
                        orderParamItem: ImpactBaseOrderParamItem<*>,
                        params: OrderParamUiResParams?)
    : ImpactBaseQtyUiHolder(editorType, orderParamItem, params) {

    @JvmField
    val m_qtyModeIcon: View = container().findViewById(R.id.qty_mode_change_icon)
    @JvmField
    val m_qtyLabelContainer: View = container().findViewById(R.id.qtyLabelHolder)

    /**
     * True only for a non-label, non-highlighted row outside edit mode whose parameter allows the
     * switch; the cast requires the item to be an ImpactOrderParamQty.
     */
    fun isQuantityModeSwitchAvailable(): Boolean {
        return orderParam().isLabel.not()
                && shouldHighlightLabel().not()
                && orderActionProvider().isEditMode.not()
                && (orderParam() as ImpactOrderParamQty).displayCashSharesSwitch()
    }

    override fun processLabel(highlight: Boolean, enabled: Boolean) {
        super.processLabel(highlight, enabled)
        val qtyModeSwitchAvailable = isQuantityModeSwitchAvailable()
        BaseUIUtil.visibleOrGone(m_qtyModeIcon, qtyModeSwitchAvailable)

        if (qtyModeSwitchAvailable) {
            // The row label's own listener is cleared and the holder gets the toggle, which
            // inverts the current mode: cash mode true calls changeQuantityMode(false).
            rowLabel().setOnClickListenerIfPossible(null)
            m_qtyLabelContainer.setOnClickListener {
                val newMode = orderActionProvider().isCashQuantityMode.not()
                orderActionProvider().changeQuantityMode(newMode)
            }
        } else {
            m_qtyLabelContainer.setOnClickListener(null)
            // Passing a null listener still marks the view clickable, so clickable is reset
            // explicitly.
            m_qtyLabelContainer.isClickable = false
        }
    }
}
