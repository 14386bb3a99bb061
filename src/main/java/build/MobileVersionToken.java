package build;

import com.connection.util.BaseUtils;

import utils.S;

/**
 * This class hold a convenient Token representation of the version. It simplifies
 * the version comparison 
 */
public class MobileVersionToken 
{
	public final long m_primaryVersion;
	public final long m_secondaryVersion;

	public MobileVersionToken( long primary, long secondary)
	{
		m_primaryVersion = primary; 
		m_secondaryVersion = secondary;
	}

	/**
	 * This method builds MobileVersionToken of given string. Digits before the first
	 * non-digit character form the primary version, all later digits form the
	 * secondary version. A missing part is Long.MIN_VALUE.
	 * 
	 * @param data version string
	 * @return version token
	 */
	public static MobileVersionToken createVersionToken( String data)
	{
		long primary = Long.MIN_VALUE, secondary =  Long.MIN_VALUE;
		StringBuffer primaryStr = new StringBuffer();
		StringBuffer secondaryStr = new StringBuffer();
		
		boolean isPrimary = true; 
		for (int i = 0; (data != null) && (i < data.length()); i++)
		{
			char ch = data.charAt(i);
			if( isPrimary)
			{
				if( Character.isDigit( ch))
				{
					primaryStr.append( ch);
				}
				else
				{
					// Any later non-digit is skipped, so "10.2.3" gives primary 10 and secondary
					// 23.
					isPrimary = false; // first non-digit character ends the primary part
				} 
			}
			else
			{
				if( Character.isDigit( ch))
				{
					secondaryStr.append( ch);
				}
			}			
		}		
		try
		{
			// An empty digit string makes parseLong throw, so the part stays at Long.MIN_VALUE. A
			// run of digits too long for a long is also left at Long.MIN_VALUE.
			primary = Long.parseLong( primaryStr.toString());
		}
		catch( Exception e)
		{  
		}
		try 
		{
			secondary = Long.parseLong( secondaryStr.toString());
		}
		catch( Exception e)
		{  
		}
		return new MobileVersionToken(primary, secondary);
	}
	
	
	/**
	 * Verifies if this version String representation is equal or less than specified version 
	 * 
	 * @param version
	 * @return true if this version is equal or less than version specified, false otherwise
	 */
	public boolean lessOrEquals( MobileVersionToken version)
	{
		boolean result = false;
		if( version == null)
		{
			return result;
		}
	
		// The primary part decides first, and the secondary part only breaks ties. A missing part
		// is Long.MIN_VALUE, so it sorts below any parsed value.
		if( ( m_primaryVersion < version.m_primaryVersion) || 
		    ( m_primaryVersion == version.m_primaryVersion && m_secondaryVersion <= version.m_secondaryVersion))
		{
			result = true;
		}
		return result;
	}

	/**
	 * Compares build versions strings
	 * @param buildVersion
	 * @param compareToBuildVersion
	 * @return true if buildVersion is equal to or less than compareToBuildVersion
	 */
	public static boolean buildVerEqualsOrLess( String buildVersion , String compareToBuildVersion )
	{		  
		if ( BaseUtils.isNull( buildVersion) || BaseUtils.isNull( compareToBuildVersion) )
		{
			S.warning( "Unable to compare build versions! " + //$NON-NLS-1$
					"buildVersion:" + buildVersion + " compateToBuildVersion:" + compareToBuildVersion);  //$NON-NLS-1$ //$NON-NLS-2$ 
			return false;
		}
		
		// Identical strings count as equal without parsing.
		if( BaseUtils.equals( buildVersion, compareToBuildVersion))
		{
			return true;
		}
		
		try
		{
			MobileVersionToken verTocheck = MobileVersionToken.createVersionToken( buildVersion);
			MobileVersionToken compareTo = MobileVersionToken.createVersionToken( compareToBuildVersion);
			return verTocheck.lessOrEquals(compareTo);
		}
		catch( Exception e)
		{			  
			return false;
		}
		
	}

	@Override
	public boolean equals( Object obj)
	{
		if( obj instanceof MobileVersionToken)
		{
			MobileVersionToken vtoken = (MobileVersionToken) obj;
			return (m_primaryVersion == vtoken.m_primaryVersion) &&  m_secondaryVersion == vtoken.m_secondaryVersion;
		}
		return false;
	}
	
    @Override
    public String toString()
    {
        return 
            ( S.isNull( m_primaryVersion) ? "*" : String.valueOf( m_primaryVersion) ) + //$NON-NLS-1$
			"-" + //$NON-NLS-1$
			( S.isNull( m_secondaryVersion) ? "*" : String.valueOf( m_secondaryVersion) ); //$NON-NLS-1$
    }

	@Override
	public int hashCode()
	{
		// Consistent with equals, because equal tokens give equal sums. The sum may overflow,
		// which only affects the hash value.
		return (int)( m_primaryVersion + m_secondaryVersion);
	}
}
