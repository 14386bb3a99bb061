/*
 * Guards one pending result with a 10000 ms timeout on one timer shared by all handlers. Whichever
 * comes first, done, notDone or the timeout, gets to act, and later calls do nothing. cancelTimer
 * decides which one that is, because TimerTask.cancel returns true only if the task has not run
 * yet.
 */
package com.lannelor.shared.activity.storage;

import java.util.Timer;
import java.util.TimerTask;

import utils.S;

public abstract class ResultHandler
{

	public final static Timer	s_timer	= new Timer("WlistExportTimer");

	public volatile TimerTask	m_task;

	public ResultHandler()
	{
		TimerTask task = new TimerTask()
		{

			@Override
			public void run()
			{
				S.warning("Result operation timed out, handler canceled");
				notDoneGuarded();
				m_task = null;
			}
		};
		s_timer.schedule(task, 10000);
		m_task = task;
	}

	public final void done()
	{
		if (cancelTimer())
		{
			doneGuarded();
		}
	}

	public final void notDone()
	{
		if (cancelTimer())
		{
			notDoneGuarded();
		}
	}

	public final boolean cancelTimer()
	{
		TimerTask task = m_task;
		boolean res = task != null && task.cancel();
		if (res)
		{
			m_task = null;
		}
		return res;
	}

	abstract public void doneGuarded();

	abstract public void notDoneGuarded();
}
