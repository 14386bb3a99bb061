/*
 * Stores and reads the encrypted key file and supplies the hashing helpers around it. storeData
 * puts the key, serial number and counter into JSON, encrypts it with a key stretched from the
 * password and a salt, writes it, and records the encryption method and algorithm version in
 * preferences. readStoredData reads those preference values back to rebuild the same salt and
 * decrypt, so both depend on the recorded method. getSalt derives the salt from the method number;
 * getHashedUUID and validateQRCodeSessionId stand alone.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IBKeyUtils {
    private static final String LOG_MSG_TAG = "IBKey Utils";

    /**
     * Four groups of four ASCII letters or digits joined by dashes; matches() requires the whole
     * string to fit.
     */
    public static final Pattern SESSION_ID_PATTERN = Pattern.compile("[A-Z0-9a-z]{4}-[A-Z0-9a-z]{4}-[A-Z0-9a-z]{4}-[A-Z0-9a-z]{4}");

    /**
     * Always writes with method 6 whatever was recorded before; the old value is read only for
     * logging.
     */
    public static void storeData(boolean logenable, String password, String customIdentifier, String fileName, String serialNumber, String ocraKey, int authCount, FileUtils fileUtils, Preferences thePreferences, IPlatformAccessor accessor) throws GeneralSecurityException, JSONException {
        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 1,"storeData() start");
        }

        JSONObject contentObject = new JSONObject();
        contentObject.put("ocraKey", ocraKey);
        contentObject.put("serialNo", serialNumber);
        contentObject.put("counter", authCount);

        Integer existingEncryptionMethod = thePreferences.fetchIntValue("encryptionMethod");

        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 2,"encryption type stored: " + existingEncryptionMethod);
        }

        final int encryptionMethodId = 6;

        // With method 6 the salt depends only on customIdentifier, so the same identifier gives
        // the same salt on any device.
        String salt = getSalt(logenable, customIdentifier, encryptionMethodId, accessor);
        BigInteger password_stretched_BigInteger = ProtocolUtilWeb.getPinStretched(logenable, password, salt, accessor);
        // The stretched value becomes lowercase hex without leading zeros and serves as the AES
        // password.
        String password_stretched_HexString = password_stretched_BigInteger.toString(16);

        String encryptedContent = ProtocolUtilWeb.getAESEncryptedValue(password_stretched_HexString, contentObject.toString(), salt, accessor);
        if (logenable) {
            accessor.onLog(LOG_MSG_TAG,1,"storeData() encryptedContent ready");
        }
        fileUtils.writeFile(fileName, encryptedContent, password);

        // Preferences change only after writeFile returns, so if it throws, the previous method
        // stays recorded.
        thePreferences.storeIntValue("encryptionMethod", encryptionMethodId);
        final int encryptionAlgoVersionId = 2;
        thePreferences.storeIntValue("ENCRYPTION_ALGORITHM_VERSION", encryptionAlgoVersionId);

        if(existingEncryptionMethod != null && existingEncryptionMethod != encryptionMethodId) {
            accessor.onLog(LOG_MSG_TAG, 2, "storeData update encryption method; old encrypt: " + existingEncryptionMethod + "; new: " + encryptionMethodId);
        }

        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 2,"Completed storeData fileName: " + fileName + " for " + getHashedUUID("SHA-256", customIdentifier));
        }
    }

    /**
     * Returns null when no method is recorded or no file exists; otherwise the decrypted text must
     * parse as JSON or JSONException is thrown.
     */
    public static JSONObject readStoredData(boolean logenable, String password, String customIdentifier, String fileName, FileUtils fileUtils, Preferences thePreferences, IPlatformAccessor accessor) throws UnsupportedEncodingException, GeneralSecurityException, JSONException {
        final Integer encryptionType = thePreferences.fetchIntValue("encryptionMethod");

        if (encryptionType == null) {
            accessor.onLog(LOG_MSG_TAG, 3, "No encryptionTypeStored method found: " + "encryptionMethod" + " Returning null.");

            return null;
        }

        // Uses the recorded method rather than 6, so a file written under an older method gets its
        // matching salt.
        String salt = getSalt(logenable, customIdentifier, encryptionType, accessor); // pass in encryptionTypeStored

        BigInteger password_stretched_BigInteger = ProtocolUtilWeb.getPinStretched(logenable, password, salt, accessor);
        String password_stretched_HexString = password_stretched_BigInteger.toString(16);

        String fileContent = fileUtils.readFile(fileName);

        if (fileContent == null) {
            accessor.onLog(LOG_MSG_TAG, 3, "No file by the name of " + fileName + " was found. Returning null.");

            return null;
        }

        // May be null when no version was recorded; it is passed on unchanged.
        final Integer encryptionAlgoVersionId = thePreferences.fetchIntValue("ENCRYPTION_ALGORITHM_VERSION");
        final String decryptedData = ProtocolUtilWeb.getDecryptedAESValueForFile(password_stretched_HexString, salt, fileContent, encryptionAlgoVersionId, accessor);

        JSONObject decryptedDataJsonObject = new JSONObject(decryptedData);

        // Reached only after decryption and parsing succeed.
        accessor.savePinIfNeeded(password);

        return decryptedDataJsonObject;
    }

    /**
     * Hashes a method-specific string with SHA-256 and returns unsigned hex; toString(16) drops
     * leading zeros, so a digest starting with byte 0x0a yields 63 characters beginning with "a".
     */
    public static String getSalt(boolean logenable, String customIdentifier, int encryptionTypeStored, IPlatformAccessor accessor) {
        if (logenable) {
            accessor.onLog(LOG_MSG_TAG, 1,"getSalt() start");
        }
        String salt;
        String customDeviceID;
        String modelName;
        String stringToHashForSalt = "";
        String specialSeparator29 = "31";

        // Methods 2 and 3 mix in build display and model values, so the salt differs between
        // devices and builds.
        if (encryptionTypeStored == 3 || encryptionTypeStored == 2) {

            try {
                customDeviceID = android.os.Build.DISPLAY;
                modelName = android.os.Build.MODEL;

                stringToHashForSalt = customDeviceID + specialSeparator29 + modelName + specialSeparator29 + customIdentifier;
                accessor.onLog(LOG_MSG_TAG, 2,"getSalt salt: " + stringToHashForSalt + " ; model: " + modelName + " ; " + customDeviceID + " ; encryptionTypeStored: " + encryptionTypeStored);
            } catch (java.lang.NoClassDefFoundError e) {

                accessor.onLog(LOG_MSG_TAG, 2,"java.lang.NoClassDefFoundError: android/os/Build");
            }
        } else if (encryptionTypeStored == 5 || encryptionTypeStored == 4) {
            String specialSalt = "";

            try {
                specialSalt = android.os.Build.SERIAL;
                modelName = android.os.Build.MODEL;
            } catch (java.lang.NoClassDefFoundError e) {
                modelName = "";
                accessor.onLog(LOG_MSG_TAG, 2,"java.lang.NoClassDefFoundError: android/os/Build");
            }

            // Under unit tests the serial is replaced by a fixed value so salts repeat.
            if (accessor.isUnitTest()) {
                specialSalt = "05157df51c35c338";
            }

            stringToHashForSalt = specialSalt + specialSeparator29 + customIdentifier;
            if (logenable) {
                accessor.onLog(LOG_MSG_TAG, 2,"getSalt salt v2: " + stringToHashForSalt + " ; serial: " + specialSalt + " ; " + modelName + " ; encryptionTypeStored : " + encryptionTypeStored);
            }
        } else if (encryptionTypeStored == 6) {
            stringToHashForSalt = customIdentifier + specialSeparator29 + customIdentifier;
            if (logenable) {
                accessor.onLog(LOG_MSG_TAG, 2,"getSalt salt v3: " + stringToHashForSalt + " ; encryptionTypeStored : " + encryptionTypeStored);
            }
        } else {
            accessor.onLog(LOG_MSG_TAG, 4,"getSalt salt invalid; encryptionTypeStored : " + encryptionTypeStored);
            // Any other method number ends here; readStoredData passes this exception on to its
            // caller.
            throw new IllegalArgumentException("Invalid Encryption Method parameter");
        }

        byte[] hashValue = CipherUtilitiesWeb.getHashForAlgo("SHA-256", stringToHashForSalt.getBytes());

        BigInteger hashValueBigInt = new BigInteger(1, hashValue);
        salt = hashValueBigInt.toString(16);

        return salt;
    }

    /**
     * Only the exact string "SHA-1" selects SHA-1; null or any other name gives SHA-256, and a
     * null digest yields "0".
     */
    public static String getHashedUUID(String hashAlgorithm, String cryptoUUID) {
        byte[] digest;

        if (hashAlgorithm != null && hashAlgorithm.equals("SHA-1")) {
            digest = CipherUtilitiesWeb.getHashForAlgo("SHA-1", cryptoUUID.getBytes());
        } else {
            digest = CipherUtilitiesWeb.getHashForAlgo("SHA-256", cryptoUUID.getBytes());
        }

        String hashHexDigestStr;
        if (digest != null) {
            hashHexDigestStr = new BigInteger(1, digest).toString(16);
        } else {
            hashHexDigestStr = "0";
        }

        return hashHexDigestStr;
    }

    /**
     * Example: "ab12-CD34-ef56-GH78" has 19 characters and matches; "ab12CD34ef56GH78" has 16 and
     * fails the length check.
     */
    public static boolean validateQRCodeSessionId(String sessionId) {
        if (sessionId == null) {
            return false;
        }

        int length = sessionId.length();
        if (length != 19) { // Standard length of sessionID : 16 characters with 3 dashes
            return false;
        }

        Matcher matcher = SESSION_ID_PATTERN.matcher(sessionId);

        return matcher.matches();
    }
}
