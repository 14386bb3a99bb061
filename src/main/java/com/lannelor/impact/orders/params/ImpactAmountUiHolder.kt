/*
 * Adds nothing of its own: an amount editor row reuses the quantity holder's behaviour, passing
 * editor type, item and resource params straight through.
 */
package com.lannelor.impact.orders.params

import com.lannelor.shared.activity.orders.OrderParamUiResParams
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType

class ImpactAmountUiHolder(editorType: Oe2EditorType, orderParamItem: ImpactBaseOrderParamItem<*>,
                           params: OrderParamUiResParams?) : ImpactBaseQtyUiHolder(editorType, orderParamItem, params) {

}
