/*
 * Parses an order-type key of the form token[/capability,...] into an OrderTypeToken and a list of
 * capability strings, and answers capability questions by exact string match against that list.
 * For example, "t/o,fqt" looks up the token by "t" and holds "o" and "fqt". So allowsOutsideRTH
 * and allowsFractionalSizeSubmission return true, while allowsDisplaySize returns false.
 */
package orders;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import utils.ArString;
import utils.ICriteria;

public class OrderType {
	public final ArString m_capability = new ArString();
	public final OrderTypeToken m_token;

	public OrderType(String key) {
		// format: token[/capability,capability,...]
		final int pos = key.indexOf('/');

		m_token = OrderTypeToken.getByKey(pos == -1 ? key : key.substring(0, pos));
		final StringTokenizer st = (pos == -1) ? null : new StringTokenizer(key.substring(pos + 1), ",");
		if (st != null) {
			while (st.hasMoreTokens()) {
				m_capability.add(st.nextToken());
			}
		}
	}

	/**
	 * Built from a token alone, the capability list stays empty, so every isFlagged check returns
	 * false.
	 */
	public OrderType(OrderTypeToken token) {
		m_token = token;
	}

	public static OrderType createOrderType(OrderTypeToken token) {
		return new OrderType(token);
	}

	public boolean allowsOutsideRTH() {
		return (this.isFlagged("o"));
	}

	public boolean allowsDisplaySize() {
		return (this.isFlagged("d"));
	}

	public boolean allowsUseAlgo() {
		return (this.isFlagged("a"));
	}

	public boolean allowsFractionalSizeSubmission() {
		return (this.isFlagged("fqt"));
	}

	public boolean allowsCashQuantity() {
		// Cash quantity is the one capability that is also granted when the type is null or
		// carries the NULL token, whatever its flags.
		return OrderType.isNull(this) || isFlagged("cqt");
	}

	public boolean allowsSwap() {
		return (this.isFlagged("swap"));
	}

	public boolean allowConditions() {
		return allowConditionsSubmit() || allowConditionsCancel();
	}

	public boolean allowConditionsSubmit() {
		return (this.isFlagged("conds"));
	}

	public boolean allowConditionsCancel() {
		return (this.isFlagged("condc"));
	}

	public static boolean allowsOutsideRTH(OrderType type) {
		return type != null && type.allowsOutsideRTH();
	}

	public final boolean isFlagged(final String s) {
		ICriteria criteria = new ICriteria() {
			public boolean accept(Object obj) {
				return BaseUtils.equals(obj, s);
			}
		};
		// Matching uses BaseUtils.equals on whole entries, so "d" does not match a capability such
		// as "dd".
		return m_capability.indexOf(criteria) >= 0;
	}

	public String toString() {
		return "OrderType[" + this.m_token.key() + "," + this.m_capability + "]";
	}

	public static boolean isNull(OrderType type) {
		return type == null || BaseUtils.equals(type.token().key(), OrderTypeToken.NULL.key());
	}

	public boolean equals(Object val) {
		if (this == val) {
			return true;
		}
		if (val == null || this.getClass() != val.getClass()) {
			return false;
		}
		OrderType other = (OrderType) val;
		// Equality compares only tokens, so two types with the same token but different
		// capabilities are equal.
		return BaseUtils.equals(this.m_token, other.token());

	}

	public OrderTypeToken token() {
		return m_token;
	}

}
