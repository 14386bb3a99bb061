/*
 * Bottom sheet that lists price trigger methods as radio rows and returns the one picked to the
 * parent fragment manager. newInstance stores the cell ref id, the current selection and the
 * allowed method ids in the arguments. onViewCreated reads them and inflates one row per allowed
 * method, and onStart checks the current method's radio button. Tapping a row checks it, posts a
 * fragment result under TAG with the cell ref id and the chosen method id, then dismisses the
 * sheet.
 */
package com.lannelor.activity.orders.orderconditions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.os.bundleOf
import com.lannelor.handydsa.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

class PriceMethodSelectorBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    private lateinit var cellRefId: String
    private lateinit var availablePriceTriggerMethods: List<PriceTriggerMethod>

    private lateinit var containerView: ViewGroup

    /**
     * Filled by addItem; only methods that have a row get an entry.
     */
    private val priceTriggerMethodToRadioButtonMap = mutableMapOf<PriceTriggerMethod, RadioButton>()

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_empty_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        containerView = view.findViewById(R.id.container)

        // Arguments must be set, as newInstance does; a missing cell ref id or id list throws
        // here.
        arguments?.let { bundle ->
            cellRefId = bundle.getString(CELL_REF_ID)
                ?: throw RuntimeException("Id of cell ref must be provided!")

            val ids = bundle.getStringArrayList(AVAILABLE_PRICE_TRIGGER_METHOD_IDS)
                ?: throw RuntimeException("List of available price trigger methods must be provided.")

            // The list follows the enum's declaration order, not the order of the ids passed in.
            availablePriceTriggerMethods = PriceTriggerMethod.getByIds(ids)
        }

        availablePriceTriggerMethods.forEach { addItem(it) }
    }

    override fun onStart() {
        super.onStart()
        // A null or unknown id maps to LAST; if LAST is not among the available methods, no button
        // ends up checked.
        setSelection(PriceTriggerMethod.getById(arguments?.getString(SELECTED_PRICE_METHOD_ID)))
    }

    private fun addItem(priceTriggerMethod: PriceTriggerMethod) {
        val selectableItemView =
            layoutInflater.inflate(R.layout.selectable_row, containerView, false)
        selectableItemView.findViewById<TextView>(R.id.tvLabel).text =
            priceTriggerMethod.displayName
        priceTriggerMethodToRadioButtonMap[priceTriggerMethod] =
            selectableItemView.findViewById(R.id.radioButton)

        selectableItemView.findViewById<ViewGroup>(R.id.rowContainer).setOnClickListener {
            // Checks this row before dismissing, so the sheet's state matches the posted result.
            setSelection(priceTriggerMethod)

            // The listener is registered under TAG and reads the values with CELL_REF_ID and
            // SELECTED_PRICE_METHOD_ID.
            parentFragmentManager.setFragmentResult(
                TAG, bundleOf(
                    CELL_REF_ID to cellRefId,
                    SELECTED_PRICE_METHOD_ID to priceTriggerMethod.id
                )
            )

            dismiss()
        }

        containerView.addView(selectableItemView)
    }

    private fun setSelection(priceTriggerMethod: PriceTriggerMethod) {
        availablePriceTriggerMethods.forEach {
            // Compares by id, so exactly the radio button of the given method is checked and all
            // others are cleared.
            priceTriggerMethodToRadioButtonMap[it]?.let { rb ->
                rb.isChecked = priceTriggerMethod.id == it.id
            }
        }
    }

    companion object {
        const val TAG = "PriceMethodSelectorBottomSheetDialogFragment"
        const val CELL_REF_ID = "ITEM_ID"
        const val SELECTED_PRICE_METHOD_ID = "SELECTED_PRICE_METHOD_ID"
        const val AVAILABLE_PRICE_TRIGGER_METHOD_IDS = "AVAILABLE_PRICE_TRIGGER_METHOD_IDS"

        fun newInstance(
            cellRefId: String,
            selectedPriceMethodId: String?,
            availablePriceTriggerMethodIds: List<String>
        ): PriceMethodSelectorBottomSheetDialogFragment {
            val fragment = PriceMethodSelectorBottomSheetDialogFragment()
            val bundle = Bundle()
            bundle.putString(CELL_REF_ID, cellRefId)
            // May be null; onStart then falls back to LAST through getById.
            bundle.putString(SELECTED_PRICE_METHOD_ID, selectedPriceMethodId)
            bundle.putStringArrayList(
                AVAILABLE_PRICE_TRIGGER_METHOD_IDS,
                ArrayList(availablePriceTriggerMethodIds)
            )
            fragment.arguments = bundle

            return fragment
        }
    }
}
