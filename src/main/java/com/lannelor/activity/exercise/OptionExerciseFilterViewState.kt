/*
 * Selected filter plus two nullable one-shot events, cleared in place once handled.
 */
package com.lannelor.activity.exercise

internal data class OptionExerciseFilterViewState(
    val selectedOptionFilter: OptionFilter,
    var applyOptionFilterEvent: ApplyOptionFilterEvent?,
    var closeFilterBottomSheetEvent: CloseFilterBottomSheetEvent?
)
