/*
 * Changes a user's PIN through a chain of steps. Each step calls the next one only on success, and
 * each failure ends with a fail call on the caller's callback. checkUUIDPINChange prepares the srp
 * state and checks the UUID, checkKeysPINChange loads the stored ocraKey, serialNo and counter
 * into ocra, and initializePINChange runs the CHANGE_PIN init request. srpInitPINChange and
 * srpCompletePINChange then perform the SRP exchange against recoveryAuthUrl. After the server's
 * M2 is verified, startOcraInitializationPINChange fetches the OCRA parameters,
 * constructChallengeResponsePINChange answers the challenge, and sendPinChange submits the
 * encrypted PIN and saves the keys, with srp, ocra and srpInitLoopCounter shared as instance state
 * between steps.
 */
package AlvoVik;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SRP authorization approach is utilized.
 */
@SuppressWarnings("Duplicates")
public final class IBKeyPinChange {
    /**
     * Holds the SRP session values (username, password, a, A, B, salt, N, g, hash, proto, K, M1,
     * M2) that srpInitPINChange and srpCompletePINChange build up. It is null until
     * checkUUIDPINChange creates it, and the SRP methods dereference it, so that setup must come
     * first.
     */
    public SRP srp;
    /**
     * Accumulates the values the OCRA steps read: ocraKey, serialNo and counter from the stored
     * keys, then algo, exponent, modulus, hashAlgo and challenge from the initialization response.
     * The whole map is passed to phoneAuthSaveKeys at the end.
     */
    public JSONObject ocra;
    /**
     * Counts consecutive srpInitPINChange retries caused by server parameter mismatches. It must
     * be zeroed before a new exchange, as initializePINChange does, or an earlier run's count
     * would shorten the retry budget.
     */
    public int srpInitLoopCounter;
    /**
     * Supplies the management and recovery URLs, the stored FileUtils and Preferences, the server
     * environment and the response error helpers used throughout the chain.
     */
    public IBKey theIBKey;
    public IBKeyHTTPClient theIBKeyHTTPClient;

    /**
     * ocra starts empty, so any step that reads a key before checkKeysPINChange and
     * startOcraInitializationPINChange have filled it would throw JSONException from getString or
     * getInt. srp is left null here.
     */
    public IBKeyPinChange(IBKey iBKey) {
        ocra = new JSONObject();
        srpInitLoopCounter = 0;
        this.theIBKey = iBKey;
        theIBKeyHTTPClient = new IBKeyHTTPClient();
    }

    public final void sendPinChange(final boolean extendedLog, final String username, final String password, String ocraResponse,
                               final String newPIN, final IPlatformAccessor theAccessor,
                               final Preferences thePreferences, final FileUtils theFileUtils, final BasicBinaryCallback theCallback) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(extendedLog) theAccessor.onLog("IBKey PIN Change", 1,"sendPinChange() called");
        this.srpInitLoopCounter = 0; //Reset counter
        // Encrypts the new PIN with the modulus and exponent stored by
        // startOcraInitializationPINChange, both parsed as hexadecimal, so these keys must already
        // be in ocra.
        String encryptedPin = ProtocolUtilWeb.encryptWithModulusAndExponent(newPIN, new BigInteger(ocra.getString("modulus"), 16), new BigInteger(ocra.getString("exponent"), 16));
        // Sends the OCRA response built from the new PIN's hash, together with the encrypted PIN
        // and the serial number taken from the stored keys.
        String pinChangeResponse = theIBKeyHTTPClient.httpPinChange(extendedLog, IBKey.devLogs, ocraResponse, encryptedPin, ocra.getString("serialNo"), this.theIBKey.mgmtUrl, theAccessor);
        if(extendedLog) theAccessor.onLog("IBKey PIN Change", 2,"pin_change response: " + pinChangeResponse);
        // An error response is mapped to a KeyCallbackError through generalErrorInterpreter and
        // logged in full whether or not extendedLog is set.
        if(this.theIBKey.checkResponseForErrors(pinChangeResponse)) {
            KeyCallbackError aError = IBKey.generalErrorInterpreter(this.theIBKey.getResponseError(pinChangeResponse));
            theAccessor.onLog("IBKey PIN Change", 4,"(PIN change) pinChangeResponse: " + pinChangeResponse);
            theCallback.fail(aError);
        } else {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
            // RESULT value counts as a failed change.
            if(!Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(pinChangeResponse, "RESULT", theAccessor))) {
                theAccessor.onLog("IBKey PIN Change", 4,"Server responded that PIN change failed.");
                theCallback.fail(KeyCallbackError.PIN_CHANGE_FAILED);
                return;
            }
            // Keys are saved only after the server confirmed the change, using the new PIN, the
            // password and the full ocra map. A save failure is reported as FAILED_TO_SAVE_DATA
            // even though the server has already accepted the new PIN.
            if(PhoneAuthUtils.phoneAuthSaveKeys(extendedLog, newPIN, password, ocra, theFileUtils, thePreferences, theAccessor)) {
                theAccessor.onLog("IBKey PIN Change", 2,"keys saved.");
                theCallback.success(true);
            } else {
                theCallback.fail(KeyCallbackError.FAILED_TO_SAVE_DATA);
            }
        }
    }

    public final void constructChallengeResponsePINChange(final boolean extendedLog, final String username, final String password, final String newPIN, final IPlatformAccessor theAccessor, final Preferences thePreferences, final FileUtils theFileUtils, final BasicBinaryCallback theCallback) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(extendedLog) theAccessor.onLog("IBKey PIN Change", 1,"constructChallengeResponsePINChange() called");
        // The challenge was stored without spaces, and challengeToQuestion turns it into the
        // question input for generateOCRA.
        String challengeQuestion = ProtocolUtilWeb.challengeToQuestion(ocra.getString("challenge"));
        // The new PIN is hashed with the server-chosen hashAlgo and uppercased. That hash is one
        // of the inputs to generateOCRA, so the response depends on the new PIN.
        String hashed_pin = ProtocolUtilWeb.messageDigestMultiple(ocra.getString("hashAlgo"), new String[]{newPIN}).toUpperCase();
        // The stored counter is passed as lowercase hex without padding, so 26 becomes "1a" and 0
        // becomes "0".
        String theOCRAResponse = OCRAAlgorithm.generateOCRA(ocra.getString("algo"), ocra.getString("ocraKey"),
                Integer.toHexString(ocra.getInt("counter")), challengeQuestion, hashed_pin, null, null);
        if(extendedLog) theAccessor.onLog("IBKey PIN Change", 2,"Generated OCRA response: " + theOCRAResponse);
        sendPinChange(extendedLog, username, password, theOCRAResponse, newPIN, theAccessor, thePreferences, theFileUtils, theCallback);
    }

    public final void startOcraInitializationPINChange(final boolean extendedLog, final String username, final String password, final String newPIN, final IPlatformAccessor theAccessor, final Preferences thePreferences, final FileUtils theFileUtils, final BasicBinaryCallback theCallback) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(extendedLog) theAccessor.onLog("IBKey PIN Change", 1,"startOcraInitializationPINChange() called");
        // Requests the OCRA and encryption parameters from the management URL. This runs only
        // after srpCompletePINChange has verified the server's M2.
        String ocraInitializationResponse = theIBKeyHTTPClient.httpInitialize(extendedLog, this.theIBKey.mgmtUrl, theAccessor);
        if(extendedLog) theAccessor.onLog("IBKey PIN Change", 2,"(PIN change) ocraInitializationResponse: " + ocraInitializationResponse);
        if(this.theIBKey.checkResponseForErrors(ocraInitializationResponse)) {
            KeyCallbackError aError = IBKey.generalErrorInterpreter(this.theIBKey.getResponseError(ocraInitializationResponse));
            theAccessor.onLog("IBKey PIN Change", 4,"(PIN change) ocraInitializationResponse: " + ocraInitializationResponse);
            theCallback.fail(aError);
        } else {
            this.ocra.put("algo", IBKeyHTTPClient.getJSONValue(ocraInitializationResponse, "ALGO", theAccessor));
            this.ocra.put("exponent", IBKeyHTTPClient.getJSONValue(ocraInitializationResponse,"EXPONENT", theAccessor));
            this.ocra.put("modulus", IBKeyHTTPClient.getJSONValue(ocraInitializationResponse, "MODULUS", theAccessor));
            this.ocra.put("hashAlgo", IBKeyHTTPClient.getJSONValue(ocraInitializationResponse, "HASH_ALGO", theAccessor));
            // Spaces are stripped from the challenge, so "12 34" is stored as "1234" before
            // challengeToQuestion sees it.
            this.ocra.put("challenge", IBKeyHTTPClient.getJSONValue(ocraInitializationResponse, "CHALLENGE", theAccessor).replace(" ", ""));
            if(extendedLog) {
                theAccessor.onLog("IBKey PIN Change", 2,"ocra.exponent: " + this.ocra.getString("exponent"));
                theAccessor.onLog("IBKey PIN Change", 2,"ocra.modulus: " + this.ocra.getString("modulus"));
            }
            //Check that modulus / exponent are not null / empty
            if (this.ocra.getString("modulus") == null || this.ocra.getString("modulus").isEmpty() || this.ocra.getString("exponent") == null || this.ocra.getString("exponent").isEmpty()) {
                // Without both values the new PIN cannot be encrypted in sendPinChange, so the
                // chain stops here with MISSING_MODULUS_OR_EXPONENT.
                theAccessor.onLog("IBKey PIN Change", 4,"Error: modulus or exponent from GET_PARAMS is empty. Returning.");
                theCallback.fail(KeyCallbackError.MISSING_MODULUS_OR_EXPONENT);
            } else {
                constructChallengeResponsePINChange(extendedLog, username, password, newPIN, theAccessor, thePreferences, theFileUtils, theCallback);
            }
        }
    }

    public final void srpCompletePINChange(final boolean extendedLog, boolean detailedLogs, final String username, final String password, final String newPIN, final IPlatformAccessor theAccessor, final Preferences thePreferences, final FileUtils theFileUtils, final BasicBinaryCallback theCallback) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(extendedLog) theAccessor.onLog("IBKey PIN Change", 1,"srpCompletePINChange() called");
        // K is derived from every value srpInitPINChange gathered, including the possibly
        // shortened password, with a and B passed as hex strings.
        this.srp.setK(ProtocolUtilWeb.generateK(this.srp.getUsername(), this.srp.getPassword(), this.srp.get_a().toString(16), this.srp.getA(), this.srp.getSalt(), this.srp.getN(), this.srp.getG(), this.srp.getB().toString(16), this.srp.getHash()));
        // M1 is computed from the same inputs as K rather than from K itself.
        this.srp.setM1(ProtocolUtilWeb.generateM1(this.srp.getUsername(), this.srp.getPassword(), this.srp.get_a().toString(16), this.srp.getA(), this.srp.getSalt(), this.srp.getN(), this.srp.getG(), this.srp.getB().toString(16), this.srp.getHash(), theAccessor));
        // M2 depends on A, K and M1, so it must follow both setters above. It is kept for the
        // mismatch log, while the actual check calls verifyM2.
        this.srp.setM2(ProtocolUtilWeb.generateM2(this.srp.getA(), this.srp.getK(), this.srp.getM1(), this.srp.getHash(), theAccessor));
        if (extendedLog && detailedLogs) {
            theAccessor.onLog("IBKey PIN Change", 2, "SRP username " + theAccessor.obfuscateForLog(this.srp.getUsername()));
            theAccessor.onLog("IBKey PIN Change", 2, "SRP salt " + this.srp.getSalt());
            theAccessor.onLog("IBKey PIN Change", 2, "SRP a " + theAccessor.obfuscateForLog(this.srp.get_a().toString(16)));
            theAccessor.onLog("IBKey PIN Change", 2, "SRP A " + this.srp.getA());
            theAccessor.onLog("IBKey PIN Change", 2, "SRP B " + this.srp.getB().toString(16));
            theAccessor.onLog("IBKey PIN Change", 2, "SRP K " + theAccessor.obfuscateForLog(this.srp.getK().toString()));
            theAccessor.onLog("IBKey PIN Change", 2, "SRP M1 " + this.srp.getM1().toString(16));
            theAccessor.onLog("IBKey PIN Change", 2, "SRP M2 Client " + this.srp.getM2().toString(16));
        }
        //Actually complete the auth
        String httpCompleteAuthResponse = theIBKeyHTTPClient.httpCompleteAuth(extendedLog, detailedLogs, this.srp.getM1().toString(16), this.theIBKey.recoveryAuthUrl, theAccessor);
        // Only M1 in hex is sent to the recovery auth URL; the password and K are not part of the
        // request.
        if(this.theIBKey.checkResponseForErrors(httpCompleteAuthResponse)) {
            KeyCallbackError aError = IBKey.generalErrorInterpreter(this.theIBKey.getResponseError(httpCompleteAuthResponse));
            theAccessor.onLog("IBKey PIN Change", 4,"(PIN change) httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            theCallback.fail(aError);
        } else {
            if(extendedLog) theAccessor.onLog("IBKey PIN Change", 2,"httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            // The max-login flag is read only when present, so a missing flag is treated as not
            // reached.
            if(IBKeyHTTPClient.jsonPropExists(httpCompleteAuthResponse, "reached_max_login", theAccessor) && Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(httpCompleteAuthResponse, "reached_max_login", theAccessor))) {
                theAccessor.onLog("IBKey PIN Change", 4,"Reached max login for " + theAccessor.obfuscateForLog(this.srp.getUsername()) + "when attempting to COMPLETEAUTH");
                theCallback.fail(KeyCallbackError.MAX_LOGINS_REACHED);
            } else {
                // A literal M2 value of "null", in any letter case, means the server did not
                // accept M1. An absent M2 field falls through to verifyM2.
                if(IBKeyHTTPClient.jsonPropExists(httpCompleteAuthResponse, "M2", theAccessor) && IBKeyHTTPClient.getJSONValue(httpCompleteAuthResponse, "M2", theAccessor).equalsIgnoreCase("null")) {
                    theAccessor.onLog("IBKey PIN Change", 4,"Server rejected our M1");
                    theCallback.fail(KeyCallbackError.M1_REJECTED);
                } else {
                    //Verify the server's M2 against the client's
                    String M2 = IBKeyHTTPClient.getJSONValue(httpCompleteAuthResponse, "M2", theAccessor);
                    // verifyM2 checks the server's M2 against the A, K, M1 and hash held in srp.
                    // The PIN change request is sent only after this check passes.
                    if (!ProtocolUtilWeb.verifyM2(M2, srp.getA(), srp.getK(), srp.getM1(), srp.getHash(), theAccessor)) {
                        theAccessor.onLog("IBKey PIN Change", 4,"verifyM2 failed, server and client M2 do not match.");
                        theAccessor.onLog("IBKey PIN Change", 4,"Server M2: " + M2);
                        theAccessor.onLog("IBKey PIN Change", 4,"Client M2: " + srp.getM2Padded());
                        theCallback.fail(KeyCallbackError.CLIENT_SERVER_M2_MISMATCH);
                    } else {
                        theAccessor.onLog("IBKey PIN Change", 2,"Server M2 verified successfully.");
                        // The OCRA steps start only after both sides are verified. The wrapper
                        // logs success and reports true to the caller whatever result it receives,
                        // and forwards errors unchanged.
                        startOcraInitializationPINChange(extendedLog, username, password, newPIN, theAccessor, thePreferences, theFileUtils, new BasicBinaryCallback() {
                            @Override
                            public void success(boolean aResult) {
                                theAccessor.onLog("IBKey PIN Change", 2,"PIN change successful srpComplete.");
                                theCallback.success(true);
                            }

                            @Override
                            public void fail(KeyCallbackError aError) {
                                theCallback.fail(aError);
                            }
                        });
                    }
                }
            }
        }
    }

    public final void srpInitPINChange(boolean extendedLog, boolean detailedLogs, final String srp_username, final String srp_password, final String username, final String password, String newPIN, final IPlatformAccessor theAccessor, final Preferences thePreferences, final FileUtils theFileUtils, final BasicBinaryCallback theCallback) throws InterruptedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(extendedLog) theAccessor.onLog("IBKey PIN Change", 1,"srpInitPINChange() called");
        this.srp.setUsername(srp_username);
        this.srp.setPassword(srp_password);
        // A fresh 256-bit random private value a, from 0 to 2^256−1, is drawn on every call
        // including retries, and A is recomputed from the current g and N. A retry after a
        // mismatch therefore uses the parameters the server just sent.
        this.srp.set_a(new BigInteger(256, new SecureRandom()));
        this.srp.setA(ProtocolUtilWeb.generateA(this.srp.get_a(), this.srp.getG(), this.srp.getN()));
        // Sends the SRP username and public value A to the recovery auth URL. The response is then
        // read for hash, N, g, proto, lp, B and s.
        String httpAuthResponse = theIBKeyHTTPClient.httpAuth(extendedLog, detailedLogs, srp_username, this.srp.getA(), this.theIBKey.recoveryAuthUrl, theAccessor);
        if(extendedLog) theAccessor.onLog("IBKey PIN Change", 2,"(PIN change) httpAuthResponse: " + httpAuthResponse);
        if(this.theIBKey.checkResponseForErrors(httpAuthResponse)) {
            KeyCallbackError aError = IBKey.generalErrorInterpreter(this.theIBKey.getResponseError(httpAuthResponse));
            theAccessor.onLog("IBKey PIN Change", 4,"(PIN change) httpAuthResponse: " + httpAuthResponse);
            theCallback.fail(aError);
        } else {
            // The server's hash, N, g and proto must equal the values srp currently holds. If any
            // differs, srp adopts all four and the exchange restarts, because A was computed with
            // the old ones.
            if (!this.srp.getHash().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "hash", theAccessor)) || !this.srp.getN().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "N", theAccessor)) || !this.srp.getG().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "g", theAccessor))
                    || !this.srp.getProto().equals(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "proto", theAccessor))) {
                //values from server do not match our default values, attempt srpInit() again.
                theAccessor.onLog("IBKey PIN Change", 2,"server values did not match with defaults, calling srpInit() again for try: " + srpInitLoopCounter);
                this.srp.setHash(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "hash", theAccessor));
                this.srp.setN(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "N", theAccessor));
                this.srp.setG(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "g", theAccessor));
                this.srp.setProto(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "proto", theAccessor));
                // Trace: the first mismatch raises the counter from 0 to 1 and retries, and the
                // fifth consecutive mismatch reaches 5 and fails, so at most five auth requests
                // are made. The one-second sleep comes before the limit check, so the failing
                // attempt also waits.
                this.srpInitLoopCounter++;
                TimeUnit.SECONDS.sleep(1);
                if(this.srpInitLoopCounter >= 5) {
                    //Calling ourself too many times, exit.
                    theAccessor.onLog("IBKey PIN Change", 4,"srpInitPINChange() was called too many times. Executing callback.fail()");
                    theCallback.fail(KeyCallbackError.SRPINIT_LOOP_SAFEGUARD);
                    return;
                } else {
                    srpInitPINChange(extendedLog, detailedLogs, srp_username, srp_password, username, password, newPIN, theAccessor, thePreferences, theFileUtils, theCallback);
                    return;
                }
            }

            //lp: long passwords enabled on the server
            theAccessor.onLog("IBKey PIN Change", 2,"long passwords enabled: " + Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "lp", theAccessor)));
            // Boolean.parseBoolean treats a missing or non-"true" lp as false. In that case a
            // 12-character password keeps only characters 0 to 7, and that shortened value feeds K
            // and M1.
            if(!Boolean.parseBoolean(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "lp", theAccessor)) && this.srp.getPassword().length() > 8) {
                //If lp is disabled (false), then allow the first 8 chars only
                this.srp.setPassword(this.srp.getPassword().substring(0, 8));
            }
            // B arrives as hex and is parsed with radix 16. A value that is not valid hex throws
            // NumberFormatException, which is caught in checkUUIDPINChange when the chain started
            // there.
            this.srp.setB(new BigInteger(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "B", theAccessor), 16));
            this.srp.setSalt(IBKeyHTTPClient.getJSONValue(httpAuthResponse, "s", theAccessor));
            // Passes on the account username and password rather than the SRP ones, because
            // sendPinChange later uses the password for saving keys.
            srpCompletePINChange(extendedLog, detailedLogs, username, password, newPIN, theAccessor, thePreferences, theFileUtils, theCallback);
        }
    }

    public final void initializePINChange(boolean extendedLog, boolean detailedLogs, final String srp_Username, final String srpPassword, final String username, final String password, String newPIN, ServerEnvironment aServerEnv, final IPlatformAccessor theAccessor, final Preferences thePreferences, final FileUtils theFileUtils, final BasicBinaryCallback theCallback) throws InterruptedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(extendedLog) theAccessor.onLog("IBKey PIN Change", 1,"initializePINChange() called");
        // A null environment fails at once. networkStatus and runInitRequest both receive
        // theCallback, and when either returns false this method stops without calling anything
        // else.
        if(aServerEnv == null) {
            theAccessor.onLog("IBKey PIN Change", 4,"initializePINChange(): No Server Environment.");
            theCallback.fail(KeyCallbackError.NO_SERVER_ENVIRONMENT);
        } else if (!IBKeyCore.networkStatus(theAccessor, theCallback)) {
            return;
        } else {
            if (!IBKeyCore.runInitRequest(extendedLog, "CHANGE_PIN", theAccessor, theIBKeyHTTPClient, theIBKey, theCallback)) return;
            this.srpInitLoopCounter = 0; //Reset counter
            srpInitPINChange(extendedLog, detailedLogs, srp_Username, srpPassword, username, password, newPIN, theAccessor, thePreferences, theFileUtils, theCallback);
        }
    }

    /**
     * Reads the stored keys for the user and starts the PIN change.
     */
    public final void checkKeysPINChange(boolean extendedLog, boolean detailedLogs, final String srp_Username, final String srpPassword, final String username, final String password, final String newPIN, final IPlatformAccessor theAccessor, final Preferences thePreferences, final BasicBinaryCallback theCallback) throws InterruptedException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(extendedLog) theAccessor.onLog("IBKey PIN Change", 1,"checkKeysPINChange() called for additional user");
        // Keys are read through the FileUtils held by theIBKey, and that same instance is passed
        // down for saving the keys after the change.
        FileUtils theFileUtils = this.theIBKey.theFileUtils;
        JSONObject aJSONObject;
        aJSONObject = PhoneAuthUtils.phoneAuthReadKeys(extendedLog, username, password, theFileUtils, thePreferences, theAccessor);
        if (aJSONObject != null) {
            // These three values come only from the stored keys and must be in ocra before
            // constructChallengeResponsePINChange and sendPinChange read them.
            this.ocra.put("ocraKey", aJSONObject.get("ocraKey"));
            this.ocra.put("serialNo", aJSONObject.get("serialNo"));
            this.ocra.put("counter", aJSONObject.get("counter"));
            // The server environment comes from theIBKey rather than from a parameter, so a null
            // there fails the change in initializePINChange.
            initializePINChange(extendedLog, detailedLogs, srp_Username, srpPassword, username, password, newPIN, this.theIBKey.serverEnvironment, theAccessor, thePreferences, theFileUtils, new BasicBinaryCallback() {
                @Override
                public void success(boolean aResult) {
                    if(extendedLog) theAccessor.onLog("IBKey PIN Change", 2,"Converting StartReturn result to FinishReturn result");
                    // After the chain succeeds, activatedStatus is checked before success is
                    // reported. It is given the caller's callback, and when it returns false this
                    // wrapper reports nothing further itself.
                    if (!IBKeyCore.activatedStatus(extendedLog, theAccessor, IBKeyPinChange.this.theIBKey, theFileUtils, theCallback)) return;
                    theCallback.success(true);
                }

                @Override
                public void fail(KeyCallbackError aError) {
                    theCallback.fail(aError);
                }
            });
        } else {
            //Stored keys could not be read
            theCallback.fail(KeyCallbackError.FAILED_TO_READ_DATA);
        }
    }

    /**
     * Initialisation stage for PIN Change for a user.
     */
    public void checkUUIDPINChange(boolean extendedLog, final boolean detailedLogs, final String srpUsername, final String srpPassword, final String username, final String password, String newPIN, final IPlatformAccessor theAccessor, final FileUtils theFileUtils, final BasicBinaryCallback theCallback) {
        try {
            if( extendedLog ) {
                theAccessor.onLog("IBKey PIN Change", 1,"checkUUIDPINChange() called ");
            }
            // srp is kept across calls and replaced only when it is null or when IBKeyCore.exists
            // rejects its hash. As a result, N, g, hash and proto adopted in an earlier run carry
            // over.
            if (this.srp == null || !IBKeyCore.exists(this.srp.getHash())) {
                this.srp = new SRP(theAccessor);
            }
            IBKey iBKey = this.theIBKey;
            Preferences thePreferences = iBKey.thePreferences;
            // uuidStatus receives the callback, and when it returns false the PIN change stops
            // here.
            if (!IBKeyCore.uuidStatus(extendedLog, password, theAccessor, iBKey, thePreferences, theCallback)) return;
            theAccessor.onLog("IBKey PIN Change", 2,"UUID not changed, proceeding to call checkKeysPINChange()");
            checkKeysPINChange(extendedLog, detailedLogs, srpUsername, srpPassword, username, password, newPIN, theAccessor, thePreferences, theCallback);
        } catch(Exception aExc) {
            theAccessor.onLog("IBKey PIN Change", 4,"checkUUIDPINChange() hit an exception in execution");
            theAccessor.onLogError("IBKey PIN Change", "Exception: ", aExc);
            theCallback.fail(KeyCallbackError.ERROR);
        }
    }
}
