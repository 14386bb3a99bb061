/*
 * Base for transaction records holding an id, state, amount, currency and date, all fixed at
 * construction. The nested TransactionState pairs a state kind with a message. It can be built
 * from a textual code, which is resolved to a TransactionStateType or rejected with a checked
 * exception.
 */
package AlvoVik;

public abstract class TransactionData {
	public final long m_id;
	public final TransactionState m_state;
	/**
	 * This is a boxed Float, so an amount may be null.
	 */
	public final Float m_amount;
	public final String m_currency;
	public final long m_date;

	public TransactionData(final long i_id, final TransactionState i_state, final Float i_amount, final String i_currency,
			final long i_date) {
		m_id = i_id;
		m_state = i_state;
		m_amount = i_amount;
		m_currency = i_currency;
		m_date = i_date;
	}

	public static class TransactionState {
		public static enum TransactionStateType {
			CONFIRMED("CONFIRMED"),
			PROCESSED("PROCESSED"),
			PENDING("PENDING"),
			AFFIRMED("AFFIRMED"),
			REJECTED("REJECTED"),
			CANCELED("CANCELED"),
			PROCESSING("PROCESSING");

			private final String m_code;

			private TransactionStateType(final String i_code) {
				m_code = i_code;
			}

			/**
			 * @brief Returns instance by code.
			 */
			private static TransactionStateType getInstance(final String i_code) throws UnknownTransactionStateTypeException {
				// Compares the code against each constant in declaration order using exact,
				// case-sensitive equals, so "pending" or null falls through to the exception.
				TransactionStateType value = CONFIRMED;
				if (value.m_code.equals(i_code))
					return value;

				value = PROCESSED;
				if (value.m_code.equals(i_code))
					return value;

				value = PENDING;
				if (value.m_code.equals(i_code))
					return value;

				value = AFFIRMED;
				if (value.m_code.equals(i_code))
					return value;

				value = REJECTED;
				if (value.m_code.equals(i_code))
					return value;

				value = CANCELED;
				if (value.m_code.equals(i_code))
					return value;

				value = PROCESSING;
				if (value.m_code.equals(i_code))
					return value;

				// The message carries the rejected code, for example "Unknown Transaction State
				// Type code arrived: DONE".
				throw new UnknownTransactionStateTypeException(i_code);
			}

			/** Exception thrown in TransactionStateType.getInstance(). */
			public static class UnknownTransactionStateTypeException extends Exception {
				public UnknownTransactionStateTypeException(final String i_code) {
					super("Unknown Transaction State Type code arrived: " + i_code);
				}
			}
		};

		public final TransactionStateType m_type;
		public final String m_message;

		/**
		 * Resolves the code before delegating, so an unknown code throws and no object is created;
		 * getInstance is private but reachable here because both types share one outer class.
		 */
		public TransactionState(final String i_typeCode, final String i_message) throws TransactionStateType.UnknownTransactionStateTypeException {
			this(TransactionStateType.getInstance(i_typeCode), i_message);
		}

		public TransactionState(final TransactionStateType i_type, final String i_message) {
			m_type = i_type;
			m_message = i_message;
		}

		@Override
		public String toString() {
			// Returns the state code rather than the message, for example "REJECTED".
			return m_type.m_code;
		}

		public String getMessage() {
			return m_message;
		}

		public TransactionStateType getType() {
			return m_type;
		}
	}
}
