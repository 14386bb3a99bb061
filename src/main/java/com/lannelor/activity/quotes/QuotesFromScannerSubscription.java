/*
 * Adds a scanner to the monitor storage and then moves the UI on. addToMonitor passes the scanner
 * id, name and locked flag to WatchlistToCcpStorageMgr. On success it reloads the shared quotes
 * subscription's pages and opens the quotes screen; on failure it shows the error in the owning
 * QuotesFromScannerFragment. Each outcome runs as a single-pass UI state, started with startAction
 * and cleared with clearCurrentState once it has shown.
 */
package com.lannelor.activity.quotes;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.navmenu.NavigationBase;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;

import utils.ICallback;

public class QuotesFromScannerSubscription extends QuotesSearchSubscription {

	public QuotesFromScannerSubscription(BaseSubscription.SubscriptionKey subscriptionKey, String prefix) {
		super(subscriptionKey,prefix);
	}

	public void addToMonitor(String id,String uiName,boolean locked,final boolean collapseStackOnDone) {
		WatchlistToCcpStorageMgr.addScannerFromLibrary(id, uiName, locked, new ICallback() {
			@Override
			public void done(Object scannerId) {
				(new StatefullSubscription.SinglePassUiState() {
					@Override
					public void showImpl(Activity activity) {
						// Casts to BaseActivity and delegates to the overload below, which checks
						// for null.
						showImpl((BaseActivity)activity);
					}
					public void showImpl(BaseActivity activity) {
						if( activity != null ) {
							QuotesSubscription subscription = SubscriptionMgr.quotesSubscription();
							if( subscription != null ) {
								// The shared quotes pages are reloaded before navigating, so the
								// quotes screen is opened after the reload has been started.
								subscription.reLoadPages(false);
							}
							Intent intent = ActivityStackCollapser.collapseToQuotesIntent(activity);
							// With collapse requested, the quotes intent is marked open_in_root
							// and started through collapseIfNeededAndStart; otherwise it is
							// started on top of the current activity.
							if( collapseStackOnDone ) {
								intent.putExtra("open_in_root",true);
								NavigationBase.collapseIfNeededAndStart(activity,intent);
							} else {
								activity.startActivity(intent);
							}
							// Cleared only when an activity was present; with a null activity the
							// state is left as it is.
							clearCurrentState();
						}
					}
				}).startAction();
			}
			@Override
			public void fail(String errorText) {
				final String msg = errorText;
				(new StatefullSubscription.SinglePassUiState() {
					@Override
					public void showImpl(Activity activity) {
						showImpl((BaseActivity)activity);
					}
					public void showImpl(BaseActivity activity) {
						// Only a QuotesFromScannerFragment can show the error; with any other
						// fragment the failure is not shown, but the state is cleared either way.
						if( fragment() instanceof QuotesFromScannerFragment ) {
							((QuotesFromScannerFragment)fragment()).showSnackBar(msg,false);
						}
						clearCurrentState();
					}
				}).startAction();
			}
		});
	}

}
