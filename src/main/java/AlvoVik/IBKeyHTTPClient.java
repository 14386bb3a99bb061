/*
 * Builds the form-encoded request bodies for the server actions and hands each one to a single
 * shared IBKeyNetwork instance, along with the base URL, the caller's flag and the platform
 * accessor, returning whatever text comes back. Most bodies start with a fixed ACTION key; the two
 * seamless calls use short bare markers instead. Parameters go through urlencode, so a null or
 * empty argument still sends its key with an empty value unless the method checks for it first.
 * Methods that carry secrets share one pattern: when the flag is set outside debug mode they log a
 * line with only the base URL and action, then pass the flag on only if isDebug is true. Some
 * replies go through formatNull, which removes five leading and two trailing characters from
 * replies starting with 'n'. The static helpers at the end format amounts, encode values and read
 * fields from JSON replies.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request method goes through the one ibkeyNetwork field, so the session id read and written
 * by the sessionId methods lives in that object and is shared by all requests made through this
 * client.
 */
@SuppressWarnings("SameParameterValue")
public final class IBKeyHTTPClient {
  /**
   * Public and mutable; the sessionId accessors and every request use whichever instance this
   * field holds when they run, so replacing it mid-session changes where the id is read from.
   */
  public IBKeyNetwork ibkeyNetwork = new IBKeyNetwork();

  /**
   * Reads the session id from the network object; this class keeps no copy of its own.
   */
  public String sessionId() {
    return ibkeyNetwork.sessionId();
  }

  /**
   * Hands the id to the network object; nothing is stored in this class.
   */
  public void sessionId(String sessionId) {
    ibkeyNetwork.sessionId(sessionId);
  }

  /**
   * Sends ACTION=INIT with VERSION=3 and MODE set to the encoded os; for os "abc" the body is
   * ACTION=INIT&VERSION=3&MODE=abc, and an empty reply comes back as null through formatNull.
   */
  public String httpInit(boolean cancel, String os, String baseurl, IPlatformAccessor platformAccessor) {
    StringBuilder data = new StringBuilder().append("ACTION=INIT").append("&VERSION=3").append("&MODE=").append(urlencode(os));
    // The test redirect key is appended last and only when the platform accessor asks for it, so
    // normal runs send no TEST_REDIRECT key at all.
    if (platformAccessor.runUnitTestRedirection()) {
      data.append("&TEST_REDIRECT=1");
    }
    return formatNull(ibkeyNetwork.exchangeData(cancel, baseurl, data.toString(), platformAccessor));
  }

  /**
   * Starts authentication with USER and A and asks for a JSONP reply; a user "x y" is sent as
   * USER=x+y. Unlike httpInit it sends VERSION=1 and no MODE.
   */
  public String httpAuth(boolean cancel, boolean isDebug, String userId, String a, String baseurl,
                         IPlatformAccessor platformAccessor) {
    // Do not log 'a' when not in isDebug mode
    if (cancel && !isDebug) {
      // The log line holds only the base URL and action name, never the user or 'a' values, and is
      // written before the flag is narrowed below.
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=INIT...");
    }
    String data = "ACTION=INIT&" +
        "RESP_TYPE=JSONP&" +
        "USER=" + urlencode(userId) + "&" +
        "A=" + urlencode(a) + "&" +
        "VERSION=1";
    // From here the flag stays true only when isDebug is also true, so outside debug mode
    // exchangeData always receives false.
    cancel = cancel && isDebug;
    // formatNull turns an empty reply into null and strips the wrapper characters from a reply
    // starting with 'n'.
    return formatNull(ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor));
  }

  /**
   * Second authentication step: sends m1 and asks for a JSONP reply, using the same redacted-log
   * and narrowed-flag pattern as httpAuth.
   */
  public String httpCompleteAuth(boolean cancel, boolean isDebug, String m1, String baseurl,
                                 IPlatformAccessor platformAccessor) {
    // Do not log 'm1' when not in isDebug mode
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=COMPLETEAUTH...");
    }
    String data = "ACTION=COMPLETEAUTH&" +
        "M1=" + urlencode(m1) + "&" +
        "RESP_TYPE=JSONP&" +
        "VERSION=1";
    cancel = cancel && isDebug;
    return formatNull(ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor));
  }

  /**
   * Sends SF with RESP_TYPE=JSON rather than JSONP, plus an APP_NAME key that is always empty; the
   * reply still passes through formatNull.
   */
  public String httpCompleteAuth2(boolean cancel, String sf, String baseurl, IPlatformAccessor platformAccessor) {
    // @formatter:off
    String data = "ACTION=COMPLETEAUTH_1"
        + "&RESP_TYPE=JSON"
        + "&APP_NAME=" // optional parameter
        + "&SF=" + urlencode(sf)
        + "&VERSION=1";
    // @formatter:on
    return formatNull(ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor));
  }

  /**
   * Asks whether the user is enabled for the given OS; an empty reply comes back as null through
   * formatNull.
   */
  public String httpUserEnabled(boolean cancel, String os, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=IS_USER_ENABLED&OS=" + urlencode(os);
    return formatNull(ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor));
  }

  /**
   * Returns exchangeData's result unchanged, without formatNull, so an empty reply stays an empty
   * string.
   */
  public String httpGetCellPhoneData(boolean cancel, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=GET_PHONE_DATA";
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * A null activation code is still sent, as AC= with an empty value, because urlencode maps null
   * to an empty string.
   */
  public String httpValidateActivationCode(boolean cancel, String ac, String baseurl,
                                           IPlatformAccessor platformAccessor) {
    String data = "ACTION=VALIDATE_AC&AC=" + urlencode(ac);
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Sends ACTION=GET_PARAMS with no other parameters and returns the raw reply.
   */
  public String httpInitialize(boolean cancel, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=GET_PARAMS";
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Completes setup by sending the challenge response and device details in a fixed order; storage
   * is written as decimal text, so 64 becomes STORAGE=64.
   */
  public String httpChallenge(boolean cancel, String challengeResponse, String ePin, String eDeviceId, String os,
                              String countryCode, String carrierName, String appVersion, int storage, String keyType,
                              String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=COMPLETE_SETUP" + "&" +
        "CHALLENGE_RESPONSE=" + urlencode(challengeResponse) + "&" +
        "E_PIN=" + urlencode(ePin) + "&" +
        "E_DEVICE_ID=" + urlencode(eDeviceId) + "&" +
        "OS=" + urlencode(os) + "&" +
        "COUNTRY_CODE=" + urlencode(countryCode) + "&" +
        "CARRIER_NAME=" + urlencode(carrierName) + "&" +
        "APP_VERSION=" + urlencode(appVersion) + "&" +
        "STORAGE=" + String.valueOf(storage);
    // KEY_TYPE is optional: null leaves the key out entirely, while an empty string still sends
    // KEY_TYPE= with no value.
    if (keyType != null) {
      data += "&KEY_TYPE=" + urlencode(keyType);
    }
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Sends the challenge response and serial number for COMPLETE_SETUP_ADD; the redacted log comes
   * before the body is built, and the flag is narrowed to debug mode before the exchange.
   */
  public String httpAdd(boolean cancel, boolean isDebug, String challengeResponse, String serialNo, String baseurl,
                        IPlatformAccessor platformAccessor) {
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=COMPLETE_SETUP_ADD...");
    }
    // Do not log 'challengeResponse' when not in isDebug mode
    String data = "ACTION=COMPLETE_SETUP_ADD" + "&" +
        "CHALLENGE_RESPONSE=" + urlencode(challengeResponse) + "&" +
        "SERIAL_NO=" + urlencode(serialNo);
    cancel = cancel && isDebug;
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Request with no parameters; the raw reply is returned.
   */
  public String httpSecondFactorConfig(boolean cancel, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=SECOND_FACTOR_CONFIG";
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Completes the two-factor step with user, response and SF, asking for a JSONP reply with
   * VERSION=1; logging and flag narrowing follow httpAuth, and the reply passes through
   * formatNull.
   */
  public String httpCompleteTwoFact(boolean cancel, boolean isDebug, String user, String response, String sf,
                                    String baseurl, IPlatformAccessor platformAccessor) {
    // Do not log 'response' when not in isDebug mode
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=COMPLETETWOFACT...");
    }
    String data = "ACTION=COMPLETETWOFACT&" +
        "USER=" + urlencode(user) + "&" +
        "RESPONSE=" + urlencode(response) + "&" +
        "RESP_TYPE=JSONP&" +
        "SF=" + urlencode(sf) + "&" +
        "VERSION=1";
    cancel = cancel && isDebug;
    return formatNull(ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor));
  }

  /**
   * Each null argument becomes an empty value, so all three keys are always present in the body.
   */
  public String httpSetPhoneData(boolean cancel, String phoneNumber, String phoneType, String countryCode,
                                 String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=SET_PHONE_DATA&" +
        "PHONE_NUM=" + urlencode(phoneNumber) + "&" +
        "PHONE_TYPE=" + urlencode(phoneType) + "&" +
        "COUNTRY_CODE=" + urlencode(countryCode);
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * PIN change sends the challenge response, E_PIN and serial; outside debug mode only the action
   * name is logged here, and the flag is cleared before the exchange.
   */
  public String httpPinChange(boolean cancel, boolean isDebug, String challengeResponse, String ePin, String serialNo,
                              String baseurl, IPlatformAccessor platformAccessor) {
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=PIN_CHANGE...");
    }
    // Do not log 'challengeResponse' when not in isDebug mode
    String data = "ACTION=PIN_CHANGE&" + "CHALLENGE_RESPONSE=" + urlencode(challengeResponse)
        + "&" + "E_PIN=" + urlencode(ePin)
        + "&" + "SERIAL_NO=" + urlencode(serialNo);
    cancel = cancel && isDebug;
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Sends six encoded fields with H last; a null in any of them sends that key with an empty value
   * rather than dropping it.
   */
  public String httpVerifyCustomer(boolean cancel, boolean isDebug, String hUUID, String serialNo, String code,
                                   String nonce, String id, String h, String baseurl, IPlatformAccessor platformAccessor) {
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=VALIDATE_CUST...");
    }
    String data = "ACTION=VALIDATE_CUST&" +
        "H_UUID=" + urlencode(hUUID) + "&" +
        "SERIAL_NO=" + urlencode(serialNo) + "&" +
        "CODE=" + urlencode(code) + "&" +
        "NONCE=" + urlencode(nonce) + "&" +
        "ID=" + urlencode(id) + "&" +
        "H=" + urlencode(h);
    cancel = cancel && isDebug;
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Sends the card authorization fields in a fixed order with H last; the amount arrives as a
   * string and is encoded as given, unlike checkScanVerify, which formats a double.
   */
  public String httpAuthorizeDebitCard(boolean cancel, boolean isDebug, String hUUID, String serialNo, String amount,
                                       String currency, String prn, String paymentType, String merchant, String h, String baseurl,
                                       IPlatformAccessor platformAccessor) {
    // MERCHANT is always part of the body, with an empty value when no merchant is given.
    if (merchant == null) {
      merchant = "";
    }
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=AUTHORIZE_DC2...");
    }
    String data = "ACTION=AUTHORIZE_DC2&" +
        "H_UUID=" + urlencode(hUUID) + "&" +
        "SERIAL_NO=" + urlencode(serialNo) + "&" +
        "AMOUNT=" + urlencode(amount) + "&" +
        "CURRENCY=" + urlencode(currency) + "&" +
        "PRN=" + urlencode(prn) + "&" +
        "PAYMENT_TYPE=" + urlencode(paymentType) + "&" +
        "MERCHANT=" + urlencode(merchant) + "&" +
        "H=" + urlencode(h);
    cancel = cancel && isDebug;
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Sends the bare body q, with no ACTION key and no parameters, and returns the raw reply.
   */
  public String seamlessGetParams(boolean cancel, String baseurl, IPlatformAccessor platformAccessor) {
    return ibkeyNetwork.exchangeData(cancel, baseurl, "q", platformAccessor);
  }

  /**
   * The response goes under a lowercase cr key after a bare r marker; cr "a=b" gives the body
   * r&cr=a%3Db.
   */
  public String seamlessPostResponse(boolean cancel, String cr, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "r&cr=" + urlencode(cr);
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * LOCK_CARD carries the text from String.valueOf, so lock=true sends LOCK_CARD=true and
   * lock=false sends LOCK_CARD=false.
   */
  public String lockOrUnlockDebitCard(boolean cancel, boolean isDebug, String hUUID, String serialNo, String prn,
                                      boolean lock, String h, String baseurl, IPlatformAccessor platformAccessor) {
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=DEBIT_CARD_LOCK_STATUS...");
    }
    String data = "ACTION=DEBIT_CARD_LOCK_STATUS&" +
        "H_UUID=" + urlencode(hUUID) + "&" +
        "SERIAL_NO=" + urlencode(serialNo) + "&" +
        "PRN=" + urlencode(prn) + "&" +
        "LOCK_CARD=" + String.valueOf(lock) + "&" +
        "H=" + urlencode(h);
    cancel = cancel && isDebug;
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Balance inquiry for one card (PRN) in the given currency; follows the redacted-log and
   * debug-only flag pattern.
   */
  public String checkDebitCardBalance(boolean cancel, boolean isDebug, String hUUID, String serialNo, String prn, String currency,
                                      String h, String baseurl, IPlatformAccessor platformAccessor) {
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=DC_BALANCE_INQ...");
    }
    String data = "ACTION=DC_BALANCE_INQ&" +
        "H_UUID=" + urlencode(hUUID) + "&" +
        "SERIAL_NO=" + urlencode(serialNo) + "&" +
        "PRN=" + urlencode(prn) + "&" +
        "CURRENCY=" + urlencode(currency) + "&" +
        "H=" + urlencode(h);

    cancel = cancel && isDebug;
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Request with no parameters for the merchant list; the raw reply is returned.
   */
  public String getMerchantList(boolean cancel, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=MERCHANTS_DC3";
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Builds exactly the same body as checkPhoneEnabled: only ACTION and H_UUID.
   */
  public String phoneCurrentlyEnabled(boolean cancel, String hUUID, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=PHONE_CURRENTLY_ENABLED&H_UUID=" + urlencode(hUUID);
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Sends the JB value with the device's H_UUID and serial; JB is encoded like every other field.
   */
  public String recordSecurityFeature(boolean cancel, boolean isDebug, String hUUID, String serialNo, String jb, String baseurl,
                                      IPlatformAccessor platformAccessor) {
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=RECORD_SF...");
    }
    String data = "ACTION=RECORD_SF&" +
        "H_UUID=" + urlencode(hUUID) + "&" +
        "SERIAL_NO=" + urlencode(serialNo) + "&" +
        "JB=" + urlencode(jb);
    cancel = cancel && isDebug;
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Body identical to phoneCurrentlyEnabled.
   */
  public String checkPhoneEnabled(boolean cancel, String hUUID, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=PHONE_CURRENTLY_ENABLED&H_UUID=" + urlencode(hUUID);
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Starts recovery with action INIT_RECOVER_AUTH_DATA_LOSS and no parameters.
   */
  public String initRecoverDataLoss(boolean cancel, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=INIT_RECOVER_AUTH_DATA_LOSS";
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Same shape as initRecoverDataLoss, with action INIT_RECOVER_AUTH instead.
   */
  public String initRecoverDataLossUUIDChanged(boolean cancel, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=INIT_RECOVER_AUTH";
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Same fields in the same order as httpChallenge, under COMPLETE_RECOVER_AUTH, but with no
   * KEY_TYPE option.
   */
  public String completeRecovery(boolean cancel, String challengeResponse, String ePin, String eDeviceId, String os,
                                 String countryCode, String carrierName, String appVersion, int storage, String baseurl,
                                 IPlatformAccessor platformAccessor) {
    String data = "ACTION=COMPLETE_RECOVER_AUTH" + "&" +
        "CHALLENGE_RESPONSE=" + urlencode(challengeResponse) + "&" +
        "E_PIN=" + urlencode(ePin) + "&" +
        "E_DEVICE_ID=" + urlencode(eDeviceId) + "&" +
        "OS=" + urlencode(os) + "&" +
        "COUNTRY_CODE=" + urlencode(countryCode) + "&" +
        "CARRIER_NAME=" + urlencode(carrierName) + "&" +
        "APP_VERSION=" + urlencode(appVersion) + "&" +
        "STORAGE=" + String.valueOf(storage);
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * STORAGE and FEATURE_AVAILABILITY are ints written as decimal text; the string fields are
   * encoded, and nulls are sent as empty values.
   */
  public String recordPhoneInfo2(boolean cancel, boolean isDebug, String serialNo, String os, String carrierName, String countryCode,
                                 String appVersion, String hUUID, int storage, int featureAvailability, String baseurl,
                                 IPlatformAccessor platformAccessor) {
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=RECORD_PHONE_INFO_2...");
    }
    String data = "ACTION=RECORD_PHONE_INFO_2" + "&" +
        "SERIAL_NO=" + urlencode(serialNo) + "&" +
        "OS=" + urlencode(os) + "&" +
        "CARRIER_NAME=" + urlencode(carrierName) + "&" +
        "COUNTRY_CODE=" + urlencode(countryCode) + "&" +
        "APP_VERSION=" + urlencode(appVersion) + "&" +
        "H_UUID=" + urlencode(hUUID) + "&" +
        "STORAGE=" + String.valueOf(storage) + "&" +
        "FEATURE_AVAILABILITY=" + featureAvailability;
    cancel = cancel && isDebug;
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Registers a push endpoint with INSTR=ADD, naming the device by serial and H_UUID; REGTIME
   * carries the caller's timestamp text, encoded but otherwise unchanged.
   */
  public String recordPushDetails(boolean cancel, boolean isDebug, String serialNo, String hUUID, String protocol,
                                  String endpoint, String timestamp, String baseurl, IPlatformAccessor platformAccessor) {
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=PUSH_MGMT&INSTR=ADD...");
    }
    String data = "ACTION=PUSH_MGMT" + "&" +
        "H_UUID=" + urlencode(hUUID) + "&" +
        "SERIAL_NO=" + urlencode(serialNo) + "&" +
        "INSTR=" + "ADD" + "&" +
        "PROTOCOL=" + urlencode(protocol) + "&" +
        "ENDPOINT=" + urlencode(endpoint) + "&" +
        "REGTIME=" + urlencode(timestamp);
    cancel = cancel && isDebug;
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Differs from recordPushDetails by sending INSTR=UPDATE and PREV_ENDPOINT in place of
   * SERIAL_NO; the other keys are the same.
   */
  public String updatePushDetails(boolean cancel, boolean isDebug, String previousEndpoint, String hUUID,
                                  String protocol, String endpoint, String timestamp, String baseurl,
                                  IPlatformAccessor platformAccessor) {
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=PUSH_MGMT&INSTR=UPDATE...");
    }
    String data = "ACTION=PUSH_MGMT" + "&" +
        "H_UUID=" + urlencode(hUUID) + "&" +
        "PREV_ENDPOINT=" + urlencode(previousEndpoint) + "&" +
        "INSTR=" + "UPDATE" + "&" +
        "PROTOCOL=" + urlencode(protocol) + "&" +
        "ENDPOINT=" + urlencode(endpoint) + "&" +
        "REGTIME=" + urlencode(timestamp);
    cancel = cancel && isDebug;
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * No redacted logging here; the flag goes to exchangeData unchanged.
   */
  public String sendTestPushMessage(boolean cancel, String serialNo, String hUUID, String baseurl,
                                    IPlatformAccessor platformAccessor) {
    String data = "ACTION=PUSH_TEST" + "&" + "H_UUID=" + urlencode(hUUID) + "&" + "SERIAL_NO=" + urlencode(serialNo);
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Sends only the SID under INIT_DATA_READ and returns the raw reply.
   */
  public String initDataRead(boolean cancel, String sid, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=INIT_DATA_READ&SID=" + urlencode(sid);
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Sends only the challenge response under COMPLETE_DATA_READ.
   */
  public String completeDataRead(boolean cancel, String challengeResponse, String baseurl,
                                 IPlatformAccessor platformAccessor) {
    String data = "ACTION=COMPLETE_DATA_READ&CHALLENGE_RESPONSE=" + urlencode(challengeResponse);
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Every parameter is optional and appended only when non-null, in the order USERNAME, H_UUID,
   * SERIAL_NO, LANGUAGE; with only language "en" the body is ACTION=CUSTOM_HELP&LANGUAGE=en. An
   * empty string is still appended, with an empty value.
   */
  public String getCustomHelp(boolean cancel, boolean isDebug, String hUUID, String serialNo, String username, String language,
                              String baseurl, IPlatformAccessor platformAccessor) {
    if (cancel && !isDebug) {
      platformAccessor.onLog("IBKey HttpClient", 2, "sensitive exchangeData " + baseurl + "?ACTION=CUSTOM_HELP...");
    }
    String data = "ACTION=CUSTOM_HELP" +
        (username != null ? ("&USERNAME=" + urlencode(username)) : "") +
        (hUUID != null ? ("&H_UUID=" + urlencode(hUUID)) : "") +
        (serialNo != null ? ("&SERIAL_NO=" + urlencode(serialNo)) : "") +
        (language != null ? ("&LANGUAGE=" + urlencode(language)) : "");
    cancel = cancel && isDebug;
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Picks the action from the service type, then adds device and filter fields only when they are
   * present; the reply is returned raw.
   */
  public String directDebitsGetTransactions(boolean cancel, int directDebitsServiceType, String serialNo, String hUUID,
                                            String timeFrame, String numberOfTransactions, String baseurl,
                                            IPlatformAccessor platformAccessor) {
    String action;
    // Type 1 selects DD_GET_TRANSACTIONS and types 2 and 3 both select DDCS_GET_TRANSACTIONS; any
    // other value throws before any request is made.
    if (directDebitsServiceType == 1) {
      action = "DD_GET_TRANSACTIONS";
    } else if (directDebitsServiceType == 3
        || directDebitsServiceType == 2) {
      action = "DDCS_GET_TRANSACTIONS";
    } else {
      throw new IllegalArgumentException("Unexpected 'types' parameter");
    }

    StringBuilder data = new StringBuilder();
    data.append("ACTION=").append(action);

    // @formatter:off
    if ((serialNo != null && !serialNo.isEmpty())
        && (hUUID != null && !hUUID.isEmpty())) {
      // Serial and H_UUID are sent as a pair: if either is null or empty, neither is added.
      data.append("&SERIAL_NO=").append(urlencode(serialNo));
      data.append("&H_UUID=").append(urlencode(hUUID));
    }
    // DAYS and COUNT are independent filters; timeFrame "30" with an empty count gives ...&DAYS=30
    // and no COUNT key.
    if (timeFrame != null && !timeFrame.isEmpty()) {
      data.append("&DAYS=").append(urlencode(timeFrame));
    }
    if (numberOfTransactions != null && !numberOfTransactions.isEmpty()) {
      data.append("&COUNT=").append(urlencode(numberOfTransactions));
    }
    // @formatter:on

    return ibkeyNetwork.exchangeData(cancel, baseurl, data.toString(), platformAccessor);
  }

  /**
   * REQUEST_ID is always sent, empty for a null id, while serial and H_UUID follow only when both
   * are non-empty.
   */
  public String directDebitsGetTransaction(boolean cancel, String serialNo, String hUUID, String transactionId,
                                           String baseurl, IPlatformAccessor platformAccessor) {
    StringBuilder data = new StringBuilder();
    data.append("ACTION=DD_GET_TRANSACTION").append("&REQUEST_ID=").append(urlencode(transactionId));

    // @formatter:off
    if ((serialNo != null && !serialNo.isEmpty())
        && (hUUID != null && !hUUID.isEmpty())) {
      data.append("&SERIAL_NO=").append(urlencode(serialNo));
      data.append("&H_UUID=").append(urlencode(hUUID));
    }
    // @formatter:on

    return ibkeyNetwork.exchangeData(cancel, baseurl, data.toString(), platformAccessor);
  }

  /**
   * Approval and rejection share DD_RECORD_DECISION and differ in METHOD; only approval sends
   * AGGR_IDS, which is the encoded approvedAccounts text, so "1,2" becomes 1%2C2.
   */
  public String directDebitsApproveTransaction(boolean cancel, String serialNo, String hUUID, String transactionId,
                                               String approvedAccounts, String h, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=DD_RECORD_DECISION" + "&" +
        "METHOD=APPROVE" + "&" +
        "SERIAL_NO=" + urlencode(serialNo) + "&" +
        "H_UUID=" + urlencode(hUUID) + "&" +
        "REQUEST_ID=" + urlencode(transactionId) + "&" +
        "AGGR_IDS=" + urlencode(approvedAccounts) + "&" +
        "H=" + urlencode(h);

    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Carries no account list; otherwise the body has the same keys and order as the approval call.
   */
  public String directDebitsRejectTransaction(boolean cancel, String serialNo, String hUUID, String transactionId, String h,
                                              String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=DD_RECORD_DECISION" + "&" +
        "METHOD=REJECT" + "&" +
        "SERIAL_NO=" + urlencode(serialNo) + "&" +
        "H_UUID=" + urlencode(hUUID) + "&" +
        "REQUEST_ID=" + urlencode(transactionId) + "&" +
        "H=" + urlencode(h);
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Sends SERIAL_NO before H_UUID, the reverse of the parameter order.
   */
  public String checkBanking(boolean cancel, String hUUID, String serialNo, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=CHECK_BANKING&SERIAL_NO=" + urlencode(serialNo) + "&H_UUID=" + urlencode(hUUID);
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * The text fields go in the form body, while the two images travel as base64 strings in a JSON
   * object through the attachment form of exchangeData; the declared JSONException comes from
   * building that object.
   */
  public String checkScanVerify(boolean cancel, String hUUID, String serialNo, String accountId, double amount, byte[] frontImage,
                                byte[] backImage, String h, String baseurl, IPlatformAccessor platformAccessor) throws JSONException {
    // field values
    // @formatter:off
    StringBuilder data = new StringBuilder()
        .append("ACTION=SEND_IMAGE_VERIFY")
        .append("&SERIAL_NO=").append(urlencode(serialNo))
        .append("&H_UUID=").append(urlencode(hUUID))
        .append("&ACCOUNT_ID=").append(urlencode(accountId))
        .append("&AMOUNT=").append(formatAmountForPost(amount))
        .append("&H=").append(urlencode(h));
    // @formatter:on

    // file attachments
    String base64Front = platformAccessor.encodeBase64(frontImage);
    String base64Back = platformAccessor.encodeBase64(backImage);
    // FRONT and BACK hold the encoded image sides; this object is passed separately from the form
    // body.
    JSONObject attachments = new JSONObject();
    attachments.put("FRONT", base64Front);
    attachments.put("BACK", base64Back);

    return ibkeyNetwork.exchangeData(cancel, baseurl, data.toString(), attachments, platformAccessor);
  }

  /**
   * Fetches details by KEY and returns the raw reply.
   */
  public String checkScanDetails(boolean cancel, String key, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=GET_CHECK_DETAILS&KEY=" + urlencode(key);
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * ACCOUNT_ID is appended only when non-null, so an empty string still sends an empty ACCOUNT_ID.
   */
  public String checkScanDisclaimerReviewed(boolean cancel, String serialNo, String hUUID, String accountId, String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=CS_DISCLAIMER_REVIEWED&SERIAL_NO=" + urlencode(serialNo) + "&H_UUID=" + urlencode(hUUID);
    if (accountId != null) {
      data += "&ACCOUNT_ID=" + urlencode(accountId);
    }
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * REQUEST_ID is a long written in decimal, so it is never empty; serial and H_UUID follow the
   * both-or-neither rule.
   */
  public String checkScanGetImages(boolean cancel, long requestId, String serialNo,
                                   String hUUID, String baseurl, IPlatformAccessor platformAccessor) {
    StringBuilder data = new StringBuilder()
        .append("ACTION=GET_CHECK_IMAGES")
        .append("&REQUEST_ID=").append(String.valueOf(requestId));

    // @formatter:off
    if ((serialNo != null && !serialNo.isEmpty())
        && (hUUID != null && !hUUID.isEmpty())) {
      data.append("&SERIAL_NO=").append(urlencode(serialNo))
          .append("&H_UUID=").append(urlencode(hUUID));
    }
    // @formatter:on

    return ibkeyNetwork.exchangeData(cancel, baseurl, data.toString(), platformAccessor);
  }

  /**
   * Starts activation from a QR session id; the reply passes through formatNull, unlike
   * completeQRCodeActivation.
   */
  public String startQRCodeActivation(boolean cancel, String qrCodeSid, String baseurl,
                                      IPlatformAccessor platformAccessor) {
    String data = "ACTION=ACTIVATE&QR_CODE_SID=" + urlencode(qrCodeSid);
    return formatNull(ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor));
  }

  /**
   * Same device fields as httpChallenge under ACTION=COMPLETE, with DCR and B inserted after the
   * challenge response; KEY_TYPE is optional in the same way.
   */
  public String completeQRCodeActivation(boolean cancel, String challengeResponse, String dcr, String b, String ePin,
                                         String eDeviceId, String os, String countryCode, String carrierName,
                                         String appVersion, int storage, String keyType,
                                         String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=COMPLETE" + "&" +
        "CHALLENGE_RESPONSE=" + urlencode(challengeResponse) + "&" +
        "DCR=" + urlencode(dcr) + "&" +
        "B=" + urlencode(b) + "&" +
        "E_PIN=" + urlencode(ePin) + "&" +
        "E_DEVICE_ID=" + urlencode(eDeviceId) + "&" +
        "OS=" + urlencode(os) + "&" +
        "COUNTRY_CODE=" + urlencode(countryCode) + "&" +
        "CARRIER_NAME=" + urlencode(carrierName) + "&" +
        "APP_VERSION=" + urlencode(appVersion) + "&" +
        "STORAGE=" + String.valueOf(storage);
    if (keyType != null) {
      data += "&KEY_TYPE=" + urlencode(keyType);
    }
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Add-user counterpart of startQRCodeActivation; its reply also passes through formatNull.
   */
  public String startQRCodeAdduser(boolean cancel, String qrCodeSid, String baseurl,
                                   IPlatformAccessor platformAccessor) {
    String data = "ACTION=ACTIVATE_ADD_USER&QR_CODE_SID=" + urlencode(qrCodeSid);
    return formatNull(ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor));
  }

  /**
   * Sends the challenge response and serial, adding KEY_TYPE only when it is non-null.
   */
  public String completeQRCodeAdduser(boolean cancel, String challengeResponse, String serialNo, String keyType,
                                      String baseurl, IPlatformAccessor platformAccessor) {
    String data = "ACTION=COMPLETE_ADD_USER" + "&" +
        "CHALLENGE_RESPONSE=" + urlencode(challengeResponse) + "&" +
        "SERIAL_NO=" + urlencode(serialNo);
    if (keyType != null) {
      data += "&KEY_TYPE=" + urlencode(keyType);
    }
    return ibkeyNetwork.exchangeData(cancel, baseurl, data, platformAccessor);
  }

  /**
   * Joins the prefix derived from the environment's base URL with a fixed path and query; no
   * request is sent.
   */
  public String getAccountManagementURL(ServerEnvironment environment) {
    String baseUrl = ibkeyNetwork.getBaseUrl(environment);
    String prefix = null;
    try {
      prefix = IBKey.getPrefix(baseUrl);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      prefix = "";
    }
    return prefix + "Login?action=DIRECT_DEBIT";
  }

  /**
   * Returns null for null or empty input, and the input unchanged when it does not start with 'n'.
   * Otherwise it drops five leading and two trailing characters: a 12-character reply starting
   * with 'n' yields its characters at indices 5 to 9. Such input must be at least seven characters
   * long, or substring throws StringIndexOutOfBoundsException.
   */
  public static String formatNull(String input) {
    String format = null;
    if (input != null && !input.isEmpty()) {
      char c = input.charAt(0);
      if (c != 'n') {
        format = input;
      } else {
        format = input.substring(5, input.length() - 2);
      }
    }
    return format;
  }

  /**
   * Formats with English digits, no thousands separators and at most two decimals, using
   * DecimalFormat's default half-even rounding; 1234.567 gives 1234.57, and 10.0 gives 10 because
   * no minimum fraction digits are set.
   */
  private static String formatAmountForPost(double value) {
    NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
    // The cast relies on getInstance returning a DecimalFormat for Locale.ENGLISH so that the
    // digit and grouping settings can be applied.
    DecimalFormat df = (DecimalFormat) nf;
    df.setMaximumFractionDigits(2);
    df.setGroupingUsed(false);
    return df.format(value);
  }

  /**
   * Form-encodes with UTF-8, so "a b&c" becomes a+b%26c. Null and empty strings both give an empty
   * string, which is why callers' keys are still sent with no value. If UTF-8 were reported
   * unsupported, the raw text would be returned unencoded.
   */
  public static String urlencode(String str) {
    String encodedStr = "";
    if (str != null && !str.isEmpty()) {
      try {
        encodedStr = URLEncoder.encode(str, "utf-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        encodedStr = str;
      }
    }
    return encodedStr;
  }

  /**
   * Static pass-through to the network class; no instance state is used.
   */
  public static boolean pingHttpsConnection(String address, IPlatformAccessor platformAccessor) {
    return IBKeyNetwork.pingHttpsConnection(address, platformAccessor);
  }

  /**
   * Parses jsonTxt and returns the named field, or null when the field is absent. A parse failure
   * is logged and also yields null, so callers cannot tell the two cases apart.
   */
  public static String getJSONValue(String jsonTxt, String jsonName, IPlatformAccessor platformAccessor) {
    String value = null;
    try {
      JSONObject obj = new JSONObject(jsonTxt);
      // optString turns non-string values into their text form; the null default marks a missing
      // key.
      value = obj.optString(jsonName, null);
    } catch (JSONException ex) {
      platformAccessor.onLogError("IBKey HttpClient", "exception at getJSONValue", ex);
    }
    return value;
  }

  /**
   * Returns true only when jsonTxt parses and contains the key, even if that key's value is JSON
   * null; unparseable text is logged and gives false.
   */
  public static boolean jsonPropExists(String jsonTxt, String jsonProperty, IPlatformAccessor platformAccessor) {
    boolean exists = false;
    try {
      JSONObject obj = new JSONObject(jsonTxt);
      exists = obj.has(jsonProperty);
    } catch (JSONException ex) {
      platformAccessor.onLogError("IBKey HttpClient", "exception at jsonPropExists", ex);
    }
    return exists;
  }
}
