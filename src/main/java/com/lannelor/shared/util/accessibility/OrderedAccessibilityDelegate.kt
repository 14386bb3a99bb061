package com.lannelor.shared.util.accessibility

import android.view.View
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.connection.util.BaseUtils
import utils.S

/**
 * This class allows to explicitly specify order in which controls will be traversed by screen reader.
 *
 * You must pass in constructor list of all controls that should be read by screen reader, in order of their priority
 * from top (highest) to bottom (lowest). Each item of the list is view id.
 *
 * If control has setContentDescription set - that text will be read by screen reader. If control is TextView instance
 * without content description text will be read from TextView control. For other types of controls with no content description
 * empty string will be read.
 *
 * WARNING! This accessibility delegate should be set into the parent of the views listed in constructor,
 * since the views are looked up inside the host view.
 */
open class OrderedAccessibilityDelegate(
    /**
     * List of controls in order of their priority for accessibility delegate
     */
    private val idsOrderForScreenReader: List<Int>
) : PausedMarketDataAccessibilityDelegate() {

    /**
     * Replaces the node text with the listed views' texts joined in list order, so the screen
     * reader reads them as one item in that order.
     */
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        val textToRead = StringBuilder()
        for (viewId in idsOrderForScreenReader) {
            // Views are searched inside host only; an id not found under host gives null and falls
            // to the else branch, adding an empty entry.
            val view = host.findViewById<View>(viewId)
            when (view) {
                is TextView -> {
                    val contentDesc = view.contentDescription
                    // For a TextView a present content description wins over the visible text.
                    if (BaseUtils.isNotNull(contentDesc)) {
                        textToRead.append(contentDesc) //text will be added only in case there's no contentDescription text for TextView
                    } else {
                        textToRead.append(view.text)
                    }
                }
                else -> textToRead.append(S.notNull(view?.contentDescription))
            }
            // Every entry, even an empty one, is followed by a comma, e.g. ids [a, b] read as
            // "A,B," with a trailing comma that gives the reader a pause.
            textToRead.append(",")
        }
        // Set before calling super so the default initialisation works on the composed text.
        info.text = textToRead
        super.onInitializeAccessibilityNodeInfo(host, info)
    }
}
