/*
 * Settings fragment whose only added work is to supply its logic: createLogic pairs an
 * ImpactFyiSettingsLogic with this fragment and the given arguments.
 */
package com.lannelor.impact.fyi;

import android.os.Bundle;

import com.lannelor.activity.fyi.BaseFyiSettingsFragment;
import com.lannelor.shared.fyi.FyiSettingsLogic;

public final class ImpactFyiSettingsFragment extends BaseFyiSettingsFragment {

    @Override
    public FyiSettingsLogic createLogic(Bundle arguments) {
        return new ImpactFyiSettingsLogic(this, arguments);
    }
}
