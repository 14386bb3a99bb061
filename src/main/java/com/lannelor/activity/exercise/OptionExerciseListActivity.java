/*
 * Single-fragment activity that hosts OptionExerciseListFragment. Its behaviour depends on
 * openInRoot(). As a root it uses the title layout without a back button and lets the base class
 * handle nav-menu clicks. Otherwise it uses the back-arrow title and treats the nav icon as back.
 * The toolbar title depends on the option-roll feature. The root description always uses the
 * exercise-and-roll text, and config items come from the fragment.
 */
package com.lannelor.activity.exercise;

import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.activity.base.IRootActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.util.RootActivityDescription;

import control.Control;

import java.util.List;

public class OptionExerciseListActivity
        extends BaseSingleFragmentActivity<OptionExerciseListFragment>
        implements IRootActivity, IConditionalNavigationRootActivity {

    @Override
    public int customTitleLayoutId() {
        return (openInRoot())
                ? R.layout.option_exercise_list_window_title
                : R.layout.option_exercise_list_window_title_back;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            // The toolbar may be absent, in which case no title is set.
            toolbar.setTitleText(L.getString(
                    Control.instance().allowedFeatures().allowOptionRoll() ?
                            R.string.OPTION_EXERCISE_ROLL : R.string.OPTION_EXERCISE));
        }
    }

    @Override
    public OptionExerciseListFragment createFragment() {
        return new OptionExerciseListFragment();
    }

    @Override
    public RootActivityDescription description() {
        // Unlike the toolbar title, this text does not check the option-roll feature.
        return new RootActivityDescription(L.getString(R.string.OPTION_EXERCISE_ROLL));
    }

    @Override
    public boolean isNavigationRoot() { return openInRoot(); }

    @Override
    public void onNavMenuClick(View view) {
        // When the screen is not a root, the nav icon acts as a back press.
        if (isNavigationRoot()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Needs the fragment to exist already, because fragment() is used without a null check.
        return fragment().configItemsList();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
