/*
 * Routes incoming notifications to one handler per kind, but only while a session is logged in. It
 * also re-shows pending dialogs, toasts and wizards on an activity that permits them. The
 * constructor builds most handlers from one login subscription, and the counter handler is passed
 * in. The inner NotifyProcessor checks the volatile m_loggedIn flag on every trade and asyncNotify
 * call, and logs a warning instead of dispatching when the flag is false. onLogin and onLogout set
 * that flag and clear handler state. allowCheckAsyncMessages raises a separate flag and posts
 * refreshes to the activity's UI thread.
 */
package com.lannelor.shared.notification;

import android.app.Activity;

import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.shared.app.AsyncMsgHandler;
import com.lannelor.shared.app.AsyncPromptHandler;
import com.lannelor.shared.app.AsyncToastHandler;
import com.lannelor.shared.app.AsyncWizardHandler;
import com.lannelor.shared.app.ILoginSubscription;
import com.lannelor.shared.app.InNutshellFyiCounterHandler;
import com.lannelor.shared.bulletin.BulletinsMessageHandler;

import contract.PromptMessage;

import control.INotificationManager;

import java.util.concurrent.atomic.AtomicBoolean;

import notify.AsyncNotifyMessage;
import notify.AsyncToastMessage;
import notify.AsyncWizardMessage;
import notify.IUnsolicitedListener;
import notify.InNutshellFyiCounterMessage;
import notify.NotifyBulletinMessage;
import notify.NotifyProcessor;
import notify.UnsolicitedMessage;

import trades.ITradeOccuredListener;

import utils.S;

public class AsyncNotificationManager implements INotificationManager {

	public AsyncNotificationManager(ILoginSubscription loginSubscription,
			InNutshellFyiCounterHandler inNutshellFyiCounterHandler) {
		// The message, prompt, bulletin, toast and wizard handlers all share the same
		// loginSubscription. The counter handler is the caller's instance, so the caller keeps its
		// own reference to it.
		m_asyncMessageHandler = new AsyncMsgHandler(loginSubscription);
		m_asyncPromptHandler = new AsyncPromptHandler(loginSubscription);
		m_bulletinsMessageHandler = new BulletinsMessageHandler(loginSubscription);
		m_unsolicitedListener = new UnsolicitedHandler();
		m_inNutshellFyiCounterHandler = inNutshellFyiCounterHandler;
		m_asyncToastListener = new AsyncToastHandler(loginSubscription);
		m_tradeOccurredHandler = new TradeOccuredHandler();
		m_asyncWizardListener = new AsyncWizardHandler(loginSubscription);
	}

	/**
	 * Pending prompts are cleared before the flag goes true, so a prompt that arrives right after
	 * login is not wiped by this clear.
	 */
	public void onLogin() {
		m_asyncPromptHandler.clear();
		m_loggedIn = true;
	}

	@Override
	public void onLogout() {
		// The flag drops first, so a notification that arrives while the handlers are being
		// cleared is logged and skipped rather than refilling them.
		m_loggedIn = false;
		m_asyncMessageHandler.clear();
		m_asyncPromptHandler.clear();
		m_asyncToastListener.clear();
		m_inNutshellFyiCounterHandler.clear();
		// After logout an activity must call allowCheckAsyncMessages again before
		// isCheckAsyncMessagesAllowed reports true.
		dropAllowCheckAsyncMessages();
	}

	@Override
	public void allowCheckAsyncMessages(ISharedBaseActivity baseActivity) {
		// The flag is set whatever the activity allows below, so it reports that checking
		// happened, not which kinds were refreshed.
		m_allowCheckAsyncMessages.set(true);

		// checking for shown messages
		if (baseActivity.allowAsyncDialogRecreate()) {
			((Activity) baseActivity.getContext()).runOnUiThread(() -> {
				// Login is checked inside the runnable, when it runs on the UI thread, because a
				// logout can land between posting and running.
				if (m_loggedIn) {
					m_asyncMessageHandler.updateShownMsg((Activity) baseActivity.getContext());
				}
				if (m_loggedIn) {
					m_asyncPromptHandler.updateShownPrompt((Activity) baseActivity.getContext());
				}
			});
		}

		// Each kind has its own gate. An activity that allows toasts but not dialog recreation
		// gets only the toast refresh posted.
		if (baseActivity.allowAsyncToast()) {
			((Activity) baseActivity.getContext()).runOnUiThread(() -> {
				if (m_loggedIn) {
					m_asyncToastListener.updateShownToast((Activity) baseActivity.getContext());
				}
			});
		}

		if (baseActivity.allowAsyncWizard()) {
			((Activity) baseActivity.getContext()).runOnUiThread(() -> {
				if (m_loggedIn) {
					m_asyncWizardListener.updateShownWizard((Activity) baseActivity.getContext());
				}
			});
		}
	}

	@Override
	public void dropAllowCheckAsyncMessages() {
		m_allowCheckAsyncMessages.set(false);
	}

	@Override
	public boolean isCheckAsyncMessagesAllowed() {
		return m_allowCheckAsyncMessages.get();
	}

	/**
	 * Drops the message and prompt dialogs held for this activity; toast and wizard state are not
	 * touched here.
	 */
	public void postUnbind(Activity activity) {
		m_asyncMessageHandler.clearShownMsg(activity);
		m_asyncPromptHandler.clearShownPrompt(activity);
	}

	/**
	 * Goes through the processor rather than the handler, so the logged-in check and skip logging
	 * still apply.
	 */
	public void asyncNotify(AsyncNotifyMessage aam) {
		m_notifyProcessor.asyncNotify(aam);
	}

	public IAsyncMessageHandler asyncMsgHandler() {
		return m_asyncMessageHandler;
	}

	public IAsyncPromptHandler asyncPromptHandler() {
		return m_asyncPromptHandler;
	}

	public BulletinsMessageHandler bulletinsMessageHandler() {
		return m_bulletinsMessageHandler;
	}

	public InNutshellFyiCounterHandler inNutshellFyiCounterHandler() {
		return m_inNutshellFyiCounterHandler;
	}


	@Override
	public NotifyProcessor notifyProcessor() {
		return m_notifyProcessor;
	}

	/**
	 * Each override reads m_loggedIn at call time, so a message delivered after onLogout is
	 * dropped with a warning and never queued.
	 */
	public final NotifyProcessor m_notifyProcessor = new NotifyProcessor() {

		// Every skipped notification is written as a warning with a common prefix, so skips can be
		// found together in the log.
		public final void logSkippedMessage(String aSuffix) {
			String logMsg = "NotifyProcessor.logSkippedMessage " + aSuffix;
			S.warning(logMsg);
		}

		@Override
		public void tradeOccurred() {
			if (m_loggedIn) {
				m_tradeOccurredHandler.tradeOccured();
			} else {
				logSkippedMessage("Trade occurred message skipped");
			}
		}

		@Override
		public void asyncNotify(AsyncNotifyMessage aam) {
			if (m_loggedIn) {
				m_asyncMessageHandler.asyncNotify(aam);
			} else {
				logSkippedMessage("AsyncNotifyMessage skipped: " + aam.text());
			}
		}

		@Override
		public void asyncNotify(NotifyBulletinMessage nbm) {
			if (m_loggedIn) {
				m_bulletinsMessageHandler.bulletinNotify(nbm);
			} else {
				logSkippedMessage("NotifyBulletinMessage skipped: " + nbm.text());
			}
		}

		@Override
		public void asyncNotify(UnsolicitedMessage um) {
			if (m_loggedIn) {
				m_unsolicitedListener.unsolicitedNotify(um);
			} else {
				// Logs both key and value, so a dropped suppression list such as SPRDIDS can still
				// be traced.
				logSkippedMessage("UnsolicitedMessage skipped; key: " + um.key() + " value: " + um.value());
			}
		}

		@Override
		public void asyncNotify(InNutshellFyiCounterMessage inFcm) {
			if (m_loggedIn) {
				m_inNutshellFyiCounterHandler.inNutshellFyiCounterNotify(inFcm);
			} else {
				logSkippedMessage("IInNutshellFyiCounterListener skipped");
			}
		}

		@Override
		public void asyncNotify(PromptMessage pm) {
			if (m_loggedIn) {
				m_asyncPromptHandler.asyncPromptNotify(pm);
			} else {
				logSkippedMessage("PromptMessage skipped with subtype: " + pm.subType());
			}
		}

		@Override
		public void asyncNotify(AsyncToastMessage atm) {
			if (m_loggedIn) {
				m_asyncToastListener.asyncToastNotify(atm);
			} else {
				logSkippedMessage("AsyncToastMessage skipped: " + atm.text());
			}
		}

		@Override
		public void asyncNotify(AsyncWizardMessage awm) {
			if (m_loggedIn) {
				m_asyncWizardListener.asyncWizardNotify(awm);
			} else {
				logSkippedMessage("AsyncWizardMessage skipped with id: " + awm.messageId());
			}
		}
	};

	// Implementation

	public final IAsyncMessageHandler m_asyncMessageHandler;
	public final IAsyncPromptHandler m_asyncPromptHandler;
	public final BulletinsMessageHandler m_bulletinsMessageHandler;
	public final IUnsolicitedListener m_unsolicitedListener;
	public final InNutshellFyiCounterHandler m_inNutshellFyiCounterHandler;
	public final IAsyncToastHandler m_asyncToastListener;
	public final ITradeOccuredListener m_tradeOccurredHandler;
	public final IAsyncWizardHandler m_asyncWizardListener;
	/**
	 * Volatile because it is written by login and logout but read by the processor and inside
	 * runnables on the UI thread.
	 */
	public volatile boolean m_loggedIn;
	/**
	 * Starts false. It is raised by allowCheckAsyncMessages and lowered by
	 * dropAllowCheckAsyncMessages and onLogout.
	 */
	public final AtomicBoolean m_allowCheckAsyncMessages = new AtomicBoolean(false);
}
