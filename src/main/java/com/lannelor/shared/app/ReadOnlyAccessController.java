/*
 * Manages the permanent session token behind read-only access. It covers requesting the token from
 * the backend, encrypting and persisting it, loading and decrypting it at startup, and disabling
 * it. A request goes through requestAccessKey, which builds a Processor, shows a progress dialog
 * and hands the Processor to Control. The backend answers through onOK with a key, which
 * produceToken turns into a token, and onTokenCreated then saves it with savePst. savePst checks
 * the user and reconnect security, encrypts through createTokenDataToSave and writes to
 * pstStorage(), while loadInitialTokenData reverses this through the cache or the key store.
 * Failures reach tokenCreationFailed, which disables read-only access and fills m_errDialogData
 * for errorData().
 */
package com.lannelor.shared.app;

import amc.connection.LoginParameters;

import android.app.Activity;

import com.lannelor.shared.R;
import com.lannelor.shared.auth.token.BaseTokenAccessController;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.lannelor.shared.persistent.PstTokenStorage;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.persistent.TokenStorage;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenEncryptionData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;

import control.AllowedFeatures;
import control.Control;

import java.security.InvalidParameterException;

import login.IReadOnlyAccessKeyProcessor;
import login.UserCredentials;

import utils.AdvErrorDialogData;
import utils.NamedLogger;
import utils.S;

/**
 * Controlling the read-only-access workflow 
 */
public class ReadOnlyAccessController extends BaseTokenAccessController
{
    /**
     * Written by Processor.tokenCreationFailed on the UI thread just before dialog 46 is shown,
     * and returned by errorData(); it stays null until the first failure that has an activity.
     */
    public AdvErrorDialogData m_errDialogData;
        
    /**
     * Static shortcut to the token storage inside storage(), so static methods such as
     * disableReadOnlyAccessByUser can reach it too.
     */
    public static PstTokenStorage pstStorage() {return storage().pstStorage();}    
    /**
     * The type handed to produceToken by both callers in this class, onPaidLoggedIn and
     * Processor.onOK.
     */
    public final XYZSessionTokenType tokenType () {return XYZSessionTokenType.PERM_TOKEN;}
    @Override public String tokenSuffix() {return AuthTokenUtilities.pstTokenSuffix();}
    @Override public String logPrefix() {return "PST: ";}
    /**
     * Compared against control().readOnlyAccessBackendState() in onPaidLoggedIn, where a backend
     * state of 1 disables read-only access.
     */
    public static Integer BACKEND_CAN_SEE = 1;
    public static Integer BACKEND_CAN_USE = 2;

    /**
     * Token data on the credentials is cleared first, so the credentials given to switchToRWMode
     * carry no read-only token.
     */
    public void switchToRwMode (UserCredentials user)
    {
        user.clearTokenData();
        client().switchToRWMode(user);
    }
    
    
    /**
     * Clears both the persisted key (skipped when the shared storage instance is null) and the
     * in-memory cache, so neither can hand the old token back to loadInitialTokenData.
     */
    @Override
    public void clearTokenData()
    {
        SharedPersistentStorage storage = SharedPersistentStorage.instance();
        if (storage != null)
            storage.clearReadOnlyAccessKey();
        log().log("ReadOnlyAccessController.clearTokenData", true);
        cleartCacheTokenData();
    }
    
    
    /**
     * Returns null at once when storage holds no token. Otherwise a cached entry that
     * validateAndGetCacheTokenData accepts for this readMode is returned without decrypting. Only
     * on a cache miss is the stored data decrypted, and setCacheTokenData is called with the
     * outcome even when that outcome is null.
     */
    @Override
    public LoadedTokenData loadInitialTokenData (LoadedTokenDataList.ReadTokensMode readMode)
    {
        TokenStorage tokenStorage = pstStorage();
        if (!tokenStorage.hasTokenData())
        {
            log ("ReadOnlyAccessController.loadInitialTokenData: Key data is missing", true);
            return null;
        }
        
        LoadedTokenData storageData = tokenStorage.tokenData();
        LoadedTokenData cacheTokenData = validateAndGetCacheTokenData(readMode, storageData);
        if (cacheTokenData != null)
            return cacheTokenData;

        NamedLogger logger = log();
        XYZSessionTokenEncryptionData decrypted = null;
        // Any Throwable from decryption is logged and swallowed, which leaves decrypted null so
        // the method returns null instead of throwing.
        try {decrypted = keyStore().decryptData(storageData.getEncryptedData(), storageData.tokenType());} catch (Throwable ex) {logger.err ("loadInitialTokenData failed to decrypt" + storageData, ex);}

        LoadedTokenData result = null;
        if (decrypted != null)
        {
            // The decrypted bytes are rewrapped as PC_READY; user, type, timestamp, flags and
            // short hash are copied unchanged from the stored entry.
            TokenByteData loadedKey = new TokenByteData (decrypted.data(), TokenByteData.ENCRYPTION.PC_READY);
            result = new LoadedTokenData (storageData.user(), loadedKey, storageData.tokenType(), storageData.timestamp(), storageData.flags(), storageData.shortTokenHash()); 
            if (logger.extLogEnabled())
                logger.log (String.format ("loadInitialTokenData \"%s\" was retrieved from persistence ", result));
        }
        setCacheTokenData(result, storageData);

        return result;
    }
    

    /**
     * Runs as a task on AWorker, not on the caller's thread. A null token from the processor logs
     * an error and stops. setPermanentFromB2Fro is reached only when savePst does not throw, and
     * it receives savePst's result even when saving was refused and that result is null.
     */
    public void onB2fRoClick (final BaseAuthProcessor authProcessor)
    {
        AWorker.instance().addTask (new Runnable()
        {
            @Override
            public void run()
            {
                log ("On B2FRO click processing!", true);
                // Read before authProcessor.onB2fRoClick runs, so the pc saved with the new token
                // is the one current before the click.
                BigInteger prevPc = AuthenticationHandler.pc ();
                BigInteger pst = authProcessor.onB2fRoClick ();
                if (pst == null)
                    {S.err ("B2FRO failed to generate!"); return;}
                try
                {
                    byte[] pstData = savePst (pst, prevPc);
                    client().setPermanentFromB2Fro (pstData);
                }
                catch (Exception ex) {S.err ("Failed to save B2FRO!", ex);}
            }
        });
    }
    

    /**
     * Read-only access is disabled when reconnect security is not allowed or the backend state
     * equals BACKEND_CAN_SEE. Otherwise, for a simulated-trading login with a live user, the
     * stored key is cleared. For other users, a new token is produced only when read-only or
     * remember-me is on, params asks for a PST to publish, and AuthenticationHandler.isSoft()
     * holds.
     */
    @Override
    public void onPaidLoggedIn (MobileAuthParams params)
    {
        boolean disabled = (!BaseClient.isReconnectSecurityAllowed() || BaseUtils.equals(BACKEND_CAN_SEE, control().readOnlyAccessBackendState()));
        if (disabled)
            S.log("ReadOnlyAccessController:onPaidLoggedIn: Read-Only(PST) has been restricted on server side.", true);

        if (disabled)
            disableReadOnlyAccess();
        else
        {
            // Example: with read-only disabled in storage but remember-me set, roEnabled is true,
            // so the login ad flag is set and a token may still be regenerated.
            boolean roEnabled = readOnlyAccessEnabled() || Config.INSTANCE.remeberMe();
            if (roEnabled)
                Config.INSTANCE.readOnlyAccessLoginAdShown(true);

            LoginParameters currentParams = SharedFactory.getClient().loginParameters();
            boolean simTradingUser = currentParams != null && UserCredentials.isSimulatedTradingLoginWithLiveUser (currentParams.userCredentials());
            
            if (roEnabled || simTradingUser)
            {
                // A sim-trading login clears the key even when roEnabled is false, and this branch
                // takes precedence over token regeneration.
                if (simTradingUser)
                    storage().clearReadOnlyAccessKey();
                else if (params != null && params.requestedPstToPublish() && AuthenticationHandler.isSoft())
                    produceToken (AuthenticationHandler.pc(), new TokenCreationCallback()
                    {
                        @Override
                        public void onTokenCreated(BigInteger pst, BigInteger pc, XYZSessionTokenType type)
                        {
                            // Both save exceptions are routed to tokenCreationFailed below with
                            // their message.
                            try
                            {
                                savePst(pst, pc);
                                S.log("ReadOnlyAccessController.onPaidLoggedIn: PST was regenerated successfully", true);
                            }
                            catch (SessionCoding.CodingException | InvalidParameterException ex) { tokenCreationFailed(ex.getMessage()); }
                        }

                        // A Processor with no callback and no activity is used only for its
                        // failure path, which logs and disables read-only access without showing
                        // any dialog.
                        @Override
                        public void tokenCreationFailed(String reason)
                        {
                            (new Processor (null, null)).fail(reason);
                            S.err(reason);
                        }
                    }, tokenType());
            }
        }
    }
    
    
    /**
     * Yields null for non-paid users, so a caller can tell an absent state apart from a backend
     * value such as BACKEND_CAN_SEE.
     */
    public Integer readOnlyAccessBackendState ()
    {
        boolean paid = client().isPaidUser();
        if (paid)
            return control().readOnlyAccessBackendState();
        else return null;
    }
    
    
    /**
     * A null storage yields false even for an impact build; otherwise either the stored flag or
     * AllowedFeatures.impactBuild() enables it.
     */
    public boolean readOnlyAccessEnabled() 
    {
        IPersistentStorage storage = storage();
        return storage != null && (storage.readOnlyAccessEnabled() || AllowedFeatures.impactBuild());
    }
    
    
    /**
     * Unlike disableReadOnlyAccess, the stored token is marked for removal rather than dropped,
     * and requestAccessKey later restores such a token instead of asking the backend for a new
     * one.
     */
    public static void disableReadOnlyAccessByUser() 
    {
        PstTokenStorage pstTokenStorage = pstStorage();
        pstTokenStorage.disableReadOnlyAndMarkTokenForRemove();  
        BaseClient.instance().clearPstToken();
    }
    
    
    /**
     * The client's PST token is cleared even when storage() is null and the storage step is
     * skipped.
     */
    public static void disableReadOnlyAccess()
    {
        IPersistentStorage storage = storage();
        if (storage != null) storage.disableReadOnlyAccess();
        BaseClient.instance().clearPstToken();
    }    
    
    
    /**
     * Uses the current top activity to host the progress and error dialogs.
     */
    public void requestAccessKey (Runnable onOk)         {requestAccessKey (onOk, topActivity());}
    
    /**
     * There are three outcomes. With no auth key from AuthenticationHandler.k(), the request fails
     * at once, disabling read-only access and showing the error dialog if a is non-null. With no
     * token marked for removal, dialog 45 is shown and Control is asked for a key, and p receives
     * the answer. With a marked token, it is restored, and onOk runs only if restoring returned
     * data, with no server request.
     */
    public void requestAccessKey (Runnable onOk, Activity a)
    {
        Processor p = new Processor (onOk, a);
        if (AuthenticationHandler.k() == null)
            p.tokenCreationFailed("Read only access requested, while auth data is missing!");
        else
        if (!pstStorage().hasTokenDataToRemove())
        {
            p.start();
            Control.instance().requestReadOnlyAccessKey(p);
        }
        else
        {
            LoadedTokenData tokenData = pstStorage().restoreTokenData();
            if (tokenData != null && onOk != null)
                onOk.run();
        }
    }
    
    
    /**
     * Only the failure path runs: read-only access is disabled, and the error dialog is shown on
     * the top activity when there is one.
     */
    public void failAccessKeyRequest (String reason)
    {
        Processor processor = new Processor (null, topActivity());
        processor.tokenCreationFailed(reason);
    }
    
    
    /**
     * Links a single backend key request to token creation. onOK passes the key to produceToken
     * with this object as callback, so either onTokenCreated or tokenCreationFailed follows.
     * Dialog 45, shown by start(), is removed in both outcomes when an activity is present.
     */
    public class Processor implements IReadOnlyAccessKeyProcessor, TokenCreationCallback
    {
        public final Runnable   m_onOk;
        public final Activity   m_topActivity;
         
        /**
         * Dialog 45 is shown on the UI thread; without an activity nothing is shown, and the
         * request still proceeds.
         */
        public void start()
        {
            if (m_topActivity != null)
                m_topActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        m_topActivity.showDialog(45);
                    }
                });
        }
        
        public Processor (Runnable onOk, Activity a)
        {
            m_onOk        = onOk;
            m_topActivity = a;
        }
        
        @Override public long requestTimeout() {return 30000;}
        @Override public void fail(String reason) { tokenCreationFailed(reason); }
        /**
         * The key goes straight to produceToken, and the result returns through this object's own
         * callbacks.
         */
        @Override public void onOK (String K)    { produceToken (K, this, tokenType());  }
        @Override public void onRWSwitch()       {}
        
        /**
         * Read-only access is disabled before any UI work, so storage is cleared even without an
         * activity. On the UI thread, m_errDialogData is set before showDialog(46), so the data is
         * in place when that dialog is built.
         */
        @Override
        public void tokenCreationFailed (final String text)
        {
            S.err("RO failed: " + text);
            disableReadOnlyAccess();
            if (m_topActivity != null)
                m_topActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        m_topActivity.removeDialog(45);
                        m_errDialogData = new AdvErrorDialogData(L.getString(R.string.EXPRESS_LOGIN_ACTIVATION_FAILED), text);
                        m_topActivity.showDialog(46);
                    }
                });
        }

        /**
         * Dialog 45 is dismissed first, whatever the outcome. A null pc becomes a failure;
         * otherwise pc is stored in AuthenticationHandler before savePst, and it stays stored even
         * if the save fails. onOk runs whenever savePst returns without throwing, including a
         * refused save that returns null.
         */
        @Override
        public void onTokenCreated (BigInteger pst, BigInteger pc, XYZSessionTokenType tokenType)
        {
            if (m_topActivity != null)
                m_topActivity.runOnUiThread(new Runnable ()   {@Override public void run() {m_topActivity.removeDialog(45);}});
            if (pc == null)
                 tokenCreationFailed("Read Only access arrived, while auth pc data is missing!");
            else
            {
                AuthenticationHandler.pc(pc);
                try
                {
                    savePst (pst, pc);
                    if (m_onOk != null)
                        m_onOk.run();
                }
                catch (SessionCoding.CodingException ex)
                {
                    S.err("pst fail", ex);
                    tokenCreationFailed("pst fail");
                }
                catch (InvalidParameterException ex)
                {
                    S.err("pst fail", ex);
                    tokenCreationFailed("pst fail");
                }
            }
        }
    };

    
    /**
     * Returns the bytes handed to storage, or null when saving is refused. Errors in the save
     * block are logged and rethrown (other than CodingException as InvalidParameterException).
     */
    public final byte[] savePst (BigInteger pst, BigInteger pc) throws SessionCoding.CodingException
    {
        LoginParameters loginParameters = client().loginParameters();
        UserCredentials user = loginParameters != null ? loginParameters.userCredentials() : null;
        
        // A null user, when login parameters are missing, still goes to tokenCreationAllowed. On
        // refusal the stored key is cleared, and a reason is logged only for the sim-trading and
        // shared-demo cases.
        if (!tokenCreationAllowed(user))
        {
            storage().clearReadOnlyAccessKey();
            if (UserCredentials.isSimulatedTradingLoginWithLiveUser (user))
                S.log("mapProdToPaper-ReadOnlyAccessController: Ignored to save Permanent token/pc due PROD login with PAPER mode", true);
            else if (UserCredentials.isNewSharedDemoUser(user))
                S.log("modDemoUser-ReadOnlyAccessController: Ignored to save Permanent token/pc due login with SHARED DEMO user", true);
            
            return null;
        }

        // PST is not persisted while reconnect security is not allowed for a logged-in session
        if (Control.instance().isLoggedIn() && !BaseClient.isReconnectSecurityAllowed())
        {
            // Checked after the user check, so a refused user logs its own reason rather than the
            // reconnect-security one.
            storage().clearReadOnlyAccessKey();
            BaseClient.logForReconnectSecurity ("ReadOnlyAccessController.savePst: PST is restricted due:");
            return null;
        }

        // The log form of the token is computed once and reused by the success and both error
        // messages.
        String pstFull = XYZSessionToken.logToken(pst);
        NamedLogger logger = log();
        byte[] tokenToStore = null;
        try 
        {
            tokenToStore = produceTokenToStore(pst, pc, logger);
            String paidUsername = BaseClient.instance().paidUsername();
            String shortHash = AuthTokenUtilities.computeShortTokenHash(pst);
            LoadedTokenData newPstStorageData = createTokenDataToSave(tokenToStore, paidUsername, shortHash);
            // Example: when produceTokenToStore yields null, createTokenDataToSave returns null,
            // so stored and cached tokens are cleared and savePst returns null without throwing.
            if (newPstStorageData != null)
            {
                pstStorage().tokenData(newPstStorageData);
                Config.INSTANCE.readOnlyUser(paidUsername);
                logger.log(String.format ("savePstKey:Latest pst saved \"%s\" into persistence item \"%s\"", pstFull, newPstStorageData));
            }
            else
                clearTokenData();
        }
        catch (SessionCoding.CodingException e) { logger.err(String.format ("saveStKey:Failed due broken store-token producing %s", pstFull), e); throw e; }
        catch (Throwable e)
        {
            logger.err("savePstKey:Failed to save \"PST\"=" + pstFull, e);
            InvalidParameterException saveFailure = new InvalidParameterException("savePstKey:Failed to save PST");
            // The original failure stays reachable as the cause, while callers only need to catch
            // CodingException and InvalidParameterException.
            saveFailure.initCause(e);
            throw saveFailure;
        }
        return tokenToStore;
    }

    
    /**
     * Null bytes yield null. Otherwise the bytes are encrypted by the key store as PERM_TOKEN and
     * marked STORAGE, which is the form loadInitialTokenData decrypts back to PC_READY. Flags are
     * 4 when the key store used fallback encryption and 0 otherwise, and the entry is stamped with
     * the current time.
     */
    public LoadedTokenData createTokenDataToSave (byte[] tokenByte, String userName, String shortTokenHash)
    {
        LoadedTokenData tokenData = null;
        if (tokenByte != null)
        {
            XYZSessionTokenType tokenType = XYZSessionTokenType.PERM_TOKEN;
            //Create storage data      
            XYZSessionTokenEncryptionData encryptedData = keyStore().encryptData (tokenByte, tokenType);
            TokenByteData encryptedKey = new TokenByteData (encryptedData.data(), TokenByteData.ENCRYPTION.STORAGE);
            long flags = encryptedData.isFallbackEncryption() ? 4L : 0L;
            tokenData = new LoadedTokenData (userName, encryptedKey, tokenType, System.currentTimeMillis(), flags, shortTokenHash);            
        }
        return tokenData;
    }

    
    /**
     * Used by the activity after showDialog(46) to get the title and text set by the last failing
     * Processor.
     */
    public AdvErrorDialogData errorData() {return m_errDialogData;}
    
}
