package account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lang.CL;

import utils.S;

/**
 * Keys are the single characters exchanged as default allocation methods; display names are
 * localised when the enum loads.
 */
public enum AllocationMethods {
	EqualQuantity( 	'E',	CL.get(CL.EQUAL_QUANTITY) ),
	
	AvailableEquity(	'A',	CL.get(CL.AVAILABLE_EQUITY) ),

	NetLiq( 		'N',	CL.get(CL.NET_LIQ) ),
	
	PctChange( 	'P',	CL.get(CL.ALLOCATION_PCT_CHANGE) ),
	
	/**
	 * INVALID uses a key that findByKey will not meet in normal input and is left out of
	 * possibleValues.
	 */
	INVALID( '\udbff', CL.get(CL.INVALID) );
	
	private final char m_key;
	private final String m_displayName;
	
	AllocationMethods( char key, String displayName ) {
		m_key = key;
		m_displayName = displayName;
	}
	
	
	/**
	 * meant for application display
	 */
	@Override
	public String toString() {
		return getDisplayValue() + '(' + getKey() + ')';
	}

	/**
	 * find AllocationMethods item by a given String
	 * @param displayValue
	 * @return
	 */
	public static AllocationMethods findByString( String displayValue ) {
		for( AllocationMethods am : values() )
			if( S.equalsIgnoreCase( am.getDisplayValue(), displayValue ) )
				return am;

		return null;
	}
	
	/**
	 * find AllocationMethods item by a given key
	 * @param key
	 * @return
	 */
	public static AllocationMethods findByKey( char key ) {
		for( AllocationMethods am : values() )
			if( am.getKey() == key )
				return am;

		return null;
	}

	// list for all possible values
	public static List<AllocationMethods> possibleValues() {
		List<AllocationMethods> res = new ArrayList<AllocationMethods>( Arrays.asList(AllocationMethods.values()) );
		res.remove(AllocationMethods.INVALID);
		return res;
	}
	
	// getters
	public String getDisplayValue() { return m_displayName; }
	public char getKey() { return m_key; }

}
