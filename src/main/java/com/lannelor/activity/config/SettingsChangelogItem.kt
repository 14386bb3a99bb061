package com.lannelor.activity.config

import androidx.annotation.StringRes

/**
 * One changelog entry; the flags can be combined, for example an item both renamed and moved
 * carries both titles.
 */
data class SettingsChangelogItem(
    val oldTitle: ChangeLogTitle? = null,
    val newTitle: ChangeLogTitle? = null,
    val isAdded: Boolean = false,
    val isRenamed: Boolean = false,
    val isMoved: Boolean = false,
    val isRemoved: Boolean = false,
    @StringRes val descriptionResId: Int? = null,
    val descLinkInfo: DescriptionLinkInfo? = null
) : BaseChangelogItem()
