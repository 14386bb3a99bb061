package com.lannelor.handydsa;

import amc.encryption.SHA1DigestWrapper;
import amc.util.TwsColor;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.connection.connect.BaseConnectLogic;
import com.ib.ibkey.model.IbKeyRecoveryMigrateManager;
import com.lannelor.shared.app.AConnectionLogic;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.TwsUncaughtExceptionHandler;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.storage.AS3XMLParser;
import com.connection.util.BaseUtils;

import control.Control;

import utils.BaseDeviceInfo;
import utils.S;

/**
 * The trading platform of the app: made once by the startup screen, it sets up the connection
 * side and tells the waiting screens with the PLATFORM_READY local broadcast.
 */
public class TwsPlatform extends BaseTwsPlatform {
    public static final String PLATFORM_READY = "com.lannelor.handydsa.service.PLATFORM_READY";

    private static TwsPlatform s_instance;

    private volatile boolean m_initialized;

    public TwsPlatform(PlatformContext platformContext) {
        super(platformContext);
    }

    public static TwsPlatform instance() {
        return s_instance;
    }

    /** Makes the platform for the app first when there is none yet */
    public static TwsPlatform instanceNonNull() {
        if (s_instance == null) {
            initPlatform(PlatformContext.TwsApp);
        }
        return s_instance;
    }

    public static boolean initialized() {
        TwsPlatform platform = s_instance;
        return platform != null && platform.isInitialized();
    }

    public static synchronized void initPlatform(PlatformContext platformContext) {
        if (s_instance != null) {
            S.err("TwsPlatform: Attempt to initialize platform twice.");
            return;
        }
        S.log("TwsPlatform.initPlatform by " + platformContext.displayName(), true);
        TwsPlatform platform = new TwsPlatform(platformContext);
        s_instance = platform;
        TwsUncaughtExceptionHandler.platform(platform);
        platform.platformInit();
        SHA1DigestWrapper.initFactory();
        AS3XMLParser.initFactory();
        TwsColor.initInstance();
        AMiscUrlsProcessor.init();
        AConnectionLogic.initInstance();
        BaseConnectLogic.instance().startDnsResolution();
        platform.m_initialized = true;
        LocalBroadcastManager.getInstance(TwsApp.instance()).sendBroadcast(new Intent(PLATFORM_READY));
    }

    /**
     * Found on the first call from the version the app ran last: none means a new user, another
     * one an upgrade. A new user or upgrade is kept for the intros until they handle it.
     */
    public static UpgradeState twsUpgradeState() {
        if (upgradeState() == null) {
            String buildVer = BaseDeviceInfo.instance().realBuildId();
            s_prevBuildVer = Config.INSTANCE.version();
            UpgradeState state = BaseUtils.isNull(s_prevBuildVer) ? UpgradeState.NEW_USER
                    : BaseUtils.equals(s_prevBuildVer, buildVer) ? UpgradeState.NORMAL : UpgradeState.UPGRADE;
            upgradeState(state);
            if (state != UpgradeState.NORMAL) {
                Config.INSTANCE.lastUpgradeState(state.codeName());
                Config.INSTANCE.version(buildVer);
            }
            S.log("TwsPlatform upgrade state " + state + " (previous build " + s_prevBuildVer + ")", true);
        }
        return upgradeState();
    }

    /**
     * Runs on the worker thread once the platform is ready, before the app goes on to log in: it also
     * finds whether the key can be recovered, which the login screen then offers
     */
    public void platformPostInit() {
        buildIdMightChanged();
        Config.INSTANCE.initDefaults(twsUpgradeState());
        IbKeyRecoveryMigrateManager.checkUuidChanged();
        IbKeyRecoveryMigrateManager.checkRecoveryIfNeeded();
    }

    @Override
    public boolean isInitialized() {
        return m_initialized;
    }

    @Override
    public void destroyApp(boolean clearData, boolean bExiting, boolean forceResetGlobalServices) {
        S.log("TwsPlatform.destroyApp clearData=" + clearData + " exiting=" + bExiting + " resetGlobalServices=" + forceResetGlobalServices, true);
        Control.instance().disconnect("destroyApp", false, bExiting);
        if (clearData) {
            SubscriptionMgr.cleanupSubscriptions(null);
        }
        if (forceResetGlobalServices) {
            m_initialized = false;
            s_instance = null;
        }
    }
}
