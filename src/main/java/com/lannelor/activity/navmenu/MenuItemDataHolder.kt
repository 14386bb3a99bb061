/*
 * Holds one nav-menu entry: captions, icons, an intent or fragment class, an SSO action, links
 * data, a click fallback and a badge counter. It tells whether the entry matches the current
 * activity, with a full check for the side menu and a looser one for the bottom bar. Equality and
 * hash depend only on the caption. The nested accessors supply badge text and background, with
 * null text meaning no badge.
 */
package com.lannelor.activity.navmenu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.connection.util.BaseUtils
import cqe.CQEManager
import links.LinksDescriptor
import ssoserver.SsoAction

open class MenuItemDataHolder @JvmOverloads constructor(
    optionalCaption: String? = null,
    optionalShortCaption: String? = null,
    optionalIconId: Int? = null,
    optionalIntentToStart: Intent? = null,
    optionalCounterAccessor: ICounterAccessor? = null,
    optionalPageFragmentClass: Class<*>? = null,
    optionalSsoAction: SsoAction? = null,
    optionalLinkCaption: String? = "NULL",
    optionalItemId: Int? = null,
    optionalPageFragmentConfig: String? = null,
    optionalSelectedIconId: Int? = null,
    optionalAnalyticsCaption: String? = null,
    optionalLinksDescriptor: LinksDescriptor? = null,
    onItemClickedWithoutStartIntentAction: Runnable? = null
) {
    val m_caption = optionalCaption
    private val m_shortCaption = optionalShortCaption
    val m_srcResId = optionalIconId
    val m_intent = optionalIntentToStart
    val m_counterAccessor = optionalCounterAccessor
    val m_fragmentClass = optionalPageFragmentClass
    val m_ssoAction = optionalSsoAction
    val m_aQaId = optionalLinkCaption
    val id = optionalItemId
    val extraData = optionalPageFragmentConfig
    val m_srcSelectedResId = optionalSelectedIconId
    val linksRequestMessage = optionalAnalyticsCaption
    val linksDescriptor = optionalLinksDescriptor
    val altOnClick = onItemClickedWithoutStartIntentAction

    /**
     * The drawable is delivered once and synchronously, and it is null when no icon id was given.
     * Subclasses may override this to deliver it differently.
     */
    open fun observeIcon(context: Context, outIcon: Observer<Drawable?>?) {
        outIcon?.onChanged(srcResId()?.let { ContextCompat.getDrawable(context, it) })
    }

    /**
     * For single-fragment activities, the hosted fragment's class name must equal
     * m_fragmentClass's name. When extraData is set, it must also equal the fragment's persistent
     * extra data, so two items sharing a fragment class but differing in extraData are never both
     * active. Other activities are matched by local class name against the intent's component. A
     * missing fragment, or a missing fragment class or intent, yields false.
     */
    fun isActivated(activity: Activity): Boolean {
        if (activity is BaseSingleFragmentActivity<*>) {
            val fg = activity.fragment()
            if (fg != null) {
                return if (fg.javaClass.name == m_fragmentClass?.name) {
                    if (extraData != null) {
                        extraData == fg.extraDataForPersistent()
                    } else true
                } else false
            }
            return false
        } else {
            return activity.localClassName == m_intent?.component?.className
        }
    }

    /**
     * Like isActivated but ignores extraData, so every item sharing the hosted fragment class
     * reports active.
     */
    fun isBottomActivated(activity: Activity): Boolean {
        if (activity is BaseSingleFragmentActivity<*>) {
            val fg = activity.fragment()
            if (fg != null) {
                return fg.javaClass.name == m_fragmentClass?.name
            }
            return false
        } else {
            return activity.localClassName == m_intent?.component?.className
        }
    }

    /**
     * Uses only the caption, consistent with equals. A null caption gives 31, and "A" gives 65 +
     * 31 = 96.
     */
    override fun hashCode(): Int {
        return (m_caption?.hashCode() ?: 0).plus(31)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is MenuItemDataHolder) return false
        return BaseUtils.equals(m_caption, other.m_caption)
    }

    /**
     * Falls back to the full caption when no short caption was given.
     */
    fun shortCaption() = m_shortCaption ?: m_caption

    interface ICounterAccessor {
        fun count():String?
        fun background() : Drawable? = null
    }

    /**
     * Shows the NEW_ALL_CAPS text whenever showNewBadge is true. The badge drawable is loaded
     * once, when the accessor is constructed.
     */
    abstract class BaseNewFeatureCounterAccessor(val m_introDescriptorId: String?) : MenuItemDataHolder.ICounterAccessor {
        private val m_backgroundRed: Drawable? = L.getDrawable(R.drawable.nav_yellow_dot)

        abstract fun showNewBadge(): Boolean

        override fun count(): String? {
            return if (showNewBadge()) L.getString(R.string.NEW_ALL_CAPS) else null
        }

        /**
         * Does nothing when no descriptor id was given.
         */
        fun markIntroAsDone() {
            if (m_introDescriptorId != null)
                Client.instance().newIntroManager().markIntroAsDone(m_introDescriptorId)
        }

        override fun background(): Drawable? = m_backgroundRed
    }

    class TradeWorldwideNewBadgeAccessor : BaseNewFeatureCounterAccessor("TRADE_WORLDWIDE") {
        override fun showNewBadge(): Boolean {
            return Client.instance().newIntroManager().canBeShown(m_introDescriptorId)
        }
    }

    class FeatureIntroBasesBadgeAccessor(descriptorId: String) : BaseNewFeatureCounterAccessor(descriptorId) {
        override fun showNewBadge(): Boolean {
            return Client.instance().newIntroManager().canBeShown(m_introDescriptorId)
        }
    }

    class IBotCounterAccessor : ICounterAccessor {
        override fun count(): String? {
            val nucounter = SharedFactory.getClient().loginSubscription().asyncNotificationManager().inNutshellFyiCounterHandler()
            val count = nucounter.count()
            // A zero or negative count gives null, so no badge is shown.
            return if (count > 0) count.toString() else null
        }

        /**
         * Unlike the base accessor, the drawable is fetched again on every call.
         */
        override fun background(): Drawable? = L.getDrawable(R.drawable.nav_counter_red_bg)
    }

    /**
     * Passes a null descriptor id, so markIntroAsDone does nothing. count shows the pending-task
     * quantity instead of the NEW text; for example, a quantity of 3 gives "3" and 0 gives null.
     * The descriptor is read twice, once in showNewBadge and once for the number.
     */
    class PendingTasksNewBadgeAccessor : BaseNewFeatureCounterAccessor(null) {

        override fun showNewBadge(): Boolean {
            val descriptor = CQEManager.getInstance().portalPendgingTaskDescriptor()
            return descriptor.qty() > 0
        }

        override fun count(): String? {
            return if (showNewBadge()) CQEManager.getInstance().portalPendgingTaskDescriptor().qty().toString() else null
        }
    }

    fun caption() = m_caption

    fun intent() = m_intent

    fun fragmentClass() = m_fragmentClass

    fun aQaId() = m_aQaId

    fun ssoAction() = m_ssoAction

    fun srcResId() = m_srcResId

    fun extraData() = extraData

    fun counterAccessor() = m_counterAccessor

    fun srcSelectedResId() = m_srcSelectedResId
}
