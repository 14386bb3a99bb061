package com.connection.util;

import android.util.Log;

/**
 * Static front for the {@link ILog} implementation: calls are delegated to the
 * installed instance, or to android.util.Log if none is installed.
 */
public abstract class BaseLog
{
	public static ILog s_raltaRaLog, s_instance;

	public static void instance( ILog implementation)
	{
		if( s_instance != null)
		{
			throw new IllegalStateException( "BaseLog Already initialized");
		}
		s_instance = implementation;
	}

	/** This is separate log instance for use in IB Push. */
	public static void raltaRaLog( ILog implementation)
	{
		if( s_raltaRaLog != null)
		{
			throw new IllegalStateException( "BaseLog.RaltaRaLog Already initialized");
		}
		s_raltaRaLog = implementation;
	}

	public static boolean logAll()
	{
		return s_instance != null && s_instance.logAll();
	}

	public static boolean extLogEnabled()
	{
		return s_instance == null || // extended logging should be treated as "allowed" by default if implementation is not available. 
				s_instance.extLogEnabled();
	}

	public static void log( final String msg, final boolean priority)
	{
		if( s_instance != null)
		{
			s_instance.log( msg, priority);
		}
		else
		{
			Log.d( "aTws", msg);
		}
	}

	public static void log( final String msg)
	{
		if( s_instance != null)
		{
			s_instance.log( msg);
		}
		else
		{
			Log.d( "aTws", msg);
		}
	}

	/**
	 * Debug-level message.
	 * 
	 * @param msg
	 *            message
	 */
	public static void debug( final String msg)
	{
		if( s_instance != null)
		{
			s_instance.debug( msg);
		}
		else
		{
			Log.d( "aTws", msg);
		}
	}

	public static void warning( final String msg)
	{
		if( s_instance != null)
		{
			s_instance.warning( msg);
		}
		else
		{
			Log.w( "aTws", msg);
		}
	}

	public static void err( final String msg, Throwable e)
	{
		if( s_instance != null)
		{
			s_instance.err( msg, e);
		}
		else
		{
			Log.e( "aTws", msg, e);
		}
	}

	/** Logs passed message as an error. */
	public static void err( final String msg)
	{
		if( s_instance != null)
		{
			s_instance.err( msg);
		}
		else
		{
			Log.e( "aTws", msg);
		}
	}

	public static void err( final Exception ex)
	{
		if( s_instance != null)
		{
			s_instance.err( ex);
		}
		else
		{
			Log.e( "aTws", ex.getMessage(), ex);
		}
	}

	public static String errorDetails( final Throwable ex)
	{
		return s_instance != null
			? s_instance.getErrorDetails( ex)
			: new StringBuilder(BaseUtils.notNull( ex.getMessage())).append( ";class=").append( ex.getClass().getName()).toString();
	}

	/** Falls back to the main instance if no IB Push log is set. */
	public static ILog raltaRaLog()
	{
		return s_raltaRaLog == null
			? s_instance
			: s_raltaRaLog;
	}

	public static ILog instance()
	{
		return s_instance;
	}
}
