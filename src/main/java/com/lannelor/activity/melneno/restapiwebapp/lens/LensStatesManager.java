/*
 * Tracks a single process-wide user state for lens web apps, plus a per-account settings state
 * loaded from the impact remote API. init subscribes to the net-liquidation value. Each update
 * carrying an account code recomputes the shared user state and notifies the weakly held listeners
 * with the old and new values. requestSettingsState marks an account REQUESTED, then sets PRESENT,
 * ABSENT or UNKNOWN when the remote call ends. cleanup unsubscribes and resets the user state,
 * listeners and screen-shown flag, but keeps the settings map.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens;

import account.AccountAnnotateData;
import account.AccountDataMktWrapper;

import android.content.Context;

import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.web.ImpactRemoteAPI;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import contract.ConidEx;

import control.Control;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.ICallback;
import utils.NamedLogger;
import utils.NumberUtils;

public class LensStatesManager implements AccountDataMktWrapper.IAccountDataMktListener
{
	public static LensStatesManager s_instance = new LensStatesManager();

	public enum UserState
	{
		PAPER("paper"),
		APPLICANT("applicant"),
		NOT_FUNDED("notFunded"),
		UNKNOWN("unknown");

		private String m_codeName;

		UserState(String codeName)
		{
			m_codeName = codeName;
		}

		public static boolean defined(UserState state)
		{
			// Example: null and UNKNOWN give false; PAPER, APPLICANT and NOT_FUNDED give true.
			return state != null && UNKNOWN != state;
		}

		public String codeName()
		{
			return m_codeName;
		}
	}

	public enum SettingsState
	{
		ABSENT("absent"),
		/**
		 * Only this constant overrides the startup check; ABSENT, REQUESTED and UNKNOWN keep the
		 * default true.
		 */
		PRESENT("present")
				{
					@Override
					public boolean allowedToShowSettingOnStartup()
					{
						return false;
					}
				},
		REQUESTED("requested"),
		UNKNOWN("unknown");

		private String m_codeName;

		SettingsState(String codeName)
		{
			m_codeName = codeName;
		}

		/**
		 * Whether the setting screen may be shown on startup. False when the user already has settings.
		 */
		public boolean allowedToShowSettingOnStartup()
		{
			return true;
		}

		public String codeName()
		{
			return m_codeName;
		}
	}

	public interface StateChangeListener
	{
		void onStateChanged(String accountCode, UserState oldState, UserState newState);
	}

	/**
	 * Covers only NET_LIQUIDATION_2_RAW and routes updates to onUpdate; nothing arrives until init
	 * calls subscribeManaged.
	 */
	public final AccountDataMktWrapper.AccountDataMktCallback m_accountDataMktCallback = new AccountDataMktWrapper.AccountDataMktCallback(new ConidEx[]{AccountDataMktWrapper.NET_LIQUIDATION_2_RAW}, this::onUpdate);
	/**
	 * Copy-on-write, so notifyListeners can iterate while listeners are added or removed. The weak
	 * references let a listener be collected without calling removeListener; its cleared entry is
	 * then skipped.
	 */
	public List<WeakReference<StateChangeListener>> m_stateChangeListeners = new CopyOnWriteArrayList<>();
	public UserState m_currentUserState = UserState.UNKNOWN;
	/**
	 * Concurrent map so the remote API callback can write entries while other code reads them
	 * without extra locking.
	 */
	public Map<String/*accountCode*/, SettingsState> m_settingsStates = new ConcurrentHashMap<>();
	/**
	 * Shows whether impact settings screen has been displayed on app start
	 */
	public boolean m_impactSettingScreenShown = false;
	public final ILog m_logger = new NamedLogger("ImpactStatesManager");

	public SettingsState currentSettingState(String accountCode)
	{
		final SettingsState settingsState = m_settingsStates.get(accountCode);
		// An account that was never requested reads as UNKNOWN, the same as a failed request.
		return settingsState == null ? SettingsState.UNKNOWN : settingsState;
	}

	public void init()
	{
		m_accountDataMktCallback.subscribeManaged();
	}

	public void cleanup()
	{
		m_accountDataMktCallback.unsubscribeManaged();
		m_currentUserState = UserState.UNKNOWN;
		// Listeners registered before cleanup are dropped and must call addListener again;
		// m_settingsStates is not reset.
		m_stateChangeListeners = new CopyOnWriteArrayList<>();
		m_impactSettingScreenShown = false;
	}

	public void addListener(StateChangeListener listener)
	{
		// Register weak reference for not already registered listener
		for (WeakReference<StateChangeListener> stateChangeListener : m_stateChangeListeners)
		{
			if (listener == stateChangeListener.get())
				return;
		}
		m_stateChangeListeners.add(new WeakReference<>(listener));
	}

	public void removeListener(StateChangeListener listener)
	{
		WeakReference<StateChangeListener> listenerToRemove = null;
		// The search is by referent because the list's remove compares WeakReference objects, not
		// the listeners they hold.
		for (WeakReference<StateChangeListener> stateChangeListener : m_stateChangeListeners)
		{
			if (listener == stateChangeListener.get())
			{
				listenerToRemove = stateChangeListener;
				break;
			}
		}
		if (listenerToRemove != null)
			m_stateChangeListeners.remove(listenerToRemove);
	}

	public final void notifyListeners(String accountCode, UserState oldState, UserState newState)
	{
		for (WeakReference<StateChangeListener> stateChangeListener : m_stateChangeListeners)
		{
			final StateChangeListener listener = stateChangeListener.get();
			if (listener == null)
				continue;
			listener.onStateChanged(accountCode, oldState, newState);
		}
	}

	@Override
	public void onUpdate(ConidEx avConId, String value, String fmtValue, String accountCode, AccountAnnotateData annotateData)
	{
		// Updates without an account code are ignored, so listeners always receive one.
		if (BaseUtils.isNull(accountCode))
			return;

		if (AccountDataMktWrapper.NET_LIQUIDATION_2_RAW.equals(avConId))
		{
			final UserState oldState = m_currentUserState;
			// Applicant takes precedence over paper trading, which takes precedence over a zero
			// balance. When none apply, the state returns to UNKNOWN.
			if (Control.instance().allowedFeatures().isApplicant())
				m_currentUserState = UserState.APPLICANT;
			else if (Config.INSTANCE.isPaperTrading())
				m_currentUserState = UserState.PAPER;
			else if (NumberUtils.isZero(fmtValue))
				m_currentUserState = UserState.NOT_FUNDED;
			else
				m_currentUserState = UserState.UNKNOWN;
			// Listeners are notified on every update, even an unchanged one. For example, two
			// zero-balance updates send NOT_FUNDED to NOT_FUNDED, so listeners must compare old
			// and new themselves.
			notifyListeners(accountCode, oldState, m_currentUserState);
		}
	}

	public void requestSettingsState(Context context, final String accountCode)
	{
		// Set before the call starts so currentSettingState can tell a pending request from one
		// never made.
		m_settingsStates.put(accountCode, SettingsState.REQUESTED);
		ImpactRemoteAPI.loadUserSettings(context, accountCode, new ICallback()
		{
			@Override
			public void done(Object result)
			{
				// Casts the result and hands it to the JSONObject overload below.
				done((JSONObject) result);
			}

			@Override
			public void fail(String error)
			{
				// Failure resets the account to UNKNOWN, which, like REQUESTED, still allows the
				// startup settings screen.
				m_settingsStates.put(accountCode, SettingsState.UNKNOWN);
				m_logger.err(".requestSettingsState. Failed to request settings for account "
						+ accountCode + ". Reason:" + error);
			}

			public void done(JSONObject result)
			{
				// Example: {"sv":{"watch":["x"]}} gives PRESENT, while {"sv":{"watch":[]}}, an sv
				// without watch, or no sv at all gives ABSENT.
				final JSONObject sv = result.optJSONObject("sv");
				SettingsState settingsState;
				if (sv != null)
				{
					final JSONArray watch = sv.optJSONArray("watch");
					if (watch != null && watch.length() > 0)
					{
						settingsState = SettingsState.PRESENT;
					}
					else
					{
						settingsState = SettingsState.ABSENT;
					}
				}
				else
				{
					settingsState = SettingsState.ABSENT;
				}
				// Overwrites the REQUESTED mark set before the call.
				m_settingsStates.put(accountCode, settingsState);
				m_logger.log(".requestSettingsState. Settings for account " + accountCode + " obtained. Settings are : " + settingsState.codeName());
			}
		});
	}

	public static LensStatesManager getInstance()
	{
		return s_instance;
	}

	public UserState currentUserState()
	{
		return m_currentUserState;
	}

	public void impactSettingScreenShown(boolean impactSettingScreenShown)
	{
		m_impactSettingScreenShown = impactSettingScreenShown;
	}

	public boolean impactSettingScreenShown()
	{
		return m_impactSettingScreenShown;
	}
}
