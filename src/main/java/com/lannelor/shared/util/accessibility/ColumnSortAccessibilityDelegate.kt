package com.lannelor.shared.util.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * A sortable table header: announced as a table header that can be pressed like a button.
 */
open class ColumnSortAccessibilityDelegate : ColumnAccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = Button::class.java.name
    }
}
