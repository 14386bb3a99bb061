/*
 * Hosts the watchlist library web app in a web-driven fragment and mirrors the header state it
 * reports onto the native toolbar and a tab strip. createSubscription copies the launch arguments
 * (library tab, open mode) into the subscription. The public header and tab methods post their UI
 * work to the activity's UI thread and keep the latest title, actions and root flag in fields, so
 * onResumeGuarded can reapply them. Tab and toolbar clicks go back to the web app as action codes
 * through the subscription. Dialog 142 confirms adding a watchlist and dialog 103 creates one.
 */
package com.lannelor.activity.fenlemex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.activity.quotes.QuotesSubscription;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.scanners.BaseScannerActLogic;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.json.JSONException;

import scanner.ScannerContent;

import melneno.WebAppType;

public class WatchlistLibraryWebAppFragment<Su extends WatchlistLibraryWebAppSubscription> extends
		WebDrivenFragment<Su> implements IPageConfigurable {
	private static final String SELECTED_TAB_KEY = "selectedTab";

	/**
	 * Title pushed by the web app; null makes getTitle fall back to defaultTitle.
	 */
	private String m_title;
	/**
	 * Actions currently on the toolbar, kept so onResumeGuarded can rebuild them; null after
	 * removeHeaderActions.
	 */
	private List<WatchlistLibraryWebAppSubscription.HeaderAction> m_actions;
	/**
	 * True while the web app is on its root page, which selects the menu opener instead of a back
	 * arrow.
	 */
	private boolean m_webappRoot = true;

	// webapp tabs
	private TabLayout m_tabs;

	/**
	 * Tab position from saved state, or -1 for none; addTabs applies it once in place of the web
	 * app's own selection, then resets it.
	 */
	private int m_restoreToTab = -1;
	/**
	 * Confirmation dialog built for id 142, checked by closeDialogsIfNeeded.
	 */
	private AlertDialog m_addBigWLConfirmDlg;

	@Override
	public WebAppType webappType() {
		return WebAppType.IServer;
	}

	@Override
	public Su createSubscription(BaseSubscription.SubscriptionKey key, Object... parameters) {
		// Both argument values are optional: without arguments the tab to select is null and the
		// open mode is left unset.
		Bundle bundle = getArguments();
		Su subscription = subscriptionNewInstance(key);
		WatchlistToCcpStorageMgr.LibraryTab selectedTab = null;
		if (bundle != null) {
			selectedTab = (WatchlistToCcpStorageMgr.LibraryTab) bundle.getSerializable("com.lannelor.activity.ccp_cloud.watchlist.tab");
		}
		subscription.tabToSelect(selectedTab);
		WatchlistLibraryWebAppSubscription.ScreenOpenMode fromConfigurationScreen = bundle != null
				? WatchlistLibraryWebAppSubscription.ScreenOpenMode.byCodeName(
						bundle.getString("com.lannelor.activity.newslistactivity.mode"))
				: null;
		if (fromConfigurationScreen != null) {
			subscription.fromConfigurationScreen(fromConfigurationScreen);
		}
		return subscription;
	}

	/**
	 * The cast to Su is unchecked, so a subclass that binds Su to a subtype supplies its own
	 * instance here.
	 */
	public Su subscriptionNewInstance(BaseSubscription.SubscriptionKey key) {
		return (Su) new WatchlistLibraryWebAppSubscription(key);
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
		super.onCreateGuarded(savedInstanceState);
		// Retaining the instance keeps fields such as m_title and m_actions across configuration
		// changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateViewGuarded(inflater, container, savedInstanceState);
		// Tabs are wired only when a web view exists; otherwise m_tabs stays null and addTabs and
		// removeTabs do nothing.
		if (webView() != null) {
			m_tabs = v.findViewById(R.id.tabs);
			// Selecting a tab sends its tag, the action code set in addTabs, to the web app;
			// unselect and reselect are ignored.
			m_tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					((WatchlistLibraryWebAppSubscription) subscription()).sendHeaderActionToWebApp(
							(String) tab.getTag());
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {

				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {

				}
			});
			// The restored position is applied later, when the web app sends its tabs.
			if (savedInstanceState != null) {
				m_restoreToTab = savedInstanceState.getInt(SELECTED_TAB_KEY, -1);
			}
		}
		String msg = null;
		Bundle args = getArguments();
		if (args != null) {
			msg = args.getString("com.lannelor.activity.open.message");
		}

		// An optional message from the arguments is shown as a long toast each time the view is
		// created.
		if (BaseUtils.isNotNull(msg)) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}

		return v;
	}

	@Override
	public void onSaveInstanceGuarded(Bundle outState) {
		super.onSaveInstanceGuarded(outState);
		if (m_tabs != null) {
			// TabLayout reports -1 when no tab is selected, which matches the "nothing to restore"
			// value.
			outState.putInt(SELECTED_TAB_KEY, m_tabs.getSelectedTabPosition());
		}
	}

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
		if (twsToolbarAccessor() != null) {
			twsToolbarAccessor().setTitle(getTitle(), 0);
			//we need this hack to update state, but not to lose webapp change
			List<WatchlistLibraryWebAppSubscription.HeaderAction> actions = m_actions;
			removeHeaderActions();
			onWebAppRootChange(m_webappRoot);
			if (actions != null) {
				addHeaderActions(actions);
			}
		}
	}

	public void needCreateScanner(Intent data) {
		ScannerContent need = BaseScannerActLogic.createScannerContent(data);
		((WatchlistLibraryWebAppSubscription)getSubscription()).needCreateScanner(need);
	}

	public void resubscribe() {
		((WatchlistLibraryWebAppSubscription)getSubscription()).resubscribe();
	}

	/**
	 * Refreshes the web app and, when a quotes subscription exists, reloads its pages too.
	 */
	public void resubscribeWebAppAndWatchlist() {
		resubscribe();
		QuotesSubscription quotesSubscription = SubscriptionMgr.quotesSubscription();
		if (quotesSubscription != null) {
			quotesSubscription.reLoadPages(false);
		}
	}

	public Dialog createAddWatchlistDialog() {
		return ((WatchlistLibraryWebAppSubscription) getSubscription()).createAddWatchlistDialog(getActivity());
	}

	/**
	 * Reads confirm_text, id, name, read_only (false when absent) and requestID from the
	 * arguments. YES adds the watchlist and removes dialog 142; NO and cancel both report failure
	 * for the same requestID. It runs on creation and again in onPrepareDialog, so a reused dialog
	 * shows the newest arguments.
	 */
	public void setupAddWatchlistConfirmationDialog(AlertDialog dlg, Bundle args) {
		String confirm_text = args.getString("confirm_text");
		final String id = args.getString("id");
		final String name = args.getString("name");
		final Boolean readOnly = args.getBoolean("read_only");
		final String requestID = args.getString("requestID");

		dlg.setMessage(confirm_text);

		dlg.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.YES), (dialog, which) -> {
			((WatchlistLibraryWebAppSubscription) getSubscription()).addWatchList(id, name, readOnly, requestID);
			Activity act = getActivity();
			if (act != null) {
				act.removeDialog(142);
			}
		});

		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.NO), (dialog, which) -> onNegSelectInBigWatchlistDialog(requestID));
		dlg.setOnCancelListener(dialog -> onNegSelectInBigWatchlistDialog(requestID));
	}

	/**
	 * Clears the loading state and answers the web app's request with a failure before closing
	 * dialog 142.
	 */
	private void onNegSelectInBigWatchlistDialog(String requestID) {
		WatchlistLibraryWebAppSubscription subscription = (WatchlistLibraryWebAppSubscription) getSubscription();
		subscription.resetLoadingState();
		subscription.sendFailedResponse(requestID);
		Activity act = getActivity();
		if (act != null) {
			act.removeDialog(142);
		}
	}

	/**
	 * Removes the confirmation dialog only when it is showing, checked on the UI thread.
	 */
	public void closeDialogsIfNeeded() {
		Activity activity = activity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				if (m_addBigWLConfirmDlg != null && m_addBigWLConfirmDlg.isShowing()) {
					getActivity().removeDialog(142);
				}
			});
		}
	}

	/**
	 * Stores the flag and sets the navigation icon: the menu opener at the root, a back arrow
	 * below it.
	 */
	public void onWebAppRootChange(boolean webappRoot) {
		Activity activity = activity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				m_webappRoot = webappRoot;
				if (twsToolbarAccessor() != null) {
					twsToolbarAccessor().setNavigationType(m_webappRoot
															   ? TwsToolbar.defaultMenuOpener()

															   : TwsToolbar.NavDefaultDrawable.BACK);
				}
			});
		}
	}

	/**
	 * Clearing m_title makes the toolbar show defaultTitle.
	 */
	public void resetHeaderTitle() {
		Activity activity = activity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				m_title = null;
				if (twsToolbarAccessor() != null) {
					twsToolbarAccessor().setTitle(getTitle(), 0);
				}
			});
		}
	}

	public void setHeaderTitle(String title) {
		Activity activity = activity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				m_title = title;
				if (twsToolbarAccessor() != null) {
					twsToolbarAccessor().setTitle(getTitle(), 0);
				}
			});
		}
	}

	public void removeHeaderActions() {
		Activity activity = activity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				m_actions = null;
				if (twsToolbarAccessor() != null) {
					twsToolbarAccessor().clearToolbarToolViews();
				}
			});
		}
	}

	/**
	 * Appends views without clearing existing ones, which is why onResumeGuarded removes the
	 * actions before re-adding them.
	 */
	public void addHeaderActions(List<WatchlistLibraryWebAppSubscription.HeaderAction> actions) {
		Activity activity = activity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				m_actions = actions;
				for (WatchlistLibraryWebAppSubscription.HeaderAction action : actions) {
					addHeaderAction(action.text(), action.code());
				}
			});
		}
	}

	/**
	 * Inflates web_driven_header_action at the toolbar's end; each returned view is a TextView
	 * whose click sends the action code to the web app. Nothing is added when no toolbar is
	 * available.
	 */
	private void addHeaderAction(String name, String action) {
		if (twsToolbarAccessor() != null) {
			List<View> views = (List<View>) twsToolbarAccessor().addToolbarCustomToolView(R.layout.web_driven_header_action,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
					0, 0, Gravity.END, null
			);
			for (View view : views) {
				final TextView actionView = (TextView) view;
				actionView.setText(name);
				actionView.setOnClickListener(v -> WatchlistLibraryWebAppFragment.this.sendHeaderActionToWebApp(
						action));
			}
		}
	}

	public void addTabs(List<WatchlistLibraryWebAppSubscription.HeaderAction> tabs) {
		Activity activity = activity();
		if (activity != null && m_tabs != null) {
			activity.runOnUiThread(() -> {
				// More than two tabs scroll; two or fewer share the width.
				m_tabs.setTabMode(tabs.size() > 2 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
				int index = -1;
				for (WatchlistLibraryWebAppSubscription.HeaderAction tab : tabs) {
					index++;
					TabLayout.Tab layoutTab = m_tabs.newTab();
					layoutTab.setText(tab.text());
					layoutTab.setTag(tab.code());
					boolean selected = tab.selected();
					// A restored position overrides the web app's flags: with position 1 and flags
					// true, false, false, only index 1 is selected. Resetting afterwards lets
					// later calls follow the flags.
					if (m_restoreToTab > -1) {
						selected = m_restoreToTab == index;
					}
					m_tabs.addTab(layoutTab, selected);
				}
				m_restoreToTab = -1;
				m_tabs.setVisibility(View.VISIBLE);
			});
		}
	}

	public void removeTabs() {
		Activity activity = activity();
		if (activity != null && m_tabs != null) {
			activity.runOnUiThread(() -> {
				m_tabs.removeAllTabs();
				m_tabs.setVisibility(View.GONE);
			});
		}
	}

	/**
	 * 142 builds and remembers the confirmation dialog, 103 asks the subscription for the add
	 * dialog, and any other id goes to the base class.
	 */
	@Override
	public Dialog onCreateDialog(int id, final Bundle args, Activity activity) {
		if (id == 142) {
			m_addBigWLConfirmDlg = BaseUIUtil.createDialogBuilder(activity).create();
			setupAddWatchlistConfirmationDialog(m_addBigWLConfirmDlg, args);
			return m_addBigWLConfirmDlg;
		}

		if (id == 103) {
			return createAddWatchlistDialog();
		}

		return super.onCreateDialog(id, args, activity);
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, final Bundle args) {

		// Rebinds the arguments each time dialog 142 is shown again.
		if (id == 142) {
			setupAddWatchlistConfirmationDialog((AlertDialog)dialog, args);
			return true;
		}

		return super.onPrepareDialog(id, dialog, args);
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK; any other result is ignored. Edited quote tabs refresh both
		// the web app and the quote pages, and a new scanner result is passed to the subscription.
		if (resultCode == -1) {
			if (requestCode == ActivityRequestCodes.REQUEST_EDIT_QUOTE_TABS) {
				resubscribeWebAppAndWatchlist();
			} else if (requestCode == ActivityRequestCodes.CREATE_NEW_SCANNER_REQUEST) {
				needCreateScanner(data);
			}
		}
	}

	@Override
	public String getTitle() {
		return m_title == null ? defaultTitle() : m_title;
	}

	public String defaultTitle() {
		return L.getString(R.string.MANAGE_WATCHLISTS);
	}

	public void sendHeaderActionToWebApp(String name) {
		((WatchlistLibraryWebAppSubscription) getSubscription()).sendHeaderActionToWebApp(name);
	}

	@Override
	public boolean allowGlobalSearch() {
		return false;
	}

	@Override
	public int getWebDrivenLayout() {
		return R.layout.watchlist_library;
	}

	@Override
	public String loggerName() {
		return "WatchlistLibraryWebAppFragment";
	}
}
