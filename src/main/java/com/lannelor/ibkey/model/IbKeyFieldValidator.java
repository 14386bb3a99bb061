/*
 * Checks IBKey input fields against minimum lengths that are read from Android integer resources
 * when the validator is built, and returns ValidationResult codes. PIN checks also require a digit
 * and reject four identical consecutive characters; both regexes are compiled on first use and
 * cached in fields. Session ids are passed to IBKey's QR-code check.
 */
package com.lannelor.ibkey.model;

import AlvoVik.IBKey;

import android.content.res.Resources;

import com.lannelor.ibkey.ValidationResult;
import com.lannelor.shared.R;
import com.ib.ibkey.IIbKeyFieldValidator;
import com.ib.ibkey.IValidationResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Field validator for IBKey input; PIN complexity rules use regex.
 */
public class IbKeyFieldValidator implements IIbKeyFieldValidator
{
	// minimum length for each field, read from resources
	public final int m_userNameMinLength;
	public final int m_passwordMinLength;
	public final int m_twoFactorMinLength;
	public final int m_pinMinLength;
	public final int m_activationCodeMinLength;
	public final int m_challengeMinLength;

	/**
	 * Null until the first validatePIN call that passes the length check; reused after that.
	 */
	public Pattern m_atLeastOneNumber;
	public Pattern m_fourIdenticalConsecutive;

	public IbKeyFieldValidator(Resources res)
	{
		m_userNameMinLength = res.getInteger(R.integer.ibkey_userName_minLength);
		m_passwordMinLength = res.getInteger(R.integer.ibkey_password_minLength);
		m_twoFactorMinLength = res.getInteger(R.integer.ibkey_twoFactor_minLength);
		m_pinMinLength = res.getInteger(R.integer.ibkey_pin_minLength);
		m_activationCodeMinLength = res.getInteger(R.integer.ibkey_activationCode_minLength);
		m_challengeMinLength = res.getInteger(R.integer.ibkey_challenge_minLength);
	}

	@Override public ValidationResult validateUsername(String fieldContents)
	{
		// fieldContents must be non-null; only validateActivationCode handles null.
		if (fieldContents.length() < m_userNameMinLength)
		{
			return ValidationResult.ERROR_MIN_LENGTH_ONE;
		}

		return ValidationResult.SUCCEED;
	}
	@Override public ValidationResult validatePassword(String fieldContents)
	{
		if (fieldContents.length() < m_passwordMinLength)
		{
			return ValidationResult.ERROR_MIN_LENGTH_SIX;
		}

		return ValidationResult.SUCCEED;
	}
	@Override public ValidationResult validateTwoFactor(String fieldContents)
	{
		if (fieldContents.length() < m_twoFactorMinLength)
		{
			return ValidationResult.ERROR_MIN_LENGTH_ONE;
		}

		return ValidationResult.SUCCEED;
	}
	@Override public ValidationResult validatePIN(String fieldContents)
	{
		// Checks run in order and the first failure is returned; with a minimum of 4, "abcd" gives
		// ERROR_REQUIRES_NUMBER, "1111" gives ERROR_CONSECUTIVE and "1a1a" succeeds.
		if (fieldContents.length() < m_pinMinLength)
		{
			return ValidationResult.ERROR_MIN_LENGTH_FOUR;
		}
		// at least one digit required
		if (m_atLeastOneNumber == null)
		{
			// matches() must span the whole string, so the .* on each side lets the digit sit
			// anywhere.
			m_atLeastOneNumber = Pattern.compile(".*\\d.*");
		}
		Matcher m = m_atLeastOneNumber.matcher(fieldContents);
		if (!m.matches())
		{
			return ValidationResult.ERROR_REQUIRES_NUMBER;
		}
		//Regex to test if there are 4 consecutive identical characters
		if (m_fourIdenticalConsecutive == null)
		{
			// [ \S] captures a space or any non-whitespace character and \1 repeats it; "a1111"
			// and four spaces match, "aa1aa" does not.
			m_fourIdenticalConsecutive = Pattern.compile(".*([ \\S])\\1\\1\\1.*");
		}
		Matcher m2 = m_fourIdenticalConsecutive.matcher(fieldContents);
		if (m2.matches())
		{
			return ValidationResult.ERROR_CONSECUTIVE;
		}

		return ValidationResult.SUCCEED;
	}

	@Override public ValidationResult validateActivationCode(String fieldContents)
	{
		// Here null counts as too short instead of throwing.
		if (fieldContents == null || fieldContents.length() < m_activationCodeMinLength)
		{
			return ValidationResult.ERROR_MIN_LENGTH_FOUR;
		}

		return ValidationResult.SUCCEED;
	}

	@Override public IValidationResult validateSessionId(String sessionIdStr)
	{
		return IBKey.validateQRCodeSessionId(sessionIdStr) ?
				ValidationResult.SUCCEED :
				ValidationResult.ERROR_SESSIONID_MALFORMED;
	}

	@Override public ValidationResult validateChallenge(String challenge)
	{
		if (challenge.length() < m_challengeMinLength)
		{
			return ValidationResult.ERROR_MIN_LENGTH_FOUR;
		}
		return ValidationResult.SUCCEED;
	}

	@Override public ValidationResult validateAmount(int amount)
	{
		// Zero and negative amounts fail.
		if (amount <= 0)
		{
			return ValidationResult.ERROR_GREATER_THAN_ZERO;
		}
		return ValidationResult.SUCCEED;
	}
	@Override public ValidationResult validateAmount(double amount)
	{
		// !(amount > 0.0) also rejects NaN, which a plain amount <= 0.0 test would let through.
		if (!(amount > 0.0))
		{
			return ValidationResult.ERROR_GREATER_THAN_ZERO;
		}
		return ValidationResult.SUCCEED;
	}
}
