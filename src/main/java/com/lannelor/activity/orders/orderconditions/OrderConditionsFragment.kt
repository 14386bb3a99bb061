/*
 * Order conditions screen. A RecyclerView is filled from the subscription's view state, and a
 * progress bar shows until the state reports the screen ready. The subscription is built from
 * Parcelable params in the fragment arguments, so those arguments are required. The view state
 * carries one-shot events, which render reports back to the subscription and then acts on. Results
 * from the pickers, the price method sheet and the contract search come back through fragment
 * result listeners or onActivityResult. Each is turned into a subscription update keyed by the
 * cell or item id. Saving runs the validity check, hands the JSON result and the modified flag to
 * the host activity, and finishes it.
 */
package com.lannelor.activity.orders.orderconditions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.configmenu.IPageConfigurable
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.util.ActivityRequestCodes
import com.lannelor.shared.util.QueryContractStarter
import com.lannelor.shared.util.BaseUIUtil
import com.google.gson.Gson
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.launch
import utils.DatePickerDialogFragment
import utils.DatePickerDialogFragmentParams
import utils.TimePickerDialogFragment
import utils.TimePickerDialogFragmentParams

/**
 * Order conditions editor: shows the subscription's item list, opens the pickers its events ask
 * for and returns the edited conditions as JSON when saved.
 */
class OrderConditionsFragment : BaseFragment<OrderConditionsSubscription>(), IPageConfigurable {

    private var adapter: OrderConditionsAdapter? = null
    private var progress: View? = null

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Creating the subscription here makes missing params fail when the fragment is created,
        // not later when the view is built.
        getOrCreateSubscription()
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): OrderConditionsSubscription {
        val params = arguments?.getParcelable<OrderConditionsFragmentParams>(PARAMS)
            ?: throw RuntimeException("OrderConditionsFragmentParams must be provided")
        return OrderConditionsSubscription(key, params)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_order_conditions, container, false)
        val subscription = getOrCreateSubscription()
        adapter = OrderConditionsAdapter(inflater.context, subscription)
        view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            // The qualified name is needed because inside apply a plain adapter would mean the
            // RecyclerView's own property.
            adapter = this@OrderConditionsFragment.adapter
        }
        progress = view.findViewById(R.id.progress_bar)
        view.findViewById<View>(R.id.save_button).setOnClickListener { save() }
        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val fm = childFragmentManager
        // These listeners are bound to viewLifecycleOwner, so they are removed with the view and
        // registered again for each new one. Both ids are read with !!, so a result that lacks
        // either of them throws.
        fm.setFragmentResultListener(PriceMethodSelectorBottomSheetDialogFragment.TAG, viewLifecycleOwner) { _, bundle ->
            getOrCreateSubscription().updatePriceMethodForItem(
                bundle.getString(PriceMethodSelectorBottomSheetDialogFragment.CELL_REF_ID)!!,
                bundle.getString(PriceMethodSelectorBottomSheetDialogFragment.SELECTED_PRICE_METHOD_ID)!!
            )
        }
        fm.setFragmentResultListener(DatePickerDialogFragment.TAG, viewLifecycleOwner) { _, bundle ->
            bundle.getParcelable<DatePickerDialogFragmentParams>(DatePickerDialogFragment.DATE_PICKER_DIALOG_FRAGMENT_PARAMS)?.let {
                // Year, month and day arrive as separate ints. monthValue is 1-based, as
                // LocalDate.of expects, so month 3 means March.
                getOrCreateSubscription().updateDateForItem(it.id, LocalDate.of(it.year, it.monthValue, it.dayOfMonth))
            }
        }
        fm.setFragmentResultListener(TimePickerDialogFragment.TAG, viewLifecycleOwner) { _, bundle ->
            bundle.getParcelable<TimePickerDialogFragmentParams>(TimePickerDialogFragment.TIME_PICKER_DIALOG_FRAGMENT_PARAMS)?.let {
                getOrCreateSubscription().updateTimeForItem(it.id, LocalTime.of(it.hourOfDay, it.minute))
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection here is not limited to STARTED; it runs until the view's lifecycle scope
            // is cancelled.
            getOrCreateSubscription().getFlow().collect { render(it) }
        }
    }

    private fun render(state: OrderConditionsViewState) {
        val subscription = getOrCreateSubscription()
        // The progress bar shows exactly while isScreenReadyToDisplay is false.
        BaseUIUtil.visibleOrGone(progress, !state.isScreenReadyToDisplay)
        // filterIsInstance drops any item that is not an IConditionItem before the list reaches
        // the adapter.
        adapter?.submitList(state.itemsToDisplay.filterIsInstance<IConditionItem>())
        state.showPriceTriggerSelectorEvent?.let {
            // Each event is reported as received before anything is shown, and every event below
            // follows the same order.
            subscription.showPriceTriggerSelectorEventReceived()
            PriceMethodSelectorBottomSheetDialogFragment.newInstance(it.cellRefId, it.selectedPriceTriggerMethodId, it.availablePriceTriggerMethodIds)
                .show(childFragmentManager, PriceMethodSelectorBottomSheetDialogFragment.TAG)
        }
        state.showDatePickerEvent?.let {
            subscription.showDatePickerEventReceived()
            // With no selected date the picker opens on today; the time picker below likewise
            // falls back to the current time.
            val date = it.selectedDate ?: LocalDate.now()
            DatePickerDialogFragment.newInstance(DatePickerDialogFragmentParams(it.cellRefId, date.year, date.monthValue, date.dayOfMonth))
                .show(childFragmentManager, DatePickerDialogFragment.TAG)
        }
        state.showTimePickerEvent?.let {
            subscription.showTimePickerEventReceived()
            val time = it.selectedTime ?: LocalTime.now()
            TimePickerDialogFragment.newInstance(TimePickerDialogFragmentParams(it.cellRefId, time.hour, time.minute))
                .show(childFragmentManager, TimePickerDialogFragment.TAG)
        }
        state.showDiscardConditionDialogEvent?.let {
            subscription.showDiscardConditionDialogEventReceived()
            // Confirming removes the cell by its condition item ref id, with false as the second
            // argument. Cancel only closes the dialog.
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.DISCARDED_CONDITIONS_WILL_BE_LOST)
                .setPositiveButton(R.string.DISCARD) { _, _ -> subscription.onRemoveConditionCell(it.item.conditionItemRefId, false) }
                .setNegativeButton(R.string.CANCEL, null)
                .show()
        }
        state.closeSoftKeyboardEvent?.let {
            subscription.closeSoftKeyboardEventReceived()
            // The keyboard can be hidden only while the fragment has a view, because the view's
            // window token is needed.
            view?.let { v ->
                (requireContext().getSystemService(InputMethodManager::class.java)).hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
        state.showContractSearchEvent?.let {
            subscription.showContractSearchEventReceived()
            // the condition's item id comes back with the chosen contract as the search's mirror data
            startActivityForResult(QueryContractStarter.simpleQueryContractIntent(requireContext())
                .putExtra("com.lannelor.form.selectcontract.returnToParent", true)
                .putExtra("com.lannelor.form.selectcontract.mirror_data", it.itemId), ActivityRequestCodes.REQUEST_CONTRACT_SEARCH)
        }
        // The remaining events are marked on the cells themselves; only the event is consumed here.
        state.attemptToAddConditionOverMaxLimitEvent?.let { subscription.attemptToAddConditionOverMaxLimitEventReceived() }
        state.showNotAllCellsFilledErrorEvent?.let { subscription.showNotAllCellsFilledErrorEventReceived() }
        state.showStandaloneLteTimeConditionErrorEvent?.let { subscription.showStandaloneLteTimeConditionErrorEventReceived() }
        state.showSelectedDateTimeOccurInThePastErrorEvent?.let { subscription.showSelectedDateTimeOccurInThePastErrorEventReceived() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The item is looked up before the request code is checked. An unknown or missing mirror
        // id gives null, and then the result is ignored.
        val item = data?.getStringExtra("com.lannelor.form.selectcontract.mirror_data")?.let { getOrCreateSubscription().getAvailableConditionItemById(it) }
        if (requestCode == ActivityRequestCodes.REQUEST_CONTRACT_SEARCH && resultCode == Activity.RESULT_OK && item != null) {
            val contract = ContractSelectedParcelable.getFromIntent(data)
            // The contract's conidExch, sec type and symbol are packed into a holder for the
            // condition item that started the search.
            getOrCreateSubscription().onAvailableConditionSelected(item,
                OrderConditionsToolSearchResultHolder(contract.conidExch(), contract.getSecType(), contract.contractInfo().symbol()))
        }
    }

    private fun save() {
        val subscription = getOrCreateSubscription()
        // Invalid cells are flagged by the check and the screen stays open.
        if (!subscription.runConditionCellsValidCheck()) return
        // Without an attached activity no result can be set, so save does nothing.
        val activity = activity ?: return
        // The result code is ORDER_CONDITIONS, not RESULT_OK, so the caller has to check for that
        // code.
        activity.setResult(
            ActivityRequestCodes.ORDER_CONDITIONS,
            Intent().putExtra(RESULT_JSON, Gson().toJson(subscription.getResult()))
                // order entry marks the order changed by it, so a modification can be sent
                .putExtra("com.lannelor.act.order.orderData.conditions.wasModified", subscription.wasModifiedSinceStart())
        )
        activity.finish()
    }

    companion object {
        private const val PARAMS = "ORDER_CONDITIONS_PARAMS"
        /**
         * Key under which the Gson JSON of subscription.getResult() travels in the result intent.
         */
        const val RESULT_JSON = "com.lannelor.act.order.orderData.conditions.json"

        @JvmStatic
        fun newInstance(extras: Bundle?) = OrderConditionsFragment().apply { arguments = extras }
    }
}
