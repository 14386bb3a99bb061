/*
 * Wraps every overridable AccessibilityDelegateCompat callback so that it first writes a log line
 * with the host view id and the call's arguments, then hands the call to the superclass unchanged,
 * so default accessibility behaviour stays the same. Log lines are written only when
 * logger.logAll() returns true. Subclasses can rename the logger through loggerName() and reach
 * the shared instance through logger().
 */
package com.lannelor.shared.util.accessibility

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat
import com.connection.util.ILog
import utils.NamedLogger

/**
 * Accessibility delegate that logs every delegated accessibility call.
 */
open class LoggedAccessibilityDelegate(
    private val loggerName: String? = null
) : AccessibilityDelegateCompat() {

    /**
     * The name is built during construction, e.g. "LoggedAccessibilityDelegate@<hashCode>" when no
     * name is passed, so each instance's lines can be told apart. Because loggerName() is open and
     * called here, a subclass override runs before that subclass's own fields are set and must not
     * depend on them.
     */
    private val logger: ILog = NamedLogger("${loggerName()}@${hashCode()}")

    companion object {
        private const val DEFAULT_LOGGER_NAME = "LoggedAccessibilityDelegate"
    }

    override fun sendAccessibilityEvent(host: View, eventType: Int) {
        // Each override follows this pattern: the string is formatted only after the logAll()
        // check, then the super call keeps the default handling.
        if (logger.logAll()) logger.log(".sendAccessibilityEvent, viewId=${host.id} eventType=$eventType", true)
        super.sendAccessibilityEvent(host, eventType)
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (logger.logAll()) logger.log(".performAccessibilityAction, viewId=${host.id}  action=$action, args=$args", true)
        return super.performAccessibilityAction(host, action, args)
    }

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
        if (logger.logAll()) logger.log(".sendAccessibilityEventUnchecked. viewId=${host.id}, event=$event", true)
        super.sendAccessibilityEventUnchecked(host, event)
    }

    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean {
        if (logger.logAll()) logger.log(".dispatchPopulateAccessibilityEvent. viewId=${host.id}, event=$event", true)
        return super.dispatchPopulateAccessibilityEvent(host, event)
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        if (logger.logAll()) logger.log(".onPopulateAccessibilityEvent. viewId=${host.id}, event=$event", true)
        super.onPopulateAccessibilityEvent(host, event)
    }

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        if (logger.logAll()) logger.log(".onInitializeAccessibilityEvent. viewId=${host.id}, event=$event", true)
        super.onInitializeAccessibilityEvent(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        if (logger.logAll()) logger.log(".onInitializeAccessibilityNodeInfo. viewId=${host.id}, info=$info", true)
        super.onInitializeAccessibilityNodeInfo(host, info)
    }

    override fun onRequestSendAccessibilityEvent(
        host: ViewGroup,
        child: View,
        event: AccessibilityEvent
    ): Boolean {
        // The child id is logged as well, because the ViewGroup host receives events raised by its
        // descendants.
        if (logger.logAll()) logger.log(".onRequestSendAccessibilityEvent. viewId=${host.id}, childId=${child.id}, event=$event", true)
        // The super result decides whether the child's event continues up the hierarchy.
        return super.onRequestSendAccessibilityEvent(host, child, event)
    }

    override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProviderCompat? {
        if (logger.logAll()) logger.log(".getAccessibilityNodeProvider. viewId=${host.id}", true)
        // The provider from the superclass is returned as is.
        return super.getAccessibilityNodeProvider(host)
    }

    /**
     * Open so subclasses log through this same named instance instead of creating their own.
     */
    open fun logger(): ILog = logger

    /**
     * A null constructor argument falls back to the class's default name.
     */
    open fun loggerName() = loggerName ?: DEFAULT_LOGGER_NAME
}
