/*
 * Currency codes led by a BASE entry. isTotalValue checks a string against the name BASE, and
 * toString returns only the constant name.
 */
package contract;

import utils.S;

public enum Currency {
	BASE,
	// ISO
	USD,
		EUR,
		AUD,
		CAD,
		CHF,
		CNH,
		CZK,
		DKK,
		GBP,
		ILS,
		INR,
		JPY,
		HKD,
		HUF,
		MXN,
		NOK,
		NZD,
		RUB,
		SEK,
		SGD, 
		BRL, 
		CNY, 
		KRW, 
		PLN, 
		ZAR, 
		TRY;	
	
	public static boolean isTotalValue(String currency) {
		return S.equalsIgnoreCase(BASE.name(), currency);
	}

	public String toString() {
		return name();
	}
}
