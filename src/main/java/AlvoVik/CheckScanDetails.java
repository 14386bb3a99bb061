package AlvoVik;

import org.json.JSONObject;

public class CheckScanDetails extends TransactionData {

  public final String routingNumber;
  public final String accountNumber;
  public final String checkNumber;

  /**
   * CheckScanDetails Constructor
   * 
   * @param requestId a unique ID (passed back by the IB server) identifying this particular request.
   * @param state the state of the request
   * @param amount the dollar amount being requested
   * @param currency the user's selected currency
   * @param date the date that this request was created, or -1 if unknown
   * @param routingNumber the ABA routing number found on the front of the scanned check
   * @param accountNumber the account number found on the front of the scanned check
   * @param checkNumber the check number found on the front of the scanned check
   */
  public CheckScanDetails(final long requestId, final TransactionState state, final Float amount, final String currency, final long date,
      final String routingNumber, final String accountNumber, final String checkNumber) {

    super(requestId, state, amount, currency, date);

    this.routingNumber = routingNumber;
    this.accountNumber = accountNumber;
    this.checkNumber = checkNumber;
  }

  /**
   * Parses a JSON object to deserialize a stored CheckScanDetails instance
   *
   * @param request JSON object representing a CheckScanDetails instance.
   */
  public static CheckScanDetails fromJSON(final JSONObject request) throws TransactionState.TransactionStateType.UnknownTransactionStateTypeException {

    // -1 marks a request with no request_id.
    long requestId = request.optLong("request_id", -1L);

    // The state is null when the key is absent. An unrecognised state string throws
    // UnknownTransactionStateTypeException, which is passed on to the caller.
    TransactionState state = request.has("state") ? new TransactionState(request.optString("state"), request.optString("state_msg", null)) : null;

    // The amount is read as a string and parsed, so a non-numeric value throws
    // NumberFormatException. A missing amount stays null, not zero.
    Float amount = request.has("amount") ? Float.parseFloat(request.optString("amount")) : null;

    // Currency falls back to "USD" when absent.
    String currency = request.optString("currency","USD");

    // Server dates are in seconds and are multiplied by 1000 to get milliseconds, so 1700000000
    // becomes 1700000000000. A missing date gives -1.
    long date = request.has("request_date") ? ( request.optLong("request_date") * 1000L ) : -1L;

    // The three check fields stay null, not empty, when their keys are missing.
    String routingNumber = request.optString("check_routing_number", null);
    String accountNumber = request.optString("check_account_number", null);
    String checkNumber = request.optString("check_number", null);

    return new CheckScanDetails(requestId, state, amount, currency, date, routingNumber, accountNumber, checkNumber);
  }

  @Override
  public String toString() {
    return "{ requestId: "+m_id+
            ", routingNumber: \""+routingNumber+"\""+
            ", accountNumber: \""+accountNumber+"\""+
            ", checkNumber: \""+checkNumber+"\""+
            ", amount: "+m_amount+
            ", state: "+m_state+
            ", requestDate: "+m_date+
            " }";
  }
}
