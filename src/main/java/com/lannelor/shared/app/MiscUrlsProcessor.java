/*
 * Fetches the misc URL set for a host, including the non-SSL flag, and caches the result in shared
 * storage. requestMiscUrls returns at once if cached data is fresh; otherwise it asks MiscUrlsAPI
 * for a fixed key list through a MiscUrlsCallback whose REST-failure hook starts
 * requestMiscUrlsFallback. The fallback repeats the request through MiscUrls.instance() and judges
 * freshness by the host's stored SSL status timestamp. The callback turns the "nossl" value into
 * an SslStatus, stores it per host with the current time, stores the map, runs s_uiNotifier and
 * then the done callback once. The static s_loginInterruptedByUser, cleared at each request start,
 * suppresses both the done callback and the fallback.
 */
package com.lannelor.shared.app;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.ConmanSslStatusStorage;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionParams;
import com.connection.connect.UserType;
import com.connection.util.BaseUtils;
import com.connection.util.IntCodeText;

import connect.MiscUrls;

import control.Control;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import persistent.AbstractConfigMap;

import utils.BaseDeviceInfo;
import utils.S;

public abstract class MiscUrlsProcessor
{
	/**
	 * Three shared constants stand for the states; noSslEnabled compares by identity, so only the
	 * ENABLED constant itself counts, and stored strings must go through decode to get it back.
	 */
	public static class SslStatus
	{
		public static final SslStatus ENABLED = new SslStatus("NoSsl_ENABLED");
		public static final SslStatus DISABLED = new SslStatus("NoSsl_DISABLED");
		public static final SslStatus UNKNOWN = new SslStatus("NoSsl_UNKNOWN");

		public final String m_status;

		public SslStatus(String status)
		{
			m_status = status;
		}

		public static SslStatus fromMiscUrlData(Boolean dataNonSsl)
		{
			// Null maps to UNKNOWN, true to ENABLED and false to DISABLED.
			return dataNonSsl == null ? UNKNOWN : dataNonSsl ? ENABLED : DISABLED;
		}

		public static SslStatus decode(String status)
		{
			// equals is called on the constant, so a null status is accepted and, like any
			// unrecognised string, yields UNKNOWN.
			if(!ENABLED.m_status.equals(status))
			{
				if(!DISABLED.m_status.equals(status))
				{
					return UNKNOWN;
				}
				else
				{
					return DISABLED;
				}
			}
			else
			{
				return ENABLED;
			}
		}

		//NonSSL flag is ON (true value in MiscURL callback)
		public boolean noSslEnabled()
		{
			return this == ENABLED;
		}

		@Override
		public final String toString()
		{
			return m_status;
		}
	}

	public static Runnable s_uiNotifier = null;

	/**
	 *
	 * @param anotherHostPort is parsed using BaseConnectLogic.parseHostPort()
	 */
	public static void requestMiscUrls(final String anotherHostPort, final boolean force, final Runnable onDoneCallback)
	{
		log("checkConmanSSL() anotherHostPort=" + anotherHostPort);
		// Cleared so an interruption left over from an earlier attempt cannot silence this
		// request's callbacks.
		s_loginInterruptedByUser = false;
		final ConnectionParams connParams = findHostToCheck(anotherHostPort);
		final String hostPortToCheck = connParams.hostPort();
		if (isCachedDataValid(hostPortToCheck, force, Config.INSTANCE.miscUrlsUpdateTime()))
		{
			callDoneCallback(onDoneCallback);
			return; //We have stored misc urls with recent time.
		}
		final MiscUrlsCallback callback = new MiscUrlsCallback(hostPortToCheck, onDoneCallback, //
																() -> { if (!s_loginInterruptedByUser) requestMiscUrlsFallback(anotherHostPort, force, onDoneCallback); });
		try
		{
			MiscUrlsAPI.updateMiscUrls(callback, //
										"whyib",
										 "sign_up",
										 "pass_reset",
										 "pass_reset_dir",
										 "promo",
										 "faq_tag",
										 "demo",
										 "log_upload",
										 "continue_application",
										 "ibroker_auth",
										 "nossl"  //key for the non-SSL flag
			);
		}
		catch (Exception e)
		{
			err("Exception during MiscUrl check", e);
			// A synchronous failure still runs the done callback, so callers waiting on it are
			// released.
			callDoneCallback(onDoneCallback);
		}
	}

	public static boolean isCachedDataValid(String hostPortToCheck, boolean force, Long timeStampMs)
	{
		final Map<String, String> miscUrls = storage().miscUrls();
		logSslStatus("CHECK " + hostPortToCheck);
		if (!force && miscUrls != null && miscUrls.size() > 0)
		{
			// 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, which fits in an int.
			if (timeStampMs != null && (System.currentTimeMillis() - timeStampMs) < (7 * 24 * 60 * 60 * 1000))
			{
				log("MiscUrl check omitted. Cache valid");
				return true; //Cached data is younger than a week.
			}
			if (hostPortToCheck.startsWith("10.0.2.2"))
			{
				log("MiscUrl check omitted for local dev");
				return true;
			}
		}
		return false;
	}

	public static void requestMiscUrlsFallback(final String anotherHostPort, final boolean force, final Runnable onDoneCallback)
	{
		log("checkConmanSSL() anotherHostPort=" + anotherHostPort);
		s_loginInterruptedByUser = false;
		final ConnectionParams connParams = findHostToCheck(anotherHostPort);
		final String hostPortToCheck = connParams.hostPort();
		final ConmanSslStatusStorage.ConmanSSLStatusData sslStatusData = storage().conmanSslStatus(hostPortToCheck);
		if (isCachedDataValid(hostPortToCheck, force, sslStatusData != null ? sslStatusData.timestamp() : null))
		{
			callDoneCallback(onDoneCallback);
			return; //We have stored sslStatus with recent time.
		}
		// A null failure hook means a failure here does not start another fallback.
		final MiscUrlsCallback callback = new MiscUrlsCallback(hostPortToCheck, onDoneCallback, null);
		try
		{
			MiscUrls.instance().requestMiscUrls(connParams, callback);
		}
		catch (Exception e)
		{
			err("Exception during MiscUrl check", e);
			callDoneCallback(onDoneCallback);
		}
	}

	public static void callDoneCallback(Runnable onDoneCallback)
	{
		if (onDoneCallback != null)
		{
			onDoneCallback.run();
		}
	}

	public static class MiscUrlsCallback implements MiscUrls.IMiscUrlsCallback
	{
		public final String m_hostPortToCheck;
		public final Runnable m_onDoneCallback;
		public final Runnable m_onRestFailedCallback;
		// A REST reply gives onMiscUrls and then onDone; the done callback runs for the first only.
		public final AtomicBoolean m_doneCalled = new AtomicBoolean();

		public MiscUrlsCallback(String hostPortToCheck, Runnable onDoneCallback, Runnable onRestFailedCallback)
		{
			m_hostPortToCheck = hostPortToCheck;
			m_onDoneCallback = onDoneCallback;
			m_onRestFailedCallback = onRestFailedCallback;
		}

		@Override
		public void onMiscUrls(Map miscUrls)
		{
			// Only the exact string "1" gives ENABLED; a missing key or any other value gives
			// DISABLED, so this path never stores UNKNOWN.
			final SslStatus sslStatus = SslStatus.fromMiscUrlData("1".equals(miscUrls.get("nossl")) ? Boolean.TRUE : Boolean.FALSE);
			log("SSL status:" + sslStatus + " :" + miscUrls);
			// The SSL status is saved before the map and before the UI notifier runs, so the
			// notifier sees both.
			onSslStatusInt(m_hostPortToCheck, sslStatus);
			storage().onMiscUrls(miscUrls);
			final Runnable uiNotifier = s_uiNotifier;
			if (uiNotifier != null)
			{
				uiNotifier.run();
			}
			// getAndSet lets only the first of onMiscUrls and onDone run the done callback, even
			// if they arrive on different threads.
			if (!s_loginInterruptedByUser && !m_doneCalled.getAndSet(true))
			{
				callDoneCallback(m_onDoneCallback);
			}
		}

		@Override
		public void onDone()
		{
			logSslStatus("DONE " + m_hostPortToCheck);
			if (!s_loginInterruptedByUser && !m_doneCalled.getAndSet(true))
			{
				callDoneCallback(m_onDoneCallback);
			}
		}

		@Override
		public void onRestFailed()
		{
			// Null for fallback and simulated callbacks, in which case a REST failure does nothing
			// further.
			if (m_onRestFailedCallback != null)
			{
				m_onRestFailedCallback.run();
			}
		}
	}

	public static IPersistentStorage storage()
	{
		return SharedPersistentStorage.instance();
	}

	public static Config config()
	{
		return Config.INSTANCE;
	}

	public static void log(String message)
	{
		S.log("AMiscUrls: " + message, true);
	}

	public static void err(String message, Exception e)
	{
		S.err("AMiscUrls: " + message, e);
	}

	public static void logSslStatus(String message)
	{
		final StringBuilder report = new StringBuilder();
		report.append("Conman SSL:\n");
		if (BaseUtils.isNotNull(message))
		{
			report.append("AMiscUrls: ").append(message).append("\n");
		}
		report.append("AMiscUrls: ").append("Conman SSL:").append(storage().conmanSslStatusLog()).append("\n");
		report.append("AMiscUrls: ").append("Non SSL Accepted:").append(config().nonSSLConnectionAcceptedByUser()).append("\n");

		S.log(report.toString(), true);
	}

	public static void onSslStatusInt(String hostPortToCheck, final SslStatus sslStatus)
	{
		// When the server turns the non-SSL flag on, any earlier user acceptance of non-SSL
		// connections is reset to false.
		if (sslStatus.noSslEnabled())
		{
			config().nonSSLConnectionAcceptedByUser(false);
		}
		storage().setConmanSslStatus(System.currentTimeMillis(), hostPortToCheck, sslStatus);
		logSslStatus("ON STATUS " + hostPortToCheck + ", status=" +sslStatus);
	}

	/**
	 * Set through loginInterruptedByUser and read by the callback and the fallback closure at the
	 * time they run.
	 */
	public static boolean s_loginInterruptedByUser = false;

	public static void loginInterruptedByUser(boolean state)
	{
		s_loginInterruptedByUser = state;
	}

	//For developer testing
	public static void simulateMiscUrlsUpdate(AbstractConfigMap miscUrls)
	{
		if (!BaseDeviceInfo.instance().isDailyOrDevBuild())
		{
			return; //Only for daily or dev builds
		}
		// Runs the same handling as a real reply against the production host, with no done or
		// failure callbacks.
		new MiscUrlsCallback(findHostToCheck(null).hostPort(), null, null).onMiscUrls(miscUrls);
	}

	/**
	 * With a non-null host string, only the text part of the parsed result is used; the port
	 * always comes from the production parameters and SSL from Control's setting.
	 */
	public static ConnectionParams findHostToCheck(final String anotherHostPort)
	{
		final ConnectionParams productionConnectionParams = SharedFactory.getClient().lookupConnectionParams(UserType.PROD_USER);
		S.debug(" lookupConnectionParams=" + productionConnectionParams);
		if (BaseUtils.isNotNull(anotherHostPort))
		{
			IntCodeText userParsed = BaseConnectLogic.parseHostPort(anotherHostPort);
			final ConnectionParams userConnectionParams = new ConnectionParams(null, userParsed.text(), productionConnectionParams.port(), //
					Control.instance().useSsl(), false);
			S.debug("  lookupConnectionParams'=" + userConnectionParams);
			return userConnectionParams;
		}
		else
		{
			return productionConnectionParams;
		}
	}
}
