/*
 * Maps each KeyCallbackError constant to a popup title, a description string resource and a final
 * flag, using three static arrays indexed by the constant's ordinal. The static block fills
 * defaults first and then overrides single entries, so the tables are complete before any instance
 * exists. The three overridden BaseIbKeyError methods only read these tables: createTitle and
 * createFinal return the slot as it is, while createUiDescription falls back to the generic error
 * text and logs when a slot was never assigned. The lookups use the error passed in as an
 * argument, not any per-instance state.
 */
package com.lannelor.ibkey;

import AlvoVik.KeyCallbackError;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.ib.ibkey.BaseIbKeyError;

import java.util.Arrays;

import utils.S;

/**
 * Defines a IB key error, and turns it into a textual message for presentation to the user.
 *
 * For both titles and descriptions, if there's no defined text for an error, the default title/description text
 * will be provided.  In those cases, there's a fix required for the relevant titles/descriptions arrays.
 */
public class IbKeyError extends BaseIbKeyError {
    // Titles to use in error popup dialogs, indexed by KeyCallbackError ordinal;
    //   defaults to the generic error title unless a specific one is assigned
    public static final int[] s_titles = new int[KeyCallbackError.values().length];

    // Descriptions of errors (IbKey error messages) to display in error popup dialogs
    // if a description is available in the app's resources, assign accordingly
    public static final int[] s_descriptions = new int[KeyCallbackError.values().length];

    // Whether each KeyCallbackError is final; defaults to true
    public static final boolean[] s_finals = new boolean[KeyCallbackError.values().length];

    static {
        // Defaults must be filled before the per-error assignments below, or they would overwrite
        // every specific title and every false flag. Descriptions get no fill, so an unassigned
        // slot stays 0, which createUiDescription treats as missing.
        Arrays.fill(s_titles, R.string.ERROR);
        Arrays.fill(s_finals, true);

        // Each slot is found with ordinal() at run time, so the tables follow the enum's actual
        // order. A constant added to KeyCallbackError without a line here keeps title ERROR, final
        // true and description 0.
        s_descriptions[KeyCallbackError.ERROR.ordinal()] = R.string.IBKEY_ERROR_ERROR;

        s_descriptions[KeyCallbackError.SERVER_ERROR.ordinal()] = R.string.IBKEY_ERROR_SERVER_ERROR;
        s_descriptions[KeyCallbackError.NO_SERVER_ENVIRONMENT.ordinal()] = R.string.IBKEY_ERROR_NO_SERVER_ENVIRONMENT;
        s_descriptions[KeyCallbackError.SERVER_INVALID_VERSION.ordinal()] = R.string.IBKEY_ERROR_SERVER_INVALID_VERSION;
        s_descriptions[KeyCallbackError.SRPINIT_LOOP_SAFEGUARD.ordinal()] = R.string.IBKEY_ERROR_SRPINIT_LOOP_SAFEGUARD;
        // Only the eight entries set false in this block (SRPINIT_LOOP_SAFEGUARD,
        // CLIENT_SERVER_M2_MISMATCH, PHONE_DATA_NOT_SET, M1_REJECTED, SE_SMS_NOT_VALIDATED,
        // SECOND_FACTOR_AUTH_FAILED, NO_NETWORK_CONNECTIVITY, QR_CODE_SESSION_ID_MALFORMED) return
        // false from createFinal; every other error reports true.
        s_finals[KeyCallbackError.SRPINIT_LOOP_SAFEGUARD.ordinal()] = false;
        s_descriptions[KeyCallbackError.CLIENT_SERVER_M2_MISMATCH.ordinal()] = R.string.IBKEY_ERROR_CLIENT_SERVER_M2_MISMATCH;
        s_finals[KeyCallbackError.CLIENT_SERVER_M2_MISMATCH.ordinal()] = false;

        s_descriptions[KeyCallbackError.UNKNOWN_SECOND_FACTOR_TYPE.ordinal()] = R.string.IBKEY_ERROR_UNKNOWN_SECOND_FACTOR_TYPE;
        s_descriptions[KeyCallbackError.USER_NOT_ALLOWED.ordinal()] = R.string.IBKEY_ERROR_USER_NOT_ALLOWED;
        s_descriptions[KeyCallbackError.INVALID_CHALLENGE_RESPONSE.ordinal()] = R.string.IBKEY_ERROR_INVALID_CHALLENGE_RESPONSE;
        s_descriptions[KeyCallbackError.INVALID_COUNTRY_CODE.ordinal()] = R.string.IBKEY_ERROR_INVALID_COUNTRY_CODE;
        s_descriptions[KeyCallbackError.PHONE_DATA_NOT_SET.ordinal()] = R.string.IBKEY_ERROR_PHONE_DATA_NOT_SET;
        s_finals[KeyCallbackError.PHONE_DATA_NOT_SET.ordinal()] = false;
        s_descriptions[KeyCallbackError.MISSING_MODULUS_OR_EXPONENT.ordinal()] = R.string.IBKEY_ERROR_MISSING_MODULUS_OR_EXPONENT;

        s_descriptions[KeyCallbackError.ACTIVATION_FAILED.ordinal()] = R.string.IBKEY_ERROR_ACTIVATION_FAILED;
        s_descriptions[KeyCallbackError.ACTIVATION_FAILED_OCRA.ordinal()] = R.string.IBKEY_ERROR_ACTIVATION_FAILED_OCRA;
        s_descriptions[KeyCallbackError.PIN_CHANGE_FAILED.ordinal()] = R.string.IBKEY_ERROR_PIN_CHANGE_FAILED;
        s_descriptions[KeyCallbackError.MAX_LOGINS_REACHED.ordinal()] = R.string.IBKEY_ERROR_MAX_LOGINS_REACHED;
        s_descriptions[KeyCallbackError.DC_01_INSUFFCIENT_FUNDS.ordinal()] = R.string.IBKEY_ERROR_DC_01_INSUFFCIENT_FUNDS;
        s_descriptions[KeyCallbackError.CV_103_HMAC_FAILED.ordinal()] = R.string.IBKEY_ERROR_CV_103_HMAC_FAILED;
        s_descriptions[KeyCallbackError.INIT_RECOVER_DATA_AUTH_LOSS_FALSE.ordinal()] = R.string.IBKEY_ERROR_INIT_RECOVER_DATA_AUTH_LOSS_FALSE;
        s_descriptions[KeyCallbackError.FAILED_TO_SAVE_DATA.ordinal()] = R.string.IBKEY_ERROR_FAILED_TO_SAVE_DATA;
        s_descriptions[KeyCallbackError.FAILED_TO_READ_DATA.ordinal()] = R.string.IBKEY_ERROR_FAILED_TO_READ_DATA;
        s_descriptions[KeyCallbackError.APP_NOT_ACTIVATED.ordinal()] = R.string.IBKEY_ERROR_APP_NOT_ACTIVATED;
        // UUID_CHANGED takes its text from an IBKEY_RECOVERY resource rather than an IBKEY_ERROR
        // one.
        s_descriptions[KeyCallbackError.UUID_CHANGED.ordinal()] = R.string.IBKEY_RECOVERY_UUID_CHANGED;

        s_descriptions[KeyCallbackError.COULD_NOT_VERIFY_CHALLENGE.ordinal()] = R.string.IBKEY_ERROR_COULD_NOT_VERIFY_CHALLENGE;
        s_descriptions[KeyCallbackError.INCOMPLETE_SERVER_RESPONSE.ordinal()] = R.string.IBKEY_ERROR_INCOMPLETE_SERVER_RESPONSE;
        s_descriptions[KeyCallbackError.INVALID_SEAMLESS_AUTH_URL.ordinal()] = R.string.IBKEY_ERROR_INVALID_SEAMLESS_AUTH_URL;
        s_descriptions[KeyCallbackError.NO_DATA_DELIVERY_MSG_FOUND.ordinal()] = R.string.IBKEY_ERROR_NO_DATA_DELIVERY_MSG_FOUND;

        s_descriptions[KeyCallbackError.M1_REJECTED.ordinal()] = R.string.IBKEY_ERROR_M1_REJECTED;
        s_finals[KeyCallbackError.M1_REJECTED.ordinal()] = false;

        s_descriptions[KeyCallbackError.DC_99_UNABLE_TO_CREDIT_CHECK.ordinal()] = R.string.IBKEY_ERROR_DC_99_UNABLE_TO_CREDIT_CHECK;
        s_descriptions[KeyCallbackError.DC_100_SYSTEM_ERROR.ordinal()] = R.string.IBKEY_ERROR_DC_100_SYSTEM_ERROR;
        s_descriptions[KeyCallbackError.DC_101_INVALID_IB_KEY.ordinal()] = R.string.IBKEY_ERROR_DC_101_INVALID_IB_KEY;
        s_descriptions[KeyCallbackError.DC_102_INVALID_PRN.ordinal()] = R.string.IBKEY_ERROR_DC_102_INVALID_PRN;
        s_descriptions[KeyCallbackError.DC_103_INVALID_HMAC.ordinal()] = R.string.IBKEY_ERROR_DC_103_INVALID_HMAC;
        s_descriptions[KeyCallbackError.SE_WEB_SERVER_ERROR.ordinal()] = R.string.IBKEY_ERROR_SE_WEB_SERVER_ERROR;
        s_descriptions[KeyCallbackError.CV_100_SERVER_EXCEPTION.ordinal()] = R.string.IBKEY_ERROR_CV_100_SERVER_EXCEPTION;
        s_descriptions[KeyCallbackError.CV_101_INVALID_IB_KEY.ordinal()] = R.string.IBKEY_ERROR_CV_101_INVALID_IB_KEY;
        s_descriptions[KeyCallbackError.SEAMLESS_FROM_TWS_INCOMPLETE.ordinal()] = R.string.IBKEY_ERROR_SEAMLESS_FROM_TWS_INCOMPLETE;
        s_descriptions[KeyCallbackError.SEAMLESS_FROM_TWS_NO_VERIFIER.ordinal()] = R.string.IBKEY_ERROR_SEAMLESS_FROM_TWS_NO_VERIFIER;
        s_descriptions[KeyCallbackError.SEAMLESS_FROM_TWS_INVALID_CALLBACK.ordinal()] = R.string.IBKEY_ERROR_SEAMLESS_FROM_TWS_INVALID_CALLBACK;

        s_descriptions[KeyCallbackError.NO_INPUT_PIN.ordinal()] = R.string.IBKEY_ERROR_NO_INPUT_PIN;
        s_descriptions[KeyCallbackError.SE_UNKNOWN_USER.ordinal()] = R.string.IBKEY_ERROR_SE_UNKNOWN_USER;
        s_descriptions[KeyCallbackError.SE_SMS_NOT_VALIDATED.ordinal()] = R.string.IBKEY_ERROR_SE_SMS_NOT_VALIDATED;
        s_finals[KeyCallbackError.SE_SMS_NOT_VALIDATED.ordinal()] = false;

        s_descriptions[KeyCallbackError.APP_NOT_ACTIVE.ordinal()] = R.string.IBKEY_ERROR_APP_NOT_ACTIVE;
        s_descriptions[KeyCallbackError.SE_USER_LOCKED_OUT.ordinal()] = R.string.IBKEY_ERROR_SE_USER_LOCKED_OUT;
        s_descriptions[KeyCallbackError.APP_ALREADY_ACTIVE.ordinal()] = R.string.IBKEY_ERROR_APP_ALREADY_ACTIVE;
        s_descriptions[KeyCallbackError.SECOND_FACTOR_AUTH_FAILED.ordinal()] = R.string.IBKEY_ERROR_SECOND_FACTOR_AUTH_FAILED;
        s_finals[KeyCallbackError.SECOND_FACTOR_AUTH_FAILED.ordinal()] = false;
        s_descriptions[KeyCallbackError.SEAMLESS_AUTH_EXPIRED.ordinal()] = R.string.IBKEY_ERROR_SEAMLESS_AUTH_EXPIRED;
        s_descriptions[KeyCallbackError.NO_NETWORK_CONNECTIVITY.ordinal()] = R.string.IBKEY_ERROR_NO_NETWORK_CONNECTIVITY;
        s_finals[KeyCallbackError.NO_NETWORK_CONNECTIVITY.ordinal()] = false;
        s_descriptions[KeyCallbackError.INVALID_USER_TOKEN.ordinal()] = R.string.IBKEY_ERROR_INVALID_USER_TOKEN;

        // CONNECTION_TIMED_OUT is the only error given its own title; createTitle returns
        // R.string.ERROR for all the others.
        s_titles[KeyCallbackError.CONNECTION_TIMED_OUT.ordinal()] = R.string.IBKEY_ERROR_CONNECTION_TIMED_OUT_TITLE;
        s_descriptions[KeyCallbackError.CONNECTION_TIMED_OUT.ordinal()] = R.string.IBKEY_ERROR_CONNECTION_TIMED_OUT;
        s_descriptions[KeyCallbackError.HTTP_CONNECTION_FAILED.ordinal()] = R.string.IBKEY_ERROR_HTTP_CONNECTION_FAILED;
        s_descriptions[KeyCallbackError.INVALID_JSON_RESPONSE.ordinal()] = R.string.IBKEY_ERROR_INVALID_JSON_RESPONSE;

        // Direct Debit messages
        s_descriptions[KeyCallbackError.DIRECT_DEBIT_REQUEST_EXPIRED.ordinal()] = R.string.IBKEY_ERROR_DD_REQUEST_EXPIRED;
        // Assigning the generic text explicitly gives the same wording as the fallback in
        // createUiDescription, but keeps these errors from logging a missing-description message.
        s_descriptions[KeyCallbackError.DIRECT_DEBIT_INVALID_REQUEST_ID.ordinal()] = R.string.IBKEY_ERROR_ERROR;
        s_descriptions[KeyCallbackError.DIRECT_DEBIT_NO_EXISTING_SESSION.ordinal()] = R.string.IBKEY_ERROR_ERROR;

        // Check Scan messages
        s_descriptions[KeyCallbackError.CHECK_SCAN_ERROR.ordinal()] = R.string.IBKEY_ERROR_ERROR;

        // QR code session id messages
        s_descriptions[KeyCallbackError.QR_CODE_SESSION_ID_MALFORMED.ordinal()] = R.string.IBKEY_ERROR_SESSIONID_MALFORMED;
        s_finals[KeyCallbackError.QR_CODE_SESSION_ID_MALFORMED.ordinal()] = false;
        s_descriptions[KeyCallbackError.QR_CODE_SESSION_ID_INVALID.ordinal()] = R.string.IBKEY_ERROR_SESSIONID_IVALID;
        s_descriptions[KeyCallbackError.QR_CODE_SESSION_ID_NOT_ELIGIBLE.ordinal()] = R.string.IBKEY_ERROR_ERROR;
    }

    // ********************************************************************
    // ***** Construction
    // ********************************************************************

    public IbKeyError(KeyCallbackError eError) {
        // The base class receives the error. The lookup methods below take an error argument and
        // read only the static tables, so they give the same answer for a constant whichever
        // instance calls them.
        super(eError);
    }

    // ********************************************************************
    // ***** Methods Overridden from BaseIbKeyError
    // ********************************************************************

    /**
     * Creates a user-friendly description text for this error, for display in the UI.
     *
     * @return the white-labeled description text.
     */
    @Override
    public String createUiDescription(KeyCallbackError eError) {
        // A zero slot means no description was assigned in the static block, since int arrays
        // start at 0 and this one was never filled. Example: for an error with no line above,
        // iLabelId is 0, its ordinal is logged through S.err, and the generic IBKEY_ERROR_ERROR
        // text is used instead.
        int iLabelId = s_descriptions[eError.ordinal()];
        if (iLabelId == 0) {
            S.err("There is no UI description text for IB Key ERROR no " + eError.ordinal());
            iLabelId = R.string.IBKEY_ERROR_ERROR;
        }

        // The resolved id is passed to L.getWhiteLabeledString together with the three placeholder
        // tokens that these strings may contain.
        return L.getWhiteLabeledString(iLabelId, "${mobileTws}", "${keyApp}", "${supportContacts}");
    }

    @Override
    public String createTitle(KeyCallbackError eError) {
        // No zero check is needed here, because every title slot was filled with R.string.ERROR
        // before the overrides.
        return L.getString(s_titles[eError.ordinal()]);
    }

    @Override
    public boolean createFinal(KeyCallbackError eError) {
        // Returns the flag set in the static block: true unless the error is one of the entries
        // explicitly set false.
        return s_finals[eError.ordinal()];
    }
}
