/*
 * Phone-side controller for an option chain screen. It ties expiry tabs in a TabLayout to pages of
 * a ViewSwiper and routes tab, exchange-spinner, leg-click and buy/sell-mode actions to the
 * subscription that the provider returns. It also builds the failure dialog. Tab label text is the
 * only link back to an expiry: m_tabNamesToExpiries maps each label to its raw expiry. Selecting a
 * tab disables the exchange spinner until swipeAnimationEnded or updateTabs enables it again. The
 * constructor leaves m_swiper and m_exchSpinner unset, so setSwiper and initExchSpinner must run
 * before any method that uses them, and m_destroyed stops late callbacks after onDestroy.
 */
package com.lannelor.activity.combo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.combo.HeaderAdapter;
import com.lannelor.shared.activity.combo.IOptionChainProvider;
import com.lannelor.shared.activity.combo.IOptionChainSubscription;
import com.lannelor.shared.activity.combo.OptionChainPage;
import com.lannelor.shared.activity.combo.OptionChainPageTracker;
import com.lannelor.shared.activity.combo.OptionChainSubscriptionLogic;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.ui.SyncEventRelativeLayout;
import com.lannelor.shared.ui.ViewSwiper;
import com.lannelor.shared.util.BaseUIUtil;
import com.google.android.material.tabs.TabLayout;

import combo.OptionChainLegData;

import contract.Right;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.ArString;
import utils.S;

public class PhoneOptionChainLogic {

	/**
	 * Maps a shown tab label (the expiry plus an optional "/dte" suffix) to its raw expiry.
	 * setDisplayName fills it, removeTabs clears it, and tab selection and
	 * restorePageSelectionIfNeeded read it. The map is declared with a raw type, so each lookup is
	 * cast to String.
	 */
	public Map m_tabNamesToExpiries = new HashMap<String, String>();
	public final IOptionChainProvider    m_provider;
	public ViewSwiper                    m_swiper;
	public boolean                       m_targetActivityIsDefined;

	public TabLayout                     m_tabs;
	public HeaderAdapter                 m_windowHeaderAdapter;
	public Spinner                       m_exchSpinner;
	public boolean                       m_destroyed;

	/**
	 * Only the tab layout is looked up here; the swiper, spinner and header adapter are supplied
	 * later through their setters.
	 */
	public PhoneOptionChainLogic( IOptionChainProvider provider, int tabsViewId) {
		m_provider = provider;
		m_tabs = (TabLayout) provider.findViewById(tabsViewId);
	}


	public IOptionChainSubscription getSubscription() {
		return m_provider.getSubscription();
	}

	public OptionChainPageTracker pageTracker() {
		return getSubscription() == null ? null : getSubscription().pageTracker();
	}

	public Activity getActivity() {
		return m_provider.getActivity();
	}

	/**
	 * Returns null when the swiper holds no views; otherwise the cast assumes every swiper page is
	 * a SyncEventRelativeLayout.
	 */
	public OptionChainTableAdapter getCurrentAdapter() {
		View view = m_swiper.getCurrentView();
		if ( view == null) {
			S.err( "NO views in swiper - returning NULL");
			return null;
		}
		return OptionChainTableAdapter.get( (SyncEventRelativeLayout) view); 
	}

	public ArrayList<OptionChainTableAdapter> getAdapters() {
		ArrayList<OptionChainTableAdapter> ret = new ArrayList<OptionChainTableAdapter>();
		for ( Object view : m_swiper.getAllViews() ) {
			ret.add( OptionChainTableAdapter.get( (SyncEventRelativeLayout)view) );
		}
		return ret;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		return m_swiper.onTouchEvent(event); 
	}

	/**
	 * The switch happens only if the tracker knows the expiry and the subscription accepts it,
	 * meaning setSelectedExpiry returns true. The order matters: the tracker switches first and
	 * yields the page index, then the new page's adapter gets setRowsNotRequestedIfNotReceived
	 * before the swiper moves. Market data is then resubscribed under the page's key, and last the
	 * tabs are synced to the tracker.
	 */
	public void selectPage( final String expiry) {
		OptionChainPageTracker tracker = pageTracker();
		if ( tracker.isValidExpiry( expiry)) {
			if ( getSubscription().setSelectedExpiry( expiry)) {
				int selected = tracker.switchToPage( expiry );
				OptionChainPage currPage = tracker.currPage();;
				if ( currPage != null) {
					if ( currPage.tableAdapter() != null) {
						currPage.tableAdapter().setRowsNotRequestedIfNotReceived();
					}
				}
				m_swiper.gotoPage( selected);
				if ( currPage != null) {
					getSubscription().resubscribeMktDataIfNeeded( currPage.keyForMd() );
				}
				updateTabs(tracker);
			}
		}
		else {
			S.log( "expiries not ready yet"); 
		}

	}

	public void initExchSpinner(Spinner spin, Context appContext, ArString exchs) {

		List<String> spinnerArray =  Arrays.asList(exchs.toStrArray());
		m_exchSpinner = spin;
		// With fewer than two exchanges there is nothing to choose, so the spinner is hidden and
		// no listener is attached.
		if ( spinnerArray.size() < 2) {
			m_exchSpinner.setVisibility( View.GONE);
		}
		else {
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
					appContext, R.layout.combo_exch_select_spinner_item, spinnerArray);
			spinnerArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
			m_exchSpinner.setAdapter(spinnerArrayAdapter);
			m_exchSpinner.setVisibility( View.VISIBLE);
			m_exchSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					String exchange = (String) m_exchSpinner.getSelectedItem();
					// The provider reports whether the exchange really changed; that result is
					// only logged here.
					boolean diff = m_provider.onExchangeChanged( exchange);
					S.log( "exchange Changed to " + exchange + "; actuallyChanged=" + diff, true);
				}
				@Override public void onNothingSelected(AdapterView<?> arg0) {// nothing}
				}
			});
		}
	}

	/**
	 * Calls after onDestroy are dropped. The java.util list is copied into the utils.ArrayList
	 * type that the subscription's requestLegDetails takes.
	 */
	public void requestLegDetails(OptionChainPage page, java.util.List<OptionChainLegData> list) {
		if ( m_destroyed){
			S.warning( "Leg details request omitted due to destroyed");
			return;
		}
		utils.ArrayList<OptionChainLegData> link_legs = new utils.ArrayList<OptionChainLegData>();
		link_legs.addAll( list);
		getSubscription().requestLegDetails( page, link_legs);
	}

	public boolean onLegClick(OptionChainLegData data, Right right, String exch, boolean lowFirst) {
		return getSubscription().onLegClick( data, right, exch, lowFirst);
	}

	public boolean onComboBuilder(boolean buy) {
		return getSubscription().changeMode( buy);
	}

	
	/**
	 * The dialog id that onFail passes to showDialog and that onCreateDialog matches.
	 */
	private static final int OPTION_CHAIN_FAIL_MSG = 69;

	public void onModeChanged(boolean buy ) {
		if ( m_windowHeaderAdapter != null) {
			m_windowHeaderAdapter.onModeChanged( buy);
		}
	}

	/**
	 * For OPTION_CHAIN_FAIL_MSG this builds a non-cancelable warning showing the subscription's
	 * last error. lastOnFailAction is read once, when the dialog is built. OPEN_SETTINGS gives a
	 * Close button (finishes the activity) and a Settings button (opens chain settings at
	 * "TIME_PERIOD"). Any other action gives a single OK button, which finishes the activity only
	 * for CLOSE_SCREEN. Every other id returns null.
	 */
	public Dialog onCreateDialog(int id) {
		if ( id == OPTION_CHAIN_FAIL_MSG) {
			final OptionChainSubscriptionLogic.OnFailAction onFailAction = getSubscription().lastOnFailAction();
			AlertDialog.Builder builder = BaseUIUtil.createDialogBuilder( getActivity())
					.setTitle( R.string.WARNING)
					.setMessage( getSubscription().lastError())
					.setCancelable( false)
					;
			if ( OptionChainSubscriptionLogic.OnFailAction.OPEN_SETTINGS == onFailAction) {
				builder.setNegativeButton(R.string.CLOSE_ACTION, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_provider.getActivity().finish();
					}
				})
				.setPositiveButton(R.string.SETTINGS, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_provider.openChainSettings("TIME_PERIOD");
					}
				});
			}
			else {
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if ( OptionChainSubscriptionLogic.OnFailAction.CLOSE_SCREEN == onFailAction) {
							m_provider.getActivity().finish();
						}
					}
				});

			}
			return builder.create();
		}
		return null;
	}

	public void onFail() {
		if ( m_destroyed) {
			S.err( "Can't show fail message, activity already destroyed.");
			return;

		}
		// m_destroyed is checked again inside the runnable because the activity can be destroyed
		// between posting and running.
		getActivity().runOnUiThread( new Runnable() {
			public void run() {
				if ( m_destroyed) {
					S.err( "Can't show fail message, activity already destroyed.");
					return;
				}
				else {
					getActivity().showDialog( OPTION_CHAIN_FAIL_MSG);
				}
			}
		});
	}

	/**
	 * Rebuilds every tab from scratch. dteStr, periods and daysToExpiry are read by the same index
	 * as expirations; dteStr and periods may be null, and daysToExpiry is read only when showDays
	 * is true. showDays needs both the feature flag and a concrete OptionChainSubscription. A
	 * period of "W" picks the highlighted tab layout. Tabs are added unselected, so adding them
	 * fires no selection.
	 */
	public void initTabs(ArString expirations, ArString dteStr, ArString periods, ArString daysToExpiry ) {
		removeTabs();
		final IOptionChainSubscription subscr = getSubscription();

		final boolean showDays 
		= Control.instance().allowedFeatures().allowFopChainCombo()
		&& subscr instanceof OptionChainSubscription
		? ((OptionChainSubscription)subscr).showDaysToExpiry()
				: false;
		for( int i = 0; i < expirations.size(); i++) {
			String disp = expirations.getString(i);
			String dte  = dteStr == null ? null : dteStr.getString(i);
			String per  = periods == null ? null : periods.getString(i);
			final TabLayout.Tab tab = m_tabs.newTab();
			View custom = View.inflate(
					getActivity(),
					"W".equals( per) ? R.layout.option_chain_tab_highlight : R.layout.option_chain_tab_normal,
							null
					);
			setDisplayName( disp, dte, custom.findViewById(R.id.tab_primary_text));
			tab.setCustomView( custom);
			if (showDays) {
				((TextView)custom.findViewById(R.id.tab_secondary_text)).setText(daysToExpiry.getString(i));
				custom.findViewById(R.id.tab_secondary_text).setVisibility(View.VISIBLE);
			}else{
				custom.findViewById(R.id.tab_secondary_text).setVisibility(View.GONE);
			}
			final View fCustom = custom;
			// One-shot listener: after the custom view's first layout pass, a tab that is still
			// attached and selected is selected again. The listener then removes itself so it
			// never runs twice.
			custom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override public void onGlobalLayout() {
					if( tab.getPosition() != TabLayout.Tab.INVALID_POSITION && tab.isSelected()){
						tab.select();
					}

					fCustom.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
			m_tabs.addTab( tab, false);
		}
		m_tabs.setOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {}

			@Override
			public void onTabSelected( TabLayout.Tab tab) {
				// The tab's label text is mapped back to an expiry. While the swiper is animating,
				// the selection is refused and the tabs are reset to the tracker's current page.
				// Otherwise the spinner stays disabled until the swipe ends.
				OptPerfStatMgr.resetStat();
				TextView tView = (TextView) tab.getCustomView().findViewById( R.id.tab_primary_text);
				String k = tView.getText().toString();
				String expiry = (String) m_tabNamesToExpiries.get(k);
				if ( !m_swiper.inAnimation()) {
					m_provider.selectPage( expiry);
					S.log( "tab Changed to " + k, true);
					m_exchSpinner.setEnabled(false);
				}
				else {
					S.log( "tab selected " + k + ", but swiper is in animation", true);
					updateTabs( pageTracker() );
				}
				OptPerfStatMgr.logStatIfNeeded("onTabSelected() DONE");
			}

			@Override
			public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {}
		});
	}

	/**
	 * Counterpart of onTabSelected: it enables the spinner again and tells the visible page's
	 * adapter that the animation ended.
	 */
	public void swipeAnimationEnded() {
		m_exchSpinner.setEnabled(true);
		OptionChainTableAdapter adapter = getCurrentAdapter();
		if ( adapter != null) {
			adapter.animationEnded();
		}
		else {
			S.warning( "Unable to report swipeAnimationEnded due to missing adaptor");
		}

	}

	public void removeTabs() {
		m_tabs.removeAllTabs();
		m_tabNamesToExpiries.clear();
	}


	/**
	 * The label doubles as the map key. For expiry E and dte D the label is "E/D"; with a null dte
	 * it is just "E". Two tabs with the same label share one map entry, and the later one wins.
	 */
	public final void setDisplayName( String expiruy, String dte, View view) {
		String k = expiruy + ( dte != null ? "/" + dte : "");
		m_tabNamesToExpiries.put( k, expiruy);
		((TextView)view).setText( k);
	}


	/**
	 * Runs on the UI thread and does nothing if the provider has no activity. It selects the tab
	 * at the tracker's pageIndex only if that tab is not already selected, which fires the
	 * listener set in initTabs. An index past the tab count is only logged.
	 */
	public final void updateTabs(final OptionChainPageTracker pageTracker) {
		// in tabs textView we store key name!
		Activity activity = m_provider.getActivity();
		if ( activity != null) {
			activity.runOnUiThread( new Runnable() {
				public void run() {
					int selectedIndex = pageTracker.pageIndex();
					if ( m_tabs.getTabCount() > selectedIndex) {
						TabLayout.Tab selectedTab = m_tabs.getTabAt( selectedIndex);
						if ( !selectedTab.isSelected() ) {
							selectedTab.select();
							m_exchSpinner.setEnabled(true);
						}
					}
					else {
						S.warning( "tabs update ignored: selectedIndex=" + selectedIndex + "; tabCount=" + m_tabs.getTabCount());
					}
				}
			});
		}
	}

	/**
	 * Moves the tracker and the swiper to the selected tab's expiry without going through
	 * setSelectedExpiry or a market-data resubscribe. The bound check allows a position equal to
	 * the tab count, and the null check on getTabAt covers that case.
	 */
	public void restorePageSelectionIfNeeded() {
		int selectedTabPosition = m_tabs.getSelectedTabPosition();
		if( selectedTabPosition >= 0 && m_tabs.getTabCount() >= selectedTabPosition){
			TabLayout.Tab tabAt = m_tabs.getTabAt(selectedTabPosition);
			if( tabAt != null ){
				TextView tView = (TextView) tabAt.getCustomView().findViewById( R.id.tab_primary_text);
				String k = tView.getText().toString();
				String expiry = (String) m_tabNamesToExpiries.get(k);
				int pageIndex = pageTracker().switchToPage( expiry );
				m_swiper.gotoPage(pageIndex);
			}
		}
	}

	public boolean targetActivityIsDefined() {
		return m_targetActivityIsDefined;
	}


	/**
	 * The header adapter is what gets exposed as the record listenable; it is null until
	 * setWindowHeaderAdapter is called.
	 */
	public IRecordListenable headerListenable() {
		return m_windowHeaderAdapter;
	}


	/**
	 * Only raises the flag; onFail and requestLegDetails check it before acting.
	 */
	public void onDestroy() {
		m_destroyed = true;
	}


	public void setSwiper(ViewSwiper swiper) {
		m_swiper = swiper;
	}


	public ViewSwiper swiper() {
		return m_swiper;
	}


	public void setTargetActivityIsDefined(boolean b) {
		m_targetActivityIsDefined = b;
	}


	public void setWindowHeaderAdapter(HeaderAdapter header) {
		m_windowHeaderAdapter = header;
	}


}
