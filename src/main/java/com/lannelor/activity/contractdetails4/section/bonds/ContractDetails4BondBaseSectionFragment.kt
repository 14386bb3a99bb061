/*
 * Base fragment for a bond section that lists bond fields through a BondFieldAdapter and toggles
 * between a collapsed and an expanded field set. Subclasses supply the field lists, row layout,
 * title and layout manager. The collapsed flag survives recreation through the saved instance
 * state, and each record update re-filters the adapter's rows.
 */
package com.lannelor.activity.contractdetails4.section.bonds

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.contractdetails.BondDataField
import com.lannelor.activity.contractdetails4.ContractDetails4BaseFragment
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionSubscription
import com.lannelor.handydsa.R
import control.MktDataChangesSet
import control.Record

abstract class ContractDetails4BondBaseSectionFragment<T : ContractDetails4SectionSubscription> : ContractDetails4BaseFragment<T>() {
    private lateinit var m_sectionTitleTV: TextView
    /**
     * Built during construction, so subclass overrides of expandingFields() and
     * bondFieldLayoutRes() run before that subclass's own properties are initialized and must not
     * depend on them.
     */
    private val m_fieldsAdapter = BondFieldAdapter(expandingFields(), bondFieldLayoutRes(), { changeExpandedState() })
    private var m_listCollapsed = true

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.contract_details_4_bond_description, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        if (savedInstanceState != null) {
            m_listCollapsed = savedInstanceState.getBoolean(STATE_LIST_COLLAPSED, true)
        }

        m_sectionTitleTV = view.findViewById(R.id.section_title)
        // A title resource of 0 leaves the layout's title as it is.
        if (sectionTitleRes() != 0) {
            m_sectionTitleTV.setText(sectionTitleRes())
        }

        val bondFields = view.findViewById<RecyclerView>(R.id.bond_fields_list)
        bondFields.layoutManager = rvLayoutManager(bondFields.context)
        bondFields.adapter = m_fieldsAdapter
        // This only loads the field list; rows appear once updateFromRecordUi passes a record to
        // the adapter.
        m_fieldsAdapter.setData(if (m_listCollapsed) collapsedFields() else expandedFields(), m_listCollapsed)
    }

    fun changeExpandedState() {
        m_listCollapsed = !m_listCollapsed
        m_fieldsAdapter.setData(if (m_listCollapsed) collapsedFields() else expandedFields(),  m_listCollapsed)
        // Re-filters at once with the subscription's current record, since setData alone leaves
        // the displayed rows unchanged; a subscription must be attached.
        updateFromRecordUi(subscription!!.cdData.record(), null)
    }

    /**
     * Valid only after onViewCreatedGuarded has assigned the lateinit view.
     */
    fun setSectionTitle(title: String) {
        m_sectionTitleTV.setText(title)
    }

    override fun updateFromRecordUi(record: Record, changeset: MktDataChangesSet?) {
        m_fieldsAdapter.updateFromRecord(record)
    }


    abstract fun expandingFields(): Boolean
    abstract fun collapsedFields(): List<BondDataField>
    abstract fun expandedFields(): List<BondDataField>
    abstract fun bondFieldLayoutRes(): Int
    abstract fun sectionTitleRes(): Int
    abstract fun rvLayoutManager(context: Context): RecyclerView.LayoutManager

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        outState.putBoolean(STATE_LIST_COLLAPSED, m_listCollapsed)
    }

    companion object {
        const val STATE_LIST_COLLAPSED = "STATE_LIST_COLLAPSED"
    }
}
