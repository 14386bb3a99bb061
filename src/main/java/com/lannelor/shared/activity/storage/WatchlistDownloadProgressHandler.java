/*
 * Receives cloud download callbacks and forwards each one as a task to the attached sync screen on
 * its UI thread. If no screen is attached, the screen is finishing, or the download was canceled,
 * the task is kept in m_lastTask, and it is dropped again on cancel. provider replays the kept
 * task when a screen attaches. A task that runs after the provider was cleared stores itself again
 * for later.
 */
package com.lannelor.shared.activity.storage;

import java.util.Vector;

import storage.manager.CloudStorageManager;

import utils.S;

public class WatchlistDownloadProgressHandler extends CloudStorageManager.DownloadProgressHandler
{

	public static WatchlistDownloadProgressHandler s_instance = new WatchlistDownloadProgressHandler();

	/**
	 * Holds only the latest task that was not delivered; a later callback overwrites an earlier
	 * one.
	 */
	public volatile WatchlistSyncActivityRunnable m_lastTask;

	public IWatchlistSyncProvider m_provider;

	@Override
	public final void onProgressInt(final int progress)
	{
		runOnUiThread(new WatchlistSyncActivityRunnable()
		{

			@Override
			public void runGuarded(IWatchlistSyncProvider activity)
			{
				activity.setDownloadProgress(progress);
			}
		});
	}

	@Override
	public final void onFailureInt(String msg)
	{
		runOnUiThread(new WatchlistSyncActivityRunnable()
		{
			@Override
			public void runGuarded(IWatchlistSyncProvider activity)
			{
				activity.dismissDownloadProgressDialog(true);
			}
		});
		S.err("Watchlist download failed: " + msg);
	}

	@Override
	public void onNotFound()
	{
		runOnUiThread(new WatchlistSyncActivityRunnable()
		{

			@Override
			public void runGuarded(IWatchlistSyncProvider activity)
			{
				activity.dismissDownloadProgressDialog(false);
				activity.showNotFoundInfo();
			}
		});
		S.log("Remote watchlist file not found");
	}

	@Override
	public final void onFileDownloadCompleted(final byte[] data)
	{
		runOnUiThread(new WatchlistSyncActivityRunnable()
		{

			@Override
			public void runGuarded(IWatchlistSyncProvider activity)
			{
				try
				{
					// Raises the shown progress 5 above the last reported value before closing the
					// dialog.
					activity.setDownloadProgress(progress() + 5);
					activity.dismissDownloadProgressDialog(false);
					// Cancellation is checked again because the task may run some time after the
					// callback arrived.
					if (!isCanceled())
					{
						// A parse failure is caught below, which closes the dialog with the error
						// flag set.
						Vector quotePages = WatchlistSyncHelper.parseWatchlistXml(data);
						activity.handleRebuildWatchlists(quotePages, false);
					}
				}
				catch (Exception e)
				{
					activity.dismissDownloadProgressDialog(true);
					S.err("Storage activity failed: ", e);
				}
			}
		});
		S.log("Watchlist download completed");
	}

	public final void runOnUiThread(WatchlistSyncActivityRunnable task)
	{
		IWatchlistSyncProvider provider = m_provider;
		if (provider != null && !provider.isFinishing() && !isCanceled())
		{
			provider.runOnUiThread(task);
		}
		else
		{
			m_lastTask = task;
		}
		// Once canceled, any stored task is discarded, even one stored just above.
		if (isCanceled())
		{
			m_lastTask = null;
		}
	}

	public void provider(IWatchlistSyncProvider provider)
	{
		m_provider = provider;
		if (provider != null)
		{
			WatchlistSyncActivityRunnable lastTask = m_lastTask;
			// The stored task runs on the calling thread, not through runOnUiThread. m_provider is
			// already set at this point, so it reaches runGuarded.
			if (lastTask != null && !isCanceled()) lastTask.run();
			m_lastTask = null;
		}
	}

	public static WatchlistDownloadProgressHandler instance()
	{
		return s_instance;
	}

	public abstract class WatchlistSyncActivityRunnable implements Runnable
	{

		@Override
		public final void run()
		{
			IWatchlistSyncProvider provider = m_provider;
			if (provider != null)
			{
				runGuarded(provider);
			}
			else
			{
				// The provider was cleared between posting and running, so this task waits for the
				// next provider call.
				m_lastTask = this;
			}
		}

		abstract public void runGuarded(IWatchlistSyncProvider provider);
	}
}
