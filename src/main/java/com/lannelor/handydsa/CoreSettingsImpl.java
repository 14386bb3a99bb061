/*
 * Supplies the core layer with app-side services through ICoreSettings. These include UI-thread
 * dispatch and text helpers, feature and simulation flags read from Config, text encryption
 * through the client's security provider, SSO token retrieval and three telemetry managers. Most
 * methods delegate a single call to a singleton such as Config.INSTANCE, BaseClient.instance() or
 * UARDataManager.INSTANCE. encrypt and decrypt are inverses: text becomes UTF-8 bytes, is
 * encrypted and then Base64-encoded, and decrypt reverses each step. The collection sorter starts
 * as a DefaultSorter and can be replaced at runtime.
 */
package com.lannelor.handydsa;

import android.util.Base64;

import com.lannelor.impact.userapplstatus.UserApplicationStateManager;
import com.lannelor.shared.activity.storage.UserStorageInitializer;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.app.Analytics;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.control.ALoginTelemetryManager;
import com.lannelor.shared.control.AOauthDhTelemetryManager;
import com.lannelor.shared.control.ASsoLoginTelemetryManager;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.uar.UARDataManager;
import com.lannelor.shared.uar.UserAccessRight;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.auth2.EncryptedDataAndType;
import com.connection.auth2.XYZSessionTokenEncryptionData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.util.BaseUtils;

import control.ISsoTelemetryManager;
import control.LoginTelemetryManager;

import login.UserCredentials;

import ssoserver.ISSOAuthCallback;
import ssoserver.RestWebAppSsoParamsMgr;

import utils.DefaultSorter;
import utils.ICollectionSorter;
import utils.ICoreSettings;
import utils.S;

public class CoreSettingsImpl implements ICoreSettings
{

//  ------------------------------------------------------------------------------------------------
    public ICollectionSorter m_sorter = new DefaultSorter();
    /**
     * Holds the listener from the latest getR2SSOAuthData call; each call replaces it, and the
     * field keeps it strongly referenced until then.
     */
    public RestWebAppSsoParamsMgr.ISsoParametersListener m_r2ssoListener;

    /**
     * Created once in the constructor and returned by the provide...TelemetryMgr methods, so every
     * caller shares these three instances.
     */
    public final LoginTelemetryManager m_loginTelemetryManager;
    public final ASsoLoginTelemetryManager m_ssoLoginTelemetryManager;
    public final AOauthDhTelemetryManager m_oauthDhTelemetryManager;
//  ------------------------------------------------------------------------------------------------
    public CoreSettingsImpl()
    {
        m_loginTelemetryManager = new ALoginTelemetryManager();
        m_ssoLoginTelemetryManager = new ASsoLoginTelemetryManager();
        m_oauthDhTelemetryManager = new AOauthDhTelemetryManager();
    }
//  ------------------------------------------------------------------------------------------------
    @Override public void invokeInUiThread(Runnable runnable)
    {
        BaseUIUtil.invokeInUiThreadIfNeeded(runnable);
    }
    @Override public CharSequence forceLTRTextDirection(String text)
    {
        return BaseUIUtil.forceLTRTextDirection(text);
    }
    @Override public String removeUnicodeFormattingCharacters(String text)
    {
        return BaseUIUtil.removeUnicodeFormattingCharacters(text);
    }
//  ------------------------------------------------------------------------------------------------
    @Override public boolean isNewUser(UserCredentials credentials) {
        return UserStorageInitializer.detectFirstTimeUser(credentials);
    }
    @Override public boolean isImpactBuildSimulated() {
        return Config.INSTANCE.impactBuildSimulation();
    }
    @Override public boolean isGlobalTraderSimulated() {
        return Config.INSTANCE.globalTraderSimulation();
    }
    @Override public boolean isHsbcBuildSimulated() {
        return Config.INSTANCE.hsbcBuildSimulation();
    }
    @Override public void onAbFeaturesReceived() {
        Analytics.logEventIfNeeded(Analytics.Event.AB_FEATURES);
    }
    @Override public String userNameToEncrypt() {
        return BaseClient.instance().userNameToEncrypt();
    }
    @Override public EncryptedDataAndType encrypt(String plainData)
    {
        byte[] toEncryptData = null;
        try
        {
            // When BaseUtils.isNotNull rejects the text, or getBytes throws, toEncryptData stays
            // null and encrypt returns null without calling the security provider.
            toEncryptData = BaseUtils.isNotNull(plainData) ? plainData.getBytes("UTF-8") : null;
        }
        catch (Exception e)
        {
            S.err(e);
        }

        if (toEncryptData == null)
            return null;

        // Encrypts with token type K_IN_MEMORY. The type the provider reports travels with the
        // data inside EncryptedDataAndType, so decrypt can rebuild the same
        // XYZSessionTokenEncryptionData.
        XYZSessionTokenEncryptionData encrData = BaseClient.instance().securityProvider().encryptData(toEncryptData, XYZSessionTokenType.K_IN_MEMORY);
        // Base64.DEFAULT matches the decode in decrypt.
        String encrDataAsB64 = Base64.encodeToString(encrData.data(), Base64.DEFAULT);
        return new EncryptedDataAndType(encrData.type(), encrDataAsB64);
    }
    @Override public String decrypt(EncryptedDataAndType encryptedData)
    {
        String decryptedData = null;

        if (encryptedData == null)
            return null;

        // Undoes encrypt's Base64 step and pairs the bytes with their stored encryption type. For
        // example, encrypt("ab") takes UTF-8 bytes 0x61 0x62, encrypts them and Base64-encodes the
        // result, and decrypt walks back to "ab".
        byte[] encrData = Base64.decode(encryptedData.encryptedData(), Base64.DEFAULT);
        XYZSessionTokenEncryptionData toDecryptData = new XYZSessionTokenEncryptionData(encrData, encryptedData.encryptionType());

        XYZSessionTokenEncryptionData decrData =
                BaseClient.instance().securityProvider().decryptData(toDecryptData);

        // A null provider result, or an error while building the UTF-8 string, leaves
        // decryptedData null, and null is returned.
        if (decrData != null)
        {
            byte[] data = decrData.data();
            try
            {
                decryptedData = new String(data, 0, data.length, "UTF-8");
            }
            catch (Exception e)
            {
                S.err(e);
            }
        }

        return decryptedData;
    }
    @Override public boolean simulateCcpPwdLogin() {
        // True only when ADeviceInfo reports a daily or dev build and the Config flag is also set.
        return (ADeviceInfo.isDailyOrDev() && Config.INSTANCE.simulateCcpPwdLogin());
    }
    @Override public boolean allowTaxOptimizerInUAR()
    {
        return UARDataManager.INSTANCE.checkPermission(UserAccessRight.TAX_BASIS_DECLARATION);
    }
    @Override public boolean upgradeToShortTokenHashes()
    {
        return Config.INSTANCE.upgradeToShortTokenHashes();
    }
    @Override public void upgradeToShortTokenHashes(boolean upgrade)
    {
        Config.INSTANCE.upgradeToShortTokenHashes(upgrade);
    }
    @Override public void resetApplicationStateManager() {
        UserApplicationStateManager.instance().reset();
    }
    @Override public boolean requestFXPortfolioAllowed()
    {
        return BaseClient.requestFXPortfolioAllowed();
    }
    @Override public String simulatedGoogleCloudMessageProtocol()
    {
        return Config.INSTANCE.simulatedGooglePushProtocol();
    }
    /**
     * Each call builds a new listener and hands it to RestWebAppSsoParamsMgr together with
     * useCachedTokenIfAny; the callback receives exactly one of onSSOReceived or onSSOError per
     * listener answer.
     */
    @Override public void getR2SSOAuthData(final ISSOAuthCallback callback, final boolean useCachedTokenIfAny)
    {
        m_r2ssoListener = new RestWebAppSsoParamsMgr.ISsoParametersListener()
        {
            @Override public void onSsoParams(RestWebAppSsoParamsMgr.SsoResponseParamsHolder holder)
            {
                // A valid holder passes the user id and token to the callback. An invalid one goes
                // through onSsoError with MISCONFIGURATION, which forwards only the message, so
                // the error code never reaches the callback.
                if (holder.isValid())
                    callback.onSSOReceived(holder.userId(), holder.xyzabToken());
                else
                    onSsoError("Token in invalid", RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode.MISCONFIGURATION);
            }
            @Override public void onSsoError(String message, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode errorCode)
            {
                callback.onSSOError(message);
            }
        };
        RestWebAppSsoParamsMgr.requestOrGetSsoParams(TwsApp.instance().getApplicationContext(),
                RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
                m_r2ssoListener,
                useCachedTokenIfAny);
    }
    @Override public boolean allowWebApps()
    {
        // Web apps are allowed unconditionally by these settings.
        return true;
    }
//  ------------------------------------------------------------------------------------------------
    @Override public ICollectionSorter collectionSorter()
    {
        return m_sorter;
    }
    @Override public void collectionSorter(ICollectionSorter sorter)
    {
        // Replaces the sorter for every later collectionSorter() caller; a null argument is stored
        // as is.
        m_sorter = sorter;
    }
    @Override public LoginTelemetryManager provideLoginTelemetryMgr()
    {
        return m_loginTelemetryManager;
    }
    @Override public ISsoTelemetryManager provideOauthDhLoginTelemetryMgr()
    {
        return m_oauthDhTelemetryManager;
    }
    @Override public ISsoTelemetryManager provideSsoLoginTelemetryMgr()
    {
        return m_ssoLoginTelemetryManager;
    }
//  ------------------------------------------------------------------------------------------------
}
