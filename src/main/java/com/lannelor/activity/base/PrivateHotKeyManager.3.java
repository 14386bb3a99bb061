package com.lannelor.activity.base;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import com.lannelor.handydsa.R;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.ILoginSubscription;
import com.lannelor.shared.bulletin.BulletinsMessageHandler;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import connect.Dispatcher;

import contract.ConidEx;
import contract.SecType;

import control.AbstractRecord;
import control.Control;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import messages.FixParsingHelper;
import messages.FixToken;
import messages.MessageProxy;
import messages.tags.FixTags;
import notify.NotifyBulletinMessage;
import org.json.JSONException;
import utils.S;

/**
 * Manager of all hotkeys.
 */
public class PrivateHotKeyManager extends BasePrivateHotkeyManager {

	public static PrivateHotKeyManager INSTANCE;

	public final String[][] ARR;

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
							Config.INSTANCE.paperTradingLogonState(0);
							Toast.makeText(activity, "Saved  \"NO Real logon seen\"", Toast.LENGTH_SHORT).show();;
						}
						else if ( which == 4) {
							Config.INSTANCE.paperTradingLogonState(1);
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
		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(builder.getContext());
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

	public abstract class EditTextDialog {
		public EditTextDialog(final Context context, final String title) {
			this(context, title, "");
		}		
		public EditTextDialog(final Context context, final String title, final String initialText) {
			this(context, title, initialText, null);
		}
		public EditTextDialog(final Context context, final String title, final String initialText, String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final EditText input = new EditText(builder.getContext());
			input.setText(initialText);
			input.setSingleLine(true);
			builder.setView(input)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString();
						onOK(text);
					}
				})
				.create()
				.show();
		}
		public abstract void onOK(String text);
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

	public interface ActivityRunnable {
		void run(Activity activity) throws JSONException;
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
		public Boolean process(String s, String s1, MessageProxy proxy) {
			if (!m_active) {
				return null;
			}
			if ("".equals(s)) {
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
		public Boolean process(String s, String s1, MessageProxy messageProxy) {
			if ("".equals(s)) {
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
