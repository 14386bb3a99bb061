/*
 * Posts a system notification for each unread FYI that arrives while the app is in the background.
 * The shared instance is added as a listener on an FYIManager by onPaidLogin and removed by
 * destroy with the same manager. Of the listener callbacks, only notificationReceived acts. Each
 * notification's intent carries the FYI id twice, as an extra and as a query parameter on the
 * intent's data URI. The hash of that id serves both as the notification id and as the
 * PendingIntent request code.
 */
package com.lannelor.shared.fyi;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.SystemNotificationUtils;
import com.lannelor.shared.interfaces.SharedFactory;

import feature.fyi.lib.model.FYINotification;

import fyi.FYIManager;
import fyi.IFYIManagerListener;

import java.util.List;

/**
 * While the app is in the background, shows each new unread FYI as a system notification; tapping
 * it opens the FYI screen on that FYI (or, after a restart, the FYI_NOTIFICATION start mode).
 */
public class FyiNotificationLogic implements IFYIManagerListener {
	/**
	 * Created eagerly, so every caller of instance() shares one listener.
	 */
	private static final FyiNotificationLogic s_instance = new FyiNotificationLogic();

	public static FyiNotificationLogic instance() {
		return s_instance;
	}

	public void onPaidLogin(FYIManager fyiManager) {
		fyiManager.addFyiListener(this);
	}

	public void destroy(FYIManager fyiManager) {
		fyiManager.removeFyiListener(this);
	}

	@Override
	public void notificationReceived(List fyis) {
		// Nothing is posted while the app is in the foreground, and a null list is ignored.
		if (fyis == null || !BaseTwsPlatform.isInBackgroundMode()) {
			return;
		}
		for (Object o : fyis) {
			FYINotification fyi = (FYINotification) o;
			if (!fyi.read()) {
				postSystemNotification(fyi);
			}
		}
	}

	/**
	 * Static, so it can also be called for an FYI that did not come through this listener.
	 */
	public static void postSystemNotification(FYINotification fyi) {
		Application context = SharedFactory.getTwsApp().instance();
		Intent intent = new Intent(context, SharedFactory.getClassProvider().getFyiActivity());
		intent.putExtra("com.lannelor.fyi.from.system_notify", true);
		intent.putExtra("com.lannelor.fyi.log_id", fyi.id());
		// after a restart the launcher reads the FYI from the data
		Uri.Builder uri = new Uri.Builder();
		uri.appendQueryParameter("pushFyiAction", "null");
		uri.appendQueryParameter("com.lannelor.fyi.log_id", fyi.id());
		intent.setData(uri.build());
		// Posting again for the same FYI replaces its earlier notification; two ids with equal
		// hash codes also share a slot.
		int id = fyi.id().hashCode();
		// The "default" channel is used, the shown time falls back to now when the FYI has no
		// date, and auto-cancel removes the notification once it is tapped.
		Notification notification = new NotificationCompat.Builder(context, "default")
				.setSmallIcon(R.drawable.ib_icon)
				.setContentTitle(fyi.summary())
				.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE))
				.setWhen(fyi.date() != null ? fyi.date().getTime() : System.currentTimeMillis())
				.setAutoCancel(true)
				.build();
		SystemNotificationUtils.notify((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), id, notification);
	}

	/**
	 * These listener callbacks take no action here.
	 */
	@Override
	public void activeConfigUpdated(List activeConfigs) {
	}

	@Override
	public void notificationUpdated(FYINotification fyi, List activeConfigs) {
	}

	@Override
	public void updateUnreadCount(int unreadCount) {
	}

	@Override
	public void noMoreNotifications() {
	}
}
