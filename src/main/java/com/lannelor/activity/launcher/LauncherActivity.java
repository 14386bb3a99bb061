/*
 * Serves as the app's entry screen. It first lays out a crash-report screen, then either hands off
 * to the next startup screen or keeps that screen up showing the stored startup error. onCreate
 * always runs onCreateStable first so the views and buttons exist, then onCreateNormal; any
 * exception from onCreateNormal is stored on TwsApp and sent to showThrowable. onCreateNormal
 * finishes early on duplicate runs and on a platform TwsApp already created, and otherwise calls
 * onContinue unless a recent crash or the saved rotation flag keeps the report up. onContinue
 * starts the service-agreement or splash screen and finishes, while the upload, copy and email
 * buttons read logs through Uploader.
 */
package com.lannelor.activity.launcher;

import amc.connection.LoginParameters;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lannelor.activity.image.BaseStartupActivity;
import com.lannelor.activity.image.StartupActivity;
import com.lannelor.activity.serviceagreement.ServiceAgreementWarningActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.handydsa.TwsPlatform;
import com.lannelor.impact.login.HsbcLoginActLogic;
import com.lannelor.impact.splash.ImpactSplashActivity;
import com.lannelor.shared.activity.launcher.LauncherActLogic;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.LogoutManager;
import com.lannelor.shared.app.SystemNotificationUtils;
import com.lannelor.shared.app.TwsUncaughtExceptionHandler;
import com.lannelor.shared.log.Uploader;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.util.ILog;

import control.AllowedFeatures;
import control.Control;
import control.ErrorReason;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lang.CL;

import utils.BaseUrlLogic;
import utils.NamedLogger;
import utils.SimulationValueHolder;

public class LauncherActivity extends AppCompatActivity {
  /**
   * These three views are looked up in onCreateStable and revealed by showThrowable, so
   * showThrowable only works after onCreateStable has run.
   */
  private View m_copyAndEmailPanel;
  private TextView m_logHintTV;
  private TextView m_logTV;
  private final ILog m_logger;
  /**
   * One day in milliseconds (86,400,000); allowUploadLogs offers an upload only when the last
   * recorded upload is older than this.
   */
  private static final long LOG_UPLOAD_TIMEOUT;
  /**
   * Success callback handed to Uploader: storing the current time as the last upload date hides
   * the upload option for the next day, then startup continues.
   */
  private final Runnable UPLOAD_DONE_TASK;
  /**
   * Failure callback handed to Uploader: it opens the logs dialog, and dismissing it continues
   * startup only when TwsApp holds no stored error, so a failed start stays on this screen.
   */
  private final Runnable UPLOAD_FAILED_TASK;
  
  static {
    LOG_UPLOAD_TIMEOUT = TimeUnit.DAYS.toMillis(1);
  }
  
  public LauncherActivity() {
    super();
    this.m_logger = new NamedLogger("LauncherActivity");
    this.UPLOAD_DONE_TASK = () -> {
        Config.INSTANCE.lastLogUploadDate((System.currentTimeMillis()));
        this.onContinue();

    };
    this.UPLOAD_FAILED_TASK = () -> {
        final Dialog dlg = BaseUIUtil.openLogsDialog(this, TwsApp.instance().throwable() == null);
        dlg.setOnDismissListener(di -> {
            if (TwsApp.instance().throwable() == null) {
                this.onContinue();
            }
        });
        dlg.show();

    };
  }
  
  public void onSaveInstanceState(final Bundle state) {
    // Keeps the crash screen shown after a configuration change
    state.putBoolean("com.lannelor.launcher.crash.stay_on_rotate", true);
    super.onSaveInstanceState(state);
  }
  
  /**
   * The new intent is not passed to setIntent, so getIntent and initAppOpenParams keep seeing the
   * intent that first launched this activity.
   */
  public void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
  }
  
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs outside the try below, so the layout and its views already exist by the time
    // showThrowable needs them.
    this.onCreateStable();
    // An error TwsApp already stored skips normal startup and goes straight to the report.
    Throwable startupError = TwsApp.instance().throwable();
    if (startupError == null) {
      try {
        this.onCreateNormal(savedInstanceState);
      }
      catch (Throwable error) {
        startupError = error;
        // Storing the error on TwsApp lets the upload-failed dismiss listener see it and keep the
        // user on this screen.
        TwsApp.instance().throwable(startupError);
        Log.e("aTws", "LauncherActivity.onCreate() error", startupError);
      }
    }
    if (startupError != null) {
      this.showThrowable(startupError);
    }
  }
  
  private void onCreateStable() {
    // The theme is set only when Config.INSTANCE exists; a theme failure is logged and the layout
    // still loads with the default theme.
    if (Config.INSTANCE != null) {
      try {
        this.setTheme(TwsThemeUtils.getApplicationThemeId(this));
        TwsThemeUtils.applyApplicationThemeOverlays(this.getTheme());
      }
      catch (Throwable t) {
        Log.e("aTws", "Theme setting for LauncherActivity is failed", t);
      }
    }
    // The layout must be set before the findViewAndApply calls below, which look up views in it.
    this.setContentView(R.layout.launcher);
    BaseUIUtil.findViewAndApply(this, R.id.crashNoticeTextView, (Consumer<TextView>)(tv -> tv.setText(CL.applyWhiteLabeledTags(this.getString(R.string.CRASH_NOTIFICATION), "${mobileTws}"))));
    BaseUIUtil.findViewAndApply(this, R.id.continueButton, (Consumer<View>)(v -> v.setOnClickListener(view -> {
          this.onContinue();
          return;
        })));

    // The upload button gets its listener only when allowUploadLogs passes; otherwise the button
    // and its question text are hidden.
    BaseUIUtil.findViewAndApply(this, R.id.uploadButton, (Consumer<View>)(v -> {
        if (this.allowUploadLogs()) {
            v.setOnClickListener(view -> {
                this.onUploadContinue();
                Toast.makeText(TwsApp.instance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
                return;
            });
        }
        else {
            BaseUIUtil.visibleOrGone(v, false);
            BaseUIUtil.visibleOrGone(this.findViewById(R.id.uploadQuestionText), false);
        }
    }));
    BaseUIUtil.findViewAndApply(this, R.id.askToUpdateTextView, (Consumer<TextView>)(tv -> tv.setText(this.allowUploadLogs() ? R.string.CRASH_ASK_TO_UPDATE : R.string.CRASH_ASK_TO_UPDATE_NO_UPLOAD)));
    this.m_copyAndEmailPanel = this.findViewById(R.id.copyAndEmailPanel);
    this.m_logHintTV = (TextView)this.findViewById(R.id.logHintTextView);
    this.m_logTV = (TextView)this.findViewById(R.id.logContentTextView);
  }

  /**
   * True when the last upload is older than a day or SimulationValueHolder.dailyOrDev() holds;
   * e.g. an upload 25 hours ago passes, one 2 hours ago does not.
   */
  private boolean allowUploadLogs() {
      return Config.INSTANCE.lastLogUploadDate() < (System.currentTimeMillis() - LOG_UPLOAD_TIMEOUT) || SimulationValueHolder.dailyOrDev();
  }

  /**
   * Only an intent with a data URI records open parameters: its query map goes to
   * AppStartupParamsMgr, after HsbcLoginActLogic checks the auth parameters when
   * AllowedFeatures.useHsbcUi() is set.
   */
  private void initAppOpenParams() {
    final Intent intent = this.getIntent();
    final Uri uri = intent.getData();
    if (uri != null) {
        final Map queryMap = BaseUrlLogic.queryMap(uri);
        if (AllowedFeatures.useHsbcUi()) {
            HsbcLoginActLogic.Companion.checkAuthParams(uri, queryMap);
        }
        AppStartupParamsMgr.instance().appOpenParams(uri, queryMap);
    }
}
  
  /**
   * Puts the screen into report mode: an InvalidDataStateException gets the storage-state hint,
   * any other error the upload or no-upload prompt, and the panel, hint and stack trace become
   * visible.
   */
  public void showThrowable(final Throwable throwable) {
    this.m_logger.err(".showThrowable() allowUpload: " + this.allowUploadLogs());
    BaseUIUtil.findViewAndApply(this, R.id.askToUpdateTextView, (Consumer<TextView>)(tv -> tv.setText((throwable instanceof TwsApp.InvalidDataStateException) ? R.string.INVALID_DEVICE_STORAGE_STATE_HINT : (this.allowUploadLogs() ? R.string.CRASH_ASK_TO_UPDATE : R.string.CRASH_ASK_TO_UPDATE_NO_UPLOAD))));
    this.m_copyAndEmailPanel.setVisibility(View.VISIBLE);
    BaseUIUtil.findViewAndApply(this, R.id.copyButton, (Consumer<View>)(v -> v.setOnClickListener(view -> this.copyToClipboard())));
    BaseUIUtil.findViewAndApply(this, R.id.emailButton, (Consumer<View>)(v -> v.setOnClickListener(view -> this.sendViaEmail())));
    final String string = this.getString(R.string.CRASH_SELECT_LOG);
    final String companyEmail = CL.getWhiteLabeled("${companyEmail}");
    CharSequence text;
    // The placeholder is replaced by the white-labeled email and only that range is made
    // clickable; e.g. in "Send to ${companyEmail} now" emailPos is 8 and the span runs from 8 to 8
    // plus the email's length. Without the placeholder the plain string is shown.
    final int emailPos = string.indexOf("${companyEmail}");
    if (emailPos > -1) {
        final String sourceTextWithPlaceHolder = string.substring(0, emailPos) + companyEmail + string.substring(emailPos + "${companyEmail}".length());
        final SpannableString ss = new SpannableString(sourceTextWithPlaceHolder);
        ss.setSpan(new ClickableSpan() {
            public void onClick(final View widget) {
                LauncherActivity.this.sendViaEmail();
            }
        }, emailPos, emailPos + companyEmail.length(), 34);
        text = ss;
    }
    else {
        text = string;
    }
    this.m_logHintTV.setText(text);
    this.m_logHintTV.setVisibility(View.VISIBLE);
    final String systemLog = Log.getStackTraceString(throwable);
    this.m_logTV.setText("8.4.794\n\n" + systemLog);
    this.m_logTV.setVisibility(View.VISIBLE);
    // The checkbox shows only when crashOnInit is already on, and toggling it writes the new value
    // back to Config; a failure here is only logged so the rest of the report stays usable.
    try {
      if (Config.INSTANCE != null && Config.INSTANCE.crashOnInit()) {
        final CheckBox cb = (CheckBox)this.findViewById(R.id.simulateCrashOnInit);
        cb.setChecked(true);
        cb.setVisibility(View.VISIBLE);
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> Config.INSTANCE.crashOnInit(isChecked));
      }
    }
    catch (Throwable tt) {
      Log.e("aTws", "crashOnInit setting for LauncherActivity is failed", tt);
    }
  }
  
  private void onCreateNormal(final Bundle savedInstanceState) {
    // skipAutoLogin is true only when the client already holds login parameters that report
    // connected.
    final boolean isDuplicateRun = LauncherActLogic.isDuplicateRun(this);
    final BaseClient client = Client.instance();
    final LoginParameters lp = client.loginParameters();
    final boolean skipAutoLogin = lp != null && lp.connected();
    this.initAppOpenParams();
    final AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.currentMode();
    this.m_logger.log(String.format(".onCreateNormal() state: duplicateRun: %s, canBeConnected:%s, startup mode %s", isDuplicateRun, skipAutoLogin, startupMode), true);
    // A duplicate launch into a connected session whose mode requires login logs out silently when
    // the mode asks for that, needs live mode while paper trading, or needs read-write for a
    // read-only paid user. Otherwise it proceeds in that mode only if login fully finished, and
    // the activity finishes in every case.
    if (isDuplicateRun && skipAutoLogin && startupMode != null && startupMode.loginMode() == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED) {
      final Config config = Config.INSTANCE;
      final boolean isPaperTrading = config != null && config.isPaperTrading();
      if (startupMode.logoutOnDuplicateRun() || (startupMode.liveModeRequire() && isPaperTrading) || (startupMode.rwModeRequire() && client.isReadOnlyPaidUser())) {
        LogoutManager.applicationLogOut(startupMode.logoutState(), true, ErrorReason.SILENT);
      }
      else if (Control.instance().isLoggedIn() && BaseClient.instance().loginSubscription().finishLoginStatePassed()) {
        startupMode.proceedInMode(this);
      }
      this.finish();
      return;
    }
    final BaseTwsPlatform twsPlatform = TwsPlatform.instance();
    final BaseTwsPlatform.PlatformContext pContext = (twsPlatform != null) ? twsPlatform.platformContext() : null;
    final boolean firstStart = savedInstanceState == null;
    final boolean startupStarted = BaseStartupActivity.isStarted();
    this.m_logger.log(String.format(".onCreateNormal() startupStarted=%s; TwsPlatform.instantiated=%s; firstStart=%s", startupStarted, (pContext != null) ? ((pContext == BaseTwsPlatform.PlatformContext.TwsApp) ? "by TwsApp" : "by RaltaRa Service") : "NOT", firstStart), true);
    BaseUIUtil.lockPortraitOrientationIfTablet(this);
    this.m_logger.debug(".onCreateNormal() intent Data: " + this.getIntent().getData());
    // Any other duplicate run only lets LauncherActLogic check the intent for demo auto-login,
    // then exits.
    if (isDuplicateRun) {
      this.m_logger.err(".onCreateNormal() Duplicate task run detected exiting..");
      LauncherActLogic.checkDemoAutoLoginOnDupRun(this.getIntent());
      this.finish();
      return;
    }
    // A first creation on a platform TwsApp created, while BaseStartupActivity.zenithAuthStarted()
    // is false, never continues startup here; if the startup activity had already started, the app
    // is destroyed and restarted.
    if (firstStart && pContext == BaseTwsPlatform.PlatformContext.TwsApp && !BaseStartupActivity.zenithAuthStarted()) {
      this.m_logger.warning(".onCreateNormal() First LauncherActivity creating on instantiated TwsPlatform");
      if (startupStarted) {
          this.m_logger.warning(".onCreateNormal() Startup activity was already started - need to restart the process");
          twsPlatform.destroyApp(true);
          TwsUncaughtExceptionHandler.restartAppAndKill(true);
      }
      this.finish();
      return;
    }
    Client.instance();
    if (Control.standaloneProbLab()) {
      final TwsToolbar toolbar = (TwsToolbar)this.findViewById(R.id.twsToolbar0);
      toolbar.setTitleText("Acme Probability Lab");
    }
    // The flag written by onSaveInstanceState keeps a rotated report screen from moving on; a
    // recent crash also stays, leaving the choice to the continue and upload buttons.
    final boolean stayOnRotate = savedInstanceState != null && savedInstanceState.getBoolean("com.lannelor.launcher.crash.stay_on_rotate", false);
    if (TwsUncaughtExceptionHandler.wasRecentlyCrashed() || stayOnRotate) {
      this.m_logger.debug(".onCreateNormal() Crash report found ! Requesting upload ...");
    }
    else {
      this.m_logger.debug(".onCreateNormal() Starting in regular manner");
      this.onContinue();
    }
  }
  
  /**
   * Marks startup as correct and clears FYI and auto-logout notifications before leaving. The
   * service agreement screen is chosen only for a non-white-labeled AllowedFeatures.cnBuild()
   * build, a NEW_USER upgrade state and an agreement not yet accepted; any other case, such as an
   * existing user, gets the splash intent.
   */
  private void onContinue() {
    TwsApp.instance().correctStartUp(true);
    SystemNotificationUtils.cancelFyiAndAutologoutSystemNotifications(this);
    Intent intent;
    if (!Control.whiteLabeled() && AllowedFeatures.cnBuild() && TwsPlatform.twsUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER && !Config.INSTANCE.serviceAgreementAccepted()) {
      intent = new Intent(this, ServiceAgreementWarningActivity.class);
      LauncherActLogic.addDemoAutoLoginIfNecessary(this, intent);
    }
    else {
      intent = getSplashActivityIntent(this);
    }
    this.startActivity(intent);
    this.finish();
  }
  
  /**
   * Impact builds go to ImpactSplashActivity with no demo auto-login extras; all other builds go
   * to StartupActivity, with those extras added when LauncherActLogic calls for them.
   */
  public static Intent getSplashActivityIntent(final Activity activity) {
    final Intent intent = new Intent();
    if (AllowedFeatures.impactBuild()) {
      intent.setComponent(new ComponentName(activity, ImpactSplashActivity.class));
    }
    else {
      intent.setComponent(new ComponentName(activity, StartupActivity.class));
      LauncherActLogic.addDemoAutoLoginIfNecessary(activity, intent);
    }
    return intent;
  }

  /**
   * Uploader later runs either the done or the failed callback; an exception thrown right away
   * instead turns this screen into a report of that exception.
   */
  private void onUploadContinue() {
    try {
      Uploader.uploadErrorReport(this, this.UPLOAD_DONE_TASK, this.UPLOAD_FAILED_TASK);
    }
    catch (Throwable t) {
      Log.e("aTws", "Uploader.uploadErrorReport() error", t);
      this.showThrowable(t);
    }
  }
  
  /**
   * If the system log can't be read, the text already in the log view plus that read error's stack
   * trace is copied, so the clip still carries the report.
   */
  private void copyToClipboard() {
    final String label = this.getString(R.string.CRASH_CLIPBOARD_LABEL);
    String systemLog;
    try {
      systemLog = "8.4.794\n\n" + Uploader.getSystemLog();
    }
    catch (Throwable t) {
      Log.e("aTws", "Uploader.getSystemLog() error", t);
      systemLog = this.m_logTV.getText().toString() + "\n\nUploader.getSystemLog() error when tried to get System Log during crash report.\n\n" + Log.getStackTraceString(t);
    }
    final ClipData clip = ClipData.newPlainText(label, systemLog);
    final ClipboardManager clipboard = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(clip);
    Toast.makeText(this, R.string.CRASH_CLIPBOARD_COPIED, Toast.LENGTH_SHORT).show();
  }
  
  /**
   * The body uses the same fallback as copyToClipboard but has no prefix line, which the subject
   * carries instead; any failure while building or sending the mail is only logged.
   */
  private void sendViaEmail() {
    try {
      final String companyEmail = CL.getWhiteLabeled("${companyEmail}");
      final String subject = "Error report" + " on Android " + CL.getWhiteLabeled("${mobileTws}") + " 8.4.794" + BaseUIUtil.betaSuffixIfNeeded();
      String body;
      try {
        body = Uploader.getSystemLog();
      }
      catch (Throwable t) {
        Log.e("aTws", "Uploader.getSystemLog() error", t);
        body = this.m_logTV.getText().toString() + "\n\nUploader.getSystemLog() error when tried to get System Log during crash report.\n\n" + Log.getStackTraceString(t);
      }
      BaseUIUtil.sendMail(this, companyEmail, subject, body, null);
    }
    catch (Throwable t) {
      Log.e("aTws", "Uploader.sendViaEmail() is failed", t);
    }
  }
  
  /**
   * After the default back handling, BaseTwsPlatform.killVM() is called as well.
   */
  public void onBackPressed() {
    super.onBackPressed();
    BaseTwsPlatform.killVM();
  }
  
  /**
   * Dialog id 10 returns Uploader's progress dialog; every other id goes to the default
   * implementation.
   */
  public Dialog onCreateDialog(final int id) {
    switch (id) {
      case 10: {
        return Uploader.createProgressDialog(this);
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }
}
