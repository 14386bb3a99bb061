/*
 * Binds order-type rows in a selectable list and writes a description for each row that depends on
 * the side, with the contract name in bold. The adapter keeps the side and contract description it
 * was built with. On every bind it casts the item to Oe2OrderType and passes all three to the
 * holder. The holder runs the base bind, sets its description text and then calls
 * setContentDescription, so that last step sees the final text.
 */
package com.lannelor.shared.activity.orders.oe2

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.ViewGroup

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L

import control.Side

class Oe2OrderTypeSelectableAdapter(
    private val m_side: Side,
    private val m_contractDescription: String
) : Oe2ControlSelectableAdapter<Oe2OrderTypeSelectableAdapter.OrderTypeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderTypeViewHolder {
        return OrderTypeViewHolder(parent, this)
    }

    override fun onBindViewHolder(holder: OrderTypeViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // The cast is unchecked, so this adapter must only hold Oe2OrderType data.
        val orderType = getData(position) as Oe2OrderType
        holder.bind(orderType, m_side, m_contractDescription)
    }

    class OrderTypeViewHolder(parent: ViewGroup, adapter: Oe2OrderTypeSelectableAdapter) :
        Oe2ControlSelectableAdapter.ViewHolder(parent, adapter) {

        fun bind(orderType: Oe2OrderType, side: Side, contractDescription: String) {
            super.bind(orderType)
            val sideName = L.getString(if (side.isBuySide) R.string.BUY_ else R.string.SELL_)
            val spannableDescription: CharSequence = when (orderType) {
                Oe2OrderType.MARKET -> {
                    val marketDataDescrip = L.getString(if (side.isBuySide) R.string.IMPACT_LOWEST_ASK else R.string.IMPACT_HIGHEST_BID)
                    val fullText = L.getString(orderType.descriptionResource, sideName, "{0}", marketDataDescrip)
                    // The "{0}" placeholder marks where the contract description goes, so it can be made bold
                    val startingPoint = fullText.indexOf("{0}")
                    // The bold start is measured on the placeholder text but applied to this text.
                    // The two line up because the side name before the argument is the same in
                    // both, and capitalizing keeps the length. For example, if the placeholder
                    // text were "sell {0} at ...", the start is 5 and a contract "XYZ" is bold
                    // from 5 to 8.
                    val transformed = L.getString(orderType.descriptionResource, sideName, contractDescription, marketDataDescrip)
                    val spannable = SpannableString(capitalizeFirstCharacter(transformed))
                    spannable.setSpan(StyleSpan(Typeface.BOLD), startingPoint, contractDescription.length + startingPoint, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable
                }
                // Stop descriptions take only the side name, so nothing is made bold.
                Oe2OrderType.STOP -> {
                    val fullText = L.getString(orderType.descriptionResource, sideName)
                    capitalizeFirstCharacter(fullText)
                }
                Oe2OrderType.LIMIT -> {
                    // This measures the placeholder the same way as the market case, without the
                    // market-data argument. It relies on the resource containing the contract
                    // argument so that indexOf finds it.
                    val fullText = L.getString(orderType.descriptionResource, sideName, "{0}")
                    val startingPoint = fullText.indexOf("{0}")
                    val transformed = L.getString(orderType.descriptionResource, sideName, contractDescription)
                    val spannable = SpannableString(capitalizeFirstCharacter(transformed))
                    spannable.setSpan(StyleSpan(Typeface.BOLD), startingPoint, contractDescription.length + startingPoint, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable
                }
            }
            m_description.text = spannableDescription
            setContentDescription()
        }

        companion object {

            /**
             * Only one character is replaced, so the length and the bold offsets stay the same. An
             * empty string comes back as it is.
             */
            private fun capitalizeFirstCharacter(input: String): String {
                return if (input.isNotEmpty()) {
                    input[0].uppercaseChar().toString() + input.substring(1)
                } else {
                    input
                }
            }
        }
    }
}
