/*
 * Validation contract for the text and numeric fields of key operations. Each check returns an
 * IValidationResult, whose message() carries the outcome.
 */
package com.ib.ibkey;

public interface IIbKeyFieldValidator {
    IValidationResult validateActivationCode(String value);
    IValidationResult validatePassword(String value);
    IValidationResult validatePIN(String value);
    IValidationResult validateUsername(String value);

    IValidationResult validateChallenge(String value);
    IValidationResult validateAmount(double value);
    IValidationResult validateAmount(int value);
    IValidationResult validateSessionId(String value);
    IValidationResult validateTwoFactor(String value);
}
