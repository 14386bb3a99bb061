/*
 * Enumerates access-right codes, each carrying a string key equal to its constant name except W_9,
 * whose key is "W-9". getByKey finds a right by that key, and addUARCodesAsParamsToURL appends
 * every key as a rightCode parameter. ACCOUNT_MANAGEMENT_PERMISSIONS groups a subset of the
 * rights.
 */
package com.lannelor.shared.uar;

import com.connection.util.BaseUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import utils.BaseUrlLogic;

public enum UserAccessRight {
	TRADE_CONFIRMATIONS,
	FINANCIAL_HISTORY,
	FINANCIAL_OUTBOUND,
	FINANCIAL_INBOUND,
	POSITION_TRANSFERS,
	ACTIVITY_STATEMENTS,
	TAX_FORMS,
	PORTFOLIOANALYST,
	DATA_PERM,
	TRADE_PERM,

	//Account management

	CLOSURE,
	TRADING_RESTRICTIONS,
	ADVISOR_QUALIFICATIONS,
	PRINT_ACCOUNT_DETAILS,
	ACCOUNT_ALIASES,
	BASE_CURRENCY,
	PRICING_STRUCTURE,
	AUDIT_TRAIL,
	SOFT_DOLLARS,
	COMPLIANCE_OFFICER,
	ACCOUNT_DETAILS,
	W_9("W-9"),
	FINANCIAL_INFO,
	TAX_BASIS_DECLARATION,
	MESSAGE_CENTER,
	TWS;

	public static final Set<UserAccessRight> ACCOUNT_MANAGEMENT_PERMISSIONS;

	static {
		// Holds every constant from CLOSURE through MESSAGE_CENTER, 15 in all; TWS and the ten
		// rights before CLOSURE are not in it.
		ACCOUNT_MANAGEMENT_PERMISSIONS = new HashSet<>(Arrays.asList(CLOSURE,
				TRADING_RESTRICTIONS,
				ADVISOR_QUALIFICATIONS,
				PRINT_ACCOUNT_DETAILS,
				ACCOUNT_ALIASES,
				BASE_CURRENCY,
				PRICING_STRUCTURE,
				AUDIT_TRAIL,
				SOFT_DOLLARS,
				COMPLIANCE_OFFICER,
				ACCOUNT_DETAILS,
				W_9,
				FINANCIAL_INFO,
				TAX_BASIS_DECLARATION,
				MESSAGE_CENTER
		));
	}

	private final String m_key;

	UserAccessRight() {
		m_key = name();
	}

	UserAccessRight(final String key) {
		m_key = key;
	}

	/**
	 * Linear scan over values() comparing against key(), not name(); returns null when no constant
	 * matches.
	 */
	public static UserAccessRight getByKey(final String key) {
		for (UserAccessRight value : values()) {
			if (BaseUtils.equals(key, value.key())) {
				return value;
			}
		}
		return null;
	}

	public static String addUARCodesAsParamsToURL (final String baseUrl) {
		final StringBuilder sb = new StringBuilder(baseUrl);

		// appendParam is called once per constant in declaration order, 26 times in all, each with
		// the same parameter name.
		for (final UserAccessRight eUar : UserAccessRight.values()) {
			BaseUrlLogic.appendParam(sb, "rightCode", eUar.key());
		}

		return sb.toString();
	}

	public String key() {
		return m_key;
	}
}
