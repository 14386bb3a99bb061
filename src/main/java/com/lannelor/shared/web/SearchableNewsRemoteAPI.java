/*
 * Reports the app's current language to a searchable-news endpoint and retries on failure through
 * one shared timer. reportLanguages builds a JSON body and hands it, with a
 * LanguageRequestCallback, to the SSO parameter manager, which performs the request. On success
 * the callback stores the language in user storage and stops any retry timer. On failure, when
 * retries are allowed, a timer runs a TaskWithCounter that repeats the report without further
 * retries, at most three times.
 */
package com.lannelor.shared.web;

import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.logos.BaseSimpleSSOAuthCallback;
import com.lannelor.shared.logos.CallbackProxy;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.ILog;

import cqe.HttpRequestExecutorProvider;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ICallback;
import utils.NamedLogger;
import utils.Timer;

public abstract class SearchableNewsRemoteAPI {
	public static final ILog s_logger = new NamedLogger("SearchableNewsRemoteAPI");

	/**
	 * Holds the one pending retry Timer, or null; every path swaps it atomically so that only one
	 * caller stops a given timer.
	 */
	public final static AtomicReference s_retryTimer = new AtomicReference(); 

	/**
	 * Public entry point: it cancels any pending retry first, so a fresh report never runs
	 * alongside an older retry cycle.
	 */
	public static void reportLanguages(String baseUrl) {
		killTimer();
		reportLanguages(baseUrl, true);
	}

	/**
	 * needRetryOnFail is false for calls made by the retry task, so a failed retry never schedules
	 * another timer.
	 */
	public static void reportLanguages(String baseUrl, boolean needRetryOnFail) {
		try {
			Hashtable headers = new Hashtable();
			headers.put("Content-Type", "application/json");
			
			// With "en" as the current language, the body is {"dtws_lang":["en"]}.
			JSONObject bodyJson = new JSONObject();
			JSONArray value = new JSONArray();
			value.put(LanguageManager.getCurrentAppLang());
			bodyJson.put("dtws_lang", value);
			
			RestWebAppSsoParamsMgr.requestOrGetSsoParams(SharedFactory.getTwsApp().instance(),
											RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
											new BaseSimpleSSOAuthCallback("SearchableNewsLanguageReportRequest",
																			baseUrl + "tws.proxy/news2/mysearches/default",
																			headers,
																			bodyJson.toString(),
																			new CallbackProxy(new LanguageRequestCallback(baseUrl, needRetryOnFail)),
																			HttpRequestExecutorProvider.RequestType.NEWS2_LANGUAGES){
												@Override
												public String id() {
													return "SearchableNewsRemoteAPI";
												}
											});
		} catch (JSONException e) {
			s_logger.err(".reportLanguages: Can't build request body", e);
		}
	}

	public static void killTimer() {
		// getAndSet(null) clears the slot and returns its old value in one step, so two concurrent
		// callers cannot both stop the same timer.
		Timer retry = (Timer)s_retryTimer.getAndSet(null);
		if (retry != null) {
			retry.stopTimer();
		}
		
	}
	
	public static class LanguageRequestCallback implements ICallback {
		public final String m_baseUrl;
		public final boolean m_needRetry;
		
		public LanguageRequestCallback(String baseUrl, boolean needRetry) {
			m_baseUrl = baseUrl;
			m_needRetry = needRetry;
		}

		@Override
		public void done(Object aParam) {
			// The response arrives as an Object and is cast to String; a value of any other type
			// throws ClassCastException here.
			done((String) aParam);
		}
		
		public void done(String aParam) {
			IUserPersistentStorage userAccount = UserPersistentStorage.instance();
			if (userAccount != null) {
				userAccount.news2DefaultLanguage(LanguageManager.getCurrentAppLang());
			}
			s_logger.log(".LanguageRequestCallback.done: Language report for searchable news completed");
			if (s_logger.extLogEnabled()) {
				s_logger.log(".LanguageRequestCallback.done: Response: " + aParam);
			}
			// A successful retry also ends the retry cycle here.
			killTimer();
		}

		@Override
		public void fail(String aParam) {
			s_logger.err(".LanguageRequestCallback.fail: Language report for searchable news failed: " + aParam);
			if (m_needRetry) {
				s_logger.log(".LanguageRequestCallback.fail: retry to report languages in 10 minutes...");
				// Both timing arguments are 600,000 ms (10 * 60 * 1000), matching the ten minutes
				// in the log. Any timer already stored is stopped, so repeated failures leave one
				// running timer.
				Timer previous = (Timer) s_retryTimer.getAndSet(Timer.shedule("SearchableNewsRetryTimer", 
						10 * 60 * 1000L, 
						10 * 60 * 1000L, 
						new TaskWithCounter(() -> SearchableNewsRemoteAPI.reportLanguages(m_baseUrl, false), 3)));
				if (previous != null) {
					previous.stopTimer();
				}
			}
		}
	}
	
	public static class TaskWithCounter implements Runnable {
		public final Runnable m_task;
		public final int m_limit;
		public int m_count = 0;

		public TaskWithCounter(Runnable task, int limit) {
			m_task = task;
			m_limit = limit;
		}

		@Override
		public void run() {
			// With a limit of 3, ticks one to three each run the task, and the fourth tick stops
			// the shared timer instead.
			if (m_count < m_limit) {
				m_count++;
				s_logger.log(".TaskWithCounter.run: Retry number: " + m_count);
				m_task.run();
			} else {
				killTimer();
			}
		}
	}
}
