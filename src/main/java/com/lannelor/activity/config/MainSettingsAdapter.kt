/*
 * Feeds a settings list that shows either the top-level settings screens or search hits. The full
 * list is built once from the settings builder when the adapter is constructed. setSearchResults
 * fills a separate list and turns on search mode; removeSearchResults turns it off, and both call
 * notifyDataSetChanged. View type 0 is a normal row and view type 1 is a footer showing the
 * company name and app version.
 */
package com.lannelor.activity.config

import android.content.res.ColorStateList
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.SettingSearchHelper
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import control.Control
import lang.CL

class MainSettingsAdapter(provider: BaseMainSettingsAdapter.MainSettingsProvider): BaseMainSettingsAdapter(provider) {

    /**
     * Only view types 0 and 1 are supported; any other value throws IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMainSettingViewHolder {
        return when (viewType) {
            0 -> ViewHolder(parent, this)
            1 -> FooterViewHolder(parent)
            else -> throw IllegalArgumentException("$viewType does not exist.")
        }
    }

    override fun settings(): List<SettingItem> = if (m_searchResultsMode) m_settingsSearchResult else m_settings

    /**
     * Filled only at construction, so later changes from the settings builder are not picked up.
     */
    private val m_settings = ArrayList<SettingItem>().apply {
        for (setting in Control.instance().settingsBuilder().topLevelSettings()) {
            add(SettingItem(setting.m_screenToOpen))
        }
    }

    private val m_settingsSearchResult = ArrayList<SettingItem>()
    private var m_searchResultsMode: Boolean = false

    /**
     * In search mode the count is just the number of hits; otherwise it comes from the base class.
     */
    override fun getItemCount() = if (m_searchResultsMode) m_settingsSearchResult.size else super.getItemCount()

    fun setSearchResults(result: List<SettingSearchHelper.ISearchableSetting>) {
        m_searchResultsMode = true
        m_settingsSearchResult.clear()
        for (setting in result) {
            // Hits with no screen to open are skipped, so three results with one missing screen
            // give two rows.
            val screen = setting.screenToOpen() ?: continue
            val newSetting = SettingItem(setting.title(), setting.description(), screen.iconForScreen(), screen.id)
            m_settingsSearchResult.add(newSetting)
        }
      notifyDataSetChanged()
    }

    fun removeSearchResults() {
      m_searchResultsMode = false
      m_settingsSearchResult.clear()
      notifyDataSetChanged()
    }

    class ViewHolder(parent: ViewGroup, mainSettingsAdapter: MainSettingsAdapter) : BaseMainSettingNormalViewHolder(parent, R.layout.main_settings_item, mainSettingsAdapter) {
        override fun tintColor(): ColorStateList = BaseUIUtil.getColorStateListFromTheme(m_image.context, R.attr.fg_secondary)
    }

    class FooterViewHolder(parent: ViewGroup): BaseMainSettingFooterViewHolder(parent, R.layout.main_settings_footer) {
        init {
            // White-labeled builds resolve the company name through CL's placeholder; other builds
            // use a localized string resource.
            itemView.findViewById<TextView>(R.id.company).text = if (Control.whiteLabeled()) {
                CL.getWhiteLabeled("\${companyNameLocal}")
            } else {
               L.getString(R.string.MOBILE_TOUR_COMPANY_TITLE)
            }
            itemView.findViewById<TextView>(R.id.app_version).text = L.getString(R.string.YOU_ARE_USING_VERSION_, version())
        }
    }
}
