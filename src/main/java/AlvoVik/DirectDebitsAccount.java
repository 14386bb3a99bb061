/*
 * Combines an account's direct debit requests and check scan requests parsed from one JSON object.
 * fromJSON selects the parts to read with bit flags, delegates each list entry to
 * DirectDebitsRequest.fromJSON or CheckScanDetails.fromJSON, and collects the results into one
 * instance. An exception from any entry stops the parse of the whole account. toString hides both
 * lists unless IBKey.devLogs is set.
 */
package AlvoVik;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectDebitsAccount {

  public final String acct_id;
  public final String ib_acct_id;
  public final String routing_num;
  public final boolean directDebitsEnrolled;
  public final boolean depositCheckEligible;
  public final boolean depositCheckDisclaimerReviewed;
  public final String depositCheckLimit;
  public int days_back;
  public final DirectDebitsRequest[] directDebits;
  public final CheckScanDetails[] checks;

  public DirectDebitsAccount(final String acct_id, final String ib_acct_id, final String routing_num,
          boolean directDebitsEnrolled, boolean depositCheckEligible, boolean depositCheckDisclaimerReviewed,
          String depositCheckLimit, int days_back, DirectDebitsRequest[] requests, CheckScanDetails[] checks) {
    this.acct_id = acct_id;
    this.ib_acct_id = ib_acct_id;
    this.routing_num = routing_num;
    this.directDebitsEnrolled = directDebitsEnrolled;
    this.depositCheckEligible = depositCheckEligible;
    this.depositCheckDisclaimerReviewed = depositCheckDisclaimerReviewed;
    this.depositCheckLimit = depositCheckLimit;
    this.days_back = days_back;
    this.directDebits = requests;
    this.checks = checks;
  }

  /**
   * Parses both the direct debits and the check scan parts of an account.
   *
   * @return a new DirectDebitsAccount instance
   * @param request JSON object representing a DirectDebitsAccount instance
   * @throws TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException
   * @throws JSONException
   */
  public static DirectDebitsAccount fromJSON(final JSONObject request)
          throws TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException, JSONException {
    // 0x3 sets both bits, so both the direct debit and the check scan sections are parsed.
    return fromJSON(request,
            0x3);
  }

  /**
   * @return a new DirectDebitsAccount instance
   * @param request JSON object representing a DirectDebitsAccount instance
   * @param flags bit 0x1 parses direct debits, bit 0x2 parses check scan requests
   * @throws TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException
   * @throws JSONException
   */
  public static DirectDebitsAccount fromJSON(final JSONObject request, int flags)
          throws TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException, JSONException {
    // Without "days_back", the value is Integer.MAX_VALUE.
    int days_back = request.optInt("days_back", Integer.MAX_VALUE);
    DirectDebitsRequest[] ddReqArray = null;
    CheckScanDetails[] checkArray = null;
    boolean ddEnrolled = false;
    boolean csEnabled = false;

    // The OR leaves flags unchanged only when bit 0x1 is already set. For flags 0x2, 0x2 | 0x1 =
    // 0x3, which differs from 0x2, so this section is skipped.
    if ((flags | 0x1) == flags) {
      JSONArray objArray = null;
      // "request_list" takes precedence over "dd_request_list". If neither key holds an array,
      // ddReqArray stays null. An empty array produces a zero-length result.
      if (request.has("request_list")) {
        objArray = request.optJSONArray("request_list");
      } else if (request.has("dd_request_list")) {
        objArray = request.optJSONArray("dd_request_list");
      }
      if (objArray != null) {
        final int requestCount = objArray.length();

        ddReqArray = new DirectDebitsRequest[requestCount];

        int count = 0;
        while (count < requestCount) {
          ddReqArray[count] = DirectDebitsRequest.fromJSON(objArray.optJSONObject(count));
          count += 1;
        }
      }

      // "dd_enrolled" wins over "enrolled"; if both are absent, or the flag bit is clear,
      // enrollment stays false.
      if (request.has("dd_enrolled")) {
        ddEnrolled = request.optBoolean("dd_enrolled");
      } else if (request.has("enrolled")){
        ddEnrolled = request.optBoolean("enrolled");
      }
    }

    // Same bit test as above for 0x2. When the bit is set and "cs_request_list" is missing or not
    // an array, checkArray stays null.
    if ((flags | 0x2) == flags) {
      JSONArray objArray = request.optJSONArray("cs_request_list");
      if (objArray != null) {
        final int requestCount = objArray.length();

        checkArray = new CheckScanDetails[requestCount];

        int count = 0;
        while (count < requestCount) {
          checkArray[count] = CheckScanDetails.fromJSON(objArray.optJSONObject(count));
          count += 1;
        }
      }
      // Missing "cs_enabled" reads as false. This value is stored as depositCheckEligible and
      // printed as csEnrolled.
      csEnabled = request.optBoolean("cs_enabled");
    }


    // This parser always passes false for the disclaimer-reviewed flag and null for the deposit
    // limit, whatever the JSON contains.
    return new DirectDebitsAccount( request.optString("acct_id"), 
                                    request.optString("ib_acct_id"),
                                    request.optString("routing_num"),
                                    ddEnrolled,
                                    csEnabled,
                                    false,
                                    null,
                                    days_back,
                                    ddReqArray,
                                    checkArray );
  }

  @Override
  public String toString() {
    // Without dev logging, both request lists print as <redacted>. With it, Arrays.toString prints
    // each entry, or "null" when a list was never parsed.
    if (!IBKey.devLogs)
      return "{ accountId: \"" + acct_id +
              "\", ibAccountId: \"" + ib_acct_id +
              "\", routingNum: \"" + routing_num + "\""+
              ", days: " + days_back +
              ", ddEnrolled: " + directDebitsEnrolled +
              ", ddList: <redacted> " +
              ", csEnrolled: " + depositCheckEligible +
              ", csList: <redacted> " +
              " }";
    return "{ accountId: \"" + acct_id +
            "\", ibAccountId: \"" + ib_acct_id +
            "\", routingNum: \"" + routing_num + "\""+
            ", days: " + days_back +
            ", ddEnrolled: " + directDebitsEnrolled +
            ", ddList: " + Arrays.toString(directDebits) +
            ", csEnrolled: " + depositCheckEligible +
            ", csList: " + Arrays.toString(checks) +
            " }";
  }
}
