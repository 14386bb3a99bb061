/*
 * Extends MenuItemDataHolder with a details string; both details and shortCaption default to the
 * caption when omitted.
 */
package com.lannelor.impact.navigation

import android.content.Intent
import com.lannelor.activity.navmenu.MenuItemDataHolder

open class MenuItemBasicHolder(
    caption: String,
    icon: Int?,
    val details: String? = caption,
    intent: Intent,
    shortCaption: String = caption,
) : MenuItemDataHolder(caption, shortCaption, icon, intent)
