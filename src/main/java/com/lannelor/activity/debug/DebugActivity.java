/*
 * Builds a tabbed debug screen. onCreateGuarded fills one list with the debug pages and hands that
 * same list to a ViewPager2 adapter. A TabLayoutMediator then names each tab from its page's
 * toString. Because the activity and adapter share the list, debugPingFragment and the pager see
 * the same instances, including any swapped in after recreation. One page is an alert fragment
 * whose listener lives here and must be attached to whichever instance the pager shows.
 */
package com.lannelor.activity.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.activity.debug.ibkey.IbKeyErrorsActivity;
import com.lannelor.activity.ibkey.IbKeyAlertFragment;
import com.lannelor.activity.ibkey.IbKeySimpleAlertFragment;
import com.lannelor.activity.main.ServerPingSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

/**
 * Not a navigation root, so it uses the back-style title layout.
 */
public class DebugActivity extends BaseActivity<ServerPingSubscription> implements IConditionalNavigationRootActivity {
	private ViewPager2 m_viewPager;
	private DebugPagerAdapter m_adapter;
	private List<Fragment> m_fragments;

	/**
	 * The toolbar's navigation button acts like the system back button and closes this screen.
	 */
	@Override public void onNavMenuClick(View v) { onBackPressed();	}

	@Override public void onCreateGuarded(Bundle savedInstanceState) {
		setContentView(R.layout.debug_activity);
		getTwsToolbar().setTitleText("Debug");

		// The order of the adds is the tab order: position i here becomes pager page i and tab i.
		m_fragments = new ArrayList<>();
		m_fragments.add(new WebSocketFragment());
		m_fragments.add(new DebugPingFragment());
		DebugIbKeyAlertFragment alertFragment = DebugIbKeyAlertFragment.createFragment(0,
				L.getWhiteLabeledString(R.string.IB_KEY_ERRORS_TITLE, "${keyApp}"),
				L.getWhiteLabeledString(R.string.IB_KEY_ERRORS_SUMMARY, "${keyApp}"),
				IbKeyAlertFragment.warningImage(), R.string.OK, 0);
		// The listener is kept in a local so the same object can be attached to the fresh alert
		// fragment and to a restored one below. Its positive button opens the key-errors screen,
		// and its negative callback does nothing.
		IbKeyAlertFragment.OnIbKeyAlertFragmentListener alertListener = new IbKeyAlertFragment.OnIbKeyAlertFragmentListener() {
			@Override public void onPositiveButtonClicked(int dialogId) {
				Intent intent = new Intent(DebugActivity.this, IbKeyErrorsActivity.class);
				startActivity(intent);
			}

			@Override public void onNegativeButtonClicked(int dialogId) { }
		};
		alertFragment.setOnIbKeyAlertFragmentListener(alertListener);
		m_fragments.add(alertFragment);
		m_fragments.add(new TestFragment());
		m_fragments.add(new TestFragment2());
		m_fragments.add(new CQEFragment());
		m_fragments.add(new CqeMocksFragment());
		m_fragments.add(new CountersTestFragment());
		m_fragments.add(new ChainTestFragment());
		m_fragments.add(new PerfDetailsChartTestFragment());
		// After recreation the pager shows the fragments restored by the fragment manager, so the
		// list holds those instances in place of the new ones.
		if (savedInstanceState != null) {
			for (int i = 0; i < m_fragments.size(); i++) {
				// FragmentStateAdapter tags each page it adds with "f" plus its item id, and the
				// default item id is the position, so this finds the page restored at position i.
				Fragment restored = getSupportFragmentManager().findFragmentByTag("f" + i);
				if (restored != null) {
					// A restored alert fragment was rebuilt by the framework rather than by
					// createFragment above, so the listener is attached again to keep its positive
					// button opening the errors screen.
					if (restored instanceof DebugIbKeyAlertFragment) {
						((DebugIbKeyAlertFragment) restored).setOnIbKeyAlertFragmentListener(alertListener);
					}
					m_fragments.set(i, restored);
				}
			}
		}

		m_viewPager = findViewById(R.id.viewPager);
		m_adapter = new DebugPagerAdapter(this, m_fragments);
		m_viewPager.setAdapter(m_adapter);

		TabLayout tabLayout = findViewById(R.id.tabLayout);
		// Each tab's text is the page fragment's toString, for example "Ping" for
		// DebugPingFragment.
		TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, m_viewPager, (tab, position) -> tab.setText(
				m_adapter.getPageTitle(position)
		));
		mediator.attach();
	}
	/**
	 * Returns the first DebugPingFragment in the page list, or null if there is none. After
	 * recreation it is the restored instance.
	 */
	public DebugPingFragment debugPingFragment() {
		for(Fragment f: m_fragments) {
			if ( f instanceof DebugPingFragment) {
				return (DebugPingFragment) f;
			}
		}
		return null;
	}
	@Override public boolean supportsTheming() { return true; }
	@Override public boolean supportsTooltips() { return true; }
	@Override public int customTitleLayoutId() { return R.layout.window_title_default_back; }
	@Override public boolean isNavigationRoot() { return false; }

	/**
	 * An alert page whose tab title is the white-labeled errors title, returned through toString
	 * for the pager tabs.
	 */
	public static class DebugIbKeyAlertFragment extends IbKeySimpleAlertFragment {
		private final String m_title = L.getWhiteLabeledString(R.string.IB_KEY_ERRORS_TITLE, "${keyApp}");

		/**
		 * Puts every setting in the arguments bundle, so the fragment manager can recreate the
		 * fragment with the same title, message, image and buttons.
		 */
		public static DebugIbKeyAlertFragment createFragment(int buttonsCount, String title, String message, int imageRes, int positiveButtonRes, int negativeButtonRes) {
			DebugIbKeyAlertFragment f = new DebugIbKeyAlertFragment();
			f.setArguments(IbKeyAlertFragment.createFragmentBundle(buttonsCount, title, message, imageRes, positiveButtonRes, negativeButtonRes));
			return f;
		}

		@Override public String toString() { return m_title; }
	}

	/**
	 * Serves pages straight from the list it is given. It keeps the reference rather than a copy,
	 * so entries the activity has replaced show up here.
	 */
	public static class DebugPagerAdapter extends FragmentStateAdapter {
		public final List m_fragments;

		public DebugPagerAdapter(FragmentActivity fa, List fragments) {
			super(fa);
			m_fragments = fragments;
		}

		/**
		 * Returns the existing instance at this position rather than a new one, so each page is
		 * the object held in the list.
		 */
		@Override public Fragment createFragment(int position) {
			return (Fragment)m_fragments.get(position);
		}

		@Override public int getItemCount() { return m_fragments.size(); }

		public CharSequence getPageTitle(int i) {
			return ((Fragment)m_fragments.get(i)).toString();
		}
	}
}
