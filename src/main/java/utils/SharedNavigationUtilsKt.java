/*
 * Static checks that decide whether money and account actions are offered. Each one combines the
 * client's paid status, feature flags from Control and AllowedFeatures, and user access right
 * permissions.
 */
package utils;

import account.Account;
import account.AllocationProperties;

import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.uar.UARDataManager;
import com.lannelor.shared.uar.UserAccessRight;

import control.AllowedFeatures;
import control.Control;

public abstract class SharedNavigationUtilsKt {
	/**
	 * Deposit needs a paid user, permission for SSO requests and the inbound financial permission;
	 * withdrawal below skips the SSO check and needs the outbound permission instead.
	 */
	public static final boolean allowDepositFunds() {
		return	BaseClient.instance().isPaidUser() && AllowedFeatures.canRequestSSO() && UARDataManager.INSTANCE.checkPermission(UserAccessRight.FINANCIAL_INBOUND);
	}

	public static final boolean allowWithdrawFunds() {
		return	BaseClient.instance().isPaidUser() && UARDataManager.INSTANCE.checkPermission(UserAccessRight.FINANCIAL_OUTBOUND);
	}

	public static final boolean allowClosePositionForSelectedAccount() {
		Account selectedAccount = Control.instance().account() ;
		// A missing account or missing allocation properties gives false instead of failing; the
		// account must also have close-all enabled.
		AllocationProperties properties = (selectedAccount != null) ? selectedAccount.allocationProperties() : null;
		return selectedAccount != null && allowClosePosition() && properties != null && properties.isCloseAllEnabled();
	}

	public static final boolean allowClosePosition() {
		return Control.instance().allowedFeatures().allowCloseAll();
	}

	public static final boolean allowConvertCurrencyForSelectedAccount() {
		return allowConvertCurrency() && account.Account.isAccountAllocation(Control.instance().account());
	}
	
	public static final boolean allowConvertCurrency() {
		return Control.instance().allowedFeatures().allowBelteVia();
	}

	/**
	 * Hidden for white-labeled builds, for impact builds and for users who are not paid.
	 */
	public static final boolean allowWhatsNew() {
		return	(!Control.whiteLabeled() && !AllowedFeatures.impactBuild() && BaseClient.instance().isPaidUser());
	}
}
