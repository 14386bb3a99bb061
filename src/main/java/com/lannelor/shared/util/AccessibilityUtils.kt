/*
 * Stateless helpers for screen-reader behaviour on views. Most setters install an accessibility
 * delegate through View.post, so the delegate is attached later on the view's UI thread rather
 * than during the call. The other helpers check whether spoken-feedback services are active,
 * register and unregister accessibility state listeners, append a tap hint to column headers and
 * set a reading order for child views. A null view or context turns every helper into a no-op.
 */
package com.lannelor.shared.util

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager

import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.util.accessibility.ButtonAccessibilityDelegate
import com.lannelor.shared.util.accessibility.ColumnAccessibilityDelegate
import com.lannelor.shared.util.accessibility.ColumnSortAccessibilityDelegate
import com.lannelor.shared.util.accessibility.NoTooltipContentDescriptionAccessibilityDelegate
import com.lannelor.shared.util.accessibility.OrderedAccessibilityDelegate
import com.lannelor.shared.util.accessibility.PausedMarketDataAccessibilityDelegate

object AccessibilityUtils {

    /**
     * Each posted setter replaces any delegate the view already has, so the last helper called on
     * a view decides its behaviour.
     */
    @JvmStatic
    fun setButtonRole(view: View?) {
        view?.post {
            ViewCompat.setAccessibilityDelegate(view, ButtonAccessibilityDelegate())
        }
    }

    @JvmStatic
    fun setColumnSortAction(view: View?) {
        view?.post {
            ViewCompat.setAccessibilityDelegate(view, ColumnSortAccessibilityDelegate())
        }
    }

    @JvmStatic
    fun setTableHeaderRole(textView: View?) {
        textView?.post {
            ViewCompat.setAccessibilityDelegate(textView, ColumnAccessibilityDelegate())
        }
    }

    /**
     * Returns true only when the accessibility manager is enabled and at least one enabled service
     * gives spoken feedback. A null context, a missing manager or a list with only non-spoken
     * services all give false.
     */
    @JvmStatic
    fun isScreenReaderOn(context: Context?): Boolean {
        context?.let {
            val accessibilityManager: AccessibilityManager? = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
            if (accessibilityManager?.isEnabled == true) {
                val serviceList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
                if (serviceList.isNotEmpty()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Listeners are held by the system manager until removeAccessibilityListener is called with
     * the same instance, so callers must keep the reference and pair the two calls.
     */
    @JvmStatic
    fun addAccessibilityListener(context: Context?, listener: AccessibilityManager.AccessibilityStateChangeListener) {
        val accessibilityManager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        accessibilityManager?.addAccessibilityStateChangeListener(listener)
    }

    @JvmStatic
    fun removeAccessibilityListener(context: Context?, listener: AccessibilityManager.AccessibilityStateChangeListener) {
        val accessibilityManager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        accessibilityManager?.removeAccessibilityStateChangeListener(listener)
    }

    /**
     * Only columns that report switchableOnTap are changed, and the text is appended, not
     * replaced. For example, "Price" becomes "Price " followed by the tappable message, and a null
     * description becomes just the message. Calling it twice on the same view appends the message
     * twice.
     */
    @JvmStatic
    fun updateAccessibilityDescriptionIfNeeded(textView: View?, column: Column) {
        if (textView != null && column.switchableOnTap()) {
            val currentDescription = textView.getContentDescription()
            textView.setContentDescription((currentDescription?.let { "$it " } ?: "") + L.getString(R.string.TAPPABLE_COLUMN_MESSAGE))
        }
    }

    /**
     * A bare AccessibilityDelegateCompat gives default accessibility behaviour, which removes any
     * custom delegate set earlier.
     */
    @JvmStatic
    fun setDummyDelegate(view: View?) {
        view?.post {
            ViewCompat.setAccessibilityDelegate(view, AccessibilityDelegateCompat())
        }
    }

    @JvmStatic
    fun setContentDescriptionDelegate(view: View?) {
        view?.post {
            ViewCompat.setAccessibilityDelegate(view, NoTooltipContentDescriptionAccessibilityDelegate())
        }
    }

    @JvmStatic
    fun setPausedAccessibilityDelegate(view: View?) {
        view?.post {
            ViewCompat.setAccessibilityDelegate(view, PausedMarketDataAccessibilityDelegate())
        }
    }

    /**
     * Unlike the other setters this runs at once, not posted. Each listed child is marked not
     * important for accessibility so it is not read on its own, and ids with no matching child are
     * skipped. The parent's ordered delegate then receives the id list.
     */
    @JvmStatic
    fun setOrderedAccessibilityDelegate(view: View?, idsOrderForScreenReader: List<Int>) {
        view?.let {
            idsOrderForScreenReader.forEach { id ->
                val accessibleView: View? = view.findViewById(id)
                accessibleView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            ViewCompat.setAccessibilityDelegate(view, OrderedAccessibilityDelegate(idsOrderForScreenReader))
        }
    }

}
