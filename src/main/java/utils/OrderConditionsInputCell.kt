/*
 * A ConstraintLayout input cell that shows either a spinner-based price editor or a plain text
 * field, picking the spinner only when the bound params carry an order rules response. bind keeps
 * the params object it is given. The text watcher and the spinner selection both write into that
 * same instance and then report it through the listener, so the caller sees its own params
 * changed. Error state is drawn as a background drawable and is cleared on the first real edit.
 */
package utils

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout

import com.lannelor.activity.orders.orderconditions.OrderConditionsPriceEditor
import com.lannelor.shared.R
import com.lannelor.shared.activity.orders.OrderUtils
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ui.editor.PriceAdapter
import com.lannelor.shared.ui.editor.TwsSpinnerEditor
import com.lannelor.shared.util.BaseUIUtil
import com.google.android.material.textfield.TextInputLayout

import orders.OrderRulesResponse

class OrderConditionsInputCell @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr),
    TwsSpinnerEditor.OnItemSelectedListener {

    private val etInput: EditText
    private val tilInput: TextInputLayout
    private val tvUnit: TextView
    private val priceEditor: OrderConditionsPriceEditor

    /**
     * Holds the params from the latest bind; it starts as defaults so the watcher and spinner
     * callbacks have an object to write to even before any bind.
     */
    private var currentParams: OrderConditionsInputCellParams = OrderConditionsInputCellParams()

    private var listener: OrderConditionsInputCellListener? = null

    /**
     * A single instance, so bind can remove it and add it again without stacking duplicate
     * watchers on the field.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            currentParams.valueString = text?.toString().orEmpty()
            // The error is cleared only when characters were actually removed or inserted; a
            // change where before and count are both zero leaves the error shown.
            if (currentParams.isError && (before > 0 || count > 0)) {
                currentParams.isError = false
                bindErrorState()
            }

            // Reported on every text change, whether or not the error flag changed.
            listener?.onParamsChanged(currentParams)
        }

        override fun afterTextChanged(s: Editable?) = Unit
    }

    init {
        inflate(context, R.layout.order_conditions_input_cell, this)

        etInput = findViewById(R.id.etInput)
        tilInput = findViewById(R.id.tilInput)
        tvUnit = findViewById(R.id.tvUnit)
        priceEditor = findViewById(R.id.priceEditor)

        etInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val topActivity = SharedFactory.topMostActivity()
                // Hide keyboard only when the focus isn't set to another edit text
                if (topActivity?.currentFocus !is EditText) {
                    BaseUIUtil.hideSoftKeyboard(SharedFactory.topMostActivity())
                }
            }
        }

        // Returning false leaves the action unconsumed, so the framework's default handling still
        // runs after focus is cleared.
        etInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> etInput.clearFocus()
            }

            false
        }
    }

    fun bind(params: OrderConditionsInputCellParams) {
        currentParams = params

        // The two editors are shown one at a time, keyed on orderRulesResponse being non-null.
        val shouldDisplaySpinnerEditor = shouldDisplaySpinnerEditor()
        priceEditor.visibility = if (shouldDisplaySpinnerEditor) View.VISIBLE else View.GONE
        etInput.visibility = if (shouldDisplaySpinnerEditor) View.GONE else View.VISIBLE

        if (shouldDisplaySpinnerEditor) {
            // The watcher is detached so the hidden text field cannot overwrite valueString while
            // the spinner is active.
            etInput.removeTextChangedListener(textWatcher)

            val orderRulesResponse = params.orderRulesResponse ?: return

            // A value that does not parse, such as an empty string, is reset to 0.0. It is written
            // back as "0.0" and reported to the listener before the spinner is built, so a
            // listener set after bind misses this notification.
            val currentPriceValue = params.valueString.toDoubleOrNull() ?: run {
                val defaultPrice = 0.0
                currentParams.valueString = defaultPrice.toString()
                listener?.onParamsChanged(currentParams)
                defaultPrice
            }

            // The price rule turns the current value into the price that is selected below, and
            // OrderUtils derives the adapter's increment from the same value and rules.
            val price = orderRulesResponse.priceRule.getPrice(currentPriceValue)
            val adapter = PriceAdapter(
                context,
                orderRulesResponse.priceRule,
                OrderUtils.getPriceIncrement(currentPriceValue, orderRulesResponse)
            )
            priceEditor.setAdapter(adapter)
            // The item to select is matched by the price's string form.
            priceEditor.setSelection(price.toString())

            // Registered only in spinner mode; the text branch clears it so a hidden spinner
            // cannot change valueString.
            priceEditor.setOnItemSelectedListener(this)
        }
        else {
            priceEditor.setOnItemSelectedListener(null)
            tilInput.placeholderText = params.placeHolderText

            // Filters are cleared before the text is set, so the previous binding's filters (for
            // example a length limit) cannot cut the new value. The watcher is removed so the
            // rebind itself neither fires onParamsChanged nor clears the error.
            etInput.filters = arrayOf()
            etInput.removeTextChangedListener(textWatcher)
            etInput.setTextKeepState(params.valueString)
            // New filters are applied after the text is set, so they act on later typing rather
            // than on the bound value.
            etInput.filters = params.inputFilters?.toTypedArray() ?: arrayOf()
            etInput.inputType = params.inputType
            etInput.addTextChangedListener(textWatcher)
        }

        tvUnit.text = params.unitString

        // The background is refreshed on every bind in both modes, so a reused cell drops a stale
        // error look.
        bindErrorState()
    }

    private fun shouldDisplaySpinnerEditor(): Boolean {
        return currentParams.orderRulesResponse != null
    }

    private fun bindErrorState() {
        background = AppCompatResources.getDrawable(
            context,
            if (currentParams.isError) {
                R.drawable.order_conditions_input_cell_background_error
            } else {
                R.drawable.order_conditions_input_cell_background
            }
        )
    }

    /**
     * Changes only the label; currentParams.unitString is untouched, so the next bind puts the
     * param's unit back.
     */
    fun setUnitText(text: String?) {
        tvUnit.text = text
    }

    override fun onItemSelected(editor: TwsSpinnerEditor<*>, position: Int) {
        // The editor's selection is stored as its string form; a null selection becomes an empty
        // string.
        currentParams.valueString = editor.getSelection(false)?.toString().orEmpty()
        listener?.onParamsChanged(currentParams)
    }

    fun setOnParamsChangedListener(listener: OrderConditionsInputCellListener?) {
        this.listener = listener
    }

    /**
     * Params that are used to connect [OrderConditionsInputCell] with its parent layout ViewHolders.
     *
     * @param valueString final value to bind to the cell
     * @param unitString final unit to bind to the cell
     * @param isError by sending this info, cell's background will change accordingly
     * @param inputType text field input type (e.g. number, text, etc)
     * @param inputFilters input filters (for example length)
     * @param placeHolderText placeholder to set on the text field
     */
    data class OrderConditionsInputCellParams(
        var valueString: String = "",
        var unitString: String = "",
        var isError: Boolean = false,
        var inputType: Int = InputType.TYPE_NULL,
        var orderRulesResponse: OrderRulesResponse? = null,
        val inputFilters: List<InputFilter>? = null,
        val placeHolderText: String? = null,
    )

    /**
     * Listener that handles param changes
     */
    fun interface OrderConditionsInputCellListener {
        fun onParamsChanged(params: OrderConditionsInputCellParams)
    }
}
