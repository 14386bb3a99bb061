/*
 * Lists the subclass's settings as rows and always adds one extra trailing row after them.
 * settings() is called again on every count, view-type and bind request, so it should return a
 * stable list. Binding casts each holder to BaseMainSettingViewHolder and fills only the settings
 * rows. Opening a setting screen is passed on to the provider.
 */
package com.lannelor.activity.config

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.shared.activity.config.SettingScreen

abstract class BaseMainSettingsAdapter(@JvmField val provider: MainSettingsProvider) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    abstract fun settings(): List<SettingItem>

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder this adapter creates must be a BaseMainSettingViewHolder, or this cast
        // throws ClassCastException.
        onBindViewHolder(holder as BaseMainSettingViewHolder, position)
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with 3 settings, positions 0–2 give type 0 and position 3 gives type 1.
        return if (position < settings().size) 0 else 1 // one extra item after the settings
    }

    fun onBindViewHolder(holder: BaseMainSettingViewHolder, position: Int) {
        if (getItemViewType(position) == 0)
            // The trailing type-1 row is left unbound here.
            holder.bind(settings()[position])
    }

    override fun getItemCount(): Int {
        return settings().size + 1
    }

    fun openSpecificSettingScreen(context: Context, settingType: String) {
        // supressRemovalFromBackStack stays at its default of false.
        provider.openSpecificSettingScreen(context, settingType)
    }

    interface MainSettingsProvider {
        fun openSpecificSettingScreen(context: Context, settingType: String, supressRemovalFromBackStack: Boolean = false)
    }

    class SettingItem(val title: String, val description: String, val settingImage: Int, val settingType: String, val useTint: Boolean = true) {
        /**
         * Takes the caption, summary, icon and id from the given screen.
         */
        constructor(settingScreen: SettingScreen, useTint: Boolean = true) :
                this(settingScreen.captionForScreen(), settingScreen.summaryForScreen(), settingScreen.iconForScreen(), settingScreen.id, useTint)
    }

}
