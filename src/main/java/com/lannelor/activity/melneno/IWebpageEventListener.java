package com.lannelor.activity.melneno;

/**
 * Listener notified when WV completely loads a page
 */
public interface IWebpageEventListener {
	/**
	 * Notifies the activity that a page is complete
	 *
	 * @param tabId the identifier for the current tab if relevant, or null
	 */
	void onPageLoaded(final Integer tabId);
}
