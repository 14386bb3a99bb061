/*
 * Acts as a thin lifecycle shell: it inflates the chain settings layout and passes it to
 * ChainSettingsLogic, together with the underlying's conidex and an optional default section from
 * the arguments. Resume reloads section values from persistent storage and pause writes them back,
 * so edits survive leaving the screen. saveAndExit is forwarded from the activity's back handling.
 */
package com.lannelor.activity.combo.chainsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;

public class ChainSettingsFragment extends BaseFragment {

    public static final String CONIDEX = "conidex";
    public static final String DEFAULT_SECTION = "default_section";

	private ChainSettingsLogic m_logic;

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.chain_settings, container, false);

		// A null default section leaves the first tab selected, because openDefaultTab then
		// selects nothing.
		String underlying_conidex = getArguments().getString(CONIDEX);
		String default_section = getArguments().getString(DEFAULT_SECTION);

		m_logic = new ChainSettingsLogic(getActivity(), layout, underlying_conidex, default_section, savedInstanceState);
		m_logic.init(savedInstanceState);
		return layout;
	}

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
		// m_logic stays null until the view has been created, so the lifecycle calls check it
		// first.
		if (m_logic != null) {
			m_logic.restoreDataFromStorage();
		}
	}

	@Override
	public void onSaveInstanceGuarded(Bundle outState) {
		m_logic.onSaveInstanceState(outState);
	}

	@Override
	public void onPauseGuarded() {
		super.onPauseGuarded();
		if (m_logic != null) {
			m_logic.saveDataToStorage();
		}
	}

	public void saveAndExit() {
		if (m_logic != null) {
			m_logic.saveAndExit();
		}
	}

	@Override
	public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
		return BaseSubscription.NULL_SUBSCRIPTION;
	}
}
