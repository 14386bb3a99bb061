/*
 * Activity that hosts an OptionExerciseFragment through the web-driven fragment activity base,
 * passing the intent extras to it as arguments. It uses the default back-button title layout and
 * is never a navigation root. With the overrides shown, the launchpad answer is false either way.
 */
package com.lannelor.activity.exercise;

import android.os.Bundle;

import com.lannelor.activity.melneno.WebDrivenFragmentActivity;
import com.lannelor.handydsa.R;

public class OptionExerciseActivity<FragT extends OptionExerciseFragment> extends WebDrivenFragmentActivity<FragT> {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public FragT createFragment() {
        //noinspection unchecked
        OptionExerciseFragment fragment = new OptionExerciseFragment();
        // The fragment's createSubscription reads web-app init data from these extras and throws
        // if it is missing.
        fragment.setArguments(getIntent().getExtras());
        return (FragT) fragment;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        OptionExerciseFragment fragment = (OptionExerciseFragment) fragment();
        // The fallback can only be true when isNavigationRoot is, and here isNavigationRoot
        // returns false.
        return (null != fragment)
                ? fragment.enableImpactTradeLaunchpad()
                : isNavigationRoot() && super.enableImpactTradeLaunchpad();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

}
