/*
 * Shows or hides a contract clarification panel inside a contract details section, based on each
 * incoming record update. When the view is created, the layout is inflated and a
 * ContractClarificationUILogic is bound to its container. On each record update,
 * updateFromRecordUi reads the clarification type. It also works out an origin from whether the
 * record's position is non-zero and where this section is placed. It asks for clarification when
 * it has both, and otherwise hides the panel. Destroying the view cleans up the logic and drops
 * it, so later updates do nothing.
 */
package com.lannelor.activity.contractdetails4.section.crypto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails4.ContractDetails4BaseFragment
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.crypto.ContractClarificationUILogic
import com.connection.util.BaseUtils

import control.MktDataChangesSet
import control.Record

import crypto.ContractClarificationOrigin

import portfolio.PositionUtils

/**
 * Contract clarification section for CD.
 */

class ContractDetails4ClarificationSectionFragment : ContractDetails4BaseFragment<ContractDetails4SectionSubscription>() {

    /**
     * Non-null only between view creation and view destruction, so the safe calls below skip all
     * UI work while no view exists.
     */
    private var m_contractClarificationLogic: ContractClarificationUILogic? = null

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsData, vararg extraData: Any?)
            : ContractDetails4SectionSubscription {
        return ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    override fun onCreateViewGuarded(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.contract_details_4_clarification_section, container, false)
        // A new instance is built each time the view is recreated, tied to that view's
        // clarification container.
        m_contractClarificationLogic = ContractClarificationUILogic(v, R.id.cd_contract_clarification_container)
        return v
    }

    override fun onDestroyViewGuarded() {
        // Cleanup runs before the reference is cleared, so the old view's logic is released
        // exactly once and is never reused.
        m_contractClarificationLogic?.cleanUp()
        m_contractClarificationLogic = null
        super.onDestroyViewGuarded()
    }

    override fun updateFromRecordUi(r: Record, changes: MktDataChangesSet?) {
        val type = r.contractClarificationType()
        // Example: a non-zero position in a BOTTOM_SHEET section gives POSITION, while the same
        // record in a MAIN section gives null.
        val source = getContractClarificationOrigin(PositionUtils.positionNotZero(r.position()), fragmentLogic().position())

        // A known type alone is not enough; a null origin also hides and clears the panel.
        if (BaseUtils.isNotNull(type) && source != null) {
            m_contractClarificationLogic?.requestClarification(type!!, source)
        } else {
            m_contractClarificationLogic?.hideAndCleanupUI()
        }
    }

    /**
     * Returns [ContractClarificationOrigin] of clarification point of view
     * for an instrument rendered in a given position (top/bottom) and given state (zero/not zero position)
     */
    private fun getContractClarificationOrigin(isPositionNotZero: Boolean, sectionPosition: ContractDetails4SectionDescriptor.SectionPosition): ContractClarificationOrigin? {
        // Only two combinations produce an origin: a zero position in MAIN gives CONTRACT, and a
        // non-zero position in BOTTOM_SHEET gives POSITION. Every other pairing returns null.
        return when {
            (!isPositionNotZero && sectionPosition == ContractDetails4SectionDescriptor.SectionPosition.MAIN) -> {
                ContractClarificationOrigin.CONTRACT
            }
            (isPositionNotZero && sectionPosition == ContractDetails4SectionDescriptor.SectionPosition.BOTTOM_SHEET) -> {
                ContractClarificationOrigin.POSITION
            }
            else -> null
        }
    }

    override fun loggerName() = "ContractDetails4ClarificationSectionFragment"
}
