/*
 * Carries the outcome of an IB Key input check as a message string, with a null message meaning
 * the check passed. The shared constants are created once when the class is first loaded, each
 * resolving its localized text through L.getString at that moment, so callers compare against or
 * return these fixed instances.
 */
package com.lannelor.ibkey;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.ib.ibkey.IValidationResult;

public class ValidationResult implements IValidationResult {
    public String  m_message;

    public ValidationResult(String message) {
        m_message = message;
    }

    @Override
    public String message() {
        return m_message;
    }

    /**
     * The null message is what marks success; every error constant carries text.
     */
    public static final ValidationResult SUCCEED = new ValidationResult(null);
    /**
     * Resolved at class initialization, so a language change after that point is not reflected in
     * these messages.
     */
    public static final ValidationResult ERROR_MIN_LENGTH_ONE = new ValidationResult(L.getString(R.string.IBKEY_VALIDATION_ERROR_MIN_LENGTH_1));
    public static final ValidationResult ERROR_MIN_LENGTH_FOUR = new ValidationResult(L.getString(R.string.IBKEY_VALIDATION_ERROR_MIN_LENGTH_4));
    public static final ValidationResult ERROR_MIN_LENGTH_SIX = new ValidationResult(L.getString(R.string.IBKEY_VALIDATION_ERROR_MIN_LENGTH_6));
    public static final ValidationResult ERROR_REQUIRES_NUMBER = new ValidationResult(L.getString(R.string.IBKEY_VALIDATION_ERROR_REQUIRE_NUMBER));
    public static final ValidationResult ERROR_CONSECUTIVE = new ValidationResult(L.getString(R.string.IBKEY_VALIDATION_ERROR_CONSECUTIVE));
    public static final ValidationResult ERROR_PIN_MATCH = new ValidationResult(L.getString(R.string.IBKEY_VALIDATION_ERROR_MATCH));
    public static final ValidationResult ERROR_PIN_SHOULD_NOT_MATCH = new ValidationResult(L.getString(R.string.IBKEY_VALIDATION_PIN_SHOULD_NOT_MATCH));
    public static final ValidationResult ERROR_GREATER_THAN_ZERO = new ValidationResult(L.getString(R.string.IBKEY_VALIDATION_ERROR_GREATER_THAN_ZERO));
    public static final ValidationResult ERROR_SESSIONID_MALFORMED = new ValidationResult(L.getString(R.string.IBKEY_VALIDATION_ERROR_SESSIONID_MALFORMED));
}
