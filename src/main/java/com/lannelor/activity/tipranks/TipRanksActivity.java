/*
 * Shows the widgets for one ticker in a web view, with two tabs that switch between the coverage
 * and analysis widgets. Selecting a tab stores the widget type and calls loadUrl. loadUrl gets the
 * URL from the TipRanksUrlFormer singleton. If that singleton is missing, it re-requests links
 * first; if the token has expired, it fetches a new token from the API URL and then retries. The
 * ticker and the first widget come from intent extras, and a widget saved in instance state takes
 * priority over the extra. m_isRootLoaded links tab selection, page-finish and back handling so
 * that each widget's first page becomes the bottom of the web history.
 */
package com.lannelor.activity.tipranks;

import config.ActivityConfigurable;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.component.GuardedWebView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import resources.ResourceStrings;

import utils.ViewUtils;

import logging.AppLogger;

import configitems.ConfigItem;
import configitems.ConfigItemsProvider;

import ui.UiUtils;

import browser.BrowserLauncher;

public class TipRanksActivity extends BaseActivity implements ActivityConfigurable, ConfigItemsProvider
{
	/**
	 * Intent extra key for a CharSequence array; fewer than two entries hides the tab bar.
	 */
	public static final String WIDGET_AVAILIBILITY = "tipranks_widget_availability";
	/**
	 * Key used both as an intent extra and as a saved-state entry; its value is a WidgetType name
	 * such as "COVERAGE".
	 */
	public static final String WIDGET_SELECTION = "tipranks_widget";
	/**
	 * Intent extra key for the ticker that buildUrl puts into every widget URL.
	 */
	public static final String TICKER = "ticker";

	private GuardedWebView m_view;
	private ProgressBar m_progressBar;
	private TabLayout m_tabView;
	private int m_bgColor;

	private String m_ticker;
	private TipRanksUrlFormer.WidgetType m_widgetSelection;

	/**
	 * True from a tab selection until the next page finishes loading; while true, back leaves the
	 * activity instead of going back in the web history.
	 */
	private boolean m_isRootLoaded;

	/**
	 * Loads the widget URL for the given type, first recovering from a missing former or an
	 * expired token; each recovery path calls this method again once its request succeeds.
	 */
	private void loadUrl(final TipRanksUrlFormer.WidgetType type)
	{
		if (TipRanksUrlFormer.getInstance() != null)
		{
			try
			{
				// If buildUrl throws, the enable call below is skipped, so the tabs stay disabled
				// until the token response arrives.
				m_tabView.setEnabled(false);
				m_view.loadUrl(TipRanksUrlFormer.getInstance().buildUrl(type, m_ticker));
				m_tabView.setEnabled(true);
			}
			catch (TipRanksUrlFormer.TokenNotValidException e)
			{
				final TipRanksUrlFormer former = TipRanksUrlFormer.getInstance();
				// The body of a 200 response from the API URL is taken as the new token.
				former.executeRequest(new TipRanksUrlFormer.UrlRequestCallback(former.getApiUrl())
				{
					@Override
					public void onSuccess(final String data)
					{
						former.setToken(data);
						// setToken stamps the current time, so this retry gets past the expiry
						// check for the next 30 minutes.
						loadUrl(type);
					}

					@Override
					public void onResponse(final int statusCode, final String data, final String error)
					{
						// Re-enables the tabs before the super dispatch so they come back on error
						// statuses too; on 200 the super call then runs onSuccess.
						m_tabView.setEnabled(true);
						super.onResponse(statusCode, data, error);
					}
				});
			}
		}
		else
		{
			AppLogger.log("TipRanks link cache was cleared, re-requesting links");
			TipRanksUrlFormer.requestLinks(new Runnable()
			{
				public void run()
				{
					// Retries with m_widgetSelection rather than the type argument; requestLinks
					// runs this only when a former was actually created.
					loadUrl(m_widgetSelection);
				}
			});
		}
	}

	//region convigurable
	@Override
	public List<ConfigItem<?>> configItemsList()
	{
		final List<ConfigItem<?>> items = new ArrayList<>();

		// Opens whatever page the web view currently shows in the external browser.
		final Runnable onClick = () -> BrowserLauncher.getInstance().openUrl(m_view.getUrl(), false);
		items.add(new ConfigItem<>(ResourceStrings.getString(R.string.OPEN_IN_BROWSER), ConfigItem.ItemType.ACTION,
				onClick, null, "OpenInBrowser"));

		return items;
	}

	@Override
	public void navigateAway(Runnable runnable)
	{
		// No confirmation is needed before leaving, so the continuation runs right away.
		runnable.run();
	}
	//endregion

	//region activity callbacks
	@Override
	public void onBackPressed()
	{
		// Once the root page finishes, its history is cleared, so back from a widget root leaves
		// the activity, while back from a followed link returns within the web view.
		if ((m_view != null) && m_view.canGoBack() && !m_isRootLoaded)
			m_view.goBack();
		else
			super.onBackPressed();
	}

	@Override
	public void onCreateGuarded(final Bundle savedInstanceState)
	{
		View v = null;
		boolean isValidWebView = true;
		try
		{
			// Inflating a layout that contains a web view can throw when the system WebView is
			// unavailable; the catch swaps in a screen with an install button.
			v = getLayoutInflater().inflate(R.layout.tipranks_activity, null);
			isValidWebView = true;
		}
		catch (Exception e)
		{
			AppLogger.err("Unable to initialize webview", e);
			v = getLayoutInflater().inflate(R.layout.no_webview, null);
			((Button) v.findViewById(R.id.install_button)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Points the install button at the market entry for the system WebView package
					// and only logs if no market URL is available.
					String market = ViewUtils.getMarketUrl("com.google.android.webview");
					if (market != null)
						BrowserLauncher.getInstance().openUrl(market, false);
					else
						AppLogger.log("Unable to open app market! " + market);
				}
			});
			isValidWebView = false;
		}

		setContentView(v);

		final View navView = getTwsToolbar().getNavigationView();

		// The theme background is restored on every tab load, undoing the white set when a link is
		// followed.
		m_bgColor = ViewUtils.getThemeColor(this, android.R.attr.windowBackground);
		if (isValidWebView)
		{
			m_tabView = (TabLayout) findViewById(R.id.tabs);
			// Tabs are added unselected so that nothing loads until a tab is selected at the end
			// of onCreateGuarded or by the user.
			m_tabView.addTab(m_tabView.newTab().setText(R.string.ANALYST_RATINGS), false);
			m_tabView.addTab(m_tabView.newTab().setText(R.string.SENTIMENT_NEWS), false);
			m_tabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
			{
				@Override
				public void onTabSelected(TabLayout.Tab tab)
				{
					// Positions follow the order the tabs were added: 0 is coverage, 1 is
					// analysis.
					switch (tab.getPosition()) {
						case 0 :
							m_widgetSelection = TipRanksUrlFormer.WidgetType.COVERAGE;
							break;
						case 1 :
							m_widgetSelection = TipRanksUrlFormer.WidgetType.ANALYSIS;
							break;
					}
					m_view.setBackgroundColor(m_bgColor);
					loadUrl(m_widgetSelection);

					// Set after loadUrl; the web view loads asynchronously, so the next
					// onPageFinished still sees true and clears history.
					m_isRootLoaded = true;
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab)
				{

				}

				@Override
				public void onTabReselected(TabLayout.Tab tab)
				{
					// Reselecting reloads the same widget, which returns it to its root page.
					onTabSelected(tab);
				}
			});

			m_progressBar = (ProgressBar) findViewById(R.id.header_ProgressBar);
			m_view = (GuardedWebView) findViewById(R.id.tws_web_view);
			m_view.setBackgroundColor(m_bgColor);
			m_view.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public void onProgressChanged(WebView view, int newProgress)
				{
					UiUtils.setVisible(m_progressBar, newProgress < 100);
					m_progressBar.setProgress(newProgress);
				}
			});
			m_view.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url)
				{
					// A one-time history clear, so pages from earlier tabs or links can't be
					// reached with back.
					if (m_isRootLoaded)
					{
						m_isRootLoaded = false;
						m_view.clearHistory();
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					super.onReceivedError(view, errorCode, description, failingUrl);

					Toast.makeText(TipRanksActivity.this, ResourceStrings.getString(R.string.LOADING_DATA_FAILED), Toast.LENGTH_SHORT).show();

					AppLogger.log("Received error while loading page: " + description);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
				{
					final String url = request.getUrl().toString();
					// Pages reached through links get a white background, unlike widget roots,
					// which use the theme background.
					m_view.setBackgroundColor(Color.WHITE);
					view.loadUrl(url);

					return false;
				}
			});

			final WebSettings settings = m_view.getSettings();
			// Turns off caching and turns on JavaScript and DOM storage for the widget pages.
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
		}
		navView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Calls the activity's own back handling directly, skipping the web history check
				// in onBackPressed.
				TipRanksActivity.super.onBackPressed();
			}
		});

		/* Extract current states*/
		String widgetSelection = null;
		if (savedInstanceState != null) // save state
			widgetSelection = savedInstanceState.getString(WIDGET_SELECTION);

		// restore from Intent
		final Intent intent = getIntent();
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				// A value restored from saved state wins over the intent extra.
				if (widgetSelection == null)
					widgetSelection = extras.getString(WIDGET_SELECTION);

				CharSequence[] availableWidgets = extras.getCharSequenceArray(WIDGET_AVAILIBILITY);

				// Fewer than two available widgets hides the tab bar when the array and the tab
				// view exist.
				if ((availableWidgets != null) && (availableWidgets.length < 2) && (m_tabView != null))
					m_tabView.setVisibility(View.GONE);

				// The ticker is read before the tab selection below, which triggers a load that
				// uses it.
				m_ticker = extras.getString(TICKER);
			}
		}


		// Only COVERAGE and ANALYSIS select a tab, which fires onTabSelected and starts the load;
		// any other value, such as SUPPORT, leaves the page empty.
		if ((widgetSelection != null) && isValidWebView)
		{
			if (widgetSelection.equals(TipRanksUrlFormer.WidgetType.COVERAGE.name()))
				m_tabView.getTabAt(0).select();
			else if (widgetSelection.equals(TipRanksUrlFormer.WidgetType.ANALYSIS.name()))
				m_tabView.getTabAt(1).select();
		}
	}

	@Override
	public void onResumeGuarded()
	{
		super.onResumeGuarded();
	}

	@Override
	public void onSaveInstanceStateGuarded(Bundle outState)
	{
		// Saved only when a widget is selected; m_widgetSelection is only set by a tab selection.
		if (m_widgetSelection != null)
			outState.putString(WIDGET_SELECTION, m_widgetSelection.name());
		super.onSaveInstanceStateGuarded(outState);
	}
	//endregion

	@Override
	public int customTitleLayoutId()
	{
		return R.layout.window_title_default_back_3dot;
	}

	@Override
	public boolean supportsWideScreen() {
		return true;
	}

	@Override
	public boolean supportsTheming() {
		return true;
	}

	@Override
	public boolean showNavMenu() {
		return false;
	}
}
