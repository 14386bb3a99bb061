/*
 * Handles a login response message and forwards its outcome to an ILoginProcessor. process reports
 * the message through onAuthMessage first, then branches on flags in the message's tag map. An OK
 * response becomes a login context, a competition flag becomes onCompetition with the text, and a
 * redirect peer becomes redirect. Otherwise the error code is mapped to a failure reason. The
 * out-of-resources error is handled here rather than by the processor: it resets the farm name,
 * disconnects and records telemetry.
 */
package login;

import account.AllocationDataHolder;

import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import command.ICommand;

import control.Control;
import control.ErrorReason;
import control.LoginTelemetryManager;
import control.ServerErrorReason;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public class LoginCommand implements ICommand {

    /**
     * Set once in the constructor; it receives every callback that process makes.
     */
    public final ILoginProcessor m_loginProcessor;

    public LoginCommand(final ILoginProcessor loginProcessor) {
        m_loginProcessor = loginProcessor;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void process(final MessageProxy message) {
        // Called before any branching, so the processor hears about every response, including ones
        // that end up unrecognised.
        m_loginProcessor.onAuthMessage();

        if (FixTags.IS_OK.isTrue(message.idMap())) {
            // The context keeps a reference to message, and each accessor looks its tag up again
            // on every call. No value is cached, so the message must stay usable for as long as
            // the context is held.
            m_loginProcessor.onLogin(new ILoginContext() {
                @Override
                public AllocationDataHolder allocationHolder() {
                    // Builds a new AllocationDataHolder on every call, so two calls return two
                    // separate holders built from the same message.
                    return new AllocationDataHolder(message);
                }

                @Override
                public String allowedFeatures() {
                    return FixTags.ALLOWED_FEATURES.get(message.idMap());
                }

                @Override
                public int heartbeatInterval() {
                    // The interval and timeout accessors read through intFromStream and return a
                    // primitive int. readOnlyAccessBackendState, by contrast, returns a boxed
                    // Integer.
                    return FixTags.HEARTBEAT_INTERVAL.intFromStream(message.idMap());
                }

                @Override
                public int heartbeatTimeout() {
                    return FixTags.HEARTBEAT_TIMEOUT.intFromStream(message.idMap());
                }

                @Override
                public boolean reConnect() {
                    return FixTags.RECONNECT.isTrue(message.idMap());
                }

                @Override
                public String serverName() {
                    return FixTags.SERVER_NAME.fromStream(message.idMap());
                }

                @Override
                public String waterMark() {
                    return FixTags.WATERMARK.get(message.idMap());
                }

                @Override
                public String availableChartPeriods() {
                    return FixTags.AVAILABLE_CHART_PERIODS.get(message.idMap());
                }

                @Override
                public String predefinedContracts() {
                    return FixTags.PREDEFINED_CONTRACTS.get(message.idMap());
                }

                @Override
                public String upgradeMessage() {
                    return FixTags.UPGRADE_MESSAGE.get(message.idMap());
                }

                @Override
                public String upgradeType() {
                    return FixTags.UPGRADE_TYPE.get(message.idMap());
                }

                @Override
                public String upgradeUrl() {
                    return FixTags.UPGRADE_URL.get(message.idMap());
                }

                @Override
                public String whiteLabeledLogoUrl() {
                    return FixTags.WHITE_LABELED_LOGO_ICON_URL.get(message.idMap());
                }

                @Override
                public boolean whiteLabeledUser() {
                    return FixTags.WHITE_LABELED_USER.isTrue(message.idMap());
                }

                @Override
                public String whiteLabeledId() {
                    return FixTags.WHITE_LABELED_ID.get(message.idMap());
                }

                @Override
                public String whiteLabeledShortName() {
                    return FixTags.WHITE_LABELED_SHORT_NAME.get(message.idMap());
                }

                @Override
                public String whiteLabeledName() {
                    return FixTags.WHITE_LABELED_NAME.get(message.idMap());
                }

                @Override
                public Integer readOnlyAccessBackendState() {
                    return FixTags.READ_ONLY_ACCESS_STATE.fromStream(message.idMap());
                }

                @Override
                public String ssoBaseUrl() {
                    return FixTags.SSO_BASE_URL.fromStream(message.idMap());
                }

                @Override
                public String baseSsoAccount() {
                    return FixTags.ACCOUNT.fromStream(message.idMap());
                }

                @Override
                public String storageVendorType() {
                    return FixTags.STORAGE_VENDOR_TYPE.fromStream(message.idMap());
                }

                @Override
                public String storageVendorAccessKey() {
                    return FixTags.STORAGE_VENDOR_ACCESS_KEY.fromStream(message.idMap());
                }

                @Override
                public String storageVendorServer() {
                    return FixTags.STORAGE_VENDOR_SERVER.fromStream(message.idMap());
                }

                @Override
                public String nseLinks() {
                    return FixTags.NSE_LINKS.get(message.idMap());
                }

                @Override
                public String userAccountTypesMask() {
                    return FixTags.USER_ACCOUNT_TYPES.get(message.idMap());
                }

                @Override
                public String paperUserName() {
                    return FixTags.PAPER_USER_NAME.get(message.idMap());
                }

                @Override
                public String userNameFromAlias() {
                    return FixTags.USER_NAME_FROM_ALIAS.get(message.idMap());
                }

                @Override
                public String serverBuildAndRev() {
                    return FixTags.SERVER_BUILD_AND_REV.fromStream(message.idMap());
                }

                @Override
                public String permissionTimeStamp() {
                    return FixTags.PERMISSION_TIME_STAMP.get(message.idMap());
                }

                @Override
                public int snapshotRefreshTimeout() {
                    return FixTags.SNAPSHOT_REFRESH_TIMEOUT.intFromStream(message.idMap());
                }

                @Override
                public int refreshTimeout() {
                    return FixTags.REFRESH_TIMEOUT.intFromStream(message.idMap());
                }

                @Override
                public int socketDropTimeout() {
                    return FixTags.SOCKET_DROP_TIMEOUT.intFromStream(message.idMap());
                }

                @Override
                public String authSessionTokenName() {
                    return FixTags.AUTH_SESSION_TOKEN_NAME.get(message.idMap());
                }

                @Override
                public String ccpSessionId() {
                    return FixTags.CCP_SESSION_ID.get(message.idMap());
                }

                @Override
                public String logUploadKey() {
                    return FixTags.LOG_UPLOAD_KEY.get(message.idMap());
                }
            });
        } else if (FixTags.COMPETITION.isTrue(message.idMap())) {
            String msg = FixTags.TEXT.get(message.idMap());
            m_loginProcessor.onCompetition(msg);
        } else {
            // Reached when neither OK nor competition is set. When BaseUtils.isNotNull accepts the
            // redirect peer, redirecting takes priority over any error code in the same message.
            final String redirectTo = FixTags.REDIRECT_PEER.fromStream(message.idMap());
            if (BaseUtils.isNotNull(redirectTo)) {
                m_loginProcessor.redirect(redirectTo);
            } else if (!FixTags.IS_OK.isTrue(message.idMap())) {
                // The URL is read up front but is used only when the error code maps to a known
                // reason.
                final String uri = FixTags.URL.fromStream(message.idMap());

                // Failed
                Integer errorCode = FixTags.ERROR_CODE.fromStream(message.idMap());
                // A missing error code skips straight to the text-only failure below.
                if (errorCode != null) {
                    // findError returns null for a code it does not know. That case is logged and
                    // then handled below as if no code had been sent.
                    ServerErrorReason serverErrorReason = ServerErrorReason.findError(errorCode);
                    // When BaseUtils.isNotNull accepts the URL, the looked-up reason is replaced
                    // by the one recreateError builds from it and that URL. That replacement is
                    // what flows on to the checks below.
                    if ((serverErrorReason!=null) && BaseUtils.isNotNull(uri)) {
                        serverErrorReason = ServerErrorReason.recreateError(serverErrorReason, uri);
                    }
                    if (serverErrorReason != null) {
                        // Only reasons that ask for specific processing get the message's title
                        // and text attached before use.
                        if (serverErrorReason.needSpecificProcessing()) {
                            serverErrorReason
                                    .title(FixTags.MESSAGE_TITLE.fromStream(message.idMap()))
                                    .errorDescription(FixTags.TEXT.fromStream(message.idMap()));
                        }
                        // out of resources
                        if (ServerErrorReason.OUT_OF_RESOURCES_ERROR.code() == errorCode.intValue()) {
                            S.warning("Dropping connection due to Out Of Resources (200) error.");
                            // Resets the client's farm name, then disconnects with the reason text
                            // and a true flag, then records the telemetry failure, in that order.
                            SharedFactory.getClient().resetFarmName();
                            Control.instance().disconnect("out of resources", true);
                            LoginTelemetryManager.getInstance().fail("out_of_resources");
                        } else {
                            // Every other known code reaches the processor as the
                            // ServerErrorReason, possibly recreated with the URL and annotated
                            // with title and text.
                            m_loginProcessor.fail(serverErrorReason);
                        }
                    } else {
                        S.warning("can't recognize failure response [" + message + "]");
                        // Clearing the code routes an unrecognised code into the text-only failure
                        // path just below.
                        errorCode = null;
                    }
                }
                // errorCode is always null here, so the log line always shows errorCode=null. For
                // example, an unknown code first logs a warning, then ends here with fail given an
                // ErrorReason wrapping the TEXT tag.
                if (errorCode == null) {
                    final String error = FixTags.TEXT.get(message.idMap());
                    S.err("login fail: errorCode=" + errorCode + "; failText=" + error);
                    m_loginProcessor.fail(new ErrorReason(error));
                }
            } else {
                S.warning("can't recognize response [" + message + "]");
            }
        }
    }
}
