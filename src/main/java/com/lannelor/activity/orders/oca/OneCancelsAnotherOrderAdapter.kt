/*
 * Feeds a RecyclerView that lists the child orders of a one-cancels-another group, followed by
 * fixed trailing rows. These are a buy/sell add button, a group-type settings row shown only when
 * there is more than one order, a footer with a help link, and a last row from gfis_row. Each
 * row's kind comes from how far its position lies past the end of the orders list. Holders report
 * user actions through IOcaChildOrderListener. The group type is not stored here: the settings row
 * reads it from, and writes it to, the OneCancelsAnotherDataManager instance each time it changes.
 */
package com.lannelor.activity.orders.oca

import android.graphics.Typeface
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.orders.orderconditions.LogoConditionCellMarketDataManager
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.ui.component.LinkTextView
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.FAQUtils
import com.connection.util.BaseUtils
import com.google.android.material.switchmaterial.SwitchMaterial
import contract.ConidEx
import control.Control
import orders.OneCancelsAnotherDataManager
import orders.OneCancelsAnotherGroupType
import orders.OneCancelsAnotherOrder
import utils.SharedUtils
import utils.inflate

class OneCancelsAnotherOrderAdapter(private val listener: IOcaChildOrderListener) : RecyclerView.Adapter<OneCancelsAnotherOrderAdapter.BaseOcaOrderViewHolder>() {

    companion object {
        /**
         * Only the trailing rows get a type here; order rows use the adapter's default type 0,
         * which onCreateViewHolder maps to OrderViewHolder.
         */
        private const val ADD_ORDER_BTN = 1
        private const val ADVANCED_SETTINGS = 2
        private const val FOOTER = 3
        private const val GFISFooter = 4
    }

    interface IOcaChildOrderListener {
        fun discardOcaChildOrder(order: OneCancelsAnotherOrder)
        fun editOcaChildOrder(order: OneCancelsAnotherOrder)
        fun openOcaChildOrderScreen(side: Char)
        fun onGroupTypeUpdated()
        fun openFyiDialog(titleRes: Int, bodyRes: Int)
    }

    private val orders = mutableListOf<OneCancelsAnotherOrder>()

    /**
     * Copies the given orders into the adapter's own list and redraws everything, including the
     * trailing rows, whose count and layout depend on the order count.
     */
    fun updateOrders(updatedOrders: List<OneCancelsAnotherOrder>) {
        orders.clear()
        orders.addAll(updatedOrders)
        notifyDataSetChanged()
    }

    /**
     * Refreshes every order row whose contract matches conidEx, so duplicates all update; trailing
     * rows are never touched because only the orders are scanned.
     */
    fun updateRecordData(conidEx: String) {
        for (i in orders.indices) {
            if (BaseUtils.equals(orders[i].contractData().conidExch.conIdExchange(), conidEx)) {
                notifyItemChanged(i)
            }
        }
    }

    /**
     * With 3 orders: positions 0-2 are orders, 3 is the add button, 4 is the advanced settings, 5
     * is the footer and 6 is the GFIS row. With 1 order: 0 is the order, 1 is the add button, 2 is
     * the footer and 3 is the GFIS row.
     */
    override fun getItemViewType(position: Int): Int {
        val size = orders.size
        if (hasAdvancedSettings()) {
            return when (position) {
                size -> ADD_ORDER_BTN
                size + 1 -> ADVANCED_SETTINGS
                size + 2 -> FOOTER
                size + 3 -> GFISFooter
                else -> return super.getItemViewType(position)
            }
        }
        return when (position) {
            size -> ADD_ORDER_BTN
            size + 1 -> FOOTER
            size + 2 -> GFISFooter
            else -> {
                return super.getItemViewType(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseOcaOrderViewHolder {
        return when (viewType) {
            ADD_ORDER_BTN -> AddOrderViewHolder(parent, listener)
            ADVANCED_SETTINGS -> AdvancedSettingsViewHolder(parent, listener)
            FOOTER -> FooterViewHolder(parent)
            GFISFooter -> GFISViewHolder(parent)
            else -> {
                OrderViewHolder(parent, listener)
            }
        }
    }

    /**
     * Must match the offsets in getItemViewType: the orders plus three fixed rows, or four when
     * the advanced settings row is present.
     */
    override fun getItemCount(): Int {
        return if (hasAdvancedSettings()) orders.size + 4 else orders.size + 3
    }

    fun hasAdvancedSettings(): Boolean {
        return orders.size > 1
    }

    /**
     * Only order rows and the add button need binding; the footer, settings and GFIS rows are set
     * up entirely when their holders are created.
     */
    override fun onBindViewHolder(holder: BaseOcaOrderViewHolder, position: Int) {
        if (position < orders.size) {
            (holder as OrderViewHolder).bind(orders[position])
        } else if (getItemViewType(position) == ADD_ORDER_BTN) {
            // At 5 orders, show(false) hides the buy/sell buttons and their connector, which caps
            // the group at five orders.
            val enableAddOrderBtn = orders.size < 5
            (holder as AddOrderViewHolder).show(enableAddOrderBtn)
        }
    }

    abstract class BaseOcaOrderViewHolder(parent: ViewGroup, @LayoutRes layoutRes: Int) : RecyclerView.ViewHolder(parent.inflate(layoutRes))

    class OrderViewHolder(parent: ViewGroup, private val listener: IOcaChildOrderListener) : BaseOcaOrderViewHolder(parent, R.layout.oca_order_item) {

        private val ivLogo = itemView.findViewById<ImageView>(R.id.ivLogo)
        private val ivEdit = itemView.findViewById<ImageView>(R.id.ivEdit)
        private val ivDelete = itemView.findViewById<ImageView>(R.id.ivDelete)
        private val tvLabel = itemView.findViewById<TextView>(R.id.tvLabel)
        private val tvLabelSecondary = itemView.findViewById<TextView>(R.id.tvLabelSecondary)
        private val tvLabelTertiary = itemView.findViewById<TextView>(R.id.tvLabelTertiary)
        private val connector = itemView.findViewById<View>(R.id.connector)

        /**
         * Redraws the whole row from the order and from the record that Control holds for its
         * contract, so a refresh through updateRecordData picks up new prices.
         */
        fun bind(order: OneCancelsAnotherOrder) {
            val conidExch = order.contractData().conidExch
            val record = Control.instance().getRecord(conidExch)

            val context = itemView.context

            bindLogo(ivLogo, conidExch.conIdExchange())

            // Every listed order needs a record in Control for its contract; the row cannot be
            // built without one.
            val base = SharedUtils.getLongSymbolFromRecord(record!!)
            val exchTick = BaseUIUtil.getExchangeForDisplay(context, record)
            val ss = SharedUtils.getFormattedSymbolExchange(base, exchTick, context!!)

            tvLabel.text = ss
            val formattedLastPrice = SharedUtils.getFormattedLastPriceWithChange(record, context)
            tvLabelTertiary.text = formattedLastPrice

            // The group parent cannot be edited or removed from here, so it shows no edit/delete
            // icons and no connector line.
            ivEdit.visibility = if (!order.isGroupParent()) View.VISIBLE else View.GONE
            ivEdit.setOnClickListener { listener.editOcaChildOrder(order) }

            ivDelete.visibility = if (!order.isGroupParent()) View.VISIBLE else View.GONE
            ivDelete.setOnClickListener { listener.discardOcaChildOrder(order) }

            connector.visibility = if (!order.isGroupParent()) View.VISIBLE else View.GONE
        }

        /**
         * If the logo loader calls back before returning with a cached bitmap, that bitmap is
         * shown. Otherwise the placeholder is set, and a bitmap that arrives in a later callback
         * replaces it.
         */
        fun bindLogo(ivLogo: ImageView, conId: String) {
            var logoLoaded = false
            val conidExch = ConidEx(conId)

            CompanyLogoLoader.instance().getCachedLogoByConid(conidExch.conid(), LogoConditionCellMarketDataManager.LOGO_TYPE, conId.hashCode()) { bitmap ->
                if (bitmap != null) {
                    logoLoaded = true
                    ivLogo.setImageBitmap(bitmap)
                }
            }
            if (!logoLoaded) {
                ivLogo.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }

    class AddOrderViewHolder(parent: ViewGroup, listener: IOcaChildOrderListener) : BaseOcaOrderViewHolder(parent, R.layout.oca_add_order_item) {

        private val btnContainer = itemView.findViewById<View>(R.id.btnContainer)
        private val connector = itemView.findViewById<View>(R.id.connector)

        init {
            // Buy and sell open the child-order screen with side 'B' or 'S'.
            itemView.findViewById<View>(R.id.tvBuy).setOnClickListener { listener.openOcaChildOrderScreen('B') }
            itemView.findViewById<View>(R.id.tvSell).setOnClickListener { listener.openOcaChildOrderScreen('S') }
        }

        fun show(show: Boolean) {
            btnContainer.visibility = if (show) View.VISIBLE else View.GONE
            connector.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    class AdvancedSettingsViewHolder(parent: ViewGroup, private val listener: IOcaChildOrderListener) : BaseOcaOrderViewHolder(parent, R.layout.oca_advanced_settings_item) {

        private val spinner = itemView.findViewById<Spinner>(R.id.spinner)
        private val separator = itemView.findViewById<View>(R.id.separator)
        private val overfillProtection = itemView.findViewById<View>(R.id.overfillProtection)
        private val overfillProtectionSwitch = itemView.findViewById<SwitchMaterial>(R.id.switchOverfillProtection)
        private val ivOnFill = itemView.findViewById<ImageView>(R.id.ivOnFill)
        private val ivOverfill = itemView.findViewById<ImageView>(R.id.ivOverfill)

        /**
         * The spinner order is fixed: index 0 means cancel on fill and index 1 means reduce on
         * fill; updateGroupType relies on this order.
         */
        private val adapterItems = arrayOf(
                OcaGroupTypeItem(L.getString(R.string.CANCEL_OTHER_ORDERS), true),
                OcaGroupTypeItem(L.getString(R.string.REDUCE_OTHER_ORDERS), false)
        )
        private val ocaTypeAdapter: ArrayAdapter<OcaGroupTypeItem> = object : ArrayAdapter<OcaGroupTypeItem>(itemView.context, android.R.layout.simple_list_item_1, adapterItems) {
            // The closed spinner and its dropdown rows both go through the private helper below,
            // so in the dropdown the current choice is the bold entry.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                return getView(position, view as TextView)
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                return getView(position, view as TextView)
            }

            // The currently selected option is shown in bold
            private fun getView(position: Int, view: TextView): TextView {
                val item: OcaGroupTypeItem? = getItem(position)
                view.text = item?.text
                val style = if (spinner.selectedItemPosition == position) Typeface.BOLD else Typeface.NORMAL
                view.setTypeface(view.typeface, style)

                return view
            }
        }

        init {
            ivOnFill.setOnClickListener {
                listener.openFyiDialog(R.string.ON_FILL, R.string.ON_FILL_DESC)
            }
            ivOverfill.setOnClickListener {
                listener.openFyiDialog(R.string.OVERFILL_PROTECTION, R.string.OVERFILL_PROTECTION_DESC)
            }

            spinner.adapter = ocaTypeAdapter
            // Because the two items hold true and false, a match always exists: index 0 for a
            // cancel-on-fill type and 1 otherwise.
            val findIndex = adapterItems.indexOfFirst { it.isCancelOnFill == groupType().isCancelOnFill }
            // The selection and the first update() happen before the spinner listener is attached,
            // so this initial setup does not call updateGroupType itself.
            spinner.setSelection(findIndex, false)
            update()
            // By the time this click runs, the switch has already toggled, so isChecked is the new
            // value and the reduce type is chosen from it.
            overfillProtectionSwitch.setOnClickListener {
                updateGroupType(spinner.selectedItemPosition)
                update()
            }
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    updateGroupType(position)
                    update()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        private fun update() {
            // Overfill protection applies only to the reduce types, so its row and separator are
            // hidden while cancel on fill is selected.
            val visible = !groupType().isCancelOnFill
            separator.visibility = if (visible) View.VISIBLE else View.GONE
            overfillProtection.visibility = if (visible) View.VISIBLE else View.GONE
            // The switch is checked only for ReduceOnFillWBlock. Choosing cancel leaves it
            // unchecked, so going back to reduce afterwards yields ReduceOnFillNonBlock until the
            // switch is turned on again.
            overfillProtectionSwitch.isChecked = visible && groupType() == OneCancelsAnotherGroupType.ReduceOnFillWBlock
        }

        /**
         * Cancel maps to CancelOnFillWBlock whatever the switch shows; reduce maps to
         * ReduceOnFillWBlock if the switch is on, otherwise to ReduceOnFillNonBlock. The result
         * goes to the shared data manager before the listener is told.
         */
        fun updateGroupType(position: Int) {
            val item = ocaTypeAdapter.getItem(position)!!
            val groupType = when {
                item.isCancelOnFill -> OneCancelsAnotherGroupType.CancelOnFillWBlock
                overfillProtectionSwitch.isChecked -> OneCancelsAnotherGroupType.ReduceOnFillWBlock
                else -> OneCancelsAnotherGroupType.ReduceOnFillNonBlock
            }
            OneCancelsAnotherDataManager.instance().groupType(groupType)
            listener.onGroupTypeUpdated()
        }

        fun groupType(): OneCancelsAnotherGroupType {
            return OneCancelsAnotherDataManager.instance().groupType()
        }

        class OcaGroupTypeItem(val text: String, val isCancelOnFill: Boolean)
    }

    class FooterViewHolder(parent: ViewGroup) : BaseOcaOrderViewHolder(parent, R.layout.oca_order_footer_item) {

        init {

            val view = itemView.findViewById<LinkTextView>(R.id.text)

            // The description is HTML in legacy mode, and any link in it opens the oca_mobile FAQ
            // page titled with the ONE_CANCELS_ANOTHER string.
            view?.text = Html.fromHtml(L.getString(R.string.OCA_GETTING_STARTED_DESC), Html.FROM_HTML_MODE_LEGACY)
            view?.linkClickCallback({
                FAQUtils.openFaq("oca_mobile", L.getString(R.string.ONE_CANCELS_ANOTHER))
            }, true)
        }
    }

    /**
     * Has no binding code; the row shows only what gfis_row declares.
     */
    class GFISViewHolder(parent: ViewGroup) : BaseOcaOrderViewHolder(parent, R.layout.gfis_row)

}
