/*
 * Shows bond data fields as RecyclerView rows, hiding fields with no value in the current record
 * and optionally ending with a show-more/show-less button. setData stores the full field list plus
 * a button sentinel wrapper that has no field. updateFromRecord filters that list into the rows
 * actually displayed, so rows change only after it runs. The button's click goes back through the
 * adapter to the expand listener supplied by the owner.
 */
package com.lannelor.activity.contractdetails4.section.bonds

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.contractdetails.BondDataField
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.connection.util.BaseUtils
import control.Record
import utils.inflate

class BondFieldAdapter(private val m_enableShowMoreBtn : Boolean, private val m_layoutRes: Int, private val m_expandListener: () -> Unit) : RecyclerView.Adapter<BondFieldAdapter.BaseBondFieldViewHolder>() {

    private var m_record: Record? = null
    /**
     * Holds every field given to setData, plus the button sentinel when m_enableShowMoreBtn is
     * true.
     */
    private val m_originalBondFields = ArrayList<BondFieldWrapper>()
    private val m_displayableBondFields  = ArrayList<BondFieldWrapper>()
    private var m_listCollapsed = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseBondFieldViewHolder {
        // Type 0 is a field row and type 1 the button, matching getItemViewType's rule that a
        // wrapper without a field is the button.
        return when(viewType){
            0 -> BondFieldViewHolder(parent, m_layoutRes)
            1 -> ShowMoreViewHolder(parent, this@BondFieldAdapter)
            else -> throw IllegalArgumentException("View type $viewType is not supported.")
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (m_displayableBondFields[position].m_bondField != null) 0 else 1
    }

    override fun onBindViewHolder(holder: BaseBondFieldViewHolder, position: Int) {
        holder.onBind(m_displayableBondFields[position], m_record, m_listCollapsed)
    }

    override fun getItemCount(): Int = m_displayableBondFields.size

    /**
     * This does not rebuild m_displayableBondFields, so its notify redraws the old rows; callers
     * follow it with updateFromRecord.
     */
    fun setData(bondFields: List<BondDataField>, listCollapsed: Boolean) {
        m_listCollapsed = listCollapsed
        m_originalBondFields.clear()
        m_originalBondFields.addAll(bondFields.map { BondFieldWrapper(it) })
        if (m_enableShowMoreBtn) {
            m_originalBondFields += BondFieldWrapper()
        }
        notifyDataSetChanged()
    }

    /**
     * Keeps the button sentinel and each field whose value for this record passes
     * BaseUtils.isNotNull, in original order. For example, fields A, B and C, with B's value null
     * and the button enabled, give three rows: A, C, button.
     */
    fun updateFromRecord(record: Record) {
        m_record = record
        m_displayableBondFields.clear()
        for (bondField in m_originalBondFields){
            if(bondField.m_bondField == null) m_displayableBondFields.add(bondField)
            else if(BaseUtils.isNotNull(bondField.m_bondField.value(record))){
                m_displayableBondFields.add(bondField)
            }
        }
        notifyDataSetChanged()
    }

    fun onShowMoreClick() {
        m_expandListener.invoke()
    }

    class BondFieldViewHolder(parent: ViewGroup, layoutRes: Int) : BaseBondFieldViewHolder(parent.inflate(layoutRes)) {
        private val m_label = itemView.findViewById<TextView>(R.id.bond_field_label)
        private val m_value = itemView.findViewById<TextView>(R.id.bond_field_value)

        override fun onBind(bondFieldWrapper: BondFieldWrapper, record: Record?, listCollapsed: Boolean) {
            // Shows "-" when no record has arrived or the field has no value; the !! relies on
            // type 0 holding only wrappers with a field.
            m_value.text = if (record != null) bondFieldWrapper.m_bondField!!.value(record) ?: "-" else "-"
            m_label.text = L.getString(bondFieldWrapper.m_bondField!!.labelResourceId())
        }
    }

    class ShowMoreViewHolder(parent: ViewGroup, adapter: BondFieldAdapter) : BaseBondFieldViewHolder(parent.inflate(R.layout.contract_details_4_bond_show_more)) {
        private val m_showMore = itemView.findViewById<Button>(R.id.show_more)

        init {
            m_showMore.setOnClickListener { adapter.onShowMoreClick() }
        }

        override fun onBind(bondField: BondFieldWrapper, record: Record?, listCollapsed: Boolean) {
            // Follows the flag passed to setData: collapsed offers SHOW_MORE, expanded SHOW_LESS.
            m_showMore.setText(if (listCollapsed) R.string.SHOW_MORE else R.string.SHOW_LESS)
        }
    }

    abstract class BaseBondFieldViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        abstract fun onBind(bondField: BondFieldWrapper, record: Record?, listCollapsed: Boolean)
    }

    class BondFieldWrapper(val m_bondField: BondDataField? = null)
}
