/*
 * Provides the FYI notification settings screen. The subclass creates a FyiSettingsLogic, and the
 * fragment forwards lifecycle steps, incoming configuration and GCM availability changes to it.
 * The fragment keeps the flag that says whether to show why GCM is unavailable, and stores it
 * under "show reason" so it survives recreation. The logic exists only after onViewCreatedGuarded,
 * and resume, save, destroy and both callbacks use it.
 */
package com.lannelor.activity.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.fyi.FyiSettingsLogic;
import com.lannelor.shared.fyi.FyiSettingsSubscriptionLogic;
import com.lannelor.shared.fyi.IFyiSettingsProvider;
import com.lannelor.shared.fyi.IFyiSettingsSubscription;
import com.lannelor.shared.gcm.GcmAvailability;

import org.json.JSONException;

import utils.S;

public abstract class BaseFyiSettingsFragment extends BaseFragment<FyiSettingsSubscription> implements
	IFyiSettingsProvider
{
	private FyiSettingsLogic m_fyiLogic;
	private boolean m_showGcmUnavailabilityReason = false;

	
	
	
	@Override
	public IFyiSettingsSubscription fyiSubscription() {
		// Returns the fragment's subscription through the settings-subscription interface.
		return getOrCreateSubscription();
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater,
											ViewGroup container,
											Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fyi_settings, container, false);

		// The flag is false on first creation and when the key is missing.
		m_showGcmUnavailabilityReason = savedInstanceState != null
				&& savedInstanceState.getBoolean("show reason", false);
        return v;
	}

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException
    {
        // The base setup runs before the subclass builds the logic from the saved state.
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_fyiLogic = createLogic(savedInstanceState);
    }

    public abstract FyiSettingsLogic createLogic(Bundle savedInstanceState);

    @Override
    public void onDestroyGuarded()
    {
    	// The configuration is saved before the base teardown runs.
    	m_fyiLogic.saveConfig();
        super.onDestroyGuarded();
    }

    @Override
    public FyiSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
	  // Only the key is used, and any extra args are ignored.
	  return new FyiSettingsSubscription(key);
    }

    @Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
		
		// The logic resumes after the base resume has run.
		m_fyiLogic.onResumeGuarded();
	}
    
	@Override
	public void onSaveInstanceGuarded(Bundle outState)
	{
		// This key is the one onCreateViewGuarded reads back after recreation.
		outState.putBoolean("show reason", m_showGcmUnavailabilityReason);
		m_fyiLogic.onSaveInstanceStateGuarded(outState);
		super.onSaveInstanceGuarded(outState);
	}

	@Override
	public void onFyiSettings(FyiSettingsSubscriptionLogic.FYIConfigurationData fyiData)
	{
		S.log("FYI config received in FyiSettingsActivity: " + fyiData, true);
		// The received data is only logged. updateFromFyiConfig takes no argument, so the logic
		// gets the configuration itself.
		m_fyiLogic.updateFromFyiConfig();
	}

	@Override
	public void gcmAvailabilityUpdated(GcmAvailability gcmAvailability) {
		m_fyiLogic.updateGcmAvailabilityInfo(gcmAvailability);
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) { }

	@Override
	public void showGcmUnavailabilityReason(boolean show) {
		// This setter and the getter below share the flag that is saved across recreation.
		m_showGcmUnavailabilityReason = show;
	}

	@Override
	public boolean showGcmUnavailabilityReason() {
		return m_showGcmUnavailabilityReason;
	}

    public boolean privacyMode() {
        return getBaseActivity().privacyMode();
    }

	public Activity activity() {
		return getActivity();
	}
}
