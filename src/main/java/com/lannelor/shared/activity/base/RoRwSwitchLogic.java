/*
 * Decides whether a paid user must pass a full login before an action, then either runs the action
 * at once or opens the full-access login activity and registers the follow-up intent or listener
 * with BaseClient. An instance is tied to one context provider and identified by its subscription
 * key's class key, its originator. It registers a local broadcast receiver for the upgrade action
 * and later reopens the requested activity or dialog when a broadcast for its own originator
 * arrives while the provider is visible. Calling destroy unregisters the receiver and drops the
 * provider.
 */
package com.lannelor.shared.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IBaseCallBack;
import com.lannelor.shared.util.PipUtils;
import com.connection.auth2.AuthenticationHandler;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import ssoserver.SsoAction;

import utils.NamedLogger;
import utils.Optional;
import utils.S;

public class RoRwSwitchLogic implements IRoRwCallback {
    public static boolean startFullAuthIfNeeded( final Context context, final SsoAction action, final IBaseCallBack listener ) {
        return startFullAuthIfNeeded(context, action, listener, null, null);
    }
    public static boolean startFullAuthIfNeeded( final Activity app, final IBaseCallBack listener ) {
        return startFullAuthIfNeeded(app, null, listener);
    }
    public static boolean startFullAuthIfNeeded(
                        final Context context,
                        final SsoAction action,
                        final IBaseCallBack listener,
                        final Intent intentToExecute,
                        final IRoRwCallback intentExecutor) {
        // Rules: a read-only paid user needs the switch unless the action allows read-only access.
        // Other users need it only when isTst() is true and an action is given. For example, a
        // read-only user with a null action goes to login, while a non-tst user always runs the
        // action directly.
        boolean rwSwitchNeeded = BaseClient.instance().isReadOnlyPaidUser();
        final boolean tst = AuthenticationHandler.isTst();
        if (rwSwitchNeeded) {
            if (action!=null && action.allowRoAccess()) {
                rwSwitchNeeded = false;
            }
        } else {
            if (!tst) {
                rwSwitchNeeded = false;
            } else if (action == null) {
                rwSwitchNeeded = false;
            }
        }
        if (!rwSwitchNeeded) {
            executeAction(context, listener, intentToExecute, intentExecutor);
            return false;
        }
        // Returns true even if the login intent could not be built, because only the decision is
        // reported.
        try {
            final Intent serviceIntent = createIntentForFullLogin(context, intentToExecute, listener);
            context.startActivity(serviceIntent);
        } catch (PackageManager.NameNotFoundException e) {
            S.err(e);
        }
        return true;
    }
    /**
     * createPackageContext can throw before anything is stored, so no follow-up is registered in
     * that case. A given intent takes precedence over the listener as the action to run after the
     * upgrade.
     */
    public static Intent createIntentForFullLogin(final Context context, final Intent intentToExecute, final IBaseCallBack listener) throws PackageManager.NameNotFoundException {
        final Intent serviceIntent = new Intent(
                context.createPackageContext(BaseUIUtil.APP_PACKAGE_NAME, 0),
                SharedFactory.getClassProvider().getFullAccessLoginActivity());
        if (intentToExecute != null) {
            BaseClient.instance().afterRwUpgradeIntent(intentToExecute);
        } else if (listener!=null) {
            BaseClient.instance().afterRWSwitchAction(listener);
        }
        serviceIntent.putExtra("com.lannelor.activity.transparent", true);
        serviceIntent.putExtra("com.lannelor.activity.video.extra_started_from_video_task", PipUtils.isCurrentActivityVideo(context));
        return serviceIntent;
    }

    /**
     * Always returns true; a null caller only logs an error.
     */
    public static boolean startFullAuthForAutoApprovalRelogin(Context caller) {
        try {
            if (caller != null) {
                final Intent serviceIntent = createIntentForFullLogin(caller, null, null);
                serviceIntent.putExtra("com.lannelor.handydsa.auto.approval.relogin", true);
                caller.startActivity(serviceIntent);
        } else S.err("Unable to start full auth procedure due to missing caller activity!");
        } catch (PackageManager.NameNotFoundException e) {
            S.err(e);
        }
        return true;
    }
    public static void startActivityRwMode( final IRoRwSwitchContextProvider app, final Intent intentToExecute, final Integer startForResultParam) {
        startActivityRwModeInt(app, intentToExecute, startForResultParam, null);
    }
    /**
     * The intent must name an explicit component; its class is loaded by name and repackaged with
     * the provider's class key so the receiver can route it back. With no action passed, users who
     * are not read-only run it immediately through the provider's own switch logic.
     */
    public static void startActivityRwModeInt(final IRoRwSwitchContextProvider context, final Intent intentToExecute, final Integer startForResultParam, final Bundle replacementParameters) {
    	Activity app = null;
    	try {
    		app = context.getActivity();
        	startFullAuthIfNeeded(
	                app,
	                null,
	                null,
	                IRoRwSwitchContextProvider.prepareIntentToStartActivity(
		                Class.forName(intentToExecute.getComponent().getClassName()),
		                intentToExecute.getExtras(),
		                context.createSubscriptionKey().classKey(),
		                intentToExecute.getFlags(),
		                startForResultParam,
		                replacementParameters),
	                context.roRwSwitchLogic());
    	} catch (ClassNotFoundException e) {
    		S.err("RoRwSwitchLogic.startActivity due class was not found in start Intent. " + e.getMessage());
    	}
    }
    public RoRwSwitchLogic(final IRoRwSwitchContextProvider provider) {
        m_contextProvider = Optional.of(provider);
        m_originator = provider.createSubscriptionKey().classKey();
        // Runs for every upgrade broadcast in the process, so the originator extra filters out
        // broadcasts meant for other instances.
        m_roRwUpgradeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                m_contextProvider.ifPresentOrElse(
                provider -> {
                    final String incomingOriginatorClass = intent.getStringExtra("com.lannelor.base.RO_RW.originator");
                    final ActivityStateMask activityState = provider.states();
                    if (BaseUtils.equals(incomingOriginatorClass, m_originator)) {
                            if (activityState.visible()) {
                                onRoRwUpgrade(context, intent);
                            }
                         else {
                            S.warning(String.format("onRoRwUpgrade:provider \"%s\" handled RO-RW switch but skipped due current state=\"%s\"",
                                            provider.getActivity(), activityState));
                        }
                    }
                    // Set on every broadcast, so one addressed to another originator resets it to
                    // false.
                    m_switchRequestHandled = BaseUtils.equals(incomingOriginatorClass, m_originator);
                }, () -> m_logger.err(".BroadcastReceiver.onReceive. Context provider is absent"));
            }
        };
        LocalBroadcastManager.getInstance(SharedFactory.getTwsApp().instance().getApplicationContext()).registerReceiver(m_roRwUpgradeReceiver, new IntentFilter("com.lannelor.RO_RW_UPGRADE_ACTION"));
    }
    /**
     * The executor is preferred over the listener; with both null nothing happens.
     */
    public static void executeAction(final Context context, final IBaseCallBack listener, final Intent intentToExecute, final IRoRwCallback intentExecutor) {
        if (intentExecutor != null) {
            intentExecutor.onRoRwUpgrade(context, intentToExecute);
        } else if (listener!=null) {
            listener.done(context);
        }
    }
    @Override
    public final boolean onRoRwUpgrade(final Context context, final Intent intent) {
    	// When the context is not an activity, the provider's activity is used instead; false is
    	// returned once the provider has been dropped by destroy.
    	if (context instanceof Activity) {
    		return onRoRwUpgrade((Activity) context, intent);
    	}
        return m_contextProvider
            .map(IRoRwSwitchContextProvider::getActivity)
            .map(app -> onRoRwUpgrade(app, intent))
            .orElse(false);
    }
    public boolean onRoRwUpgrade(final Activity app, final Intent intent) {
        m_logger.log("onRoRwUpgrade app = " + app + " intent = " + intent);
        if (intent != null) {
            final String activityClassName = intent.getStringExtra("com.lannelor.base.RO_RW.activityclass");
            // An activity class extra takes precedence over a dialog id; true is returned even
            // when the class cannot be loaded.
            if (BaseUtils.isNotNull(activityClassName)) {
                try {
                    final Class<?> activityClass = Class.forName(activityClassName);
                    final Intent newIntent = new Intent();
                    newIntent.setClass(app, activityClass);
                    final Bundle extras = intent.getBundleExtra("com.lannelor.base.RO_RW.activitybundle");
                    if (extras != null) newIntent.putExtras(extras);
                    newIntent.setFlags(intent.getFlags());
                    // Integer.MIN_VALUE marks a missing request code: plain startActivity is used,
                    // otherwise startActivityForResult with that code.
                    final int sfrCode = intent.getIntExtra("com.lannelor.base.RO_RW.startForResultCode", Integer.MIN_VALUE);
                    if (sfrCode == Integer.MIN_VALUE) {
                        app.startActivity(newIntent);
                    } else{
                        app.startActivityForResult(newIntent, sfrCode);
                    }
                } catch (final ClassNotFoundException ex) {
                    m_logger.err(" can't process intent. Class was not found for name "+ activityClassName);
                }
                return true;
            }
            // Integer.MIN_VALUE also means no dialog was requested, so that id cannot be shown
            // this way.
            final int dialogId = intent.getIntExtra("com.lannelor.base.RO_RW.dialogId", Integer.MIN_VALUE);
            if (dialogId != Integer.MIN_VALUE) {
                app.showDialog(dialogId);
                return true;
            }
        }
        return false;
    }

    public void startRoRwSwitch(Bundle argument) {
        m_contextProvider.ifPresentOrElse(provider -> {
            Activity app = provider.getActivity();
            if (app == null) return;
            Intent intent = new Intent("com.lannelor.RO_RW_UPGRADE_ACTION");
            // The caller's bundle is modified in place to carry the originator before being copied
            // into the intent.
            if (argument != null) {
                argument.putString("com.lannelor.base.RO_RW.originator", m_originator);
                intent.putExtras(argument);
            } else {
                intent.putExtra("com.lannelor.base.RO_RW.originator", m_originator);
            }
            // When no switch is needed, this intent goes straight to this instance's
            // onRoRwUpgrade, so the argument must supply the activity class or dialog id extras
            // for anything to start.
            startFullAuthIfNeeded(app, null, null, intent, RoRwSwitchLogic.this);
        }, () -> m_logger.err(".startRoRwSwitch: Context provider is null"));
    }

    public void showDialogInRwMode(int dialogId) {
        m_contextProvider.ifPresentOrElse(provider -> {
            Activity app = provider.getActivity();
            if (app == null) return;
            startFullAuthIfNeeded(app, null, null, IRoRwSwitchContextProvider.prepareIntentToShowDialog(m_originator, dialogId), RoRwSwitchLogic.this);
        }, () -> m_logger.err(".showDialogInRwMode: Context provider is null"));
    }

    public void startActivityRwMode( final Intent intentToExecute) {
        m_contextProvider.ifPresentOrElse(provider -> startActivityRwModeInt(provider, intentToExecute, null, null), m_startActivityAbsentContextLogger);
    }
    public void startActivityRwMode( final Intent intentToExecute, final Integer startForResultParam) {
        m_contextProvider.ifPresentOrElse(provider -> startActivityRwModeInt(provider, intentToExecute, startForResultParam, null), m_startActivityAbsentContextLogger);
    }
    public void startActivityRwMode( final Intent intentToExecute, final Integer startForResultParam, final Bundle parameters) {
        m_contextProvider.ifPresentOrElse(provider -> startActivityRwModeInt(provider, intentToExecute, startForResultParam, parameters), m_startActivityAbsentContextLogger);
    }

    public boolean switchRequestHandled() {
        return m_switchRequestHandled;
    }

    public String loggerName() {
        return "RoRwSwitchLogic";
    }

    public void destroy() {
        // Clearing the provider afterwards makes later calls and late broadcasts fall into the
        // absent-provider branches and log errors instead of acting.
        if (m_roRwUpgradeReceiver != null) {
            LocalBroadcastManager.getInstance(SharedFactory.getTwsApp().instance().getApplicationContext()).unregisterReceiver(m_roRwUpgradeReceiver);
        }
        m_contextProvider = Optional.empty();
        m_roRwUpgradeReceiver = null;
    }

    /**
     * Shared fallback for the three startActivityRwMode overloads when the provider is gone.
     */
    public final Runnable m_startActivityAbsentContextLogger = () -> this.m_logger.err(".startActivityRwMode. Context provider is absent");
    public Optional<IRoRwSwitchContextProvider> m_contextProvider;
    /**
     * The hash code suffix distinguishes log lines from multiple live instances.
     */
    public final ILog m_logger = new NamedLogger(this.loggerName() + "@" + this.hashCode());
    public BroadcastReceiver m_roRwUpgradeReceiver;
    /**
     * Class key of the provider's subscription key, compared with the originator extra of incoming
     * broadcasts.
     */
    public final String m_originator;
    /**
     * Tells whether the last upgrade broadcast received was addressed to this instance, regardless
     * of whether it was acted on.
     */
    public boolean m_switchRequestHandled;
}
