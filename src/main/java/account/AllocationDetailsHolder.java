package account;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lang.CL;

import messages.MapIntToString;
import messages.tags.FixTags;

import utils.S;

/**
 * Holds the accounts of one allocation type plus, per parent account, the list of its
 * sub-allocation accounts.
 */
public class AllocationDetailsHolder {

	public enum AllocationType {

		//add new allocation type here use uppercase letters for new  Allocation types
		ALL('0', "all"),

		ACCOUNT('A', "accounts"), MODEL('M',
			"models"), GROUP('G', "groups"), PROFILE('P',
			"profiles"), UNKNOWN('-', "unknown");
		//end of allocation types codes
	
    	// what we send/receive with fix server
    	private final char m_shortCode;
    	private final String m_fullCode;
		
    	/**
    	 * The Character parameter is auto-unboxed into the char field, so a null code would throw
    	 * here.
    	 */
    	AllocationType( Character shortCode, String fullCode ) {
			m_shortCode = shortCode;
			m_fullCode = fullCode;
		}

    	/**
    	 * each time increasing enum values for display name references
    	 * make sure to include new entries to displayName() function
    	 */
    	public String displayName() {
    		// Switches on the short code rather than the enum constant, so ALL and UNKNOWN both
    		// fall to the unknown display name.
    		switch( m_shortCode) {
    		case 'A':
    			return CL.get( CL.ACCOUNT );
    		case 'M':
    			return CL.get( CL.MODEL );
    		case 'G':
    			return CL.get( CL.GROUP );
    		case 'P':
    			return CL.get( CL.PROFILE );
    		default:
    			return CL.get( CL.UNKNOWN );
    		}
    	}		

    	/**
    	 * each time increasing enum values for display name references
    	 * make sure to include new entries to accordingly function
    	 */
    	public static AllocationType getByShortCode( char shortCode ) {
    		// ALL ('0') is not matched here and maps to UNKNOWN, so it can never be produced from
    		// a received code.
    		switch( shortCode) {
    		case 'A':
    			return ACCOUNT;
    		case 'M':
    			return MODEL;
    		case 'G':
    			return GROUP;
    		case 'P':
    			return PROFILE;
    		default:
    			return UNKNOWN;
    		}
    	}
    	
		public String fullCode() { return m_fullCode; }
    	
		public char shortCode() { return m_shortCode; }
    }
	
	/**
	 * enum for search allocations purpose 
	 */
	public enum SearchBy {
		ID, NAME, ACCOUNT_ID;
	}
	
	// allocation data holder
	public AllocationType m_type;
	public CopyOnWriteArrayList m_accounts;
	
	/**
	 * Keyed by parent Account; each value is a CopyOnWriteArrayList of Account created in
	 * addSubAllocations.
	 */
	public final Map m_subAllocations = new ConcurrentHashMap();

	public AllocationDetailsHolder( AllocationType type,
			CopyOnWriteArrayList accounts) {
		m_type = type;
		m_accounts = accounts;
	}

	public AllocationDetailsHolder(CopyOnWriteArrayList accounts, List pendingAccounts, String defaultProperties) {
		this( accounts, pendingAccounts, defaultProperties, AllocationType.ACCOUNT, false);
	}

	/**
	 * Helper holders skip init's retyping, property filling and pending marking, so shared Account
	 * objects keep their own state.
	 */
	public static AllocationDetailsHolder createFakeHelperHolder( List accounts, AllocationType type ) {
		return new AllocationDetailsHolder(new CopyOnWriteArrayList( accounts ), null,  null, type, true);
	}

	/**
	 * CTOR for accounts of given type
	 * @param accounts
	 * @param pendingAcctsList
	 * @param defaultProperties
	 * @param type
	 * @param isForHelper - if true the accounts are left untouched
	 */
	public AllocationDetailsHolder(CopyOnWriteArrayList accounts, List pendingAcctsList,
			String defaultProperties, AllocationType type, boolean isForHelper) {
		// init runs with an empty pending list, so pending marking here comes only from the
		// Account objects in pendingAcctsList.
		init( type, accounts, new ArrayList(), defaultProperties, null, isForHelper );
	
		// if pending accounts passed update account properties
		if( !S.isNull( pendingAcctsList ) && !isForHelper ) {
			Iterator accountsIt = m_accounts.iterator();
			while( accountsIt.hasNext() ) {
				Account account = (Account) accountsIt.next();
				// Matches by Account equality, unlike init and the protocol constructor, which
				// match allocation id strings.
				if( pendingAcctsList.contains( account ) )
					account.setPending( true );
			}
		}
	}

	public List getAllSubAllocations() {
		return getSubAllocationsBy( null );
	}

	/**
	 * A null type returns every sub-allocation; the result may hold duplicates if one account sits
	 * under several parents.
	 */
	public List getSubAllocationsBy( AllocationType allocationType ) {
		final List allocations = new ArrayList(1);
		
		Iterator mapIt = m_subAllocations.values().iterator();
		while( mapIt.hasNext() ) {
			List alloc = (List) mapIt.next();

			if( allocationType == null )
				allocations.addAll( alloc );
			else
				for( Iterator allocsIt = alloc.iterator(); allocsIt.hasNext(); ) {
					Account acct = (Account) allocsIt.next();
					if( acct.type() == allocationType )
						allocations.add( acct );
				}
		}
		return allocations;
	}

	/**
	 * Used to create specific structures from protocol
	 * @param fields
	 * @param defAllocations
	 */
	public AllocationDetailsHolder( MapIntToString fields, String defAllocations ) {
		// A missing type tag yields UNKNOWN, which is logged but still used to build the holder.
		Character typeCode = FixTags.ALLOCATION_TYPE.get( fields );
		AllocationType allocationType = typeCode == null ? AllocationType.UNKNOWN
				: AllocationType.getByShortCode( typeCode.charValue() );
		if( allocationType == AllocationType.UNKNOWN )
			S.err( "AllocationDetailsHolder.parseAllocationDetails: unknown allocation Type=" + typeCode );

		String allocIds = FixTags.ALLOC_IDS.get( fields );
		String accountsList = FixTags.ACCOUNT_LIST.get( fields );
		String accountCodes = FixTags.ACCOUNT_CODE_LIST.get( fields );
		CopyOnWriteArrayList accounts = AllocationDataHolder.parseAccounts( accountsList, allocIds, defAllocations, accountCodes );

		// pending allocation ids, applied to accounts in init()
		List pendingList = new ArrayList();
		String pendingAcctsString = FixTags.PENDING_ACCOUNT_LIST.get( fields );
		if( BaseUtils.isNotNull( pendingAcctsString ) ) {
			String[] allocationIds = pendingAcctsString.split( ";" );
			// Nothing in the try can fail for a String, so every split token, including empty
			// ones, is kept.
			for( String allocationId : allocationIds ) {
				try {
					pendingList.add(allocationId);
				  } catch (Exception e) {
					S.err( "AllocationDetailsHolder.parseAllocationDetails: Alloc ID for Pending Account with wrong format=" + allocationId );
				}
			}
		}

		// Default allocation methods are read only for GROUP holders; other types get properties
		// without methods.
		init( allocationType, accounts, pendingList, FixTags.ALLOCATION_PROPERTIES.get( fields ),
			allocationType == AllocationType.GROUP ? FixTags.DEFAULT_ALLOCATION_METHODS.get( fields ) : null, false );
	}

	/**
	 * adds sub-allocations list to account
	 * @param account
	 * @param subAllocations
	 */
	public void addSubAllocations( Account account, List subAllocations ) {
		// Existing entries are removed then re-added, so duplicates are replaced and the new items
		// move to the end.
		List allocations = (List) m_subAllocations.get( account );
		if( allocations != null ) {
			allocations.removeAll( subAllocations );
			allocations.addAll( subAllocations );
		} else {
			m_subAllocations.put( account, new CopyOnWriteArrayList( subAllocations ) );
		}
	}

	/**
	 * return <List> of accounts for particular type ( account, group )
	 */
	public List getSubAllocations( AllocationType type, Account accountGroup ) {

		List filteredAccounts = new ArrayList(1);
		if( accountGroup == null )
			return filteredAccounts;

		List allocs = (List) m_subAllocations.get( accountGroup );
		if( !S.isNull( allocs ) ){
			Iterator accountsIt = allocs.iterator();
			while( accountsIt.hasNext() ) {
				Account account = (Account) accountsIt.next(); 
				if( account.type() == type )
					filteredAccounts.add( account );
			}
		}

		return filteredAccounts;
	}

	
	/**
	 * updates the pending state of accounts from the given pending accounts string
	 * @param pendingAcctsString
	 * @return List of accounts whose pending state changed
	 */
	public List parseAndUpdatePendAccount( String pendingAcctsString ) {
		List<Account> updatedAccounts = new ArrayList<Account>();
		if( Control.instance().allowedFeatures().allowFa() ) {
			List<String> pendingList = new ArrayList<String>();
			// Example: "12;x;7" keeps "12" and "7" and logs "x" as malformed.
			String[] allocationIds = pendingAcctsString.split( ";" );
			for( String allocationId : allocationIds ) {
				try {
					// ids must be numeric but are compared with the accounts' allocation ids as strings
					Integer.parseInt(allocationId);
					pendingList.add(allocationId);
				} catch (Exception e) {
					S.err( "AllocationDetailsHolder.parseAlocationDetails: Alloc ID for Pending Account with wrong format=" + allocationId );
				}
			}

			// update accounts whose pending state has changed
			if( pendingList != null ) {
				for( Account account : (CopyOnWriteArrayList<Account>) m_accounts ) {
					if( account.isPending() && !pendingList.contains( account.allocationId() ) ) {
						S.log( String.format( "Account '%s' state changed: from PENDING to READY",
								account.accountOrAllocId() ), true );
						account.setPending( false );
						updatedAccounts.add( account );
					} else if( !account.isPending() && pendingList.contains( account.allocationId() ) ) {
						S.err( String.format( "Account '%s' state changed: from READY to PENDING",
								account.accountOrAllocId()) );
						account.setPending( true );
						updatedAccounts.add( account );
					}
				}					
			}			
		}else {
			// pending list is parsed as accounts
			List<Account> pendingList = AllocationDataHolder.parseAccounts(pendingAcctsString, null, null, null);
			for( Account account : (CopyOnWriteArrayList<Account>) m_accounts ) {
				if( account.isPending() && !pendingList.contains( account ) ) {
					S.log( String.format( "Account '%s' state changed: from PENDING to READY",
							account.accountOrAllocId() ), true );
					account.setPending( false );
					updatedAccounts.add( account );
				} else if( !account.isPending() && pendingList.contains( account ) ) {
					S.err( String.format( "Account '%s' state changed: from READY to PENDING",
							account.accountOrAllocId()) );
					account.setPending( true );
					updatedAccounts.add( account );
				}
			}

			
		}
		return updatedAccounts;
	}

	/**
	 * internal function for parsing and creating allocation data holder
	 * @param type
	 * @param accounts
	 * @param pendingList
	 * @param defaultProperties
	 * @param defaultAllocMethods
	 * @param isForHelper
	 */
	public final void init(AllocationType type, CopyOnWriteArrayList accounts,
			List pendingList, String defaultProperties, String defaultAllocMethods, boolean isForHelper )
	{
		m_type = type;
		m_accounts = accounts;
		// helper holders leave the accounts untouched
		if(!isForHelper) {
			for( Iterator accountIt = m_accounts.iterator(); accountIt.hasNext(); ) {
				Account account = (Account) accountIt.next();
				account.type(m_type);
			}

			// getting additional parameters about accounts
			if( !BaseUtils.isNull( defaultProperties ) )
				AllocationProperties.fillWithAllocationProperties( m_accounts, defaultProperties, defaultAllocMethods );

			// mark accounts whose allocation id is pending
			if( !S.isNull( pendingList ) ) {
				for( Iterator it = m_accounts.iterator(); it.hasNext(); ) {
					Account account = (Account) it.next();
					String allocationId = account.allocationId();

					// Accounts without an allocation id can never become pending here.
					if( allocationId != null && pendingList.contains( allocationId ) )
						account.setPending( true );
				}
			}
		}
	}
	
	/**
	 * find account by allocation id/ allocation name/ account number
	 * @param allocationIdentifier
	 * @param searchBy

	 * @return
	 */
	public Account findAccount( String allocationIdentifier, SearchBy searchBy ) {
		return findAccount( allocationIdentifier, searchBy, m_accounts );
	}

	public Account findMasterAccount() {
		Iterator it = m_accounts.iterator();
		while( it.hasNext() ) {
			Account account = (Account) it.next();
			if( account.isMaster() )
				return account;
		}
		return null;
	}

	/**
	 * find account by allocation id/ allocation name/ account number
	 * @param allocationIdentifier
	 * @param searchBy
	 * @param accounts
	 * @return
	 */
	public static Account findAccount( String allocationIdentifier, SearchBy searchBy, List accounts ) {
		Account account;
		Iterator accIt = accounts.iterator();
		while( accIt.hasNext() ) {
			account = ( Account ) accIt.next();
			final String allocationId = account.allocationId();
			if( (searchBy == SearchBy.ID && BaseUtils.isNotNull( allocationId ) 
					&& S.equalsIgnoreCase( allocationId, allocationIdentifier ))

					|| (searchBy == SearchBy.NAME && S.equalsIgnoreCase( account.name(), allocationIdentifier )) 	

					|| (searchBy == SearchBy.ACCOUNT_ID && S.equalsIgnoreCase( account.account(), allocationIdentifier ))) {
				return account;
			}
		}

		return null;
	}

	/**
	 * find account by AcctCode
	 * @param accountCode - acctCode
	 * @return Account
	 */
	public Account findAccount( String accountCode ) {
		if( BaseUtils.isNull( accountCode ) )
			return null;
		
		Account account;
		Iterator accounts = m_accounts.iterator();
		while( accounts.hasNext() ) {
			account = (Account) accounts.next();
			if( BaseUtils.equals( account.accountCode(), accountCode ) )
				return account;
		}

		return null;
	}
	/**
	 * find account in sub-allocations by allocation id/ allocation name/ account number
	 * @param allocationIdentifier
	 * @param searchBy
	 * @return
	 */
	public Account findSubAllocation( String allocationIdentifier, SearchBy searchBy) {
		Iterator mapIt = m_subAllocations.keySet().iterator();
		while( mapIt.hasNext() ) {
			Account subAcct = (Account) mapIt.next();
			Account account = findAccount( allocationIdentifier, searchBy, (List) m_subAllocations.get( subAcct ) );
			if( account != null )
				return account;
		}
		return null;
	}
	
	/**
	 * Return printable structures
	 * @return
	 */
	@Override
	public String toString() {
		final StringBuilder builder =
			new StringBuilder( "Type=" ).append( m_type.m_fullCode );
		builder.append( ":" );
		// accounts
		if( !S.isNull( m_accounts ) )
			builder.append( m_accounts );

		// sub-allocations	
		if( !BaseUtils.isNull( m_subAllocations ) ) {
			builder.append( "\n" ).append( m_type.fullCode() ).append(
					"Sub-allocations:" );
			Iterator it = m_subAllocations.keySet().iterator();
			while( it.hasNext() ) {
				Account subAccount = (Account) it.next();
				builder.append( "\n" ).append( subAccount ).append( "=" ).
					append( m_subAllocations.get( subAccount ) );
			}
		}
		

		return builder.toString();
	}
	
	/**
	 *  @return AllocationDetailsHolder containing accounts whose allocationIds (or accounts) are in accountNameOrIds
	 * @param accountNameOrIds
	 * @return
	 */
	public AllocationDetailsHolder filterBy(List accountNameOrIds){
		// A null or empty filter returns this holder itself, not a copy.
		if(S.isNull(accountNameOrIds))return this;
		List filteredList = new LinkedList();
		for( int i=0;  i < m_accounts.size(); ++i )  {
			Account a =  (Account)m_accounts.get(i);
			 
			String allocId =  a.allocationId();
			// Accounts without an allocation id are matched by account number instead.
			if( BaseUtils.isNull( allocId ) ) {
				allocId =  a.account();	
			} 
			if(accountNameOrIds.contains(allocId)) filteredList.add(a);
		 }
		CopyOnWriteArrayList accsArray = new CopyOnWriteArrayList(filteredList);
		// The filtered holder has no sub-allocations and the accounts keep their current type and
		// state.
		AllocationDetailsHolder helperHolder = new  AllocationDetailsHolder( m_type,
				accsArray);
		return helperHolder;
	}
	// getters
	public List accounts() { return m_accounts; }
	public Map subAllocations() { return m_subAllocations; }
	public AllocationType type() { return m_type; }

	public boolean hasSubAllocations() { return !BaseUtils.isNull(m_subAllocations ); }

}
