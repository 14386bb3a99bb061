/*
 * Static front that forwards security-provider, UI-thread and extended-log requests to the
 * installed IRaltaRaFactory; setFactoryImpl() must run first, since each forwarding call
 * dereferences s_factoryImpl unchecked.
 */
package com.connection.util;

public abstract class RaltaRaFactory
{
	public static IRaltaRaFactory s_factoryImpl;
	
	public static ISecurityProvider securityProvider()
	{
		return s_factoryImpl.securityProvider(); 
	}

	public static void runInUIThread( final Runnable r)
	{
		s_factoryImpl.runInUIThread( r);
	}
	
	public static void setFactoryImpl( IRaltaRaFactory iXffFactory)
	{
		s_factoryImpl = iXffFactory;
	}

	public static boolean isExtendedLogAllowed()
	{
		return s_factoryImpl.isExtendedLogAllowed(); 
	}
}
