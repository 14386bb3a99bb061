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
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatDialog;
import androidx.preference.Preference;
import chart.StudiesConfigParser;
import chart.StudiesSettings;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.auth.ADsaManager;
import com.lannelor.shared.fyi.FyiUnreadCounterMgr;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.util.BadgeUtils;
import com.connection.auth2.AuthenticationMessageXYZ;
import contract.ConidEx;
import history.StudyLineData;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import orders.OrderTypeToken;
import org.json.JSONException;
import utils.BaseDeviceInfo;
import utils.TimedCounter;
import android.app.Dialog;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.ILoginSubscription;
import com.lannelor.shared.bulletin.BulletinsMessageHandler;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import control.AbstractRecord;
import control.TradingModes;
import java.util.Comparator;
import java.util.Date;
import messages.FixParsingHelper;
import messages.FixToken;
import notify.NotifyBulletinMessage;

/**
 * Manager of all hotkeys.
 */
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

			if (target != null && !(target instanceof IWebDrivenContextProvider)) {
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
						AbstractConfigMap data = new AbstractConfigMap() {
							@Override
							public String fieldSeparator() {
								return "\n";
							}

							@Override
							public IParser getParser() {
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

    public List m_keys;
    public StringBuffer m_pressedChars = new StringBuffer();
    public StringBuffer m_typedChars = new StringBuffer();
    public final String[][] LONG_WATCHLIST = { {} };
    public final String MD_INTERCEPTOR_MESSAGE = "%s MD interceptor: %s";
    public final PrivateKey[] COMMON_KEYS = { createImprovedStudiesSimulationPrivateKey(), createEnableImprovedStudiesPrivateKey() };
    public final PrivateKey[] KEYS = {};

    public interface ActivityRunnable {
        void run(Activity activity) throws JSONException;
    }

    public static void allowNewStyleDemoUser(Activity activity) {
        Toast.makeText(activity,
                String.format("New Style Demo User is switched %s",
                        (Control.NEW_STYLE_DEMO_USER ^= true) ? "" : "OFF"), Toast.LENGTH_SHORT).show();
    }

    // Replaces all quote pages with test pages, one page per row of conids.
    public static void fill(Activity activity, String[][] pagesConids) {
        IQuotePageStorage storage = WatchlistSyncHelper.currentStorage();
        List pages = storage.quotePages();
        pages.clear();
        int pageNumber = 1;
        for (String[] conids : pagesConids) {
            QuotePagePersistentItem page = new QuotePagePersistentItem(new QuotePage("TEST_" + pageNumber, true, false,
                    WatchlistSyncHelper.LAYOUT_TYPE));
            pages.add(page);
            List quotes = page.quotes();
            for (String conid : conids) {
                quotes.add(new QuotePersistentItem.Builder(new ConidEx(conid)).build());
            }
            pageNumber++;
        }
        storage.saveQuotePages(pages, null);
        Toast.makeText(activity, "Pages filled.", Toast.LENGTH_SHORT).show();
    }

    public final void maxLists(Activity activity, int count) {
        QuotesPageTracker.MAX_PAGE_NUMBER = count;
        String[][] pagesConids = new String[count][];
        for (int index = 0; index < count; index++) {
            pagesConids[index] = LONG_WATCHLIST[0];
        }
        fill(activity, pagesConids);
    }

    // Clears and deletes the per-user storage preference files, keeping the common storage file.
    public static void cleanupUserFiles() {
        Context applicationContext = TwsApp.instance().getApplicationContext();
        File prefsDir = new File(applicationContext.getFilesDir(), "../shared_prefs");
        for (File prefsFile : prefsDir.listFiles()) {
            String name = prefsFile.getName();
            if (prefsFile.isFile() && name.startsWith("com.lannelor.handydsa.persistance.storage.")
                    && !name.equals("com.lannelor.handydsa.persistance.storage.xml")) {
                SharedPreferences.Editor editor = applicationContext.getSharedPreferences(name.substring(0,
                        name.length() - 4), Context.MODE_APPEND).edit();
                editor.clear();
                S.log("Clear=" + editor.commit() + ", Delete=" + prefsFile.delete() + " " + prefsFile.getAbsolutePath(), true);
            }
        }
        S.log("Completed deleting storage files from " + prefsDir.getAbsolutePath(), true);
    }

    public static void openKeyboardOnFifthClick(IFiveClickDebug activity) {
        if (activity.installFifthClick()) {
            View view = activity.fifthClickView();
            if (view instanceof ImageView) {
                view.setOnClickListener(new View.OnClickListener() {
                    public final TimedCounter fifthClickCounter = new TimedCounter(5, new Runnable() {
                        @Override
                        public void run() {
                            activity.onFifthClick();
                        }
                    }, 2000L);

                    @Override
                    public void onClick(View clicked) {
                        fifthClickCounter.increment();
                    }
                });
            }
        }
    }

    public static String addQuote(int conid, String exchange) {
        return addQuote(new QuotePersistentItem.Builder(new ConidEx(conid, exchange)).build());
    }

    public static String addQuote(String conidEx) {
        return addQuote(new QuotePersistentItem.Builder(new ConidEx(conidEx, true)).build());
    }

    public static void simulateMsg(String message) {
        byte[] bytes = message.getBytes();
        Control.instance().connection().data().putBytes(bytes, bytes.length);
    }

    public static void simulateMsgAnyLength(String message) {
        // message length, left-padded with zeros to 4 digits
        String length;
        for (length = "" + message.length(); length.length() < 4; length = "0" + length) {}
        byte[] bytes = String.format("", length, message).getBytes();
        Control.instance().connection().data().putBytes(bytes, bytes.length);
    }

    public static boolean adsa(Activity activity) {
        S.err("dsaStarted=" + ADsaManager.startSdsa(activity, "base64_string"));
        return true;
    }

    public static void testAsyncNotifications(int delay) {
        new Thread() {
            @Override
            public void run() {
                Dispatcher dispatcher = Control.instance().connection().dispatcher();
                PrivateHotKeyManager.runMessage(dispatcher,
                        "", delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "",
                        delay);
                PrivateHotKeyManager.runMessage(dispatcher, "", delay);
                PrivateHotKeyManager.runMessage(dispatcher, "", delay);
                PrivateHotKeyManager.runMessage(dispatcher, "", delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "", delay);
                PrivateHotKeyManager.runMessage(dispatcher, "", delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "",
                        delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "", delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "",
                        delay);
            }
        }.start();
    }

    public static void testAsyncRatingWizard(int delay) {
        new Thread() {
            @Override
            public void run() {
                PrivateHotKeyManager.runMessage(Control.instance().connection().dispatcher(),
                        "", delay);
            }
        }.start();
    }

    public static void testAsyncPrompts(int delay) {
        new Thread() {
            @Override
            public void run() {
                Dispatcher dispatcher = Control.instance().connection().dispatcher();
                PrivateHotKeyManager.runMessage(dispatcher,
                        "",
                        delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "",
                        delay);
                PrivateHotKeyManager.runMessage(dispatcher,
                        "",
                        delay);
            }
        }.start();
    }

    // Feeds the message to the dispatcher on a new thread, then waits the given delay.
    public static void runMessage(Dispatcher dispatcher, String message, int delay) {
        new Thread() {
            @Override
            public void run() {
                dispatcher.testFixMessage(message);
            }
        }.start();
        BaseUIUtil.sleep(delay);
    }

    // Toggles the injection; returns true if it was added.
    public static boolean addOrRemoveInjection(Dispatcher.IInjection injection, Activity activity, String addMessage, String removeMessage) {
        Dispatcher dispatcher = Control.instance().connection().dispatcher();
        if (dispatcher.containsInjection(injection)) {
            dispatcher.removeInjection(injection);
            if (BaseUtils.isNotNull(removeMessage)) {
                Toast.makeText(activity, removeMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        dispatcher.addInjection(injection);
        if (BaseUtils.isNotNull(addMessage)) {
            Toast.makeText(activity, addMessage, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public final boolean addOrRemoveMDInjection(Dispatcher.IInjection injection, Activity activity, String description) {
        return addOrRemoveInjection(injection, activity, String.format(MD_INTERCEPTOR_MESSAGE, "Add", description),
                String.format(MD_INTERCEPTOR_MESSAGE, "Remove", description));
    }

    public static void installPreferenceClickListener(Preference preference, Activity activity) {
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference clicked) {
                    PrivateHotKeyManager.showHotkeyDialog(activity);
                    return true;
                }
            });
        }
    }

    public static void showHotkeyDialog(Activity activity) {
        AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(activity);
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.page_rename_dialog, null);
        EditText entry = (EditText) view.findViewById(R.id.entry_edit);
        entry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});
        AlertDialog dialog = builder.setView(view).setTitle("Enter debug hotkey").create();
        dialog.setButton(AppCompatDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String text = entry.getText().toString();
                if (text.length() > 0) {
                    INSTANCE.m_typedChars.setLength(0);
                    INSTANCE.m_pressedChars.setLength(0);
                    boolean handled = false;
                    for (char c : text.toCharArray()) {
                        if (PrivateHotKeyManager.onChar(c, activity)) {
                            handled = true;
                            break;
                        }
                    }
                    if (!handled) {
                        Toast.makeText(activity, "No valid hotkey detected", Toast.LENGTH_SHORT).show();
                    }
                }
                dialog.dismiss();
            }
        });
        entry.addTextChangedListener(getHotkeyTextWatcher(activity, dialog));
        dialog.show();
    }

    public static TextWatcher getHotkeyTextWatcher(Activity activity, AlertDialog dialog) {
        return new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                try {
                    if (count > 0 && text.length() > 0
                            && PrivateHotKeyManager.onChar(text.charAt(text.length() - 1), activity)) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    S.err("Failed to process typed key", e);
                }
            }
        };
    }

    // Only printable ASCII characters are taken into account.
    public static boolean onChar(char c, Activity activity) {
        return c > '\u001f' && c < '\u007f' && INSTANCE.textTyped(c, activity);
    }

    public final boolean textTyped(char c, Activity activity) {
        return processKey(c, activity, m_typedChars);
    }

    @Override
    public void keyReleased(char c, Activity activity) {
        if (c > '\u001f' && c < '\u007f') {
            processKey(c, activity, m_pressedChars);
        }
    }

    // Appends the char to the buffer and runs the key whose name matches it. While the buffer is only a
    // prefix of some key the buffers are kept; otherwise they are reset, restarting with this char if no key ran.
    public final boolean processKey(char c, Activity activity, StringBuffer buffer) {
        buffer.append(Character.toLowerCase(c));
        String typed = buffer.toString();
        Iterator iterator = keys().iterator();
        boolean reset = true;
        boolean executed = false;
        while (iterator.hasNext()) {
            PrivateKey key = (PrivateKey) iterator.next();
            if (key.key().equals(typed)) {
                m_typedChars.setLength(0);
                m_pressedChars.setLength(0);
                if (Config.INSTANCE.debugKeys() || key.forced() || BaseDeviceInfo.instance().isDevelopmentVersion()) {
                    key.run(activity);
                    executed = true;
                }
                break;
            }
            if (key.key().startsWith(typed)) {
                reset = false;
                break;
            }
        }
        if (reset) {
            m_pressedChars.setLength(0);
            m_typedChars.setLength(0);
            if (!executed) {
                m_pressedChars.append(Character.toLowerCase(c));
                m_typedChars.append(Character.toLowerCase(c));
            }
        }
        return executed;
    }

    public static void simulateStudiesConfig(Activity activity) {
        StudiesSettings.applyConfig(null,
                "#S|BB/Bollinger Bands|SRC/Source/SRC/*:TRADES;CASH:MIDPOINT|BA/Base Average/BA/*:EMA|PRD/Period/I[0;1000]/*:9|STD/Standard Deviation/D[0;10.0;#.0]/*:2.0|#S|EMA/Exponential Moving Average|SRC/Source/SRC/*:TRADES;CASH:MIDPOINT|IPR/Input Price/IPR/*:Close|PRD/Period/I[0;1000]/*:9|#T|BA/*/EMA;WMA;SMA|BA/CASH/EMA;WMA|IPR/*/Close;VWAP/Time Avg;Avg. Of High Low Close|SRC/*/TRADES;MIDPOINT|SRC/CASH/MIDPOINT|");
        StudiesSettings.applyUserConfig(Config.INSTANCE.chartUserStudiesConfig());
        Toast.makeText(activity, "Studies Config applied", Toast.LENGTH_SHORT).show();
    }

    // Intercepts the first combo order message and replays it with the MIT order type.
    public static void simulateComboMit(Activity activity) {
        Control.instance().connection().dispatcher().addInjection(new Dispatcher.IInjection() {
            @Override
            public Boolean process(String type, String id, MessageProxy msg) {
                Object secType = msg.idMap().get(Integer.valueOf(FixTags.SEC_TYPE.fixId()));
                if ("".equals(type) && BaseUtils.equals(secType, SecType.BAG.key())) {
                    Control.instance().connection().dispatcher().removeInjection(this);
                    String mitKey = OrderTypeToken.MIT.key();
                    String message = msg.message();
                    StringBuilder builder = new StringBuilder();
                    FixTags.FixTagDescription description = FixTags.ORDER_TYPE;
                    String modifiedMessage = message.replaceAll(builder.append(description.fixId()).append("").toString(),
                            new StringBuilder().append(description.fixId()).append("=").append(mitKey).append("")
                                    .toString());
                    Control.instance().connection().dispatcher().testFixMessage(modifiedMessage);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Object description1 = msg.idMap().get(FixTags.CONTRACT_DESCRIPTION_1.fixId());
                            Object description2 = msg.idMap().get(FixTags.CONTRACT_DESCRIPTION_2.fixId());
                            Toast.makeText(activity, String.format("Simulated '%s' Order Type for order '%s'",
                                    mitKey, description1 + ":" + description2), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return Boolean.TRUE;
                }
                return null;
            }
        });
        Toast.makeText(activity, "Added interceptor to simulate MIT Order Type for Combo", Toast.LENGTH_SHORT).show();
    }

    public static PrivateKey createImprovedStudiesSimulationPrivateKey() {
        return new PrivateKey("istud", true, new ActivityRunnable() {
            @Override
            public void run(Activity activity) {
                StudyLineData.DEF_FORMAT = StudyLineData.StudyLineFormat.DOT;
                StudyLineData.DEF_BRUSH = 6;
                StudiesConfigParser.SIMULATION_ON = true;
                Toast.makeText(activity, "ImprovedStudies simulation enabled", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static PrivateKey createEnableImprovedStudiesPrivateKey() {
        return new PrivateKey("allowis", new ActivityRunnable() {
            @Override public void run(Activity activity) {
                BaseClient.s_enableImprovedStudies = !BaseClient.s_enableImprovedStudies;
                Toast.makeText(activity, "ImprovedStudies allowed: " + BaseClient.s_enableImprovedStudies, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showFyiCountDialog(final Activity activity) {
        AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(activity);
        LayoutInflater factory = LayoutInflater.from(builder.getContext());
        final View view = factory.inflate(R.layout.page_rename_dialog, null);
        final EditText entry = (EditText)view.findViewById(R.id.entry_edit);
        final AlertDialog dialog = builder.setView(view).setTitle("Enter FYI count").create();
        dialog.setButton(AppCompatDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String count = entry.getText().toString();
                FyiUnreadCounterMgr.INSTANCE.setSimulated(count, activity);
                dialog.dismiss();
                Toast.makeText(activity, "" + count, Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    public static void showBadgeCountDialog(final Activity activity) {
        AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(
                activity);
        LayoutInflater factory = LayoutInflater.from(builder.getContext());
        final View view = factory.inflate(R.layout.page_rename_dialog, null);
        final EditText entry = (EditText) view.findViewById(R.id.entry_edit);
        final AlertDialog dialog = builder.setView(view).setTitle("Enter badge count").create();
        dialog.setButton(AppCompatDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                try {
                    BadgeUtils.setBadgeCount(Integer.parseInt(entry.getText().toString()));
                    Toast.makeText(activity, "Badge simulated", Toast.LENGTH_SHORT).show();
                } catch (NumberFormatException nfe) {
                    Toast.makeText(activity, "Please provide a number", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(activity, "Badge not working", Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }

    public static void simulateNeededSsl(Activity activity) {
        Toast.makeText(activity, String.format(" Switched 'NEED SSL' simulation %s (OP4966).", AuthenticationMessageXYZ.simulateNeedSsl() ? "" : "OFF"), Toast.LENGTH_SHORT).show();
    }

    public final List keys() {
        if (m_keys == null) {
            m_keys = new ArrayList();
            m_keys.addAll(Arrays.asList(COMMON_KEYS));
            m_keys.addAll(Arrays.asList(KEYS));
        }
        return m_keys;
    }

	public final String[][] ARR = {};

	public static void showBulletin(final Activity activity, String text) {
		
		Toast.makeText(activity, "Bulletin Simulation", Toast.LENGTH_SHORT).show();
		
		CharSequence date = DateFormat.format("", new Date(System.currentTimeMillis()));
		
		final StringBuilder bltBuilder = new StringBuilder(new StringBuilder()
				.append("").append(text).append("").append((Object) date)
				.append("").append(Math.abs((int) (System.currentTimeMillis() >> 10)))
				.toString());
		
		ILoginSubscription loginSubcription = SharedFactory.getClient().loginSubscription();
		if (loginSubcription != null) {
			final BulletinsMessageHandler macro = loginSubcription.asyncNotificationManager().bulletinsMessageHandler();
			
			AWorker.instance().addTask(new Runnable() {
			@Override
			public void run() {
				macro.bulletinNotify(new NotifyBulletinMessage(new MessageProxy(bltBuilder.toString())));
				}
			});
		} else {
			S.err("no loginSubscription");
		}

	}

	/**
	 * Verification if GooglePlayServices are available.
	 *
	 * @param activity the activity
	 */
	public static void 	checkGooglePlayServices(Activity activity) {
		try {
			int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
			if (playServicesStatus == ConnectionResult.SUCCESS) {
				Toast.makeText(activity, "GooglePlayServices are available", Toast.LENGTH_SHORT).show();
			} else {
				boolean recoverable = GooglePlayServicesUtil.isUserRecoverableError(playServicesStatus);
				Toast.makeText(activity, "GooglePlayServices are NOT available. " + "recoverable=" + recoverable, Toast.LENGTH_SHORT).show();
				if (recoverable) {
					Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(playServicesStatus, activity, 2222);
					if (errorDialog != null) {
						errorDialog.show();
					}
				}
			}
		} catch (Throwable tr) {
			S.err("checkGooglePlayServices error: " + tr, tr);
			Toast.makeText(activity, "GooglePlayServices error: " + tr, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Resets the Rtao welcome screen state.
	 * <p>
	 * <li>it will cause the screen to be shown on the next setup of rtao signup
	 *
	 * @param activity the activity
	 */
	public static void resetRtaoWelcomeState(Activity activity) {
		com.lannelor.shared.persistent.Config.INSTANCE.welcomeSecreen(false);
		Toast.makeText(activity, "Real Time Account Opening (RTAO) Welcome Screen will be shown again", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a drop-down of paper account simulation options, including resetting the Real logon state.
	 */
	public static void showPaperAccountSimulationDropDown(final Activity activity) {
		final IUserPersistentStorage storage = UserPersistentStorage.instance();

		final String s1 = "Reset Prod Approve Accept(Order Placement)";
		final String s2 = "Set ORDANYMD as \"seen\"";
		final String s3 = "Reset ORDANYMD \"seen\"";
		final String s4 = "NO Real logon seen";
		final String s5 = "Real logon seen";

		final  String[] items = {s1, s2, s3, s4, s5};

		BaseUIUtil.createDialogBuilder(activity)
				.setTitle("Select item to apply")
				.setItems(items, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if ( which == 0) {
							if ( storage != null) {
								storage.paperAccountNoLongerInPreviewModeAccepted(false);
								Toast.makeText(activity, "PAPER Account \"No longer in Preview\" acceptance has been cleared out.", Toast.LENGTH_SHORT).show();;
							}
							else {
								Toast.makeText(activity, "UserStorage not initialized(you should be logged in).", Toast.LENGTH_SHORT).show();
							}
						}

						else if ( which == 1) {
							if ( storage != null) {
								storage.appHaveSeenProdAccountAproveTag(true);
								Toast.makeText(activity, "ORDANYMD has been set as \"seen\"", Toast.LENGTH_SHORT).show();;
							}
							else {
								Toast.makeText(activity, "UserStorage not initialized(you should be logged in).", Toast.LENGTH_SHORT).show();
							}
						}
						else if ( which == 2) {
							if ( storage != null) {
								storage.appHaveSeenProdAccountAproveTag(false);
								Toast.makeText(activity, "ORDANYMD has been set as \"NONE-seen\"", Toast.LENGTH_SHORT).show();;
							}
							else {
								Toast.makeText(activity, "UserStorage not initialized(you should be logged in).", Toast.LENGTH_SHORT).show();
							}
						}
						else if ( which == 3) {
							Config.INSTANCE.paperTradingLogonState(TradingModes.NO_REAL_LOGON_SEEN);
							Toast.makeText(activity, "Saved  \"NO Real logon seen\"", Toast.LENGTH_SHORT).show();;
						}
						else if ( which == 4) {
							Config.INSTANCE.paperTradingLogonState(TradingModes.REAL_LOGON_SEEN);
							Toast.makeText(activity, "Saved  \"Real logon seen\"", Toast.LENGTH_SHORT).show();;
						}
					}
				}
				)
				.create()
				.show();
	}

	/**
	 * Shows dialog to add a new contract
	 * */
	public static void showAddContractDialog(final Activity activity) {
		final AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(activity);
		LayoutInflater inflater = LayoutInflater.from(builder.getContext());
		final View layout = inflater.inflate(R.layout.page_rename_dialog, null);
		final EditText tf = (EditText) layout.findViewById(R.id.entry_edit);
		tf.setFilters(new InputFilter[] {  });
		tf.setHint("");

		final AlertDialog dialog = builder
		.setView(layout)
		.setTitle("Enter ConidEx keys string")
		.create();

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String addKeys = tf.getText().toString();
			try{
				ConidEx conid = new ConidEx(addKeys);
				QuotePersistentItem item = new QuotePersistentItem.Builder(conid).build();
				String msg = addQuote(item);
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(activity, "Failed to parse ConidEx!"+addKeys, Toast.LENGTH_LONG).show();
			}
		}
		});
		dialog.show();
	}

	/**
	 * Shows dialog to specify particular message to suppress in dialog to be shown by the server.
	 * <p>
	 * <li> will collect all suppressed messages in {@linkplain UserPersistentStorage}
	 *
	 * @param activity the activity
	 */
	public static void suppressMessage(Activity activity) {
		AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder(activity);

		final EditText msgTypeTW = new EditText(builder.getContext());
		msgTypeTW.setHint("Enter message TYPE");

		final EditText saveValueTW = new EditText(builder.getContext());
		saveValueTW.setHint("Enter Value to save");
		saveValueTW.setText( "Accept and Continue");

		ViewGroup vg = (ViewGroup) LayoutInflater.from(builder.getContext()).inflate(R.layout.position_data_new, null);
		vg.removeAllViews();
		vg.addView(msgTypeTW);
		vg.addView(saveValueTW);

		final AlertDialog dialog = builder
				.setView(vg)
				.setTitle("Enter message TYPE")
				.create();

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				String msgType = msgTypeTW.getText().toString().trim();
				if (BaseUtils.isNull(msgType)) {
					Toast.makeText(activity, "TYPE is empty", Toast.LENGTH_SHORT).show();
				} else {
					IUserPersistentStorage us = UserPersistentStorage.instance();
					if (us != null) {
						us.serverSuppressedMessages().put(msgType, saveValueTW.getText().toString());
						us.saveServerSuppressedMessages();
						Toast.makeText(activity, String.format("Simulated to have suppressed message with TYPE='%s'", msgType), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, "Login to have initialized User Persistent Storage", Toast.LENGTH_SHORT).show();
					}

					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}

	public void showAllHotkeysDialog(final Activity context) {

		View content = LayoutInflater.from(context).inflate(R.layout.private_hot_key_dialog, null);
		SearchView searchView = (SearchView) content.findViewById(R.id.search_hot_key_text);
		ListView listView = (ListView) content.findViewById(R.id.hot_key_list);

		final PrivateKey[] keysToStart = new PrivateKey[keys().size()];
		keys().toArray(keysToStart);
		Arrays.sort(keysToStart, new Comparator<PrivateKey>() {
			@Override
			public int compare(PrivateKey lhs, PrivateKey rhs) {
				return lhs.toString().compareTo(rhs.toString());
			}
		});
		final HotKeyDataAdapter adapter = new HotKeyDataAdapter(context, R.layout.private_hotkey_item, keysToStart);
		listView.setAdapter(adapter);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				adapter.getFilter().filter(newText);
				return true;
			}
		});

		AlertDialog.Builder inputBox = new AlertDialog.Builder(context);
		inputBox.setTitle("Enter debug Hot-Key");
		inputBox.setView(content);
		final AlertDialog alertDialog = inputBox.create();
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		alertDialog.show();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
				PrivateKey item = (PrivateKey) adapterView.getItemAtPosition(i);
				if (item != null) {
					item.run(context);
				}
				alertDialog.dismiss();
			}
		});
	}

	public abstract class ComboDialog {
		public ComboDialog(final Context context, final String title, final String[] items) {
			new AlertDialog.Builder(context)
				.setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = items[which];
						onSelected(text);
					}
				})
				.create()
				.show();
		}
		public abstract void onSelected(String text);
	}

	public static class HotKeyDataAdapter extends ArrayAdapter<PrivateKey> {

		public final List m_fullList;
		public List m_afterFilteringObjects;
		public final LayoutInflater m_inflater;
		public final int m_viewResourceId;
		public HotkeyFilter m_filter;

		public HotKeyDataAdapter(@NonNull Context context, int resource, @NonNull PrivateKey[] objects) {
			super(context, resource, objects);
			m_inflater = LayoutInflater.from(context);
			m_viewResourceId = resource;
			m_fullList = Arrays.asList(objects);
			m_afterFilteringObjects = m_fullList;
		}

		@Override
		public PrivateKey getItem(int position) {
			return (PrivateKey)m_afterFilteringObjects.get(position);
		}

		@Override
		public int getCount() {
			return m_afterFilteringObjects.size();
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			if (convertView == null) {
				convertView = m_inflater.inflate(m_viewResourceId, parent, false);
			}

			PrivateKey item = getItem(position);
			if (item != null) {
				View withDescription = convertView.findViewById(R.id.keyWithDescription);
				TextView onlyKey = (TextView) convertView.findViewById(R.id.onlyKeyValue);
				if (BaseUtils.isNotNull(item.description())) {
					BaseUIUtil.visibleOrGone(withDescription, true);
					BaseUIUtil.visibleOrGone(onlyKey, false);
					TextView key = (TextView) convertView.findViewById(R.id.keyValue);
					TextView description = (TextView) convertView.findViewById(R.id.keyDescription);

					key.setText(item.key());
					description.setText(item.description());
				} else {
					onlyKey.setText(item.key());
					BaseUIUtil.visibleOrGone(withDescription, false);
					BaseUIUtil.visibleOrGone(onlyKey, true);
				}
			}

			return convertView;
		}

		/**
		 * Returns a filter that can be used to constrain data with a filtering pattern.
		 *
		 * @return a filter used to constrain data
		 */
		@NonNull
		@Override
		public Filter getFilter() {
			if (m_filter == null) {
				m_filter = new HotkeyFilter();
			}
			return m_filter;
		}

		/**
		 * Key filtering implementation class.
		 */
		public class HotkeyFilter extends Filter {
			@Override
			public FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				String keyText = constraint.toString().toLowerCase().trim();
				List list = new ArrayList();
				if (BaseUtils.isNull(keyText)) {
					list.addAll(m_fullList);
				} else {
					for (PrivateKey item : (List<PrivateKey>) m_fullList) {
						boolean found = BaseUtils.isNotNull(item.description()) && item.description().toLowerCase().contains(keyText);
						if (item.key().toLowerCase().contains(keyText) || found) {
							list.add(item);
						}
					}
				}

				results.count = list.size();
				results.values = list;
				return results;
			}

			@Override
			public void publishResults(CharSequence constraint, FilterResults results) {
				if (results.values != null && results.values instanceof List) {
					m_afterFilteringObjects = (List)(results.values);
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			}
			
		}
		
	}

	public static class BondChartInjector implements Dispatcher.IInjection {

		public static final String[] ARR = new String[] {"", "", "", ""};

		public List m_serverIds = new ArrayList();

		public final String m_sourcePrice;
		public final String m_sourcePrices;
		public boolean m_active = true;

		public BondChartInjector(String source) {
			m_sourcePrice = source;
			ArrayList sourceArr = new ArrayList(Arrays.asList(ARR));
			sourceArr.remove(m_sourcePrice);
			sourceArr.add(0, m_sourcePrice);
			StringBuilder sb = new StringBuilder();
			for (String s : (ArrayList<String>)sourceArr) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(s);
			}
			m_sourcePrices = sb.toString();
		}

		@Override
		public Boolean process(String messageType, String requestId, MessageProxy proxy) {
			if (!m_active) {
				return null;
			}
			if ("".equals(messageType)) {
				final int secTypeTag = FixTags.SEC_TYPE.fixId();
				final int serverIdTag = FixTags.SERVER_ID.fixId();
				final int availableChartPeriodsTag = FixTags.AVAILABLE_CHART_PERIODS.fixId();
				String origPrice = proxy.message();
				utils.ArrayList tokenMap = FixParsingHelper.splitByMarkersToList(new int[] {FixTags.SERVER_ID.fixId()}, origPrice, false);
				int rows = tokenMap.size();
				S.err("got MKT msg; rows="+rows);
				List<String> additionalPrices = new ArrayList<>();				
				for (int rowId = 0; rowId < rows; rowId++) {
					utils.ArrayList rowData = (utils.ArrayList) tokenMap.get(rowId);
					int count = rowData.size();
					S.err("  row["+rowId+"] tokens:"+count);
					String serverId = null;
					String secType = null;
					boolean hasAvailableChartPeriodsTag = false;
					for (int tokenId = 0; tokenId < count; tokenId++) {
						FixToken token = (FixToken) rowData.get(tokenId);
						int tag = token.tag();
						String value = token.getString();

						if (tag == serverIdTag) {
							serverId = value;
							AbstractRecord record = Control.instance().recordManager().getRecordByServerId(serverId);
							S.err("   serverId:"+serverId+";  record:"+record);
							if (record != null) {
								secType = record.secType();
								S.err("     secType:"+secType);
							}
						} else if (tag == secTypeTag) {
							secType = value;
							S.err("   secType:"+value);
						} else if (tag == availableChartPeriodsTag) {
							S.err("   availableChartPeriodsTag:"+value);
							hasAvailableChartPeriodsTag = true;
						}
					}
					if (BaseUtils.isNotNull(serverId) && BaseUtils.isNotNull(secType) && BaseUtils.equals(secType, SecType.BOND.key())) {
						boolean firstTime = !m_serverIds.contains(serverId);
						if (firstTime || hasAvailableChartPeriodsTag) {
							S.err("    ! GOT BOND. serverId=" + serverId+"; firstTime="+firstTime+"; hasAvailableChartPeriodsTag="+hasAvailableChartPeriodsTag);
							additionalPrices.add(new StringBuilder()
									.append("").append(serverId)
									.append("").append(m_sourcePrices)
									.append("")
									.toString());
							if (firstTime) {
								m_serverIds.add(serverId);
							}
						}		
					}
				}
				if (!additionalPrices.isEmpty()) {
					m_active = false;
					Control.instance().connection().dispatcher().testFixMessage(origPrice);
					S.err("        simulating "+m_sourcePrice+" as first source for "+additionalPrices.size()+" bond rows");
					for (String addPrice : additionalPrices) {
						Control.instance().connection().dispatcher().testFixMessage(addPrice);
					}
					m_active = true;
					return Boolean.TRUE;
				}
			}
			return null;
		}
		
	}
	
	public static class MDKillingInjection implements Dispatcher.IInjection {
		public FixTags.FixTagDescription m_mdFixTag;

		public MDKillingInjection(FixTags.FixTagDescription mdFixTag) {
			m_mdFixTag = mdFixTag;
		}

		@Override
		public Boolean process(String messageType, String requestId, MessageProxy messageProxy) {
			if ("".equals(messageType)) {
				if (messageProxy.message().contains(m_mdFixTag.fixId()+"=")) {
					
					String cut = messageProxy.message().replaceAll(m_mdFixTag.fixId()+"", "");

					Control.instance().connection().dispatcher().testFixMessage(cut);
					return Boolean.TRUE;
				}
			}
			return null;
		}
		
	}

	public static PrivateHotKeyManager instance() {
		return INSTANCE;
	}
}
