package com.lannelor.activity.base;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.lannelor.activity.orders.OrderListUtils;
import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import com.lannelor.shared.account.BaseAllocationListAdapter;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.app.Analytics;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.MiscUrlsProcessor;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IQuotePageStorage;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import connect.Dispatcher;
import contract.SecType;
import control.Control;

import cqe.CQEManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import messages.AbstractMapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import persistent.AbstractConfigMap;
import utils.NamedLogger;
import utils.NumberUtils;
import utils.S;

import melneno.WebAppDescriptorsMetaData;

public class PrivateHotKeyManager extends BasePrivateHotkeyManager  {
	public Dispatcher.IInjection m_delayMktDataInjection;

	public abstract class EditTextDialog {
		public EditTextDialog(Context context, String title) {
			this(context, title, "");
		}
		public EditTextDialog(Context context, String title, String text) {
			this(context, title, text, null);
		}
		public EditTextDialog(Context context, String title, String text, String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			EditText editText = new EditText(builder.getContext());
			editText.setText(text);
			editText.setSingleLine(true);
			final EditText edittext = editText;
			builder.setView(edittext).setTitle(title).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String text = edittext.getText().toString();
					onOK(text);
				}
			}).create().show();
		}

		public abstract void  onOK(String text);
	}

	public static Control control() {
		return Control.instance();
	}

	public static PrivateHotKeyManager INSTANCE;

	public final void simulateRedirect(Activity activity) {
		new EditTextDialog(activity, "Simulate redirect", "ndc1.acmetrade.example:", "Enter redirect host in valid format \"ndc1.acmetrade.example:4000\". \n OR e.g. invalid format \"ndc1.acmetrade.example:\"\nAnd do Login") {

			@Override
			public void onOK(String backupHost) {
				Dispatcher.addInjectionOnLogin(new Dispatcher.IInjection() {
					@Override
					public Boolean process(String MsgType, String MsgString, MessageProxy messageProxy) {
						if ("A".equals(MsgType)) {
							control().connection().dispatcher().removeInjection(this);
							String from6145 = "35=A\u00016145=iserver";
							String setRedirect = from6145 + "\u0001" + "7010=" + backupHost;
							control().connection().dispatcher().testFixMessage(setRedirect);
						} else {
							return null;
						}
						return true;
					}
				});
				Toast.makeText(activity, String.format("Simulated redirect to \"%s\", do login.", backupHost), Toast.LENGTH_SHORT).show();
			}
		};
	}

	public final void openSessionIdQrCode(Activity activity) {
		new EditTextDialog(activity, "session id", "QR_CODE_SID=") {

			@Override
			public void onOK(String text) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.acmetrade.example/sso/qr-codes?" + text));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(intent);
			}
		};
	}

	public final void openUrlTws(Activity activity) {
		new EditTextDialog(activity, "Enter URL", "tws://") {

			@Override
			public void onOK(String link) {
				Toast.makeText(activity, "Opening link = " + link, Toast.LENGTH_SHORT).show();
				BaseClient.instance().openUrl(BaseUtils.notNull(link).trim(), true);
			}
		};
	}

	public final void tweakWebAppSsoExpiry(Activity activity) {
		new EditTextDialog(activity, "Tweak WEB_APP_ACTION expiration timeout for SSO parameters using by REST webapps", Long.toString(TimeUnit.MILLISECONDS.toMinutes(AssoAuthenticator.WEB_APP_SSO_PARAMS_EXPIRY_TIME)), "Type timeout in minutes") {

			@Override
			public void onOK(String minutes) {
				AssoAuthenticator.WEB_APP_SSO_PARAMS_EXPIRY_TIME = TimeUnit.MINUTES.toMillis(NumberUtils.parseLong(minutes));
				Toast.makeText(activity, String.format("Now WEB_APP_ACTION SSO expiration time-out is \"%s\" minutes. Relogin is required.", TimeUnit.MILLISECONDS.toMinutes(AssoAuthenticator.WEB_APP_SSO_PARAMS_EXPIRY_TIME)), Toast.LENGTH_SHORT).show();
			}
		};
	}

	public final void overrideCqeLinkUrl(Activity activity) {
		new EditTextDialog(activity, "Enter CQE link override URL", CQEManager.s_debugURL) {

			@Override
			public void onOK(String debugURL) {
				CQEManager.s_debugURL = debugURL;
				Toast.makeText(activity, debugURL + " is overriding links in all CQE responses.", Toast.LENGTH_SHORT).show();
			}
		};
	}

	public final void sendJsonToWebApp(Activity activity) {
		if (activity instanceof BaseSingleFragmentActivity) {

			Fragment target = ((BaseSingleFragmentActivity) activity).fragment().getFragment();

			if (target instanceof BaseContainerForWebAppWithAccountSelector) {
				target = target.getChildFragmentManager().findFragmentByTag("childWebappFragment");
			}

			if (!(target instanceof IWebDrivenContextProvider)) {
				target = target.getChildFragmentManager().getFragments().stream()
						.filter(fragment -> { return fragment .isVisible(); })
						.filter(fragment -> { return fragment instanceof IWebDrivenContextProvider; })
						.findAny().orElse(null);}

			if (target != null) {
				final Fragment fc = target;
				new EditTextDialog(activity, "Input JSON message") {

					@Override
					public void onOK(String text) {
						((WebDrivenFragment) fc).webAppProcessor().sendToNativeAppInt(text);
					}
				};
			} else {
				Toast.makeText(activity, "This fragment is not instance of WebDrivenFragment", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(activity, "This activity is not instance of BaseSingleFragmentActivity", Toast.LENGTH_LONG).show();
		}
	}

	public final void toggleCryptoSecTypeSimulation(Activity activity) {
		SecType.s_cryptoSecTypeSimulation.set(!SecType.s_cryptoSecTypeSimulation.get());

		Control.instance().connection().dispatcher().addInjection(new Dispatcher.IInjection() {
			@Override
			public Boolean process(String msgType, String tmp, MessageProxy messageProxy) {
				if (!SecType.s_cryptoSecTypeSimulation.get()) {
					Control.instance().connection().dispatcher().removeInjection(this);
					return null;
				}

				if (msgType.equals("q")) {
					AbstractMapIntToString idMap = messageProxy.idMap();
					final FixTags.FixTagDescription description = FixTags.CHECK_CONTRACT_CLARIFICATION_TEXT;
					if (!idMap.containsKey(description.fixId())) {
						String value = "<html><head></head><body>&nbsp;&nbsp;&nbsp;<span style=\"color:blue;font-size:300%;\">By tapping Submit to transmit your order, you are placing an order to trade cryptocurrency with Paxos, a New York limited trust company, and not at Acme Trade. No order to trade a cryptocurrency is accepted until accepted by Paxos.</span>" +
								"<br>" +
								"<br>&nbsp;&nbsp;&nbsp;<a href=\"https://www.acmetrade.example/en/index.php?f=14186\">For more information, please tap here</a></body></html>";
						messageProxy.idMap().put(description.fixId(), value);
						Control.instance().connection().dispatcher().testFixMessage(messageProxy);
					}
					else {
						return null;
					}
				} else {
					return null;
				}

				return true;
			}
		});

		Toast.makeText(activity, String.format(" \"Crypto\" SecType simulation is switched %s", SecType.s_cryptoSecTypeSimulation.get() ? "ON" : "OFF"), Toast.LENGTH_LONG).show();
	}

	public final void simulateClickableContractClarification(Activity activity) {
		Control.instance().connection().dispatcher().addInjection(new Dispatcher.IInjection() {
			@Override
			public Boolean process(String msgType, String tmp, MessageProxy messageProxy) {
				if ("cc".equals(msgType)) {
					control().connection().dispatcher().removeInjection(this);
					AbstractMapIntToString idMap = messageProxy.idMap();
					final FixTags.FixTagDescription description = FixTags.CHECK_CONTRACT_CLARIFICATION_TEXT;
					if (idMap.containsKey(description.fixId())) {
						String value = "Paxos is a New York limited trust company. If you place an order in a spot cryptocurrency, that order will be placed with Paxos (not Acme Trade), and your positions will be held in your name at Paxos (not Acme Trade). For more information, please <a href=\"https://www.acmetrade-hu.example/\">check this link</a>.";
						messageProxy.idMap().put(description.fixId(), value);
						Control.instance().connection().dispatcher().testFixMessage(messageProxy);
					} else {
						return null;
					}
				} else {
					return null;
				}

				return true;
			}
		});

		Toast.makeText(activity, "Simulate clickable contract clarification message", Toast.LENGTH_SHORT).show();
	}

	public final void editSimulatedSsoBaseUrl(Activity activity) {
		String currentSsoBaseUrl = Config.INSTANCE.simulateSsoBaseUrl();

		new EditTextDialog(activity, "Set custom SSO base url OR keep empty to remove simulationl", currentSsoBaseUrl) {
			@Override
			public void onOK(String url) {
				Config.INSTANCE.simulateSsoBaseUrl(url);
				Toast.makeText(activity, "SsoBaseUrl changed to: " + url, Toast.LENGTH_SHORT).show();
			}
		};
	}

	public final void editSimulatedAdid(Activity activity) {
		new EditTextDialog(activity, "Simulate ADID", Config.INSTANCE.simulatedAdid(), "Enter ADID to simulate") {

			@Override
			public void onOK(String adid) {
				Config.INSTANCE.simulatedAdid(adid);
				Toast.makeText(activity, BaseUtils.isNull(adid)
						? "ADID simulation was cleaned up."
						: String.format("You configured to simulate ADID=%s", adid), Toast.LENGTH_SHORT).show();
			}
		};
	}

	public final void logCrashlyticsTestEvent(Activity activity) {
		new EditTextDialog(activity, "Crashlytics log for exception", "Debug info") {

			@Override
			public void onOK(String debugInfo) {
				Map parameters = new HashMap<>();
				parameters.put(1, "param_1_value");
				parameters.put("2", 21);

				Analytics.logCrashlyticsEvent(Analytics.Event.EXCEPTION, new Exception("test exception"), debugInfo, parameters);
			}
		};
	}

	public final void changeJsonStructure(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Select json-structure to change");

		ArrayAdapter<WebAppDescriptorsMetaData> dlgAdapter = new ArrayAdapter<>(
				activity,
				android.R.layout.simple_list_item_1,
				WebAppDescriptorsMetaData.values());
		builder.setAdapter(dlgAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				final WebAppDescriptorsMetaData webappData = dlgAdapter.getItem(which);

				new EditTextDialog(activity, String.format("Change \"%s\"", webappData.getFileName()),
						webappData.readFile(), String.format("You can change \"%s\" content even break it", webappData.getFileName())) {

					@Override
					public void onOK(String changedJson) {
						final String version = webappData.fileVersion();
						webappData.saveFile(version == null ? "" : version, changedJson);
						Toast.makeText(activity, String.format("Saved changed JSON in \"%s\"", webappData.getFileName()), Toast.LENGTH_SHORT).show();
					}
				};

			}
		});
		builder.create().show();
	}

	public final void toggleMarketDataDelay(final Activity activity) {
		if (m_delayMktDataInjection == null) {
			m_delayMktDataInjection = (s1, s2, m) -> delayMarketDataInjection(s1, s2, m);
			control().connection().dispatcher().addInjection(m_delayMktDataInjection);
			Toast.makeText(activity, "set mkt data delay 5 sec", Toast.LENGTH_SHORT).show();
		}
		else {
			control().connection().dispatcher().removeInjection(m_delayMktDataInjection);
			m_delayMktDataInjection = null;
			Toast.makeText(activity, "removed mkt data delay", Toast.LENGTH_SHORT).show();
		}
	}

	public final Boolean delayMarketDataInjection(String msgType, String tmp, final MessageProxy msg) {
		// messages re-sent from the delay threads pass through untouched
		if (!Thread.currentThread().getName().startsWith("delay.") && msgType.equals("i")) {
			new Thread("delay." + System.nanoTime() ) {
				@Override
				public void run() {
					try { Thread.sleep( 5000 ); }
					catch( InterruptedException e) {}
					control().connection().dispatcher().testFixMessage(msg);
				}
			}.start();
			return true;
		}
		return null;
	}

	public final void editSearchThreshold(Activity activity){
		new EditTextDialog(activity, "Threshold value", Integer.toString(BaseAllocationListAdapter.MAX_ALLOCATIONS_TO_SHOW_SEARCH_VIEW), "Input new value for threshold to show accounts search field") {
			@Override
			public void onOK(String newValue) {
				try {
					BaseAllocationListAdapter.MAX_ALLOCATIONS_TO_SHOW_SEARCH_VIEW = Integer.parseInt(newValue);
						Toast.makeText(activity, "New value of treshold was set to :" + BaseAllocationListAdapter.MAX_ALLOCATIONS_TO_SHOW_SEARCH_VIEW, Toast.LENGTH_SHORT).show();
				}catch (NumberFormatException nfe) {
					BaseAllocationListAdapter.MAX_ALLOCATIONS_TO_SHOW_SEARCH_VIEW = 10;
					Toast.makeText(activity, "New value was not recognized as integer. Default value used: " + BaseAllocationListAdapter.MAX_ALLOCATIONS_TO_SHOW_SEARCH_VIEW, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
	
	public final void openUrlExternally(Activity activity) {
		new EditTextDialog(activity, "Input URL") {
			@Override
			public void onOK(String text) {
				BaseUIUtil.openUrlExternallyIfPossible(activity, text, new NamedLogger("Hotkey Manager"));
			}
		};
	}

	public final void simulateConditionOrder(final Activity activity) {
		Dispatcher.IInjection iInjection = new Dispatcher.IInjection() {
			@Override
			public Boolean process(String msgType, String msg, final MessageProxy msg1) {
				if ("q".equals(msgType)) {
					AbstractMapIntToString idMap = msg1.idMap();
					final FixTags.FixTagDescription description = FixTags.ORDER_JSON_PAYLOAD;
					if (!idMap.containsKey(description.fixId())) {
						String msgString = msg1.message();
						String appender = "{\"condition_list\": {\n" +
								"  \"cancel_order\": false,\n" +
								"  \"allow_orth\": true,\n" +
								"  \"list\": [\n" +
								"    {\"c\": \"LAST\", \"param\": {\"conid_ex\": \"141513582@SMART\", \"value_op\":\">=\", \"price\": \"200\"}},\n" +
								"    {\"c\": \"MARGIN_C\", \"param\": {\"margin_cushion_pct\": \"15\", \"value_op\":\"<=\"}, \"logic_op\": \"AND\"},\n" +
								"    {\"c\": \"DAILY_PNL\", \"param\": {\"pnl\": \"2500\", \"value_op\":\">=\"}, \"logic_op\": \"AND\"},\n" +
								"    {\"c\": \"DATETIME\", \"param\": {\"datetime\": \"1732074117151\", \"value_op\":\"<=\"},\"logic_op\": \"OR\"},\n" +
								"    {\"c\": \"VOL\", \"param\": {\"volume\": \"150000\", \"value_op\":\">=\"}, \"logic_op\": \"AND\"},\n" +
								"    {\"c\": \"FR\", \"param\": {\"fee_rate_pct\": \"15\", \"value_op\":\">=\"}, \"logic_op\": \"AND\"}\n" +
								"  ]\n" +
								"}}";
						try {
							String value = msgString +
									"\u0001" +
									description.fixId() +
									"=" +
									appender;
							control().connection().dispatcher().testFixMessage(value);
						} catch (Exception e) {
							S.err("Simulation failed", e);
						}
						return true;
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
		};
		control().connection().dispatcher().addInjection(iInjection);
		Toast.makeText(activity, "Added interceptor to simulate Condition Order", Toast.LENGTH_SHORT).show();
	}

	public final void addOcaOrderInjection(final Activity activity) {
		final Dispatcher dispatcher = control().connection().dispatcher();
		if (dispatcher != null) {
			dispatcher.addInjection(new Dispatcher.IInjection() {
				public boolean m_injected;
				public boolean m_processing;
				@Override
				public Boolean process(String msgType, String msg, MessageProxy msg1) {
					if ("l".equals(msgType)
							&& msg1.message().contains("54=")) {

						if (m_processing) {
							// our own injected message passing through
							return null;
						}
						if (m_injected) {
							// already injected once
							return true;
						}
						m_processing = true;
						Dispatcher dispatcher = control().connection().dispatcher();
						if (dispatcher != null) {
							dispatcher.testFixMessage(OrderListUtils.getOCAInjectionStringMessage(msg1.message(), msg));
							dispatcher.removeInjection(this);
						}
						m_processing = false;
						m_injected = true;
						return true;
					}
					return null;
				}
			});
			Toast.makeText(activity, "Added injection for oca orders.", Toast.LENGTH_SHORT).show();
		}
	}

	public final void showToastInUi(final Context context, final String text, final int length) {
		BaseTwsPlatform.invokeInUIThread(() -> Toast.makeText(context, text, length).show());
	}

	static public void init() {
		try {
			if (INSTANCE == null) {
				INSTANCE = new PrivateHotKeyManager();
				BaseUIUtil.s_isPrivateHotKeyManagerInaccessible = false;
			}
		}
		catch (Exception e){
			BaseUIUtil.s_isPrivateHotKeyManagerInaccessible = true;
			S.err("PrivateHotKeyManager access error: " + e, e);
		}
	}
	static public String addQuote(QuotePersistentItem quotePersistentItem) {

		IQuotePageStorage quotePageStorage = WatchlistSyncHelper.currentStorage();
		List<QuotePagePersistentItem> quotePages = quotePageStorage.quotePages();
		if (quotePages.size() > 0) {
			List<QuotePersistentItem> quotes = quotePages.get(0).quotes();
			QuotePersistentItem exists = null;
			for (QuotePersistentItem quotePersistentItemItem : quotes) {
				if (quotePersistentItemItem.conidEx().equals(quotePersistentItem.conidEx())) {
					exists = quotePersistentItemItem;
					break;
				}
			}
			if (exists == null) {
				quotes.add(quotePersistentItem);
				quotePageStorage.saveQuotePages(quotePages, null);
				return "Quote with conidEx=" + quotePersistentItem.getConidExch() + " added to first page.";
			}
			else {
				return "Quote with conidEx=" + exists.getConidExch() + " already exists to first page.";
			}
		}
		else {
			return "no pages to add quote";
		}
	}

	static public void clearMiscUrls(Activity activity) {
		SharedPersistentStorage.instance().onMiscUrls(new HashMap<>());
		Toast.makeText(activity, "MiscUrls data cleared", Toast.LENGTH_SHORT).show();
	}

	static public void updateMiscUrls(final Activity activity) {

		Map<String, String> miscUrls = SharedPersistentStorage.instance().miscUrls();
		StringBuilder urls = new StringBuilder();
		for (String key: miscUrls.keySet()) {
			if (urls.length() > 0) {
				urls.append("\n");
			}
			urls.append(key);
			urls.append("=");
			urls.append(miscUrls.get(key));
		}

		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("Update MISC urls")
				.setMessage("Separate Urls with \"new line\"")
				.create();

		final EditText editText = new EditText(dialog.getContext());
		editText.setText(urls.toString());
		dialog.setView(editText);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String items = editText.getText().toString();
						AbstractConfigMap<String> data = new AbstractConfigMap<>() {
							@Override
							public String fieldSeparator() {
								return "\n";
							}

							@Override
							public IParser<String, String> getParser() {
								return STRING_TRIM_PARSER;
							}
						};
						data.decode(items);
						SharedPersistentStorage.instance().onMiscUrls(data);
						MiscUrlsProcessor.simulateMiscUrlsUpdate(data);
						Toast.makeText(activity, "MiscUrls has been updated", Toast.LENGTH_SHORT).show();
					}
				});

		dialog.show();
	}
}
