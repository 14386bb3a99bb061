/*
 * Read-only view of the values a successful login response carries, from server and heartbeat
 * settings to white-label, storage and timeout fields. LoginCommand supplies it as an anonymous
 * class that reads each value from the response's tag map on every call instead of storing copies.
 */
package login;

import account.AllocationDataHolder;

public interface ILoginContext {

    String serverName();
    int heartbeatInterval();
    int heartbeatTimeout();
    boolean reConnect();
    String waterMark();
    String predefinedContracts();
    String availableChartPeriods();
    String upgradeUrl();
    String upgradeMessage();
    String upgradeType();
    String whiteLabeledLogoUrl();
    boolean whiteLabeledUser();
    String whiteLabeledId();
    String whiteLabeledName();
    String whiteLabeledShortName();
    Integer readOnlyAccessBackendState();
    String allowedFeatures();
    String ssoBaseUrl();
    String baseSsoAccount();
    String storageVendorType();
    String storageVendorAccessKey();
    String storageVendorServer();

    String nseLinks();
    String userAccountTypesMask();
    String paperUserName();
    String userNameFromAlias();

    String serverBuildAndRev();
    String permissionTimeStamp();

    int snapshotRefreshTimeout();
    int refreshTimeout();
    int socketDropTimeout();

    String authSessionTokenName();

    String ccpSessionId();
    String logUploadKey();

    /**
     * LoginCommand builds a new holder on each call.
     */
    AllocationDataHolder allocationHolder();
}
