package com.connection.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.ib.utils.IbCommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Common helpers; the null and equality checks are delegated to IbCommonUtils.
 */
public abstract class BaseUtils
{
	public static boolean isNull( final Collection coll)
	{
		return IbCommonUtils.isNull( coll);
	}
	
	public static boolean isNull( final Map map)
	{
		return IbCommonUtils.isNull( map);
	}
	
	public static boolean isNull( final CharSequence str)
	{
		return IbCommonUtils.isNull( str);
	}
	
	/** Returns true if all passed arguments are <code>null</code>. Also returns
	 * <code>true</code> if the array is not <code>null</code>, but contains only
	 * <code>null</code> objects. Returns false if there's at least 1 
	 * <code>non-null</code> reference. */
	public static boolean allNull( final CharSequence... oArray)
	{
		if( oArray == null) return true;
		
		for( CharSequence element: oArray)
		{
			if( IbCommonUtils.isNotNull( element))
			{
				return false;
			}
		}
		return true;
	}
	
	public static boolean equals( final String s1, final String s2)
	{
		return IbCommonUtils.equals( s1, s2);
	}
	
	public static boolean notEqual( final String s1, final String s2)
	{
		return !equals(s1, s2);
	}
	
	public static boolean equals( final Object o1, final Object o2)
	{
		return IbCommonUtils.equals(o1, o2);
	}

	public static boolean notEqual( final Object o1, final Object o2)
	{
		return !equals(o1, o2);
	}

	public static boolean isNull( final Object obj)
	{
		return IbCommonUtils.isNull(obj);
	}
	
	/** All elements are holding non-null reference to some object.
	 * Returns <code>true</code> only if all of them are holding non-null
	 * reference. Returns <code>false</code> if at least one has a
	 * <code>null</code> reference. And also returns <code>false</code> if
	 * given array is <code>null</code> itself.
	 */
	public static boolean allNotNull( final CharSequence... oArray)
	{
		if( oArray == null) return false;
		
		for( CharSequence element: oArray)
		{
			if( IbCommonUtils.isNull(element))
			{
				return false;
			}
		}
		return true;
	}

	/** Returns <code>true</code> if at least one argument is not null. If the
	 * array itself is <code>null</code> or all the elements are <code>null</code>
	 * objects, the result is <code>false</code>. */
	public static boolean hasNotNull( final CharSequence... oArray)
	{
		return !allNull( oArray);
	}
	
	public static boolean isNotNull( final CharSequence obj)
	{
		return IbCommonUtils.isNotNull( obj);
	}
		
	public static boolean isNotEmpty( final CharSequence arg)
	{
		return IbCommonUtils.isNotEmpty( arg);
	}
	
	public static boolean isNotEmptyNA( final CharSequence arg)
	{
		return isNotEmpty( arg) && !"N/A".equalsIgnoreCase( arg.toString());
	}

	public static String notNull( final String s)
	{
		return IbCommonUtils.notNull( s);
	}
	
	public static String notNull( final Object o)
	{
		return IbCommonUtils.notNull( o);
	}

	public static boolean isNull( final int number)
	{
		return IbCommonUtils.isNull(number);
	}

	public static void replaceAllEntries( final StringBuilder builder, final String find, final String replace)
	{
		if( BaseUtils.isNull( find) || replace == null || find.equals( replace))
		{
			return;
		}

		int iPos = 0;
		while( true)
		{
			iPos = builder.indexOf( find, iPos);
			if( iPos >= 0)
			{
				builder.replace( iPos, iPos + find.length(), replace);
				iPos += replace.length();
			}
			else break;
		}
	}

	public static String msToStr( long ms)
	{
		long sec = ms / 1000;
		String ss = Long.toString( sec % 60) + "s ";
		if( sec >= 60)
		{
			long min = sec / 60;
			ss = Long.toString( min % 60) + "m " + ss;
			if( min >= 60)
				ss = Long.toString( min / 60) + "h " + ss;
		}
		return ss;
	}

	/** Pads or cuts the incoming byte array in order to fit desired length.
	 * If padding is needed, the array will start with zero bytes. */
	public static byte[] resize( final byte[] init, final int newLength)
	{
		final int srcLength = init.length;

		if( srcLength == newLength)
		{
			return init;
		}

		byte[] ret = new byte[ newLength];
		if( srcLength > newLength)
		{
			BaseLog.warning( "Trimming byte array short:" + newLength + " out of " + init.length);
			System.arraycopy( init, srcLength - newLength, ret, 0, newLength);
		}
		else
		{
			System.arraycopy( init, 0, ret, newLength - srcLength, srcLength);
		}
		return ret;
	}

	/** Returns string representation of a number, left filled with zeros.
	 * @param num
	 * @param minLen
	 * @return */
	public static String leftFilled( int num, int minLen)
	{
		String ret = Integer.toString(num);
		int fillLen = minLen - ret.length();
		if( fillLen > 0)
		{
			StringBuilder sb = new StringBuilder();
			for( int i = 0; i < fillLen; i++)
			{
				sb.append( '0');
			}
			sb.append( ret);
			ret = sb.toString();
		}
		return ret;
	}

	/** Encodes the binary data in the scrambled byte array in base64 format and returns the encoded string */
	public static String encodeTo64Base( byte[] scrambled)
	{
		return Base64.encodeToString( scrambled, Base64.DEFAULT).replaceAll( "\r","").replaceAll( "\n", "");
	}

	/** Decodes the encoded string into binary byte array
	 * @param scrambled
	 * @return */
	public static byte[] decodeFrom64Base( String scrambled)
	{
    	return Base64.decode( scrambled.replaceAll( "\r", "").replaceAll( "\n", ""), Base64.DEFAULT);
	}

	/** Encrypts passed string with the secret.
	 * Returns HEX version of the encrypted binary data
	 */
	public static String encrypt( final String str, final byte[] secret) 
	{
		if( str == null) return null;
		return KsmaCrypt.bytesToHex( KsmaCrypt.encrypt( str, secret));
	}

	/** Decrypts hex'ed string, encrypted with secret.
	 */
	public static String decrypt( final String hexedEncryptedData, final byte[] secret)
	{
		if( hexedEncryptedData == null) return null;
		return KsmaCrypt.decrypt( KsmaCrypt.hexToBytes( hexedEncryptedData), secret);
	}

	/**  Picks the most preferred token for use: soft token first,
	 * then touch soft token and then permanent token.
	 *
	 * @param tokenList
	 * @return
	 */
	public static LoadedTokenData preferredToken(LoadedTokenDataList tokenList) {
		if( tokenList == null || tokenList.size() == 0) return null;

		LoadedTokenData tokenData = null;

		// see if we have ST and if so get it
		if( tokenList.hasSt()) {
			tokenData = tokenList.st();
			if( tokenData.byteData().empty()) {
				// empty key data, so drop it
				tokenData = null;
			}
		}

		if( tokenData == null && tokenList.hasTst()) {
		    tokenData = tokenList.tst();
			if( tokenData.byteData().empty()) {
				// empty key data, so drop it
				tokenData = null;
			}
		}

		if( tokenData == null && tokenList.hasPernament()) {
			tokenData = tokenList.pernament();
			if( tokenData.byteData().empty()) {
				// empty key data, so drop it
				tokenData = null;
			}
		}

		return tokenData;
	}

	public static NetworkInfo getNetworkInfo( Context context)
	{
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwkInfo = null;
		if( connectivity != null)
		{
			try
			{
				nwkInfo = connectivity.getActiveNetworkInfo();
			}
			catch( Throwable t)
			{
				BaseLog.err( "BaseUtils.getNetworkInfo failed", t);
			}
		}
		return nwkInfo;
	}

	public static boolean isNetworkAvailable( Context context)
	{
		NetworkInfo nwkInfo = getNetworkInfo( context);
		return nwkInfo != null && nwkInfo.isAvailable(); // at least one network is available
	}

	/**
	 * Compares given versionCheck string with versionRef.
	 * Compare is done part by part, each dot-separated part parsed as a short.
	 *
	 * @param versionRef   the first version string
	 * @param versionCheck the second version string
	 * @param versionPattern pattern both versions must match
	 * @return Positive number if first string represent lower version
	 *         Negative number if first string represent higher version
	 *         0 if the versions are equal
	 */
	public static int compareVersions( final String versionRef, final String versionCheck, final String versionPattern)
	{
		final Pattern patVer = Pattern.compile( versionPattern);
		
		// check the version format
		if( isNull( versionRef)) throw new IllegalArgumentException( "refVersion is empty");
		if( isNull( versionCheck)) throw new IllegalArgumentException( "checkVersion is empty");

		// check
		if(!patVer.matcher( versionRef).matches()) throw new IllegalArgumentException( "refVersion " + versionRef + " does not match pattern " + versionPattern);
		if(!patVer.matcher( versionCheck).matches()) throw new IllegalArgumentException( "checkVersion " + versionCheck + " does not match pattern " + versionPattern);

		// split the versions by dots
		final List<String> strRef = splitIgnoreSpacesList( versionRef, "\\.", true);
		final List<String> strCheck = splitIgnoreSpacesList( versionCheck, "\\.", true);

		// max number of elements to match
		final int maxElements = Math.max( strRef.size(), strCheck.size());

		// go one after other
		for(int i = 0; i < maxElements; i++)
		{
			final short valRef = (i < strRef.size()) ? Short.parseShort( strRef.get( i)) : 0;
			final short valCheck = (i < strCheck.size()) ? Short.parseShort( strCheck.get( i)) : 0;

			if(valRef != valCheck)
			{
				// return the difference
				return valCheck > valRef ? 1 : -1;
			}
		}

		return 0;
	}
	
	/** Splits the specified string by specified regex and returns List<String>,
	 * but ignores empty strings. The source may be null, in which case an
	 * empty list is returned.
	 * 
	 * @param source
	 * @param dividingRegex
	 * @param trim - whether to trim the elements added to the result */
	public static List<String> splitIgnoreSpacesList( final String source, final String dividingRegex, final boolean trim)
	{
		return splitIgnoreSpacesList( source, dividingRegex, trim, false);
	}

	/** Splits the specified string by specified regex and returns List<String>,
	 * but ignores empty strings. The source may be null, in which case an
	 * empty list is returned.
	 *
	 * @param source
	 * @param dividingRegex
	 * @param trim - whether to trim the elements added to the result
	 * @param intern - whether to use interned or regular string instances in result */
	public static List<String> splitIgnoreSpacesList( final String source, final String dividingRegex, final boolean trim, final boolean intern)
	{
		// split and construct the resulting array
		if( source != null)
		{
			String[] data = source.split( dividingRegex);
			List<String> list = new ArrayList<>( data.length);

			for( String item: data)
			{
				if( !BaseUtils.isNull( item))
				{
					// intern the string instance if needed
					if( trim && intern) list.add( item.trim().intern()); // do not check for isNull after trimming
					else if( intern) list.add( item.intern());
					else if( trim) list.add( item.trim()); // do not check for isNull after trimming
					else list.add( item);
				}
			}
			return list;
		}
		else return Collections.emptyList();
	}
	
	/** Returns a random positive <code>long</code> number. I.e.
	 * abs( any_long_value). */
	public static long randomPositiveLong()
	{
		return Math.abs( new Random().nextLong());
	}
}
