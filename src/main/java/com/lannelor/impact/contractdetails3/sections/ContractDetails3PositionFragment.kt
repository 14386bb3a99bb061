/*
 * Adapts the shared base position fragment to the contract details 3 section layout, supplying its
 * own layouts, value adapters and value formatting. Two inner wrappers, one for the whole position
 * and one for a single partition allocation, carry the same overrides. Each one applies
 * accessibility groups when it is built, hides realized PnL when it is zero, and removes colouring
 * from cost basis and market value. Each one also omits the average price adapter, appends the
 * record's currency to formatted values, and opens the option chain screen from its roll button.
 * Section name and data come from a logic object built from the fragment arguments on attach.
 */
package com.lannelor.impact.contractdetails3.sections

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel
import com.lannelor.activity.contractdetails.ContractDetailsActUtils
import com.lannelor.activity.contractdetails.ContractDetailsBasePositionFragment
import com.lannelor.activity.contractdetails.ContractDetailsBasePositionFragment.PositionFragmentSubscription
import com.lannelor.handydsa.R
import com.lannelor.impact.contractdetails3.IContractDetailsFragmentsContainer
import com.lannelor.impact.contractdetails3.components.ButtonsSpaceItemDecorator
import com.lannelor.impact.contractdetails3.components.ContractDetails3SectionFragLogic
import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionData
import com.lannelor.shared.activity.contractdetails.LabelValueSubAdapter
import com.lannelor.shared.util.AccessibilityUtils
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils.combineValueAndCurrency
import control.Record
import portfolio.PositionUtils

class ContractDetails3PositionFragment :
    ContractDetailsBasePositionFragment<PositionFragmentSubscription, BottomSheetToHeaderViewModel>(),
    IContractDetailsFragment {

    companion object {
        /**
         * Each container id maps to its label id followed by its value id, and that order is the
         * order handed to the accessibility delegate.
         */
        private val itemGroupsAccessibility = mapOf(
            R.id.unrealized_pnl_container to listOf(R.id.unrealized_pnl_label, R.id.unrl_pnl),
            R.id.total_return_container to listOf(R.id.total_return_label, R.id.pnl_perc),
            R.id.mkt_value_container to listOf(R.id.mkt_value_label, R.id.mkt_val),
            R.id.cost_bases_container to listOf(R.id.cost_basis_label, R.id.cst_bas),
            R.id.realized_pnl_container to listOf(R.id.realized_pnl_label, R.id.rrl_pnl)
        )

        /**
         * Makes each group container focusable and gives it an ordered accessibility delegate over
         * its children. A container id missing from the view is skipped by the safe call, so a
         * layout without, say, the realized PnL row does not fail.
         */
        fun applyAccessibilityGroups(view: View) {
            itemGroupsAccessibility.forEach { (groupId, childrenIds) ->
                view.findViewById<View>(groupId)?.let { group ->
                    group.isFocusable = true
                    AccessibilityUtils.setOrderedAccessibilityDelegate(group, childrenIds)
                }
            }
        }
    }

    /**
     * Set only through setContainer.
     */
    private var container: IContractDetailsFragmentsContainer? = null
    /**
     * Null until onAttachGuarded runs, so sectionName and sectionData return null before attach.
     */
    private var fragLogic: ContractDetails3SectionFragLogic? = null

    override fun loggerName() = "ContractDetails3PositionFragment"

    override fun sectionName(): String? = fragLogic?.sectionName()

    override fun partitionHeaderLayoutId() = R.layout.contract_details_3_partition_header
    override fun partitionHolderLayoutId() = R.layout.contract_details_3_partition_holder
    override fun positionHolderLayoutId() = R.layout.contract_details_3_position_wrapper

    override fun headerViewModelClass() = BottomSheetToHeaderViewModel::class.java

    override fun setContainer(container: IContractDetailsFragmentsContainer) {
        this.container = container
    }

    override fun sectionData(): ContractDetails3SectionData? = fragLogic?.sectionData()

    override fun buttonsDecoration() = ButtonsSpaceItemDecorator()

    /**
     * Passes null as the third constructor argument and turns setColor into a no-op, so any colour
     * the base logic asks for is dropped and the value keeps its layout colour.
     */
    open class LabelValueSubAdapterColorless(view: View?, valueResId: Int) :
        LabelValueSubAdapter(view, valueResId, null) {
        override fun setColor(textColor: Int) {}
    }

    /**
     * Also looks up a label view by labelResId so the label can be hidden together with its value.
     */
    class HideWithZeroLabelAdapter(view: View?, valueResId: Int, labelResId: Int) :
        LabelValueSubAdapterColorless(view, valueResId) {
            @JvmField
            val m_labelField = view?.findViewById<TextView>(labelResId)

            /**
             * A null text becomes the string "null" through toString before the zero check. When
             * the value is zero, both label and value are set to GONE; when it is nonzero, both
             * are made visible.
             */
            override fun setText(text: CharSequence?) {
                val nozero = PositionUtils.positionNotZero(text.toString())
                // The visibility is changed only when it differs from the wanted state: a label
                // that is already VISIBLE with a nonzero value is left as is.
                if ((m_labelField?.visibility == View.VISIBLE) != nozero) {
                    BaseUIUtil.visibleOrGone(m_labelField, nozero)
                }

                val tv = textView()
                if ((tv?.visibility == View.VISIBLE) != nozero) {
                    BaseUIUtil.visibleOrGone(tv, nozero)
                }
                // A zero value never reaches the superclass, so the hidden view keeps its previous
                // text.
                if (nozero) {
                    super.setText(text)
                }
            }
    }

    override fun createPositionWrapper(
        view: View,
        inflater: LayoutInflater
    ): ContractDetailsBasePositionFragment<PositionFragmentSubscription, BottomSheetToHeaderViewModel>.PositionWrapper {
        return PositionWrapper3(view, layoutInflater)
    }

    override fun createPartitionWrapper(
        view: View,
        inflater: LayoutInflater,
        allocationId: String
    ): ContractDetailsBasePositionFragment<PositionFragmentSubscription, BottomSheetToHeaderViewModel>.PositionWrapper {
        return PartitionAllocationWrapper3(view, layoutInflater, allocationId)
    }

    /**
     * Built after the superclass attach, from the fragment arguments.
     */
    override fun onAttachGuarded(context: Context) {
        super.onAttachGuarded(context)
        fragLogic = ContractDetails3SectionFragLogic(arguments)
    }

    /**
     * Wrapper for the whole position, configured with the same overrides as
     * PartitionAllocationWrapper3 apart from the partition sign icons.
     */
    inner class PositionWrapper3(container: View, layoutInflater: LayoutInflater) :
        ContractDetailsBasePositionFragment<PositionFragmentSubscription, BottomSheetToHeaderViewModel>
        .PositionWrapper(container, layoutInflater) {

        init {
            // Runs on construction, so the groups exist before any value is bound.
            applyAccessibilityGroups(container)
        }

        override fun defaultButtonLayout() = R.layout.contract_details_3_section_position_button

        override fun applyBackgroundColor() = false

        /**
         * Replaces the base zigzag click setup with nothing, so no such listener is installed
         * here.
         */
        override fun initZigzagClickListener() {}

        override fun getPnlViewId() = R.id.daily_pnl

        override fun createPnl(view: View) = LabelValueSubAdapter(view, getPnlViewId(), null)
        /**
         * Realized PnL uses the adapter that hides both label and value when the value is zero.
         */
        override fun createRpnl(view: View): LabelValueSubAdapter =
            HideWithZeroLabelAdapter(view, R.id.rrl_pnl, R.id.realized_pnl_label)
        override fun createUpnl(view: View) = LabelValueSubAdapter(view, R.id.unrl_pnl, null)
        override fun createCstBas(view: View): LabelValueSubAdapter = LabelValueSubAdapterColorless(view, R.id.cst_bas)
        override fun createMktVal(view: View): LabelValueSubAdapter = LabelValueSubAdapterColorless(view, R.id.mkt_val)
        /**
         * Returning null means this layout gets no average price adapter, even though
         * getAveragePriceString still formats a value.
         */
        override fun createAvgPx(view: View): LabelValueSubAdapter? = null
        override fun createPnLPerc(view: View) = LabelValueSubAdapter(view, R.id.pnl_perc, null)

        /**
         * The first item is the button layout and the second is the label string resource.
         */
        override fun rollButton(): Pair<Int, Int> {
            return Pair(defaultButtonLayout(), R.string.IMPACT_ROLL_POSITION)
        }

        /**
         * A missing contractDetailsData is treated as an initialization error and throws, rather
         * than opening the option chain screen with nothing.
         */
        override fun onRollPosition() {
            val cd = contractDetailsData
                ?: throw IllegalStateException("Fragment was not properly initialized. CD is null")
            ContractDetailsActUtils.openImpactOptionChainScreen(
                this@ContractDetails3PositionFragment,
                cd,
                true,
                logger()
            )
        }

        /**
         * Each formatted value passes through combineValueAndCurrency with the record's currency,
         * and this applies to every getter below.
         */
        override fun getPnlString(record: Record, pnl: String?): String {
            return combineValueAndCurrency(super.getPnlString(record, pnl), record.currency())
        }

        override fun getUpnlString(record: Record, upnl: String?): String {
            return combineValueAndCurrency(super.getUpnlString(record, upnl), record.currency())
        }

        /**
         * A zero realized PnL yields an empty string instead of a zero amount with a currency
         * attached.
         */
        override fun getRpnlString(record: Record, rpnl: String?): String {
            return if (PositionUtils.positionNotZero(rpnl)) {
                combineValueAndCurrency(super.getRpnlString(record, rpnl), record.currency())
            } else ""
        }

        override fun getMarketValueString(record: Record, marketVal: String?): String {
            return combineValueAndCurrency(
                super.getMarketValueString(record, marketVal),
                record.currency()
            )
        }

        override fun getAveragePriceString(record: Record, avgPx: String?): String {
            return combineValueAndCurrency(
                super.getAveragePriceString(
                    record,
                    avgPx
                ), record.currency()
            )
        }

        override fun getCostBasisString(record: Record, cstBas: String?): String {
            return combineValueAndCurrency(
                super.getCostBasisString(
                    record,
                    cstBas
                ), record.currency()
            )
        }
    }

    /**
     * Wrapper for one partition allocation identified by allocationId, configured with the same
     * overrides as PositionWrapper3.
     */
    inner class PartitionAllocationWrapper3(container: View, layoutInflater: LayoutInflater, allocationId: String) :
        ContractDetailsBasePositionFragment<PositionFragmentSubscription, BottomSheetToHeaderViewModel>
        .PartitionAllocationWrapper(container, layoutInflater, allocationId) {

        init {
            applyAccessibilityGroups(container)
        }

        override fun applyBackgroundColor() = false

        override fun initZigzagClickListener() {}

        override fun defaultButtonLayout() = R.layout.contract_details_3_section_position_button
        /**
         * Minus circle while the partition is expanded, plus circle while it is collapsed.
         */
        override fun expandedPartitionSign() = R.drawable.circle_minus
        override fun collapsedPartitionSign() = R.drawable.circle_plus

        override fun getPnlViewId() = R.id.daily_pnl

        override fun createPnl(view: View) = LabelValueSubAdapter(view, getPnlViewId(), null)
        /**
         * As in PositionWrapper3, realized PnL hides its label and value when zero, while cost
         * basis and market value drop colouring.
         */
        override fun createRpnl(view: View): LabelValueSubAdapter =
            HideWithZeroLabelAdapter(view, R.id.rrl_pnl, R.id.realized_pnl_label)
        override fun createUpnl(view: View) = LabelValueSubAdapter(view, R.id.unrl_pnl, null)
        override fun createCstBas(view: View): LabelValueSubAdapter = LabelValueSubAdapterColorless(view, R.id.cst_bas)
        override fun createMktVal(view: View): LabelValueSubAdapter = LabelValueSubAdapterColorless(view, R.id.mkt_val)
        override fun createAvgPx(view: View): LabelValueSubAdapter? = null
        override fun createPnLPerc(view: View) = LabelValueSubAdapter(view, R.id.pnl_perc, null)

        override fun rollButton(): Pair<Int, Int> {
            return Pair(defaultButtonLayout(), R.string.IMPACT_ROLL_POSITION)
        }

        /**
         * Throws the same initialization error as PositionWrapper3 when contractDetailsData is
         * null.
         */
        override fun onRollPosition() {
            val cd = contractDetailsData
                ?: throw IllegalStateException("Fragment was not properly initialized. CD is null")
            ContractDetailsActUtils.openImpactOptionChainScreen(
                this@ContractDetails3PositionFragment,
                cd,
                true,
                logger()
            )
        }

        override fun getPnlString(record: Record, pnl: String?): String {
            return combineValueAndCurrency(super.getPnlString(record, pnl), record.currency())
        }

        override fun getUpnlString(record: Record, upnl: String?): String {
            return combineValueAndCurrency(super.getUpnlString(record, upnl), record.currency())
        }

        /**
         * A zero realized PnL yields an empty string.
         */
        override fun getRpnlString(record: Record, rpnl: String?): String {
            return if (PositionUtils.positionNotZero(rpnl)) {
                combineValueAndCurrency(super.getRpnlString(record, rpnl), record.currency())
            } else ""
        }

        override fun getMarketValueString(record: Record, marketVal: String?): String {
            return combineValueAndCurrency(
                super.getMarketValueString(record, marketVal),
                record.currency()
            )
        }

        override fun getAveragePriceString(record: Record, avgPx: String?): String {
            return combineValueAndCurrency(
                super.getAveragePriceString(
                    record,
                    avgPx
                ), record.currency()
            )
        }

        override fun getCostBasisString(record: Record, cstBas: String?): String {
            return combineValueAndCurrency(
                super.getCostBasisString(
                    record,
                    cstBas
                ), record.currency()
            )
        }
    }
}
