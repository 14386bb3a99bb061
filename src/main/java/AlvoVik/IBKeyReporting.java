/*
 * Runs one device report to the server as a chain of steps. reportToServer checks the environment,
 * uuid, network and activation, runs the init request and reads the stored keys. It then hands the
 * SHA-1 hashed uuid and serial number to checkScanPendingReviewed, which calls
 * savePushNotificationDetails, then savePhoneInfo, then checkBankingForReporting. Each step either
 * ends the chain through the PhoneReportCallback or calls the next step, and all share theIBKey's
 * fields and one IBKeyHTTPClient. On success the banking services are cached in Preferences with a
 * LAST_REPORTED_AT timestamp, which reportNeeded later reads to decide whether 20 hours have
 * passed.
 */
package AlvoVik;

import com.raltara.service.PushDispatcher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the key it was built with and the HTTP client. Every step reads
 * server URLs and device details from theIBKey at call time.
 */
public final class IBKeyReporting
{

	/**
	 * Source of the accessor, file utils, preferences, mgmtUrl and device details used by every
	 * step; set once in the constructor.
	 */
	public IBKey theIBKey;

	/**
	 * One client is created per reporting object and shared by every server call in the chain.
	 */
	public IBKeyHTTPClient theIBKeyHTTPClient;

	/**
	 * Tag passed with every log line this class writes.
	 */
	private final static String THREAD_TAG = "IBKey Reporting";

	/**
	 * Instantiate
	 */
	public IBKeyReporting(IBKey key)
	{
		theIBKey = key;
		theIBKeyHTTPClient = new IBKeyHTTPClient();
	}


	/**
	 * Entry point of the chain. The callback is the only way results reach the caller: each
	 * failing step calls fail, and the final step calls success. Any exception thrown directly in
	 * this method is turned into KeyCallbackError.ERROR.
	 */
	public void reportToServer(final boolean EXTENDED_LOG, final String token, final String uuid,
			final PhoneReportCallback phoneReportCallback)
	{
		try
		{
			// Local copies take the accessor, file utils and preferences from the key once, so all
			// checks below use the same objects.
			final IBKey theIBKey = this.theIBKey;
			final IPlatformAccessor theAccessor = theIBKey.theAccessor;
			final FileUtils theFileUtils = theIBKey.theFileUtils;
			final Preferences thePreferences = theIBKey.thePreferences;

			// make sure server env exists (which means Init has been called with proper values)
			if (theIBKey.serverEnvironment == null)
			{
				theAccessor.onLog(THREAD_TAG, 4,
						"(report) initialize(): No Server Environment.");
				phoneReportCallback.fail(KeyCallbackError.NO_SERVER_ENVIRONMENT);
				return;
			}
			// basic local checks
			if (!IBKeyCore.uuidStatus(EXTENDED_LOG, uuid, theAccessor, theIBKey, thePreferences,
					phoneReportCallback))
				return;
			if (!IBKeyCore.networkStatus(theAccessor, phoneReportCallback))
				return;
			if (!IBKeyCore.activatedStatus(EXTENDED_LOG, theAccessor, theIBKey, theFileUtils,
					phoneReportCallback))
				return;
			theAccessor.onLog(THREAD_TAG, 2, "Reporting start");

			// The "REPORT" init request must succeed before any key data is read; a false result
			// ends the report here.
			if (!IBKeyCore.runInitRequest(EXTENDED_LOG, "REPORT", theAccessor, theIBKeyHTTPClient,
					theIBKey, phoneReportCallback))
				return;

			if (EXTENDED_LOG)
				theAccessor.onLog(THREAD_TAG, 1, "reportToServer() called");

			// A null result means the keys could not be read for this token and uuid, which fails
			// the report with FAILED_TO_READ_DATA.
			JSONObject jsonKeyData = PhoneAuthUtils.phoneAuthReadKeys(EXTENDED_LOG, token, uuid,
					theFileUtils, thePreferences, theAccessor);
			if (jsonKeyData != null)
			{
				// optString with a null default leaves serialNo null when the key data has no
				// serialNo entry. That null is carried through every later server call.
				String serialNo = jsonKeyData.optString("serialNo", null);

				// From here on, the uuid sent to the server is the SHA-1 hash of the raw uuid, not
				// the raw value.
				checkScanPendingReviewed(EXTENDED_LOG, IBKeyUtils.getHashedUUID(
						"SHA-1", uuid), serialNo, theAccessor, thePreferences,
						phoneReportCallback);
			}
			else
			{
				phoneReportCallback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
			}

		}
		catch (Exception e)
		{
			this.theIBKey.theAccessor.onLog(THREAD_TAG, 4,
					"reportToServer() hit an exception in execution");
			this.theIBKey.theAccessor.onLogError(THREAD_TAG, "Exception: ", e);
			phoneReportCallback.fail(KeyCallbackError.ERROR);
		}
	}

	/**
	 * The uuid parameter here already holds the hashed value. Errors in the disclaimer check are
	 * only logged: the report goes on to push registration whatever the server answers.
	 */
	public final void checkScanPendingReviewed(final boolean EXTENDED_LOG, final String uuid,
			final String serialNo, final IPlatformAccessor theAccessor,
			final Preferences thePreferences, final PhoneReportCallback phoneReportCallback)
	{
		try
		{
			// The disclaimer check runs only while the CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED flag
			// is stored.
			if (thePreferences.fetchStringValue("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED") != null)
			{
				theAccessor.onLog(THREAD_TAG, 2,
						"Scan Check Disclaimer Reviewed start");

				String checkScanDisclaimerReviewedResponse = theIBKeyHTTPClient
						.checkScanDisclaimerReviewed(EXTENDED_LOG, serialNo, uuid, null,
								theIBKey.mgmtUrl, theAccessor);

				if (checkScanDisclaimerReviewedResponse == null
						|| checkScanDisclaimerReviewedResponse.isEmpty())
				{
					theAccessor.onLog(THREAD_TAG, 4,
							"(reporting) checkScanDisclaimerReviewed is empty");
				}

				// An exception from parsing the response jumps to the catch block before the flag
				// is removed. The flag then stays set and the check runs again on the next report.
				JSONObject checkScanDisclaimerReviewedJSONObject = new JSONObject(
						checkScanDisclaimerReviewedResponse);

				String errorCodeString = checkScanDisclaimerReviewedJSONObject.optString("ERROR",
						null);
				if (errorCodeString != null)
				{
					theAccessor.onLog(THREAD_TAG, 4,
							"checkScanDisclaimerReviewed error: " + errorCodeString);
				}
				if (!checkScanDisclaimerReviewedJSONObject.optBoolean("RESULT"))
				{
					theAccessor.onLog(THREAD_TAG, 4,
							"checkScanDisclaimerReviewed failed");
				}
			}
			// The flag is cleared once the check has run, or when it was never set. A server-side
			// failure therefore does not cause a retry.
			thePreferences.removeValue("CHECK_SCAN_DISCLAIMER_PENDING_REVIEWED");

			// The serial number goes in the uuid slot and previousUuid is null, so the register
			// branch is taken. If serialNo is null, both are null and the call fails with "Invalid
			// parameters".
			savePushNotificationDetails(EXTENDED_LOG, serialNo, null, uuid, theAccessor,
					thePreferences, new BasicBinaryCallback()
					{

						@Override
						public void success(boolean result)
						{
							savePhoneInfo(EXTENDED_LOG, uuid, serialNo, theAccessor, thePreferences,
									phoneReportCallback);
						}

						// A push registration failure does not stop the chain; both outcomes lead
						// to savePhoneInfo.
						@Override
						public void fail(KeyCallbackError error)
						{
							// Log the error and continue, since the other
							// reporting steps do not depend on it.
							theAccessor
									.onLog(THREAD_TAG, 3,
											"savePushNotificationDetails() failed. Continue reporting process.");
							savePhoneInfo(EXTENDED_LOG, uuid, serialNo, theAccessor, thePreferences,
									phoneReportCallback);
						}
					});
		}
		catch (Exception e)
		{
			theIBKey.theAccessor.onLog(THREAD_TAG, 4,
					"checkScanPendingReviewed() hit an exception in execution");
			theIBKey.theAccessor.onLogError(THREAD_TAG, "Exception: ", e);
			phoneReportCallback.fail(KeyCallbackError.ERROR);
		}

	}

	/**
	 * Sends device details, and a security flag on jailbroken devices, before banking is queried.
	 * Exceptions thrown inside checkBankingForReporting, including JSON shape errors, land in this
	 * method's catch block and fail the report with ERROR.
	 */
	public final void savePhoneInfo(final boolean EXTENDED_LOG, final String uuid, final String serialNo,
			final IPlatformAccessor theAccessor, final Preferences thePreferences,
			final PhoneReportCallback phoneReportCallback)
	{
		try
		{

			String recordSecurityFeatureResponse = "";

			// The server expects an integer, so the accessor's boolean is sent as 1 for enabled
			// and 0 for disabled.
			int seamlessAuthWithQRCodeEnabled = theAccessor.isSeamlessAuthWithQRCodeEnabled() ? 1
					: 0;
			// Send the phone info to the server.

			String recordPhoneInfoResponse = theIBKeyHTTPClient.recordPhoneInfo2(EXTENDED_LOG,
					IBKey.devLogs, serialNo, theIBKey.os, theIBKey.carrierName,
					theIBKey.countryCode, theIBKey.appVersion, uuid, theIBKey.storageType,
					seamlessAuthWithQRCodeEnabled, theIBKey.mgmtUrl, theAccessor);

			if (EXTENDED_LOG)
			{
				theAccessor.onLog(THREAD_TAG, 2,
						"recordPhoneInfo2Response: " + recordPhoneInfoResponse);
			}

			JSONObject recordHasErrorJSON = new JSONObject(recordPhoneInfoResponse);
			// Only the presence of an ERROR key counts as failure here; the response's RESULT
			// value is not checked.
			if (recordHasErrorJSON.has("ERROR"))
			{

				theAccessor.onLog(THREAD_TAG, 4,
						"(reporting) recordPhoneInfo2Response: " + recordPhoneInfoResponse);
				phoneReportCallback.fail(KeyCallbackError.ERROR);
				return;
			}

			// Only send if rooted/jailbroken
			if (theIBKey.jailbroken)
			{
				// The literal "T" is sent as the feature value. This call is made only when the
				// key reports a rooted or jailbroken device.
				recordSecurityFeatureResponse = theIBKeyHTTPClient.recordSecurityFeature(
						EXTENDED_LOG, IBKey.devLogs, uuid, serialNo, "T", theIBKey.mgmtUrl,
						theAccessor);

				if (EXTENDED_LOG)
				{
					theAccessor.onLog(THREAD_TAG, 2,
							"recordSecurityFeatureResponse: " + recordSecurityFeatureResponse);
				}

				JSONObject recordSecurityFeatureResponseJson = new JSONObject(
						recordSecurityFeatureResponse);

				if (recordSecurityFeatureResponseJson.has("ERROR"))
				{

					theAccessor.onLog(THREAD_TAG, 4,
							"(reporting) recordSecurityFeatureResponse: "
									+ recordSecurityFeatureResponse);
					phoneReportCallback.fail(KeyCallbackError.ERROR);
					return;
				}
				// A true RESULT is logged but does not stop the report, so banking is still
				// checked.
				if (recordSecurityFeatureResponseJson.optBoolean("RESULT"))
				{
					theAccessor
							.onLog(THREAD_TAG, 4,
									"sendSecurityFeature(): Server reported that the app is jailbroken. This is not a breaking error.");
				}
			}

			checkBankingForReporting(EXTENDED_LOG, uuid, serialNo, theAccessor, thePreferences,
					phoneReportCallback);

		}
		catch (Exception e)
		{
			theAccessor.onLog(THREAD_TAG, 4,
					"reportToServer() inner hit an exception in execution");
			theAccessor.onLogError(THREAD_TAG, "Exception: ", e);
			phoneReportCallback.fail(KeyCallbackError.ERROR);
		}
	}

	/**
	 * Parses the banking response, caches each service in Preferences and delivers everything to
	 * the callback. JSONException from malformed service entries is thrown to the caller,
	 * savePhoneInfo.
	 */
	public final void checkBankingForReporting(final boolean EXTENDED_LOG, final String uuid,
			final String serialNo, final IPlatformAccessor theAccessor,
			final Preferences thePreferences, final PhoneReportCallback phoneReportCallback)
			throws TransactionData.TransactionState.TransactionStateType.UnknownTransactionStateTypeException,
			JSONException
	{
		// Check for: Banking present or not => Array of Debit cards => Array of Direct
		// Debit accounts => Check Scan
		theAccessor.onLog(THREAD_TAG, 2, "Check Debit Card for Reporting start");

		String checkBankingResponse = theIBKeyHTTPClient.checkBanking(EXTENDED_LOG, uuid, serialNo,
				theIBKey.mgmtUrl, theAccessor);

		if (checkBankingResponse == null || checkBankingResponse.isEmpty())
		{
			theAccessor.onLog(THREAD_TAG, 4,
					"(reporting) checkBankingResponse is empty");
			phoneReportCallback.fail(KeyCallbackError.SERVER_ERROR);
			return;
		}

		JSONObject checkBankingResponseJSONObject = new JSONObject(checkBankingResponse);

		String loggedResponse = "";
		// A masked copy of the response is built only when it will be logged: with extended
		// logging on, or when an ERROR must be logged. The masking needs a second JSON parse.
		if (EXTENDED_LOG || checkBankingResponseJSONObject.has("ERROR"))
		{
			loggedResponse = obfuscateCheckBankingResponse(checkBankingResponse, theAccessor);
		}

		if (EXTENDED_LOG)
		{
			theAccessor.onLog(THREAD_TAG, 2,
					"(reporting) checkBankingResponse: " + loggedResponse);
		}

		// These stay null when the matching service section is absent, and they reach the callback
		// as null in that case.
		ArrayList<DebitCard> debitCards = null;
		ArrayList<DebitCardMerchant> directPayMerchants = null;
		DirectDebitsAccount[] directDebitsAccounts = null;
		CheckScanAccount[] checkScanAccounts = null;
		// We can now separate out the different services by their names
		boolean bankingAvailable = false;
		boolean hasDebitCard = false;
		boolean directDebitAvailable = false;
		boolean checkScanAvailable = false;
		if (checkBankingResponseJSONObject.has("ERROR"))
		{
			// The server's error string is mapped to a KeyCallbackError, so the caller sees the
			// specific error rather than a generic one.
			KeyCallbackError errorCode = IBKey.generalErrorInterpreter(checkBankingResponseJSONObject
					.getString("ERROR"));
			theAccessor.onLog(THREAD_TAG, 4,
					"(reporting) checkBankingResponse: " + loggedResponse);
			phoneReportCallback.fail(errorCode);
			return;
		}

		// Unless an error occurred ..

		bankingAvailable = checkBankingResponseJSONObject.optBoolean("BANKING", false);

		// BANKING_AVAILABLE is stored on every successful response, defaulting to false when the
		// BANKING key is missing.
		thePreferences.storeStringValue("BANKING_AVAILABLE", String.valueOf(bankingAvailable));

		JSONObject services = checkBankingResponseJSONObject.optJSONObject("SERVICES");

		if (services != null)
		{
			JSONObject directDebit = services.optJSONObject("DIRECT_DEBIT");
			JSONObject debitCard = services.optJSONObject("DEBIT_CARD");
			JSONObject checkScan = services.optJSONObject("CHECK_SCAN");

			if (directDebit != null)
			{
				// When ACCOUNT_LIST is missing, String.valueOf stores "null" below. That value is
				// removed again further down, because directDebitAvailable stays false.
				JSONArray accountList = directDebit.optJSONArray("ACCOUNT_LIST");

				// Each array entry must be a JSON object, or getJSONObject throws. An empty list
				// gives a zero-length array and leaves direct debit unavailable.
				if (accountList != null)
				{
					int listSize = accountList.length();

					// Length of the accounts list as reported
					directDebitsAccounts = new DirectDebitsAccount[listSize];
					for (int i = 0; i < listSize; i++)
					{
						JSONObject dda = accountList.getJSONObject(i);
						directDebitsAccounts[i] = DirectDebitsAccount.fromJSON(dda);
					}

					if (listSize > 0)
					{
						directDebitAvailable = true;
					}
				}

				thePreferences.storeStringValue("DIRECT_DEBIT_ACCOUNTS",
						String.valueOf(accountList));

			}
			// 1. check if debit cards exist:
			// 1.1) loop through all PRNs AND merchants sections and build out a list of them.
			if (debitCard != null)
			{
				// 1.1 first time, save the PRNs
				JSONArray prnArray = debitCard.optJSONArray("DC_PRN");
				// The list is non-null, possibly empty, whenever a DEBIT_CARD section exists. This
				// lets the callback tell "section with no cards" apart from "no section".
				debitCards = new ArrayList<DebitCard>();
				if (prnArray != null && prnArray.length() > 0)
				{
					for (int i = 0; i < prnArray.length(); i++)
					{
						// Each PRN entry is a two-element array, for example ["abc", true]: index
						// 0 is the card identifier string and index 1 its boolean flag.
						JSONArray card = prnArray.getJSONArray(i);
						DebitCard debitCardObj = new DebitCard(card.getString(0), card.getBoolean(1));
						debitCards.add(debitCardObj);
					}
					hasDebitCard = true;
					thePreferences.storeStringValue("DEBIT_CARDS", prnArray.toString());
				}
				else
				{
					theAccessor
							.onLog(THREAD_TAG, 2,
									"No debit cards reported by server");
				}
				// The merchant list is null unless DC_MERCHANTS is present. Each merchant needs
				// NAME, TIMEOUT and TRANSLATE_NAME, or a JSONException is thrown.
				if (debitCard.has("DC_MERCHANTS"))
				{
					JSONArray merchantsArray = debitCard.optJSONArray("DC_MERCHANTS");

					directPayMerchants = new ArrayList<DebitCardMerchant>();
					if (merchantsArray.length() > 0)
					{
						for (int i = 0; i < merchantsArray.length(); i++)
						{
							JSONObject merchant = merchantsArray.getJSONObject(i);
							directPayMerchants.add(new DebitCardMerchant(merchant.getString("NAME"),
									merchant.getInt("TIMEOUT"),
									merchant.getBoolean("TRANSLATE_NAME")));
						}

						// The cached merchants and their update time, in Unix seconds, are
						// overwritten only for a non-empty list. An empty list leaves any earlier
						// cached list in place.
						thePreferences.storeStringValue("DC_MERCHANTS", merchantsArray.toString());
						thePreferences.storeStringValue("MERCHANT_LIST_UPDATED_AT",
								String.valueOf(System.currentTimeMillis() / 1000));
					}
					else
					{
						theAccessor.onLog(THREAD_TAG, 2,
								"No debit card merchants reported by server.");
					}
				}
			}
			else
			{
				theAccessor.onLog(THREAD_TAG, 2,
						"No debit cards reported by server");
			}

			if (checkScan != null)
			{
				JSONArray accountList = checkScan.optJSONArray("ACCOUNT_LIST");
				// The disclaimer is stored only when it arrives, so an earlier cached disclaimer
				// survives a response without one.
				String disclaimerHTML = checkScan.optString("disclaimer_html", null);

				if (accountList != null)
				{
					int listSize = accountList.length();

					// Length of the accounts list as reported
					checkScanAccounts = new CheckScanAccount[listSize];
					for (int i = 0; i < listSize; i++)
					{
						JSONObject dda = accountList.getJSONObject(i);
						checkScanAccounts[i] = CheckScanAccount.fromJSON(dda);
					}

					if (listSize > 0)
					{
						checkScanAvailable = true;
					}
				}

				if (disclaimerHTML != null)
				{
					thePreferences.storeStringValue("CHECK_SCAN_DISCLAIMER_HTML", disclaimerHTML);
				}
				else
				{
					theAccessor
							.onLog(THREAD_TAG, 4,
									"Disclaimer for Deposit Check didn't arrive from backend, but it should always arrive.");
				}

				thePreferences.storeStringValue("CHECK_SCAN_ACCOUNTS", String.valueOf(accountList));
			}
		}

		// Each availability flag is always written. The cached account or card data is removed
		// whenever its flag is false, so stale lists never outlive a report that found none.
		thePreferences.storeStringValue("DIRECT_DEBIT_AVAILABLE", Boolean
				.toString(directDebitAvailable));
		// If direct debit is not present, reset
		if (!directDebitAvailable)
		{
			thePreferences.removeValue("DIRECT_DEBIT_ACCOUNTS");
		}
		thePreferences.storeStringValue("HAS_ASSOCIATED_DEBIT_CARD", String.valueOf(hasDebitCard));
		// If associated debit card is not present, reset
		if (!hasDebitCard)
		{
			thePreferences.removeValue("DEBIT_CARDS");
		}

		thePreferences.storeStringValue("CHECK_SCAN_AVAILABLE", Boolean
				.toString(checkScanAvailable));
		// If check scan is not present, reset
		if (!checkScanAvailable)
		{
			thePreferences.removeValue("CHECK_SCAN_ACCOUNTS");
		}

		// Store in Unix Date
		thePreferences.storeStringValue("LAST_REPORTED_AT",
				String.valueOf(System.currentTimeMillis() / 1000));

		// Only counts are logged for cards and direct debit accounts, not their identifiers.
		String debitCardsLogged = debitCards != null ? debitCards.size() + " debit card" : null;
		String directPayMerchantsLogged = directPayMerchants != null ? directPayMerchants.toString()
				: null;
		String directDebitAccountsLogged = directDebitsAccounts != null ? directDebitsAccounts.length
				+ " account"
				: null;

		theAccessor.onLog(
				THREAD_TAG,
				2,
				"Report to server successful: " + bankingAvailable + " | " + hasDebitCard + " | "
						+ debitCardsLogged + " | " + directPayMerchantsLogged + " | "
						+ directDebitAccountsLogged);

		// This is the chain's only success callback. checkScanAccounts is null when the section or
		// its list is absent, and an empty array when the list is empty.
		phoneReportCallback.success(hasDebitCard, debitCards, directPayMerchants, bankingAvailable,
				directDebitAvailable, directDebitsAccounts, checkScanAvailable, checkScanAccounts);
	}

	/**
	 * @throws JSONException
	 */
	public final String obfuscateCheckBankingResponse(String checkBankingResponse, IPlatformAccessor theAccessor)
			throws JSONException
	{
		// Works on its own parse of the string, so the object used for the real banking data keeps
		// its unmasked values.
		JSONObject checkBankingResponseJSON = new JSONObject(checkBankingResponse);
		JSONObject services = checkBankingResponseJSON.optJSONObject("SERVICES");
		if (services != null)
		{
			JSONObject directDebit = services.optJSONObject("DIRECT_DEBIT");
			if (directDebit != null)
			{
				JSONArray accountList = directDebit.optJSONArray("ACCOUNT_LIST");
				if (accountList != null)
				{
					for (int i = 0; i < accountList.length(); i++)
					{
						JSONObject dda = accountList.getJSONObject(i);
						// In each direct debit account, acct_id and ib_acct_id are passed through
						// the accessor's log masking. A missing id is masked as an empty string
						// and is then present in the logged copy.
						dda.put("acct_id", theAccessor.obfuscateForLog(dda.optString("acct_id", "")));
						dda.put("ib_acct_id", theAccessor.obfuscateForLog(dda.optString("ib_acct_id",
								"")));
						accountList.put(i, dda);
					}
					directDebit.put("ACCOUNT_LIST", accountList);
					services.put("DIRECT_DEBIT", directDebit);
				}
			}

			JSONObject debitCard = services.optJSONObject("DEBIT_CARD");
			if (debitCard != null)
			{
				JSONArray prnArray = debitCard.optJSONArray("DC_PRN");
				if (prnArray != null)
				{
					for (int i = 0; i < prnArray.length(); i++)
					{
						JSONArray card = prnArray.getJSONArray(i);
						// Only index 0 of each card, the identifier, is masked; the boolean at
						// index 1 is logged as is.
						card.put(0, theAccessor.obfuscateForLog(card.optString(0, "")));
						prnArray.put(i, card);
					}
					debitCard.put("DC_PRN", prnArray);
					services.put("DEBIT_CARD", debitCard);
				}
			}

			checkBankingResponseJSON.put("SERVICES", services);
		}
		// Check scan accounts and fields outside SERVICES are returned unchanged.
		return checkBankingResponseJSON.toString();
	}

	/**
	 * Send registration data for push notification message (endpoint)
	 * 
	 * @param uuid
	 *            - set (with previousUuid null) to register a new endpoint
	 * @param previousUuid
	 *            - set (with uuid null) to update the details of an existing endpoint
	 */

	public final void savePushNotificationDetails(final boolean EXTENDED_LOG, final String uuid,
			final String previousUuid, String newUuid, IPlatformAccessor theAccessor,
			Preferences thePreferences, BasicBinaryCallback callback)
	{
		theAccessor.onLog(THREAD_TAG, 2,
				"savePushNotificationDetails() called");

		try
		{

			String recordPushDetailsResponse = "";

			String endpoint = theAccessor.getEndpointUrl();
			int idx = endpoint == null ? -1 : endpoint.indexOf("://");
			String protocol = (idx == -1) ? PushDispatcher.cloudMessagesProtocol() : endpoint
					.substring(0, idx);
			// The registration time is sent in Unix seconds.
			String now = String.valueOf(System.currentTimeMillis() / 1000);

			if (EXTENDED_LOG)
				theAccessor.onLog(THREAD_TAG, 2, "endpoint URL: " + endpoint
						+ "; protocol=" + protocol);
			if (endpoint == null || endpoint.isEmpty())
			{
				theAccessor
						.onLog(THREAD_TAG, 2,
								"endpoint registration skipped because endpoint value is empty");
				callback.success(false);
				return;
			}

			if (uuid != null && previousUuid == null)
			{
				// The register call takes uuid as the record's identifier. The update call below
				// takes previousUuid in the same position, and both send newUuid alongside it.
				recordPushDetailsResponse = theIBKeyHTTPClient.recordPushDetails(EXTENDED_LOG,
						IBKey.devLogs, uuid, newUuid, protocol, endpoint, now, theIBKey.mgmtUrl,
						theAccessor);
			}

			else if (uuid == null && previousUuid != null)
			{
				recordPushDetailsResponse = theIBKeyHTTPClient.updatePushDetails(EXTENDED_LOG,
						IBKey.devLogs, previousUuid, newUuid, protocol, endpoint, now,
						theIBKey.mgmtUrl, theAccessor);
			}
			else
			{
				theAccessor.onLog(THREAD_TAG, 3, "Invalid parameters");
				callback.fail(KeyCallbackError.ERROR);
				return;
			}

			if (EXTENDED_LOG)
				theAccessor.onLog(THREAD_TAG, 2,
						"(reporting) recordPushDetailsResponse: " + recordPushDetailsResponse);

			JSONObject regEndpointResponseJson = new JSONObject(recordPushDetailsResponse);

			// Both an ERROR key and a RESULT that is missing or false count as failure, since
			// optBoolean defaults to false.
			if (regEndpointResponseJson.has("ERROR"))
			{
				theAccessor.onLog(THREAD_TAG, 2,
						"endpoint registration failed with " + recordPushDetailsResponse);
				callback.fail(KeyCallbackError.ERROR);
				return;
			}

			if (!regEndpointResponseJson.optBoolean("RESULT"))
			{
				theAccessor.onLog(THREAD_TAG, 2,
						"endpoint registration failed with " + recordPushDetailsResponse);
				callback.fail(KeyCallbackError.ERROR);
				return;
			}

			theAccessor.onLog(THREAD_TAG, 2,
					"Push notification details saved: " + recordPushDetailsResponse);
			callback.success(true);

		}
		catch (Exception e)
		{
			theAccessor.onLog(THREAD_TAG, 4,
					"savePushNotificationDetails() hit an exception in execution");
			theAccessor.onLogError(THREAD_TAG, "Exception: ", e);
			callback.fail(KeyCallbackError.ERROR);
		}
	}

	/**
	 * Check whether to report
	 * 
	 * @return boolean: Whether reporting should occur or not
	 */
	public boolean reportNeeded(final boolean EXTENDED_LOG, final IPlatformAccessor theAccessor)
	{
		theAccessor
				.onLog(THREAD_TAG, 1, "ReportNeeded start");

		/**
		 * Algorithm:
		 * 
		 * 1. Determine if there's a recorded past date of report.
		 * 
		 * No: Yes Return
		 * 
		 * Yes: 2. Is current date earlier than recorded past date?
		 * 
		 * Yes: Yes Return
		 * 
		 * No: 3. Has current date exceeded past date by more than 20 hours?
		 * 
		 * No: No Return Yes: Yes Return
		 */

		Preferences thePreferences = new Preferences();
		// Initialize Preferences
		thePreferences.initialize(theAccessor);

		// only report if app is activated.
		boolean appActivated = IBKey.isAppActivatedLite(EXTENDED_LOG, theAccessor);
		// An inactive app never reports, even if no report time is stored.
		if (!appActivated)
		{
			theAccessor.onLog(THREAD_TAG,
					3, "App is not activated, we should not report until app is activated.");
			return false;
		}

		// 1. check is there's a recorded value
		String previousReportDateString = thePreferences.fetchStringValue("LAST_REPORTED_AT");
		long previousReportDate = 0;

		// there isn't (likely this is the first time we're reporting)
		if (previousReportDateString == null || previousReportDateString.isEmpty())
		{
			theAccessor.onLog(THREAD_TAG,
					3, "No date for when we last reported to the server. Report needed.");
			return true;
		}
		else
		{
			// store the string as a number
			previousReportDate = Long.parseLong(previousReportDateString);
		}

		// get today's date in unix time
		long today = System.currentTimeMillis() / 1000;

		// 2. Check that the clock hasn't been set back
		if (today < previousReportDate)
		{
			theAccessor.onLog(THREAD_TAG,
					3,
					"Current date passed in to reportNeeded() is earlier than the recorded date of last report");
			return true;
		}

		// 3. check that it's been more than a specified time since last report.
		// over 20 hours = 72000 sec
		if (previousReportDate + 72000 < today)
		{
			theAccessor.onLog(THREAD_TAG,
					1, "ReportNeeded response: " + true);
			return true;
		}
		else
		{
			theAccessor.onLog(THREAD_TAG,
					1, "ReportNeeded response: " + false);
			return false;
		}

	}

}
