/*
 * Change-log title whose text is read from a localized string resource.
 */
package com.lannelor.activity.config

import com.lannelor.shared.i18n.L

data class PlainTextTitle(@JvmField val titleResId: Int) : ChangeLogTitle() {
    override val text: String
        get() = L.getString(titleResId)
}
