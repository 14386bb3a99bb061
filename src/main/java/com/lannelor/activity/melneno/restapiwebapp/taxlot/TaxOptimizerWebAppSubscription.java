/*
 * Runs a web app session whose end is negotiated with the page through a back-press handshake. A
 * plain back press, or picking another account in the chooser, sends a cancel message to the web
 * app and sets the state to REQUESTED. The web app's reply arrives in preProcessCustomSentData and
 * either permits exit, refuses it, or asks the app to wait. Permitted exit closes the screen, or
 * switches to the requested account and resubscribes; refused exit rolls the chooser back. The
 * listener, lifecycle hooks and reply handler share m_closeSessionDialogState, m_requestedAccount
 * and m_processAccountChangeEvent. The inner UrlLogic builds the page URL and masks the account
 * code when the URL is logged.
 */
package com.lannelor.activity.melneno.restapiwebapp.taxlot;

import account.Account;
import account.IAccountListener;

import android.app.Activity;
import android.widget.Toast;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.melneno.BackPressMessage;
import com.lannelor.activity.melneno.IAccountChooserContextProvider;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.restapiwebapp.LinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.util.FeedbackMailComposer;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseUrlLogic;
import utils.S;
import utils.StringUtils;

import melneno.RestWebAppType;

/**
 * Subscription for the Tax Optimizer web app.
 */
public class TaxOptimizerWebAppSubscription extends RestWebAppSubscription
{
	/**
	 * Possible states of close session dialog behavior.
	 */
	public enum CloseSessionDialogState
	{
		/**
		 * Back press was not sent to the web app yet.
		 */
		INITIAL,

		/**
		 * Back press was sent to the web app and its answer is awaited.
		 */
		REQUESTED,

		/**
		 * Web app allowed exit. App now can be closed.
		 */
		EXIT_ALLOWED
	}


	/**
	 * State of close session dialog
	 */
	public CloseSessionDialogState m_closeSessionDialogState;

	/**
	 * Account requested by user in the account chooser
	 */
	public Account m_requestedAccount;

	/**
	 * Account change listener
	 */
	public final IAccountListener m_accountListener = (account) ->
	{
		// Chooser events count only while subscribed with the chooser enabled: onSubscribeImpl
		// sets this flag from m_accountChooserEnabled, and onUnsubscribe clears it.
		if(this.m_processAccountChangeEvent)
		{
			// Picking the account that is already active does nothing. Any other pick does not
			// switch at once: the chooser is disabled so no second change can start, the pick is
			// stored, and the web app is asked to cancel first.
			if(!BaseUtils.equals(this.account(), account))
			{
				final AccountChoicerView accountChoicerView = accountChoicerView(fragment());
				if(accountChoicerView!=null)
					accountChoicerView.setEnabled(false);
				m_requestedAccount = account;
				final IBaseFragment fragment = fragment();
				if(fragment!= null)
					((WebDrivenFragment) fragment).sendBackPressToWebApp();
			}
		}
	};

	/**
	 * If {@code true}, than account change events on {@link AccountChoicerView} must be processed.
	 */
	public boolean m_processAccountChangeEvent = false;

	/**
	 * Storage for cancel message from webapp.
	 * Not NULL only if activity was null on message arrive.
	 * @see #preProcessCustomSentData(JSONObject, String)
	 */
	public JSONObject m_unprocessedCancelMessage;

	/**
	 * true if account chooser is enabled for this subscription
	 */
	public final boolean m_accountChooserEnabled;


	/**
	 * The account is set here so isReadyToSubscribe can pass; whether the chooser is enabled is
	 * fixed for the object's life.
	 */
	public TaxOptimizerWebAppSubscription(final BaseSubscription.SubscriptionKey subscrKey, final RestWebAppDataHolder webAppInitData,
																			final Account acct, final boolean accountChooserEnabled)
	{
		super(subscrKey, webAppInitData);
		this.account(acct);
		this.m_accountChooserEnabled = accountChooserEnabled;
	}

	@Override
	public BaseSubscription.SurvivalLevel survivalLevel()
	{
		return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT; // может прекратить работу при отключении от сервера
	}

	@Override
	public RestWebAppUrlLogic newLogicInstance() // логика формирования URL строки
	{
		// Without init data, all four instrument fields of the URL logic are null.
		if(m_webAppInitData!=null)
		{
			return new UrlLogic(this, m_webAppInitData.conid(), m_webAppInitData.title(),
													m_webAppInitData.companyName(), m_webAppInitData.tradeExecId());
		}
		return new UrlLogic(this, null, null, null, null);
	}

	@Override
	public void onSubscribeImpl()
	{
		// Each subscribe starts with no pending cancel request and no requested account, so an
		// earlier handshake cannot leak into the new session.
		m_closeSessionDialogState = CloseSessionDialogState.INITIAL;
		m_requestedAccount = null;
		m_processAccountChangeEvent = m_accountChooserEnabled;
		super.onSubscribeImpl();
	}

	@Override
	public void onUnsubscribe()
	{
		// m_requestedAccount is not cleared here; the next onSubscribeImpl clears it.
		m_closeSessionDialogState = CloseSessionDialogState.INITIAL;
		m_processAccountChangeEvent = false;
		super.onUnsubscribe();
	}

	@Override
	public boolean isReadyToSubscribe()
	{
		return super.isReadyToSubscribe() && account() != null;
	}

	@Override
	public void preBind(final IBaseFragment fragment)
	{
		if(m_accountChooserEnabled)
		{
			final AccountChoicerView accountChoicerView = accountChoicerView(fragment);
			if(accountChoicerView!=null)
			{
				// While a switch awaits the web app's reply, the chooser keeps showing the
				// requested account, so a rebind does not revert the pending pick on screen;
				// otherwise it shows the active account.
				if(m_closeSessionDialogState==CloseSessionDialogState.REQUESTED&&m_requestedAccount!=null)
					accountChoicerView.selectedAccount(m_requestedAccount);
				else if(account()!=null)
					accountChoicerView.selectedAccount(account());
				accountChoicerView.onResume();
				// The selection is set before the listener is attached, the same order
				// rollbackAccount uses when it changes the selection.
				accountChoicerView.addAccounListener(m_accountListener); // добавление слушателей аккаунта
			}
			else
				S.err("TaxOptimizerWebAppSubscription.preBind can't add account listener. AccountChoicerView is not found"); // если индикатор аккаунта не предоставлен для контекста
		}
		super.preBind(fragment);
		// A cancel reply that arrived while no activity existed is replayed after the base bind
		// and then dropped.
		if(m_unprocessedCancelMessage!=null)
		{
			S.log("TaxOptimizerWebAppSubscription.preBind unprocessed message found. Message: "+ m_unprocessedCancelMessage);
			preProcessCustomSentData(m_unprocessedCancelMessage, "cancel");
			m_unprocessedCancelMessage = null;
		}
	}

	@Override
	public void postUnbind(final IBaseFragment fragment)
	{
		// The listener is removed whatever m_accountChooserEnabled is. A fragment without a
		// chooser only produces an error log.
		final AccountChoicerView accountChoicerView = accountChoicerView(fragment);
		if(accountChoicerView!=null)
			accountChoicerView.removeAccounListener(m_accountListener);
		else
			S.err("TaxOptimizerWebAppSubscription.postUnbind can't remove account listener. AccountChoicerView is not found");
		super.postUnbind(fragment);
	}

	/**
	 * Returns account chooser view of the fragment
	 * @param fragment fragment
	 * @return view or null if fragment doesn't provide it
	 */
	public final AccountChoicerView accountChoicerView(final IBaseFragment fragment)
	{
		if(fragment instanceof IAccountChooserContextProvider)
			return ((IAccountChooserContextProvider)fragment).getAccountChoicerView();
		return null;
	}

	@Override
	public BackPressMessage backPressMessage()
	{
		// Sends {"action":"cancel"}, the action name that preProcessCustomSentData handles when
		// the web app answers. Returns null only if building the JSON fails.
		final JSONObject data = new JSONObject();
		try
		{
			data.put("action", "cancel");
			return new BackPressMessage(data.toString());
		}
		catch(JSONException e)
		{
			S.err("WebDrivenSubscription.backPressMessage: "+e, e);
		}
		return null;
	}

	@Override
	public String getUrlForLogging(final String url)
	{
		// Before the URL logic exists, a fixed placeholder is returned and the real URL never
		// reaches the log. Otherwise the base processing runs first and the logic then masks the
		// account code.
		if(m_restWebAppURLLogic!=null)
			return m_restWebAppURLLogic.getUrlForLogging(super.getUrlForLogging(url));
		else
			return "URL was not obfuscated and will not be logged";
	}

	@Override
	public String preProcessCustomSentData(final JSONObject data, final String action)
	{
		// A failed SSO validation consumes the message and no action handling runs.
		if(handleSsoValidationFailed(action)) return null;

		if(BaseUtils.equals(action, "cancel"))
		{
			if(S.extLogEnabled())
				S.log("TaxOptimizerWebAppSubscription.preProcessCustomSentData CANCEL action processing");

			// The reply is handled on the UI thread because it touches the chooser view and the
			// activity.
			final Activity activity = activity();
			if(activity!=null)
				activity.runOnUiThread(() ->
				{
					// The expected reply is {"data":{"exit":bool,"wait":bool}}, and a missing data
					// object is ignored. Example with current account A: exit=true with no
					// requested account means a plain back press, giving EXIT_ALLOWED and closing.
					// exit=true with requested B switches to B and resubscribes. exit=true with
					// requested A does nothing. exit=false, wait=false rolls back. wait=true keeps
					// REQUESTED.
					final JSONObject extra = data.optJSONObject("data");
					if(extra!=null)
					{
						if(extra.optBoolean("exit", false))
						{
							// A null requested account means the cancel came from a back press,
							// not from the chooser.
							if(m_requestedAccount==null)
							{
								if(S.extLogEnabled())
									S.log("TaxOptimizerWebAppSubscription.preProcessCustomSentData exit allowed. CloseSessionDialogState = "+
																		CloseSessionDialogState.EXIT_ALLOWED);
								updateStateAndProcessBackPress(CloseSessionDialogState.EXIT_ALLOWED);
							}
							else if(!BaseUtils.equals(account(), m_requestedAccount))
							{
								// The account is replaced before resubscribe so the new session
								// and its URL use it.
								account(m_requestedAccount);
								if(S.extLogEnabled())
									S.log("TaxOptimizerWebAppSubscription.preProcessCustomSentData exit not allowed. Account changing");
								resubscribe();
							}
						}
						else if(!extra.optBoolean("wait", false))
						{
							if(m_requestedAccount!=null)
								rollbackAccount();
							m_closeSessionDialogState = CloseSessionDialogState.INITIAL;
							if(S.extLogEnabled())
								S.log("TaxOptimizerWebAppSubscription.preProcessCustomSentData account rolled back. CloseSessionDialogState = "+
																	CloseSessionDialogState.INITIAL);
						}
					}

				});
			else
			{
				// Only the latest delayed reply is kept; a newer one overwrites an older one.
				m_unprocessedCancelMessage = data; // processed later in preBind
				S.log("TaxOptimizerWebAppSubscription.preProcessCustomSentData can't process cancel action. activity is null. Message delayed");
			}
		}
		else
			S.err(String.format("TaxOptimizerWebAppSubscription.preProcessCustomSentData: unknown action \"%s\"(%s)", action, data));
		// Every branch returns null.
		return null;
	}

	/**
	 * Account rollback.
	 */
	public final void rollbackAccount()
	{
		// With the chooser disabled there is nothing to undo, and m_requestedAccount is left
		// unchanged.
		if(!m_accountChooserEnabled)
			return;

		m_requestedAccount = null;
		final IBaseFragment fragment = fragment();
		if(fragment!=null)
		{
			final AccountChoicerView accountChoicerView = accountChoicerView(fragment);
			final Activity activity = fragment.getActivity();
			if(activity!=null&&accountChoicerView!=null)
			{
				// The listener is detached while the selection is reset, so the reset is not taken
				// as a new user pick.
				accountChoicerView.removeAccounListener(m_accountListener);
				accountChoicerView.selectedAccount(account());
				accountChoicerView.updateAdapterSelection();
				// Re-enables the chooser that the account listener disabled when the change began.
				accountChoicerView.setEnabled(true);
				accountChoicerView.addAccounListener(m_accountListener);
				Toast.makeText(activity, L.getString(R.string.ACCOUNT_ROLLBACK), Toast.LENGTH_LONG).show();
			}
			else
				S.err("TaxOptimizerWebAppSubscription.rollbackAccount can't account rollback. activity is NULL: "+(activity==null)+" view is NULL: "+(accountChoicerView==null));
		}
		else
			S.err("TaxOptimizerWebAppSubscription.rollbackAccount can't enabled account rollback. Fragment not found");
	}

	@Override
	public BackPressMessage sendBackPressToWebApp()
	{
		// Marked before delegating, so preBind and the reply handler both see that a cancel is
		// pending.
		m_closeSessionDialogState = CloseSessionDialogState.REQUESTED; // запрос завершения сеанса
		if(S.extLogEnabled())
			S.log("TaxOptimizerWebAppSubscription.sendBackPressToWebApp. CloseSessionDialogState = "+CloseSessionDialogState.REQUESTED);
		return super.sendBackPressToWebApp();
	}

	/**
	 * Sets close session dialog state and passes back press to the activity
	 */
	public final void updateStateAndProcessBackPress(final CloseSessionDialogState closeSessionDialogState)
	{
		// The state is stored before onBackPressed, so anything that reads closeSessionDialogState
		// during that call sees the new value.
		m_closeSessionDialogState = closeSessionDialogState;
		final Activity activity = activity();
		if(activity!=null)
			activity.onBackPressed();
	}

	/**
	 * It's subscription url logic
	 */
	public class UrlLogic extends LinkRequesterURLLogic
	{
		public final Integer m_conid;

		public final String m_symbol;

		public final String m_companyName;

		public final String m_execId;


		public UrlLogic(final RestWebAppUrlLogic.IRestWebappProvider restWebAppProvider, final Integer conid, final String symbol,
												final String companyName, final String execId)
		{
			super(restWebAppProvider, RestWebAppType.TAX_OPTIMIZER);
			m_conid = conid;
			m_symbol = symbol;
			m_companyName = companyName;
			m_execId = execId;
		}

		@Override
		public String getUrlForLogging(final String url)
		{
			// Each occurrence of the current account code is replaced by its masked form, and
			// StringUtils then masks the result further using the same code. With no account, only
			// the base processing applies.
			String processedUrl = super.getUrlForLogging(url);
			// get account code and mask it
			final Account account = account();
			if(account!=null)
			{
				final String accountCode = account.accountCode();
				final String obfuscatedUrl = processedUrl.replace(accountCode, FeedbackMailComposer.maskAccount(accountCode));
				processedUrl = StringUtils.obfuscateSensitiveDataForLog(obfuscatedUrl, accountCode);
			}
			return processedUrl;
		}

		@Override
		public StringBuilder composeURL(final RestWebAppSsoParamsMgr.SsoResponseParamsHolder sso) throws RestWebAppUrlLogic.URLComposeException
		{
			// Three parameters are appended after the base URL. symbol and companyName are encoded
			// and execID is not; conid is not appended here.
			final StringBuilder url = super.composeURL(sso);
			BaseUrlLogic.appendParam(url, "execID", m_execId);
			BaseUrlLogic.appendParamWithEncodeValue(url, "symbol", m_symbol);
			BaseUrlLogic.appendParamWithEncodeValue(url, "companyName", m_companyName);

			return url;
		}

		@Override
		public Account account()
		{
			// Reads the outer subscription's account at call time, so URL building and masking
			// follow an account switch made in preProcessCustomSentData.
			return TaxOptimizerWebAppSubscription.this.account();
		}

		@Override
		public Integer conid()
		{
			return m_conid;
		}

		@Override
		public boolean addAccount()
		{
			return true;
		}

		@Override
		public boolean addUserName()
		{
			return true;
		}
	}

	/**
	 * Dump information about current subscription into application log
	 */
	public void dumpStateIntoLog()
	{
		S.log("-------------------- Tax Optimizer subscription data dump start --------------------", true);
		// Uses the URL logic's own logging URL, so the loading URL shows up masked in the dump.
		S.log("Webapp loading URL: "+(m_restWebAppURLLogic!=null ? m_restWebAppURLLogic.getUrlForLogging()
				: "unknown. Logic is unavailable"), true);
		S.log("Current account: "+account(), true);
		S.log("Requested account: "+m_requestedAccount, true);
		S.log("Close session dialog state: "+m_closeSessionDialogState, true);
		S.log("Account chooser enabled: "+m_accountChooserEnabled, true);
		S.log("Allow process account change events: "+m_processAccountChangeEvent, true);
		S.log("-------------------- Tax Optimizer subscription data dump finish -------------------", true);
	}

	public CloseSessionDialogState closeSessionDialogState()
	{
		return m_closeSessionDialogState;
	}

	public void closeSessionDialogState(final CloseSessionDialogState closeSessionDialogState)
	{
		m_closeSessionDialogState = closeSessionDialogState;
	}
}
