/*
 * Shows a contract's related positions as a fixed-column table inside a parent contract-details
 * screen, and hides the whole section until a record update carries related-positions data.
 * onCreateViewGuarded builds the adapter and stores the adapter's table model in the nested
 * subscription. Each record update in updateFromRecordUi passes the positions string to that
 * model, resizes the list to fit every row and publishes the row count to the parent's shared
 * BottomSheetToHeaderViewModel. The subscription links the model to the adapter when binding,
 * starts and stops the model's data on subscribe and unsubscribe, and opens another
 * contract-details screen when a row is clicked.
 */
package com.lannelor.activity.contractdetails4.section.related

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails2.RelatedPositionsTableModel
import com.lannelor.activity.contractdetails2.RelatedPositionsTableModelAdapter
import com.lannelor.activity.contractdetails2.RelatedPositionsTableRow
import com.lannelor.activity.contractdetails4.ContractDetails4BaseFragment
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.BaseLayoutManager
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager
import com.lannelor.shared.ui.table.IBaseTableAdapterContext
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import contract.ContractDetailsOpenLogic
import control.MktDataChangesSet
import control.Record

class ContractDetails4RelatedPositionsFragment : ContractDetails4BaseFragment<ContractDetails4RelatedPositionsFragment.ContractDetails4RelatedPositionsSubscription>() {

    private var rootView: View? = null
    private var headerViewModel: BottomSheetToHeaderViewModel? = null
    var adapter: RelatedPositionsTableModelAdapter? = null
    private var list: OneWayScrollPaceableRecyclerView? = null
    private var sectionTitle: View? = null
    private var sectionDivider: View? = null
    /**
     * Item count for which the list height was last computed. Item counts are never negative, so
     * -1 makes the first update always measure. onDestroyViewGuarded resets it so that a recreated
     * view is measured again.
     */
    private var lastPositionsNum = -1

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.contract_details_4_related_positions, container, false)

        rootView = view

        val parentFragment = requireParentFragment()

        // The view model is scoped to the parent fragment, so other fragments that use the same
        // owner get this same instance of the header state.
        headerViewModel = ViewModelProvider(parentFragment).get(BottomSheetToHeaderViewModel::class.java)
        val subscription = getOrCreateSubscription()

        val context = IBaseTableAdapterContext.FragmentBaseTableAdapterContext(this)
        // The subscription's current model goes into the adapter. The next statement stores the
        // adapter's model back, so the subscription and the adapter work on one model.
        adapter = RelatedPositionsCD4Adapter(
            context, null, subscription.tableModel, R.layout.cd_4_related_positions_row, L.getDimensionPixels(R.dimen.general_gap),
            BaseLayoutManager.getRelatedPositionsLayoutForCd4()
        )

        subscription.tableModel = adapter?.getRelatedPositionsTableModel()

        list = view.findViewById(R.id.related_positions_list)
        list?.layoutManager = fixedColumnTableLayoutManager()
        list?.setHasFixedSize(true)
        list?.isNestedScrollingEnabled = false
        list?.itemAnimator = null

        list?.adapter = adapter
        list?.addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL))

        // The clicked row's adapter position is passed on to the subscription, which looks up the
        // row and its record there.
        list?.setOnRowClickListener { position, _ ->
            subscription.openCd(position)
        }

        // The section starts hidden. updateFromRecordUi shows it only when positions exist and a
        // table model is present.
        view.visibility = View.GONE
        sectionTitle = view.findViewById<View>(R.id.section_title)
        sectionDivider = view.findViewById<View>(R.id.section_divider)

        // A change to either live value re-evaluates the title and divider, because
        // handleVisibility reads both.
        headerViewModel?.titleModeLiveData?.observe(viewLifecycleOwner) {
            handleVisibility()
        }
        headerViewModel?.ordersCountLiveData?.observe(viewLifecycleOwner) {
            handleVisibility()
        }

        return view
    }

    /**
     * Does nothing if the view or the header view model is gone. Otherwise it shows the section
     * and reports the model size, or it hides the section and reports 0.
     */
    override fun updateFromRecordUi(record: Record, changedFields: MktDataChangesSet?) {
        val model = adapter?.getRelatedPositionsTableModel()
        val positions = record.relatedPositionsAll()

        rootView?.let { rv ->
            headerViewModel?.let { hvm ->
                if (BaseUtils.isNotNull(positions) && model != null) {
                    rv.setVisibility(View.VISIBLE)

                    val sub = subscription
                    var notifyChanged = false
                    if (sub != null) {
                        // The model is told to notify only while subscribed and when the string
                        // differs from the last one stored. For example, the same string arriving
                        // twice gives true and then false.
                        notifyChanged = sub.subscribed() && !BaseUtils.equals(positions, sub.relatedPositions)
                        // The string is stored whether or not it changed, so the next update
                        // compares against it.
                        sub.relatedPositions = positions
                        model.onRecordChanged(positions, notifyChanged)
                    }

                    // Runs after the model update so that the adapter's item count already
                    // reflects the new positions.
                    updateTableHeight()
                    hvm.relatedPositionsLiveData.value = model.size
                } else {
                    rv.setVisibility(View.GONE)
                    hvm.relatedPositionsLiveData.value = 0
                }
            }
        }
    }

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsData, vararg extraData: Any?) =
        ContractDetails4RelatedPositionsSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)

    /**
     * Data is unsubscribed before the adapter reference is dropped, because afterwards this model
     * can no longer be reached from the fragment.
     */
    override fun onDestroyViewGuarded() {
        adapter?.getRelatedPositionsTableModel()?.unsubscribeData(false)
        lastPositionsNum = -1
        list?.setAdapter(null)
        adapter = null
        super.onDestroyViewGuarded()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // recreate the layout manager for the new configuration
        list?.layoutManager = fixedColumnTableLayoutManager()
    }

    private fun fixedColumnTableLayoutManager(): FixedColumnTableLayoutManager {
        return FixedColumnTableLayoutManager(context, 0, 0)
    }

    /**
     * The title and divider are hidden only in related-positions mode when the order count is
     * missing or not positive. For example, that mode with 0 orders hides them, while any other
     * mode shows them.
     */
    private fun handleVisibility() {
        headerViewModel?.let { hvm ->
            val orderData = hvm.ordersCountLiveData.value
            val visible = !(hvm.isRelatedPositionsMode() && (orderData == null || orderData.orders <= 0))

            BaseUIUtil.visibleOrGone(sectionTitle, visible)
            BaseUIUtil.visibleOrGone(sectionDivider, visible)
        }
    }

    /**
     * Nested scrolling is off, so the list is given an explicit height equal to the sum of its
     * rows' measured heights. This is recomputed only when the item count changes: going from 3
     * rows to 3 rows skips the work, and going from 3 to 4 remeasures.
     */
    private fun updateTableHeight() {
        list?.let { listToUpdate ->
            adapter?.let { adapterToUpdate ->
                val cnt = adapterToUpdate.getItemCount()
                if (cnt != lastPositionsNum) {
                    lastPositionsNum = cnt

                    val listLayoutParams = listToUpdate.getLayoutParams()
                    listLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

                    // Rows may be at most as wide as the list is now. The height spec 0 is
                    // UNSPECIFIED, so each row reports its natural height.
                    val width = View.MeasureSpec.makeMeasureSpec(listToUpdate.getWidth(), View.MeasureSpec.AT_MOST)
                    var summaryHeight = 0

                    // measure every row to size the list to its full content
                    for (i in 0 until cnt) {
                        // A fresh holder is created for each row's view type and measured on its
                        // own; holders are not taken from the list.
                        val holder = adapterToUpdate.onCreateViewHolder(listToUpdate, adapterToUpdate.getItemViewType(i))

                        val view = holder.itemView
                        view.measure(width, 0)
                        summaryHeight += view.measuredHeight
                    }

                    listLayoutParams.height = summaryHeight
                    listToUpdate.setLayoutParams(listLayoutParams)

                    listToUpdate.requestLayout()
                }
            }
        }
    }

    /**
     * Keeps the table model and the last positions string applied. It also binds the model to
     * whichever fragment instance currently owns the adapter.
     */
    class ContractDetails4RelatedPositionsSubscription(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, cdData: ContractDetailsData, sectionDescriptor: ContractDetails4SectionDescriptor)
        : ContractDetails4SectionSubscription(key, fragLogic, cdData, sectionDescriptor) {

        var tableModel: RelatedPositionsTableModel? = null
        /**
         * Last positions string passed to the model. onUnsubscribeImpl clears it, so the first
         * update after subscribing again counts as a change.
         */
        var relatedPositions: String? = null

        /**
         * If the fragment, adapter, row or record is missing, nothing opens. Otherwise the
         * record's conid-exchange and security type open a new contract-details screen.
         */
        fun openCd(position: Int) {
            val adapter = getAdapter(fragment())
            val item = adapter?.getRowItem(position) as RelatedPositionsTableRow?
            val record = item?.record()
            if (record != null) {
                val activity = fragment()?.activity as FragmentActivity?
                activity?.let { a ->
                    MdRequestHourglassState().let { state ->
                        ContractDetailsOpenLogic().open(state, a, record.conidExch(), record.secType())
                    }
                }
            }
        }

        /**
         * The model is given the adapter and set expanded before the adapter binds it. After that
         * the base preBind runs.
         */
        override fun preBind(fragment: IBaseFragment) {
            val adapter = getAdapter(fragment)
            val model = tableModel
            if (model != null) {
                model.adapter(adapter)
                model.expanded(true)
            }

            adapter?.bindModel()
            super.preBind(fragment)
        }

        override fun postUnbind(fragment: IBaseFragment) {
            val adapter = getAdapter(fragment)
            adapter?.unbindModel()
            super.postUnbind(fragment)
        }

        /**
         * Loads the record's current positions into the model with notification on, then starts
         * the model's data. Both are skipped when there are no positions or no model.
         */
        override fun onSubscribeImpl() {
            val positions = mktLogic.record.relatedPositionsAll()
            val model = tableModel

            if (BaseUtils.isNotNull(positions) && model != null) {
                model.onRecordChanged(positions, true)
                model.subscribeData()
            }
        }

        override fun onUnsubscribeImpl() {
            relatedPositions = null
            tableModel?.unsubscribeData(true)
        }

        /**
         * Returns null when no fragment is given or when that fragment has no adapter yet.
         */
        fun getAdapter(fragment: IBaseFragment?): RelatedPositionsTableModelAdapter? {
            val fr = fragment?.fragment as ContractDetails4RelatedPositionsFragment?
            return fr?.adapter
        }

        override fun loggerName(): String = "ContractDetails4RelatedPositionsSubscription"
    }

    override fun loggerName(): String = "ContractDetails4RelatedPositionsFragment"

}
