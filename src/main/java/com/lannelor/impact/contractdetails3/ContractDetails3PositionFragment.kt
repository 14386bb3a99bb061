/*
 * Shows the position section of a contract details screen. It supplies its layouts and header view
 * model class, and builds one of two inner wrappers, one per allocation partition and one for a
 * plain position. Each wrapper picks the views that show market value, P&L and cost basis, and
 * adds the record's currency to each value the base class formats. Tapping a position opens
 * contract details for the fragment's current contractDetailsData, which must be set by then. The
 * section descriptor comes from the cached field if there is one, else from the fragment
 * arguments.
 */
package com.lannelor.impact.contractdetails3

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.lannelor.activity.contractdetails.ContractDetailsBasePositionFragment
import com.lannelor.handydsa.R

import kotlin.Pair

import util.CurrencyFormatter
import util.ViewUtils
import text.TextUtils
import contractdata.ContractDetailsNavigator
import contractdata.HeaderViewModel
import marketdata.MarketDataRecord
import holder.ValueHolder

class ContractDetails3PositionFragment :
        ContractDetailsBasePositionFragment<ContractDetailsBasePositionFragment.Item, HeaderViewModel>(),
        SectionHost {
    private var sectionDescriptor: SectionDescriptor? = null
    /**
     * Holds the last container given to setContainer; each call replaces it.
     */
    private var container: ContractContainer? = null

    override fun headerViewModelClass(): Class<HeaderViewModel> {
        return HeaderViewModel::class.java
    }

    /**
     * Inflates through the fragment's own getLayoutInflater(); the inflater argument is not passed
     * on to the wrapper.
     */
    override fun createPartitionWrapper(parentView: View, inflater: LayoutInflater, allocationId: String): BasePositionWrapper {
        val layoutInflater = getLayoutInflater()
        return PartitionWrapper(parentView, layoutInflater, allocationId)
    }

    /**
     * Like createPartitionWrapper, uses the fragment's layout inflater rather than the inflater
     * argument.
     */
    override fun createPositionWrapper(parentView: View, inflater: LayoutInflater): BasePositionWrapper {
        val layoutInflater = getLayoutInflater()
        return PositionWrapper(parentView, layoutInflater)
    }

    override fun buttonsDecoration(): ButtonsDecoration {
        return ButtonsDecoration()
    }

    /**
     * A ValueHolder built with null as its third argument whose setStyle does nothing, so style
     * changes pushed by the base class leave the view as the layout draws it. Market value and
     * cost basis use it.
     */
    open class ValueWrapper(view: View?, valueFieldId: Int) : ValueHolder(view, valueFieldId, null) {
        override fun setStyle(style: Int) {
            //do nothing
        }
    }

    // Shows the label and the value only while there is text to show
    class RealizedPnlWrapper(view: View?, valueFieldId: Int, labelId: Int) : ValueWrapper(view, valueFieldId) {

        @JvmField
        val label: TextView? = view?.findViewById<TextView>(labelId)

        /**
         * Shows or hides the label and value together. Visibility is changed only when the current
         * state differs from the wanted one. For example, text "" gives notEmpty false, so a
         * visible label is hidden and a hidden one is left alone. When the text is empty,
         * super.setText is skipped, so the hidden value view keeps its old text.
         */
        override fun setText(text: CharSequence?) {
            val notEmpty = TextUtils.hasText(text?.toString())
            if ((label?.visibility == View.VISIBLE) != notEmpty) ViewUtils.setVisible(label, notEmpty)
            val valueView = textView()
            if ((valueView?.visibility == View.VISIBLE) != notEmpty) ViewUtils.setVisible(valueView, notEmpty)
            if (notEmpty) {
                super.setText(text)
            }
        }
    }

    /**
     * Wrapper for the partition of one allocation id. It uses the same holders and formatting as
     * PositionWrapper and also sets the circle minus and plus icons.
     */
    inner class PartitionWrapper(container: View, layoutInflater: LayoutInflater, allocationId: String) : BasePartitionWrapper(container, layoutInflater, allocationId) {

        override fun buttonLayoutId(): Int {
            return R.layout.contract_details_3_section_position_button
        }

        override fun onBind() {

        }

        /**
         * Fails fast with IllegalStateException when contractDetailsData is null. Otherwise it
         * hands the fragment and the data to ContractDetailsNavigator with the flag set to true.
         */
        override fun onPositionClicked() {
            val data = contractDetailsData ?: throw IllegalStateException("Fragment was not properly initialized. CD is null")
            ContractDetailsNavigator.open(this@ContractDetails3PositionFragment, data, true)
        }

        /**
         * Market value uses ValueWrapper, so base-class styling is ignored. Unrealized P&L, P&L
         * percent and daily P&L use plain ValueHolder and keep it.
         */
        override fun createMarketValueHolder(view: View?): ValueHolder {
            return ValueWrapper(view, R.id.mkt_val)
        }

        override fun createUnrealizedPnlHolder(view: View?): ValueHolder {
            return ValueHolder(view, R.id.unrl_pnl, null)
        }

        /**
         * The realized P&L label is passed in so it hides and shows together with the value.
         */
        override fun createRealizedPnlHolder(view: View?): ValueHolder {
            return RealizedPnlWrapper(view, R.id.rrl_pnl, R.id.realized_pnl_label)
        }

        override fun createPnlPercHolder(container: View): ValueHolder {
            return ValueHolder(container, R.id.pnl_perc, null)
        }

        override fun createCostBasisHolder(view: View?): ValueHolder {
            return ValueWrapper(view, R.id.cst_bas)
        }

        override fun dailyPnlId(): Int {
            return R.id.daily_pnl
        }

        override fun createDailyPnlHolder(view: View?): ValueHolder {
            return ValueHolder(view, dailyPnlId(), null)
        }

        /**
         * No optional field holder is made for this layout.
         */
        override fun createOptionalHolder(view: View?): ValueHolder? {
            return null
        }

        /**
         * Each format override takes the base class's string and joins it with record.currency()
         * through CurrencyFormatter.combineValueAndCurrency. Value, price, P&L and unrealized P&L
         * follow the same pattern.
         */
        override fun formatAsIs(record: MarketDataRecord, str: String?): String {
            val rv = super.formatAsIs(record, str)
            return CurrencyFormatter.combineValueAndCurrency(rv, record.currency())
        }

        override fun formatValue(record: MarketDataRecord, str: String?): String {
            val rv = super.formatValue(record, str)
            return CurrencyFormatter.combineValueAndCurrency(rv, record.currency())
        }

        override fun minusIconResId(): Int {
            return R.drawable.circle_minus
        }

        override fun plusIconResId(): Int {
            return R.drawable.circle_plus
        }

        override fun formatPrice(record: MarketDataRecord, str: String?): String {
            val rv = super.formatPrice(record, str)
            return CurrencyFormatter.combineValueAndCurrency(rv, record.currency())
        }

        override fun formatPnl(record: MarketDataRecord, str: String?): String {
            val rv = super.formatPnl(record, str)
            return CurrencyFormatter.combineValueAndCurrency(rv, record.currency())
        }

        override fun formatUnrealizedPnl(record: MarketDataRecord, str: String?): String {
            val rv = super.formatUnrealizedPnl(record, str)
            return CurrencyFormatter.combineValueAndCurrency(rv, record.currency())
        }

        override fun isExpandable(): Boolean {
            return false
        }

        /**
         * Null or empty input returns "" before super is called, so a missing value gets no
         * currency text.
         */
        override fun formatOptional(record: MarketDataRecord, str: String?): String {
            if (TextUtils.hasText(str)) {
                val rv = super.formatOptional(record, str)
                return CurrencyFormatter.combineValueAndCurrency(rv, record.currency())
            }
            return ""
        }

        /**
         * Pairs the position button layout id with the roll-position string resource.
         */
        override fun headerTitle(): Pair<Int, Int> {
            return Pair(buttonLayoutId(), R.string.IMPACT_ROLL_POSITION)
        }
    }

    /**
     * Wrapper for a single position with no allocation id. Its holders, click handling and
     * currency formatting match PartitionWrapper, but it does not override the minus and plus
     * icons.
     */
    inner class PositionWrapper(container: View, layoutInflater: LayoutInflater) : BasePositionWrapper(container, layoutInflater) {

        override fun buttonLayoutId(): Int {
            return R.layout.contract_details_3_section_position_button
        }

        override fun onBind() {

        }

        /**
         * Throws IllegalStateException if contractDetailsData is still null when a position is
         * tapped.
         */
        override fun onPositionClicked() {
            val data = contractDetailsData ?: throw IllegalStateException("Fragment was not properly initialized. CD is null")
            ContractDetailsNavigator.open(this@ContractDetails3PositionFragment, data, true)
        }

        override fun createMarketValueHolder(view: View?): ValueHolder {
            return ValueWrapper(view, R.id.mkt_val)
        }

        override fun createUnrealizedPnlHolder(view: View?): ValueHolder {
            return ValueHolder(view, R.id.unrl_pnl, null)
        }

        override fun createRealizedPnlHolder(view: View?): ValueHolder {
            return RealizedPnlWrapper(view, R.id.rrl_pnl, R.id.realized_pnl_label)
        }

        override fun createPnlPercHolder(container: View): ValueHolder {
            return ValueHolder(container, R.id.pnl_perc, null)
        }

        override fun createCostBasisHolder(view: View?): ValueHolder {
            return ValueWrapper(view, R.id.cst_bas)
        }

        override fun dailyPnlId(): Int {
            return R.id.daily_pnl
        }

        override fun createDailyPnlHolder(view: View?): ValueHolder {
            return ValueHolder(view, dailyPnlId(), null)
        }

        override fun createOptionalHolder(view: View?): ValueHolder? {
            return null
        }

        override fun formatAsIs(record: MarketDataRecord, str: String?): String {
            val rv = super.formatAsIs(record, str)
            return CurrencyFormatter.combineValueAndCurrency(rv, record.currency())
        }

        override fun formatValue(record: MarketDataRecord, str: String?): String {
            val rv = super.formatValue(record, str)
            return CurrencyFormatter.combineValueAndCurrency(rv, record.currency())
        }

        override fun formatPrice(record: MarketDataRecord, str: String?): String {
            val rv = super.formatPrice(record, str)
            return CurrencyFormatter.combineValueAndCurrency(rv, record.currency())
        }

        override fun formatPnl(record: MarketDataRecord, str: String?): String {
            val rv = super.formatPnl(record, str)
            return CurrencyFormatter.combineValueAndCurrency(rv, record.currency())
        }

        override fun formatUnrealizedPnl(record: MarketDataRecord, str: String?): String {
            val rv = super.formatUnrealizedPnl(record, str)
            return CurrencyFormatter.combineValueAndCurrency(rv, record.currency())
        }

        /**
         * An empty or null string short-circuits to "", as in PartitionWrapper.formatOptional.
         */
        override fun formatOptional(record: MarketDataRecord, str: String?): String {
            if (TextUtils.hasText(str)) {
                val rv = super.formatOptional(record, str)
                return CurrencyFormatter.combineValueAndCurrency(rv, record.currency())
            }
            return ""
        }

        override fun headerTitle(): Pair<Int, Int> {
            return Pair(buttonLayoutId(), R.string.IMPACT_ROLL_POSITION)
        }

        override fun isExpandable(): Boolean {
            return false
        }
    }

    /**
     * Layout ids for the position holder, the partition header and the partition holder, all from
     * the contract_details_3 set.
     */
    override fun positionHolderLayoutId(): Int {
        return R.layout.contract_details_3_position_wrapper
    }

    override fun partitionHeaderLayoutId(): Int {
        return R.layout.contract_details_3_partition_header
    }

    override fun partitionHolderLayoutId(): Int {
        return R.layout.contract_details_3_partition_holder
    }

    /**
     * Reads a cached field that is never written back, so when it is null the descriptor is looked
     * up again from the arguments key on every call. It returns null when there are no arguments
     * or no value under that key.
     */
    override fun sectionDescriptor(): SectionDescriptor? {
        var descriptor = this.sectionDescriptor
        if (descriptor == null) {
            arguments?.let {
                descriptor = it.getSerializable("impact.contractdetails.sectionDescriptor") as SectionDescriptor?
            }
        }
        return descriptor
    }

    override fun setContainer(container: ContractContainer) {
        this.container = container
    }

}
