package AlvoVik;

/**
 * How a debit card payment is made; the name is sent to the server.
 */
public enum PaymentType {
	ONLINE,
	IN_PERSON
}
