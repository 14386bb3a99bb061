/*
 * Holds a user's account types as a bit mask with one bit per type, parsed from a decimal string.
 * Each isXxx query tests its bit through isTypeSet, and toString joins the names of set bits with
 * commas.
 */
package control;

import com.connection.util.BaseUtils;

import utils.S;

public class UserAccountTypes {
	private static final long PROD_LIKE_PAPER = 1 << 0;
	private static final long DEMO_USER = 1 << 1;
	private static final long FA = 1 << 2;
	private static final long MULTIPLE_SUB_ACCS_USER = 1 << 3;
	private static final long MODELS_ENABLED = 1 << 4;

	/**
	 * Volatile so a mask written by setUserAccountTypes is visible to readers on other threads.
	 */
	public volatile long m_userAccountTypeMask = 0;

	public boolean isProdLikePaperAccount() {
		return isTypeSet( PROD_LIKE_PAPER);
	}

	public boolean isDemoUser() {
		return isTypeSet( DEMO_USER);
	}

	public boolean isFinancialAdvisor() {
		return isTypeSet( FA);
	}

	public boolean isMultipleSubAccountsUser() {
		return isTypeSet( MULTIPLE_SUB_ACCS_USER);
	}

	public boolean isModelsEnabled() {
		return isTypeSet( MODELS_ENABLED);
	}

	/**
	 * Example: "5" sets bits 0 and 2, logging "UserAccountTypes:Prod-like paper,FA(Financial
	 * Advisor)". Null input or text Long.parseLong rejects leaves the mask at 0; either way the
	 * result is logged.
	 */
	public void setUserAccountTypes(String userAccountTypes) {

		if( BaseUtils.isNull( userAccountTypes)) {
			m_userAccountTypeMask = 0;
		} else {
			try {
				m_userAccountTypeMask = Long.parseLong(userAccountTypes);
			} catch (NumberFormatException e) {
				S.err("Unable to parse UserAccountTypes:" + userAccountTypes + "; Setting to 0");
				reset();
			}
		}
		S.log(toString(), true);
	}

	@Override
	public String toString() {

		StringBuilder typesStr = new StringBuilder();
		if (isProdLikePaperAccount()) {
			typesStr.append("Prod-like paper");
		}
		if (isDemoUser()) {
			typesStr.append( typesStr.length() > 0 ? "," : "").append("Demo");
		}
		if (isFinancialAdvisor()) {
			typesStr.append( typesStr.length() > 0 ? "," : "").append("FA(Financial Advisor)");
		}
		if (isMultipleSubAccountsUser()) {
			typesStr.append( typesStr.length() > 0 ? "," : "").append("Multiple-account");
		}
		if (isModelsEnabled()) {
			typesStr.append( typesStr.length() > 0 ? "," : "").append("Sub-Model enabled");
		}

		return "UserAccountTypes:" + typesStr.toString();
	}

	/**
	 * True only when every bit of type is set; with the single-bit constants used here, that means
	 * that one bit.
	 */
	public final boolean isTypeSet(long type) {
		return (m_userAccountTypeMask & type) == type;
	}

	public void reset() {
		m_userAccountTypeMask = 0;
	}
}
