/*
 * Specializes the shared option exercise screen. Its subscription is dropped on disconnect, and
 * after base creation any toolbar views found under the key "FAQ" are wired to the
 * "options_exercise" FAQ topic.
 */
package com.lannelor.impact.options.exercise

import android.os.Bundle
import android.view.View

import com.lannelor.activity.exercise.OptionExerciseFragment
import com.lannelor.activity.exercise.OptionExerciseSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.util.FAQUtils
import com.lannelor.shared.web.RestWebAppDataHolder

class ImpactOptionExerciseFragment : OptionExerciseFragment() {

    override fun loggerName() = "ImpactOptionExerciseFragment"


    /**
     * The anonymous subclass changes only the survival level; everything else comes from
     * OptionExerciseSubscription built with the given key and init data.
     */
    override fun createSubsctionInstance(key: BaseSubscription.SubscriptionKey, initData: RestWebAppDataHolder): OptionExerciseSubscription {
        return object : OptionExerciseSubscription(key, initData) {
            override fun survivalLevel() = BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT
        }
    }


    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // If the toolbar accessor returns null, no FAQ wiring happens.
        twsToolbarAccessor()?.findViewInToolbar("FAQ")
            ?.forEach {
                // Each match is cast to View, so a non-View element would throw
                // ClassCastException.
                FAQUtils.setupViewForFAQ_WL(it as View, "options_exercise")
            }
    }
}
