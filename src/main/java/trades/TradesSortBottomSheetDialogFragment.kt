/*
 * Shows a bottom sheet with one selectable row per TradeSortMethod and shares TradesSortViewModel
 * with its parent fragment. Tapping a row hands the method to the view model, which persists it
 * and posts a state carrying a close event. The observer then dismisses the sheet, clears the
 * event and syncs the radio buttons. The view model must be obtained in onCreate before
 * onViewCreated builds the rows.
 */
package trades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lannelor.shared.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

class TradesSortBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        const val TAG = "TradesSortBottomSheetDialogFragment"

        @JvmOverloads
        fun newInstance(bundle: Bundle = Bundle()): TradesSortBottomSheetDialogFragment {
            val dialog = TradesSortBottomSheetDialogFragment()
            val newBundle = Bundle()
            newBundle.putAll(bundle)
            dialog.arguments = newBundle
            return dialog
        }
    }

    private lateinit var containerView: ViewGroup

    private lateinit var viewModel: TradesSortViewModel

    /**
     * Filled by addSortItem and read by setSelection to tick the button of the selected method.
     */
    private val tradeSortMethodToRadioButtonMap = mutableMapOf<TradeSortMethod, RadioButton>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping the view model to the parent lets the parent and the sheet see the same state.
        parentFragment?.let { parentFragment ->
            viewModel = ViewModelProvider(parentFragment).get(TradesSortViewModel::class.java)
        }

        // Without a parent fragment there is no view model; the sheet dismisses itself and
        // onViewCreated skips the lateinit access.
        if (!::viewModel.isInitialized) {
            dismiss()
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.bottom_sheet_empty_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!::viewModel.isInitialized) {
            return
        }

        // Must be set before addSortItem, which inflates rows into it.
        containerView = view.findViewById(R.id.container)

        TradeSortMethod.values().forEach { addSortItem(it) }

        // Rows already exist here. LiveData delivers the current state once the view lifecycle
        // starts, so the initial selection is ticked without a click. Clearing the event keeps a
        // later redelivery from dismissing the sheet again.
        viewModel.addStateObserver(viewLifecycleOwner, Observer { state ->
            if (state.closeSortBottomSheetEvent != null) {
                dismiss()
                viewModel.closeSortBottomSheetEventReceived()
            }
            setSelection()
        })
    }

    private fun addSortItem(mode: TradeSortMethod) {
        val view = layoutInflater.inflate(R.layout.selectable_row, containerView, false)

        view.findViewById<TextView>(R.id.tvLabel).text = mode.sortName
        view.findViewById<ViewGroup>(R.id.rowContainer).apply {
            setOnClickListener {
                viewModel.setSortMethod(mode)
            }
        }

        tradeSortMethodToRadioButtonMap[mode] = view.findViewById(R.id.radioButton)

        containerView.addView(view)
    }

    fun setSelection() {
        val viewState = viewModel.currentState ?: return

        for (sortMethod in tradeSortMethodToRadioButtonMap.keys) {
            tradeSortMethodToRadioButtonMap[sortMethod]?.apply {
                isChecked = viewState.selectedSortMethod == sortMethod
            }
        }
    }

}
