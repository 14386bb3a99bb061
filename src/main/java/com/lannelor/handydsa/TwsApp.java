/*
 * Sets up process-wide state when the Android process starts. One shared factory object is
 * registered with every factory holder, then settings, language, worker, logging, file,
 * compression, HTTP and storage helpers are set up in a fixed order. A throwable from the settings
 * step onward is kept in m_throwable, where throwable() reads it, instead of crashing the process.
 * Storage failures reach that catch wrapped by initStorage in InvalidDataStateException.
 */
package com.lannelor.handydsa;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.ib.factory.IbKeyModuleBridge;
import com.ib.utils.ACompressor;
import com.ib.utils.AHttpConnection;
import com.ib.utils.IbCommonFactory;
import com.lannelor.activity.base.PrivateHotKeyManager;
import com.lannelor.push.PushRegistrationManager;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.app.AFileStream;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.TwsUncaughtExceptionHandler;
import com.lannelor.shared.auth.token.FingerprintAuthManager;
import com.lannelor.shared.i18n.APlatformLang;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.log.ALog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.PersistentStorage;
import com.lannelor.shared.raltara.TwsPushConnectionHandler;
import com.lannelor.shared.ui.component.GuardedWebView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.ui.table.LayoutManager;
import com.connection.util.RaltaRaFactory;
import com.raltara.service.IPushScheduledJob;
import com.raltara.service.PushConnectionHandler;

import lang.CL;

import utils.CoreSettings;
import utils.S;

/**
 * The application: installs the factories, settings and storage every screen relies on. An error
 * here is kept and shown by the launcher's crash screen.
 */
public class TwsApp extends Application {
    /**
     * Set at the start of onCreate; null before the Application object is created.
     */
    private static TwsApp s_instance;
    /**
     * Static flag written through the instance setter; it is false until something sets it.
     */
    private static boolean s_correctStartUp;

    private Throwable m_throwable;
    /**
     * Created with the app object and returned by pushHandler(), so every caller shares this one
     * handler.
     */
    private final PushConnectionHandler m_pushHandler = new TwsPushConnectionHandler();

    /** The stored app data can't be read */
    public static class InvalidDataStateException extends RuntimeException {
        public InvalidDataStateException(Throwable cause) {
            super(cause);
        }
    }

    public static TwsApp instance() {
        return s_instance;
    }

    public static Context i() {
        return s_instance;
    }

    /** true once the launcher went on in the regular way */
    public static boolean correctStartUp() {
        return s_correctStartUp;
    }

    public void correctStartUp(boolean correctStartUp) {
        s_correctStartUp = correctStartUp;
    }

    public Throwable throwable() {
        return m_throwable;
    }

    public void throwable(Throwable throwable) {
        m_throwable = throwable;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other step so that initializers below that call instance() or i()
        // see this app.
        s_instance = this;
        // One object serves as the implementation for all four factory holders, so they share its
        // state.
        SharedFactoryImpl factory = new SharedFactoryImpl();
        SharedFactory.setFactoryImpl(factory);
        IbKeyModuleBridge.setFactoryImpl(factory);
        IbCommonFactory.setCommonFactoryImpl(factory);
        RaltaRaFactory.setFactoryImpl(factory);
        BaseTwsPlatform.initSharedHandler();
        BaseUIUtil.density(getResources().getDisplayMetrics().density);
        // The new handler is not stored here; only its construction is needed.
        new TwsUncaughtExceptionHandler();
        // From here on a failure is kept, not rethrown, so onCreate returns normally; the steps
        // after the failing one do not run.
        try {
            CoreSettings.setSettingsImpl(new CoreSettingsImpl());
            CL.initPlatformLang(new APlatformLang());
            AWorker.initInstance();
            // Logging is set up only when no log instance exists yet, so an existing one is kept.
            if (utils.Log.instance() == null) {
                ALog.initInstance();
            }
            PrivateHotKeyManager.init();
            AFileStream.initFactory();
            ACompressor.initInstance();
            AHttpConnection.initFactory();
            // Runs after the file and HTTP factories are set; a runtime failure inside it arrives
            // here as InvalidDataStateException.
            initStorage();
            FingerprintAuthManager.initialize(this);
            GuardedWebView.setAcceptFileSchemeCookies();
        } catch (Throwable t) {
            // The app keeps running with whatever was set up before the failure; callers can check
            // throwable() for null.
            m_throwable = t;
            Log.e("aTws", "TwsApp.onCreate() error", t);
        }
    }

    private void initStorage() {
        try {
            // Comes first because the next line hands Config.INSTANCE to the key module, and
            // twsUpgradeState reads and writes Config.INSTANCE.
            Config.init(this);
            IbKeyModuleBridge.setKeyConfigImpl(Config.INSTANCE);
            // Must precede twsUpgradeState, which reads the build id from
            // BaseDeviceInfo.instance().
            ADeviceInfo.initInstance(this);
            // storage reads whether this is a new user
            TwsPlatform.twsUpgradeState();
            LayoutManager.initInstance();
            PersistentStorage.initInstance(this);
        } catch (RuntimeException e) {
            // Only RuntimeExceptions are wrapped; Errors pass through unchanged to onCreate's
            // catch.
            throw new InvalidDataStateException(e);
        }
    }

    public PushConnectionHandler pushHandler() {
        return m_pushHandler;
    }

    /**
     * The app's own push service runs only while allowed; the service is not part of this build,
     * so the decision is only logged.
     */
    public void startOrStopRaltaRaService(IPushScheduledJob job) {
        // Only logs whether starting is allowed, together with the job; nothing is started or
        // stopped here.
        S.log("TwsApp.startOrStopRaltaRaService allowed=" + PushRegistrationManager.isRaltaRaAllowedToStart() + " job=" + job, true);
    }

    public void registerReceiverApiIndependently(BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // On API 33 (TIRAMISU) and later the export flag is passed; older versions use the
        // two-argument call and ignore exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, exported ? RECEIVER_EXPORTED : RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
