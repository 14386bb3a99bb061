/*
 * Draws decorations around an option-chain row: in rolled-contract mode a coloured border with
 * diagonal hatching and a buy/sell label, otherwise optionally a plain border with a position
 * label. Both labels are inflated lazily into this layout, and creating either one removes the
 * other, so at most one is attached. The decorate methods store a flag, adjust paints and labels,
 * then invalidate; onDraw reads the flags, with the rolled decoration taking precedence when both
 * are set. All paints are built once in initialize, which init calls.
 */
package com.lannelor.impact.options

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import utils.inflate

class ImpactOptionsRolledContractRowLayout(context : Context, attrs : AttributeSet?) : FrameLayout(context, attrs) {
    private lateinit var m_borderPaint : Paint

    private lateinit var m_diagonalLinePaint : Paint

    /**
     * Read by onDraw; if this and m_decorateContractWithPosition are both true, only the rolled
     * decoration is drawn.
     */
    var m_decorateRolledContract: Boolean = false
    var m_rolledContractModeTV : TextView? = null
    var m_decorateContractWithPosition: Boolean = false
    var m_positionTV : TextView? = null
    private lateinit var m_positionBorderPaint: Paint

    init {
        initialize()
    }

	fun initialize() {
        // Layouts that have children don't by default draw themselves, this means that onDraw
        // on them is actually not called. setWillNotDraw(false) indicates that this layout should be
        // drawn by the framework in order to call onDraw on it
        setWillNotDraw(false)

        // Resolved once here, so the position border colour does not change with later calls.
        val colorForPositions = BaseUIUtil.getColorFromTheme(this, R.attr.impact_fg_strong)

        // Both borders share a 4dp stroke; the hatch lines use 1dp.
        val borderSize = BaseUIUtil.convertDpToPx(4).toFloat()
        val diagonalLineSize = BaseUIUtil.convertDpToPx(1).toFloat()
        val borderPaint = Paint().also {
            it.strokeWidth = borderSize
            it.isAntiAlias = true
            it.style = Paint.Style.STROKE
        }
        m_borderPaint = borderPaint

        val diagonalLinePaint = Paint().also {
            it.strokeWidth = diagonalLineSize
            it.isAntiAlias = true
        }
        m_diagonalLinePaint = diagonalLinePaint

        val positionBorderPaint = Paint().also {
            it.strokeWidth = borderSize
            it.isAntiAlias = true
            it.style = Paint.Style.STROKE
            it.color = colorForPositions
        }
        m_positionBorderPaint = positionBorderPaint
    }

    fun decorateContract(shouldDecorate: Boolean, optionPosition: String?) {
        m_decorateContractWithPosition = shouldDecorate
        // Short-circuit means the rolled label is removed only when decorating; the text is set
        // only if a position label exists after the call.
        if (shouldDecorate && initializePositionIfNeeded(BaseUtils.isNotNull(optionPosition))) {
            m_positionTV!!.text = L.getString(R.string.IMPACT_OPTIONS_POSITION, BaseUIUtil.forceLTRTextDirection(optionPosition))
        }
        // Visibility follows the flag for whatever position label is currently attached, even when
        // its text was not refreshed above.
        m_positionTV?.isVisible = shouldDecorate
        invalidate()
    }

    fun hideFieldIfNeeded() {
        m_rolledContractModeTV?.isVisible = false
    }

    fun decorateRolledContract(shouldDecorate: Boolean, mode : ImpactOptionChainSubscription.Mode) {
        m_decorateRolledContract = shouldDecorate
        if (shouldDecorate) {
            initializeLabelIfNeeded()
            // In BUY mode the label shows the short sell text in the negative colour; every other
            // mode shows the short buy text in the accent colour, and the hatching takes the
            // matching 20 colour resource's default colour.
            val (colorForRoll, colorForLabel) = if (mode == ImpactOptionChainSubscription.Mode.BUY) {
                val negative = BaseUIUtil.getColorFromTheme(this, R.attr.impact_negative)
                m_diagonalLinePaint.color = AppCompatResources.getColorStateList(context, R.color.impact_negative_20).getDefaultColor()
                negative to L.getString(R.string.SELL_ORDER_SHORT)
            } else {
                val accent = BaseUIUtil.getColorFromTheme(this, R.attr.impact_accent)
                m_diagonalLinePaint.color = AppCompatResources.getColorStateList(context, R.color.impact_accent_20).getDefaultColor()
                accent to L.getString(R.string.BUY_ORDER_SHORT)
            }
            m_borderPaint.color = colorForRoll
            m_rolledContractModeTV!!.also {
                it.text = colorForLabel
                it.isVisible = true
                // The label background is tinted with the same colour as the border so the two
                // match.
                DrawableCompat.setTint(it.background, colorForRoll)
            }
        } else {
            // Turning off only hides the label; it stays attached for the next
            // decorateRolledContract call to reuse.
            hideFieldIfNeeded()
        }
        invalidate()
    }

	/**
	 * Drops any position label first, keeping the two labels mutually exclusive.
	 */
	fun initializeLabelIfNeeded() {
        m_positionTV?.let {
            removeView(it)
            m_positionTV = null
        }

        if (m_rolledContractModeTV == null) {
            // The inflate helper attaches the layout to this view; the label is then looked up by
            // id in the returned view.
            val tv = inflate(R.layout.impact_rolled_contract_action_label, true)
            m_rolledContractModeTV = tv.findViewById(R.id.original_contract_action_label)
        }
    }

	fun initializePositionIfNeeded(hasPosition: Boolean): Boolean {
        m_rolledContractModeTV?.let {
            removeView(it)
            m_rolledContractModeTV = null
        }

        if (hasPosition && m_positionTV == null) {
            val tv = inflate(R.layout.impact_option_position_label, true)
            m_positionTV = tv.findViewById(R.id.contract_position)
        }
        // Tells decorateContract whether there is a label to write into; false when no position
        // was given and none was created earlier.
        return m_positionTV != null
    }

	override fun onDraw(canvas : Canvas) {
        super.onDraw(canvas)

        if (m_decorateRolledContract) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), m_borderPaint)
            val divisionCount = 60
            val distance = width / divisionCount.toFloat()
            for (i in 0 until divisionCount + (height / distance).toInt()) {
                val startX = distance * i + distance - when {
                    BaseUIUtil.isInRtl() -> height
                    else -> 0
                }
                val endX = when {
                    BaseUIUtil.isInRtl() -> startX + height
                    else -> startX - height
                }
                canvas.drawLine(startX, 0f, endX, height.toFloat(), m_diagonalLinePaint)
            }
        } else if(m_decorateContractWithPosition) {
            // The position border is drawn only when the rolled decoration is off.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), m_positionBorderPaint)
        }
    }
}
