/*
 * Base login screen activity. onCreateGuarded sets up the window background, full-screen status
 * bar and content layout, then gets the subclass's logic object before it fills the username
 * field, because that step checks the saved name through m_logic. Subclasses supply the layout,
 * the logic object, the version display and the paid login action. startLogin tries a demo login
 * first and otherwise falls back to onPaidLoginClick. Resume, stop and dialog creation are passed
 * on to the logic object, and the kept background drawable can be tinted on request until
 * onDestroy drops it.
 */
package com.lannelor.activity.login;

import android.app.Dialog;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.config.LoginOptionsActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.LoginSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.login.BaseLoginActLogic;
import com.lannelor.shared.activity.login.ILoginActProvider;
import com.lannelor.shared.auth.token.UserCredentialsValidationCallback;
import com.lannelor.shared.bulletin.ISkipBulletinDisplay;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.AccessibilityUtils;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;
import control.LoginTelemetryManager;

import utils.S;

public abstract class LoginAbstractActivity<T extends BaseLoginActLogic>
        extends BaseActivity
        implements ISkipBulletinDisplay, ILoginActProvider {
  private EditText m_editUsername;
  private EditText m_editPassword;

  @Override public void setTheme(int rsid) {
    super.setTheme(rsid);
  }

  public void initStatusBar() {
    tintStatusBar(BaseUIUtil.getColorFromTheme(this, R.attr.colorPrimaryDark), false);
  }

  /**
   * Set only when windowBackground() returns a non-zero id, so a subclass returning zero leaves it
   * null and every later applyBackgroundColorFilter call only logs an error.
   */
  private Drawable m_backgroundDrawable;
  /**
   * Built lazily on the first enable, then reused for later enables.
   */
  private ColorFilter m_backgroundFilter;

  @Override public void onCreateGuarded(Bundle savedInstanceState) {
    int windowBackground = windowBackground();
    if (windowBackground != 0) {
      m_backgroundDrawable = setWindowBackground(windowBackground);
    }
    setFullscreen();
    initStatusBar();

    setContentView(contentLayoutId());

    // Must come before initUsername, which calls m_logic.isUsernameValid and would otherwise hit a
    // null m_logic.
    m_logic = provideLoginLogic();

    m_editUsername = findViewById(R.id.edit_username);
    // The two filters run in array order on each edit, UserNameFilter first, then AllLowerCase.
    m_editUsername.setFilters(new InputFilter[] { new BaseLoginActLogic.UserNameFilter(), new BaseLoginActLogic.AllLowerCase() });

    m_editPassword = findViewById(R.id.edit_password);
    // The keyboard's editor action on the password field starts login, just as the login button
    // does.
    BaseUIUtil.setEditorAction(LoginAbstractActivity.this, m_editPassword, LoginAbstractActivity.this::startLogin);

    initUsername();

    // The target is login_label for impact builds without HSBC login; otherwise it is the panel's
    // companyName text view if present, falling back to largeLogo.
    View dblClickTarget;
    // IMPACT build uses its own label instead of the company logo panel
    if (AllowedFeatures.impactBuild() && !AllowedFeatures.allowHsbcLogin()) {
      dblClickTarget = contentView().findViewById(R.id.login_label);
    } else {
      View companyLogoPanel = UIUtil.initCompanyLogoPanel((ViewStub) contentView().findViewById(R.id.companyLogoStub));
      TextView tv = companyLogoPanel.findViewById(R.id.companyName);
      if (tv != null) {
        tv.setText(Control.whiteLabeled() ? Control.getWhitelabeledAppName() : "HandyKey");
        dblClickTarget = tv;
      } else {
        dblClickTarget = companyLogoPanel.findViewById(R.id.largeLogo);
      }
    }
    LoginOptionsActivity.addBackdoorClickListener(dblClickTarget);

    setVersion("8.4.794" + BaseUIUtil.betaSuffixIfNeeded());

    LoginTelemetryManager.getInstance().isScreenReaderOn(AccessibilityUtils.isScreenReaderOn(this));
  }

  public void onCreateGuardedInt(Bundle savedInstanceState) {
    // do nothing
  }

  protected T m_logic;

  @Override public void startLogin() {
    S.log("Login clicked.", true);
    LoginTelemetryManager.getInstance().onLoginTap();

    // If the logic starts a demo login, nothing more happens; otherwise a paid login starts with
    // no loaded token list.
    if (!m_logic.startDemoLoginEmailIfReasonable()) {
      S.log("Paid login started", true);
      onPaidLoginClick(null);

      // Focus moves to the username field only when neither field has it, so focus already on the
      // password field is kept.
      if (!m_editUsername.hasFocus() && !m_editPassword.hasFocus()) {
        m_editUsername.requestFocus();
      }
    }
  }

  @Override public void showToast(int toastResourceId, int toastDuration) {
    Toast.makeText(this, toastResourceId, toastDuration).show();
  }

  public void initUsername() {
    Config config = Config.INSTANCE;
    String savedUsername = config.username();
    // The saved name is shown only if saving is enabled, it passes BaseUtils.isNotNull and the
    // logic accepts it; for example, with saving turned off a stored name is replaced by "" and
    // the field is cleared.
    if (!(config.saveUsername() && BaseUtils.isNotNull(savedUsername) && m_logic.isUsernameValid(savedUsername))) savedUsername = "";

    m_editUsername.setText(savedUsername);
  }

  public void validatePaidUserCredentials(UserCredentialsValidationCallback callback) {
    m_logic.validatePaidUserCredentials(callback);
  }

  @Override public void onResumeGuarded() {
    super.onResumeGuarded();

    LoginSubscription ls = Client.instance().loginSubscription();
    ls.showDelayedMessageIfExists();
    // When the subscription asks for a cleared password, the password is emptied and the username
    // is reloaded from config. The flag is then reset so this happens once per request.
    if (ls.clearPassword()) {
      m_editPassword.setText("");

      initUsername();

      ls.clearPassword(false);
    }

    // The resume is forwarded only if the logic object exists; the same guard appears in onStop
    // and onCreateDialog.
    if (m_logic != null) m_logic.onResumeGuarded();
  }

  /**
   * Makes cancelAutofillContext run at most once, even though both onStop and onDestroy call the
   * helper.
   */
  private boolean m_isAutofillContextCancelled;
  @Override public void onStop() {
    cancelAutofillContextIfNeeded();
    super.onStop();

    if (m_logic != null) m_logic.onStop();
  }

  @Override public void onDestroy() {
    m_backgroundDrawable = null;
    m_backgroundFilter = null;
    cancelAutofillContextIfNeeded();
    super.onDestroy();
  }

  private void cancelAutofillContextIfNeeded() {
    // Only a finishing activity cancels the autofill context; an ordinary stop, such as going to
    // the background, leaves it in place.
    boolean shouldCancel = !m_isAutofillContextCancelled && isFinishing();
    if (shouldCancel) {
      m_isAutofillContextCancelled = true;
      BaseUIUtil.cancelAutofillContext(getActivity());
    }
  }

  @Override public Dialog onCreateDialog(int id, Bundle args) {
    if (m_logic != null) {
      // The logic gets first chance at each dialog id; a null result falls through to the
      // superclass.
      Dialog dialog = m_logic.onCreateDialog(id, args);
      if (dialog != null) return dialog;
    }

    return super.onCreateDialog(id, args);
  }

  /**
   * Sets or clears a semi-transparent red color filter on {@link LoginAbstractActivity#m_backgroundDrawable}.
   * Only logs an error if the background drawable has already been released.
   * @param enabled if true - then set color filter for {@link LoginAbstractActivity#m_backgroundDrawable}
   *                if false - then clear color filter from {@link LoginAbstractActivity#m_backgroundDrawable}
   */
  @Override public void applyBackgroundColorFilter(boolean enabled) {
    if (m_backgroundDrawable != null) {
      if (enabled) {
        // Enabling does nothing if the drawable already has a color filter, so repeated calls keep
        // a single filter.
        if (m_backgroundDrawable.getColorFilter() == null) {
          if (m_backgroundFilter == null) m_backgroundFilter = new PorterDuffColorFilter(getResources().getColor(R.color.rta_login_screen_red_semi_transparent), PorterDuff.Mode.SRC_OVER);
          m_backgroundDrawable.setColorFilter(m_backgroundFilter);
        }
      }
      else {
        // Disabling clears only a filter that is present.
        if (m_backgroundDrawable.getColorFilter() != null) m_backgroundDrawable.clearColorFilter();
      }
    }
    else {
      S.err("applyBackgroundColorFilter(...) is called on Login screen, but Activity has been already stopped. It is strange.");
    }
  }

  @Override public FragmentActivity getFragmentActivity() {
    return this;
  }

  @Override public abstract void onPaidLoginClick(LoadedTokenDataList tokenDataList);

  @Override public int getThemeId() {
    return R.style.Theme_IBKR_Login;
  }

  @Override public boolean supportsTheming() {
    return true;
  }

  /** Zero means no window background. */
  public int windowBackground() {
    return R.drawable.login_welcome_screen;
  }

  @Override public boolean allowShowNavMenu() {
    return false;
  }

  @Override public boolean canShowNavigationCes() {
    return false;
  }

  @Override public boolean supportsAutofill() {
    return true;
  }

  @Override public boolean allowSmsToIbKeyAds() {
    return false;
  }

  public abstract int contentLayoutId();

  /**
   * Provides logic class, which should contain all abstracted login logic.
   * @return new instance of your logic class.
   */
  public abstract T provideLoginLogic();

  public abstract void setVersion(CharSequence versionString);

  /**
   * Detects whether this login is a full access login.
   * @return true >> if this {@link LoginAbstractActivity}-derived class is responsible for full access login
   *         false >> if scope of this {@link LoginAbstractActivity}-derived class is limited
   */
  @Override public abstract boolean isFullAccessLogin();

  /**
   * Returns null before onCreateGuarded has run, since the field is assigned there.
   */
  public EditText editUsername() {
    return m_editUsername;
  }

  public EditText editPassword() {
    return m_editPassword;
  }
}
