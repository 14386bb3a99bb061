/*
 * Immutable changelog entry whose titles, status flags, string-resource description and link info
 * all default to null or false.
 */
package com.lannelor.activity.config

import androidx.annotation.StringRes

data class SettingsChangelogItem(
    val titlePlainText: ChangeLogTitle? = null,
    val title: ChangeLogTitle? = null,
    val isNew: Boolean = false,
    val isUpdated: Boolean = false,
    val isMoved: Boolean = false,
    val isRemoved: Boolean = false,
    @StringRes val description: Int? = null,
    val descriptionLinkInfo: DescriptionLinkInfo? = null
) : BaseChangelogItem()
