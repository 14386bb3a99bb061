/*
 * Checks the key's PIN and QR session id validators against sample inputs, comparing each result
 * by identity with a ValidationResult constant.
 */
package com.lannelor.ibkey.model;

import static org.junit.Assert.assertSame;

import com.lannelor.ibkey.ValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The key's own checks of what the user enters, with the limits from the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class IbKeyFieldValidatorTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own validator.
     */
    private final IbKeyFieldValidator m_validator = new IbKeyFieldValidator(RuntimeEnvironment.getApplication().getResources());

    @Test
    public void pinNeedsFourCharactersADigitAndNoFourAlike() {
        assertSame(ValidationResult.SUCCEED, m_validator.validatePIN("ab12"));
        // Three alike characters in a row pass; four, as in "1aaaa" below, fail.
        assertSame(ValidationResult.SUCCEED, m_validator.validatePIN("1aaa"));
        // This is only three characters long and does contain a digit.
        assertSame(ValidationResult.ERROR_MIN_LENGTH_FOUR, m_validator.validatePIN("a12"));
        // This is long enough but has no digit.
        assertSame(ValidationResult.ERROR_REQUIRES_NUMBER, m_validator.validatePIN("abcdef"));
        // This has the length and a digit, but four 1s in a row.
        assertSame(ValidationResult.ERROR_CONSECUTIVE, m_validator.validatePIN("x1111"));
        assertSame(ValidationResult.ERROR_CONSECUTIVE, m_validator.validatePIN("1aaaa"));
    }

    @Test
    public void qrSessionIdIsFourGroupsOfFourLettersOrDigits() {
        // Upper and lower case letters are both accepted within the hyphen-separated groups.
        assertSame(ValidationResult.SUCCEED, m_validator.validateSessionId("Ab12-cd34-EF56-gh78"));
        // These are the same sixteen characters without hyphens.
        assertSame(ValidationResult.ERROR_SESSIONID_MALFORMED, m_validator.validateSessionId("Ab12cd34EF56gh78"));
        assertSame(ValidationResult.ERROR_SESSIONID_MALFORMED, m_validator.validateSessionId("Ab12-cd34-EF56-gh7!"));
        // Null is reported as malformed rather than thrown.
        assertSame(ValidationResult.ERROR_SESSIONID_MALFORMED, m_validator.validateSessionId(null));
    }
}
