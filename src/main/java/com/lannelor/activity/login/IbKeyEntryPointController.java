package com.lannelor.activity.login;

import AlvoVik.IBKey;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.activity.ibkey.debitcard.IbKeyCardPreAuthActivity;
import com.lannelor.activity.ibkey.debug.IbKeyDebugActivity;
import com.lannelor.activity.ibkey.depositcheck.IbKeyCheckActivity;
import com.lannelor.activity.ibkey.directdebit.IbKeyDdActivity;
import com.lannelor.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import com.lannelor.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.IBKeyPlatformAccessor;
import com.lannelor.ibkey.model.TwsIbKeyMainModel;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.login.IbKeyEntryPointFragment;
import com.lannelor.shared.app.Analytics;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.ib.ibkey.IbKeyReportingBroadcastReceiver;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyRecoveryMigrateManager;

import control.AllowedFeatures;

import utils.S;

/**
 * Helper class that is responsible for interactions with {@link IbKeyEntryPointFragment} fragment.
 */
public class IbKeyEntryPointController implements IbKeyEntryPointFragment.OnIbKeyEntryPointFragmentListener {
    public enum BankingAction { NO_BANKING, DEBIT_CARD, DIRECT_DEBIT, DEPOSIT_CHECK }

    public final Context m_context;
    public final IbKeyEntryPointFragment m_fragment;
    public final BroadcastReceiver m_reportingReceiver;

    /** Whether the app uuid has changed, so a uuid-based IBKey recovery is needed. */
    public boolean m_ibKeyUuidRecover;
    /** Whether a recovery of the IBKey is possible. */
    public boolean m_ibKeyRecover;

    public BankingAction m_bankingAction;

    /**
     * The Bundle only tells whether the activity is being recreated. A null Bundle means a fresh
     * start, so the fragment is added here. A non-null Bundle means the FragmentManager has
     * already restored the fragment and it is looked up by tag.
     */
    public IbKeyEntryPointController(Bundle savedInstanceState, Context context, FragmentManager fragmentManager, int containerId) {
        m_context = context;

        // NOTE#1:
        // 1) if savedInstanceState is null => must immediately call addNewIbKeyEntryPointFragment(...)
        // 2) if savedInstanceState is not null => if IbKeyEntryPointFragment exists, FragmentManager finds it in it's internal list of attached Fragments.
        if (savedInstanceState == null) {
            m_fragment = addNewIbKeyEntryPointFragment(fragmentManager, containerId);

        } else {
            // This tag must match the tag used in addNewIbKeyEntryPointFragment. Otherwise a
            // recreated activity never finds its restored fragment and adds a second one.
            IbKeyEntryPointFragment fragment = (IbKeyEntryPointFragment) fragmentManager.findFragmentByTag("IbKeyEntryPointFragmentTag");
            if (fragment == null) {
                // NOTE#2: the fragment is unexpectedly missing - report it and create a new one
                logMissingFragmentError();
                // A replacement is added so that m_fragment is never null. Every later call
                // dereferences it without a check.
                fragment = addNewIbKeyEntryPointFragment(fragmentManager, containerId);
            }
            m_fragment = fragment;
        }

        // The listener is set again on every construction because the controller is a new object
        // after recreation, while a restored fragment keeps no link to it.
        m_fragment.setOnIbKeyEntryPointFragmentListener(this);

        // Visibility is decided after the fragment is known, whichever branch supplied it. The
        // decision depends only on the current startup mode.
        showHideIbKeyEntryPointFragment(fragmentManager, m_fragment);
        // When a reporting broadcast arrives, the buttons are rebuilt from the current IBKey
        // state. The recovery flags from the last onResume are reused as they are.
        m_reportingReceiver = new IbKeyReportingBroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                initUI();
            }
        };
        IbKeyReportingBroadcastReceiver.registerReceiver(m_context, m_reportingReceiver);
    }

    /**
     * This adds the fragment under the fixed tag that the constructor searches for after
     * recreation. The transaction is only committed, not executed immediately, so the fragment is
     * not attached yet when this returns.
     */
    public final IbKeyEntryPointFragment addNewIbKeyEntryPointFragment(FragmentManager fragmentManager, int containerId) {
        IbKeyEntryPointFragment fragment;
        fragment = new IbKeyEntryPointFragment(); // default constructor
        fragmentManager.beginTransaction()
                .add(containerId, fragment, "IbKeyEntryPointFragmentTag")
                .commit();
        return fragment;
    }

    /**
     * Shows or hides the IbKeyEntryPointFragment depending on the current startup mode.
     * @param fragmentManager FragmentManager that manages the visibility of the fragment
     * @param fragment The target fragment to update visibility for
     */
    public final void showHideIbKeyEntryPointFragment(FragmentManager fragmentManager, IbKeyEntryPointFragment fragment) {
        // A null mode means the app started normally rather than in a special startup mode.
        AppStartupParamsMgr.StartupMode currentStartupMode = AppStartupParamsMgr.currentMode();
        // The fragment is visible on the standard Login Screen (no startup mode) and in the DirectDebit mode,
        // it is hidden in any other startup mode.
        if (currentStartupMode == null || currentStartupMode == AppStartupParamsMgr.StartupMode.DIRECT_DEBIT) {
            fragmentManager.beginTransaction().show(fragment).commit();
        }
        else {
            fragmentManager.beginTransaction().hide(fragment).commit();
        }
    }

    public final void logMissingFragmentError() {
        S.err( "IbKeyEntryPointController is created with non null savedInstanceState, but IbKeyEntryPointFragment is missing from fragmentManager. See: MOBILEPLAT-20967");
        Analytics.logCrashlyticsEvent(Analytics.Event.EXCEPTION, new Exception("MOBILEPLAT-20967"),
                "IbKeyEntryPointController is created with non null savedInstanceState, but IbKeyEntryPointFragment is missing from fragmentManager. See: MOBILEPLAT-20967");
    }

    /////////////////////////////////////////////// UI.Interface ///////////////////////////////////////////////
    public void onResume() {
        // visibility depends on the startup mode, so it is re-evaluated on every resume
        showHideIbKeyEntryPointFragment(m_fragment.getParentFragmentManager(), m_fragment);
        //----------------------------------------------------------------------------------------------------------

        boolean ibKeyActivated = IBKey.isAppActivatedLite(IbKeyBaseTransactionModel.moreLogs(), new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance()));

        // Both recovery flags are refreshed only here, not in initUI. Broadcast-driven refreshes
        // therefore see the values from the last resume.
        m_ibKeyUuidRecover = Config.INSTANCE.isUuidChanged();

        m_ibKeyRecover = IbKeyRecoveryMigrateManager.isRecoveryPossible(ibKeyActivated);

        // initUI must run after the two flags are set, because the recovery bit depends on them.
        initUI();

        S.debug("IbKeyEntryPointController.onResume() m_ibKeyUuidRecover=" + m_ibKeyUuidRecover + "; m_ibKeyRecover=" + m_ibKeyRecover);
    }

    public void onDestroy() {
        LocalBroadcastManager.getInstance(m_context).unregisterReceiver(m_reportingReceiver);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public final void initUI() {
        // Activation is read again here rather than taken from onResume, because this method also
        // runs from the broadcast receiver.
        boolean moreLogs = IbKeyBaseTransactionModel.moreLogs();
        IBKeyPlatformAccessor accessor = new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance());
        // The button flags are a bit set. Bit 1 means not activated and bit 2 means activated;
        // exactly one of these is always set. Bit 4 adds the banking button and bit 8 adds
        // recovery. For example, an activated key with banking and recovery gives 2|4|8 = 14.
        boolean ibKeyActivated = IBKey.isAppActivatedLite(moreLogs, accessor);

        // Basic button flags: 2 when IBKey is activated, 1 otherwise
        int flags = ibKeyActivated ? 2 : 1;

        // Banking button - require activated IBKey, unknown supported banking feature at start
        m_bankingAction = BankingAction.NO_BANKING;
        // The banking button is only offered when the key is activated. Otherwise m_bankingAction
        // stays NO_BANKING and bit 4 stays clear.
        if (ibKeyActivated) {
            boolean debitCard = AllowedFeatures.allowIbKeyDebitCard(moreLogs, accessor);
            boolean directDebit = AllowedFeatures.allowIbKeyDirectDebit(moreLogs, accessor);
            boolean depositCheck = AllowedFeatures.allowIbKeyDepositCheck(moreLogs, accessor);
            // When only one feature is allowed, that feature's own label and icon are shown. When
            // several are allowed, a generic banking label is used.
            if (debitCard || directDebit || depositCheck) {
                flags |= 4; // banking button
                if (debitCard && !directDebit && !depositCheck) {
                    // show debit card button
                    m_bankingAction = BankingAction.DEBIT_CARD;
                    m_fragment.setBankingButton(R.string.AUTHORIZE_DEBIT_CARD, R.drawable.ic_debit_card);
                } else if (directDebit && !debitCard && !depositCheck) {
                    // show direct debit button
                    m_bankingAction = BankingAction.DIRECT_DEBIT;
                    m_fragment.setBankingButton(R.string.IBKEY_DIRECTDEBIT_TITLE, R.drawable.directdebit);
                } else if (depositCheck && !debitCard && !directDebit) {
                    // show deposit check button
                    m_bankingAction = BankingAction.DEPOSIT_CHECK;
                    m_fragment.setBankingButton(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE, R.drawable.scan);
                } else {
                    // more than one banking feature is allowed - show generic banking button
                    m_bankingAction = BankingAction.DEBIT_CARD;
                    m_fragment.setBankingButton(R.string.IBKEY_DEBITCARD_BANKING_TITLE, R.drawable.ic_banking);
                }
            }
        }

        // A uuid recovery and a general recovery both show the same recovery entry.
        // onRegisterBadgeClicked decides which flow to start.
        if (m_ibKeyUuidRecover || m_ibKeyRecover) {
            flags |= 8; // recovery
        }

        m_fragment.setButtonFlags(flags);
    }

    /** Creates the IBKey debug menu item, or returns null if IBKey is not activated. */
    public static PageConfigContext createIbKeyDebugMenu(final Activity activity) {
        IBKeyPlatformAccessor accessor = new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance());
        if (IBKey.isAppActivatedLite(IbKeyBaseTransactionModel.moreLogs(), accessor)) {
            // The "${keyApp}" placeholder is replaced by the white-labeled app name.
            String title = L.getWhiteLabeledString(R.string.IBKEY_DEBUG_TITLE2, "${keyApp}");
            Runnable runnable = () -> activity.startActivity(new Intent(activity, IbKeyDebugActivity.class));
            // The menu entry is an ACTION item, and the runnable opens the debug screen.
            return new PageConfigContext(title, PageConfigContext.PageConfigType.ACTION, runnable, null, null);
        }
        else {
            // Callers must handle null, which means no debug entry is shown.
            return null;
        }
    }

    @Override public void onRegisterClicked() {
        S.debug("IbKeyEntryPointController.onRegisterClicked() m_ibKeyUuidRecover=" + m_ibKeyUuidRecover + "; m_ibKeyRecover=" + m_ibKeyRecover);
        SharedFactory.getIbKeyHelper().startIbKeyRegistration(m_context, m_ibKeyUuidRecover, m_ibKeyRecover);
    }

    @Override public void onRegisterBadgeClicked() {
        // Start the matching recovery flow
        S.debug("IbKeyEntryPointController.onRegisterBadgeClicked() m_ibKeyUuidRecover=" + m_ibKeyUuidRecover + "; m_ibKeyRecover=" + m_ibKeyRecover);
        // A uuid change takes priority over a general recovery when both flags are set.
        if (m_ibKeyUuidRecover) {
            IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(m_context, false);
        }
        else {
            IbKeyRecoveryActivity.startIbKeyRecoveryActivity(m_context, false);
        }
    }

    @Override public void onAuthenticateClicked() {
        TwsIbKeyMainModel.showIbKeyAuthenticate(m_context);
    }

    @Override public void onBankingClicked() {
        // This relies on the value set by the last initUI call. NO_BANKING, which falls through to
        // default, is only expected when the button is hidden.
        switch (m_bankingAction) {
            case DEBIT_CARD: IbKeyCardPreAuthActivity.startCardPreAuthActivity(m_context); break;
            case DIRECT_DEBIT: {
                IbKeyDdActivity.startDirectDebitActivity(m_context, 1, false);
                break;
            }
            case DEPOSIT_CHECK: IbKeyCheckActivity.startDepositCheckActivity(m_context, false); break;
            default: S.err("Banking button was clicked while bankingAction's ordinal is " + m_bankingAction.ordinal());
        }
    }
}
