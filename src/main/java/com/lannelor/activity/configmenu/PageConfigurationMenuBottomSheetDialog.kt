/*
 * Shows a page's configuration items as rows in a bottom sheet. Each call to initItems (at
 * construction, from showConfigItems and from refreshContent) asks the IPageConfigurable for its
 * items. It then appends entries that depend on build and config flags, and renders the result
 * into page_items_container. Per-title visibility overrides are kept in m_actionViewList and
 * applied at render time. Cancelling the sheet tells the configurable to dismiss the dialog.
 */
package com.lannelor.activity.configmenu

import android.app.Activity
import android.util.Pair
import android.view.ViewGroup
import com.lannelor.activity.base.IFeedbackProvider
import com.lannelor.activity.base.PrivateHotKeyManager
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.configmenu.IPageConfigDialog
import com.lannelor.shared.activity.configmenu.IPageConfigurable
import com.lannelor.shared.activity.configmenu.PageConfigContext
import com.lannelor.shared.activity.configmenu.PageConfigContext.PageConfigType
import com.lannelor.shared.i18n.L
import com.lannelor.shared.log.Uploader
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ui.TwsBottomSheetDialog
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.TwsThemeUtils
import com.connection.util.BaseUtils
import control.AllowedFeatures
import java.util.HashMap
import utils.BaseDeviceInfo
import utils.S

/**
 * The dark style is used only when the activity is dark themed and applyCustomTheme is true;
 * otherwise the regular style applies.
 */
class PageConfigurationMenuBottomSheetDialog constructor(activity: Activity, pageConfigurable: IPageConfigurable, applyCustomTheme: Boolean) : TwsBottomSheetDialog(activity, if (TwsThemeUtils.isDarkTheme(activity) && applyCustomTheme)
    R.style.TwsBottomSheetConfigDialogDark
else
    R.style.TwsBottomSheetConfigDialog), IPageConfigDialog {

    companion object {

        /**
         * Adds a Report Problem action that uploads a USER log. It returns early if any item
         * already has that title, compared ignoring case, so repeated calls on the same list add
         * it only once. A null item in the list throws because of the !! check.
         */
        fun addLogsUploadAction(activity: Activity, configItems: MutableList<PageConfigContext?>) {
            for (confContext in configItems) {
                if (S.equalsIgnoreCase(confContext!!.title(), L.getString(R.string.REPORT_PROBLEM))) {
                    return
                }
            }
            val onClickAction = Runnable { Uploader.uploadLog(activity, true, Uploader.LogType.USER) }
            configItems.add(PageConfigContext(L.getString(R.string.REPORT_PROBLEM),
                    PageConfigType.ACTION, onClickAction, null, "UploadDiagnostics"))
        }
    }

    private var m_pageConfigurable: IPageConfigurable = pageConfigurable
    /**
     * Maps item titles to visibility. Titles without an entry are shown, and a later
     * showConfigItems call overwrites the flag for the same title.
     */
    private var m_actionViewList: MutableMap<String, Boolean> = HashMap()
    private lateinit var m_containerView: ViewGroup
    private var m_activity: Activity? = activity


    /**
     * The container is inflated and set as content before initItems, because configureContent
     * looks up the items container inside it.
     */
    init {
        this.ownerActivity = activity
        this.m_containerView = layoutInflater.inflate(R.layout.page_config_menu_bottom_sheet, null) as ViewGroup
        this.setContentView(m_containerView)

        this.setOnCancelListener {
            m_pageConfigurable.dismissPageConfigurationDialog()
        }
        initItems()
    }

    /**
     * A null list throws. Pairs that lack a title or a flag are logged and skipped, and the rows
     * are then rebuilt with the new overrides.
     */
    override fun showConfigItems(actionViewProperties: List<Pair<String?, Boolean?>?>?) {
        actionViewProperties!!.forEach { pair: Pair<String?, Boolean?>? ->
            val title = pair!!.first
            val isVisible = pair.second
            if (title != null && isVisible != null) {
                m_actionViewList[title] = isVisible
            } else {
                S.err("PageConfigurationDialog: property 'title' is mandatory .")
            }
        }
        initItems()
    }

    override fun refreshContent() {
        initItems()
    }

    private fun initItems() {
        var configItems = m_pageConfigurable.configItemsList()
        if (Config.INSTANCE.extendedLog()) {
            addLogsUploadAction(m_activity!!, configItems)
        }
        // The debug hotkey action is added only when the build is an impact build, the device is a
        // daily or dev build, and extended logging is on. If showHotkeyDialog throws once, the
        // static flag is set and every later click does nothing.
        if (AllowedFeatures.impactBuild() && BaseDeviceInfo.instance().isDailyOrDevBuild && Config.INSTANCE.extendedLog()) {
            val onClickAction = Runnable {
                if (!BaseUIUtil.s_isPrivateHotKeyManagerInaccessible) {
                    try {
                        PrivateHotKeyManager.showHotkeyDialog(m_activity!!)
                    } catch (e: Exception) {
                        BaseUIUtil.s_isPrivateHotKeyManagerInaccessible = true
                        S.err("PrivateHotKeyManager access error: $e", e)
                    }
                }
            }
            configItems.add(PageConfigContext(L.getString(R.string.INVOKE_DEBUG_KEY),
                    PageConfigType.ACTION, onClickAction, null, "InvokeDebugHotKey"))
        }
        // Feedback is offered only on non-impact builds whose activity implements
        // IFeedbackProvider and allows feedback.
        if (!AllowedFeatures.impactBuild() && m_activity is IFeedbackProvider && (m_activity as IFeedbackProvider).allowFeedback()) {
            addFeedbackWidget(configItems)
        }
        configureContent(m_containerView, configItems)
    }


    private fun addFeedbackWidget(configItems: MutableList<PageConfigContext?>) {
        // Adds at most one FEEDBACK entry, even across repeated rebuilds.
        if (!configItems.any { config -> config!!.configType() == PageConfigType.FEEDBACK }) {
            configItems.add(PageConfigContext(null, PageConfigType.FEEDBACK,
                    null, null, true, "Feedback", null))
        }
    }


    private fun configureContent(navigationMenuView: ViewGroup, actions: List<PageConfigContext?>?) {
        val actionsContainer = navigationMenuView.findViewById<ViewGroup>(R.id.page_items_container)
        // All old rows are removed first, so each rebuild replaces the list. A null action list
        // leaves the container empty.
        actionsContainer.removeAllViews()

        if(S.isNull(actions)) return
        val lineMargins: Int = L.getDimensionPixels(R.dimen.page_config_dialog_background_stroke_width)
        val showFeedbackSection: Boolean = m_activity is IFeedbackProvider && (m_activity as IFeedbackProvider).allowFeedback()
        actions?.let {
            it.forEach { action ->
                val title = action!!.title()
                // Example: with m_actionViewList = {"Alerts": false}, an item titled Alerts is
                // hidden. An item with a null title, or one with no map entry, is shown.
                val isVisible = (if (BaseUtils.isNotNull(title)) m_actionViewList[title] else null) ?: true
                // FEEDBACK items are dropped whenever the activity does not allow feedback, even
                // if the configurable supplied them.
                if (isVisible && !(!showFeedbackSection && action.configType() == PageConfigType.FEEDBACK)) {
                    val configDataHolder = PageConfigMenuDataHolder(action,
                        layoutInflater, actionsContainer, m_pageConfigurable, m_activity!!, true)
                    if (PageConfigType.SEPARATOR == action.configType()) {
                        // Separators are 1dp high and full width, with side margins equal to the
                        // stroke width. Top and bottom margins are nav_s only when the item asks
                        // for them.
                        val margins = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BaseUIUtil.convertDpToPx(1))
                        margins.setMargins(
                                lineMargins, if (action.addSeparatorMarginTop()) L.getDimensionPixels(R.dimen.nav_s) else 0,
                                lineMargins, if (action.addSeparatorMarginBottom()) L.getDimensionPixels(R.dimen.nav_s) else 0
                        )
                        actionsContainer.addView(configDataHolder.actionView(), margins)
                    } else {
                        actionsContainer.addView(configDataHolder.actionView())
                    }
                }
            }
        }
    }
}
