/*
 * Base holder for a normal settings row, with an icon, title and description. bind fills these
 * from a SettingItem and sends clicks to the adapter, which opens the screen for that item's
 * settingType.
 */
package com.lannelor.activity.config

import android.content.res.ColorStateList
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.handydsa.R
import utils.inflate

abstract class BaseMainSettingNormalViewHolder(parent: ViewGroup, layoutId: Int, val m_adapter: BaseMainSettingsAdapter) : BaseMainSettingViewHolder(parent.inflate(layoutId)) {

    val m_image: ImageView = itemView.findViewById(R.id.setting_logo)
    val m_title: TextView = itemView.findViewById(R.id.setting_title)
    val m_description: TextView = itemView.findViewById(R.id.setting_description)

    override fun bind(setting: BaseMainSettingsAdapter.SettingItem) {
        m_image.setImageResource(setting.settingImage)
        // Setting the tint to null when useTint is false clears any tint left from an earlier bind
        // of a recycled holder.
        m_image.imageTintList = if (setting.useTint) tintColor() else null
        m_title.setText(setting.title)
        m_description.setText(setting.description)
        // The listener is replaced on each bind, so a recycled row always opens its current
        // setting's screen.
        itemView.setOnClickListener {
            val context = it.context
            m_adapter.openSpecificSettingScreen(context, setting.settingType)
        }
    }

    abstract fun tintColor(): ColorStateList
}
