/*
 * Reports the host to accessibility services as a Button, after the LoggedAccessibilityDelegate
 * base has filled in the node.
 */
package com.lannelor.shared.util.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Makes screen readers announce the host as a button.
 */
open class ButtonAccessibilityDelegate : LoggedAccessibilityDelegate("ButtonAccessibilityDelegate") {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // This is set after super, so the base cannot overwrite it.
        info.className = Button::class.java.name
    }
}
