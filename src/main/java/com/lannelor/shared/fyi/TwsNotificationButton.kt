package com.lannelor.shared.fyi

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.raltara.ui.TwsPushMessageHandler
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.util.BaseUIUtil
import control.AppType
import utils.S

class TwsNotificationButton : AppCompatImageView {
    private var m_shouldDropTouchEvents = false
    /**
     * Defaults to the theme icon tint; setTint overrides it, but only drawables built afterwards
     * pick it up.
     */
    private var m_tint = BaseUIUtil.getColorFromTheme(context, R.attr.icon_tint) // Default tint value
    private val m_red = L.getColor(R.color.red_100)
    private var m_highlightDot = false
    private val m_dotBorder = BaseUIUtil.getColorFromTheme(context, R.attr.windowTitleBG)

    constructor(context: Context) : super(context) {
        initialize(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs)
    }

    private fun initialize(context: Context, attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TwsNotificationButton)
        try {
            // Recycled in finally so the TypedArray is returned even if reading the attribute
            // throws.
            m_shouldDropTouchEvents = typedArray.getBoolean(R.styleable.TwsNotificationButton_should_drop_touch_events, false)
        } finally {
            typedArray.recycle()
        }

        setOnClickListener {
            S.warning("NotificationButton click")
            if (!SharedFactory.getNotificationProvider().onNotificationButtonClick()) {
                // fallback: open the FYI screen from the top-most activity when the provider didn't handle the click
                S.err("NotificationButton was clicked, but INotificationProvider didn't process it. It is unexpected.")
                // No top-most activity means the click is dropped after logging.
                SharedFactory.topMostActivity()?.let {
                    SharedFactory.getNotificationProvider().openFyiScreen(it, true)
                }
            }
        }
        val padding: Int = BaseUIUtil.convertDpToPx(8)
        setPadding(padding, padding, padding, padding)
        BaseUIUtil.accessabilityDescription(this, R.string.FYI_FULL, "FYI_FULL")

        background = AppCompatResources.getDrawable(context, BaseUIUtil.getDrawableFromTheme(context, R.attr.selectableItemBackgroundBorderless))
    }

    fun updateNotificationButton() {
        val drawable = getCurrentNotificationButtonDrawable()
        // A null drawable leaves the current image in place rather than clearing it.
        if (drawable != null) {
            setImageDrawable(drawable)
        }
    }

    private fun getCurrentNotificationButtonDrawable(): Drawable? {
        val allowBulletins = control.AppType.currentApp().bulletinsAllowed()
        val hasNewBulletins = allowBulletins && !SharedFactory.getClient().loginSubscription().asyncNotificationManager().bulletinsMessageHandler().allBulletinsRead()
        val hasNewWorkstationMessages = !TwsPushMessageHandler.instance().allMessagesRead()

        // The bulletin icon wins only when there are unread bulletins and no unread workstation
        // messages; otherwise the bell is used.
        return if (hasNewWorkstationMessages || !hasNewBulletins) {
            // Compared as a string, so only an exact "0" counts as no unread items.
            if (FyiUnreadCounterMgr.getCountWithZero() != "0") {
                // bell icon and dot are displayed, the dot takes m_tint if m_highlightDot is set, m_dotBorder otherwise
                val layeredDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_notification_bell_dot) as? LayerDrawable ?: return null
                layeredDrawable.findDrawableByLayerId(R.id.bellIcon).colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(m_tint, BlendModeCompat.SRC_ATOP)
                layeredDrawable.findDrawableByLayerId(R.id.bellDot).colorFilter = dotColorFilter()
                layeredDrawable
            } else {
                // only bell icon displayed, tinted with color m_tint
                val drawable = AppCompatResources.getDrawable(context, R.drawable.ic_notification_bell_only) ?: return null
                drawable.setTint(m_tint)
                drawable
            }
        } else {
            // bulletin icon is tinted with color m_tint
            val layeredDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_notification_bell_bulletin) as? LayerDrawable ?: return null
            layeredDrawable.findDrawableByLayerId(R.id.bellIcon).colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(m_tint, BlendModeCompat.SRC_ATOP)
            layeredDrawable.findDrawableByLayerId(R.id.bulletinTriangle).colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(L.getColor(R.color.yellow_80), BlendModeCompat.SRC_ATOP)
            layeredDrawable.findDrawableByLayerId(R.id.bulletinExclamationMark).colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(L.getColor(R.color.neutral_100), BlendModeCompat.SRC_ATOP)
            layeredDrawable
        }
    }

    private fun dotColorFilter(): ColorMatrixColorFilter {
        // m_red -> m_tint when highlighted, m_dotBorder otherwise
        val targetRed: Int = if (m_highlightDot) m_tint else m_dotBorder
        // The dot layer is recoloured from m_red to targetRed. For each channel, out = c_red*R +
        // c_target*G. The drawn dot itself carries m_red as its colour, and output alpha adds
        // source alpha (the 1f).
        val matrix = floatArrayOf(
            toColorFloat(Color.red(m_red)), toColorFloat(Color.red(targetRed)), 0f, 0f, 0f,
            toColorFloat(Color.green(m_red)), toColorFloat(Color.green(targetRed)), 0f, 0f, 0f,
            toColorFloat(Color.blue(m_red)), toColorFloat(Color.blue(targetRed)), 0f, 0f, 0f,
            toColorFloat(Color.alpha(m_red)), toColorFloat(Color.alpha(targetRed)), 0f, 1f, 0f
        )
        // Rebuilt on every update, so a change to higlightDot only shows after
        // updateNotificationButton is called again.
        return ColorMatrixColorFilter(matrix)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false lets the touch fall through to the parent, and the click listener never
        // fires.
        return if (m_shouldDropTouchEvents) {
            false // Drop the touch events
        } else {
            super.onTouchEvent(event)
        }
    }

    private fun toColorFloat(value: Int): Float {
        // Maps a 0..255 channel to 0..1; for example 255 gives 1.0 and 128 gives about 0.502.
        return value.toFloat() / 255f
    }

    fun higlightDot(highlight: Boolean) {
        // Stored only; it takes effect on the next updateNotificationButton call.
        m_highlightDot = highlight
    }

    fun setTint(tint: Int) {
        m_tint = tint
    }
}
