/*
 * Platform services the key code calls instead of touching the device directly: logging, file and
 * preference storage, device and app details, and encoding and encryption helpers.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;

public interface IPlatformAccessor {
    /**
     * When true, getSalt uses a fixed serial and parseSeamlessParams joins path segments by hand.
     */
    boolean isUnitTest();
    String getPhoneOS();
    String getAppVersion();
    /**
     * IBKeySeamless and IBKeyUtils pass 1 for method entry, 2 for detail, 3 for missing data and 4
     * for errors.
     */
    void onLog(final String tag, final int level, final String msg);
    void onLogError(final String tag, final String msg, final Exception e);
    String getUUID();
    void deactivate();
    int getEncryptionStorageType();
    boolean isActive();
    String getEndpointUrl();
    String getCountryCode();
    String readFromFile(final String name);
    boolean writeToFile(final String name, final String data, final String passcode);
    boolean deleteFile(final String name);
    boolean runUnitTestRedirection();
    String getIBKeyType();
    String obfuscateForLog(final String data);
    boolean getNetworkConnectivity();
    String getCarrierName();
    Integer fetchPrefIntValue(final String key);
    String fetchPrefStringValue(final String key);
    boolean storePrefIntValue(final String key, final int value);
    boolean storePrefStringValue(final String key, final String value);
    boolean removePrefValue(final String key);

    boolean isSeamlessAuthWithQRCodeEnabled();
    boolean isCorruptSessionId();
    boolean isAppJailbroken();
    /**
     * readStoredData calls this only after the stored file has been decrypted and parsed.
     */
    void savePinIfNeeded(final String passcode);
    String encrypt(final String input);
    String decrypt(final String input);
    byte[] decodeBase64(String str) throws UnsupportedEncodingException;
    String encodeBase64(byte[] base64);
    byte[] decodeBase64URLSafe(String str) throws UnsupportedEncodingException;
    String encodeBase64URLSafe(byte[] base64);

    public static enum DataLocationMode {
        OnlyLocalFile,
        LocalFileAndQueryFromContentProvider,
    };
}
