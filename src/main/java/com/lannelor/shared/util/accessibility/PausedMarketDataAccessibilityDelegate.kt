package com.lannelor.shared.util.accessibility

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This class makes screen reader read announcement about paused market data if content changes while
 * the host holds the accessibility focus. While the focus is held, all such content-change events are
 * suppressed and the announcement is sent only once until the focus changes.
 */
open class PausedMarketDataAccessibilityDelegate : LoggedAccessibilityDelegate() {
    /**
     * Both flags are per delegate instance, so one delegate must not be shared between hosts or
     * their focus states would mix.
     */
    private val isFocused = AtomicBoolean(false)
    private val isContentChangedAnnouncementSent = AtomicBoolean(false)

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        when {
            // Gaining or losing accessibility focus both re-arm the one-time announcement, so it
            // can be heard again once per focus period.
            event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> {
                if (logger().logAll()) logger().log(".onPopulateAccessibilityEvent $event", true)
                isFocused.set(true)
                isContentChangedAnnouncementSent.set(false) //reset content change processed
            }

            event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED -> {
                if (logger().logAll()) logger().log(".onPopulateAccessibilityEvent $event", true)
                isFocused.set(false)
                isContentChangedAnnouncementSent.set(false) //reset content change processed
            }
        }

        // Focus events are only observed here, never consumed; default population still runs.
        super.onPopulateAccessibilityEvent(host, event)
    }

    override fun onRequestSendAccessibilityEvent(
        host: ViewGroup,
        child: View,
        event: AccessibilityEvent
    ): Boolean =
        when {
            // While the host holds focus, content-change events from children are dropped (false
            // blocks them), so live updates don't make the reader re-read changing values.
            event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && isFocused.get() -> {
                if (logger().logAll()) logger().log("Get event about changed content while holding focus. Suppress event processing.", true)
                if (isContentChangedAnnouncementSent.get().not()) {
                    if (logger().logAll()) logger().log("Announcement about paused data hasn't sent yet. Sending it", true)
                    // Set before announcing so that only the first suppressed change in a focus
                    // period triggers the announcement.
                    isContentChangedAnnouncementSent.set(true)
                    host.announceForAccessibility(L.getString(R.string.ACCESSIBILITY_PAUSED_MARKET_DATA_ANNOUNCE))
                }
                false
            }

            else -> {
                super.onRequestSendAccessibilityEvent(host, child, event)
            }
        }

    /**
     * Overrides the constant name because this class passes no name to the base constructor.
     */
    override fun loggerName(): String {
        return "PausedMarketDataAccessibilityDelegate"
    }
}
