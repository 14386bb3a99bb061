package AlvoVik;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public interface for IBKey Adduser QR request.
 * This mechanism allows to add a new user to an already activated App using QR Code Session ID.
 */
public class IBKeyAdduserQR 
{
	// Instance variables
	public IBKey theIBKey;
	/**
	 * Each instance makes its own client, used for the init request and both QR calls.
	 */
	public IBKeyHTTPClient theIBKeyHTTPClient;

/**
 * Creates an instance of IBKeyAdduserQR.
 * @param the_ibkey - common instance object to share methods
 */
	public IBKeyAdduserQR(IBKey the_ibkey)
	{
		theIBKey = the_ibkey;
		theIBKeyHTTPClient = new IBKeyHTTPClient();
	}
	
/**
 * Performs the adduser call sequence for QR Code Session ID authentication.
 * @param debug - logging for debug purposes
 * @param sessionId - session ID provided by a user registered for QR code authentication 
 * @param userId - the user ID for additional user
 * @param password - the password or PIN
 * @param serverEnvironment - the server environment
 * @param platformAccessor - common third-party API
 * @param theCallback - callback interface methods
 */
	public void activateWithQRCode(boolean debug, String sessionId, String userId, String password, ServerEnvironment serverEnvironment, IPlatformAccessor platformAccessor, BasicCallback theCallback)
	{
		// Only JSONException and NoSuchAlgorithmException are caught; other runtime exceptions,
		// such as a null callback or accessor, propagate to the caller.
		try
		{
			if (debug) { platformAccessor.onLog("IBKey Adduser QR", 1, "activateWithQRCode called"); }

			// 1. A server environment is required.
			if (serverEnvironment == null)
			{
				platformAccessor.onLog("IBKey Adduser QR", 4, "activateWithQRCode(): No Server Environment.");
				theCallback.fail(KeyCallbackError.NO_SERVER_ENVIRONMENT);
				return;
			}

			// 2. Check network status before proceeding.
			if (!IBKeyCore.networkStatus(platformAccessor, theCallback))
			{
				return;
			}

			// 3. Validate the session id
			if (!IBKeyUtils.validateQRCodeSessionId(sessionId))
			{
				platformAccessor.onLog("IBKey Adduser QR", 4, "activateWithQRCode(): SessionID is malformed.");
				theCallback.fail(KeyCallbackError.QR_CODE_SESSION_ID_MALFORMED);
				return;
			}

			// 4. Check if the app is activated
			if (!theIBKey.isAppActivated(debug, platformAccessor, theIBKey.theFileUtils))
			{
				platformAccessor.onLog("IBKey Adduser QR", 4, "Error: app is not activated yet");
				theCallback.fail(KeyCallbackError.APP_NOT_ACTIVATED);
				return;
			}

			// 5. Read the keys of the activation user
			JSONObject appKeysData = PhoneAuthUtils.phoneAuthReadKeys(debug, userId, password, theIBKey.theFileUtils, theIBKey.thePreferences, platformAccessor);
			if (appKeysData != null)
			{
				String serialNo = appKeysData.optString("serialNo","");
				String ocraKey = appKeysData.optString("ocraKey","");
				// The stored counter is used unchanged here and is not incremented before the keys
				// are saved again.
				int counter = appKeysData.optInt("counter",1);

				// 6. Get qrcodes URL from IBKeyNetwork
				String url = IBKeyNetwork.qrcodesUrl(serverEnvironment);

				// 7. Init the framework
				if (!IBKeyCore.runInitRequest(debug, "QR_CODE_ADDUSER", url, platformAccessor, theIBKeyHTTPClient, theIBKey, theCallback))
				{
					return;
				}

				// 8. Get the JSON data for the startQRCodeAdduser
				String qrcodeResponse = theIBKeyHTTPClient.startQRCodeAdduser(debug, sessionId, url, platformAccessor);
				if (debug) { platformAccessor.onLog("IBKey Adduser QR", 1, "startQRCodeAdduser HTTP response: " + qrcodeResponse); }

				JSONObject responseJSON = new JSONObject(qrcodeResponse);
				String error = responseJSON.optString("ERROR");
				// An absent ERROR key reads as an empty string, so the start call is treated as
				// successful.
				if (error.isEmpty()) // got no error message from server
				{
					// 9. Generate crypto data for completeQRCodeAdduser
					String algo = responseJSON.optString("ALGO", null);
					// A missing HASH_ALGO stays null and is handed directly to the digest helper.
					String hashAlgo = responseJSON.optString("HASH_ALGO", null);
					String challenge = responseJSON.optString("CHALLENGE", "");
					String challengeNoSpaces = challenge.replaceAll(" ", "");
					String question = ProtocolUtilWeb.challengeToQuestion(challengeNoSpaces);
					String userIdHashed = ProtocolUtilWeb.messageDigestMultiple(hashAlgo, userId).toUpperCase();
					// The OCRA response is computed from the stored key and counter, with no
					// Diffie-Hellman exchange, because this device already holds the keys.
					String ocra = OCRAAlgorithm.generateOCRA(algo, ocraKey, Integer.toHexString(counter), question, userIdHashed, "", "");

					// 10. Call completeQRCodeAdduser
					 String completeResponse = theIBKeyHTTPClient.completeQRCodeAdduser(debug, ocra, serialNo, platformAccessor.getIBKeyType(), url, platformAccessor);
					 if (debug) { platformAccessor.onLog("IBKey Adduser QR", 2, "completeQRCodeAdduser() response: " + completeResponse); }

					 JSONObject completeResponseJSON = new JSONObject(completeResponse);
				     
					// A null default separates an absent ERROR key from an empty one; any present
					// value, even an empty one, is reported as an error.
					String completeError = completeResponseJSON.optString("ERROR", null);
					if (completeError == null)
					{
						 boolean completeResultOK = completeResponseJSON.optBoolean("RESULT");
						 boolean completeActivatiionOK = completeResponseJSON.optBoolean("ACTIVATION_RESULT");
						 // Both RESULT and ACTIVATION_RESULT must be true, and a missing flag
						 // reads as false.
						 if (completeResultOK && completeActivatiionOK)
						 {
							 // The new user gets the same key data under its own user ID and
							 // password; the success callback fires only if this save works.
							 if (PhoneAuthUtils.phoneAuthSaveKeys(debug, userId, password, appKeysData, theIBKey.theFileUtils, theIBKey.thePreferences, platformAccessor))
							 {
								 platformAccessor.onLog("IBKey Adduser QR", 2, "Additional user's keys saved. Add user successful.");
								 theCallback.success();
							 }
							 else
							 {
								 // Failed to save keys
								 platformAccessor.onLog("IBKey Adduser QR", 3, "Could not save keys data. Add user failed.");
								 theCallback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
								 return;
							 }
						 }
						 else
						 {
							 // server reported unsuccessful adduser activation
							 platformAccessor.onLog("IBKey Adduser QR", 3, "completeQRCodeAdduser() could not activate, try again later");
							 platformAccessor.onLog("IBKey Adduser QR", 4, "completeResponse: " + completeResponse);
							 theCallback.fail(KeyCallbackError.ACTIVATION_FAILED);
							 return;
						 }
					}
					else // server returned error from completeQRCodeAdduser call
					{
						// Server returned error, report
						platformAccessor.onLog("IBKey Adduser QR", 4, "completeQRCodeAdduser error: " + completeError);
						theCallback.fail(KeyCallbackError.ERROR);
						return;
					}
					 
				}
				else // got an error from server after startQRCodeAdduser request
				{
					// The codes are compared ignoring case, and any other code falls through to
					// the generic ERROR.
					if ("INVALID_QR_CODE".equalsIgnoreCase(error))
					{
						platformAccessor.onLog("IBKey Adduser QR", 4, "Invalid Session ID. " + error);
						theCallback.fail(KeyCallbackError.QR_CODE_SESSION_ID_INVALID);
					}
					else if ("NOT_ELIGIBLE".equalsIgnoreCase(error))
					{
						platformAccessor.onLog("IBKey Adduser QR", 4, "Account is not eligible to activate. " + error);
						theCallback.fail(KeyCallbackError.QR_CODE_SESSION_ID_NOT_ELIGIBLE);
					}
					else
					{
						platformAccessor.onLog("IBKey Adduser QR", 4, "startQRCodeAdduser error: " + error);
						theCallback.fail(KeyCallbackError.ERROR);
					}
					return;
				}
			}
			else
			{
				// Failed to read keys storage
				platformAccessor.onLog("IBKey Adduser QR", 3, "Could not read keys storage");
				theCallback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
				return;
			}
		}
		catch (JSONException e)
		{
			platformAccessor.onLog("IBKey Adduser QR", 4, "activateWithQRCode() failed");
			platformAccessor.onLogError("IBKey Adduser QR", "Exception: ", e);
			theCallback.fail(KeyCallbackError.ERROR);
		}
		catch (NoSuchAlgorithmException e)
		{
			platformAccessor.onLog("IBKey Adduser QR", 4, "activateWithQRCode() failed");
			platformAccessor.onLogError("IBKey Adduser QR", "Exception: ", e);
			theCallback.fail(KeyCallbackError.ERROR);
		}
	}
}
