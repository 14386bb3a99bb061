/*
 * Builds and manages the contract-details sections shown in a bottom sheet as child fragments of a
 * ContractDetailsFragment. setContent must run first. It stores the child fragment manager and
 * creates or reuses one fragment per bottom-sheet descriptor in a single transaction. It also
 * collects each section that implements IContractDetailsFragment into childFragmentsList.
 * updateFragments, the flag collectors and showSection all use that list or the stored manager, so
 * before setContent they do nothing or return empty flags. The orders section's tag is kept
 * separately so that order-row clicks can be routed to it.
 */
package com.lannelor.impact.contractdetails3.components

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails4.BottomSheetViewHolder
import com.lannelor.handydsa.R
import com.lannelor.impact.contractdetails3.ContractDetailsFragment
import com.lannelor.impact.contractdetails3.IContractDetailsFragmentsContainer
import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionDescriptor
import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionDescriptor.SectionPosition
import com.lannelor.impact.contractdetails3.sections.BaseContractDetailsOrdersFragment
import com.lannelor.impact.contractdetails3.sections.IContractDetailsFragment
import com.lannelor.shared.activity.liveorders.LiveOrderRow
import com.connection.util.BaseUtils

import contract.SecType

import control.AppType
import control.Record

import mktdata.FlagsHolder

class BottomSheet3ViewHolder(bottomSheet: ViewGroup) :
        BottomSheetViewHolder(bottomSheet),
        IContractDetailsFragmentsContainer
{
    // Child fragment manager of the owning fragment; it is null until setContent runs, and the
    // safe calls then skip all work.
    private var fragmentManager: FragmentManager? = null
    // Stays null when no descriptor is the ORDERS section, and onOrderItemClicked then logs an
    // error.
    private var ordersFragmentTag: String? = null
    private var fragment: ContractDetailsFragment? = null
    // Filled in descriptor order by setContent, which appends without clearing the list.
    private val childFragmentsList = ArrayList<IContractDetailsFragment>()

    fun setContent(fragment: ContractDetailsFragment, cdData: ContractDetailsData)
    {
        val rec: Record = cdData.record()

        this.fragment = fragment
        val childFragmentManager = fragment.childFragmentManager
        fragmentManager = childFragmentManager
        val ft = childFragmentManager.beginTransaction()
        // Descriptors depend on the current app, the record and the security type, limited to the
        // bottom-sheet position.
        val descriptors = ContractDetails3SectionDescriptor.descriptors(AppType.currentApp(), rec, SecType.get(cdData.data().secType), SectionPosition.BOTTOM_SHEET)

        descriptors.forEach { descriptor ->
            val tag: String = ContractDetails3SectionDescriptor.fragmentTagName(SectionPosition.BOTTOM_SHEET, descriptor)

            if (BaseUtils.equals(descriptor.sectionName(), ContractDetails3SectionDescriptor.ORDERS.codeName())) {
                ordersFragmentTag = tag
            }

            // Reuse a fragment already attached under this tag, e.g. after the activity was recreated
            var fragment = childFragmentManager.findFragmentByTag(tag)

            if (fragment == null) {
                // Instantiated through the descriptor's class with its no-arg constructor, and its
                // arguments are built from the descriptor and the contract data.
                fragment = descriptor.fragmentClass().newInstance() as Fragment
                val fragmentDataBundle = ContractDetails3SectionDescriptor.prepareFragmentBundle(descriptor, cdData)
                fragment.arguments = fragmentDataBundle
                ft.add(R.id.bottom_sheet_content_container, fragment, tag)

                // Hidden sections are added but stay invisible until updateFragments or
                // showSection reveals them.
                if (descriptor.hide()) {
                    ft.hide(fragment)
                }
            }

            // New and reused fragments both get this container and the current record, so a reused
            // fragment is refreshed as well.
            if (fragment is IContractDetailsFragment) {
                fragment.setContainer(this)
                fragment.updateUiFromRecord(rec)
                childFragmentsList.add(fragment)
            }
        }

        // When every fragment was found by tag, nothing was added, and the empty transaction is
        // not committed.
        if (!ft.isEmpty) {
            ft.commit()
        }
    }

    // Looks up the orders section through the manager passed in, not the stored one; each failure
    // path only logs.
    open fun onOrderItemClicked(fragmentManager: FragmentManager, orderRow: LiveOrderRow)
    {
        if (ordersFragmentTag != null) {
            val ordersFragment = fragmentManager.findFragmentByTag(ordersFragmentTag) as BaseContractDetailsOrdersFragment?
            if (ordersFragment != null) {
                ordersFragment.onLiveOrderClick(orderRow)
            } else {
                logger.err(".onOrderItemClicked can't open Order Edit screen. Order fragment was not found by tag: $ordersFragmentTag")
            }
        } else {
            logger.err(".onOrderItemClicked can't open Order Edit screen. Unknown tag for Orders fragment")
        }
    }

    // Updates the sections from the record and shows hidden sections that the record lists as available
    fun updateFragments(record: Record)
    {
        for (section in childFragmentsList) {
            val fragment = (section as Fragment)
            section.updateUiFromRecord(record)

            // A hidden section is shown only when its fragment tag appears among the record's
            // available section names.
            val availableSections = record.availableCDSectionsNames()
            if (availableSections != null && !(fragment.isVisible) &&
                availableSections.contains(fragment.tag)
            ) {
                if (section.canBeVisible()) {
                    fragmentManager?.beginTransaction()?.show(fragment)?.commitNow() // Commit and Execute immediately

                    // After we open the hidden section, we must subscribe to receive market data.
                    section.subscription?.setSubscribed(true)
                }
            }
        }
    }

    // Merges every section's flags into a new holder; a null result adds nothing, so with no
    // sections the holder is empty.
    fun mktDataFlags(): FlagsHolder {
        val flags = FlagsHolder()
        for (section in childFragmentsList) {
            val sectionFlags = section.mktDataFlags()
            if (sectionFlags != null) {
                flags.addAll(sectionFlags)
            }
        }
        return flags
    }

    fun underlyingMktDataFlags(): FlagsHolder {
        val flags = FlagsHolder()
        for (section in childFragmentsList) {
            val sectionFlags = section.underlyingMktDataFlags()
            if (sectionFlags != null) {
                flags.addAll(sectionFlags)
            }
        }
        return flags
    }


    // Unlike updateFragments, this commits asynchronously and leaves the subscription alone; an
    // unknown tag or an already visible fragment is a no-op.
    override fun showSection(tag: String)
    {
        val fragment = fragmentManager?.findFragmentByTag(tag)

        if (fragment != null && !(fragment.isVisible)) {
            fragmentManager?.beginTransaction()?.show(fragment)?.commit()
        }
    }

    override fun title(): String = ""
    override fun loggerName(): String = "BottomSheet3ViewHolder"
}
