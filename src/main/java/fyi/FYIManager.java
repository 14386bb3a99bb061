/*
 * Keeps one map of waiting callbacks, keyed by reply subtype, by FYIType for disclaimers or by
 * notification id for HTML bodies. addPending tells a caller whether its key is new, so a request
 * goes out only for the first waiter, and each reply drains its key through takePending.
 * Configuration replies replace the cached lists, and later getOrRequest calls answer from these
 * without a round trip. Model events are forwarded to the listeners, with intros and their unread
 * count added by the intro manager when one is set. destroy resets the session state, and
 * onPaidLogin starts a new subscription.
 */
package fyi;

import command.FYICommand;

import connect.FYIMessage;

import control.Control;

import feature.fyi.lib.FYIFacade;
import feature.fyi.lib.ILogHandler;
import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;
import feature.fyi.lib.communication.IFYICallbackResponse;
import feature.fyi.lib.communication.IFYIHtmlResponseCallback;
import feature.fyi.lib.configuration.FYIConfiguration;
import feature.fyi.lib.configuration.FYIPropertyBounds;
import feature.fyi.lib.configuration.FYIPropertyType;
import feature.fyi.lib.configuration.IFYIActiveConfigurationResponse;
import feature.fyi.lib.configuration.IFYIConfigurationResponseProcessor;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.IJSONProcessor;
import feature.fyi.lib.json.JSONMessage;
import feature.fyi.lib.model.DeliveryPrefs;
import feature.fyi.lib.model.DisclaimerMessage;
import feature.fyi.lib.model.DisclaimerMessageList;
import feature.fyi.lib.model.FYIAbstractConfigurationList;
import feature.fyi.lib.model.FYIEngine;
import feature.fyi.lib.model.FYIModel;
import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.FYIType;
import feature.fyi.lib.model.FYIUserConfigurationList;
import feature.fyi.lib.model.FYIUserConfigurationTypesList;
import feature.fyi.lib.model.HtmlMsgReq;
import feature.fyi.lib.model.HtmlMsgResp;
import feature.fyi.lib.model.IFYIDisclaimerResponseProcessor;
import feature.fyi.lib.model.IFYINotificationListener;
import feature.fyi.lib.model.IResponseProcessor;
import feature.fyi.lib.model.JSONServerReplyHandler;
import feature.fyi.lib.model.ISubscriptionConfigurationElement;
import feature.fyi.lib.model.MarkNotificationRead;
import feature.fyi.lib.model.NotificationMessage;
import feature.fyi.lib.model.NotificationMessageList;
import feature.fyi.lib.model.SameThreadExecutor;
import feature.fyi.lib.model.SubscriptionMessageRequest;

import fyi.intro.IFYIBaseIntroManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import utils.S;

/**
 * Client side of the FYI notifications. Requests go out as "JP" FYIMessages answered through one
 * continuous FYICommand; the replies are decoded by JSONServerReplyHandler and come back here as
 * IResponseProcessor calls. Received notifications and disclaimers live in the FYIModel, the
 * configurations are cached here, and the IFYIManagerListeners hear of every change. Callbacks of a
 * request wait until the reply of its type (or failure) arrives; equal requests in flight are sent
 * once.
 */
public class FYIManager implements IJSONProcessor, IResponseProcessor, IFYINotificationListener {

	/**
	 * Routes the facade's logging to S; it is only installed when no facade exists yet.
	 */
	private static final ILogHandler LOGGER = new ILogHandler() {
		@Override public void debug(String info) { S.debug(info); }
		@Override public void log(String info) { S.log(info); }
		@Override public void err(String string) { S.err(string); }
		@Override public void log(Exception ex) { S.err(ex); }
		@Override public void warning(String info) { S.warning(info); }
	};

	/**
	 * Record count of the start subscription request; m_maxRecordsCount is the page size of
	 * getMoreNotifications.
	 */
	private final int m_requestCount;
	private final int m_maxRecordsCount;
	/**
	 * The model's engine runs its work, including the listener calls back into this manager, on
	 * the executor given here.
	 */
	private final FYIModel m_model = new FYIModel(new FYIEngine(new SameThreadExecutor()));
	/**
	 * Copy-on-write lets the fire loops iterate while listeners are added or removed; each loop
	 * sees a snapshot.
	 */
	private final List<IFYIManagerListener> m_listeners = new CopyOnWriteArrayList<IFYIManagerListener>();
	/** waiting callbacks by reply type, by FYIType (disclaimers) or by notification id (HTML) */
	private final Map<Object, List<IFYICallbackResponse>> m_pending = new HashMap<Object, List<IFYICallbackResponse>>();
	/**
	 * The single continuous command passed with every send, so all replies come back through
	 * process(JSONObject, Object).
	 */
	private final FYICommand m_command;
	private final JSONServerReplyHandler m_replyHandler;
	private volatile IFYIBaseIntroManager m_introManager;
	/**
	 * Null means not yet received; getOrRequest calls then ask the server instead of answering
	 * from the cache.
	 */
	private volatile List<FYIConfiguration> m_activeConfigs;
	private volatile List<FYIConfiguration> m_allConfigs;
	private String m_deviceId;
	private boolean m_reconnecting;
	/**
	 * Set by the first notificationsReceived; getInitialNotificationsIfNeeded fires nothing while
	 * it is false.
	 */
	private volatile boolean m_received;
	/**
	 * Cleared by noMoreNotifications and set back to true by destroy.
	 */
	private volatile boolean m_hasMore = true;

	public FYIManager(int requestCount, int maxRecordsCount) {
		m_requestCount = requestCount;
		m_maxRecordsCount = maxRecordsCount;
		// An existing facade is kept, so its logger stays in use.
		if (FYIFacade.instance() == null) {
			FYIFacade.instance(new FYIFacade(LOGGER));
		}
		// the handler logs through the facade while registering its processors
		m_replyHandler = new JSONServerReplyHandler(this);
		m_command = new FYICommand(this, this);
		// Registered again at each onPaidLogin.
		m_model.addNotificationListener(this);
	}

	/**
	 * Read only by the next onPaidLogin, which copies it into the subscribe options.
	 */
	public void reconnecting(boolean reconnecting) { m_reconnecting = reconnecting; }

	public void fyiIntroManager(IFYIBaseIntroManager introManager) { m_introManager = introManager; }

	public IFYIBaseIntroManager fyiIntroManager() { return m_introManager; }

	/**
	 * Removing first keeps each listener once; re-adding an existing one moves it to the end of
	 * the notification order.
	 */
	public void addFyiListener(IFYIManagerListener listener) {
		m_listeners.remove(listener);
		m_listeners.add(listener);
	}

	public void removeFyiListener(IFYIManagerListener listener) { m_listeners.remove(listener); }

	public boolean hasMoreFyi() { return m_hasMore; }

	/** Starts the subscription; deviceId is the push registration id or "-1" without push. */
	public void onPaidLogin(String deviceId) {
		// Kept so resubscribe can stop this device's subscription before starting another.
		m_deviceId = deviceId;
		m_model.addNotificationListener(this);
		SubscriptionMessageRequest.SubscribeOptions options = new SubscriptionMessageRequest.SubscribeOptions(m_requestCount);
		options.deviceId(deviceId);
		options.reconnecting(m_reconnecting);
		send(new SubscriptionMessageRequest.StartSubscription(options));
	}

	/** Stops the subscription of the current device and starts it again with the new push state. */
	public void resubscribe(String registrationId, boolean pushEnabled, IFYICallbackResponse callback) {
		// The return of addPending is ignored, so the start request is always sent; the callback
		// is released by the first NotificationMessageList or by a START_SUBSCRIPTION failure.
		addPending(FYIMessageSubtypeEnum.START_SUBSCRIPTION, callback);
		// Null before the first login, in which case nothing is stopped.
		if (m_deviceId != null) {
			send(new SubscriptionMessageRequest.StopSubscription(m_deviceId));
		}
		// Example: pushEnabled false with a registration id still subscribes as "-1"; only true
		// plus a non-null id uses the id.
		onPaidLogin(pushEnabled && registrationId != null ? registrationId : "-1");
	}

	/** Forgets the session's notifications, configurations and waiting callbacks (logout). */
	public void destroy() {
		m_model.destroy();
		m_model.m_fyiNotifications.clear();
		m_model.m_disclaimers.clear();
		// Waiting callbacks are dropped without being called, so no onOK or error reaches them.
		synchronized (m_pending) {
			m_pending.clear();
		}
		m_activeConfigs = null;
		m_allConfigs = null;
		m_received = false;
		m_hasMore = true;
	}

	/** Hands the notifications received so far to the listeners, once the first page is in. */
	public void getInitialNotificationsIfNeeded() {
		// Before the first page the listeners get nothing here; notificationsReceived fires them
		// once it arrives.
		if (m_received) {
			// A copy of the model's notifications, sorted with ORDER_BY_DATE_DESC, so the newest
			// come first.
			List<FYINotification> all = new ArrayList<FYINotification>(m_model.m_fyiNotifications.values());
			Collections.sort(all, FYINotification.ORDER_BY_DATE_DESC);
			fireNotificationReceived(all);
		}
	}

	/** Asks for the next page of notifications older than the oldest one held. */
	public void getMoreNotifications() {
		// The model map's first key is the anchor of the page; with nothing held the anchor is
		// null.
		String oldestId = m_model.m_fyiNotifications.isEmpty() ? null : (String) m_model.m_fyiNotifications.firstKey();
		send(new SubscriptionMessageRequest.GetMoreNotifications(new SubscriptionMessageRequest.SubscribeOptions(m_maxRecordsCount, oldestId)));
	}

	/** The server has no more notifications (FIX fail "No more responses"). */
	public void noMoreNotifications() {
		m_hasMore = false;
		for (IFYIManagerListener listener : m_listeners) {
			// Each listener's exception is logged and caught so the remaining listeners are still
			// told.
			try {
				listener.noMoreNotifications();
			} catch (Exception e) {
				S.err(e);
			}
		}
	}

	public void getOrRequestActiveFYIConfigurations(IFYIActiveConfigurationResponse callback) {
		List<FYIConfiguration> configs = m_activeConfigs;
		if (configs != null) {
			// Listeners receive a copy, so changing it does not change the cache; the count is the
			// list size.
			callback.process(configs.size(), new ArrayList<FYIConfiguration>(configs));
		} else if (addPending(FYIMessageSubtypeEnum.USER_CONFIGURATION_REQUEST, callback)) {
			send(new SubscriptionMessageRequest.UserConfigurationRequest());
		}
	}

	public void getOrRequestAllConfiguration(IFYIConfigurationResponseProcessor callback) {
		List<FYIConfiguration> configs = m_allConfigs;
		if (configs != null) {
			// The count is always 0 for the full list, both here and at the reply.
			callback.process(0, new ArrayList<FYIConfiguration>(configs));
		} else if (addPending(FYIMessageSubtypeEnum.META_CONFIGURATION, callback)) {
			send(new SubscriptionMessageRequest.MetaConfigrationRequest());
		}
	}

	public void getOrRequestDisclaimer(FYIType type, IFYIDisclaimerResponseProcessor callback) {
		List<FYIType> types = Collections.singletonList(type);
		if (m_model.hasDisclaimers(types)) {
			callback.response(m_model.disclaimers(types));
		} else if (addPending(type, callback)) {
			send(DisclaimerMessageList.request(types));
		}
	}

	public void markDisclaimerRead(FYIType type, IFYICallbackResponse callback) {
		// Each call sends, yet the first MARK_DISCLAIMER_READ acknowledgement releases every
		// waiting callback.
		addPending(FYIMessageSubtypeEnum.MARK_DISCLAIMER_READ, callback);
		send(DisclaimerMessageList.markRead(Collections.singletonList(type)));
	}

	/** Intros are marked by the intro manager; a server notification is marked locally and on the server. */
	public void markNotificationRead(String id) {
		IFYIBaseIntroManager introManager = m_introManager;
		// When the intro manager claims the id, only the unread count is refreshed (model count
		// plus unread intros) and nothing is sent.
		if (introManager != null && introManager.markNotificationRead(id)) {
			fireUnreadCount(m_model.m_unreadCount);
			return;
		}
		FYINotification notification = (FYINotification) m_model.m_fyiNotifications.get(id);
		if (notification != null) {
			notification.markRead(true);
		}
		// Sent even when the id is not in the model.
		send(new MarkNotificationRead(id, true));
	}

	public void requestExtendedHTML(String notificationId, IFYIHtmlResponseCallback callback) {
		// Released at the HTML reply by the response's NOTIFICATION_ID, which must equal this id
		// string.
		if (addPending(notificationId, callback)) {
			send(new HtmlMsgReq(notificationId));
		}
	}

	/** Flips the enabled state of the notification's type on the server, then in the cached configs. */
	public void toggleFyiSubscription(final FYINotification notification) {
		// May first wait for the active configuration request when nothing is cached.
		getOrRequestActiveFYIConfigurations(new IFYIActiveConfigurationResponse() {
			@Override
			public void process(int activeTotal, List<FYIConfiguration> configs) {
				final FYIConfiguration config = getConfigByTypeCode(configs, notification.type().code());
				if (config == null) {
					S.err("FYIManager.toggleFyiSubscription: no configuration for " + notification.type());
					return;
				}
				// The flipped value is computed from the cached config but written to it only
				// after the server accepts the change.
				final boolean enabled = !config.enabled();
				sendConfiguration(SubscriptionMessageRequest.SetConfigurationList.enabled(enabled, notification.type()), new Runnable() {
					@Override
					public void run() {
						config.enabled(enabled);
					}
				}, null);
			}

			@Override
			public void onOK(int messageType) {
			}

			@Override
			public void error(String details) {
				S.err(details);
			}
		});
	}

	/** Sends the given configurations as the user's active ones; the held ones take their values once the server accepts them. */
	public void updateConfig(final List<FYIConfiguration> activeList, IFYICallbackResponse callback) {
		SubscriptionMessageRequest.SetConfigurationList message = new SubscriptionMessageRequest.SetConfigurationList();
		// Each config gives one entry per property bound, or one entry without a bound when it has
		// none; e.g. two bounds give two entries carrying the same enabled flag.
		for (FYIConfiguration config : activeList) {
			Map<FYIPropertyType, FYIPropertyBounds> bounds = config.propertyBounds();
			if (bounds.isEmpty()) {
				message.add(new SubscriptionMessageRequest.SetConfiguration(config.type(), config.canDisable(), null, null, config.enabled()));
			}
			for (Map.Entry<FYIPropertyType, FYIPropertyBounds> entry : bounds.entrySet()) {
				message.add(new SubscriptionMessageRequest.SetConfiguration(config.type(), config.canDisable(), entry.getKey(), entry.getValue(), config.enabled()));
			}
		}
		sendConfiguration(message, new Runnable() {
			@Override
			public void run() {
				// what the settings don't send (whether a type can be disabled, its SSO) stays as the server gave it
				for (FYIConfiguration config : m_activeConfigs) {
					for (Object set : message.list()) {
						config.update((SubscriptionMessageRequest.SetConfiguration) set);
					}
				}
			}
		}, callback);
	}

	/**
	 * The return of addPending is ignored, so each call sends its message, but the first
	 * SET_CONFIGURATION_LIST acknowledgement runs all waiting wrappers.
	 */
	private void sendConfiguration(SubscriptionMessageRequest.SetConfigurationList message, final Runnable onAccepted, final IFYICallbackResponse callback) {
		addPending(FYIMessageSubtypeEnum.SET_CONFIGURATION_LIST, new IFYICallbackResponse() {
			@Override
			public void onOK(int messageType) {
				// Runs before the listeners are told, so they see the accepted values.
				onAccepted.run();
				List<FYIConfiguration> configs = m_activeConfigs;
				if (configs != null) {
					for (IFYIManagerListener listener : m_listeners) {
						listener.activeConfigUpdated(new ArrayList<FYIConfiguration>(configs));
					}
				}
				if (callback != null) {
					callback.onOK(messageType);
				}
			}

			@Override
			public void error(String details) {
				if (callback != null) {
					callback.error(details);
				} else {
					S.err(details);
				}
			}
		});
		send(message);
	}

	/** The text of the type's disclaimer in the list, or null when the list has none for it. */
	public static String getDisclaimerMessageTextByType(DisclaimerMessageList list, FYIType type) {
		// The first disclaimer whose type equals the given one wins.
		for (Object o : list.list()) {
			DisclaimerMessage disclaimer = (DisclaimerMessage) o;
			if (type.equals(disclaimer.fyiType())) {
				return disclaimer.text();
			}
		}
		return null;
	}

	/** The configuration of the type with the given code, or null. */
	public static FYIConfiguration getConfigByTypeCode(List<FYIConfiguration> configs, String typeCode) {
		// Linear search returning the first config whose type code matches.
		for (FYIConfiguration config : configs) {
			if (config.type().code().equals(typeCode)) {
				return config;
			}
		}
		return null;
	}

	/** Removes from list the configurations whose type has none in other. */
	public static void cleanConfigurationList(List<FYIConfiguration> list, List<FYIConfiguration> other) {
		// The iterator's remove deletes during the walk without a ConcurrentModificationException.
		for (Iterator<FYIConfiguration> it = list.iterator(); it.hasNext(); ) {
			if (getConfigByTypeCode(other, it.next().type().code()) == null) {
				it.remove();
			}
		}
	}

	// --- replies (FYICommand -> JSONServerReplyHandler -> IResponseProcessor)

	@Override
	public void process(JSONObject jsonMessage, Object referenceObject) {
		// Decodes the reply and calls back one of the IResponseProcessor methods below.
		m_replyHandler.process(jsonMessage, referenceObject);
	}

	@Override
	public void onOK(IJSONMessageTypeValue requestMessageType, int uiid, Object payload) {
		// configuration requests are answered by their data, not by the acknowledgement
		if (requestMessageType == FYIMessageSubtypeEnum.USER_CONFIGURATION_REQUEST || requestMessageType == FYIMessageSubtypeEnum.META_CONFIGURATION) {
			// Their callbacks stay waiting until the configuration data arrives.
			return;
		}
		for (IFYICallbackResponse callback : takePending(requestMessageType)) {
			// Every waiter for this type gets the type's fix value.
			callback.onOK(requestMessageType.fixValue());
		}
	}

	@Override
	public void fail(IJSONMessageTypeValue requestMessageType, int uiid, String message, Object payload) {
		S.err("FYI request " + requestMessageType + " failed: " + message);
		// Callbacks are gathered under the lock and called after it, so a callback may add new
		// waiters without changing the map during the walk.
		List<IFYICallbackResponse> callbacks = new ArrayList<IFYICallbackResponse>();
		synchronized (m_pending) {
			for (Iterator<Map.Entry<Object, List<IFYICallbackResponse>>> it = m_pending.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<Object, List<IFYICallbackResponse>> entry = it.next();
				Object key = entry.getKey();
				// The failure names only a type, so a disclaimer failure fails the waiters of
				// every FYIType and an HTML failure fails those of every notification id.
				boolean matches = key == requestMessageType
						|| (key instanceof FYIType && requestMessageType == FYIMessageSubtypeEnum.REQUEST_DISCLAIMER)
						|| (key instanceof String && requestMessageType == FYIMessageTypeEnum.HTMLR);
				if (matches) {
					callbacks.addAll(entry.getValue());
					it.remove();
				}
			}
		}
		for (IFYICallbackResponse callback : callbacks) {
			callback.error(message);
		}
	}

	@Override
	public void process(DisclaimerMessageList disclaimerResponse, Object payload) {
		// Stored in the model first; each type in the reply then releases its waiters.
		m_model.process(disclaimerResponse);
		for (Object type : disclaimerResponse.types()) {
			// The cast holds because only getOrRequestDisclaimer uses FYIType keys.
			for (IFYICallbackResponse callback : takePending(type)) {
				((IFYIDisclaimerResponseProcessor) callback).response(disclaimerResponse);
			}
		}
	}

	@Override
	public void process(DeliveryPrefs.DeliveryPrefsResponse deliveryPrefResponse) {
		S.log("FYIManager: delivery preferences " + deliveryPrefResponse);
	}

	/** the meta configuration: every FYI type the server offers */
	@Override
	public void process(FYIAbstractConfigurationList configuration, Object payload) {
		List<FYIConfiguration> configs = configurations(configuration);
		// Replaces the cache, so later getOrRequestAllConfiguration calls answer without a
		// request.
		m_allConfigs = configs;
		for (IFYICallbackResponse callback : takePending(FYIMessageSubtypeEnum.META_CONFIGURATION)) {
			((IFYIConfigurationResponseProcessor) callback).process(0, new ArrayList<FYIConfiguration>(configs));
		}
	}

	/** the user's active configurations */
	@Override
	public void process(FYIUserConfigurationList userConfiguration, Object payload) {
		List<FYIConfiguration> configs = configurations(userConfiguration);
		// Unlike the meta list, this reply also reaches the listeners through activeConfigUpdated.
		m_activeConfigs = configs;
		for (IFYICallbackResponse callback : takePending(FYIMessageSubtypeEnum.USER_CONFIGURATION_REQUEST)) {
			((IFYIActiveConfigurationResponse) callback).process(configs.size(), new ArrayList<FYIConfiguration>(configs));
		}
		for (IFYIManagerListener listener : m_listeners) {
			listener.activeConfigUpdated(new ArrayList<FYIConfiguration>(configs));
		}
	}

	@Override
	public void process(FYIUserConfigurationTypesList userConfigurationTypes, Object payload) {
		// Handled exactly as the user configuration list.
		process((FYIUserConfigurationList) userConfigurationTypes, payload);
	}

	@Override
	public void process(NotificationMessageList notifications, Object payload) {
		// Any notification list releases these waiters, including a page asked for by
		// getMoreNotifications.
		for (IFYICallbackResponse callback : takePending(FYIMessageSubtypeEnum.START_SUBSCRIPTION)) {
			callback.onOK(FYIMessageSubtypeEnum.START_SUBSCRIPTION.fixValue());
		}
		NotficationTypeUpdate type = notifications.updateType();
		m_model.notificationsReceived(type, notifications.notifications());
		Integer unread = notifications.unread();
		// The unread count is forwarded only when the message carries one.
		if (unread != null) {
			m_model.notificationUnreadCountUpdate(CountUpdateType.NOTIFICATION, type, notifications.version(), unread);
		}
	}

	@Override
	public void process(NotificationMessageList.BadgeNotificationMessage notifications, Object payload) {
		Integer unread = notifications.unread();
		if (unread != null) {
			// Badge counts are passed as subscription updates.
			m_model.notificationUnreadCountUpdate(CountUpdateType.BADGE, NotficationTypeUpdate.SUBSCRIPTION, notifications.version(), unread);
		}
	}

	@Override
	public void process(NotificationMessage.NotificationUpdate notificationUpdate, Object payload) {
		m_model.notificationUpdateReceived(notificationUpdate.createNotification());
	}

	@Override
	public void process(HtmlMsgResp msgResp, Object payload) {
		// Only waiters keyed by exactly this id string are released.
		for (IFYICallbackResponse callback : takePending(FYIFields.NOTIFICATION_ID.get(msgResp))) {
			((IFYIHtmlResponseCallback) callback).process(msgResp);
		}
	}

	// --- model events (IFYINotificationListener)

	@Override
	public void notificationsReceived(NotficationTypeUpdate type, List fyiNotifications) {
		// Set before firing so a later getInitialNotificationsIfNeeded replays what the model
		// holds.
		m_received = true;
		fireNotificationReceived(new ArrayList<FYINotification>(fyiNotifications));
	}

	@Override
	public void notificationUpdated(NotficationTypeUpdate type, FYINotification fyiNotification) {
		List<FYIConfiguration> configs = m_activeConfigs;
		for (IFYIManagerListener listener : m_listeners) {
			// Before the active configurations arrive, listeners get an empty list.
			listener.notificationUpdated(fyiNotification, configs != null ? configs : Collections.<FYIConfiguration>emptyList());
		}
	}

	@Override
	public void updateUnreadCount(CountUpdateType countUpdate, NotficationTypeUpdate type, int version, int unreadCount) {
		// Version and update kind are dropped; only the count, plus unread intros, reaches the
		// listeners.
		fireUnreadCount(unreadCount);
	}

	private void fireNotificationReceived(List<FYINotification> notifications) {
		IFYIBaseIntroManager introManager = m_introManager;
		if (introManager != null) {
			// Intros are appended to the passed list; both callers pass a fresh ArrayList.
			notifications.addAll(introManager.introsToInject(notifications));
		}
		for (IFYIManagerListener listener : m_listeners) {
			listener.notificationReceived(notifications);
		}
	}

	/** the server's unread count plus the unread intros */
	private void fireUnreadCount(int serverCount) {
		IFYIBaseIntroManager introManager = m_introManager;
		// Example: a server count of 3 with two unread intros sends 5.
		int count = serverCount + (introManager != null ? introManager.unReadIntrosCount() : 0);
		for (IFYIManagerListener listener : m_listeners) {
			listener.updateUnreadCount(count);
		}
	}

	// --- helpers

	private static List<FYIConfiguration> configurations(FYIAbstractConfigurationList list) {
		List<FYIConfiguration> configs = new ArrayList<FYIConfiguration>();
		for (Object o : list.subMessages()) {
			ISubscriptionConfigurationElement element = (ISubscriptionConfigurationElement) o;
			// Elements without an FYIType are skipped.
			if (element.fyiType() == null) {
				continue;
			}
			// Each element gives its own config with at most one bound, so a type in several
			// elements gives several configs.
			FYIConfiguration config = new FYIConfiguration(element.fyiType(), element.disclaimerRead(), element.isMta(), element.ssoActionParameters());
			config.enabled(element.enabled());
			config.canDisable(element.canDisable());
			if (element.parameterBounds() != null) {
				config.propertyBounds().put(element.parameterType(), element.parameterBounds());
			}
			configs.add(config);
		}
		return configs;
	}

	/** @return true when the callback is the first one waiting for this key, so the request must be sent */
	private boolean addPending(Object key, IFYICallbackResponse callback) {
		// Check and insert happen under one lock, so two threads cannot both be first for a key.
		synchronized (m_pending) {
			List<IFYICallbackResponse> callbacks = m_pending.get(key);
			boolean first = callbacks == null;
			if (first) {
				callbacks = new ArrayList<IFYICallbackResponse>();
				m_pending.put(key, callbacks);
			}
			callbacks.add(callback);
			return first;
		}
	}

	private List<IFYICallbackResponse> takePending(Object key) {
		synchronized (m_pending) {
			// Removed, so a second reply for the key finds an empty list.
			List<IFYICallbackResponse> callbacks = m_pending.remove(key);
			return callbacks != null ? callbacks : Collections.<IFYICallbackResponse>emptyList();
		}
	}

	private void send(JSONMessage message) {
		// Every request goes through Control with the one continuous command.
		Control.instance().sendMessage(new FYIMessage(message), m_command);
	}
}
