/*
 * Collects client settings as string key/value pairs and exports them as FIX pairs for sending.
 * The full constructor stores the display flags, time zone, connection type and layout flags under
 * short keys. It adds the locale only when the class-wide switch allows it, and adds build markers
 * from device info and allowed features. Boolean values are stored in FIX-encoded text and decoded
 * again by getBoolean.
 */
package notify;

import com.connection.fix.FixPair;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import java.util.Enumeration;
import java.util.Hashtable;

import messages.tags.FixTag;

import utils.BaseDeviceInfo;

public class ClientSettings
{
	public ClientSettings()
	{

	}

	/**
	 * Values go into a Hashtable, which throws NullPointerException on a null value. Callers must
	 * therefore pass non-null time zone, connection type, position and threshold strings. The same
	 * threshold value is stored for both the orders and the trades key.
	 */
	public ClientSettings( Boolean frozen, Boolean fxp, Boolean pfxo, String timeZone, String connectionType, String locale, boolean compactMode, String showPositionsInBc, String thresholdValue )
	{
		setBoolean( "frozen", frozen );
		setBoolean( "fxp", fxp );
		setBoolean( "pfxo", pfxo );
		set( "timezone", timeZone );
		set( "ct", connectionType );
		// s_sendLocale is static, so changing it affects every ClientSettings built afterwards.
		if( s_sendLocale )
		{
			if( BaseUtils.isNotNull( locale ) )
				set( "l", locale );
		}

		BaseDeviceInfo devInfo = BaseDeviceInfo.instance();
		if( devInfo != null && devInfo.isDailyOrDevBuild() )
			set( "b", "d" );

		setBoolean( "c", compactMode );
		set( "ipv", showPositionsInBc );

		if( AllowedFeatures.cnBuild() )
			set( "bt", "cn" );

		set("iserver.threshold.orders", thresholdValue);
		set("iserver.threshold.trades", thresholdValue);
	}

	public boolean containsShowLastKnownQuote()
	{
		return m_status.containsKey( "frozen" );
	}

	public boolean containsShowForexPrecision()
	{
		return m_status.containsKey( "fxp" );
	}

	public boolean containsAllowForexPreciseOrders()
	{
		return m_status.containsKey( "pfxo" );
	}

	public boolean containsShowPositionValuesInBaseCurrency()
	{
		return m_status.containsKey( "ipv" );
	}

	public void setBoolean( String key, Boolean value )
	{
		m_status.put( key, FixTag.toFixEncodable( value ) );
	}

	public void set( String key, String value )
	{
		m_status.put( key, value );
	}

	public String get( String key )
	{
		return (String)m_status.get( key );
	}

	public boolean getBoolean( String key )
	{
		return getBoolean( key, false );
	}

	/**
	 * A missing key returns defaultValue; a stored value is decoded from its FIX encoding.
	 */
	public boolean getBoolean( String key, boolean defaultValue )
	{
		String s = (String)m_status.get( key );
		return s == null ? defaultValue : FixTag.fromFixEncodable( s ).booleanValue();
	}

	/**
	 * The array has one entry per key, in the Hashtable's enumeration order, which is not the
	 * order the keys were added.
	 */
	public FixPair[] getSettings()
	{
		FixPair[] arr = new FixPair[ m_status.size() ];

		int i = 0;
		for( Enumeration keys = m_status.keys(); keys.hasMoreElements(); i++ )
		{
			String key = (String)keys.nextElement();
			String value = (String)m_status.get( key );
			arr[ i ] = new FixPair( key, value );
		}

		return arr;
	}

	public final Hashtable m_status = new Hashtable();
	public static boolean s_sendLocale = true;
}
