package com.lannelor.shared.util.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Lets screen readers read only the content description, without the tooltip text of the host.
 */
open class NoTooltipContentDescriptionAccessibilityDelegate : LoggedAccessibilityDelegate("NoTooltipContentDescriptionAccessibilityDelegate") {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.tooltipText = null
    }
}
