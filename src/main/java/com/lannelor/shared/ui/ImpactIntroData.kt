package com.lannelor.shared.ui

/**
 * Describes one step of a quick tour: the target view, description and button labels,
 * placement of the tooltip and the actions run by [positiveClickLister] and [negativeClickListener].
 */
open class ImpactIntroData(
    val targetIdRes: Int,
    val introDescription: String?,
    val negativeLabel: String?,
    val positiveLabel: String?,
    val gravity: Int,
    val highlightTarget: Boolean,
    val positiveClickLister: (() -> Unit)?,
    val negativeClickListener: (() -> Unit)?,
    val debugName: String,
    val lastIntro: Boolean = false
) {
}
