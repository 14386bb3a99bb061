/*
 * Holds the state behind the option-combo web app screen. configure parses the start Bundle into
 * fields, both at construction and when a new intent arrives, and handshakePayload packs those
 * fields for the web app. onSubscribeImpl clears the handshake acknowledgement, replaces the URL
 * logic that loads the option-chains web app and registers a dispatcher command with Control;
 * onUnsubscribe tears both down. Incoming messages pass through preProcessReceivedData, and the
 * contract and watchlist helpers fill in BAG for combos or the configured security type otherwise.
 * It also keeps the disclaimer flag and the snackbar-dismissed LiveData that the fragment reads.
 */
package com.lannelor.activity.combo.webapp;

import amc.persistent.QuotePersistentItem;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.Control;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseUrlLogic;
import utils.S;

import melneno.RestWebAppType;
import melneno.WebDrivenCommand;
import melneno.WebDrivenHandshakePayload;

public class WebAppComboSubscription extends WebDrivenSubscription
{
	
	/**
	 * Builds the option-chains web app URL with nextGen and optionWizard set, and switches off the
	 * session id, leaf and sharing additions.
	 */
	public static class OptionWebappURLLogic extends CombinatorLinkRequesterURLLogic
	{
		
		public OptionWebappURLLogic(@NonNull RestWebAppUrlLogic.IRestWebappProvider provider)
		{
			super(provider, RestWebAppType.OPTION_CHAINS, null);
		}
		
		@Override
		public boolean addLeafSupports()
		{
			return false;
		}
		
		@Override
		public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoResponseParamsHolder ssoParams) throws RestWebAppUrlLogic.URLComposeException
		{
			StringBuilder resUrl = super.composeURL(ssoParams);
			BaseUrlLogic.appendParam(resUrl, "nextGen", true);
			BaseUrlLogic.appendParam(resUrl, "optionWizard", true);

			return resUrl;
		}

		@Override
		public boolean addSessionId()
		{
			return false;
		}

		@Override
		public boolean addSharingSupports() {
			return false;
		}
	}

	/**
	 * Replaced on every subscribe; the previous instance is destroyed first.
	 */
	public OptionWebappURLLogic m_restWebAppLogic;
	public WebDrivenCommand m_dispatcherCommand;
	public ConidEx m_conidEx;
	public String m_symbol;
	public String m_underlyingSecType;
	public String m_secType;
	public ConidEx m_parentComboConidEx;
	/**
	 * Set by the fragment once the disclaimer sheet is shown; a fresh subscription starts with it
	 * false.
	 */
	public boolean isDisclaimerShown = false;
	public ArrayList m_rolledContracts;

	/**
	 * Starts false. The fragment sets it true when the privacy snackbar is dismissed and back to
	 * false once the disclaimer has been handled.
	 */
	public final MutableLiveData<Boolean> m_hasPrivacyModeSnackBarDismissedEvent = new MutableLiveData<>(false);

	public final void addHasPrivacyModeSnackBarDismissedEventObserver(LifecycleOwner owner, Observer<Boolean> observer)
	{
		m_hasPrivacyModeSnackBarDismissedEvent.observe(owner, observer);
	}
	
	public void setHasPrivacyModeSnackBarDismissedEvent(boolean hasPrivacyModeSnackBarDismissedEvent)
	{
		m_hasPrivacyModeSnackBarDismissedEvent.setValue(hasPrivacyModeSnackBarDismissedEvent);
	}

	public WebAppComboSubscription(BaseSubscription.SubscriptionKey key, Bundle args)
	{
		super(key);
		
		configure(args);
	}
	
	public void configure(Bundle args)
	{
		// conidExchange is the one required key; the others may be absent and are stored as null.
		String strIntentConidEx = args.getString("com.lannelor.activity.conidExchange");
		if(BaseUtils.isNull(strIntentConidEx))
		{
			throw new IllegalArgumentException("Conidex was not found in Intent");
		}
		m_conidEx = new ConidEx(strIntentConidEx);

		m_symbol = args.getString("com.lannelor.activity.symbol");
		m_underlyingSecType = args.getString("com.lannelor.activity.underlying.secType");
		m_secType = args.getString("com.lannelor.activity.secType");
		String parentComboConidExchange = args.getString("com.lannelor.activity.WebAppComboActivity.option_rollover_parent_combo");
		// The parent combo is parsed only when present, which leaves ROC out of the handshake
		// otherwise.
		m_parentComboConidEx = BaseUtils.isNotNull(parentComboConidExchange)
				? new ConidEx(parentComboConidExchange)
				: null;
		m_rolledContracts = args.getParcelableArrayList("com.lannelor.activity.WebAppComboActivity.rolled_contracts");
		
		logger().log(String.format(".configure: conidEx=%s, symbol=%s, undSecType=%s, secType=%s, rollover=%s)", strIntentConidEx, m_symbol, m_underlyingSecType, m_secType, m_rolledContracts), true);
	}
	
	/**
	 * The message is dropped when no context provider is available.
	 */
	@Override
	public void sendSimpleMessageToWebApp(JSONObject jsonData)
	{
		IWebDrivenContextProvider provider = contextProvider();
		if(provider != null)
		{
			consumeSimpleMessage(jsonData, provider);
		}
	}
	
	@Override
	public WebDrivenCommand.Type screenType()
	{
		return WebDrivenCommand.Type.COMBO;
	}
	
	@Override
	public WebDrivenHandshakePayload handshakePayload()
	{
		return new WebAppComboHandshakePayload(m_conidEx, m_symbol, m_underlyingSecType, m_secType, m_parentComboConidEx, m_rolledContracts);
	}
	
	@Override
	public boolean closeOnOrderSubmit()
	{
		// Rollover mode, meaning a rolled-contracts list is present, closes the screen after an
		// order is submitted.
		return S.isNotNull(m_rolledContracts);
	}
	
	@Override
	public void onSubscribeImpl()
	{
		// Cleared before reloading so that the new page load has to acknowledge its own handshake.
		m_handShakeAckReceived.set(false);
		// Recreate the URL logic and load the web app
		{
			// Destroying the old logic first keeps only one URL logic loading the web app at a
			// time.
			RestWebAppUrlLogic prevLogic = m_restWebAppLogic;
			if(prevLogic != null)
			{
				prevLogic.destroy();
			}
			
			OptionWebappURLLogic restApiUrlLogic = new OptionWebappURLLogic(this);
			restApiUrlLogic.composeUrlAndLoadWebapp();
			m_restWebAppLogic = restApiUrlLogic;
		}

		// Must run before the command is built, because the command captures instanceId().
		initInstanceId();

		{
			WebDrivenCommand command = new WebDrivenCommand(processor(), instanceId(), screenType().type());
			Control.instance().setCommand(command);
			m_dispatcherCommand = command;
		}
	}
	
	@Override
	public void onUnsubscribe()
	{
		RestWebAppUrlLogic prevLogic = m_restWebAppLogic;
		if(prevLogic != null)
		{
			prevLogic.destroy();
			m_restWebAppLogic = null;
		}

		// Unregisters the same command instance that onSubscribeImpl registered.
		Control.instance().unsetCommand(m_dispatcherCommand);

		super.onUnsubscribe();
	}
	
	@Override
	public String preProcessReceivedData(JSONObject rawData)
	{
		// T is the message type and P its payload. For example, T="HS" forwards nothing; T="BT" or
		// "PR" forwards P as a string; T="IN" with an empty P forwards nothing; any other type,
		// including IN with a non-empty P, is logged and dropped. A missing T or P raises
		// JSONException and also yields null. HS is matched case-sensitively, while BT, PR and IN
		// ignore case.
		JSONObject subData = null;
		try
		{
			subData = rawData.getJSONObject("P");
			String type = rawData.getString("T");

			if(logger().extLogEnabled())
			{
				logger().log(String.format(".preProcessReceivedData: type=%s (data=%s)", type, rawData));
			}
			// Only BT and PR messages are passed on to the web app
			if(BaseUtils.equals(type, "HS"))
			{
				subData = null;
			}
			else if(S.equalsIgnoreCase(type, "BT") ||
					S.equalsIgnoreCase(type, "PR"))
			{
			}
			else if(S.equalsIgnoreCase(type, "IN") && subData.length() == 0)
			{
				subData = null;
			}
			else
			{
				logger().err(String.format(".preProcessReceivedData: unexpected message type=\"%s\", %s", type, rawData));
				subData = null;
			}
		}
		catch(JSONException e)
		{
			logger().err(".preProcessReceivedData. JSON exception: " + e.getMessage(), e);
			subData = null;
		}
		
		return ((subData != null) ? subData.toString() : null);
	}
	
	@Override
	public ContractSelectedParcelable createContractParcelable(String strConidEx, String secType)
	{
		ConidEx conidEx = new ConidEx(strConidEx);
		
		// The incoming secType is replaced: a combo conidex gets BAG's key and anything else gets
		// the screen's configured secType.
		secType = conidEx.isCombo() 
						? SecType.BAG.key()
						: m_secType;
		
		ContractSelectedParcelable selectedContract = super.createContractParcelable(strConidEx, secType);
		// The underlying is set to the screen's symbol whatever contract was selected.
		selectedContract.quoteItem().underlying(m_symbol);
		return selectedContract;
	}

	@Override
	public void processUserInputMessage(@NonNull JSONObject subData, @NonNull JSONObject message) throws JSONException
	{
		super.processUserInputMessage(subData, message);
		// The web app version is added under "V" after the base processing has filled subData.
		subData.put("V", webAppVersion());
	}
	
	@NonNull
	@Override
	public QuotePersistentItem createQuotePersistentItemForWatchlistAddition(@NonNull String strConidEx)
	{
		QuotePersistentItem item = super.createQuotePersistentItemForWatchlistAddition(strConidEx);
		// The security type is filled in only when the base left it null, with BAG for combos and
		// the configured secType otherwise.
		if(BaseUtils.isNull(item.secType()))
		{
			item.secType(item.conidEx().isCombo() 
				? SecType.BAG.key() 
				: m_secType);
		}
		return item;
	}
	
	@Override
	public String fileName()
	{
		return null;
	}

	public void isDisclaimerShown(boolean disclaimerShown)
	{
		isDisclaimerShown = disclaimerShown;
	}

	public boolean isDisclaimerShown()
	{
		return isDisclaimerShown;
	}

	@NonNull
	@Override
	public String loggerName()
	{
		return "WebAppComboSubscription";
	}
	
	@Override
	public void postUnbind(IBaseFragment fragment)
	{
		// not used
	}
	

}
