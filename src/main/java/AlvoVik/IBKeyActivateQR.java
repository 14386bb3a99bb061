/*
 * Activates the app for its first user from a QR code session ID. Inputs and state are checked
 * first, then an init request runs against the qrcodes URL. The server's start response supplies
 * an OCRA suite, a challenge, a modulus and exponent, and Diffie-Hellman parameters. From these
 * the method derives a shared secret and an OCRA key, and sends an OCRA response with the
 * encrypted credentials to the complete call. On success the key, counter and serial number are
 * collected in the ocra field and saved; every other outcome fails the callback and returns.
 */
package AlvoVik;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Public interface for IBKey activate device request using QR Code Session ID method. 
 */
public class IBKeyActivateQR 
{
	// Instance variables
	public IBKey theIBKey;
	public IBKeyHTTPClient theIBKeyHTTPClient;
	
	/**
	 * Filled only after a completed activation that returns a serial number. Because it is an
	 * instance field, a second call on the same instance overwrites its keys. The local String
	 * named ocra inside the method shadows it, which is why the save step writes through
	 * this.ocra.
	 */
	public JSONObject ocra = new JSONObject();
	
	public IBKeyActivateQR(IBKey the_ibkey)
	{
		theIBKey = the_ibkey;
		// The same client is used for the init request, the start call and the complete call, in
		// that order.
		theIBKeyHTTPClient = new IBKeyHTTPClient();
	}

/**
 * Performs the activation call sequence for QR Code Session ID authentication.
 * @param debug - logging for debug purposes
 * @param sessionId - session ID provided by a user registered for QR code authentication
 * @param userId - the user ID for user into which the IBKey application should be activated
 * @param password - the password or PIN of a user in which the app should authenticate with
 * @param serverEnvironment - provider for server environment applicable to this method
 * @param platformAccessor - common third-party API
 * @param theCallback - callback interface methods
 */
	public void activateWithQRCode(boolean debug, String sessionId, String userId, String password, ServerEnvironment serverEnvironment, IPlatformAccessor platformAccessor, BasicCallback theCallback)
	{		
		try
		{
			if (debug) { platformAccessor.onLog("IBKey Activate QR", 1, "activateWithQRCode called"); }

			// 1. A server environment is required.
			if (serverEnvironment == null)
			{
				platformAccessor.onLog("IBKey Activate QR", 4, "activateWithQRCode(): No Server Environment.");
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
				platformAccessor.onLog("IBKey Activate QR", 4, "activateWithQRCode(): SessionID is malformed.");
				theCallback.fail(KeyCallbackError.QR_CODE_SESSION_ID_MALFORMED);
				return;
			}

			// 4. Check that the app is not already activated
			if (theIBKey.isAppActivated(debug, platformAccessor, theIBKey.theFileUtils))
			{
				platformAccessor.onLog("IBKey Activate QR", 4, "Error: app is already activated");
				theCallback.fail(KeyCallbackError.APP_ALREADY_ACTIVE);
				return;
			}
			
			// 5. Get qrcodes URL from IBKeyNetwork
			String url = IBKeyNetwork.qrcodesUrl(serverEnvironment);

			// 6. Init the framework
			if (!IBKeyCore.runInitRequest(debug, "QR_CODE_ACTIVATION", url, platformAccessor, theIBKeyHTTPClient, theIBKey, theCallback))
			{
				return;
			}
				
			// 7. Get the JSON data for the startQRCodeActivation
			String qrcodeResponse = theIBKeyHTTPClient.startQRCodeActivation(debug, sessionId, url, platformAccessor);
			if (debug) { platformAccessor.onLog("IBKey Activate QR", 1, "startQRCodeActivation HTTP response: " + qrcodeResponse); }
			
			JSONObject qrcodeResponseJSON = new JSONObject(qrcodeResponse);
			String error = qrcodeResponseJSON.optString("ERROR");
			// Here optString without a default returns "" when ERROR is absent, so an empty value
			// means the server reported no error.
			if (error.isEmpty())
			{
				String algo = qrcodeResponseJSON.optString("ALGO", null);
				String exponent = qrcodeResponseJSON.optString("EXPONENT", null);
				String modulus = qrcodeResponseJSON.optString("MODULUS", null);
				String hashAlgo = qrcodeResponseJSON.optString("HASH_ALGO", null);
				String challenge = qrcodeResponseJSON.optString("CHALLENGE", "");
				String challengeNospaces = challenge.replaceAll(" ", "");
				
				// getJSONObject throws if "dh" is missing, and the catch block then reports ERROR.
				JSONObject diffieHellman = qrcodeResponseJSON.getJSONObject("dh");
				String dhPrime = diffieHellman.optString("p", null);
				String dhA = diffieHellman.optString("A", null);
				String dhg = diffieHellman.optString("g", null);
				String dhChallenge = diffieHellman.optString("challenge", null);
				
				// A null value from the optString lookups above makes the BigInteger constructor
				// throw, which also ends in the catch block.
				BigInteger biP = new BigInteger(dhPrime, 16);
				BigInteger biA = new BigInteger(dhA, 16);
				BigInteger biG = new BigInteger(dhg, 16);
				BigInteger biChallenge = new BigInteger(dhChallenge, 16);
	            
	            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
				// b is the private exponent, uniformly chosen in the range 0 ≤ b < 2^256.
				BigInteger biB = new BigInteger(256, random);
				
				// The shared secret is A^b mod p. The server can compute the same value from the B
				// sent below. toByteArray is big-endian two's complement, so it may carry a
				// leading zero byte.
				byte[] calculatedHashBytes = biA.modPow(biB, biP).toByteArray();
				BigInteger biHashedNumber = ProtocolUtilWeb.messageDigestFromBytesBI(hashAlgo, calculatedHashBytes);
				
				// B = g^b mod p is sent to the server as hex in the complete call.
				BigInteger biDHResponse = biG.modPow(biB, biP);
				
				byte[] responseByteArray = biChallenge.toByteArray();
				byte[] hashedNumberByteArray = biHashedNumber.toByteArray();
				// Digests the challenge bytes followed by the hashed secret bytes. The result is
				// sent as hex alongside B.
				BigInteger sharedKeyDigest = ProtocolUtilWeb.messageDigestFromBytesBI(hashAlgo, responseByteArray, hashedNumberByteArray);
				
				byte[] dhResponseHashedBytes = CipherUtilitiesWeb.getHashForAlgo(hashAlgo, biHashedNumber.toByteArray());
				// Signum 1 keeps the value non-negative. toString(16) gives lowercase hex without
				// leading zeros, so the bytes {0x0A, 0xFF} become "aff".
				String sharedKeyHexStringForOCRA = new BigInteger(1, dhResponseHashedBytes).toString(16);
				
				// The OCRA key is the digest of that hex string's ASCII bytes followed by the
				// password's ASCII bytes. The same key is stored on success.
				String app_ocraKey = ProtocolUtilWeb.messageDigestFromBytes(hashAlgo, sharedKeyHexStringForOCRA.getBytes(StandardCharsets.US_ASCII), password.getBytes(StandardCharsets.US_ASCII));
				String question = ProtocolUtilWeb.challengeToQuestion(challengeNospaces);
				String userIdDigested = ProtocolUtilWeb.messageDigestMultiple(hashAlgo, userId).toUpperCase();
				// The first activation uses counter 1, sent as hex "1", and the same 1 is stored
				// with the keys.
				int counter = 1;
				String ocra = OCRAAlgorithm.generateOCRA(algo, app_ocraKey, Integer.toHexString(counter), question, userIdDigested, "", "");
								
				BigInteger biExponent = new BigInteger(exponent, 16);
				BigInteger biModulus = new BigInteger(modulus, 16);
				
				// Both credentials are encrypted with the modulus and exponent taken from the
				// start response.
				String encryptedPassword = ProtocolUtilWeb.encryptWithModulusAndExponent(password, biModulus, biExponent);
				String encryptedUserId = ProtocolUtilWeb.encryptWithModulusAndExponent(userId, biModulus, biExponent);
				
				String completeResponse = theIBKeyHTTPClient.completeQRCodeActivation(debug, ocra, sharedKeyDigest.toString(16), biDHResponse.toString(16), encryptedUserId, encryptedPassword, this.theIBKey.os, this.theIBKey.countryCode, this.theIBKey.carrierName, this.theIBKey.appVersion, this.theIBKey.storageType, platformAccessor.getIBKeyType(), url, platformAccessor);
				
				 if (debug) { platformAccessor.onLog("IBKey Activate QR", 2, "completeQRCodeActivation() response: " + completeResponse); }

				JSONObject completeResponseJSON = new JSONObject(completeResponse);
			      
				// Unlike the start response, this lookup defaults to null. Any ERROR present, even
				// an empty one, is therefore treated as a server error.
				String completeError = completeResponseJSON.optString("ERROR", null);
				if (completeError == null)
				{
					// optBoolean returns false when ACTIVATION_RESULT is missing, so a missing
					// value counts as a failed activation.
					boolean completeResult = completeResponseJSON.optBoolean("ACTIVATION_RESULT");
					if (completeResult)
					{
						String serialNo = completeResponseJSON.optString("SERIAL_NO");
						if (!serialNo.isEmpty())
						{
							this.ocra.put("ocraKey", app_ocraKey);
							this.ocra.put("counter", 1);
							this.ocra.put("serialNo", serialNo);
							// success is not called here; the callback is handed to
							// saveKeysAsFirstUser together with the stored keys.
							IBKeyActivate.saveKeysAsFirstUser(debug, userId, password, this.ocra, platformAccessor, theIBKey.theFileUtils, theIBKey.thePreferences, theCallback);
						}
						else
						{
							// Invalid SERIAL_NO or no SERIAL_NO
							platformAccessor.onLog("IBKey Activate QR", 4, "completeResponse has no SERIAL_NO");
							theCallback.fail(KeyCallbackError.ACTIVATION_FAILED);
							return;
						}
					}
					else
					{
						// Server reported unsuccessful activation
						platformAccessor.onLog("IBKey Activate QR", 3, "completeQRCodeActivation() could not activate, try again later");
						platformAccessor.onLog("IBKey Activate QR", 4, "completeResponse: " + completeResponse);
						theCallback.fail(KeyCallbackError.ACTIVATION_FAILED);
						return;
					}
				}
				else
				{
					// Server returned error, report
					platformAccessor.onLog("IBKey Activate QR", 4, "completeQRCodeActivation error: " + completeError);
					theCallback.fail(KeyCallbackError.ERROR);
					return;
				}
			}
			else // Got error
			{
				// The error codes are matched case-insensitively, and any unrecognised code falls
				// through to the generic ERROR.
				if ("INVALID_QR_CODE".equalsIgnoreCase(error))
				{
					platformAccessor.onLog("IBKey Activate QR", 4, "Invalid Session ID. " + error);
					theCallback.fail(KeyCallbackError.QR_CODE_SESSION_ID_INVALID);
				}
				else if ("NOT_ELIGIBLE".equalsIgnoreCase(error))
				{
					platformAccessor.onLog("IBKey Activate QR", 4, "Account is not eligible to activate. " + error);
					theCallback.fail(KeyCallbackError.QR_CODE_SESSION_ID_NOT_ELIGIBLE);
				}
				else
				{
					platformAccessor.onLog("IBKey Activate QR", 4, "startQRCodeActivation error: " + error);
					theCallback.fail(KeyCallbackError.ERROR);
				}
				return;
			}
		}
		catch(Exception e)
		{
			// Catches every exception from the whole sequence, including JSON parsing, hex
			// conversion and the SecureRandom lookup. Each is reported as the generic ERROR.
			platformAccessor.onLog("IBKey Activate QR", 4, "initialize() failed");
			platformAccessor.onLogError("IBKey Activate QR", "Exception: ", e);
			theCallback.fail(KeyCallbackError.ERROR);
		}
	}
}
