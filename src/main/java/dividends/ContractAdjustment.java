/*
 * Turns one group of FIX tokens into a contract adjustment record. The constructor scans the
 * tokens once and copies the trade name, ex-date, issue date, currency and dividend amount into
 * public fields. It maps the trade name to an AdjustmentType through the type's key. Any field
 * whose tag never appears stays null.
 */
package dividends;

import java.util.Iterator;
import java.util.List;

import messages.FixToken;
import messages.tags.FixTags;

public class ContractAdjustment {
	public enum AdjustmentType {
		CASH ("CASH"),
		STOCK ("STOCK"),
		SPLIT ("SPLIT"),
		RIGHT_OFFER ("RIGHTS_OFFER"),
		SPIN_OFFS ("SPIN_OFFS");

		private final String m_typeKey;
		AdjustmentType(String type) {
			m_typeKey = type;
		}

		/**
		 * Matches on the key string, not the constant name, so "RIGHTS_OFFER" gives RIGHT_OFFER. A
		 * null or unknown key throws IllegalArgumentException, which escapes from the
		 * ContractAdjustment constructor.
		 */
		public static AdjustmentType fromKey(String typeKey) {
			for(AdjustmentType at : values()) {
				if(at.m_typeKey.equals(typeKey))
					return at;
			}
			throw new IllegalArgumentException("No enum with adjustment type (" + typeKey + ") can be found.");
		}
	}

	public AdjustmentType m_name;

	public String m_exDate;
	public String m_issueDate;
	public String m_currency;
	public String m_dividend;

	public ContractAdjustment (List message) {
		for (Iterator it = message.iterator(); it.hasNext();) {
			FixToken token = (FixToken)it.next();
			FixTags.FixTagDescription tag = FixTags.findTag(token.tag());

			// Tags are compared by identity with the FixTags constants, so an unrecognised or null
			// tag is skipped, and a repeated tag overwrites the earlier value.
			if (tag == FixTags.INVEST_TRADE_NAME)
				m_name = AdjustmentType.fromKey(token.getString());

			else if (tag == FixTags.EX_DATE)
				m_exDate = token.getString();

			else if (tag == FixTags.ISSUE_DATE)
				m_issueDate = token.getString();

			else if (tag == FixTags.CURRENCY)
				m_currency = token.getString();

			else if (tag == FixTags.DIVIDEND_AMOUNT)
				m_dividend = token.getString();
		}
	}

	public String currency() {
		return m_currency;
	}

	public String dividend() {
		return m_dividend;
	}

	public String exDate() {
		return m_exDate;
	}

	public String issueDate() {
		return m_issueDate;
	}

	public AdjustmentType name() {
		return m_name;
	}
}
