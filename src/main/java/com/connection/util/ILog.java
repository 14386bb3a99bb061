package com.connection.util;

import control.ErrorReason;

public interface ILog
{
	String getErrorDetails( final Throwable ex);
    
	/** Logs passed string; the second parameter is the logging policy flag. */
	void log( final String msg, final boolean onlyOnErrCasePolicy);

	/** Debug-level message.
	 * @param msg message */
	void debug( final String msg);

	void log( final String msg);

	void warning( final String msg);

	/** Logs passed throwable (the second argument), together with the passed String (the first argument). */
	void err( final String msg, final Throwable ex);

	void err( final Exception ex);
	
	boolean logAll();
	
	boolean extLogEnabled();

	/** Logs a {@link BaseError} object, using its {@link BaseError#text()} as
	 * "message"; logs the unknown error text if it is <code>null</code>. */
	default void err( BaseError baseError) {
		if( baseError != null) {
			err( baseError.text());
		} else {
			err( ErrorReason.UNKNOWN.text());
		}
	}

	/** Logs passed message as an error. */
	void err( String msg);
}
