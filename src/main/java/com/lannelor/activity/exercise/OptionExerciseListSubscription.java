/*
 * Portfolio subscription for the option exercise list; each child subscription it creates is an
 * OptionExerciseExpandedRowSubscription bound to this instance.
 */
package com.lannelor.activity.exercise;

import com.lannelor.activity.portfolio.BasePortfolioFragmentSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;

public class OptionExerciseListSubscription extends BasePortfolioFragmentSubscription {

    public OptionExerciseListSubscription(OptionExerciseListTableModel tableModel, BaseSubscription.SubscriptionKey key) {
        // OptionExerciseListFragment constructs it with a null table model.
        super(tableModel, key);
    }

    @Override
    public ChildSubscription createChildSubscription() {
        return new OptionExerciseExpandedRowSubscription(this);
    }

    @Override
    public String loggerName() {
        return "OptionExerciseListSubscription";
    }
}
