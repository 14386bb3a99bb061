/*
 * Shows the markets web app inside a parent that offers an account selector. It switches the
 * title, toolbar icon, back and nav-menu behaviour while the web app's configure menu is open. The
 * subscription's configureMenuModel is the shared state: the title, back and nav-menu handlers,
 * onConfigureMenu and configItemsList all branch on its isOpen flag. A markets tooltip can be
 * shown on resume, anchored to the overflow icon. It is repositioned on layout changes, dismissed
 * before three-dot menu actions, and cancelled on pause.
 */
package com.lannelor.activity.melneno.restapiwebapp.markets

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.melneno.WebappConfigureMenuState
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.configmenu.PageConfigContext
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsToolbar
import com.lannelor.shared.ui.tooltip.Tooltip
import com.lannelor.shared.ui.tooltip.TooltipFactory
import com.lannelor.shared.ui.tooltip.TooltipType
import com.lannelor.shared.web.RestWebAppDataHolder
import com.lannelor.util.UIUtil
import com.connection.util.BaseUtils
import melneno.WebAppType

class MarketsWebAppFragment : RestWebAppFragment<MarketsWebAppSubscription>() {
    override fun webappType(): WebAppType = WebAppType.IServer_AccountSupport_SSO_JSI

    override fun getTitle(): String {
        val nativeHeaderTitle = subscription().nativeHeaderTitle
        // The native header title is used only while the configure menu is open and that title is
        // set; in every other case the MARKETS string is used.
        return if (subscription().configureMenuModel().isOpen && BaseUtils.isNotNull(nativeHeaderTitle)) {
            nativeHeaderTitle!!
        } else {
            L.getString(R.string.MARKETS)
        }
    }

    override fun loggerName(): String = "MarketsWebappFragment"

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        webAppDataHolder: RestWebAppDataHolder?,
    ): MarketsWebAppSubscription = MarketsWebAppSubscription(key, webAppDataHolder)

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        retainInstance = true
    }

    /**
     * While the configure menu is open, back closes the menu and reports the event as handled
     * instead of leaving the page.
     */
    override fun onBackPressed(): Boolean = if (subscription().configureMenuModel().isOpen) {
        subscription().configureMenuModel().tryClose()

        true
    } else {
        super.onBackPressed()
    }

    /**
     * With the menu open, this closes it and returns null. At the navigation root it returns
     * false. Otherwise the parent class handles the click.
     */
    override fun onNavMenuClick(view: View?): Boolean? = if (subscription().configureMenuModel().isOpen) {
        subscription().configureMenuModel().tryClose()

        null
    } else {
        if (isNavigationRoot()) false else super.onNavMenuClick(view)
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        // Runs on every resume; the tooltip type itself decides through shouldBeShown whether
        // anything appears.
        tryShowMarketsPageTooltip()
    }

    override fun supportsAccountChange(): Boolean = true

    override fun onConfigureMenu(webappConfigureMenuState: WebappConfigureMenuState) {
        // open is read once and drives both the account selector, which is hidden while the menu
        // is open, and the navigation icon below.
        val open = subscription().configureMenuModel().isOpen

        (parentFragment as ContainerForWebAppWithAccountSelector<*>?)?.getOrCreateSubscription()
            ?.setAccountSelectorVisibility(!open)

        // The title comes from getTitle, which also checks isOpen. The icon is CLOSE when the menu
        // is open, the menu opener at the root, and BACK in other cases. Nothing changes when
        // there is no toolbar accessor.
        twsToolbarAccessor()?.apply {
            setTitle(this@MarketsWebAppFragment.title, this@MarketsWebAppFragment.titleView)
            setNavigationType(
                if (open) TwsToolbar.NavDefaultDrawable.CLOSE else if (isNavigationRoot()) TwsToolbar.defaultMenuOpener() else TwsToolbar.NavDefaultDrawable.BACK
            )
            refreshToolbar()
        }

        baseActivity?.setupPrivacyMode(isPrivacyModeToggleEnabled)
    }

    override fun onLayoutChanged(
        contentView: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        super.onLayoutChanged(contentView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)

        val markets = m_marketsTooltip

        // Only a tooltip that is currently showing is moved. contentView must be a FrameLayout for
        // the cast to succeed.
        if (markets != null && markets.state() == Tooltip.State.SHOWING) {
            tooltipAnchor()?.let {
                markets.update(contentView as FrameLayout, it)
            }
        }
    }

    override fun webAppHasConfigPage(): Boolean = true

    /**
     * The customize entry is offered only while the configure menu is closed; the privacy-mode
     * setup runs in both cases.
     */
    override fun configItemsList(): List<PageConfigContext> = ArrayList<PageConfigContext>().apply {
        if (!subscription().configureMenuModel().isOpen) {
            add(
                PageConfigContext(
                    R.string.CUSTOMIZE_MARKETS,
                    PageConfigContext.PageConfigType.ACTION,
                    {
                        // The menu opens only once the web view exists and the page has loaded,
                        // but the dialog is dismissed either way.
                        if (webView() != null && pageLoaded()) {
                            subscription().configureMenuModel().tryOpen(WebappConfigureMenuState.MARKETS_GENERAL)
                        }

                        dismissPageConfigurationDialog()
                    },
                    null,
                    "MarketsSettings",
                    R.drawable.ic_settings,
                )
            )
        }

        UIUtil.setupPrivacyModeMenuItem(activity as BaseActivity<*>?, this)
    }

    private fun tryShowMarketsPageTooltip() {
        val type = TooltipType.MARKETS_PAGE

        // When the type says not to show, m_marketsTooltip keeps its previous value.
        if (type.shouldBeShown()) {
            // The tooltip needs both a safe activity and the anchor view. If the factory returns
            // null, the field becomes null.
            getActivityIfSafe()?.let { activity ->
                tooltipAnchor()?.let { anchor ->
                    m_marketsTooltip = TooltipFactory.instance().getTooltipByType(activity, type, Gravity.TOP or Gravity.END)?.apply {
                        (activity as BaseActivity<*>).showTooltip(this, anchor)
                    }
                }
            }
        }

    }

    override fun beforeThreeDotMenuAction() {
        super.beforeThreeDotMenuAction()

        // The tooltip is dismissed only while the fragment is resumed.
        m_marketsTooltip?.takeIf { isResumed }?.dismiss()
    }

    override fun onPauseGuarded() {
        super.onPauseGuarded()

        // The tooltip is cancelled on pause, but the reference is kept for the next resume or
        // layout pass.
        m_marketsTooltip?.cancel()
    }

    /**
     * Holds the last tooltip created by tryShowMarketsPageTooltip; the layout, menu and pause
     * handlers all read it.
     */
    private var m_marketsTooltip: Tooltip? = null

    override fun scrollToTopInternal() {
        // Scrolling is delegated to the web app as a named action, not done natively.
        subscription().sendSimpleActionToWebapp("scroll_to_top")
    }

    /**
     * Returns null when the activity is unavailable or has no vertical ellipsis icon, so tooltips
     * are then neither shown nor moved.
     */
    private fun tooltipAnchor(): View? = activityIfSafe?.findViewById(R.id.vertical_ellipsis_icon_id)
}
