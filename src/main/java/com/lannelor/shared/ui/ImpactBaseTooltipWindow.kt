/*
 * Shows a sequence of intro steps as a full-screen translucent panel over an activity. show() adds
 * a root FrameLayout to the WindowManager, then showTooltip() draws the current step's target view
 * into a bitmap, places that copy at the target's position on the tinted layer, and anchors a
 * Tooltip to it. nextIntro() advances m_currentIntro and rebuilds the panel, while dismiss()
 * empties the panel, removes the window and notifies the listener. Subclasses supply the steps and
 * an id, and the id and step index go into the saved-state Bundle so the tour can reopen after the
 * activity is recreated.
 */
package com.lannelor.shared.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.transition.TransitionManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.tooltip.ImpactToolTip
import com.lannelor.shared.ui.tooltip.Tooltip
import com.lannelor.shared.util.BaseUIUtil

import utils.S

abstract class ImpactBaseTooltipWindow(
    activity: Activity,
    contentView: View
) {
    /**
     * Used for view lookup, resources and the WindowManager that show() adds the panel to.
     */
    val m_activity: Activity = activity
    private val m_LayoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
    private val m_rootView: ViewGroup

    private val m_highlightedCircleSize: Int = L.getDimensionPixels(R.dimen.impact_quick_tour_highlight_circle_size)
    private var m_displayedTooltip: ImpactToolTip? = null
    /**
     * Index into intros() of the step on screen; it is read from and written to the saved-state
     * Bundle.
     */
    private var m_currentIntro: Int = 0
    /**
     * Set by show() and cleared by dismiss(); it gates onSaveInstanceState and the detach handler.
     */
    private var m_isShowing = false
    private var m_onDismissListener : OnTooltipDismissListener? = null

    /**
     * Saved with the showing flag so the companion isShowing can tell which subclass's tour was
     * open.
     */
    abstract val m_id: Int
    abstract fun intros(): List<ImpactIntroData>

    init {
        m_LayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
        m_LayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        m_LayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        m_LayoutParams.format = PixelFormat.TRANSLUCENT
        // Without back-key cancelling, the panel is not focusable, so keys go to the activity
        // underneath. With it, the panel takes focus, so the root view below receives BACK.
        m_LayoutParams.flags = if (canceledOnTouchOutside())
            WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR
        else
            WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

        m_rootView = object : FrameLayout(activity) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                return if (canceledOnTouchOutside() && event.keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss()
                    true
                } else {
                    super.dispatchKeyEvent(event)
                }
            }
        }

        // This tinted layer covers the whole window behind the target copy and the tooltip.
        m_rootView.setBackgroundColor(ContextCompat.getColor(activity, R.color.impact_quick_tour_opaque_layer_color))

        if (canceledOnTouchOutside()) {
            // Clickable so the root view consumes touches; only ACTION_UP dismisses, and earlier
            // events in the gesture return false.
            m_rootView.isClickable = true
            m_rootView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    true
                } else {
                    false
                }
            }
        }

        // remove the window when the content view is detached from window
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
            }

            // This is a one-shot listener: it unregisters itself after the first detach and
            // dismisses the panel first if it is still shown.
            override fun onViewDetachedFromWindow(v: View) {
                if (isShowing()) {
                    dismiss()
                }
                v.removeOnAttachStateChangeListener(this)
            }
        })
    }

    fun isShowing() = m_isShowing

    open fun canceledOnTouchOutside(): Boolean {
        return false
    }

    fun onDismissListener(listener : OnTooltipDismissListener?) {
        m_onDismissListener = listener
    }

    /**
     * Clears the previous step first, so repeated calls replace views rather than stack them. A
     * missing or zero-sized target ends the whole tour through dismiss().
     */
    fun showTooltip() {
        removeDisplayedIntro()

        val data = intros()[m_currentIntro]
        val targetView = m_activity.findViewById<View>(data.targetIdRes)
        if (!isTargetViewValid(data.debugName, targetView)) {
            dismiss()
            return
        }

        // Width and height are both positive here, as checked above. Drawing the view into this
        // bitmap gives a static copy, not the live view.
        val bm = Bitmap.createBitmap(targetView.width, targetView.height, Bitmap.Config.ARGB_8888)
        val bmCanvas = Canvas(bm)
        targetView.draw(bmCanvas)

        val customViewLocation = IntArray(2)
        // Window coordinates of the target; after the adjustments below they become the copy's
        // margins.
        targetView.getLocationInWindow(customViewLocation)

        // custom logic to highlight the component to display
        val drawable: LayerDrawable =
            if (data.highlightTarget) {
                val backgroundDrawable = AppCompatResources
                        .getDrawable(m_activity, R.drawable.intro_highlight_background)
                // Crop the target bitmap to the size of the highlighted circle
                val bitMapWidth = bm.width
                val bitMapHeight = bm.height

                // The crop keeps a centered region no larger than m_highlightedCircleSize on each
                // side, and the position moves by half the size difference. That shift is negative
                // when the target is smaller than the circle. Example with a 120x48 target and a
                // 64 circle: xAxisStart is 0 and the top shifts by -8, yAxisStart is 28 and the
                // left shifts by 28, and the crop is 64x48 starting at (28, 0).
                val xAxisStart =
                    if (bitMapHeight > m_highlightedCircleSize) ((bitMapHeight - m_highlightedCircleSize) / 2) else 0

                customViewLocation[1] += (bitMapHeight - m_highlightedCircleSize) / 2

                val yAxisStart =
                    if (bitMapWidth > m_highlightedCircleSize) ((bitMapWidth - m_highlightedCircleSize) / 2) else 0

                customViewLocation[0] += (bitMapWidth - m_highlightedCircleSize) / 2

                val croppedBitmap = Bitmap.createBitmap(bm, yAxisStart, xAxisStart, bitMapWidth - 2 * yAxisStart, bitMapHeight - 2 * xAxisStart)

                val drawable = LayerDrawable(arrayOf(backgroundDrawable, BitmapDrawable(m_activity.resources, croppedBitmap)))
                // Layer 1 is the cropped copy, centered over the highlight background in layer 0.
                drawable.setLayerGravity(1, Gravity.CENTER) // Center the highlighted area
                drawable
            } else
                LayerDrawable(arrayOf(BitmapDrawable(m_activity.resources, bm)))

        // Subtracts the left and top system window insets before the position is used as margins;
        // this step is skipped when no insets are available.
        val windowInsets: WindowInsets? = targetView.rootWindowInsets
        if (windowInsets != null) {
            customViewLocation[0] -= windowInsets.systemWindowInsetLeft
            customViewLocation[1] -= windowInsets.systemWindowInsetTop
        }

        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = customViewLocation[0]
        layoutParams.topMargin = customViewLocation[1]
        // LEFT rather than START, so leftMargin stays measured from the left edge.
        layoutParams.gravity = Gravity.LEFT

        val bitmapAboutAppForDrawable = ImageView(m_activity)
        bitmapAboutAppForDrawable.setImageDrawable(drawable)

        TransitionManager.beginDelayedTransition(m_rootView)
        m_rootView.addView(bitmapAboutAppForDrawable, layoutParams)

        // container view that hosts the tooltip
        val emptyView = FrameLayout(m_activity)
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        val tooltipMargin = BaseUIUtil.convertDpToPx(8)

        lp.setMarginStart(tooltipMargin)
        lp.setMarginEnd(tooltipMargin)
        emptyView.layoutParams = lp

        m_rootView.addView(emptyView)

        Tooltip.displayTooltip(emptyView, createToolTip(data), bitmapAboutAppForDrawable)
    }

    /**
     * Both failures are logged with the step's debug name, and either one makes showTooltip()
     * dismiss the tour.
     */
    fun isTargetViewValid(tooltipTitle: String?, targetView: View?): Boolean {
        // intro must be correctly defined and targetView must exist
        if (targetView == null) {
            S.err("BaseTooltipWindow tooltip ($tooltipTitle) cannot be displayed as targetView is not found")
            return false
        }

        // intro must be correctly defined and targetView must be the right dimension
        if (!(targetView.width > 0 && targetView.height > 0)) {
            S.err("BaseTooltipWindow tooltip ($tooltipTitle) cannot be displayed because targetView has zero dimension (width = ${targetView.width}, height = ${targetView.height}).")
            return false
        }
        return true
    }

    /**
     * Hook for subclasses to supply a different Tooltip for a step; the default builds an
     * ImpactToolTip from the activity and the step data.
     */
    open fun createToolTip(toolTipData: ImpactIntroData): Tooltip =
        ImpactToolTip(m_activity, toolTipData)

    /**
     * The next step replaces the current one through showTooltip(); ImpactQuickTourWindow wires
     * this to each step's positive button.
     */
    fun nextIntro() {
        m_currentIntro++
        showTooltip()
    }

    /**
     * Empties the root view but keeps the window attached with its tinted background; it runs both
     * between steps and on dismiss.
     */
    fun removeDisplayedIntro() {
        TransitionManager.beginDelayedTransition(m_rootView)

        m_displayedTooltip?.dismiss()

        // dismiss previous item
        m_rootView.removeAllViews()
    }

    /**
     * The flag is cleared and the views are removed before the window leaves the WindowManager,
     * and the listener runs only after that removal.
     */
    fun dismiss() {
        m_isShowing = false
        removeDisplayedIntro()
        val wm = m_rootView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.removeView(m_rootView)
        m_onDismissListener?.onDismiss()
    }

    /**
     * The window must be attached before showTooltip() fills m_rootView. Target views must already
     * be laid out, or the tour dismisses at once.
     */
    fun show() {
        m_isShowing = true
        val wm = m_activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.addView(m_rootView, m_LayoutParams)
        showTooltip()
    }

    /**
     * Restores only the step index. The panel opens on the next global layout of view, when target
     * views have sizes, and the listener removes itself after that one pass so later layouts do
     * not reopen it.
     */
    fun onRestoreFromInstanceState(savedInstanceState: Bundle, view: View) {
        m_currentIntro = savedInstanceState.getInt(SAVED_INSTANCE_CURRENT_INTRO, 0)
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!this@ImpactBaseTooltipWindow.isShowing()) {
                    show()
                }
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Nothing is written while the tour is closed, so the companion isShowing then returns false.
     */
    fun onSaveInstanceState(outState: Bundle) {
        if (m_isShowing) {
            outState.putInt(SAVED_INSTANCE_CURRENT_INTRO, m_currentIntro)
            outState.putBoolean(SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS, m_isShowing)
            outState.putInt(SAVE_INSTANCE_ID, m_id)
        }
    }

    fun interface OnTooltipDismissListener {
        fun onDismiss()
    }

    companion object {
        private const val SAVED_INSTANCE_CURRENT_INTRO = "SAVED_INSTANCE_CURRENT_INTRO"
        private const val SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS = "SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS"
        private const val SAVE_INSTANCE_ID = "SAVE_INSTANCE_ID"

        /**
         * True only for a saved, visible tour whose id matches; a missing id reads as -1.
         */
        fun isShowing(savedInstanceState: Bundle, id: Int): Boolean {
            return savedInstanceState.getBoolean(SAVE_INSTANCE_SHOW_QUICK_TOUR_ITEMS, false) &&
                    savedInstanceState.getInt(SAVE_INSTANCE_ID, -1) == id
        }
    }

    /**
     * Implemented by a context that can start a tour; ImpactQuickTourDialog calls it when the user
     * chooses to take the tour.
     */
    fun interface ITooltipProvider {
        fun showImpactTooltip()
    }
}
