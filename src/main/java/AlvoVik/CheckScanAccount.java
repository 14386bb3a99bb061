package AlvoVik;

import org.json.JSONObject;

// A bank account that is eligible for the Check Scan functionality
public class CheckScanAccount {

  /**
   * Never reassigned after construction; the other fields are public and mutable.
   */
  public final String ib_acct_id;                             // The IB Account ID
  public boolean enrolled;                 // Whether the user has completed Check Scan enrollment for this account
  public boolean is_disclaimer_reviewed; // Whether the user has accepted the check scan disclaimer.
  /**
   * May be null when the JSON has no acct_limit_html.
   */
  public String acct_limit_html;          // A string to the daily max deposit limit for this account.

  public CheckScanAccount(final String ib_acct_id, final boolean enrolled, final boolean is_disclaimer_reviewed, final String acct_limit_html) {
    this.ib_acct_id = ib_acct_id;
    this.enrolled = enrolled;
    this.is_disclaimer_reviewed = is_disclaimer_reviewed;
    this.acct_limit_html = acct_limit_html;
  }

  /**
   * @return A new CheckScanAccount instance.
   *
   * @param req JSON object representing a Check Scan account instance.
   */
  public static CheckScanAccount fromJSON(final JSONObject req) {

    // The JSON key "is_disclaimer_signed" feeds is_disclaimer_reviewed. A missing acct_limit_html
    // stays null, while a missing ib_acct_id becomes an empty string and missing booleans become
    // false.
    return new CheckScanAccount( req.optString("ib_acct_id"), req.optBoolean("enrolled"), req.optBoolean("is_disclaimer_signed"), req.optString("acct_limit_html", null) );
  }

  @Override
  public String toString() {
    return "{ IB_ACCT_ID: " + ib_acct_id +
            ", ENROLLED: " + enrolled +
            ", DISCLAIMER_REVIEWED: " + is_disclaimer_reviewed +
            ", ACCT_LIMIT: " + acct_limit_html +
            " }";
  }
}
