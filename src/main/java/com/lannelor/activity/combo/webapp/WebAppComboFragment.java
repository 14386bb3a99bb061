/*
 * Hosts the option-combo web app screen and wires its start arguments, subscription and on-screen
 * extras together. The static prepareStartArgs fills a Bundle with the underlying contract,
 * symbol, security types and optional rollover data. createSubscription turns that Bundle into a
 * WebAppComboSubscription, and createWebDrivenWebAppProcessor reads the same keys back into the
 * argument map given to the web app processor. When the view is created, a privacy-mode snackbar
 * may appear first, and the option-chain disclaimer sheet is then shown either at once or after
 * the snackbar is dismissed, signalled through a LiveData flag kept on the subscription. A new
 * intent reconfigures and resubscribes an active subscription.
 */
package com.lannelor.activity.combo.webapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.contractdetails4.OptionChainDisclaimerBottomSheet;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import contract.SecType;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;
import utils.TwsPrivacyModeSnackbar;

import melneno.WebAppType;

public class WebAppComboFragment<SubsT extends WebAppComboSubscription> extends WebDrivenFragment<SubsT>
									implements IPageConfigurable
{
	
	/**
	 * Passes a null secType so the option type is derived from the underlying's security type.
	 */
	public static Bundle prepareStartArgs(Bundle args, String conidExchange, String symbol, String underlyingSecType, String parentComboConidExchange, ArrayList<ConidexPosition> rolledContracts)
	{
		return prepareStartArgs(args, conidExchange, symbol, underlyingSecType, null, parentComboConidExchange, rolledContracts);
	}
	
	public static Bundle prepareStartArgs(Bundle args, String conidExchange, String symbol, String underlyingSecType, String secType, String parentComboConidExchange, ArrayList<ConidexPosition> rolledContracts)
	{
		args.putString("com.lannelor.activity.conidExchange", conidExchange);
		args.putString("com.lannelor.activity.symbol", symbol);
		args.putString("com.lannelor.activity.underlying.secType", underlyingSecType);
		// An explicit secType wins; otherwise an underlying that SecType.isFutOrFOP accepts gets
		// FOP's key and any other underlying gets OPT's key, so a null or unknown underlying type
		// falls through to OPT.
		args.putString("com.lannelor.activity.secType",
				secType != null 
				? secType 
				: SecType.isFutOrFOP(SecType.get(underlyingSecType)) 
						? SecType.FOP.key() 
						: SecType.OPT.key());
		// The parent combo key is not read by the processor below;
		// WebAppComboSubscription.configure parses it and the handshake sends it as ROC.
		args.putString("com.lannelor.activity.WebAppComboActivity.option_rollover_parent_combo", parentComboConidExchange);
		args.putParcelableArrayList("com.lannelor.activity.WebAppComboActivity.rolled_contracts", rolledContracts);
		return args;
	}
	
	@Override
	@NonNull
	public WebAppType webappType()
	{
		return WebAppType.IServer_SSO_JSI;
	}
	
	/**
	 * Each value is added only when its Bundle entry is non-null, so missing arguments are left
	 * out of the map rather than sent as nulls.
	 */
	@Override
	public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor()
	{
		Map<String,Object> hardcodedArgs = new HashMap<>();
		
		Bundle args = getArguments();
		String conidExchange = args.getString("com.lannelor.activity.conidExchange", null);
		if(BaseUtils.isNotNull(conidExchange))
		{
			hardcodedArgs.put("underlyingConid", conidExchange);
		}
		
		String underlyingSecType = args.getString("com.lannelor.activity.underlying.secType", null);
		if(BaseUtils.isNotNull(underlyingSecType))
		{
			hardcodedArgs.put("underlyingType", underlyingSecType);
		}
		
		String secType = args.getString("com.lannelor.activity.secType", null);
		if(BaseUtils.isNotNull(secType))
		{
			hardcodedArgs.put("optionType", secType);
		}
		
		// Only the first rolled contract is used: a non-null first entry switches the web app into
		// rollover mode and supplies that position and its conid.
		List<ConidexPosition> contracts = args.getParcelableArrayList("com.lannelor.activity.WebAppComboActivity.rolled_contracts");
		if(S.isNotNull(contracts))
		{
			ConidexPosition expiringOptionPosition = contracts.get(0);
			if(expiringOptionPosition != null)
			{
				hardcodedArgs.put("rolloverMode", true);
				hardcodedArgs.put("rolloverPosition", expiringOptionPosition.position());
				hardcodedArgs.put("rolloverConid", expiringOptionPosition.conidex().conid());
			}
		}

		// The settings are sent as a parsed JSONObject when they parse, and otherwise as the raw
		// string, so the web app may receive either type under "settings".
		String localSettings = getOrCreateSubscription().localSettings();

		if (BaseUtils.isNotNull(localSettings))
		{
			try
			{
				hardcodedArgs.put("settings", new JSONObject(localSettings));
			}
			catch(JSONException ex)
			{
				logger().err("WebAppComboFragment.createWebDrivenWebAppProcessor can't parse local settings as JSON. Local settings: " + localSettings);
				hardcodedArgs.put("settings", localSettings);
			}
		}

		return Gen2BaseWebAppProcessor.createProcessor(this, null, hardcodedArgs);
	}
	
	@NonNull
	@Override
	public SubsT createSubscription(BaseSubscription.SubscriptionKey key, Object... args)
	{
		// requireArguments throws IllegalStateException when the fragment has no arguments, and
		// the subscription constructor throws when the conidExchange key is absent.
		Bundle bundle = requireArguments();
		return createSubscriptionInstance(key, bundle);
	}

	public SubsT createSubscriptionInstance(BaseSubscription.SubscriptionKey key, Bundle args)
	{
		// The instance is always a plain WebAppComboSubscription cast to SubsT, and the cast is
		// not checked at runtime here.
		return (SubsT) (new WebAppComboSubscription(key, args));
	}
	
	@Override
	public boolean configItemsPresent()
	{
		// Whether the page-config menu is offered depends only on the feedback feature flag.
		return AllowedFeatures.allowFeedback();
	}
	
	@Override
	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException
	{
		super.onViewCreatedGuarded(view, savedInstanceState);

		// The observer follows the view lifecycle, and LiveData hands its latest value to a newly
		// attached observer. Resetting the flag to false after showing the disclaimer stops one
		// dismissal from being handled again.
		getOrCreateSubscription().addHasPrivacyModeSnackBarDismissedEventObserver(getViewLifecycleOwner(), showSnackBarDismissedEvent -> {
			if(showSnackBarDismissedEvent)
			{
				showDisclaimerIfNeeded();

				((WebAppComboSubscription) getOrCreateSubscription()).setHasPrivacyModeSnackBarDismissedEvent(false);
			}
		});

		// When showIfNeeded returns false, the disclaimer is shown straight away. When it returns
		// true, the disclaimer waits until onDismissed sets the flag that the observer above
		// reacts to.
		if(!new TwsPrivacyModeSnackbar().showIfNeeded(this, findViewById(R.id.tws_web_view),
				new BaseTransientBottomBar.BaseCallback<Snackbar>()
				{
					@Override
					public void onDismissed(Snackbar transientBottomBar, int event)
					{
						super.onDismissed(transientBottomBar, event);
						((WebAppComboSubscription) getOrCreateSubscription()).setHasPrivacyModeSnackBarDismissedEvent(true);
					}
				}))
		{
			showDisclaimerIfNeeded();
		}
	}

	/**
	 * The isAdded check covers calls that arrive from a callback after the fragment has been
	 * detached. The tag lookup in the child manager prevents a second sheet, and marking the
	 * subscription keeps the sheet from reappearing while that subscription lives.
	 */
	private void showDisclaimerIfNeeded()
	{
		if (isAdded() && showDisclaimer())
		{
			FragmentManager manager = getChildFragmentManager();

			if (manager.findFragmentByTag(OptionChainDisclaimerBottomSheet.getTAG()) == null)
			{
				OptionChainDisclaimerBottomSheet.newInstance()
						.show(manager, OptionChainDisclaimerBottomSheet.getTAG());
				((WebAppComboSubscription) getOrCreateSubscription()).isDisclaimerShown(true);
			}
		}
	}

	/**
	 * Stays true until showDisclaimerIfNeeded records on the subscription that the sheet was
	 * shown.
	 */
	public boolean showDisclaimer()
	{
		return !((WebAppComboSubscription) getOrCreateSubscription()).isDisclaimerShown();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// Only an existing, subscribed subscription is reconfigured. configure re-parses the
		// extras and throws if conidExchange is missing, and resubscribe then reloads the web app
		// with the new handshake.
		WebAppComboSubscription subscription = getSubscription();
		if(subscription != null && subscription.subscribed())
		{
			Bundle extras = intent.getExtras();
			if(extras == null)
			{
				logger().err(".onNewIntent extras is null. Screen will not be reconfigured");
				return;
			}
			
			subscription.configure(extras);
			subscription.resubscribe();
		}
	}
	
	@NonNull
	@Override
	public List<PageConfigContext> configItemsList()
	{
		List<PageConfigContext> menuItems = new ArrayList<>();
		// Without the legacy switch the list is empty; with it there is one action followed by a
		// separator.
		if(Config.INSTANCE.switchToLegacyOptionsChainEnabled())
		{
			menuItems.add(new PageConfigContext(R.string.REVERT_TO_LEGACY,
					PageConfigContext.PageConfigType.ACTION,
					() ->
					{
						FragmentActivity activity = getActivity();
						// Only a WebAppComboActivity host can open the legacy chain, but the
						// config dialog is dismissed in either case.
						if(activity instanceof WebAppComboActivity)
						{
							((WebAppComboActivity)activity).openOptionsChainScreen();
						}

						dismissPageConfigurationDialog();
					},
					null,
					"RevertToLegacy",
					null));

			menuItems.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
		}
		return menuItems;
	}
	
	@NonNull
	@Override
	public String loggerName()
	{
		return "WebAppComboFragment";
	}

	@Override
	public boolean privacyModeSupport()
	{
		return true;
	}
}
