/*
 * A two-option toggle built from two TextViews whose labels come from XML attributes. The selected
 * side gets a raised tint, elevation and the primary text colour. A click on either side changes
 * the current params, redraws through bind and then notifies the listener with that same params
 * object. isEnabled dims the whole view to half opacity and disables both sides.
 */
package utils

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil

class OrderConditionsSelector @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Inflation sits in this first init block because Kotlin runs initializers in text order, so
     * the layout exists before the findViewById property initializers below.
     */
    init {
        inflate(context, R.layout.order_conditions_selector, this)
    }

    private val tvFirst: TextView = findViewById(R.id.tvFirst)
    private val tvSecond: TextView = findViewById(R.id.tvSecond)

    private var onSelectionChangedListener: SelectionChangedListener? = null
    /**
     * Colours and elevation are resolved once, when the view is constructed.
     */
    private val selectedTextColor = BaseUIUtil.getColorFromTheme(context, R.attr.fg_primary)
    private val unselectedTextColor = BaseUIUtil.getColorFromTheme(context, R.attr.fg_tertiary)
    private val selectedElevation = BaseUIUtil.convertDpToPx(2).toFloat()
    private var currentParams = OrderConditionsSelectorParams()

    init {
        // Missing first_text or second_text attributes give an empty label, and the TypedArray is
        // recycled even if reading fails.
        val arr = context.obtainStyledAttributes(
            attrs,
            R.styleable.OrderConditionsSelector
        )
        try {
            val firstText = arr.getString(R.styleable.OrderConditionsSelector_first_text)
            tvFirst.text = firstText.orEmpty()

            val secondText = arr.getString(R.styleable.OrderConditionsSelector_second_text)
            tvSecond.text = secondText.orEmpty()
        } finally {
            arr.recycle()
        }

        // A click on the side that is already selected still goes through selectionChanged, so the
        // listener is notified again.
        tvFirst.setOnClickListener {
            selectionChanged(true)
        }

        tvSecond.setOnClickListener {
            selectionChanged(false)
        }
    }

    private fun selectionChanged(isFirst: Boolean) {
        // This changes the object passed to the last bind, so the caller's own params instance
        // changes too.
        currentParams.isFirstSelected = isFirst
        bind(currentParams)
        onSelectionChangedListener?.onParamsChanged(currentParams)
    }

    fun bind(params: OrderConditionsSelectorParams) {
        currentParams = params

        // Exactly one side is raised; for example, isFirstSelected true gives tvFirst
        // bg_level_1_content with 2dp elevation and gives tvSecond bg_level_4 with none.
        tvFirst.backgroundTintList = BaseUIUtil.getColorStateListFromTheme(
            tvFirst.context,
            if (params.isFirstSelected) R.attr.bg_level_1_content else R.attr.bg_level_4
        )
        tvFirst.elevation = if (params.isFirstSelected) selectedElevation else 0f
        tvFirst.setTextColor(if (params.isFirstSelected) selectedTextColor else unselectedTextColor)
        // With isEnabled false both sides stop being clickable, so their click listeners do not
        // fire.
        tvFirst.isClickable = params.isEnabled
        tvFirst.isEnabled = params.isEnabled

        tvSecond.backgroundTintList = BaseUIUtil.getColorStateListFromTheme(
            tvSecond.context,
            if (params.isFirstSelected) R.attr.bg_level_4 else R.attr.bg_level_1_content
        )
        tvSecond.elevation = if (!params.isFirstSelected) selectedElevation else 0f
        tvSecond.setTextColor(if (!params.isFirstSelected) selectedTextColor else unselectedTextColor)
        tvSecond.isClickable = params.isEnabled
        tvSecond.isEnabled = params.isEnabled

        alpha = if (params.isEnabled) 1.0f else 0.5f
    }

    fun setOnParamsChangedListener(listener: SelectionChangedListener?) {
        onSelectionChangedListener = listener
    }

    /**
     * Params that can be used to set the selected tab
     *
     * @param isFirstSelected specifies which tab is currently selected
     */
    data class OrderConditionsSelectorParams(
        var isFirstSelected: Boolean = true,
        var isEnabled: Boolean = true
    )

    fun interface SelectionChangedListener {
        fun onParamsChanged(params: OrderConditionsSelectorParams)
    }

}
