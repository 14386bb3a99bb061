package com.connection.util;

public interface IRaltaRaFactory
{
	ISecurityProvider securityProvider();
	
	/** Should use Activity.runOnUiThread() or Handler instance
	 * to actually run the runnable in the UI thread. */
	void runInUIThread( final Runnable r);

	/** Whether extended logging should be performed. */
	boolean isExtendedLogAllowed();
}
