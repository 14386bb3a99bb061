package com.connection.util;

public class BaseError extends IntCodeText
{
	public static final int CONCURRENT_LOGON_CODE = 400;
	public static final int FORCED_SERVER_DISCONNECT = 401;
	
	public final String m_internalText;
	public final boolean m_canBeShown;

	public BaseError( String text, String internalText)
	{
		this( 100, text, internalText);
	}
	
	public static BaseError serverForcedDisconnectError( final String text, final String internalText)
	{
		return new BaseError( FORCED_SERVER_DISCONNECT, text, internalText);
	}
	
	public BaseError( int code, String text, String internalText)
	{
		this( code, text, internalText, true);
	}
	
	public BaseError( int code, String text, String internalText, boolean canBeShown)
	{
		super( code, text);
		m_canBeShown = canBeShown;
		m_internalText = internalText;
	}

	public boolean isConcurrentError()
	{
		return code() == CONCURRENT_LOGON_CODE;
	}
	
	public boolean isForcedServerDisconnect()
	{
		return code() == FORCED_SERVER_DISCONNECT;
	}
	
	public boolean canBeShown()
	{
		return m_canBeShown;
	}
	
	public String url()
	{
		// There is no URL to be used.
		return null;
	}

	/** Text which is supposed to be logged in log file. 
	 * May contain extra information for internal usage.*/
	public String internalText()
	{
		return m_internalText;
	}
}
