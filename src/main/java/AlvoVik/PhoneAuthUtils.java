/*
 * Static helpers for phone authentication. Two checks run on an incoming challenge: its verifier
 * must equal a SHA-1 hash of the challenge's digits combined with the hashed UUID, and its
 * callback must start with a whitelisted prefix. phoneAuthSaveHUUID writes the hashed UUID under
 * the HASHED_1_UUID preference, and phoneAuthHasUUIDChanged later compares against it, clearing
 * encryptionMethod on a mismatch. Keys are saved and read through IBKeyUtils under the file name
 * encryptedTestStorage, which phoneAuthResetStorage deletes along with a set of preferences.
 */
package AlvoVik;

import org.json.JSONObject;

public abstract class PhoneAuthUtils {
	
    /**
     * Prefixes accepted by phoneAuthVerifyTWSCallback, compared without regard to case. The array
     * is public, static and not final, so changing its entries changes which callbacks pass.
     */
    public static String[] TWS_CALLBACK_WHITELIST = { "ibtws://", "httws://", "ipadtws://", "atprotws://", "lynxtrader://", "tttws://" };
    /**
     * Verify this. Parse the challenge sent from the server to get only the decimal digits. Hash that input
     * combined with the hUUID. Compare it against the verifier sent from the server.
     */
    public static boolean phoneAuthVerifyTWSChallenge(boolean debugging, String challenge, String hUUID, String verifier, IPlatformAccessor theAccessor) {
        if (debugging) theAccessor.onLog("IBKey PhoneAuthUtils", 1, "phoneAuthVerifyTWSChallenge() called");
        // A missing verifier fails the check before any hashing is done. The challenge itself is
        // not null-checked, so callers must pass a non-null challenge.
        if (verifier == null){
            if (debugging) theAccessor.onLog("IBKey PhoneAuthUtils", 2, " null verifier");
            return false;
        }
        //distill digits only
        StringBuilder revisedChallengeSB = new StringBuilder();
        char[] challengeChars = challenge.toCharArray();
        char t = ' ';
        for (int i = 0; i < challengeChars.length; i++) {
            t = challengeChars[i];
            if (Character.isDigit( t )) {
                revisedChallengeSB.append( t );
            }
        }
        
        // The digit string and the hashed UUID are each turned into bytes by OCRAhexToBytes and
        // passed to the SHA-1 digest in that order.
        String revisedChallenge = revisedChallengeSB.toString();
            //Calculate
        String hashed = ProtocolUtilWeb.messageDigestFromBytes(
            "SHA-1", new byte[][]{
                CipherUtilitiesWeb.OCRAhexToBytes( revisedChallenge ),
                CipherUtilitiesWeb.OCRAhexToBytes( hUUID ) } ).toUpperCase();
        if (debugging) theAccessor.onLog("IBKey PhoneAuthUtils", 2, "  hashed: " + hashed);
        if (debugging) theAccessor.onLog("IBKey PhoneAuthUtils", 2, "verifier: " + verifier);
        // The computed hash is upper-cased and this comparison ignores case as well, so a verifier
        // that differs only in letter case still matches.
        return verifier.equalsIgnoreCase(hashed);
    }

    public static boolean phoneAuthVerifyTWSCallback(boolean debugging, String cb, IPlatformAccessor theAccessor) {
        if (debugging) theAccessor.onLog("IBKey PhoneAuthUtils", 1, "phoneAuthVerifyTWSCallback() called");
        for (int i = 0; i < TWS_CALLBACK_WHITELIST.length; i++) {
            String prefix = TWS_CALLBACK_WHITELIST[i];
            // regionMatches with true compares only the first prefix.length() characters of cb,
            // ignoring case. If cb is shorter than the prefix, it returns false instead of
            // throwing.
            if (cb.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * You can optionally use this to pre-emptively check the device uuid.
	 * Returns true if the hashed UUID saved in preferences no longer matches the given UUID,
	 * in which case the stored activation can no longer be decrypted.
	 */
	public static boolean phoneAuthHasUUIDChanged(boolean debugging, String uuidInput, Preferences thePreferences, IPlatformAccessor theAccessor) {

        // Holds the hash written by phoneAuthSaveHUUID, or null if nothing was saved under
        // HASHED_1_UUID.
        String savedHUUID = thePreferences.fetchStringValue("HASHED_1_UUID");
        if( debugging ) theAccessor.onLog("IBKey PhoneAuthUtils", 2, "saved hashed UUID: "+savedHUUID);

        // With nothing saved there is nothing to compare, so after this warning (logged even when
        // debugging is off) the method returns false.
        if( savedHUUID == null ){
            theAccessor.onLog("IBKey PhoneAuthUtils", 3, "Warning: No hashed UUID saved in preferences");
        }else{
            // Recomputes the SHA-1 hashed UUID the same way phoneAuthSaveHUUID does, then compares
            // it exactly, with case counting.
            boolean uuidChanged = !( savedHUUID.equals( IBKeyUtils.getHashedUUID("SHA-1", uuidInput) ) );
            if( uuidChanged ){
                //If the UUID has changed, we won't be able to know the encryption scheme on the file. Reset this preference so the next call to storeData
                //doesn't make bad assumptions.
                thePreferences.removeValue("encryptionMethod");
            }
            return uuidChanged;
        }

        return false;
	}

    public static void phoneAuthSaveHUUID(boolean debugging, String uuidInput, Preferences thePreferences, IPlatformAccessor theAccessor) {
        // Uses the same SHA-1 hashing as phoneAuthHasUUIDChanged, so a later check with the same
        // uuidInput reports no change.
        String hUUID = IBKeyUtils.getHashedUUID("SHA-1", uuidInput);
        if (debugging) theAccessor.onLog("IBKey PhoneAuthUtils", 1, "phoneAuthSaveHUUID() called");
        thePreferences.storeStringValue("HASHED_1_UUID", hUUID);
    }
	
	/**
	 * Stores the serial number, OCRA key and next counter value from the parsed key file.
	 * Returns false if any value is missing or storing fails.
	 */
	public static boolean phoneAuthSaveKeys(boolean debugging, String hUUID, String pin, JSONObject parsedKeyFile, FileUtils theFileUtils,
	                                        Preferences thePreferences, IPlatformAccessor theAccessor) {
        if (debugging) theAccessor.onLog("IBKey PhoneAuthUtils", 2, "phoneAuthSaveKeys() called");
        try {
            // The stored counter is one past the value in the key file: a file with counter 7
            // stores 8. If serialNo, ocraKey or counter is missing, the org.json getter throws,
            // and the catch below turns that into false.
            IBKeyUtils.storeData(debugging, hUUID, pin, "encryptedTestStorage", parsedKeyFile.getString("serialNo"),
                    parsedKeyFile.getString("ocraKey"),
                    parsedKeyFile.getInt("counter") + 1,
                    theFileUtils, thePreferences, theAccessor);
            return true;

        } catch (Exception ex) {
            // Any exception, including one from storeData, is logged whether or not debugging is
            // on, and is reported only as false, so callers cannot tell which step failed.
            theAccessor.onLogError("IBKey PhoneAuthUtils", "Failed to store data", ex);
            return false;
        }
	}
	
    public static JSONObject phoneAuthReadKeys(boolean debugging, String hUUID, String pin, FileUtils theFileUtils, Preferences thePreferences, IPlatformAccessor theAccessor) {
        if (debugging) theAccessor.onLog("IBKey PhoneAuthUtils", 2, "phoneAuthReadKeys() called");
        try {
            // Reads the same file name that phoneAuthSaveKeys writes to.
            return IBKeyUtils.readStoredData(debugging, hUUID, pin, "encryptedTestStorage", theFileUtils, thePreferences, theAccessor);

        } catch (Exception e){
            // Unlike phoneAuthSaveKeys, this logs the error only when debugging; the caller just
            // receives null for any failure.
            if (debugging) theAccessor.onLogError("IBKey PhoneAuthUtils", "Failed to read data", e);
            return null;
        }
	}
	
	/** Clear all the data file (if applicable) and all and any preferences that the APIs have touched.*/
    public static boolean phoneAuthResetStorage(boolean debugging, Preferences thePreferences, FileUtils theFileUtils, IPlatformAccessor theAccessor) {
        // Logs even when debugging is off, because the debugging flag is not used anywhere in this
        // method.
        theAccessor.onLog("IBKey PhoneAuthUtils", 2, "phoneAuthResetStorage() called");

        // Every removal runs regardless of earlier results, and each result is kept so it can be
        // logged below.
        boolean backupUrlPrefRemoved = thePreferences.removeValue( "PROD_BACKUP_URL" );
        boolean encryptionMethodPrefRemoved = thePreferences.removeValue("encryptionMethod");
        boolean hasAssociatedDebitCardPrefRemoved = thePreferences.removeValue("HAS_ASSOCIATED_DEBIT_CARD");
        boolean lastReportedAtPrefRemoved = thePreferences.removeValue("LAST_REPORTED_AT");
        boolean debitCardsPrefRemoved = thePreferences.removeValue("DEBIT_CARDS");
        boolean dcMerchantsPrefRemoved = thePreferences.removeValue("DC_MERCHANTS");
        boolean bankingAvailablePrefRemoved = thePreferences.removeValue("BANKING_AVAILABLE");
        boolean ddAccountsPrefRemoved = thePreferences.removeValue("DIRECT_DEBIT_ACCOUNTS");
        boolean ddAvailablePrefRemoved = thePreferences.removeValue("DIRECT_DEBIT_AVAILABLE");
        boolean csAccountsPrefRemoved = thePreferences.removeValue("CHECK_SCAN_ACCOUNTS");
        boolean csAvailablePrefRemoved = thePreferences.removeValue("CHECK_SCAN_AVAILABLE");
        // The results of these two removals are neither logged nor counted toward the return
        // value.
        thePreferences.removeValue("ACTIVATE_WITH_SESSION_ID_ENABLED");
        thePreferences.removeValue("ACTIVATE_WITH_SESSION_ID_ENABLED_OVERRIDE");

        boolean fileDeleted = theFileUtils.deleteFile("encryptedTestStorage");
        boolean appActivatedPrefRemoved = thePreferences.removeValue("IBK_APP_ACTIVATED");

        // Each failed step is logged at level 3, but none of them stops the reset.
        if(!fileDeleted) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "fileDeleted false");
        if(!backupUrlPrefRemoved) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "backupUrlPrefRemoved false");
        if(!encryptionMethodPrefRemoved) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "encryptionMethodPrefRemoved false");
        if(!hasAssociatedDebitCardPrefRemoved) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "hasAssociatedDebitCardPrefRemoved false");
        if(!lastReportedAtPrefRemoved) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "lastReportedAtPrefRemoved false");
        if(!debitCardsPrefRemoved) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "debitCardsPrefRemoved false");
        if(!appActivatedPrefRemoved) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "appActivatedPrefRemoved false");
        if(!dcMerchantsPrefRemoved) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "dcMerchantsPrefRemoved false");
        if(!bankingAvailablePrefRemoved) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "bankingAvailablePefRemoved false");
        if(!ddAccountsPrefRemoved) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "ddAccountsPrefRemoved false");
        if(!ddAvailablePrefRemoved) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "ddAvailablePrefRemoved false");
        if(!csAccountsPrefRemoved) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "csAccountsPrefRemoved false");
        if(!csAvailablePrefRemoved) theAccessor.onLog("IBKey PhoneAuthUtils", 3, "csAvailablePrefRemoved false");

        // Only the file deletion and the backup URL, encryption method and app-activated removals
        // decide the result. For example, if everything succeeds except removing DEBIT_CARDS, a
        // warning is logged and true is still returned.
        if (fileDeleted && backupUrlPrefRemoved && encryptionMethodPrefRemoved && appActivatedPrefRemoved) {
            return true;
        }else{
            return false;
        }

	}
	
    /**
     * Allows to clear the lastReportedAt preference.
     */
    public static void phoneAuthResetReportTime(Preferences thePreferences, IPlatformAccessor theAccessor) {
        theAccessor.onLog("IBKey PhoneAuthUtils", 2, "phoneAuthResetReportStorage() called");
        // Leaves every other preference and the key file untouched, and ignores the result of
        // removeValue.
        thePreferences.removeValue( "LAST_REPORTED_AT" );
    }
	
}
