/*
 * Concrete settings fragment that supplies a FyiSettingsLogic built from this fragment and its
 * saved state.
 */
package com.lannelor.activity.fyi;

import android.os.Bundle;

import com.lannelor.shared.fyi.FyiSettingsLogic;

public final class FyiSettingsFragment extends BaseFyiSettingsFragment
{
	@Override
	public FyiSettingsLogic createLogic(Bundle savedInstanceState) {
		return new FyiSettingsLogic (this, savedInstanceState);
	}
}
