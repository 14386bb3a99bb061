/*
 * Turns strings into Base64 ciphertext and back through the inherited KeyStoreAccessor methods,
 * using one lazily created instance and the NONE token type in both directions. encryptString
 * encodes the text as UTF-8, encrypts it and Base64-encodes the data bytes; decryptString reverses
 * those steps. Both return null instead of throwing when a step fails.
 */
package com.lannelor.ibkey;

import android.util.Base64;

import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.auth.token.KeyStoreAccessor;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.XYZSessionTokenEncryptionData;
import com.connection.auth2.XYZSessionTokenType;

import utils.NamedLogger;

public class IbKeyKeyStoreAccessor extends KeyStoreAccessor {
    public static NamedLogger LOG = new NamedLogger("KSA");

    public static IbKeyKeyStoreAccessor s_instance;

    /**
     * Creates the instance on the first call and returns the same one afterwards. Both static
     * helpers go through here.
     */
    public static IbKeyKeyStoreAccessor getInstance() {
        if (s_instance == null) {
            s_instance = new IbKeyKeyStoreAccessor();
        }
        return s_instance;
    }

    // *****************************************************************************************
    @Override
    public boolean logSecrets() {
        // True on daily or dev builds regardless of the handler setting; the handler's flag is
        // checked only otherwise.
        return ADeviceInfo.isDailyOrDev() || AuthenticationHandler.logAuthSecrets();
    }

    // *****************************************************************************************
    /**
     * Encrypts the given string in the Android key store with no extra matching info needed.
     */
    public static String encryptString(String sValue) {
        String sResult = null;
        try {
            // A null sValue throws here and is caught below, so null input returns null, the same
            // as an encryption failure.
            byte[] bytes = sValue.getBytes("UTF-8");
            XYZSessionTokenEncryptionData encrData = getInstance().encryptData(bytes, XYZSessionTokenType.NONE);

            // Only the data bytes are encoded, and decryptString rebuilds the wrapper from them
            // with createNative, so both methods must agree on this format.
            sResult = Base64.encodeToString(encrData.data(), Base64.DEFAULT);
        } catch (Exception e) {
            LOG.err("encryptString error:  " + e, e);
        }

        return sResult;
    }

    // *****************************************************************************************
    /**
     * Decrypts the given string from the Android key store with no extra matching info needed.
     */
    public static String decryptString(String sEncryptedVal) {
        String sResult = null;
        // Null input returns null without logging.
        if (sEncryptedVal != null) {
            try {
                byte[] bytes = Base64.decode(sEncryptedVal, Base64.DEFAULT);

                XYZSessionTokenEncryptionData encrData = XYZSessionTokenEncryptionData.createNative(bytes);

                XYZSessionTokenEncryptionData decrData =
                        getInstance().decryptData(encrData, XYZSessionTokenType.NONE);
                // A null result from decryptData leaves sResult null, the same as an exception.
                if (decrData != null) {
                    bytes = decrData.data();
                    sResult = new String(bytes, 0, bytes.length, "UTF-8");
                }
            } catch (Exception e) {
                LOG.err("decryptString error:  " + e, e);
            }
        }

        return sResult;
    }
}
