/*
 * Holds one error reported for a check scan request, with a numeric code, a plain description and
 * a localized description. Instances are built directly or parsed from JSON by fromJSON.
 */
package AlvoVik;

import org.json.JSONObject;

public class CheckScanError {

  public final int code;
  public final String description;
  public final String localizedDescription;

  public CheckScanError(final int code, final String description, final String localizedDescription) {
    this.code = code;
    this.description = description;
    this.localizedDescription = localizedDescription;
  }

  /**
   * @return A new CheckScanError instance.
   *
   * @param request JSON object representing a Check Scan Error instance.
   */
  public static CheckScanError fromJSON(final JSONObject request) {
    // A missing "code" becomes 0, and missing description fields become empty strings because
    // optString defaults to "".
    return new CheckScanError(request.optInt("code", 0), request.optString("description"), request.optString("localized_description"));
  }

  @Override
  public String toString() {
    return "{ code: " + code + ", description: " + description + ", localized_description: " + localizedDescription + " }";
  }
}
