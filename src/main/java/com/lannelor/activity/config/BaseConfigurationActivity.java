/*
 * Base for configuration screens: onCreate first initializes the session, then applies a dark or
 * light theme, then asks ActivityGuard whether the screen may open. If it may, a BaseLogic is
 * built (Impact or Standard, by feature flag) around a host that reports no descriptor, no
 * BaseActivity, no disclaimer and no key input, and the subclass hooks setupConfigContentView then
 * onCreateGuarded run in that order. Lifecycle, dialog, key and content-view calls are then
 * forwarded to that logic and to an ActivityStateManager. On the denied path m_logic stays null,
 * which is why most callbacks test it first.
 */
package com.lannelor.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.lannelor.activity.base.ActivityCallbacks;
import com.lannelor.activity.base.ActivityHost;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseLogic;
import com.lannelor.activity.base.StandardBaseLogic;
import com.lannelor.common.ActivityGuard;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.ServiceProvider;
import com.lannelor.impact.app.logic.ImpactBaseLogic;
import com.lannelor.shared.activity.disclaimer.PaperDisclaimerHost;
import com.lannelor.shared.activity.base.ActivityDescriptor;
import com.lannelor.shared.activity.base.ActivityStateManager;
import com.lannelor.shared.activity.base.FeatureIntroHost;
import com.lannelor.shared.activity.base.WrappedContentHost;
import com.lannelor.shared.activity.login.SessionInitializer;
import com.lannelor.shared.app.AppLauncher;
import com.lannelor.shared.persistent.PartitionPreferences;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.util.AppUtils;
import features.FeatureFlags;

public abstract class BaseConfigurationActivity extends AppCompatActivity
	implements ActivityHost, ActivityCallbacks, PaperDisclaimerHost.DisclaimerCallback, FeatureIntroHost
{
	/**
	 * Null unless onCreate passed the guard; assigned once and then shared by every forwarding
	 * callback below.
	 */
	private BaseLogic 					m_logic;
	private final ActivityStateManager 	m_states = new ActivityStateManager(this);
	
	@Override
	public ServiceProvider service() {
		return m_logic.serviceProvider();
	}
	
	@Override
	public Activity activity() {
		return this;
	}
	
	@Override
	public ActivityStateManager states() {
		return m_states;
	}
	
	@Override
	public BaseLogic baseLogic() {
		return m_logic;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SessionInitializer.initialize(this);
		
		// The theme is set before super.onCreate so the window and any inflated views pick it up.
		int themeRes = AppUtils.isDarkTheme() ? R.style.NewTwsConfigThemeDark : R.style.NewTwsConfigTheme;
		setTheme(themeRes);
		super.onCreate(savedInstanceState);
		
		if (ActivityGuard.isAllowed(this)) {
			BaseLogic.Host host = new BaseLogic.Host() {
						
				@Override
				public Activity activity() {
					return BaseConfigurationActivity.this;
				}
	
				@Override
				public ActivityDescriptor<?> descriptor() {
					return ActivityDescriptor.NONE;
				}
	
				@Override
				public BaseActivity baseActivity() {
					return null;
				}
	
				@Override
				public boolean isPaperDisclaimerRequired() {
					return false;
				}
	
				@Override
				public boolean isKeyInputAllowed() {
					return false;
				}
			};
			m_logic = FeatureFlags.isImpactEnabled() ? new ImpactBaseLogic(host) : new StandardBaseLogic(host);
			
			// Runs after m_logic is assigned, so the setContentView overrides below can already
			// wrap the view.
			setupConfigContentView();

			onCreateGuarded(savedInstanceState);
		}
		else if (AppLauncher.needsLaunch()) {
			AppLauncher.clearPending();
			AppLauncher.setDone(true);
			finish();
		}
		else {
			ActivityGuard.handleDenied(this);
		}
	}
	
	
	protected abstract void setupConfigContentView();

	protected abstract void onCreateGuarded(Bundle savedInstanceState);
	
	
	@Override
	public void setContentView(View view) {
		// Only subclasses that also implement WrappedContentHost are wrapped; before m_logic
		// exists the view is set as given.
		if (this instanceof WrappedContentHost && m_logic != null) {
			view = m_logic.wrapContentView(view, this);
		}
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (this instanceof WrappedContentHost && m_logic != null) {
			view = m_logic.wrapContentView(view, this, params);
		}
		super.setContentView(view, params);
	}

	
	@Override
	protected void onDestroy() {
		// The logic is told before the framework teardown, and the state manager is destroyed
		// last.
		if (m_logic != null) {
			m_logic.onDestroyed();
		}
		super.onDestroy();
		m_states.destroy();
	}
	
	
	/**
	 * Final, so subclasses hook onResumeGuarded; the guard is checked again on every resume, not
	 * just at creation.
	 */
	@Override
	protected final void onResume()
	{
		m_states.resume();

		super.onResume();
		if (ActivityGuard.isAllowed(this)) {
			onResumeGuarded();
		}
		else {
			ActivityGuard.handleDenied(this);
		}
	}

	
	protected void onResumeGuarded() {
		m_logic.onResumed();
		PartitionPreferences preferences = UserPersistentStorage.getPartitionPreferences();
		// Records this concrete class in the partition preferences when a user partition is
		// available.
		if (preferences != null) preferences.recordActivity(getClass());
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (m_logic != null) m_logic.onPostResumed();
	}
		
	
	@Override
	protected void onPause() {
		super.onPause();
		m_states.pause();
		if (m_logic != null) {
			m_logic.onPaused();
			// Flushing on pause writes out pending logic state while the activity can still be
			// killed afterwards.
			m_logic.flush();
		}
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		return onCreateDialogAct(id);
	}
	
	public Dialog onCreateDialogAct(int id) {
		// The logic gets the first chance at each dialog id; a null result falls back to the
		// framework.
		Dialog dialog = m_logic.createDialog(id);
		return dialog == null ? super.onCreateDialog(id) : dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = m_logic.createDialog(id, args);
		return dialog == null ? super.onCreateDialog(id, args) : dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog);
		m_logic.prepareDialog(id, dialog, args);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		m_states.saveState();
		if (m_logic != null) m_logic.flush();
		BaseActivity.addFakeValue(outState);

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (m_logic != null) m_logic.handleKeyUp(event);
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void showPaperAccountDisclaimerDialogIfNeeded() {
		if (m_logic != null && !m_logic.isDisclaimerShown(this))
		{
			m_logic.showDisclaimer(this);
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key press when BaseActivity.isKeyDownAllowed rejects it.
		if (m_logic != null && !BaseActivity.isKeyDownAllowed(keyCode, this, this, m_logic.isKeyInputAllowed())) return true;
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Intentionally empty: configuration screens show no feature intro.
	 */
	@Override
	public void checkFeatureIntro()
	{
		
	}
}
