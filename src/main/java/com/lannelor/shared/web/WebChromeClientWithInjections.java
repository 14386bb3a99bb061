/*
 * Starts JavaScript injections into a WebView once page loading reaches 70% without a loading
 * error. An atomic flag makes sure only one injection pass runs until resetInjectionState clears
 * it. Subclasses choose the scripts by overriding injectionsList.
 */
package com.lannelor.shared.web;

import android.webkit.WebView;

import com.connection.util.ILog;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.NamedLogger;

import melneno.BaseWebChromeClient;

public class WebChromeClientWithInjections extends BaseWebChromeClient  {
	
	//NOTE: we need this flag as WebChromeClient.onProgressChanged() calls several times with progress >= 70%
	public final AtomicBoolean m_injectionsStarted = new AtomicBoolean(false);

	public final ILog m_logger;
	public IGen2WebappProcessor m_processor;

	public WebChromeClientWithInjections(IGen2WebappProcessor processor) {
		m_logger = new NamedLogger(getClass().getSimpleName());
		m_processor = processor;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {        
        // Injections wait for progress of at least 70, and only while a processor is attached and
        // reports no loading error.
        if (newProgress >= 70) {
        	IGen2WebappProcessor processor = m_processor;
        	if (processor != null && processor.loadingErrorCode() == null) {
        		makeJSinjections(view);
        	}
        }
	}
	
	public void makeJSinjections(WebView view) {
		// getAndSet(true) lets only the first caller start injecting, even when progress events
		// repeat or overlap.
		if (!m_injectionsStarted.getAndSet(true)) {
			JSInjector.makeInjections(view,
										injectionsList(),
										Optional.of((Runnable) this::injectionsFinished),
										Optional.of(m_logger));
		}
	}
	
	/*
	 * may be overriden in subclasses
	 */
	public List injectionsList() {
		return JSInjector.mainCommFuncsList();
	}

	public void injectionsFinished() {
		if (m_logger.logAll()) {
			m_logger.log(".injectionsFinished");
		}
	}

	/**
	 * Clearing the flag lets the next progress event of 70 or more inject again.
	 */
	public void resetInjectionState() {
		m_injectionsStarted.set(false);
		if (m_logger.logAll()) {
			m_logger.log(".resetInjectionState");
		}
	}

	public void destroy() {
		// With the processor cleared, later progress events skip injection.
		m_processor = null;
	}
}
