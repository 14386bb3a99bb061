/*
 * Drives the login screen. It supplies the login logic, ties a key entry point controller and a
 * language dialog to the activity lifecycle, and builds the page configuration menu. On resume,
 * when no login is under way, it clears per-user state and then either starts an automatic login
 * or checks logout handling, before refreshing the logic's controls. The controller is created in
 * onCreateGuarded and then used by onResumeGuarded and onDestroyGuarded, so those depend on
 * creation having run first. Menu actions and dialog preparation are forwarded to the
 * LoginActLogic held in m_logic.
 */
package com.lannelor.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lannelor.activity.pdf.APdfManager;
import com.lannelor.activity.video.VideoActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.IPageConfigDialog;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.login.BaseLoginActLogic;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.activity.login.LoginActLogic;
import com.lannelor.shared.activity.login.MaintenanceBottomSheetFragment;
import com.lannelor.shared.app.FeatureIntroManager;
import com.lannelor.shared.app.TwsUncaughtExceptionHandler;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.log.Uploader;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.PipUtils;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class LoginActivity extends BaseMainLoginActivity<LoginActLogic> {
    /**
     * Created in onCreateGuarded, resumed in onResumeGuarded, and released and cleared in
     * onDestroyGuarded.
     */
    private IbKeyEntryPointController m_ibKeyEntryPointController;
    /**
     * Set only when the language menu action opens the dialog; onDestroyGuarded dismisses it if it
     * is still held.
     */
    private LanguageManager.SelectLanguageDialog m_langDialog;

    @Override
    public LoginActLogic provideLoginLogic() {
        // Hands the logic the view ids of the paper FAQ button and its divider.
        return new LoginActLogic(this, R.id.paperFaqButton, R.id.paperFaqDivider);
    }

    @Override
    public void setVersion(CharSequence version) {
        TextView versionLabel = (TextView) findViewById( R.id.text_version );
        versionLabel.setText(version);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only the battery-optimisation settings result is expected here; it reruns the inner
        // creation step with the logic's last saved state, or with null when no logic exists yet.
        if( requestCode == ActivityRequestCodes.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_ACTIVITY_RESULT ) {
            onCreateGuardedInt( m_logic != null ? m_logic.lastSavedInstanceState() : null );
        } else {
            S.err("LoginActivity.onActivityResultGuarded: unexpected result requestCode=" + requestCode );
        }
        // The base class receives every result, expected or not.
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public TwsBottomSheetDialogFragment createMaintenanceBottomSheet() {
        return MaintenanceBottomSheetFragment.newInstance();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // Receives the saved state, the fragment manager and the holder view id; the later
        // lifecycle methods assume this field is set.
        m_ibKeyEntryPointController = new IbKeyEntryPointController(savedInstanceState, this, getSupportFragmentManager(), R.id.ibKeyEntryPointFragmentHolder);
    }

    @Override
    public void onCreateGuardedInt(Bundle savedInstanceState) {
        super.onCreateGuardedInt(savedInstanceState);
        // The free-trial dialog check and the toolbar setup run on every inner creation, including
        // the rerun after the battery-optimisation result.
        m_logic.showRegisterFreeTrialAccountDialogIfNeeeded();

        initToolbar(R.id.twsToolbar0);
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // Controller cleanup runs after the base teardown, and the reference is then dropped.
        m_ibKeyEntryPointController.onDestroy();
        m_ibKeyEntryPointController = null;

        if(m_langDialog != null){
            m_langDialog.dismiss();
            m_langDialog = null;
        }

        // Requests a garbage collection once the controller and dialog references are dropped.
        System.gc();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The controller resumes before the startup-mode check, so it resumes even when that check
        // ends the method early.
        m_ibKeyEntryPointController.onResume();

        // When the startup mode is handled, none of the login reset or control refresh below runs.
        if( handleStartupMode() ) {
            return;
        }

        // With no login started, per-user storage, any video picture-in-picture task and the PDF
        // manager are reset before a new login attempt.
        if( !Client.instance().isLoginStarted() ) {
            UserPersistentStorage.reset();
            APdfManager pdfmgr = APdfManager.instance();
            PipUtils.killPipTask(VideoActivity.class);
            // The PDF manager may not exist yet, so it is reset only when there is one.
            if ( pdfmgr != null ) {
                pdfmgr.reset(true);
            }
            // A true result marks the auto login as in progress, and activityNotStartedLogin later
            // passes that flag to the logic; otherwise logout with kept tokens is checked.
            if ( BaseLoginActLogic.attemptAutoLogin(null, Client.instance().loginSubscription().allowLogin(),null) ) {
                m_autoLoginInProgress = true;
            } else {
                 checkLogoutWithKeepTokens();
            }
        }

        // Each refresh step needs the logic, so all of them are skipped when it is absent.
        if( m_logic != null ) {
            initUseSsl();
            m_logic.initEnabledReadOnlyControls();
            Client.instance().loginSubscription().showDelayedMessageIfExists();

            clearPasswordIfNeeded();

            // Once the login screen has resumed with its logic, any stored crash report is deleted
            // and the feature intro checks are reset.
            TwsUncaughtExceptionHandler.deleteCrashReport();
            FeatureIntroManager.INSTANCE.resetChecked();
        }
    }

    @Override
    public void initUseSsl() {
        if (m_logic != null) {
            m_logic.initUseSsl();
        }
    }

    @Override
    public void activityNotStartedLogin(Bundle savedInstanceState) {
        super.activityNotStartedLogin(savedInstanceState);

        Intent i = getIntent();
        // Passes the auto-login flag set in onResumeGuarded together with the launch intent.
        m_logic.showDsaAdds( m_autoLoginInProgress, savedInstanceState, i );

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and never reaches the base handler; while not blocked,
        // it records the attempt time and shows dialog 2.
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK: {
                if(!blocked()) {
                    m_lastBlockAttempt = System.currentTimeMillis();

                    showDialog(2);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        // Only dialog id 82 that implements the config dialog interface gets this list: a single
        // language entry paired with whether language selection is enabled in Config.
        if(id == 82
                && dialog instanceof IPageConfigDialog){

            IPageConfigDialog configDialog = (IPageConfigDialog) dialog;

            List<Pair<String, Boolean>> configItems = new ArrayList<>();
            configItems.add(new Pair<>(
                    L.getString(R.string.LANGUAGE),
                    Config.INSTANCE.languageEnabled()));

            configDialog.showConfigItems(configItems);
        }

        // Every dialog, including 82, is also passed to the logic.
        m_logic.onPrepareDialog( id, dialog, args );
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Entries are appended after the base items in this order: language, the optional key
        // debug menu, the problem report, then contact us.
        List<PageConfigContext> items = super.configItemsList();

        Runnable languageMenu = () -> {
            // Keeps the shown dialog so onDestroyGuarded can dismiss it.
            m_langDialog = LanguageManager.showLanguageDialog(this);
        };

        items.add(new PageConfigContext(
                L.getString(R.string.LANGUAGE),
                PageConfigContext.PageConfigType.ACTION,
                languageMenu, null, "Language"));

        PageConfigContext ibKeyDebugMenu = IbKeyEntryPointController.createIbKeyDebugMenu(this);

        // The factory may return null, in which case no debug entry is added.
        if(ibKeyDebugMenu != null){
            items.add(ibKeyDebugMenu);
        }

        // Uploads logs of the USER type from this activity.
        Runnable uploadLogs = () -> Uploader.uploadLog(this, false, Uploader.LogType.USER);
        items.add(new PageConfigContext(
                L.getString(R.string.REPORT_PROBLEM),
                PageConfigContext.PageConfigType.ACTION,
                uploadLogs, null,
                "UploadDiagnostics"));

        // Contact us is added only when the logic allows it.
        if(LoginActLogic.allowContactUs()) {
            Runnable contactUs = () -> m_logic.openContactUs(this);
            items.add(new PageConfigContext(
                    L.getString(R.string.CONTACT_US),
                    PageConfigContext.PageConfigType.ACTION,
                    contactUs, null, null));
        }

        return items;
    }

    public void onDemoEmailStateUpdated() {
        m_logic.onDemoEmailStateUpdated();
    }

    @Override
    public boolean configItemsPresent() {
        // Reports config items as present, which matches the list above because it always contains
        // at least the language entry.
        return true;
    }

    @Override
    public int contentLayoutId() {
        return R.layout.login_rtao;
    }
}
