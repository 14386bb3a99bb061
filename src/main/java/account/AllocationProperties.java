/*
 * Holds an account's allocation flags as two bit masks, plus an optional default allocation
 * method, and builds them from protocol strings. fillWithAllocationProperties parses a delimited
 * list of longs and, optionally, a list of method keys, then pairs them by position with the
 * accounts, giving each one instance. The flag accessors test bits of m_mask or
 * m_accountConfigMask; the second mask stays 0 until accountConfigsMask sets it.
 */
package account;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import java.util.Arrays;
import java.util.List;

import utils.S;

public class AllocationProperties {
	public final long m_mask;
	public long m_accountConfigMask;
	public final AllocationMethods m_allocationMethod;
	
	/**
	 * True only when every bit of checkValue is set; with mask 5 (binary 101), checks 1 and 4
	 * pass, 2 fails, and 3 fails because bit 2 is missing.
	 */
	public final boolean isTypeSet(long checkValue) {
		return ( m_mask & checkValue ) == checkValue;
	}
	
	public boolean isCloseAllEnabled() {
		return isTypeSet( 1L );
	}
	
	public boolean hasChildSubAccounts() {
		return isTypeSet( 2L );
	}

	public boolean isOatsReportable() {
		return isAccountConfigTypeSet( 1 );
	}

	public boolean isPropAccount() {
		return isAccountConfigTypeSet( 2 );
	}

	public boolean supportsCarbonOffsets() {
		return isAccountConfigTypeSet( 4 );
	}

	public boolean supportsFractionalSize() {
		return  isTypeSet( 4L );
	}

	public boolean supportsCashSize() {
		return isTypeSet( 16L );
	}

	public boolean supportsVirtFXPortfolio() {
		return isAccountConfigTypeSet( 16 );
	}

	public AllocationProperties( long mask ) {
		this( mask, null );
	}

	public AllocationProperties( long mask, AllocationMethods allocationMethod ) {
		m_mask = mask;
		m_allocationMethod = allocationMethod;
	}

	public static Long[] parseAllocationProperties( String defProperties ) {
		// Each entry must parse as a long, otherwise Long.parseLong throws NumberFormatException
		// to the caller.
		String[] propsStrings = defProperties.split( "\u001e" );
		Long[] longs = new Long[ propsStrings.length ];

		for( int i = 0; i < longs.length; i++ )
			longs[i] = Long.parseLong( propsStrings[i] );

		return longs;
	}
	
	public static AllocationMethods[] parseAllocationMethods( String defMethods ) {
		String[] methodsChars = defMethods.split( FixUtils.FLD_SEP );
		AllocationMethods[] methods = new AllocationMethods[methodsChars.length];
		
		for( int i=0; i<methodsChars.length; ++i ) {
			// An empty entry makes charAt(0) throw, and an unknown key yields null in that slot.
			methods[i] = AllocationMethods.findByKey( methodsChars[i].charAt(0) ); 
		}
		
		return methods;
	}

	public static void fillWithAllocationProperties( List accounts, String defProperties, String defMethods ) {
		Long[] properties = parseAllocationProperties( defProperties );
		// On a count mismatch, an error is logged and no account is changed.
		if( accounts.size() != properties.length ) {
            S.err( "Allocation Properties list does not match Accounts list!: " +
				Arrays.asList( properties ) + "<->" + accounts  );
			return;
		}

		if( BaseUtils.isNotNull( defMethods ) ) {
			AllocationMethods[] methods = parseAllocationMethods( defMethods );
			if( methods.length != properties.length ) {
				S.err( "Default Allocation Methods list does not match Allocation Properties list!: " +
						Arrays.asList( methods ) + "<->" + Arrays.asList( properties ) );
				return;
			}
			
			// Accounts, properties and methods are matched by index, so all three lists must share
			// one order.
			for( int i = 0; i < accounts.size(); i++ ) {
				final AllocationProperties ap = 
					new AllocationProperties( properties[i], methods[i] );
				((Account)accounts.get( i )).setAllocationProperties( ap );
			}
			
		} else {
		
			for( int i = 0; i < accounts.size(); i++ ) {
				final AllocationProperties ap = 
						new AllocationProperties( properties[i] );
				((Account)accounts.get( i )).setAllocationProperties( ap );
			}
		}
	}
	
	public void accountConfigsMask( long accountConfigMask ) {
		m_accountConfigMask = accountConfigMask;
	}
	
	/**
	 * Same all-bits test as isTypeSet, but on the account config mask, which is 0 until it is set.
	 */
	public final boolean isAccountConfigTypeSet( int accountConfigMask ) {
		return ( m_accountConfigMask & accountConfigMask ) == accountConfigMask;
	}

	public AllocationMethods getAllocationMethod() {
		return m_allocationMethod;
	}
}
