/*
 * Supplies the pages of the contract details carousel. There is one ContractDetailsFragment4 per
 * contract in a list found through the launch counter extra, or a single page when paging is not
 * allowed or no list exists. Each page's arguments carry the contract parcelable, its conidExch,
 * its position context and the page index.
 */
package com.lannelor.activity.contractdetails4

import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment

import com.lannelor.activity.contractdetails4.components.ContractDetails4PagerFullAdapter
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.util.ContractDetailsUtils

import control.AllowedFeatures

class ContractDetails4PagerAdapter(m_activity: ContractDetailsActivity4, private val m_extras: Bundle) :
    ContractDetails4PagerFullAdapter(m_activity) {
    /**
     * Fetched once, at construction, with the counter from the launch extras; Int.MIN_VALUE is
     * used when the counter is missing.
     */
    private val m_contracts: Array<ContractSelectedParcelable?>? =
        ContractDetailsUtils.getContractsListForCDWithId(
            m_extras.getInt("com.lannelor.intent.counter", Int.MIN_VALUE)
        )

    /**
     * Return the number of views available.
     */
    override fun getItemCount(): Int {
        // For example, a list of 5 contracts with paging allowed gives 5 pages. With paging off,
        // or with no list, there is 1 page.
        return if (AllowedFeatures.allowContractDetailsPaging() && m_contracts != null)
            m_contracts.size else 1
    }

    override fun createFragment(position: Int): Fragment =
        ContractDetailsFragment4().apply { this.arguments = createFragmentArgs(position) }

    protected fun createFragmentArgs(position: Int): Bundle = Bundle().apply {
        putInt(
            "com.lannelor.intent.counter",
            m_extras.getInt("com.lannelor.intent.counter", Int.MAX_VALUE)
        )
        m_contracts?.let {
            // With paging off, the only page is position 0, so it shows the launch contract found
            // by starterItem instead of the first entry in the list.
            val reordererIdx =
                if (AllowedFeatures.allowContractDetailsPaging()) position else starterItem()
            (m_contracts[reordererIdx] as ContractSelectedParcelable).let {
                putParcelable(
                    "com.lannelor.contractdetails.data",
                    it
                )
                putString("com.lannelor.activity.conidExchange", it.conidExch())
                putString(
                    "com.lannelor.activity.legs.position",
                    it.getPositionContext()
                )
                putInt("com.lannelor.activity.contractdetails4.carousel_idx", position)
            }
        } ?: m_extras.getParcelable<ContractSelectedParcelable>("com.lannelor.contractdetails.data")?.also {
            putParcelable("com.lannelor.contractdetails.data", it)
            putString("com.lannelor.activity.conidExchange", it.conidExch())
            putString(
                "com.lannelor.activity.legs.position",
                it.getPositionContext()
            )
            putInt("com.lannelor.activity.contractdetails4.carousel_idx", position)
        }
    }

    /**
     * Returns the index of the first listed contract whose conidExch matches the launch contract.
     * It returns 0 when there is no launch contract, no list, or no match.
     */
    fun starterItem(): Int {
        // starting contract
        var starterItem = 0
        val paramData =
            m_extras.getParcelable<Parcelable>("com.lannelor.contractdetails.data")
        if (paramData != null) {
            val conidEx: String = (paramData as ContractSelectedParcelable).conidExch()
            m_contracts?.let {
                for (i in it.indices) {
                    if (it[i]!!.conidExch() == conidEx) {
                        starterItem = i
                        break
                    }
                }
            }
        }
        return starterItem
    }
}
