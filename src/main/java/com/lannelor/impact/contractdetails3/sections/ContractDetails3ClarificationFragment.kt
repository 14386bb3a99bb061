/*
 * Drives a contract clarification panel inside a contract details section. The panel logic is
 * built around the inflated view in onCreateViewGuarded, and it is cleaned up and dropped in
 * onDestroyViewGuarded. Between those two calls, each updateUiFromRecord either requests a
 * clarification or hides and clears the panel. The choice depends on whether the record carries a
 * clarification type and whether the section's placement fits whether a position is held. The
 * fragment subscribes only to the contract clarification type market data field.
 */
package com.lannelor.impact.contractdetails3.sections

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannelor.handydsa.R
import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionDescriptor.SectionPosition
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.crypto.ContractClarificationUILogic
import com.connection.util.BaseUtils
import control.Record
import crypto.ContractClarificationOrigin
import mktdata.FlagsHolder
import mktdata.MktDataField
import portfolio.PositionUtils

class ContractDetails3ClarificationFragment : BaseContractDetailsFragment<BaseSubscription>() {

    /**
     * Null outside the created-view lifetime, so every use goes through a safe call and record
     * updates without a view are ignored.
     */
    private var contractClarificationLogic: ContractClarificationUILogic? = null

    override fun mktDataFlags() = FlagsHolder(MktDataField.CONTRACT_CLARIFICATION_TYPE)

    override fun updateUiFromRecord(record: Record) {
        val clarificationType = record.contractClarificationType()

        // The position held decides which placement of this section may show the clarification.
        val isPositionExists = PositionUtils.positionNotZero(record.position())
        val origin =
            getContractClarificationOrigin(isPositionExists, sectionData()?.sectionPosition())

        // The panel is hidden when the record has no clarification type or when no origin fits
        // this placement, for example a MAIN section while a position is held.
        if (!BaseUtils.isNotNull(clarificationType) || origin == null) {
            contractClarificationLogic?.hideAndCleanupUI()
        } else {
            contractClarificationLogic?.requestClarification(clarificationType, origin)
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateViewGuarded(inflater, container, savedInstanceState)

        contractClarificationLogic =
            ContractClarificationUILogic(view, R.id.cd_contract_clarification_container)
        return view
    }

    override fun onDestroyViewGuarded() {
        // cleanUp runs before the reference is dropped so the logic can release what it attached
        // to the view.
        contractClarificationLogic?.cleanUp()
        contractClarificationLogic = null
        super.onDestroyViewGuarded()
    }

    /**
     * Maps the position state and placement to an origin: no position in MAIN gives CONTRACT, a
     * position in BOTTOM_SHEET gives POSITION, and the other two combinations, or a null
     * placement, give null.
     */
    private fun getContractClarificationOrigin(
        isPositionExists: Boolean,
        sectionPosition: SectionPosition?
    ): ContractClarificationOrigin? = when {
        !isPositionExists && sectionPosition == SectionPosition.MAIN -> ContractClarificationOrigin.CONTRACT
        isPositionExists && sectionPosition == SectionPosition.BOTTOM_SHEET -> ContractClarificationOrigin.POSITION
        else -> null
    }

    override fun loggerName(): String = "ContractDetails3ClarificationFragment"
}
