/*
 * Callbacks that a watchlist sync screen exposes so that the download handler and the checklist
 * adapter can report progress, rebuild watchlists and post work to the UI thread.
 */
package com.lannelor.shared.activity.storage;

import android.app.Activity;

import java.util.Vector;

public interface IWatchlistSyncProvider
{

	void setDownloadProgress(int progress);

	void runOnUiThread(Runnable runnable);

	boolean isFinishing();

	void handleRebuildWatchlists(Vector quotePages, boolean everReturned);

	void dismissDownloadProgressDialog(boolean isErrorTypeHandling);

	boolean numWatchlistsExceeded();

	Activity getActivity();

	void checkMergeStartButtonEnabled();

	void showNotFoundInfo();
}
