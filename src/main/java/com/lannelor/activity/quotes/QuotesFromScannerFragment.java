/*
 * Shows scanner results as a quotes table and adds two actions to the scanner panel: saving the
 * current page as a watchlist, and adding the scanner to the monitor. Its subscription is a
 * QuotesFromScannerSubscription initialised from the fragment arguments, which are the extras
 * built by QuotesFromScannerActivity.createStartIntent. The add-to-monitor button reads the
 * scanner id, name, read-only and collapse flags from those arguments and passes them to that
 * subscription. Both actions report their outcome through showSnackBar, which can be called from
 * any thread.
 */
package com.lannelor.activity.quotes;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

import java.util.List;

import lang.CL;

import mktdata.MktDataField;

import utils.ICallback;

public class QuotesFromScannerFragment extends QuotesSearchFragment {

	@Override
	public QuotesAdapter createQuotesAdapter(QuotePage page,boolean light) {
		// The adapter is the regular one, except that its column list leaves out the expiry-type
		// column.
		return new RegularQuotesAdapter(this,page, light, m_tableRowListener, quotesSubscription(), layoutType()) {
			@Override
			public List getColumnsMktDataField() {
				List mktDatas = super.getColumnsMktDataField();
				// Integer.valueOf makes this remove(Object), which removes by value; passing a
				// plain int would call remove(int) and delete whatever column sits at that index.
				mktDatas.remove(Integer.valueOf(MktDataField.EXPIRY_TYPE.intValue()));
				return mktDatas;
			}
		};
	}

	@Override
	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
		super.onViewCreatedGuarded(view, savedInstanceState);

		// The panel that holds the save and add buttons is forced visible for scanner results.
		BaseUIUtil.visibleOrGone(view.findViewById(R.id.runned_scanner_panel),true);

		View saveAsAWatchList = view.findViewById(R.id.save_symbols);
		// Both buttons are optional in the layout; if a view is missing, that action is simply not
		// offered.
		if( saveAsAWatchList != null ) {
			saveAsAWatchList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					QuotePage page = pageTracker().currPage();
					// On success copyPage passes the new watchlist name to done, and it is shown
					// after the translated confirmation text; on failure the message is shown as
					// an error snackbar.
					QuotesPageTracker.copyPage(page, new ICallback() {
						@Override
						public void done(Object result) {
							String name = (String) result;
							showSnackBar(CL.unite(L.getString(R.string.SCANNER_ADDED_AS_WATCHLIST),name), true);
						}

						@Override
						public void fail(String errorMessage) {
							showSnackBar(errorMessage, false);
						}
					});
				}
			});
		}

		final View addToMonitor = view.findViewById(R.id.add_to_monitor);
		if( addToMonitor != null ) {
			addToMonitor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseBundle args = getArguments();
					// These keys match the extras written by createStartIntent; a missing boolean
					// reads as false.
					String id = args.getString("com.lannelor.activity.QuotesFromScannerActivity.scannerId");
					String name = args.getString("com.lannelor.quotes.pageName");
					boolean readOnly = args.getBoolean("com.lannelor.activity.QuotesFromScannerActivity.scannerReadOnly");
					boolean collapseStackOnDone = args.getBoolean("com.lannelor.intent.collapse.stack.on.done");
					QuotesSubscription subscription = quotesSubscription();
					// Only a scanner subscription can add to the monitor; with any other
					// subscription type the tap does nothing.
					if( subscription instanceof QuotesFromScannerSubscription ) {
						((QuotesFromScannerSubscription)subscription).addToMonitor(id, name, readOnly,collapseStackOnDone);
					}
				}
			});
		}

	}

	public void showSnackBar(final String msg,final boolean executedWithNoError) {
		// The view work goes through invokeInUiThreadIfNeeded, so callbacks on any thread can
		// report results.
		BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
			@Override
			public void run() {
				Activity activity = activity();
				View coordinator = activity != null ? activity.findViewById(R.id.coordinator) : null;
				// Prefers a check-mark snackbar anchored to the activity's coordinator view. If
				// there is no activity or no coordinator, it falls back to a long toast on the
				// top-most activity, and shows nothing if there is none.
				if (coordinator != null) {
					BaseUIUtil.showSnackbarWithCheckMark(activity, coordinator, msg, executedWithNoError);
				} else if (SharedBaseActivityLogic.topMostActivity() != null) {
					Toast.makeText(SharedBaseActivityLogic.topMostActivity(), msg, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onListItemClick(int index, RecyclerView.Adapter adapter) {
		QuotesTableRow row = (QuotesTableRow) ((QuotesAdapter)adapter).getSortedRowItem(index);
		// When the attribution feature is on, taps on auxiliary rows are ignored, the same guard
		// as in QuotesSearchFragment.
		if( Control.instance().allowedFeatures().showGfisAttribution() && row.auxiliary() ) {
			return;
		}
		super.onListItemClick(index, adapter);
	}

	@Override
	public void refreshIfNeeded(boolean fromExternalActivity) {
		// do nothing
	}

	@Override
	public QuotesSearchSubscription createSubscription(BaseSubscription.SubscriptionKey key,Object... params) {
		// Ignores the key and params passed in and builds a fresh key; init then fills the page
		// from the fragment arguments.
		QuotesSearchSubscription subscription = new QuotesFromScannerSubscription(createSubscriptionKey(), layoutType());
		subscription.init(getArguments());
		return subscription;
	}

	@Override
	public Intent createOpenContractDetailsIntent(QuotePersistentItem item, Record record, ContractSelectedParcelable[] cachedProducts, boolean isPinned) {
		Intent intent = super.createOpenContractDetailsIntent(item, record, cachedProducts, isPinned);
		// Contract details opened from here get the same transparent flag this activity was
		// started with.
		intent.putExtra("com.lannelor.activity.transparent", true);
		return intent;
	}

}
