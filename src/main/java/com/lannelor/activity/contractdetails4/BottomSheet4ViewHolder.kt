/*
 * Fills the contract-details bottom sheet with section fragments, sends order-row clicks on to the
 * orders section, and announces header height changes. setContent adds fragments in a single
 * transaction, using each section's fragment tag as its identity. onOrderItemClicked later finds
 * the orders fragment by that same tag. Height changes go out as a local broadcast, not as a
 * direct callback.
 */
package com.lannelor.activity.contractdetails4

import android.content.Intent
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import com.lannelor.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.liveorders.LiveOrderRow

class BottomSheet4ViewHolder(bottomSheet: ViewGroup) : BottomSheetViewHolder(bottomSheet) {

    fun setContent(fragmentManager: FragmentManager, fragLogic: ContractDetails4SectionFragLogic) {
        val ft = fragmentManager.beginTransaction()
        val record = fragLogic.getRecord()
        val data = fragLogic.cdData()

        // Only sections that sectionAllowed accepts for the current record are considered, and
        // each gets a bundle built for the BOTTOM_SHEET position.
        ContractDetails4SectionDescriptor.getBottomSheetSections()
            .filter { it.sectionAllowed(record, null) }
            .forEach { sectionDescriptor ->
                val tag = sectionDescriptor.fragmentTag()
                // A fragment already attached under the section's tag is left alone, so a repeated
                // setContent call adds nothing for that section.
                if (fragmentManager.findFragmentByTag(tag) == null) {
                    val frag = sectionDescriptor.createFragment()
                    val bundle = ContractDetails4SectionDescriptor.prepareFragmentBundle(
                        sectionDescriptor, record, data,
                        ContractDetails4SectionDescriptor.SectionPosition.BOTTOM_SHEET,
                        fragLogic.activityCounter, fragLogic.carouselIndex
                    )

                    frag.arguments = bundle
                    ft.add(R.id.bottom_sheet_content_container, frag, tag)
                }
            }
        // The transaction is committed only if at least one fragment was added.
        if (ft.isEmpty.not()) ft.commit()
    }

    fun onOrderItemClicked(fragmentManager: FragmentManager, orderRow: LiveOrderRow) {
        // The safe cast makes the click a no-op when no orders fragment is attached under that tag
        // or the fragment has another type.
        val orderFrag = fragmentManager.findFragmentByTag(
            ContractDetails4SectionDescriptor.ORDERS.fragmentTag()
        ) as? ContractDetails4OrdersSectionFragment
        orderFrag?.onLiveOrderClick(orderRow)
    }

    override fun createHeightListener(): HeaderHeightChangedListener {
        return object: HeaderHeightChangedListener {
            override fun heightChanged(height: Int) {
                // Receivers must listen for this action string and read the height from the
                // "heightValue" int extra.
                val intent = Intent("bottomSheetHeightChanged").apply {
                    putExtra("heightValue", height)
                }
                LocalBroadcastManager.getInstance(bottomSheet.context).sendBroadcast(intent)
            }
        }
    }

    override fun loggerName(): String {
        return "BottomSheet4ViewHolder"
    }

    companion object {
    }
}
