package com.lannelor.shared.caltelor

import android.graphics.Point

/**
 * Point(-1,-1) stands for no click recorded yet; expandLength is not clamped, so an unmatched
 * decrement can drive it below zero.
 */
class CalteLorUIState(
    var lastClickedPoint: Point = Point(-1,-1),
    var expandLength: Int = 0
) {

    fun incExpandLength() {
        expandLength++
    }

    fun decExpandLength() {
        expandLength--
    }
}
