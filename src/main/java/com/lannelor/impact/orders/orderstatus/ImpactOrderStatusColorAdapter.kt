/*
 * Lists every configured order-status color with its description in a RecyclerView. Items are
 * copied once from OrderStatusDescriptionConfiguration when the adapter is built, so position i
 * shows the i-th configured pair in declared order.
 */
package com.lannelor.impact.orders.orderstatus

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.handydsa.R
import com.lannelor.impact.orders.orderstatus.ImpactOrderStatusColorAdapter.OrderStatusColorViewHolder
import utils.inflate

class ImpactOrderStatusColorAdapter : RecyclerView.Adapter<OrderStatusColorViewHolder>() {

    private val m_orderStatusItems = OrderStatusDescriptionConfiguration.getConfigurations()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderStatusColorViewHolder {
        return OrderStatusColorViewHolder(parent)
    }

    override fun onBindViewHolder(holder: OrderStatusColorViewHolder, position: Int) {
        holder.onBind(m_orderStatusItems[position])
    }

    override fun getItemCount(): Int {
        return m_orderStatusItems.size
    }

    class OrderStatusColorViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.impact_order_status_color_item)) {

        val m_orderStatusColor: ImageView = itemView.findViewById(R.id.order_status_color)
        val m_orderStatusDefinition: TextView = itemView.findViewById(R.id.order_status_definition)

        fun onBind(orderStatusDescription: Pair<String, Int>) {
            orderStatusDescription.let {
                // first is a color string parsed by Color.parseColor, which throws
                // IllegalArgumentException on an unrecognised format; it tints the swatch image
                // rather than replacing it.
                ImageViewCompat.setImageTintList(m_orderStatusColor, ColorStateList.valueOf(Color.parseColor(it.first)))
                // second is a string resource id, so the text is resolved from resources.
                m_orderStatusDefinition.setText(it.second)
            }
        }
    }
}
