/*
 * URL logic for lens web apps that always adds an account. When built with
 * supportsLensStatesChanges, it listens to LensStatesManager from subscribe until destroy. A
 * user-state change where old and new differ reloads the web app on the UI thread. Both the
 * all-accounts and non-account codes resolve to the init data's valueForAllAccounts, or to an
 * empty string when there is no init data.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens;

import account.Account;

import android.app.Activity;

import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.Control;

import melneno.RestWebAppType;

public abstract class LensWebAppUrlLogic extends CombinatorLinkRequesterURLLogic implements LensStatesManager.StateChangeListener
{

	public final boolean m_supportsLensStatesChanges;

	public String m_currentAccountCode;

	public LensWebAppUrlLogic(RestWebAppUrlLogic.IRestWebappProvider webappProvider, RestWebAppType webAppType, boolean supportsLensStatesChanges, RestWebAppDataHolder webAppInitData)
	{
		super(webappProvider, webAppType, webAppInitData);
		// The account code is read once here; with no current account it stays null.
		Account account = Control.instance().account();
		if (account != null)
			m_currentAccountCode = account.allocationId();
		m_supportsLensStatesChanges = supportsLensStatesChanges;
	}

	@Override
	public void subscribe()
	{
		super.subscribe();
		if (m_supportsLensStatesChanges)
			LensStatesManager.getInstance().addListener(this);
	}

	@Override
	public void destroy()
	{
		// Unregisters before the parent teardown so the manager stops calling back into this
		// logic.
		if (m_supportsLensStatesChanges)
			LensStatesManager.getInstance().removeListener(this);
		super.destroy();
	}

	@Override
	public boolean addAccount()
	{
		return true;
	}

	@Override
	public String accountCodeForAllAccounts(Account account)
	{
		return m_webAppInitData != null
				? BaseUtils.notNull(m_webAppInitData.valueForAllAccounts()) : "";
	}

	/**
	 * Return same value as for all accounts
	 */
	@Override
	public String accountCodeForNonAccounts(Account account)
	{
		return accountCodeForAllAccounts(account);
	}

	@Override
	public void onStateChanged(String accountCode, LensStatesManager.UserState oldState, LensStatesManager.UserState newState)
	{
		// The manager also reports unchanged states, so equal values are ignored here.
		if (oldState != newState)
		{
			final Activity activity = m_webappProvider.activity();
			if (activity != null)
			{
				// The reload runs on the UI thread via loadWebappIfReady(true); with no activity
				// the change is dropped.
				activity.runOnUiThread(() -> loadWebappIfReady(true));
			}
		}
	}
}
