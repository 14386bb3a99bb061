/*
 * An error value for login and connection failures that adds to BaseError a flag saying whether
 * the text may be shown and an optional redirect URL. Predefined constants cover common cases with
 * numeric codes and localized text. findReason maps authentication protocol error codes to a
 * constant or a new instance. Codes it does not handle are logged and fall back to UNKNOWN. The
 * shorter constructors default to code 100 and to showable.
 */
package control;

import com.connection.auth2.AuthenticationProtocol;
import com.connection.util.BaseError;
import com.connection.util.BaseUtils;

import lang.CL;

import utils.S;

public class ErrorReason extends BaseError {
    /**
     * Do not show anything - for "default" login
     */
    public final static ErrorReason SILENT = new ErrorReason(90, "", "silent", false);
    /**
     * These constants call CL.get when the class is initialised, so each text is fixed in whatever
     * localization is active at that moment.
     */
    public final static ErrorReason UNKNOWN = new ErrorReason(100, CL.get(CL.UNKNOWN_ERROR), "unknown");

    /**
     * Shown for read-only
     */
    public final static ErrorReason READ_ONLY_LOGIN_FAILED = new ErrorReason(200, CL.get(CL.EXPRESS_LOGIN_FAILED), "read-only failed");

    /**
     * Shown for automatic test login
     */
    public final static ErrorReason TST_LOGIN_FAILED = new ErrorReason(201, CL.get(CL.TST_LOGIN_FAILED), "TST failed");


    public final static ErrorReason LOGIN_FAILED = new ErrorReason(301, CL.get(CL.LOGIN_FAILED), "General Login Failed");

    public final static ErrorReason INVALID_USR_OR_PWD = new ErrorReason(300, CL.get(CL.INVALID_USR_OR_PWD), "invalid username or pwd");
    public final static ErrorReason DISCONNECTED_BY_CONCURRENT = new ErrorReason(CONCURRENT_LOGON_CODE, CL.get(CL.DISCONNECTED_BY_CONCURRENT), "disconnected by concurrent session");
    public final static ErrorReason CONNECTION_LOST = new ErrorReason(500, CL.get(CL.CONNECTION_LOST), "connection lost");
    public final static ErrorReason UNABLE_TO_ESTABLISH_SECURE_CONNECT = new ErrorReason(510, CL.get(CL.UNABLE_TO_ESTABLISH_SECURE_CONNECT), "secure connect failed");

    public final static ErrorReason CERTIFICATE_NOT_YET_VALID = new ErrorReason(520,
            CL.get(CL.CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF), "certificate is not valid");
    public final static ErrorReason CERTIFICATE_EXPIRED = new ErrorReason(530,
            CL.get(CL.CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF), "certificate expired");

    public final boolean m_canBeShown;

    public final String m_url;

    public ErrorReason(BaseError error, String s) {
        // With a null error the result has code 100, the text s alone and UNKNOWN's internal text.
        // Otherwise s is prefixed to the error's text, so s "Login: " with error text "timeout"
        // gives "Login: timeout", and the error's code is kept.
        this(error == null ? UNKNOWN.code() : error.code(), s + (error == null ? "" : error.text()), (error == null ? UNKNOWN : error).internalText(), true);
    }

    /**
     * UNKNOWN
     */
    public ErrorReason(String text) {
        // Code 100 matches UNKNOWN; the same string serves as both the user text and the log text.
        this(100, text, text, true);
    }

    /**
     * UNKNOWN
     */
    public ErrorReason(String text, String internalText) {
        this(100, text, internalText, true);
    }

    public ErrorReason(int code, String text, String internalText) {
        this(code, text, internalText, true);
    }

    /**
     * @param code error code
     * @param text text to show to user
     * @param internalText log text
     * @param canBeShown true/false
     */
    public ErrorReason(int code, String text, String internalText, boolean canBeShown) {
        this(code, text, internalText, canBeShown, null);
    }

    /**
     *
     * @param code error code
     * @param text text to show to user
     * @param internalText log text
     * @param canBeShown true/false
     * @param url in case of redirect
     */
    public ErrorReason(int code, String text, String internalText, boolean canBeShown, String url) {
        super(code, text, internalText);
        m_canBeShown = canBeShown;
        m_url = url;
    }

    @Override
    public String url() {
        return m_url;
    }

    @Override
    public boolean canBeShown() {
        // All three conditions must hold. A reason built with code 90 is never shown even if
        // canBeShown was true, and neither is one whose text BaseUtils.isNull treats as unset.
        return m_canBeShown && code() != SILENT.code() && !BaseUtils.isNull(text());
    }

    public static ErrorReason findReason(AuthenticationProtocol.AuthenticationErrorCode error) {
        // Switching on a null error throws NullPointerException.
        switch (error) {
            case READ_ONLY_LOGIN_FAILED:
                return READ_ONLY_LOGIN_FAILED;
            case INCORRECT_SECURITY_CODE:
                return new ErrorReason(CL.get(CL.INCORRECT_SECURITY_CODE), "auth:incorrect security code");
            case INCORRECT_MOBILE_AUTH_APP_CODE:
                return new ErrorReason(CL.get(CL.INCORRECT_MOBILE_AUTH_APP_CODE), "auth:incorrect security code");
            case INTERNAL_ERROR:
                return new ErrorReason(CL.get(CL.AUTH_ERROR), "auth:internal error");
            case DISCONNECTED_BY_CONCURRENT:
                return DISCONNECTED_BY_CONCURRENT;
            case TST_LOGIN_FAILED:
                // A TST login failure maps to SILENT, not to the TST_LOGIN_FAILED constant, so
                // nothing is shown.
                return SILENT;
            case SILENT:
                return SILENT;
            case SECURE_CODE_CARD_HAS_EXPIRED:
                return new ErrorReason(CL.get(CL.SECURE_CODE_CARD_HAS_EXPIRED), "auth:security code card hs expired");
        }

        // Reached for any enum value without a case above, because the switch has no default
        // branch.
        S.err("ErrorReason: unknown error code=" + error);
        return UNKNOWN;
    }
}
