package com.lannelor.shared.fyi;

import android.app.Activity;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BadgeUtils;

import feature.fyi.lib.model.FYINotification;

import fyi.FYIManager;
import fyi.IFYIManagerListener;

import com.connection.util.BaseUtils;

import java.util.List;

import utils.S;

/**
 * Keeps the count of unread FYIs the server reports, shows it on the app icon badge and tells the
 * top activity. A simulated count (debug hot key) replaces the real one until logout.
 */
public class FyiUnreadCounterMgr implements IFYIManagerListener {
	public static final FyiUnreadCounterMgr INSTANCE = new FyiUnreadCounterMgr();

	/** -1 until the server sends a count */
	private volatile int m_count = -1;
	private volatile String m_simulated;

	/** The count as text; null before the server sent one */
	public String getCount() {
		if (BaseUtils.isNotNull(m_simulated)) {
			return m_simulated;
		}
		int count = m_count;
		return count < 0 ? null : Integer.toString(count);
	}

	public static String getCountWithZero() {
		String count = INSTANCE.getCount();
		return count == null ? "0" : count;
	}

	public void setSimulated(String count, Activity activity) {
		m_simulated = count;
		notifyUi(activity);
	}

	public void onPaidLogin(FYIManager fyiManager) {
		fyiManager.addFyiListener(this);
	}

	public void resetState(FYIManager fyiManager) {
		fyiManager.removeFyiListener(this);
		m_count = -1;
		m_simulated = null;
		notifyUi(SharedFactory.topMostActivity());
	}

	public static void resetBadge() {
		BadgeUtils.setBadgeCount(0);
	}

	@Override
	public void updateUnreadCount(int unreadCount) {
		S.log("FyiUnreadCounterMgr.updateUnreadCount " + unreadCount);
		m_count = unreadCount;
		BadgeUtils.setBadgeCount(unreadCount);
		notifyUi(SharedFactory.topMostActivity());
	}

	private static void notifyUi(Activity activity) {
		if (SharedFactory.isFactorySet()) {
			INotificationProvider notificationProvider = SharedFactory.getNotificationProvider();
			if (notificationProvider != null) {
				notificationProvider.updateFyiCount(activity);
			}
		}
	}

	@Override
	public void activeConfigUpdated(List activeConfigs) {
	}

	@Override
	public void notificationReceived(List fyis) {
	}

	@Override
	public void notificationUpdated(FYINotification fyi, List activeConfigs) {
	}

	@Override
	public void noMoreNotifications() {
	}
}
