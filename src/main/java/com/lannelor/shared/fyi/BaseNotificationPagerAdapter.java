/*
 * ViewPager2 adapter whose pages are the FragmentProvider entries in m_fragmentProviders. The
 * order of that list gives the page positions, and each entry's mode maps to and from its index.
 * Each provider builds a tab title with an unread count for its mode and supplies the page
 * fragment. Only the FYI mode yields a fragment here, taken from the
 * IBaseNotificationFragmentProvider; any other mode logs an error and returns null.
 */
package com.lannelor.shared.fyi;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.app.ILoginSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.raltara.ui.TwsPushMessageHandler;
import com.lannelor.shared.interfaces.SharedFactory;

import java.util.ArrayList;
import java.util.List;

import lang.CL;

import utils.S;

public abstract class BaseNotificationPagerAdapter extends FragmentStateAdapter {

	/**
	 * Both titles are resolved once, when the class is initialised.
	 */
	public static final String FYI_TITLE = L.getString(R.string.FYIS);
	public static final String BULLETIN_TITLE = L.getString(R.string.BULLETINS_);

	public final IBaseNotificationFragmentProvider m_provider;
	public final List<FragmentProvider> m_fragmentProviders = new ArrayList<>();
	public final ILoginSubscription m_loginSubscription;

	public BaseNotificationPagerAdapter(IBaseNotificationFragmentProvider provider, Fragment fm) {
		super(fm);
		m_provider = provider;
		// Taken once, at construction; getTitle treats a null subscription as zero unread
		// bulletins.
		m_loginSubscription = SharedFactory.getClient().loginSubscription();
	}

	/**
	 * Linear search by mode; returns the first matching index, or -1 when no page has that mode.
	 */
	public int getIndexByNotificationMode(NotificationMode mode) {
		for (int i = 0; i < m_fragmentProviders.size(); i++) {
			if (m_fragmentProviders.get(i).m_mode == mode) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null for an index outside the list instead of throwing.
	 */
	public NotificationMode getNotificationModeByIndex(int index) {
		return (index >= 0 && index < m_fragmentProviders.size()) ? m_fragmentProviders.get(index).m_mode : null;
	}

	@Override
	public int getItemCount() {
		return m_fragmentProviders.size();
	}

	@Override
	public Fragment createFragment(int position) {
		// Can return null for a mode other than FYI, or when the provider has no FYI fragment.
		return m_fragmentProviders.get(position).getFragment();
	}

	public CharSequence getPageTitle(int position) {
		return m_fragmentProviders.get(position).getTitle();
	}

	public class FragmentProvider {

		public final NotificationMode m_mode;

		public FragmentProvider(NotificationMode mode) {
			m_mode = mode;
		}

		@Nullable
		public String getTitle() {
			if (m_mode == NotificationMode.FYI) {
				// Formats as a space, the title, then the count in brackets; getCountWithZero
				// supplies the count.
				return String.format(" %s (%s)", FYI_TITLE, FyiUnreadCounterMgr.INSTANCE.getCountWithZero());
			} else if (m_mode == NotificationMode.BULLETIN) {
				int count =
					(m_loginSubscription != null) ? m_loginSubscription.asyncNotificationManager().bulletinsMessageHandler().unreadCount()
						: 0;
				return String.format(" %s (%s)", BULLETIN_TITLE, count);
			} else if (m_mode == NotificationMode.TWS_PUSH) {
				// The title comes from the white-labelled "${companyName}" template, followed by
				// the push handler's unread count.
				return String.format(" %s (%s)", CL.getWhiteLabeled("${companyName}"), TwsPushMessageHandler.instance().unreadMessagesCount());
			}
			// Any other mode has no title.
			return null;
		}

		@Nullable
		public Fragment getFragment() {
			if (m_mode == NotificationMode.FYI) {
				IBaseFragment fragment = m_provider.fyiFragment();
				return fragment != null ? fragment.getFragment() : null;
			} else {
				S.err(String.format("NotificationPagerAdapter: unknown Tab '%s'.", m_mode));
			}
			return null;
		}
	}
}
