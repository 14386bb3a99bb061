package AlvoVik;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectDebitsRequest extends TransactionData {

  public final String fromBank;
  public final long updateDeadline;
  public final Boolean updateAllowed;
  public final Boolean updateRequired;
  public final Boolean allowAuthAction;
  public final Boolean allowDenyAction;
  public final ArrayList aggregatedList;

  /**
   * DirectDebitRequest Constructor, which allows the setting of an (optional) "updateRequired" field.
   * 
   * @param requestId
   * @param state
   * @param amount the dollar amount being requested
   * @param currency
   * @param fromBank name of requesting entity
   * @param date creation date of the request
   * @param updateDeadline date by which the amount should be adjusted
   * @param updateAllowed whether the user is allowed to update the request
   * @param allowAuthAction whether requests can be authorized
   * @param allowDenyAction whether requests can be denied
   * @param updateRequired whether the amount must be updated before authorization
   * @param aggregatedList list of DirectDebitsRequest (represents ACH requests aggregated into one entry in client UI)
   */
  public DirectDebitsRequest(final long requestId, final TransactionState state, Float amount, final String currency, final String fromBank, final long date,
      final long updateDeadline, final Boolean updateAllowed, final Boolean updateRequired, final Boolean allowAuthAction, final Boolean allowDenyAction, final ArrayList aggregatedList) {

    super(requestId, state, amount, currency, date);

    this.fromBank = fromBank;
    this.updateDeadline = updateDeadline;
    this.updateAllowed = updateAllowed;
    this.updateRequired = updateRequired;
    this.allowAuthAction = allowAuthAction;
    this.allowDenyAction = allowDenyAction;
    this.aggregatedList = aggregatedList;
  }

  // DirectDebitRequest Constructor, copy of above without the update and action fields (which are left unset)
  public DirectDebitsRequest(final long requestId, final TransactionState state, Float amount, final String currency, final String fromBank, final long date) {

    super(requestId, state, amount, currency, date);

    this.fromBank = fromBank;
    this.updateDeadline = 0L;
    this.updateAllowed = null;
    this.updateRequired = null;
    this.allowAuthAction = null;
    this.allowDenyAction = null;
    this.aggregatedList = null;
  }

  /**
   * Returns null, not false, when the key is missing or not a boolean, so the caller can tell
   * unset apart from false.
   */
  public static Boolean optBoolean(final JSONObject json, final String key) {
    try {
      return json.getBoolean(key);
    } catch ( final JSONException je ) {
      return null;
    }
  }


  // Parses a JSON string to deserialize a Direct Debit request stored on the server.
  // @return new instance of DirectDebitsRequest, or null for a null or empty string.
  // @param requestString JSON string representing a Direct Debit instance.
  public static DirectDebitsRequest fromJSON(final String requestString) throws TransactionState.TransactionStateType.UnknownTransactionStateTypeException, JSONException {

    // JSONException propagates for text that is present but malformed.
    if ( requestString != null && !requestString.isEmpty() ) {

      JSONObject json = new JSONObject( requestString );
      return fromJSON(json);
    }

    return null;
  }

  public static DirectDebitsRequest fromJSON(final JSONObject json) throws TransactionState.TransactionStateType.UnknownTransactionStateTypeException, JSONException {
    // Get the aggregated list, that is if it exists
    JSONArray aggregatedRes = json.optJSONArray("aggr_list");
    ArrayList<DirectDebitsRequest> aggrList;
    // An empty or absent aggr_list gives null, not an empty list.
    if ( aggregatedRes != null && aggregatedRes.length() > 0 ) {
      aggrList = new ArrayList<DirectDebitsRequest>();
      for ( int i = 0; i < aggregatedRes.length(); i++ ) {
        // getJSONObject throws JSONException for a non-object entry.
        JSONObject aggrObject = aggregatedRes.getJSONObject(i);
        TransactionState myState = aggrObject.has("state") ? new TransactionState(aggrObject.optString("state"), aggrObject.optString("state_msg", null)) : null;
        Float myAmount = aggrObject.has("amount") ? Float.parseFloat(aggrObject.optString("amount")) : null;
        long myDate = aggrObject.has("request_date") ? ( aggrObject.optLong("request_date") * 1000L ) : -1L;
        // Aggregated entries use the short constructor, so their update and action fields stay
        // unset. They have no currency default, unlike CheckScanDetails.
        aggrList.add( new DirectDebitsRequest( aggrObject.optLong("request_id", -1L), myState, myAmount, aggrObject.optString("currency", null), aggrObject.optString("from_bank", null), myDate ) );
      }
    } else {
      aggrList = null;
    }

    // Parse the state
    TransactionState state = json.has("state") ? new TransactionState(json.optString("state"), json.optString("state_msg", null)) : null;

    Float amount = json.has("amount") ? Float.parseFloat(json.optString("amount")) : null;

    long date = json.has("request_date") ? ( json.optLong("request_date") * 1000L ) : -1L;

    // Server timestamps are in seconds; convert to milliseconds.
    long updateDeadline = json.has("update_deadline") ? ( json.optLong("update_deadline")  * 1000L ) : -1L;

    final long requestId = json.optLong("request_id", -1L);
    final String fromBank = json.optString("from_bank", null);

    final Boolean updateAllowed = optBoolean(json, "update_allowed");
    final Boolean updateRequired = optBoolean(json, "update_required");

    final Boolean allowAuthAction = optBoolean(json, "allow_auth_action");
    final Boolean allowDenyAction = optBoolean(json, "allow_deny_action");

    return new DirectDebitsRequest(requestId, state, amount, json.optString("currency", null), fromBank, date, updateDeadline, updateAllowed, updateRequired, allowAuthAction, allowDenyAction, aggrList );
  }

  @Override
  public String toString() {
    // When devLogs is off, the amount, currency and bank are redacted.
    if (!IBKey.devLogs)
      return "{ REQUEST_ID: " + m_id +
              ", STATE: " + m_state +
              ", AMOUNT: <redacted>" +
              ", CURRENCY: <redacted>" +
              ", FROM_BANK <redacted>" +
              ", REQUEST_DATE: " + m_date +
              ", UPDATE_DEADLINE: " + updateDeadline +
              ", UPDATE_ALLOWED: " + updateAllowed +
              ", UPDATE_REQUIRED: " + updateRequired +
              " }";
    return "{ REQUEST_ID: " + m_id +
            ", STATE: " + m_state +
            ", AMOUNT: " + m_amount +
            ", CURRENCY: " + m_currency +
            ", FROM_BANK " + fromBank +
            ", REQUEST_DATE: " + m_date +
            ", UPDATE_DEADLINE: " + updateDeadline +
            ", UPDATE_ALLOWED: " + updateAllowed +
            ", UPDATE_REQUIRED: " + updateRequired +
            " }";
  }
}
