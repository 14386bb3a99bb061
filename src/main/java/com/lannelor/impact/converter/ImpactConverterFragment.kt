/*
 * A two-field currency converter screen: the user types into either amount field with an on-screen
 * keyboard, and the other field is filled with that amount converted through the subscription's
 * selected currency pair. The subscription and both currencies come from the host activity in
 * onAttachGuarded, which the fragment lifecycle runs before the views are bound in
 * onViewCreatedGuarded. Text watchers are attached only between onStart and onStop, and
 * calculateOtherCurrency detaches the opposite field's watcher while writing to it.
 * AmountSelectorAdapter drives a wheel of quick-pick amounts that it injects through the
 * keyboard's InputConnection, and it highlights the row matching the current amount. The preview
 * button copies both parsed amounts into the subscription and opens a preview or an alert bottom
 * sheet depending on updateAlert().
 */
package com.lannelor.impact.converter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.activity.base.BaseFragmentActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.orders.oe2.Oe2KeyboardView
import com.lannelor.shared.beltevia.FlagImageLoader
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TextWatcherAdapter
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import beltevia.CurrencyBalance
import beltevia.ExchangeRatesDataManager

import java.text.NumberFormat
import java.text.ParseException

import ixrivik.BaseRemoteFileDownloader

import utils.NumberUtils
import utils.S
import utils.inflate

class ImpactConverterFragment : ImpactConverterBaseFragment() {
    private lateinit var m_exchangeRate: TextView
    private lateinit var m_fromCurrencyFlag: ImageView
    private lateinit var m_toCurrencyFlag: ImageView
    private lateinit var m_fromCurrencyCode: TextView
    private lateinit var m_toCurrencyCode: TextView
    private lateinit var m_fromInput: EditText
    private lateinit var m_toInput: EditText
    private lateinit var m_fromAvailableAmount: TextView
    private lateinit var m_previewConversion: Button

    private lateinit var m_fromDeleteAmount: View
    private lateinit var m_toDeleteAmount: View

    private lateinit var m_keyBoard: Oe2KeyboardView
    private lateinit var m_keyboardSlider: RecyclerView

    /**
     * Filled from the subscription in onAttachGuarded and left null when the host is not an
     * ImpactCurrencyConverterActivity; in that case the labels get null text and the wheel's
     * balance falls back to 0.0.
     */
    private var m_fromCurrency: CurrencyBalance? = null
    private var m_toCurrency: CurrencyBalance? = null

    /**
     * decorateFromInput switches the from field and its balance label between this color state
     * list and the plain color int below.
     */
    private lateinit var m_validFromInputColor: ColorStateList
    private var m_invalidFromInputColor: Int = 0

    /**
     * Created in onViewCreatedGuarded but attached only in onStart, so text set before onStart
     * (the initial "0"s or restored text) starts no conversion.
     */
    private lateinit var m_fromInputTextWatcher: TextWatcher
    private lateinit var m_toInputTextWatcher: TextWatcher

    /**
     * Cleared in onDetach; every use goes through ?. so calls after detach do nothing.
     */
    private var m_subscription: ImpactConverterSubscription? = null

    private lateinit var m_amountSelectorAdapter: AmountSelectorAdapter

    override fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior {
        return BaseFragmentActivity.ToolbarBehavior.NONE
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.impact_converter_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {

        m_fromCurrencyFlag = view.findViewById(R.id.from_currency_flag)
        m_fromCurrencyCode = view.findViewById(R.id.from_currency_code)
        m_fromInput = view.findViewById<EditText>(R.id.from_input)
        m_fromAvailableAmount = view.findViewById<TextView>(R.id.from_available_amount)
        m_fromDeleteAmount = view.findViewById(R.id.delete_from)

        m_exchangeRate = view.findViewById<TextView>(R.id.exchange_rate)

        m_toCurrencyFlag = view.findViewById(R.id.to_currency_flag)
        m_toCurrencyCode = view.findViewById(R.id.to_currency_code)
        m_toInput = view.findViewById<EditText>(R.id.to_input)
        m_toDeleteAmount = view.findViewById(R.id.delete_to)

        m_keyBoard = view.findViewById(R.id.keyboard)
        m_keyBoard.setInputType(InputType.TYPE_CLASS_NUMBER)

        m_amountSelectorAdapter = AmountSelectorAdapter()

        m_keyboardSlider = view.findViewById<RecyclerView>(R.id.layout_wheel_holder).also {
            it.adapter = m_amountSelectorAdapter
        }

        m_previewConversion = view.findViewById<Button>(R.id.preview_conversion)

        // Empty fields count as 0.0; otherwise both fields are parsed with the same formatter that
        // wrote them. A null updateAlert() means there is nothing to warn about, so the preview
        // sheet opens, otherwise the alert sheet.
        m_previewConversion.setOnClickListener {
            m_subscription?.also {
                it.m_displayedFromAmount = if (m_fromInput.text.isEmpty()) 0.0 else currencyFormatter().parse(m_fromInput.text.toString()).toDouble()
                it.m_displayedToAmount =  if (m_toInput.text.isEmpty()) 0.0 else currencyFormatter().parse(m_toInput.text.toString()).toDouble()
                if (it.updateAlert() == null) {
                    ImpactConverterPreviewBottomSheetDialog.newInstance().run {
                        show(this@ImpactConverterFragment.childFragmentManager, "com.lannelor.impact.converter.ImpactConverterPreviewBottomSheetDialog")
                    }
                } else {
                    ImpactCurrencyConverterAlertBottomSheetDialog.newInstance().run {
                        show(this@ImpactConverterFragment.childFragmentManager, "")
                    }
                }
            }
        }

        // Moves the wheel highlight to the 0 row and writes "0"; while the watchers are attached
        // this also resets the other field through calculateOtherCurrency.
        m_fromDeleteAmount.setOnClickListener {
            m_amountSelectorAdapter.resetSelection()
            m_fromInput.setText("0")
        }

        m_toDeleteAmount.setOnClickListener {
            m_amountSelectorAdapter.resetSelection()
            m_toInput.setText("0")
        }

        m_validFromInputColor =
            AppCompatResources.getColorStateList(m_fromInput.context, R.color.impact_fg_strong_selector)
        m_invalidFromInputColor = BaseUIUtil.getColorFromTheme(m_fromInput.context, R.attr.impact_negative)

        m_fromInput.apply {
            // The system keyboard is suppressed because Oe2KeyboardView types into the field
            // through the InputConnection set by FocusChangeListener; select-all on focus makes
            // the first key replace the old amount.
            showSoftInputOnFocus = false
            setSelectAllOnFocus(true)
            setOnFocusChangeListener(
                FocusChangeListener(m_keyBoard, m_fromDeleteAmount, m_amountSelectorAdapter)
            )
            // Parses the whole text on every change, with empty text counting as 0.0; a parse
            // failure is logged and leaves the other field unchanged.
            m_fromInputTextWatcher = object : TextWatcherAdapter() {
                override fun afterTextChanged(s: Editable) {
                    try {
                        calculateOtherCurrency(m_fromInput, if (s.isEmpty()) 0.0 else currencyFormatter().parse(s.toString()).toDouble())
                    } catch (e: Exception) {
                        S.err(e)
                    }
                }
            }
        }

        m_toInput.apply {
            showSoftInputOnFocus = false
            setSelectAllOnFocus(true)
            setOnFocusChangeListener(FocusChangeListener(m_keyBoard, m_toDeleteAmount, m_amountSelectorAdapter))
            m_toInputTextWatcher = object : TextWatcherAdapter() {
                override fun afterTextChanged(s: Editable) {
                    try {
                        calculateOtherCurrency(m_toInput, if (s.isEmpty()) 0.0 else currencyFormatter().parse(s.toString()).toDouble())
                    } catch (e: Exception) {
                        S.err(e)
                    }
                }
            }
        }

        // Only on a fresh start: after a restore the EditTexts keep their saved text. Focusing the
        // from field runs FocusChangeListener, which connects the keyboard to it.
        if (savedInstanceState == null) {
            m_fromInput.setText("0")
            m_toInput.setText("0")
            m_fromInput.requestFocus()
        }

        m_fromCurrencyCode.text = m_fromCurrency?.currencyName()
        // Shows "~" plus the formatted balance and currency name, passed through
        // forceLTRTextDirection.
        m_fromAvailableAmount.text = L.getString(
            R.string.AVAILABLE_CURRENCY_,
            BaseUIUtil.forceLTRTextDirection(
                "~" + NumberUtils.CASH_BALANCE_FORMATTER.format(m_fromCurrency?.balance()) + " " + m_fromCurrency?.currencyName()
            )
        )

        m_toCurrencyCode.text = m_toCurrency?.currencyName()

        m_previewConversion.text = L.getString(
            R.string.CONVERSION_PREVIEW_2,
            m_fromCurrency?.currencyName(),
            m_toCurrency?.currencyName()
        )

        // The balance given to the adapter sets how many amount rows the wheel has in percent
        // mode.
        refreshData()
        m_amountSelectorAdapter.m_fromCurrencyBalance = m_fromCurrency?.balance() ?: 0.0
        decoratePreviewButton()
        // The callback is registered before the downloads start, so a finished download reruns
        // setFlags; the setFlags call below shows any flag already cached. It is unregistered in
        // onDestroyViewGuarded.
        FlagImageLoader.instance().registerCallback(m_imageDownloadCallback)
        m_fromCurrency?.currencyName()?.also {
            FlagImageLoader.instance().downloadImage(FlagImageLoader.fileName(it))
        }
        m_toCurrency?.currencyName()?.also {
            FlagImageLoader.instance().downloadImage(FlagImageLoader.fileName(it))
        }
        setFlags()
    }

    /**
     * Does nothing unless the host is ImpactCurrencyConverterActivity; otherwise the subscription
     * and both currencies are copied from it and its title is cleared.
     */
    override fun onAttachGuarded(context: Context) {
        if (baseActivity is ImpactCurrencyConverterActivity) {
            (baseActivity as ImpactCurrencyConverterActivity).apply {
                m_subscription = subscription
                m_fromCurrency = m_subscription?.fromCurrency()
                m_toCurrency = m_subscription?.toCurrency()
                this.title = ""
            }
        }
    }

    /**
     * Each flag is looked up by file name, with the target ImageView's hashCode passed as a key,
     * and the bitmap is set from the callback. Called once at view creation and again after each
     * download.
     */
    private fun setFlags() {
        m_fromCurrency?.currencyName()?.also {
            FlagImageLoader.instance()
                .getCachedImage(FlagImageLoader.fileName(it), m_fromCurrencyFlag.hashCode()) {
                    m_fromCurrencyFlag.setImageBitmap(it)
                }
        }
        m_toCurrency?.currencyName()?.also {
            FlagImageLoader.instance()
                .getCachedImage(FlagImageLoader.fileName(it), m_toCurrencyFlag.hashCode()) {
                    m_toCurrencyFlag.setImageBitmap(it)
                }
        }
    }

    override fun onDetach() {
        super.onDetach()
        m_subscription = null
    }

    /**
     * Posts to the UI thread through the activity, so it does nothing while detached (activity
     * null) or when no pair is selected. The rate line reads "1 <from> = <rate> <to>", with the
     * rate formatted by EXCHANGE_FORMATTER.
     */
    override fun refreshData() {
        activity?.run {
            runOnUiThread {
                val pair = m_subscription?.selectedCurrencyPair()
                if (pair != null) {
                    val exchangeRate = ExchangeRatesDataManager.INSTANCE.exchangeRate(pair, m_fromCurrency)
                    val toCurrencyAmount = NumberUtils.EXCHANGE_FORMATTER.format(exchangeRate)
                    m_exchangeRate.text = BaseUIUtil.forceLTRTextDirection(
                        "1 " + m_fromCurrency?.currencyName() + " = " + toCurrencyAmount + " " + m_toCurrency?.currencyName()
                    )
                }
            }
        }
    }

    /**
     * Restored text may exceed the balance, so the from field is recolored once its state is back.
     */
    override fun onViewStateRestoredGuarded(savedInstanceState: Bundle?) {
        super.onViewStateRestoredGuarded(savedInstanceState)
        decorateFromInput()
    }

    /**
     * One instance per amount field. It shows that field's delete button, switches the wheel's
     * percent rows and moves the custom keyboard's InputConnection to whichever field has focus.
     */
    class FocusChangeListener(
        private val m_keyBoard: Oe2KeyboardView,
        private val m_deleteInput: View,
        private val m_wheelViewController: AmountSelectorAdapter
    ) : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            m_deleteInput.visibility = if (hasFocus) View.VISIBLE else View.GONE
            // The four percent rows appear only while the from field is focused; the adapter's
            // setter inserts or removes them at the front.
            m_wheelViewController.m_displayPercentSelector = hasFocus && v.id == R.id.from_input
            m_wheelViewController.notifyDataSetChanged()
            val et = v as EditText
            val text = et.text.toString().trim()
            // Runs on both gaining and losing focus, so a field left blank goes back to "0". The
            // text parsed below was read before this reset, so a blank field makes that parse fail
            // and value stays 0.
            if (BaseUtils.isNull(text)) {
                et.setText("0")
            }
            if (hasFocus) {
                // Creating a connection from the EditText itself lets the custom keyboard type
                // into it.
                val ei = EditorInfo()
                val ic = et.onCreateInputConnection(ei)
                m_keyBoard.inputConnection = ic
                var value: Number = 0
                try {
                    value = currencyFormatter().parse(text)
                } catch (e: ParseException) {
                    S.err("Impact converter focus change - number is unparseable, select 0")
                }
                m_wheelViewController.selectValueIfMatches(value.toDouble())
            } else {
                m_keyBoard.inputConnection = null
            }
            // The adapter injects tapped amounts through this same connection; it is null while no
            // field is focused, so a tap then only moves the highlight.
            m_wheelViewController.m_currentInputConnection = m_keyBoard.inputConnection
        }
    }

    /**
     * Stores the typed amount in the subscription (fromAmount or toAmount) and writes the
     * converted value into the opposite field, passing the source currency to convert().
     * Afterwards it re-enables the preview button and recolors the from field.
     */
    private fun calculateOtherCurrency(inputEditText: EditText, amount: Double) {
        m_amountSelectorAdapter.selectValueIfMatches(amount)
        // the other field's watcher is detached while it is updated so the change does not echo back
        if (inputEditText == m_fromInput) {
            m_subscription?.fromAmount(amount)
            m_toInput.removeTextChangedListener(m_toInputTextWatcher)
            m_toInput.setText(
                currencyFormatter().format(
                    m_subscription?.selectedCurrencyPair()?.convert(amount, m_fromCurrency)
                ).toString()
            )
            m_toInput.addTextChangedListener(m_toInputTextWatcher)
        } else if (inputEditText == m_toInput) {
            m_subscription?.toAmount(amount)
            m_fromInput.removeTextChangedListener(m_fromInputTextWatcher)
            m_fromInput.setText(
                currencyFormatter().format(
                    m_subscription?.selectedCurrencyPair()?.convert(amount, m_toCurrency)
                ).toString()
            )
            m_fromInput.addTextChangedListener(m_fromInputTextWatcher)
        }
        decoratePreviewButton()
        decorateFromInput()
    }

    /**
     * Disabled only when S.isNull reports both stored amounts as null; with no subscription the
     * button keeps its current state.
     */
    private fun decoratePreviewButton() {
        m_subscription?.run {
            m_previewConversion.isEnabled = !(S.isNull(fromAmount()) && S.isNull(toAmount()))
        }
    }

    private fun decorateFromInput() {
        // Parses to Double, so fractions are kept for the balance check: with a balance of
        // 100.5, an input of 100.9 shows as invalid.
        val amount =
            if (m_fromInput.text.isEmpty()) 0.0 else currencyFormatter().parse(m_fromInput.text.toString()).toDouble()
        // With no from currency the field is always shown in the valid color.
        if (m_fromCurrency != null && amount > m_fromCurrency!!.balance()) {
            m_fromAvailableAmount.setTextColor(m_invalidFromInputColor)
            m_fromInput.setTextColor(m_invalidFromInputColor)
        } else {
            m_fromAvailableAmount.setTextColor(m_validFromInputColor)
            m_fromInput.setTextColor(m_validFromInputColor)
        }
    }

    /**
     * onViewStateRestored runs before onStart, so restored text reaches the fields while no
     * watcher is listening.
     */
    override fun onStart() {
        super.onStart()
        m_fromInput.addTextChangedListener(m_fromInputTextWatcher)
        m_toInput.addTextChangedListener(m_toInputTextWatcher)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Until resume, the adapter ignores selectValueIfMatches and does not shift its index when
        // the percent rows toggle, so the restored m_selectedPosition survives the focus changes
        // made while the view is rebuilt.
        m_amountSelectorAdapter.m_selectionModificationAllowed = true
    }

    override fun onStop() {
        super.onStop()
        m_fromInput.removeTextChangedListener(m_fromInputTextWatcher)
        m_toInput.removeTextChangedListener(m_toInputTextWatcher)
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        // Restored in onViewStateRestored; the EditTexts keep their own text.
        outState.putInt(SAVED_STATE_SELECTED_POSITION, m_amountSelectorAdapter.m_selectedPosition)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            m_amountSelectorAdapter.m_selectedPosition = savedInstanceState.getInt(SAVED_STATE_SELECTED_POSITION)
        }
    }

    override fun onDestroyViewGuarded() {
        FlagImageLoader.instance().unregisterCallback(m_imageDownloadCallback)
        super.onDestroyViewGuarded()
    }

    override fun type(): ImpactConverterBaseFragment.Type {
        return ImpactConverterBaseFragment.Type.CONVERT
    }

    override fun title(): String {
        return ""
    }

    /**
     * This fragment does not make its own subscription; the one it uses comes from the host
     * activity in onAttachGuarded.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    /**
     * Row layout in percent mode: positions 0 to 3 are 100%, 75%, 50% and 25% of the balance,
     * position 4 is 0 and each later row adds 100 up to the balance. Without percent rows,
     * position n is n*100 and the list is unbounded.
     */
    class AmountSelectorAdapter :
        RecyclerView.Adapter<AmountSelectorAdapter.BaseViewHolder>() {

        /**
         * False until onResumeGuarded, and briefly false while onItemClick commits text, so the
         * watcher's selectValueIfMatches cannot override the tapped row.
         */
        var m_selectionModificationAllowed = false

        var m_currentInputConnection: InputConnection? = null

        /**
         * -1 means no row is highlighted; 4 is the 0 row when the percent rows are shown.
         */
        var m_selectedPosition = 4

        var m_fromCurrencyBalance = 0.0

        /**
         * Shifts the index by the four front rows so the same amount stays highlighted. For
         * example, 300 sits at position 3 without percent rows and at position 7 (4 + 3) with
         * them.
         */
        var m_displayPercentSelector = true
            set(value) {
                if (field == value) {
                    return
                }
                field = value
                if (field) {
                    if (m_selectionModificationAllowed) {
                        m_selectedPosition = if (m_selectedPosition != -1) {
                            m_selectedPosition + NUMBER_PERCENTAGE_ITEMS
                        } else {
                            -1
                        }
                    }
                    notifyItemRangeInserted(0, NUMBER_PERCENTAGE_ITEMS)
                } else {
                    if (m_selectionModificationAllowed) {
                        m_selectedPosition = if (m_selectedPosition != -1) {
                            m_selectedPosition - NUMBER_PERCENTAGE_ITEMS
                        } else {
                            -1
                        }
                    }
                    notifyItemRangeRemoved(0, NUMBER_PERCENTAGE_ITEMS)
                }
            }

        /**
         * Truncates to Int and highlights a row only for whole hundreds: 500 gives position 9 in
         * percent mode (4 + 5) and 5 otherwise, 100.7 matches the 100 row, and 250 clears the
         * highlight (-1). Percent rows are never chosen here.
         */
        fun selectValueIfMatches(amount: Double) {
            if (m_selectionModificationAllowed) {
                val oldPosition = m_selectedPosition
                m_selectedPosition =
                    amount.toInt().let {
                        if (it % 100 == 0) {
                            (if (m_displayPercentSelector) NUMBER_PERCENTAGE_ITEMS else 0) + it / 100
                        } else {
                            -1
                        }
                    }
                if (oldPosition != -1) {
                    notifyItemChanged(oldPosition)
                }
                if (m_selectedPosition != -1) {
                    notifyItemChanged(m_selectedPosition)
                }
            }
        }

        /**
         * Highlights the 0 row, whose position depends on whether the percent rows are shown.
         */
        fun resetSelection() {
            val oldPosition = m_selectedPosition
            m_selectedPosition = if (m_displayPercentSelector) NUMBER_PERCENTAGE_ITEMS else 0
            notifyItemChanged(m_selectedPosition)
            if (oldPosition != -1) {
                notifyItemChanged(oldPosition)
            }
        }

        /**
         * Percent rows inject a fraction of the balance truncated to Int. For example, a balance
         * of 1234.56 at 75% gives 925.92, which becomes 925; other rows inject their hundreds
         * value.
         */
        private fun onItemClick(position: Int) {
            val contentToInject = if (m_displayPercentSelector) {
                if (position in 0 until NUMBER_PERCENTAGE_ITEMS) {
                    when (position) {
                        0 -> m_fromCurrencyBalance
                        1 -> ((m_fromCurrencyBalance * 3.0) / 4.0)
                        2 -> (m_fromCurrencyBalance / 2.0)
                        3 -> (m_fromCurrencyBalance / 4.0)
                        else -> throw IllegalArgumentException()
                    }.toInt()
                } else {
                    (position - NUMBER_PERCENTAGE_ITEMS) * 100
                }
            } else {
                position * 100
            }
            m_selectionModificationAllowed = false
            m_currentInputConnection?.let { ic ->
                val et = ic.getExtractedText(ExtractedTextRequest(), 0)
                // Deleting the full text length both before and after the cursor empties the field
                // wherever the cursor is; committing then goes through the field's watcher, which
                // converts the other field.
                ic.deleteSurroundingText(et.text.length, et.text.length)
                ic.commitText(currencyFormatter().format(contentToInject), 1)
            }
            m_selectionModificationAllowed = true
            val oldPosition = m_selectedPosition
            m_selectedPosition = position
            if (oldPosition != -1) {
                notifyItemChanged(oldPosition)
            }
            notifyItemChanged(m_selectedPosition)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return when (viewType) {
                0 -> ValidAmountViewHolder(parent, this)
                1 -> PercentAmountViewHolder(parent, this)
                else -> throw IllegalArgumentException("View type $viewType does not exist.")
            }
        }

        /**
         * For a balance of 1234.56, this gives 4 + 1 + 12 = 17 rows: the four percent rows, then 0
         * through 1200. Without percent rows, Int.MAX_VALUE makes the wheel effectively endless.
         */
        override fun getItemCount(): Int {
            return if (m_displayPercentSelector) {
                NUMBER_PERCENTAGE_ITEMS + 1 + (m_fromCurrencyBalance / 100).toInt()
            } else {
                Int.MAX_VALUE
            }
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            // Percent rows get their index 0 to 3, which PercentAmountViewHolder maps to a label;
            // the other rows get their amount.
            holder.onBind(
                if (m_displayPercentSelector)
                    if (position in 0 until NUMBER_PERCENTAGE_ITEMS) position else (position - NUMBER_PERCENTAGE_ITEMS) * 100
                else
                    position * 100,
                position == m_selectedPosition
            )
        }

        /**
         * View type 1 is a percent row and 0 is an amount row, matching the cases in
         * onCreateViewHolder.
         */
        override fun getItemViewType(position: Int): Int {
            return if (m_displayPercentSelector && position in 0 until NUMBER_PERCENTAGE_ITEMS) {
                1
            } else {
                0
            }
        }

        /**
         * Both row kinds share one layout and one click handler. Taps are ignored when
         * bindingAdapterPosition is NO_POSITION, which happens while the row is not bound to an
         * adapter position.
         */
        abstract class BaseViewHolder(parent: ViewGroup, val m_adapter: AmountSelectorAdapter) :
            RecyclerView.ViewHolder(parent.inflate(R.layout.order_entry_spinner_item_new)) {

            val m_label: TextView = itemView.findViewById(R.id.text1)

            @JvmField
            val m_selectedBackground: Drawable? =
                AppCompatResources.getDrawable(parent.context, R.drawable.impact_wheel_selected_item_shape)

            init {
                m_label.setOnClickListener {
                    val position =
                    bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        m_adapter.onItemClick(position)
                    }
                }
            }

            open fun onBind(amount: Int, selected: Boolean) {
                // The selected row gets the highlight shape; all other rows have their background
                // cleared, because holders are reused.
                m_label.background = if (selected) m_selectedBackground else null
            }

        }

        class PercentAmountViewHolder(parent: ViewGroup, adapter: AmountSelectorAdapter) :
            BaseViewHolder(parent, adapter) {
            override fun onBind(amount: Int, selected: Boolean) {
                super.onBind(amount, selected)
                // The label order matches the fractions used for positions 0 to 3 in onItemClick.
                m_label.text = when (amount) {
                    0 -> "100%"
                    1 -> "75%"
                    2 -> "50%"
                    3 -> "25%"
                    else -> throw IllegalArgumentException()
                }
            }
        }

        class ValidAmountViewHolder(parent: ViewGroup, adapter: AmountSelectorAdapter) :
            BaseViewHolder(parent, adapter) {
            override fun onBind(amount: Int, selected: Boolean) {
                super.onBind(amount, selected)
                // Uses the same formatter as the input fields, so the label matches the text a tap
                // injects.
                m_label.text = currencyFormatter().format(amount)
            }
        }

        companion object {
            private const val NUMBER_PERCENTAGE_ITEMS = 4
        }
    }

    companion object {
        private const val SAVED_STATE_SELECTED_POSITION = "SAVED_STATE_SELECTED_POSITION"

        /**
         * Used for every parse and format on this screen, so text written into a field can be
         * parsed back by the watchers and the preview button.
         */
        fun currencyFormatter(): NumberFormat = NumberUtils.CASH_BALANCE_FORMATTER
    }

    /**
     * Ignores which file finished and simply reruns setFlags, which fills both flags from the
     * cache.
     */
    private val m_imageDownloadCallback =
        BaseRemoteFileDownloader.IRemoteFileDownloadCallback { _, _ -> setFlags() }
}
