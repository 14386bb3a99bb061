/*
 * Base for key transaction models. Each instance builds its own platform accessor and IBKey client
 * for the server environment chosen from config, and is identified by a transaction id state. Work
 * runs on background action threads: BaseIbKeyAction2 instances go through startAction, which
 * admits one at a time, and free that slot when they finish, while results reach listeners on the
 * UI thread through notifyListener. One deferred task, typically a server report, can be queued to
 * run when destroy() is called, before the accessor is deactivated. Static helpers create
 * independent accessors and clients for activation checks, UID lookup and push-token reporting.
 */
package com.ib.ibkey.model;

import AlvoVik.CheckScanAccount;
import AlvoVik.DirectDebitsAccount;
import AlvoVik.IBKey;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneReportCallback;
import AlvoVik.ServerEnvironment;

import android.text.TextUtils;

import com.ib.factory.IKeyConfig;
import com.ib.factory.IKeyModuleFactory;
import com.ib.factory.IbKeyModuleBridge;
import com.ib.factory.NamedLogger;
import com.ib.ibkey.BaseIbKeyError;
import com.ib.ibkey.IIbKeyFieldValidator;
import com.ib.ibkey.IbKeyReportingBroadcastReceiver;
import com.ib.utils.IbCommonUtils;
import com.ib.utils.NamedRunnable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public abstract class IbKeyBaseTransactionModel {

    public interface IReportToServerOnSuccessCallback {
        public void reportToServer(String pin);
    }
	public final IPlatformAccessor m_platformAccessor;
	public final IBKey m_ibKey;
	public final IbKeyMainModel m_mainModel;
	public final IbKeyTransactionIdState m_transactionId;
    /**
     * Holds the tracked action currently running, or null. startAction and actionCompleted change
     * it only by compare-and-set, so at most one tracked action runs per model.
     */
    public final AtomicReference<BaseIbKeyAction2> m_runningAction = new AtomicReference<>();
    /**
     * Only one deferred task is kept: a later executeOnDestroy replaces an earlier one, and
     * destroy() runs and clears it.
     */
    public AtomicReference<Runnable> m_executeOnDestroy = new AtomicReference<Runnable>();
    public void executeOnDestroy(Runnable runnable) { m_executeOnDestroy.set(runnable); }

    /**
     * The accessor must exist before the IBKey client, which is built on it.
     */
    public IbKeyBaseTransactionModel(IbKeyMainModel mainModel, String transactionId) {
        m_transactionId = new IbKeyTransactionIdState(transactionId);
	    m_platformAccessor = moduleFactory().createPlatformAccessor();
        m_ibKey = createIBKeyInstance(m_platformAccessor);

        m_mainModel = mainModel;
    }

    public abstract String logPrefix();
    /**
     * Field initializers run before the constructor body and before any subclass field is set, so
     * logPrefix() must not read instance state. IbKeyChangePinModel returns its static TYPE for
     * this reason.
     */
    public final NamedLogger LOG = new NamedLogger(logPrefix() + " IBK:");
    public static IKeyModuleFactory moduleFactory() { return IbKeyModuleBridge.factoryImpl(); }
    public static IKeyConfig keyConfig() { return IbKeyModuleBridge.keyConfigImpl(); }
    public static boolean moreLogs() { return moduleFactory().extLogEnabled() || moduleFactory().isDailyOrDev() || moduleFactory().isBeta(); }

	public boolean start(){
	    return m_transactionId.start();
    }

    public boolean started(){
        return m_transactionId.started();
    }

    public IBKey ibKey() { return m_ibKey; }
    public IPlatformAccessor platformAccessor() { return m_platformAccessor; }
    public boolean active() { return platformAccessor().isActive(); }
	public boolean deactivated() { return !platformAccessor().isActive(); }
    public boolean firstUser() { return !IBKey.isAppActivatedLite(moreLogs(), platformAccessor()); }

    public IbKeyMainModel mainModel() { return m_mainModel; }
    public IIbKeyFieldValidator validator() { return mainModel().validator(); }

    //action must call back to the model once it's complete
    public final void actionCompleted(BaseIbKeyAction2 action) { m_runningAction.compareAndSet(action, null); }
    /**
     * Starts the action and returns true only if no other tracked action holds the slot; otherwise
     * returns false without starting it. actionCompleted clears the slot only while it still holds
     * that same action, so a late completion cannot clear a newer one.
     */
    public boolean startAction(BaseIbKeyAction2 action){
        if(m_runningAction.compareAndSet(null, action)){
            action.start();
            return true;
        }
        return false;
    }

	/**
	 * getAndSet(null) makes the deferred task run at most once, even if destroy is called twice.
	 * The task runs before the accessor is deactivated.
	 */
	public void destroy(){
        Runnable r = m_executeOnDestroy.getAndSet(null);
        if(r != null){
            r.run();
        }
	    m_platformAccessor.deactivate();
    }

	/**
	 * Outcome of an action. The no-argument constructor means success, with a null error; the
	 * other constructor maps a KeyCallbackError through the module factory into a BaseIbKeyError.
	 */
	public static class ActionResult
	{
		public BaseIbKeyError m_error;
		public ActionResult(KeyCallbackError error) {
			m_error = IbKeyModuleBridge.factoryImpl().createIbKeyError(error);
		}

        @Override
        public String toString() {
            return "ActionResult" + (isError() ? m_error.toString() : "");
        }

		public ActionResult() {}
		public BaseIbKeyError error() { return m_error; }
		public boolean isError() { return m_error != null; }
	}
	
	/**
	 * Background thread for one key operation. notifyTask() is called once, in this constructor,
	 * so implementations must not depend on subclass fields.
	 */
	public abstract static class BaseIbKeyAction extends Thread
	{
		public IBKey m_activator;
        public final NamedRunnable m_notifyTask;

		public BaseIbKeyAction(String operationName, IBKey activator) {
			m_activator = activator;
			setName(operationName);
            m_notifyTask = notifyTask();
		}

        @Override
        public void run() {
            // A positive ibKeySleep value delays every action by that many seconds; for example, 3
            // gives Thread.sleep(3000). An interrupt ends the sleep early, and the action still
            // runs.
            final int sec = keyConfig().ibKeySleep();
            if(sec > 0) {
                try {
                    moduleFactory().debug("simulating long running IbKeyAction: sleeping " + sec + " sec...");
                    Thread.sleep(sec * 1000);
                } catch (InterruptedException ex) {
                }
            }
            this.run(m_activator);
        }

		public abstract void run(IBKey activator);

		public abstract NamedRunnable notifyTask();
		/**
		 * Hook run when the action succeeded, before its result is published; empty by default.
		 */
		public void onSuccess() {}
		public void notifyListener() {
		    notifyListener(m_notifyTask);
        }

		public void notifyListener(Runnable runnable) {
            moduleFactory().invokeInUIThread(runnable);
        }
	}

	/**
	 * After run(IBKey) returns, releases the model's running-action slot so that startAction can
	 * accept the next action.
	 */
	public  abstract static class BaseIbKeyAction2 extends BaseIbKeyAction
    {
        public final IbKeyBaseTransactionModel m_model;
        public BaseIbKeyAction2(String name, IBKey activator, IbKeyBaseTransactionModel model){
            super(name, activator);
            m_model = model;
        }

        @Override
        public void run() {
            super.run();
            if(m_model != null) {
                m_model.actionCompleted(this);
            }
            else {
                moduleFactory().warn(getName() + " is completed, but model is null → model.actionCompleted(this) is not called. It is not by design.");
            }
        }
    }

    // all IbKey transaction models must register their unique ids here.
    public static Set s_ids = new HashSet();
    /**
     * Records the id in a process-wide set. A duplicate is logged as an error with an exception,
     * but the id is still returned, so the caller's field is set either way.
     */
    public static String registerType(String id){
        if(!s_ids.add(id)){
            moduleFactory().err("IB Key model duplicate id registration attempt! TYPE:" + id, new Exception("Duplicate id registration attempt!"));
        }
        return id;
    }

    public static IBKey createIBKeyInstance(IPlatformAccessor platformAccessor) {
        ServerEnvironment serverEnvironment = getServerEnvironment();
        return new IBKey(serverEnvironment, platformAccessor);
    }

    /**
     * Public network without QA mode picks production, or the HK variant for an Indonesian country
     * code, with white-labeled apps using the HANDYKEY pair. Otherwise public gives QA and
     * non-public gives INTERNAL, or LOCAL_DEV (a key server on this machine) with QA mode.
     */
    public static ServerEnvironment getServerEnvironment() {
        boolean publicNetwork = keyConfig().isPublicNetwork();
        boolean isIbKeyQaMode = keyConfig().isIbKeyQaMode();
        boolean isIndonesian = "ID".equalsIgnoreCase(moduleFactory().getCountryCode());
        if (publicNetwork && !isIbKeyQaMode) {
            if(moduleFactory().whiteLabeled()){
                return isIndonesian ? ServerEnvironment.HANDYKEY_HK : ServerEnvironment.HANDYKEY;
            }
            return isIndonesian ? ServerEnvironment.HK : ServerEnvironment.PROD;
        }
        // Worked cases: not public with QA mode on gives LOCAL_DEV; not public with QA off gives
        // INTERNAL; public with QA on gives QA, whatever the country.
        return publicNetwork ? ServerEnvironment.QA : isIbKeyQaMode ? ServerEnvironment.LOCAL_DEV : ServerEnvironment.INTERNAL;
    }

	public static IBKey createIBKeyInstance() {
        IPlatformAccessor ibKeyBridgedAccessor = moduleFactory().createPlatformAccessor();
        return createIBKeyInstance(ibKeyBridgedAccessor);
	}

    /**
     * Uses a fresh accessor, so no model instance is needed; geIBKeyUID below likewise reads or
     * creates the UID through its own accessor.
     */
    public static boolean isIbKeyActivated(){
        IPlatformAccessor platformAccessor = moduleFactory().createPlatformAccessor();
        return IBKey.isAppActivatedLite(moreLogs(), platformAccessor);
    }
    public static String geIBKeyUID() {
        IPlatformAccessor platformAccessor = moduleFactory().createPlatformAccessor();
        return IBKey.getOrCreateIbKeyUid(platformAccessor);
    }

    /**
     * Destroys only a started transaction, and reports whether the transaction was started.
     */
    public  boolean destroyOnceStarted() {
        if(m_transactionId.started()){
            destroy();
        }
        return m_transactionId.started();
    }

    /**
     * Keeps the model only when the requested id matches this transaction's id. TextUtils.equals
     * treats two nulls as equal, and any mismatch destroys the model and returns false.
     */
    public boolean checkIdAndDestroyIfNeeded(String requestedId) {
        final boolean ok = TextUtils.equals(requestedId, m_transactionId.id());
        if(!ok){
            destroy();
        }
        return ok;
    }

    public IbKeyTransactionIdState transactionId() {
        return m_transactionId;
    }

    /**
     * With a model passed in, the report is deferred until destroy(). reportToServerImmediately
     * forces the report, and reportToServerIfNeeded lets reportToServerInt decide.
     */
    public void reportToServerOnModelDestroy(String pin, boolean forced) {
        reportToServer(pin, LOG, forced, this);
    }

    public static void reportToServerImmediately(String pin, NamedLogger LOG) {
        reportToServer(pin, LOG, true, null);
    }

    public static void reportToServerIfNeeded(String pin, NamedLogger LOG) {
        reportToServer(pin, LOG, false, null);
    }

    /**
     * Either queues the report task on the model for destroy() or runs it now. On the UI thread
     * the network work moves to a plain BaseIbKeyAction thread, which no model's slot tracks; off
     * the UI thread it runs inline. Each run uses a new accessor and client rather than the
     * model's.
     */
    public static void reportToServer(final String pin, final NamedLogger LOG, final boolean forced,
                                      final IbKeyBaseTransactionModel model) {

        Runnable reportingTask = new Runnable() {

            @Override
            public void run() {
                IPlatformAccessor platformAccessor = moduleFactory().createPlatformAccessor();
                final IBKey ibKeyForReport = createIBKeyInstance(platformAccessor);
                if(IbCommonUtils.isUiThread()) {
                    new BaseIbKeyAction("Report to server action", ibKeyForReport){

                        @Override
                        public void onSuccess() {
                            //no op
                        }

                        @Override
                        public NamedRunnable notifyTask() {
                            return new NamedRunnable("IB Key dummy notify") {
                                @Override
                                public void run() {
                                    //no op
                                }
                            };
                        }

                        @Override
                        public void run(IBKey activator) {
                            reportToServerInt(pin, LOG, platformAccessor, ibKeyForReport, forced);
                        }
                    }.start();
                } else {
                    reportToServerInt(pin, LOG, platformAccessor, ibKeyForReport, forced);
                }
            }
        };

        if(model != null){
            model.executeOnDestroy(reportingTask);
        }
        else{
            reportingTask.run();
        }
    }

    /**
     * A report is sent when forced, when the endpoint URL differs from the stored last-sent value
     * and is not the fake token, or when the client's reportNeeded is true. For example, not
     * forced, with the URL equal to the stored value and reportNeeded false, gives no report. A
     * changed fake token alone also gives none.
     */
    public static void reportToServerInt(final String pin, final NamedLogger LOG, final IPlatformAccessor platformAccessor,
                                          final IBKey ibKeyForReport, final boolean forced) {
        String endpointUrl = platformAccessor.getEndpointUrl();
        String lastSentEndpointUrl = platformAccessor.fetchPrefStringValue("LastSentGcmRegistrationId");
        boolean endpointUrlChanged = !TextUtils.equals(endpointUrl, lastSentEndpointUrl);
        boolean isFakeEndpoint = TextUtils.equals(endpointUrl, "FAKE_GCM_DEVICE_TOKEN");

        boolean reportNeeded = ibKeyForReport.reportNeeded(IbKeyModuleBridge.keyConfigImpl().extendedLog(), platformAccessor);
        LOG.debug("reportToServerInt()"
                + " endpointUrl="+ endpointUrl
                + "; lastSentEndpointUrl=" + lastSentEndpointUrl
                + "; forced=" + forced
                + "; endpointUrlChanged=" + endpointUrlChanged
                + "; isFakeEndpoint=" + isFakeEndpoint
                + "; reportNeeded=" + reportNeeded);

        final boolean needReport = forced || ((endpointUrlChanged && !isFakeEndpoint) || reportNeeded);

        if (needReport) {
            LOG.log("Reporting to server - we have endpointUrl not sent to server: " + endpointUrl, true);

            // On success the current URL is stored as last sent, so the next check sees no change;
            // push is then started if needed and the reporting broadcast is sent. A failure is
            // only logged, which leaves the stored value unchanged, so a later call reports again.
            ibKeyForReport.reportToServer(true, pin, new PhoneReportCallback() {
                @Override
                public void success(final boolean requiresCredentialVerification, final ArrayList secTokenAccounts,
                                    final ArrayList badTokenAccounts, final boolean enabledForWebTrade,
                                    final boolean directDebitWarning, final DirectDebitsAccount[] directDebitsAccounts,
                                    final boolean enabledForImages, final CheckScanAccount[] checkScanAccounts) {
                    LOG.log("***reportToServer.success()");
                    String endpointUrl = platformAccessor.getEndpointUrl();
                    LOG.debug("saved LAST_SENT_GCM_REGISTRATION_ID: " + endpointUrl);
                    platformAccessor.storePrefStringValue("LastSentGcmRegistrationId", endpointUrl);
                    moduleFactory().startPushIfNeeded();
                    IbKeyReportingBroadcastReceiver.sendBroadcast(moduleFactory().app());
                }

                @Override
                public void fail(KeyCallbackError error) {
                    LOG.err("***reportToServer fail: " + error);
                }
            });

        } else {
            LOG.debug(" reporting skipped: endpointUrl=" + endpointUrl
                    + "; lastSentEndpointUrl=" + lastSentEndpointUrl);
        }
    }

    /**
     * Reports a new push token through reportToServerImmediately, passing the token in the PIN
     * position. Its notify task does nothing.
     */
    public static abstract class FirebaseOnNewTokenAction extends BaseIbKeyAction2{
        public final NamedLogger LOG;
        public FirebaseOnNewTokenAction(IBKey activator) {
            super("FirebaseOnNewTokenAction", activator, null);
            LOG = new NamedLogger("FirebaseOnNewTokenAction");
        }

        @Override
        public NamedRunnable notifyTask() {
            return new NamedRunnable("FirebaseOnNewTokenAction->notify") {
                @Override
                public void run() {
                    //no op
                }
            };
        }

        public void reportToServerAboutNewToken(String gcmToken) {
            reportToServerImmediately(gcmToken, LOG);
        }
    }
}
