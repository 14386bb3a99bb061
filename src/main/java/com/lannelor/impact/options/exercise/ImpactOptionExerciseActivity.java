/*
 * Shows the option exercise screen in an activity. Its title bar uses the default feedback, FAQ
 * and back layout, the trade launchpad is turned off, and the hosted fragment is built from the
 * launching intent.
 */
package com.lannelor.impact.options.exercise;

import android.content.Intent;

import com.lannelor.activity.exercise.OptionExerciseActivity;
import com.lannelor.handydsa.R;

public final class ImpactOptionExerciseActivity extends OptionExerciseActivity<ImpactOptionExerciseFragment> {

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_feedback_faq_back;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public ImpactOptionExerciseFragment createFragment() {
        ImpactOptionExerciseFragment fragment = new ImpactOptionExerciseFragment();

        Intent intent = getIntent();
        // The intent's extras become the fragment arguments as they are; when there is no intent,
        // the fragment gets null arguments.
        fragment.setArguments(intent != null ? intent.getExtras() : null);

        return fragment;
    }
}
