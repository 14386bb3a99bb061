/*
 * Mutable parameters for a mass-contract query, set through chainable setters that return this.
 * saveToStream writes them as FixTags fields into a StringBuffer. m_exchange is never written;
 * ContractSelector.requestMassContracts reads it to build the conidex and also sets the sec type.
 */
package contract;

import com.connection.util.BaseUtils;

import messages.tags.FixTags;

import org.json.JSONObject;

public class MassContractIdentifier {
	public SecType m_secType;
	public String m_conidEx;
	public String m_expiryMonth;
	public String m_strike;
	public String m_right;
	public String m_tradingClass;
	public String m_exchange;
	public String m_dvdProtected;
	public String m_multiplier;
	public JSONObject m_jsonSelectedFilter;
	public String m_issuerId;
	
	public MassContractIdentifier() {
	}
	
	/**
	 * m_secType must be non-null, because toString is called on it. The conidex is written even
	 * when null, and sec type and conidex always come first. The optional fields follow in a fixed
	 * order: months, strike, right, dividend protection, trading class, multiplier, issuer, then
	 * the JSON filter. Each is skipped when BaseUtils.isNotNull rejects it.
	 */
	public void saveToStream(StringBuffer out) {
		FixTags.SEC_TYPE.toStream(out, m_secType.toString());
		FixTags.CONIDEX.toStream(out, m_conidEx);
		if (BaseUtils.isNotNull(m_expiryMonth)) {
			FixTags.MONTHS.toStream(out, m_expiryMonth);
		}
		if (BaseUtils.isNotNull(m_strike)) {
			FixTags.STRIKE.toStream(out, m_strike);
		}
		if (BaseUtils.isNotNull(m_right)) {
			FixTags.RIGHT.toStream(out, m_right);
		}
		if (BaseUtils.isNotNull(m_dvdProtected)) {
			FixTags.DIVIDEND_PROTECTED.toStream(out, m_dvdProtected);
		}
		if (BaseUtils.isNotNull(m_tradingClass)) {
			FixTags.TRADING_CLASS.toStream(out, m_tradingClass);
		}
		if (BaseUtils.isNotNull(m_multiplier)) {
			FixTags.MULTIPLIER.toStream(out, m_multiplier);
		}
		if (BaseUtils.isNotNull(m_issuerId)) {
			FixTags.BOND_ISSUER.toStream(out, m_issuerId);
		}
		
		// The filter is written as its JSONObject.toString text under JSON_PAYLOAD, at the moment
		// of serialization.
		if (m_jsonSelectedFilter != null) {
			FixTags.JSON_PAYLOAD.toStream(out, m_jsonSelectedFilter.toString());
		}
		
	}
	
	/**
	 * Stores the reference, so any later change to the JSONObject shows up in the next
	 * saveToStream.
	 */
	public MassContractIdentifier bondFilter(JSONObject param) {
		m_jsonSelectedFilter = param;
		
		return this;
	}
	
	public JSONObject bondFilter() {
		return m_jsonSelectedFilter;
	}	
	
	public MassContractIdentifier conidex(String value) {
		m_conidEx = value;
		return this;
	}
	
	public MassContractIdentifier dvdProtected(String value) {
		m_dvdProtected = value;
		return this;
	}
	public String dvdProtected() { return m_dvdProtected; }
	public MassContractIdentifier exchange(String value) {
		m_exchange = value;
		return this;
	}
	
	public String exchange() {
		return m_exchange;
	}

	/**
	 * Returns the value set through expiryMonth, which is written to the MONTHS tag.
	 */
	public String expiry() {
		return m_expiryMonth;
	}

	public MassContractIdentifier expiryMonth(String value) {
		m_expiryMonth = value;
		return this;
	}
	
	public MassContractIdentifier issuerId(String value) {
		m_issuerId = value;
		return this;
	}
	
	public String issuerId() {
		return m_issuerId;
	}	

	public MassContractIdentifier multiplier(String value) {
		m_multiplier = value;
		return this;
	}
	public String multiplier() { return m_multiplier; }
	public MassContractIdentifier right(String value) {
		m_right = value;
		return this;
	}
	public String right() { return m_right; }
	public MassContractIdentifier secType(SecType value) {
		m_secType = value;
		return this;
	}
	public MassContractIdentifier strike(String value) {
		m_strike = value;
		return this;
	}
	public String strike() { return m_strike; }
	
	public MassContractIdentifier tradingClass(String value) {
		m_tradingClass = value;
		return this;
	}
	public String tradingClass() { return m_tradingClass; }
}
