/*
 * Base RecyclerView holder for settings rows. Its bind does nothing unless a subclass overrides
 * it.
 */
package com.lannelor.activity.config

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseMainSettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    open fun bind(setting: BaseMainSettingsAdapter.SettingItem) {}
}
