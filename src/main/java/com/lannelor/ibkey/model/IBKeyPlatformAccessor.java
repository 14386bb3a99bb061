/*
 * Adapts Android services to the IPlatformAccessor interface that the IBKey library calls for
 * Base64 coding, logging, device facts and storage of preferences and secure file data. Each
 * preference read or write goes either to a private local PreferencesWrapper or through the
 * TwsDataContentConsumer content provider. isLocalKeyOnly makes that choice for each key from the
 * construction-time DataLocationMode, a feature flag, whether local prefs already show IBKey
 * activated, two key lists and whether the provider has data. The public write, remove and delete
 * entry points check m_isActive first, so after deactivate() they log an error and return false.
 * File data goes to the provider when it already holds secure data, and otherwise to an
 * app-private file, with the PIN stored encrypted when biometrics is available.
 */
package com.lannelor.ibkey.model;

import AlvoVik.IBKey;
import AlvoVik.IPlatformAccessor;

import android.content.Context;
import android.util.Base64;

import com.lannelor.ibkey.IbKeyKeyStoreAccessor;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.auth.biometric.IbBiometricManager;
import com.lannelor.shared.content.TwsDataContentConsumer;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.PreferencesWrapper;
import com.connection.auth2.AuthenticationHandler;
import com.connection.util.BaseUtils;
import com.ib.utils.IbCommonUtils;
import com.raltara.service.PushDispatcher;

import control.AllowedFeatures;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import login.UserCredentials;

import utils.BaseDeviceInfo;
import utils.Log;
import utils.S;

/**
 * Android implementation of a platform accessor for the IBKey library
 */
public class IBKeyPlatformAccessor implements IPlatformAccessor
{

	/**
	 * Used for the app-private file I/O in writeToFileInternal, readFromFile and deleteFile.
	 */
	public final Context m_context;
	/**
	 * Local store named "ibkey.pref.storage"; it holds every key that isLocalKeyOnly routes
	 * locally.
	 */
	public final PreferencesWrapper m_prefs;
	/**
	 * Fixed at construction; OnlyLocalFile makes useLocalPrefsOnly true, so every preference
	 * access stays in m_prefs.
	 */
	public final DataLocationMode m_dataLocationMode;
	/**
	 * deactivate() clears this and nothing in this class sets it back, so deactivation is one-way.
	 */
	public boolean m_isActive = true;
	/**
	 * Static, so every instance shares it; toggleCorruptedSessionId flips it and
	 * isCorruptSessionId reports it.
	 */
	public static boolean s_isCorruptSessionId;


	public IBKeyPlatformAccessor(Context context) {
		// The default mode lets preference access and file reads fall back to the content
		// provider.
		this(context, DataLocationMode.LocalFileAndQueryFromContentProvider);
	}

	public IBKeyPlatformAccessor(Context context, DataLocationMode dataLocationMode)
	{
		m_context = context;
		m_prefs = new PreferencesWrapper("ibkey.pref.storage", context);
		// Only the key count and names are logged here, not the values, and only when secret
		// logging is on.
		if (AuthenticationHandler.logAuthSecrets()) {
			List keys = m_prefs.allKeys();
			S.log(String.format("IBKeyPlatformAccessor pref size=%s, names%s", keys.size(), keys));
		}
		m_dataLocationMode = dataLocationMode;
	}

	@Override
	public String encrypt(String s)  {
		return UserCredentials.encrypt(s);
	}
	@Override
	public String decrypt(String s ) {
		return UserCredentials.decrypt(s);
	}
	@Override
	public String obfuscateForLog(String s)
	{
		return IbCommonUtils.maskUserSensitiveData(s);
	}
	@Override
	public String encodeBase64(byte[] data) {
		// NO_WRAP keeps the output on one line, with no inserted line breaks.
		return Base64.encodeToString(data, Base64.NO_WRAP);	}

	@Override
	public String encodeBase64URLSafe(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
	}
	@Override
	public byte[] decodeBase64(String s) throws UnsupportedEncodingException {
		// Base64 text is ASCII, so the string is turned into bytes as US-ASCII; the checked
		// exception comes from the charset lookup.
		return Base64.decode(s.getBytes("US-ASCII"), Base64.NO_WRAP);
	}
	@Override
	public byte[] decodeBase64URLSafe(String s) throws UnsupportedEncodingException {
		return Base64.decode(s.getBytes("US-ASCII"), Base64.NO_WRAP | Base64.URL_SAFE);
	}
			
	@Override
	public void onLog(final String strModuleName, final int nSeverity, final String strLogMsg)
	{
		// Module "Core" with message "x" gives "[Core] x".
		String msg = "[" + strModuleName + "] " + strLogMsg;

		// Severity 4 maps to error, 3 to warning, 2 to a normal log entry, and 1 and 0 to debug;
		// any other value is dropped silently.
		if (nSeverity == 4) {
			Log.ibKeyLogInstance().err(msg);
		}
		else if (nSeverity == 3) {
			Log.ibKeyLogInstance().warning(msg);
		}
		else if (nSeverity == 2) {
			Log.ibKeyLogInstance().log(msg, true);
		}
		else if (nSeverity == 1) {
			Log.ibKeyLogInstance().debug(msg);
		}
		else if (nSeverity == 0) {
			Log.ibKeyLogInstance().debug(msg);
		}
	}

	@Override
	public void onLogError(final String strModuleName, final String strLogMsg, final Exception e)
	{
		String msg = "[" + strModuleName + "] " + strLogMsg;
		Log.ibKeyLogInstance().err(msg, e);
	}

	@Override
	public String getUUID() {
		String uuid = BaseDeviceInfo.instance().ibKeyUid();
		// Config debug switches: the first gives a UUID that differs from the device one by an
		// appended "#"; the second replaces the UUID with a fixed literal and wins because it runs
		// last.
		if (Config.INSTANCE.isIbKeySimulateChangeUuid()) {
			uuid = uuid + "#";
		}
		if (Config.INSTANCE.isIbKeySimulateEligibleUuid()) {
			uuid = "aw3wadwaetua";
		}
		return uuid;
	}

	@Override
	public String getPhoneOS() { return "Android "+BaseDeviceInfo.instance().osVersion(); }

	@Override public String getCarrierName()
	{
		return ADeviceInfo.getSimOperatorName();
	}

	@Override public String getCountryCode()
	{
		// Upper-cased, so a SIM country of "us" is reported as "US".
		return ADeviceInfo.getSimCountryCode().toUpperCase();
	}

	@Override public String getAppVersion()
	{
		// "8.4.794" has only three dot-separated parts, so keyAppVersion keeps it whole and this
		// returns "HTTWS_8.4.794".
		return "HTTWS_"+keyAppVersion("8.4.794");
	}

	@Override public String getIBKeyType() { return "IKEY"; }

	@Override public boolean getNetworkConnectivity()
	{
		final BaseDeviceInfo deviceInfo = BaseDeviceInfo.instance();
		// Reports no connectivity while device info is unavailable, instead of throwing.
		return deviceInfo != null && deviceInfo.haveCoverage();
	}

	/**
	 * -1 means not yet computed; the first getEncryptionStorageType call caches the result, so
	 * later biometric or keystore changes are not seen by this instance.
	 */
	public int m_encryptionStorageType = -1;

	@Override
	public int getEncryptionStorageType() {
		if (m_encryptionStorageType == -1)
			m_encryptionStorageType = calcEncryptionStorageType();
		return  m_encryptionStorageType;
	}
	public final int calcEncryptionStorageType()
	{
		int bFlags = 0;
		// Gives 0 without biometrics; with biometrics, 11 when the keystore is hardware-backed and
		// 10 otherwise, and also 10 when querying the keystore throws.
		boolean isFingerprintAvailable = IbBiometricManager.biometricIsAvailable();
		if(isFingerprintAvailable) {
			try {
				IbKeyKeyStoreAccessor access = IbKeyKeyStoreAccessor.getInstance();
				boolean isHardwareBacked = access.isHardwareBacked();
				if(isHardwareBacked) {
					bFlags = 11;
				} else {
					bFlags = 10;
				}
			} catch (Exception e) {
				bFlags = 10;
			}
		}
		return bFlags;
	}

	@Override
	public String getEndpointUrl() {
		// Read through fetchPrefStringValue, so the id comes from local prefs or the provider as
		// isReadLocalKeyOnly decides.
		String gcmRegId = fetchPrefStringValue("GcmRegistrationId");
		// With no stored id a fixed placeholder token is returned; a stored id gets the
		// dispatcher's prefix once, and an id that already has it is returned unchanged.
		if (BaseUtils.isNull(gcmRegId)) {
			gcmRegId = "FAKE_GCM_DEVICE_TOKEN";
		} else {
			if (!PushDispatcher.hasRaltaRaPrefix(gcmRegId)) {
				gcmRegId = PushDispatcher.constructRegistrationId(gcmRegId);
			}
		}
		return gcmRegId;
	}

	/**
	 * Keys listed here are always written to m_prefs; "GcmRegistrationId" is missing from the read
	 * list, so it may still be read from the provider.
	 */
	public static List WRITE_LOCAL_KEYS_ONLY = Arrays.asList("GcmRegistrationId", "encryptedAccess");
	public static List READ_LOCAL_KEYS_ONLY = Arrays.asList("encryptedAccess");


	/**
	 * Fixed answers to the library's environment queries.
	 */
	@Override public boolean isSeamlessAuthWithQRCodeEnabled() {
		return true;
	}

	@Override public boolean runUnitTestRedirection() {
		return false;
	}

	@Override public boolean isUnitTest() {
		return false;
	}

	@Override public boolean isAppJailbroken() {
		return false;
	}

	/**
	 * Queries the provider's shared prefs, not m_prefs, for the library's activation key; returns
	 * false when the provider feature is disabled.
	 */
	public boolean isIbKeyActivatedConcurrently()
	{
		if (AllowedFeatures.contenProviderAndConsumerAllowed())  {
			final TwsDataContentConsumer cc = TwsDataContentConsumer.instance();
			final String activated = cc.queryIbKeySharedPrefString(IBKey.getAppActivatedKey());
			return IBKey.isIbKeyActivated(activated);
		} else {
			return false;
		}
	}

	@Override public String fetchPrefStringValue(String key)
	{
		boolean bReadLocalKeyOnly = isReadLocalKeyOnly( key);
		String val = bReadLocalKeyOnly ? m_prefs.getStr(key):
				(TwsDataContentConsumer.instance().queryIbKeySharedPrefString(key));
		if (AuthenticationHandler.logAuthSecrets()) {
			S.log(String.format("IBKeyPlatformAccessor.fetchPrefStringValue %s=%s got from %s",
					key, val, bReadLocalKeyOnly ? " local store" : "IBContentProvider"));
		}
		return val;
	}

	@Override
	public Integer fetchPrefIntValue(String key) {
		boolean bReadLocalKeyOnly = isReadLocalKeyOnly(key);
		Integer iVal;
		if (bReadLocalKeyOnly) {
			// Returns null, not a default, when the key is missing locally, so callers can tell a
			// missing value from 0.
			iVal = m_prefs.containsKey(key) ? m_prefs.getInt(key) : null;
		} else {
			iVal = TwsDataContentConsumer.instance().queryIbKeySharedPrefInt(key);
		}
		if (AuthenticationHandler.logAuthSecrets()) {
			S.log(String.format("IBKeyPlatformAccessor.fetchPrefIntValue %s=%s got from %s",
					key, iVal, bReadLocalKeyOnly ? " local store" : "IBContentProvider"));
		}
		return iVal;
	}


	@Override public boolean removePrefValue(String key)
	{
		if (checkInactive("call on inactive IBKeyPlatformAccessor: removePrefValue() key=" + key)) return false;
		// The local path reports whether the key existed; the provider path returns
		// deleteSharedPref's result.
		return isWriteLocalKeyOnly( key) ? removePrefValueLocaly(key)
				: TwsDataContentConsumer.instance().deleteSharedPref(key);
	}

	public final boolean removePrefValueLocaly(String key) {
		// A missing key gives false, so removing the same key twice returns true and then false.
		boolean bRet = m_prefs.containsKey(key);
		if (bRet) m_prefs.remove(key);
		return bRet;
	}
	@Override public boolean storePrefStringValue(String key, String val)
	{
		if (checkInactive("call on inactive IBKeyPlatformAccessor: storePrefStringValue(String) key=" + key)) return false;
		// The provider insert receives the type name java.lang.String with the value, the same
		// call storePrefIntValue makes with java.lang.Integer.
		if (isWriteLocalKeyOnly( key)) {
			m_prefs.put(key, val);
			return true;
		}
		else
			return TwsDataContentConsumer.instance().insertSharedPrefIntValue(key, val, String.class.getName());
	}

	public final boolean useLocalPrefsOnly()
	{
		// Checked on every call, so once an activation value lands in m_prefs, all later
		// preference access goes local.
		return m_dataLocationMode == DataLocationMode.OnlyLocalFile
				|| !AllowedFeatures.contenProviderAndConsumerAllowed()
				|| IBKey.isIbKeyActivated(m_prefs.allValues());//already in IbKey mode, no need for TwsDataContentConsumer
	}

	public final boolean isReadLocalKeyOnly( String key) {
		return isLocalKeyOnly(key, READ_LOCAL_KEYS_ONLY);
	}
	public final boolean isWriteLocalKeyOnly( String key) {
		return isLocalKeyOnly(key, WRITE_LOCAL_KEYS_ONLY);
	}

	public final boolean isLocalKeyOnly( String key, List keysOnLocalAccessOnly) {
		// && binds tighter than ||, so a key is local if local-only mode holds, if it is non-null
		// and listed, or if the provider has no IBKey pref data. "encryptedAccess" is always
		// local; "GcmRegistrationId" is written locally but read from the provider while it has
		// data and local-only mode is off.
		return useLocalPrefsOnly()
                || !BaseUtils.isNull(key) && keysOnLocalAccessOnly.contains(key)
                || !TwsDataContentConsumer.instance().ibKeySharedPrefDataAvailable()
                ;
	}



	@Override
	public boolean storePrefIntValue(String key, int value) {
		if (checkInactive("call on inactive IBKeyPlatformAccessor: storePrefIntValue(int) key=" + key)) return false;
		if (isWriteLocalKeyOnly(key)) {
			m_prefs.put(key, value);
			return true;
		}
		else
			return TwsDataContentConsumer.instance().insertSharedPrefIntValue(key, value, Integer.class.getName());
	}

	@Override
	public boolean writeToFile(String fileName, String data, String pin) {
		// The default location sends data to the provider when it already holds secure data.
		return writeToFile(fileName, data, pin, DataLocationMode.LocalFileAndQueryFromContentProvider);
	}

	public boolean writeToFile(String fileName, String data, String pin, DataLocationMode dataLocation)
	{
		if (m_isActive)
		{
			return writeToFileInternal(fileName, data, pin, dataLocation);
		}
		else
		{
			S.err("call on inactive IBKeyPlatformAccessor: writeToFile() fileName=" + fileName);
		}
		return false;
	}

	public final boolean writeToFileInternal(String fileName, String data, String pin, DataLocationMode dataLocation)
	{
		boolean result = false;
		// In this branch the data goes only to the provider: no local file is written and the PIN
		// is not saved.
		if (dataLocation == DataLocationMode.LocalFileAndQueryFromContentProvider && TwsDataContentConsumer.instance().isIbKeySecureDataAvailable()) {
			return TwsDataContentConsumer.instance().insertSecureKeyData(data);
		}
		try {
			m_context.getFileStreamPath(fileName);
			// MODE_PRIVATE replaces any earlier content of the file.
			FileOutputStream outstream = m_context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				PrintWriter writer = new PrintWriter(outstream);
				try {
					writer.write(data);
					writer.flush();
					// The PIN is saved only after the data is flushed; savePinIfNeeded handles its
					// own exceptions, so result still becomes true.
					savePinIfNeeded(pin);
				} finally {
					writer.close();
				}
			} finally {
				outstream.close();
			}
			result = true;
		} catch (Exception e) {
			// Any I/O failure is logged and false is returned.
			S.err("writeToFile error: " + e, e);
		}
		return result;
	}

	@Override
	public String readFromFile(String fileName) {
		return readFromFile(fileName, DataLocationMode.LocalFileAndQueryFromContentProvider);
	}

	public String readFromFile(String fileName, DataLocationMode dataLocation)
	{
		String data = null;
		try {
			FileInputStream inpstream = m_context.openFileInput(fileName);
			try {
				InputStreamReader reader = new InputStreamReader(inpstream);
				try {
					BufferedReader br = new BufferedReader(reader);
					try {
						// Only the first line of the file is returned.
						data = br.readLine();
					} finally {
						br.close();
					}
				} finally {
					reader.close();
				}
			} finally {
				inpstream.close();
			}
		} catch (Exception e) {
			// A missing file ends up here and leaves data null.
			S.err("readFromFile error: " + e, e);
		}
		// Falls back to the provider's secure data only in the default mode; in any other mode a
		// failed or empty read returns null.
		if (BaseUtils.isNull(data) && dataLocation == DataLocationMode.LocalFileAndQueryFromContentProvider)
			data = TwsDataContentConsumer.instance().queryIbKeySecureData();
		return data;
	}

	@Override public void savePinIfNeeded(String pin)
	{
		try {
			// A null PIN leaves any stored token as it is.
			if (pin != null)
			{
				// With biometrics the PIN is encrypted through the keystore accessor and stored
				// under "encryptedAccess", a write-local key, so it stays in m_prefs; a null
				// encryption result stores nothing.
				if (IbBiometricManager.biometricIsAvailable())
				{
					// get encrypted pin string and save it
					final String encrypted = IbKeyKeyStoreAccessor.encryptString(pin);
					if (encrypted != null)
					{
						storePrefStringValue("encryptedAccess", encrypted);
						S.debug("encrypted saved");
					}
				}
				else
				{
					S.debug("no savePinIfNeeded. !isFingerprintAvailable");
					// Without biometrics, any encrypted PIN stored earlier is deleted.
					if (m_prefs.containsKey("encryptedAccess")) {
						removeAccessKeyToken();
					}
				}
			}
		} catch (Exception e) {
			// Failures are logged rather than thrown, so writeToFileInternal still succeeds.
			S.err("savePinIfNeeded error: " + e, e);
		}
	}

	public void removeAccessKeyToken() {
		// Skips checkInactive, so this still removes the token after deactivate().
		removePrefValueLocaly("encryptedAccess");
	}


	@Override
	public boolean deleteFile(String fileName)
	{
		boolean result = false;
		if (checkInactive("call on inactive IBKeyPlatformAccessor: deleteFile() fileName=" + fileName)) return result;
		// Context.deleteFile returns false when the file could not be deleted.
		result = m_context.deleteFile(fileName);
		return result;
	}

	/**
	 * Check if this IBKeyPlatformAccessor inactive and log message if it's true.
	 * @param logErr - message to log.
	 * @return !isActive()
	 */
	public boolean checkInactive(String logErr) {
		if (!m_isActive)
		{
			S.err(logErr);
		}
		return !m_isActive;
	}

	/**
	 * @param s - value to cap to ##.##.##
	 * @return constructs ibkey app version from HT app version
	 * NOTE - has the string "HTTWS_" prepended by getAppVersion
	 */
	public static String keyAppVersion(final String s)
	{
		// Fallback when s is null or empty or does not start with a digit.
		String key = "8.4.7";
		if (!BaseUtils.isNull(s) && Character.isDigit(s.charAt(0)))
		{
			// record proper version number
			key = s;
			// Take ##.##.## out
			final String[] verNums = s.split("[.]");
			if (verNums.length > 3)
			{
				StringBuilder strn = new StringBuilder(10);
				for (int ii = 0; ii < 3; ++ii) {
					if (ii > 0) {
						strn.append(".");
					}
					strn.append(verNums[ii]);
				}
				key = strn.toString();
			}
		}

		return key;
	}

	/**
	 * just test method to simulate user session expired.
	 * @return isCorruptSessionId
	 */
	public static boolean toggleCorruptedSessionId() {
		s_isCorruptSessionId = !s_isCorruptSessionId;
		return s_isCorruptSessionId;
	}


	@Override
	public void deactivate() {
		m_isActive = false;
	}

	@Override
	public boolean isActive() {
		return m_isActive;
	}

	@Override
	public boolean isCorruptSessionId() {
		return s_isCorruptSessionId;
	}
}
