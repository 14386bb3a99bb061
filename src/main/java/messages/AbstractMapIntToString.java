/*
 * Stores tag values in a Hashtable keyed by Integer, where each value is either a String or a List
 * of Strings, and offers typed getters that parse those strings. The int overloads box the key
 * into an Integer before calling the inherited Hashtable get/put, so int and Integer keys reach
 * the same entries. Most numeric getters log a parse failure through S.err and fall back to 0 or
 * null. Booleans are written as "1"/"0" and read back by checking only the first character.
 */
package messages;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import utils.S;

public abstract class AbstractMapIntToString extends Hashtable
{

    public static boolean getBool (String val)
    {
		if (BaseUtils.isNull(val)) return false;

		// Only the first character is tested, so "1" and "10" read as true, while "0" and "true"
		// read as false.
		return (val.charAt(0) == "1".charAt(0));
    }
	public static Boolean getBoolean(String val) { return BaseUtils.isNotNull(val) ? new Boolean(getBool(val)) : null; }

    public static char getChar (String val)
    {
		// A value that BaseUtils.isNull reports as missing yields the zero char, not an exception.
		if (BaseUtils.isNull(val)) return 0;
		return val.charAt(0);
    }

	public static Character getCharacter(String val) { return BaseUtils.isNull(val) ? null : new Character(getChar(val)); }


	public AbstractMapIntToString () {}

    public Object  get     (int tag)                        { return  get( new Integer(tag) );    }
    public Object  put     (int tag, Object value)          { return  put ( new Integer(tag), value ); }
    public Object  put     (int tag, boolean v)             { return put( new Integer(tag), v ? "1" : "0" ); }
    public Object  put     (int tag, long value)  { return put( new Integer(tag), String.valueOf(value) ); }
    public Object  put     (Integer tag, long value)  { return put( tag, String.valueOf(value) ); }
    public boolean containsKey(int fixId)                   { return containsKey( new Integer(fixId) ); }
	
    public String getStr  (int tag)               { return getStr( new Integer(tag) );  }
    public List getArr(final int tag) { return getArr(new Integer(tag)); }

    public List getArr(final Integer tag) 
    {
    	final Object value = get(tag);
    	// A single String is wrapped in a fixed-size one-element list, and an absent tag gives a
    	// new empty list, so callers can iterate without a null check.
    	return value instanceof List ? (List) value : (value != null ? Arrays.asList(new String[]{ (String) value }) : new ArrayList());
    }

    public String getStr  (final Integer tag)
    {
		final Object val = get(tag);
		// When the tag was stored as a List because it repeated, only its first value is returned.
		return (String) (val instanceof List ? ((List)val).get(0) : val);
    }


    public String getStr(final int tag, final int ind) 
    {
		final List val = (List) get(new Integer(tag));
		// Returns null when the tag is absent or ind is at or past the list size, e.g. ind 2 on a
		// two-value list.
		return val != null && ind < val.size() ? (String) val.get(ind) : null;    	
    }

    public int getInt (int tag)
    {
		String _s = getStr(tag);
		
		if( !BaseUtils.isNull(_s) ) {
		    try {
				return Integer.parseInt(_s);
			}
			catch(NumberFormatException ex) {
			    // After the failure is logged, control falls through to return 0, so a malformed
			    // value reads the same as a real zero.
			    S.err("AbstractMapIntToString.getInt Parse to int error. Input string: " + _s);
			}
		}
	
		return 0;
    }

    public int getInt (Integer tag)
    {
		String _s = getStr(tag);
		
		if( !BaseUtils.isNull(_s) ) {
		    try {
				return Integer.parseInt(_s);
			}
			catch(NumberFormatException ex) {
			    S.err("AbstractMapIntToString.getInt Parse to int error. Input string: " + _s);
			}
		}
	
		return 0;
    }

    public Integer getInteger (int tag)
    {
		String _s = getStr(tag);
		
		if( !BaseUtils.isNull(_s) ) {
		    try {
				return Integer.parseInt(_s);
			}
			catch(NumberFormatException ex) {
			    S.err("AbstractMapIntToString.getInteger Parse to int error. Input string: " + _s);
			}
		}
	
		return null;
    }

    public long getLong  (int tag)
    {
		String _s = getStr(tag);
		
		if( !BaseUtils.isNull(_s) ) {
	    	try {
				return Long.parseLong(_s);
			}
			catch(NumberFormatException ex) {
			    S.err("AbstractMapIntToString.getLong Parse to long error. Input string: " + _s);
			}
		}
	
		return 0;
    }

    public Long getLongObject(int tag)
    {
    	final String value = getStr(tag);

		if( !BaseUtils.isNull(value) ) {
	    	try {
				return Long.parseLong(value);
			}
			catch(NumberFormatException ex) {
			    S.err("AbstractMapIntToString.getLongObject Parse to long error. Input string: " + value);
			}
		}

    	return null;
    }

    public Boolean getBoolean(int tag) { return getBoolean( getStr(tag) );    }
    public boolean getBool   (int tag) { return getBool   ( getStr(tag) );    }
    public char    getChar   (int tag) { return getChar   ( getStr(tag) );    }

    public Double getDoubleObject(final int tag)
    {
    	final String value = getStr(tag);
    	// A malformed value here throws NumberFormatException instead of being logged, and only
    	// null yields null.
    	return value == null ? null : new Double(Double.parseDouble(value));
    }
    
}
