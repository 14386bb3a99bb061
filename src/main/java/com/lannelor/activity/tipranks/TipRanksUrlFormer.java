/*
 * Forms the widget URLs from four link URLs and a short-lived token, kept in one static instance.
 * requestLinks fetches links from LinksRepository. createFromLinks builds the instance only when
 * all four link types are present. buildUrl throws TokenNotValidException once the token is more
 * than 30 minutes old; callers then fetch a new token with executeRequest against the API URL and
 * store it with setToken before retrying. executeRequest also schedules a cancel of its request
 * after the callback's timeout.
 */
package com.lannelor.activity.tipranks;

import common.Logger;
import common.StringUtils;

import android.os.Handler;

import com.lannelor.handydsa.TwsApp;

import java.util.List;
import java.util.Map;

import links.LinkItem;
import links.LinksCallback;

import utils.ThemeUtils;
import utils.ViewUtils;

import repository.LinksRepository;

import logging.AppLogger;
import logging.LoggerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import http.HttpRequestTask;

import locale.LocaleUtils;

public class TipRanksUrlFormer
{
	public static final Logger LOG = new LoggerImpl("TipRanksUrlFormer");

	/**
	 * Stays null until createFromLinks finds all four URLs; clearInstance sets it back to null,
	 * which makes loadUrl request the links again.
	 */
	public static TipRanksUrlFormer instance;

	public enum WidgetType
	{
		SUPPORT, COVERAGE, ANALYSIS
	}

	public String apiUrl;
	public String supportUrl;
	public String coverageUrl;
	public String analystUrl;


	public String token;

	/**
	 * Millisecond timestamp from setToken; 0 means no token yet, which counts as expired.
	 */
	public long tokenTime = 0;
	/**
	 * The request started most recently; the timeout runnable reads this field when it fires, not
	 * when it was posted.
	 */
	public HttpRequestTask task;
	public Handler handler;

	public static Logger getLogger()
	{
		return LOG;
	}

	/**
	 * Static accessors that the timeout runnable in executeRequest uses to read and clear the
	 * task.
	 */
	public static HttpRequestTask getTask(TipRanksUrlFormer handler)
	{
		return handler.task;
	}

	public static HttpRequestTask setTask(TipRanksUrlFormer handler, HttpRequestTask task)
	{
		handler.task = task;
		return task;
	}

	public static void clearInstance()
	{
		instance = null;
	}

	public TipRanksUrlFormer(String api, String support, String coverage, String analyst)
	{
		apiUrl = api;
		supportUrl = support;
		coverageUrl = coverage;
		analystUrl = analyst;
	}

	public static TipRanksUrlFormer getInstance()
	{
		return instance;
	}

	/**
	 * Fetches the links and rebuilds the instance; the callback runs only if an instance exists
	 * afterwards.
	 */
	public static void requestLinks(final Runnable callback)
	{
		LinksRepository.getInstance().requestLinks("tipranks", new LinksCallback()
		{
			@Override
			public void onError(String message)
			{
				getLogger().warning("requestTipRanksLinks.failed: " + message);
			}

			@Override
			public void onSuccess(Map<String, List<LinkItem>> links)
			{
				String ranksLinksReply = null;
				if (!StringUtils.isNullOrEmpty(links))
					ranksLinksReply = links.toString();
				if (StringUtils.isNotEmpty(ranksLinksReply))
					ranksLinksReply = ViewUtils.escapeForLog(ranksLinksReply);

				getLogger().log("requestTipRanksLinks.OK: " + ranksLinksReply);

				List<LinkItem> ranksLinks = links.get("tipranks");
				if (!AppLogger.isEmpty(ranksLinks))
				{
					TipRanksUrlFormer.createFromLinks(ranksLinks);
					// If the list lacked one of the four types, the callback is skipped and no
					// error is logged.
					if(callback != null && TipRanksUrlFormer.getInstance() != null)
						callback.run();
				}
				else
					onError("Links received, but cleanuped due logout process");
			}
		});
	}

	public static void createFromLinks(List<LinkItem> ranksLinks)
	{
		String api = null, support = null, coverage = null, analyst = null;
		// Unknown types are ignored, and for a repeated type the last URL wins.
		for (LinkItem item : ranksLinks)
		{
			switch (item.getType())
			{
				case "api":
					api = item.getUrl();
					break;
				case "support":
					support = item.getUrl();
					break;
				case "coverage":
					coverage = item.getUrl();
					break;
				case "analyst":
					analyst = item.getUrl();
					break;
			}
		}
		// An incomplete set leaves the instance as it was, whether that is an earlier former or
		// null.
		if ((api != null) && (support != null) && (coverage != null) && (analyst != null))
			instance = new TipRanksUrlFormer(api, support, coverage, analyst);
	}

	public String getApiUrl()
	{
		return apiUrl;
	}

	public void resetUrls()
	{
		apiUrl = "http://";
		supportUrl = "http://";
		analystUrl = "http://";
		coverageUrl = "http://";
	}

	public String buildUrl(WidgetType type, String ticker) throws TokenNotValidException
	{
		// Throws when isTokenExpired() returns true. A fresh former has tokenTime 0, so it starts
		// out expired.
		if (isTokenExpired())
			throw new TokenNotValidException();

		// Example: dark theme with locale "en_US" gives color=dark and lang=en.
		String theme = ThemeUtils.isDarkTheme(TwsApp.i()) ? "dark" : "white";
		String currentLang = getLanguage().toLowerCase();

		String url = "";
		switch (type)
		{
			case SUPPORT:
				// The support URL only appends the ticker and has no query parameters, yet still
				// needs an unexpired token to get past the check above.
				url = supportUrl + ticker;
				break;
			case COVERAGE:
				// Example: ticker "ABC", token "t", white theme, lang "de" gives coverageUrl +
				// "?ticker=ABC&token=t&color=white&client=android&lang=de".
				url = coverageUrl + "?ticker=" + ticker + "&token=" + token + "&color=" + theme + "&client=android&lang=" + currentLang;
				break;
			case ANALYSIS:
				url = analystUrl + "?ticker=" + ticker + "&token=" + token + "&color=" + theme + "&client=android&lang=" + currentLang;
				break;
		}

		return url;
	}

	public static class SupportInfo
	{
		public boolean supported;
		public boolean hasSummary;
		public boolean hasDetailed;

		public SupportInfo(boolean isSupported, boolean hasSummary, boolean hasDetailed)
		{
			this.supported = isSupported;
			this.hasSummary = hasSummary;
			this.hasDetailed = hasDetailed;
		}
	}

	public void executeRequest(final HttpRequestTask.RequestCallback callback)
	{
		// The Handler is created on the first call and bound to the calling thread's Looper.
		if (handler == null)
			handler = new Handler();

		task = new HttpRequestTask();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// If a later executeRequest replaced the field, this cancels that newer task, not
				// the one it was posted for.
				if ((getTask(TipRanksUrlFormer.this) != null) && !getTask(TipRanksUrlFormer.this).isCancelled())
				{
					getLogger().debug("httpRequest cancelled by timeout for URL: " + callback.getUrl());
					getTask(TipRanksUrlFormer.this).cancel(true);
					setTask(TipRanksUrlFormer.this, null);
				}
			}
		}, callback.getTimeout());

		task.execute(callback);

		if (LOG.extLogEnabled())
			LOG.log("TipRanks request with URL:" + callback.getUrl());
	}


	public final boolean isTokenExpired()
	{
		// 30 × 60 × 1000 = 1,800,000 ms; a token set at time T expires just after T + 1,800,000.
		return System.currentTimeMillis() > tokenTime + (30 * 60 * 1000); // 30 minutes validity
	}


	public String getLanguage()
	{
		final String lang = LocaleUtils.currentLocale();

		// Example: "en_US" becomes "en", while "zh_CN" and "zh_TW" are kept whole because the
		// check ignores case; a value starting with "_" is also returned unchanged.
		if (!lang.toLowerCase().equals("zh_cn") && !lang.toLowerCase().equals("zh_tw"))
		{
			int i = lang.indexOf("_");
			if (i > 0)
				return lang.substring(0, i);
		}

		return lang;
	}

	public void setToken(String token)
	{
		this.token = token;
		tokenTime = System.currentTimeMillis();
	}

	public SupportInfo parseSupport(final String response) throws JSONException
	{
		// getBoolean throws JSONException when a key is missing or is not a boolean.
		final JSONObject rootAsObject = new JSONObject(response);

		return new SupportInfo
				(
						rootAsObject.getBoolean("isSupported"),
						rootAsObject.getBoolean("hasSummary"),
						rootAsObject.getBoolean("hasDetailed")
				);
	}

	public static abstract class UrlRequestCallback implements HttpRequestTask.RequestCallback
	{
		public String url;

		public UrlRequestCallback(String url)
		{
			this.url = url;
		}

		@Override
		public String getUrl()
		{
			return url;
		}

		@Override
		public String getTag()
		{
			return "tipranks";
		}

		@Override
		public String getHeaders()
		{
			return null;
		}

		@Override
		public String getMethod()
		{
			return "GET";
		}

		@Override
		public String getBody()
		{
			return null;
		}

		@Override
		public int getTimeout()
		{
			// Used by executeRequest as the delay, in milliseconds, before the request is
			// cancelled.
			return 5000;
		}

		@Override
		public void onCancelled()
		{
		}

		public abstract void onSuccess(String response);

		@Override
		public void onResponse(int false_code, String response, String requestId)
		{
			// Only status 200 counts as success; any other code is passed to onError, which only
			// logs it.
			if (false_code == 200)
			{
				onSuccess(response);
			}
			else
			{
				onError(false_code, response, requestId);
			}
		}

		@Override
		public void onError(int errorCode, String result, String requestId)
		{
			getLogger().err("TipRanks request error: " + url + " code: " + errorCode + " message: " + result + " requestId: " + requestId);
		}
	}

	/**
	 * A non-static inner class, so it can only be created through an instance, as buildUrl does.
	 */
	public class TokenNotValidException extends Exception
	{
	}
}
