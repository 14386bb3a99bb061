/*
 * Lists the option filters along with the string IDs stored in preferences, and decides which ones
 * are available. STRATEGY is offered, and is the default, only when the feature flags allow option
 * roll. Otherwise LONG_AND_SHORT is the default.
 */
package com.lannelor.activity.exercise

import control.Control

internal enum class OptionFilter(val id: String) {
    STRATEGY("strategy"),
    LONG_AND_SHORT("long_and_short"),
    UPCOMING_EXP_AND_DIV("upcoming_exp_and_div"),
    EXP_IN_DAYS("exp_in_days");

    companion object {

        /**
         * Scans only the allowed filters, so an unknown ID returns the default. For example,
         * "strategy" with roll disallowed returns LONG_AND_SHORT.
         */
        fun getOptionFilterById(optionFilterId: String): OptionFilter {

            var optionFilterToReturn = getDefaultFilter()

            getAllowedFilters().forEach {
                if (it.id == optionFilterId) {
                    optionFilterToReturn = it
                }
            }

            return optionFilterToReturn
        }

        /**
         * When present, STRATEGY comes first, followed by the other three in declaration order.
         */
        fun getAllowedFilters(): MutableList<OptionFilter> {

            val allowedFilters = mutableListOf<OptionFilter>()

            if (Control.instance().allowedFeatures().allowOptionRoll()) {
                allowedFilters.add(STRATEGY)
            }

            allowedFilters.add(LONG_AND_SHORT)
            allowedFilters.add(UPCOMING_EXP_AND_DIV)
            allowedFilters.add(EXP_IN_DAYS)

            return allowedFilters
        }

        fun getDefaultFilter(): OptionFilter {
            if (Control.instance().allowedFeatures().allowOptionRoll()) {
                return STRATEGY
            }
            return LONG_AND_SHORT
        }
    }
}
