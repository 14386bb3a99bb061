/*
 * Builds the handshake payload for the watchlist library web app, adding a "WL" object with the
 * selected library tab and, outside DUAL mode, the mode's communication name.
 */
package com.lannelor.activity.fenlemex;

import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.WebDrivenHandshakePayload;

public class WatchlistLibraryWebAppPayload extends WebDrivenHandshakePayload {
	public final WatchlistToCcpStorageMgr.LibraryTab m_watchlistSelectedTab;
	public final WatchlistLibraryWebAppSubscription.WebAppMode m_libMode;

	public WatchlistLibraryWebAppPayload(WatchlistToCcpStorageMgr.LibraryTab watchlistSelectedTab,
			WatchlistLibraryWebAppSubscription.WebAppMode libMode) {
		super("1", null);
		m_watchlistSelectedTab = watchlistSelectedTab;
		m_libMode = libMode;
	}

	@Override
	public void putExtrasToPayload(JSONObject obj) throws JSONException {
		JSONObject extras = new JSONObject();
		obj.put("WL", extras);
		// Any tab other than SYSTEM, including null, is sent as USER.
		extras.put("TAB", m_watchlistSelectedTab == WatchlistToCcpStorageMgr.LibraryTab.SYSTEM
			? "SYSTEM"
			: "USER");

		// DUAL leaves SC out; any other mode must be non-null, since communicationName is called
		// on it.
		if (m_libMode != WatchlistLibraryWebAppSubscription.WebAppMode.DUAL) {
			extras.put("SC", m_libMode.communicationName());
		}
	}
}
