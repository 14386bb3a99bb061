/*
 * Hosts the Explore web app fragment in an account-selector container and switches to a
 * search-enabled variant only when the init bundle's relative URL is exactly "explore".
 * onCreateGuarded sets m_searchEnabled from the arguments, and the layout, holder id and toolbar
 * choices read that flag. onCreateViewGuarded then wires the search header and reads back the
 * toolbar expansion flag that onSaveInstanceGuarded stored under "toolbar_expanded". The companion
 * helpers read the same bundle to derive the relative URL and a feedback screen name.
 */
package com.lannelor.impact.explore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannelor.activity.base.BaseFragmentActivity
import com.lannelor.handydsa.R
import com.lannelor.impact.app.base.ImpactActivityLogic
import com.lannelor.impact.lens.ImpactContainerForWebAppWithAccountSelector
import com.lannelor.shared.util.QueryContractStarter
import com.lannelor.shared.util.WebHtmlUtil
import com.connection.util.BaseUtils

/**
 * Surfaces the Explore WebApp to user via [ExploreWebAppFragment].
 */
class ExploreContainerFragment : ImpactContainerForWebAppWithAccountSelector<ExploreWebAppFragment>() {
    /**
     * True only on the root Explore page; layout, fragmentHolderId and toolbarBehavior all switch
     * on it, so they change together.
     */
    var m_searchEnabled = false
    /**
     * Starts true and is reported by toolbarExpanded(); it is overwritten from saved state only
     * when search is enabled.
     */
    var m_toolbarExpanded = true

    companion object {
        // Relative URL of the main Explore landing page.
        const val ROOT_RELURL = "explore"

        fun getRelativeUrl(initData: Bundle?): String? {
            val webinitData = WebHtmlUtil.webAppInitDataFromBundle(initData)
            return webinitData?.relUrl()
        }

        /**
         * Picks the name by URL prefix and keeps everything after the first slash, e.g.
         * "explore/tech" gives "Explore Industry - tech" and "impact_goal/a/b" gives "Explore
         * Impact - a/b"; the bare root "explore" and any other URL give null.
         */
        fun screenNameForFeedback(initData: Bundle?): String? {
            val url = getRelativeUrl(initData)
            return when {
                url != null && url.startsWith("explore/") -> "Explore Industry - " + url.substringAfter("/")
                url != null && url.startsWith("impact_goal/") -> "Explore Impact - " + url.substringAfter("/")
                else -> null
            }
        }

        /**
         * Only the exact relative URL "explore" counts as root, so a page like "explore/tech" gets
         * the default layout and no search header.
         */
        fun isWebAppRoot(initData: Bundle?): Boolean {
            val relUrl = getRelativeUrl(initData)
            return BaseUtils.equals(ROOT_RELURL, relUrl)
        }
    }

    override fun createChildWebAppFragment(): ExploreWebAppFragment {
        return ExploreWebAppFragment.Factory.getInstance(arguments)
    }

    override fun layout() = if (m_searchEnabled) R.layout.impact_explore_container_fragment else super.layout()

    override fun fragmentHolderId() = if (m_searchEnabled) R.id.explore_webapp_container else super.fragmentHolderId()

    override fun toolbarBehavior() = if (m_searchEnabled) BaseFragmentActivity.ToolbarBehavior.SHRINK else super.toolbarBehavior()

    override fun toolbarExpanded() = m_toolbarExpanded

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        m_searchEnabled = isWebAppRoot(arguments)
    }
    
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        if (m_searchEnabled) {
            // The lookup is nullable, so a layout without the search header simply leaves it
            // unwired.
            val searchHeader = root.findViewById<View?>(R.id.search_symbols_click)
            searchHeader?.setOnClickListener {
                startActivity(QueryContractStarter.simpleQueryContractIntent(requireActivity()))
            }
            // The key must match the one written in onSaveInstanceGuarded; a bundle without it
            // falls back to expanded.
            if (savedInstanceState != null) {
                m_toolbarExpanded = savedInstanceState.getBoolean("toolbar_expanded", true)
            }
        }
        return root
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // The account chooser is added after the parent has finished its view setup.
        ImpactActivityLogic.addAccountChooserToToolbar(accessor())
    }
    
    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        // With no activity or no collapser nothing is saved, and a later restore falls back to
        // expanded.
        val toolbarCollapser = baseActivity?.twsToolbarCollapser
        if (toolbarCollapser != null) {
            outState.putBoolean("toolbar_expanded", toolbarCollapser.isExpanded)
        }
    }

    override fun screenNameForFeedback() = "Explore Main"
}
