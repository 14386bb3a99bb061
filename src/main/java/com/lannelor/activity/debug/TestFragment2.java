/*
 * A tooltip test page with five buttons. Each shows the same watchlist tooltip through the host
 * BaseActivity, anchored to the clicked button, and only the gravity changes between buttons. The
 * page holds no state and uses the shared null subscription.
 */
package com.lannelor.activity.debug;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.tooltip.TextTooltip;
import com.lannelor.shared.ui.tooltip.TooltipType;

public class TestFragment2 extends BaseFragment {
	@Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.test2, container, false);

		// START with TOP. The "Below" ids pass TOP and the "Above" ids pass BOTTOM, while START,
		// CENTER_HORIZONTAL or END picks the horizontal side.
		view.findViewById(R.id.leftBelowButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The cast holds when the host is a BaseActivity, as DebugActivity is. showTooltip
				// takes the clicked view v as the anchor.
				BaseActivity activity = (BaseActivity)getActivity();
				// The trailing arguments are the same for every button: rectangular highlight, the
				// DUMMY tooltip type and false for the last flag.
				activity.showTooltip(new TextTooltip(getActivity(), L.getString(R.string.WATCHLIST_LIBRARY),
						L.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.START | Gravity.TOP, TextTooltip.HighlightMode.RECTANGULAR,
						TooltipType.DUMMY, false), v);
			}
		});
		// START with BOTTOM, the left-above placement.
		view.findViewById(R.id.leftAboveButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				BaseActivity activity = (BaseActivity)getActivity();
				activity.showTooltip(new TextTooltip(getActivity(), L.getString(R.string.WATCHLIST_LIBRARY),
						L.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.START | Gravity.BOTTOM, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY,
						false), v);
			}
		});
		// CENTER_HORIZONTAL with BOTTOM, centered above.
		view.findViewById(R.id.centerAboveButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				BaseActivity activity = (BaseActivity)getActivity();
				activity.showTooltip(new TextTooltip(getActivity(), L.getString(R.string.WATCHLIST_LIBRARY),
						L.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY,
						false), v);
			}
		});
		// CENTER_HORIZONTAL with TOP, centered below.
		view.findViewById(R.id.centerBelowButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				BaseActivity activity = (BaseActivity)getActivity();
				activity.showTooltip(new TextTooltip(getActivity(), L.getString(R.string.WATCHLIST_LIBRARY),
						L.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.CENTER_HORIZONTAL | Gravity.TOP, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY,
						false), v);
			}
		});
		// END with TOP. No button pairs END with BOTTOM.
		view.findViewById(R.id.rightBelowButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				BaseActivity activity = (BaseActivity)getActivity();
				activity.showTooltip(new TextTooltip(getActivity(), L.getString(R.string.WATCHLIST_LIBRARY),
						L.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), Gravity.END | Gravity.TOP, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY,
						false), v);
			}
		});
		return view;
	}

	@Override public void onCreateGuarded(Bundle savedInstanceState) {}

	/**
	 * This page needs no data subscription, so it returns the shared null one.
	 */
	@Override public com.lannelor.shared.activity.base.BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... deps) {
		return com.lannelor.shared.activity.base.BaseSubscription.NULL_SUBSCRIPTION;
	}

	@Override public String toString() {
		return "Tooltips";
	}
}
