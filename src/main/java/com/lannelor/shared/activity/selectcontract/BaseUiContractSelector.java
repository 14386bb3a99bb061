/*
 * Adds a UI-side cache to the base contract selector. The cache maps string keys to CacheElement
 * objects holding put and call strike lists, per-exchange contract tables and formatted
 * multipliers. Keys come from generateKey: bond selectors use the bond filter and issuer id, and
 * all others use exchange and expiry, joined by getCacheKey. checkCache empties the whole cache
 * once it holds more than 100 entries, and cloneSelector gives the copy the same table, so both
 * selectors share entries. Static helpers group contract descriptions by listing exchange for
 * display and turn query errors into localized text.
 */
package com.lannelor.shared.activity.selectcontract;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import contract.ContractDescription;
import contract.ContractSelector;
import contract.MassContractIdentifier;
import contract.SecType;

import java.util.Hashtable;

import utils.ArrayList;
import utils.StringUtils;

public abstract  class BaseUiContractSelector extends ContractSelector {

	/**
	 * Shared by reference with any selector passed to cloneSelector, so clearing it through one
	 * selector clears it for the other too.
	 */
	public Hashtable m_cache = new Hashtable(); // item = CacheElement
	
	/**
	 * Cache element with put/call strikes and contracts cache
	 */
	public static class CacheElement {
		/**
		 * Created lazily by putContracts; until then, contracts and remove return null instead of
		 * failing.
		 */
		public Hashtable m_contractsCache;
		public ArrayList m_callStrikeCache;
		public ArrayList m_putStrikeCache;
		
		/**
		 * Cache map of formatted multiplier values
		 */
		public Hashtable m_formattedMultiplier = new Hashtable();
		
		public CacheElement(ArrayList putStrikeCache, ArrayList callStrikeCache) {
		  	m_putStrikeCache = putStrikeCache;
		  	m_callStrikeCache = callStrikeCache;
		}
		
		/**
		 * Stores the pair only when BaseUtils.isNotNull accepts both the key and the value;
		 * otherwise the call does nothing.
		 */
		public void formattedMultiplier(String contract, String multiplierValue) {
			if (BaseUtils.isNotNull(contract) && BaseUtils.isNotNull(multiplierValue)) {
				m_formattedMultiplier.put(contract, multiplierValue);
			}
		}
		
		public String formattedMultiplier(String symbolAndTypeGroup) {
			return (BaseUtils.isNotNull(symbolAndTypeGroup)) ? (String) m_formattedMultiplier.get(symbolAndTypeGroup) : null;
		}
		
		/**
		 * @return cached contracts table for the given key or NULL
		 */
		public  Hashtable contracts(String typeGroup) {
			return m_contractsCache == null ? null : (Hashtable) m_contractsCache.get(typeGroup);
		}
		
		public Object remove(String exchange) {
			return m_contractsCache == null ? null : m_contractsCache.remove(exchange);
		}
		
		public void putContracts(String exchange, Hashtable ht) {
			if (m_contractsCache == null)
				m_contractsCache = new Hashtable();
			
			m_contractsCache.put(exchange, ht);
		}
		
		public ArrayList callStrike() {
			return m_callStrikeCache;
		}
		
		public ArrayList putStrike() {
			return m_putStrikeCache;
		}
	}
	
	/**
	 * Groups contract descriptions by listing exchange; bonds and bills go under an empty key
	 */
	public static Hashtable getContactsTable(ArrayList alContractDescription) {
		Hashtable htTable = new Hashtable();
		for (int i = 0; i < alContractDescription.size(); i++) {
			ContractDescription contractDescription = (ContractDescription) alContractDescription.get(i);
			String key = contractDescription.listingExchange();
			SecType secType = contractDescription.secType();

			// Bonds and bills are grouped under the empty key whatever their exchange, as is any
			// description with no listing exchange.
			if (key == null || BaseUtils.equals(SecType.BOND, secType) || BaseUtils.equals(SecType.BILL, secType)) {
				key = "";
			}
			ArrayList alContracts = (ArrayList) htTable.get(key);
			if (alContracts == null) {
				alContracts = new ArrayList();
				htTable.put(key, alContracts);
			}

			// Entries are stored wrapped, so their toString yields the combined description text
			// rather than the raw object.
			ContractDescriptionWrapper descrWrapper = new ContractDescriptionWrapper(contractDescription);
			alContracts.add(descrWrapper);
		}

		return htTable;
	}
	
	/**
	 * Create cache key for contract selector
	 * 
	 * @param key parts of key
	 * @return the key
	 */
	public static String getCacheKey(String... key) {
		// Null parts are skipped and the rest are appended in order. An underscore goes before a
		// part whenever BaseUtils.isNull does not accept the text built so far.
		String ret = "";
		for (String partKey : key) {
			if (null != partKey) {
				if (!BaseUtils.isNull(ret))
					ret += "_";
				ret += partKey;
			}
		}
		return ret;
	}

	public CacheElement cacheGet(MassContractIdentifier mci) {
		String key = generateKey(mci);
		return (CacheElement) m_cache.get(key);
	}

	public final String generateKey(MassContractIdentifier mci) {
		// A null bond filter contributes an empty part rather than a skipped one. cachePut and
		// cacheGet both key through this final method, so they always agree.
		return (isBondsType()) ? 
				getCacheKey(mci.bondFilter() != null ? mci.bondFilter().toString(): "", mci.issuerId()) : 
				getCacheKey(mci.exchange(), mci.expiry());
	}

	public void cachePut(MassContractIdentifier mci, CacheElement element) {
		String key = generateKey(mci);
		m_cache.put(key, element);
	}

	public void removeFromCache(String key1, String key2) {
		// Joins the two parts the same way generateKey does, so passing an exchange and an expiry
		// removes what a non-bond selector stored for that pair.
		m_cache.remove(getCacheKey(key1, key2));
	}
	
	public void checkCache() {
		// Once more than 100 elements are held, the whole cache is dropped rather than trimmed.
		if (m_cache.size() > 100)
			cacheClear();
	}

	public void cacheClear() {
		m_cache.clear();
	}
	
	/**
	 * Get correct error message
	 * @param message message
	 * @return returned message
	 */
	public static String getErrorText(String message) {

		final String name;
		// Only these two exact messages map to the generic text; any other message, including
		// null, is embedded into the second string.
		if ("No symbol found".equals(message) || "No Contracts found".equals(message)) {
			name = L.getString(R.string.QUOTES_MSG_1);
		} else {
			name = L.getString(R.string.QUOTES_MSG_2, message);
		}

		return name;
	}

	public static class ContractDescriptionWrapper {
		public ContractDescription m_contractDescription;

		public ContractDescriptionWrapper(ContractDescription descr) {
			m_contractDescription = descr;
		}

		/**
		 * Joins description1 and description2 with a space, falling back to whichever one is
		 * present; for example "ABC" and "Weekly" give "ABC Weekly". When contFutProps is set,
		 * StringUtils.insertInfinitySymbol is applied to the result.
		 */
		public String toString() {
			if (m_contractDescription == null) {
				return L.getString(R.string.NO_DATA);
			}

			String descr1 = m_contractDescription.description1();
			String descr2 = m_contractDescription.description2();

			String descr;
			if (BaseUtils.isNull(descr1)) {
				descr = descr2;
			} else if (!BaseUtils.isNull(descr2)) {
				descr = StringUtils.concatAll(descr1, " ", descr2);
			} else {
				descr = descr1;
			}

			if (BaseUtils.isNotNull(m_contractDescription.contFutProps())) {
				descr = StringUtils.insertInfinitySymbol(descr);
			}

			return descr;
		}

		public ContractDescription contractDescription() {
			return m_contractDescription;
		}
	}

	public void cloneSelector(BaseUiContractSelector selector) {
		super.cloneSelector(selector);
		// The table itself is assigned, not copied, so both selectors keep reading and writing the
		// same entries.
		selector.m_cache = m_cache;
	}

	/**
	 * Empty override: loading notifications have no effect in this selector.
	 */
	@Override
	public void loading(int delay) {}
}
