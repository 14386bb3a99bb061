/*
 * Drives the shared login screen: the constructor binds the user name, password, login and
 * reset-password views from the provider, and a subclass handles the login click. The
 * paper-versus-live choice lives in m_paperSelected, which setupTradingMode and
 * selectPaperTradingMode set and which feeds the watermark, the login button look and the menu
 * item predicates. Paid credentials come from the two text fields or from tokens already on a
 * callback, and are then handed to BaseClient for token checks. Static helpers start auto-login
 * from intent extras, store a per-user map of second-factor tokens as one delimited string in
 * Config, and supply input filters and a third-party keyboard warning dialog.
 */
package com.lannelor.shared.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.alerts.AlertsDialogFactory;
import com.lannelor.shared.activity.launcher.LauncherActLogic;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.auth.token.StAccessController;
import com.lannelor.shared.auth.token.UserCredentialsValidationCallback;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.MiscUrlStorage;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.ui.component.BrowserNavigationHelper;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.ui.tooltip.TooltipFactory;
import com.lannelor.shared.ui.tooltip.TooltipType;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.lannelor.shared.util.LinksUtils;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.ib.auth.AuthToken;
import com.ib.utils.IbCommonUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lang.CL;

import login.LoginProcessor;
import login.UserCredentials;

import utils.AesHmacCrypt;
import utils.S;
import utils.StringUtils;

/**
 * Abstract base: a subclass must supply onLoginClick and may override the empty onResumeGuarded
 * and onStop hooks and startDemoLoginEmailIfReasonable.
 */
public abstract class BaseLoginActLogic {

	/**
	 * Time in milliseconds when a demo auto-login was requested. attemptAutoLogin takes the demo
	 * path while this is less than 200 ms old and resets it to 0 after use.
	 */
	public static long s_demoAutoLoginRequestTime = 0;
	/**
	 * Whether the user may switch between paper and live. It is computed once in the constructor
	 * and gates all three show*ConfigItem predicates.
	 */
	public boolean m_isLoginModeChooseable;
	public final ILoginActProvider m_provider;
	public final View m_watermarkSubPanel;
	/**
	 * Read once from the launching intent's extra; it is false when the activity or its intent is
	 * missing.
	 */
	public final boolean m_autoApprovalRelogin;
	public final Button m_loginButton;
	public final int m_loginButtonPaperTextId;
	/**
	 * A value of 0 means updateLoginButton changes only the button text and never its tint.
	 */
	public final int m_loginButtonPaperBgColorId;
	public final View m_resetPasswordBtn;
	public boolean m_paperSelected; // current paper trading mode
	public EditText m_userNameField;
	public EditText m_pwdField;
	public Bundle m_lastSavedInstanceState;

	public BaseLoginActLogic(ILoginActProvider provider, int loginButtonPaperTextId, int loginBtnBgColorId) {
		m_provider = provider;
		m_watermarkSubPanel = provider.findViewById(R.id.watermark_sub_panel);
		m_userNameField = provider.findViewById(R.id.edit_username);
		m_pwdField = provider.findViewById(R.id.edit_password);
		m_loginButton = provider.findViewById(R.id.loginButton);
		m_loginButtonPaperTextId = loginButtonPaperTextId;
		m_loginButtonPaperBgColorId = loginBtnBgColorId;
		// Bound here, so the subclass's onLoginClick receives every click on the login button.
		m_loginButton.setOnClickListener(this::onLoginClick);

		final boolean fullAccessLogin = provider.isFullAccessLogin();
		final boolean impactBuild = AllowedFeatures.impactBuild();
		m_resetPasswordBtn = provider.findViewById(R.id.forget_password);
		// Full-access logins never show reset-password. Impact builds collapse the button (GONE),
		// while other builds keep its space (INVISIBLE).
		if (fullAccessLogin) {
			m_resetPasswordBtn.setVisibility(impactBuild ? View.GONE : View.INVISIBLE);
		}
		else {
			// The URL is read once here and captured by the click listener, so a later change in
			// storage does not reach the button.
			final String url = SharedPersistentStorage.instance().passwordResetUrl();
			if (BaseUtils.isNotNull(url)) {
				m_resetPasswordBtn.setVisibility(View.VISIBLE);
				m_resetPasswordBtn.setOnClickListener(i -> BaseClient.instance().openUrl(url, false));
			}
			else {
				m_resetPasswordBtn.setVisibility(impactBuild ? View.GONE : View.INVISIBLE);
				S.err("Reset password url is not available at Login screen.");
			}
		}

		// Computed now for the constructor; the no-argument isLoginModeChoosable recomputes it
		// from the provider on each call.
		m_isLoginModeChooseable = isLoginModeChoosable(fullAccessLogin);
		final Activity activity = provider.getFragmentActivity();
		m_autoApprovalRelogin = activity != null && activity.getIntent() != null &&
				activity.getIntent().getBooleanExtra("com.lannelor.handydsa.auto.approval.relogin", false);
	}

	public boolean isLoginModeChoosable() {
		return isLoginModeChoosable(m_provider.isFullAccessLogin());
	}

	/**
	 * Full access always blocks the chooser. Otherwise a startup mode that customizes the login
	 * screen decides, and with no such mode the chooser is on.
	 */
	public boolean isLoginModeChoosable(boolean fullAccess) {
		if (fullAccess) return false;

		final AppStartupParamsMgr.StartupMode sm = AppStartupParamsMgr.currentMode();
		if (sm != null && sm.customizeLoginScreen()) {
			return sm.loginModeChooserEnabled();
		}

		return true;
	}

	public abstract void onLoginClick(View v);

	public boolean isUsernameValid(CharSequence user) {
		return BaseUtils.isNull(user) || !user.toString().contains("@");
	}

	/**
	 * Returns true only when one auto-login path was started. The call must come from a login
	 * click with no saved state, so a recreated activity does not repeat it, and no startup mode
	 * may be present. Paths are tried in order: full free-trial credentials in the extras, the
	 * free-trial flag with a valid stored token, a demo request, and then the auth-code path for
	 * the matching token type. Any other case returns false.
	 */
	public static boolean attemptAutoLogin(Bundle savedInstanceState, boolean isLoginClicked, Intent intent) {
		boolean result = false;
		if (isLoginClicked && savedInstanceState == null) {
			if (!AppStartupParamsMgr.startupModePresent()) {
				final StAccessController sac = BaseClient.instance().stAccessController();
				XYZSessionTokenType tokenType = null;
				final Bundle extras = intent != null ? intent.getExtras() : null;
				final boolean webFreeTrialLogin = extras != null && BaseUtils.equals(Boolean.valueOf(extras.getBoolean("com.lannelor.paid.auto.login")), Boolean.TRUE);
				final String freeTrialWebUser = extras != null ? extras.getString("com.lannelor.paid.auto.login.credentials") : null;
				final String freeTrialWebToken = extras != null ? extras.getString("com.lannelor.paid.auto.login.token") : null;
				final Long   tokenTypeFlag     = extras != null ? extras.getLong("com.lannelor.paid.auto.login.token.type.flag") : null;
				if (tokenTypeFlag != null) {
					tokenType = XYZSessionTokenType.byXyzMaskId(tokenTypeFlag);
				}

				// The user and token extras are encrypted strings. createUserCredentials decrypts
				// them, and the log line shows only the masked decrypted name.
				if (webFreeTrialLogin && BaseUtils.isNotNull(freeTrialWebUser) && BaseUtils.isNotNull(freeTrialWebToken) && tokenType != null) {
					final UserCredentials userCredentials = createUserCredentials(freeTrialWebUser, freeTrialWebToken, tokenType, Config.INSTANCE.isPaperTrading());
					S.log(String.format("Auto-login after free trial registration -> RW access for %s",
																			IbCommonUtils.maskUserSensitiveData(StringUtils.decryptWithMac(freeTrialWebUser))), true);
					SharedFactory.doPaidLogin(userCredentials);
				}
				else if (webFreeTrialLogin && sac.hasValidToken()) {
					final String freeTrialToken = Config.INSTANCE.username();
					final UserCredentials userCredentials = new UserCredentials(freeTrialToken, "",
																																			new LoadedTokenDataList(BaseClient.instance().loadAllAvailableTokens()), Config.INSTANCE.isPaperTrading());
					S.log(String.format("Restoring RW access for %s",
																			IbCommonUtils.maskUserSensitiveData(freeTrialToken)), true);
					SharedFactory.doPaidLogin(userCredentials);
				}
				else if (LauncherActLogic.isDemoAutoLogin(intent) || System.currentTimeMillis() - s_demoAutoLoginRequestTime < 200) {
					S.log("DEMO auto login " + IbCommonUtils.maskUserSensitiveData(Config.INSTANCE.username()), true);
					SharedFactory.getClient().loginSubscription().doDemoLogin(UserCredentials.EDEMO);
					s_demoAutoLoginRequestTime = 0;
				}
				else if (BaseUtils.equals(tokenType, XYZSessionTokenType.ZENITH_KEY)) {
					final String code = extras.getString("com.lannelor.paid.auto.login.dh.auth_code");
					// Without an auth code in the extras nothing is started and false is returned.
					if (!BaseUtils.isNotNull(code)) {
						return result;
					}
					SharedFactory.getClient().loginSubscription().doIbrokerDhLogin(code);
					S.log("BaseLoginActLogic-> Zenith REST auth started", true);
				}
				else {
					return result;
				}

				// Reached only after one of the login paths above has been started.
				result = true;
			}
		}
		return result;
	}

	/**
	 * Shows the watermark panel only in paper mode and restyles the login button to match the
	 * effective mode returned by isPaperTrading.
	 */
	public void onTradingModeChanged() {
		final boolean isPaperTrading = isPaperTrading();
		BaseUIUtil.visibleOrInvisible(m_watermarkSubPanel, isPaperTrading);
		updateLoginButton(m_loginButton, isPaperTrading);
	}

	/**
	 * With a nonzero background id, paper mode tints from that color resource. Live mode tints
	 * from a theme attribute: colorPrimary on impact builds, colorButtonNormal otherwise. With id
	 * 0 only the text changes.
	 */
	public void updateLoginButton(Button btn, boolean paperTrading) {
		final boolean impactBuild = AllowedFeatures.impactBuild();
		int textId;
		ColorStateList color = null;
		if (paperTrading) {
			textId = m_loginButtonPaperTextId;
			if (m_loginButtonPaperBgColorId != 0) {
				color = ResourcesCompat.getColorStateList(btn.getResources(), m_loginButtonPaperBgColorId, btn.getContext().getTheme());
			}
		}
		else {
			textId = R.string.IMPACT_LOGIN;
			if (m_loginButtonPaperBgColorId != 0) {
				color = BaseUIUtil.getColorStateListFromTheme(btn.getContext(), impactBuild ? R.attr.colorPrimary : R.attr.colorButtonNormal);
			}
		}
		btn.setText(textId);
		if (m_loginButtonPaperBgColorId != 0) {
			ViewCompat.setBackgroundTintList(btn, color);
		}
	}

	/**
	 * Sets the local flag first, then stores the choice in the login subscription, then refreshes
	 * the UI. The order matters because onTradingModeChanged reads m_paperSelected through
	 * isPaperTrading.
	 */
	public void selectPaperTradingMode(boolean isPaperTrading) {
		m_paperSelected = isPaperTrading;
		SharedFactory.getClient().loginSubscription().sharedLoginSubscription().paperTradingSelection(isPaperTrading);
		onTradingModeChanged();
	}

	/**
	 * Offers switching to paper while live is selected; none of the three items shows when the
	 * mode can't be chosen.
	 */
	public boolean showPaperLoginConfigItem() {
		return m_isLoginModeChooseable && !paperSelected();
	}

	/**
	 * The mirror of the paper item: offers switching to live while paper is selected.
	 */
	public boolean showLiveLoginConfigItem() {
		return m_isLoginModeChooseable && paperSelected();
	}

	public boolean showPaperFaqConfigItem() {
		// The FAQ item also requires the build-level FAQ criteria, which is tested with a null
		// argument.
		return m_isLoginModeChooseable && paperSelected() && FAQUtils.s_showFAQBuildCriteria.test(null);
	}

	/**
	 * Restores the stored paper selection, but forces live when a startup mode disables the
	 * chooser.
	 */
	public void setupTradingMode() {
		final AppStartupParamsMgr.StartupMode sm = AppStartupParamsMgr.currentMode();
		m_paperSelected = (sm == null || sm.loginModeChooserEnabled()) &&
				BaseClient.instance().loginSubscription().sharedLoginSubscription().paperTradingSelection();
	}

	public boolean paperSelected() {
		return m_paperSelected;
	}

	public boolean isPaperTrading() {
		// && binds before ||, so this is true when paper is selected, or after a finished login
		// whose account is a prod-like paper account.
		return BaseClient.instance().isLoginDone() && Control.instance().userAccountTypes().isProdLikePaperAccount() || m_paperSelected;
	}

	public void openContactUs(Context ctx) {
		BrowserNavigationHelper.openURL(ctx, "ibkey://auto_help.html");
	}

	public void openPaperLoginFAQ() {
		final String faqKey = AllowedFeatures.impactBuild() ? "impact_paper_trading" : "mobile_paper_trading";
		FAQUtils.openFaq(faqKey, L.getString(R.string.IMPACT_LIVEVSPAPER_TITLE));
	}

	public void onResumeGuarded() { }
	public void onStop() { }

	/**
	 * Wraps the caller's callback. Null credentials stop silently. Credentials with no login name
	 * take the name from any loaded token, and the caller's callback fails when there is none.
	 * Saved tokens are then read, and logged only when auth secret logging is on, before the
	 * finished credentials go to the original callback.
	 */
	public void validatePaidUserCredentials(UserCredentialsValidationCallback callback){
		validatePaidUserCredentials(new UserCredentialsValidationCallback(callback) {
			@Override
			public void onUserCredentialsValidated(UserCredentials validatedCredentials) {
				if (UserCredentials.isNull(validatedCredentials)) return;

				UserCredentials userCredentials = validatedCredentials;
				if (BaseUtils.isNull(userCredentials.loginName())) {
					// token-only credentials: take the user name from the token
					final LoadedTokenData tokenData = userCredentials.tokenData() == null ? null : userCredentials.tokenData().getAny();
					if (tokenData == null) {
						callback.fail();
						return;
					}
					userCredentials = new UserCredentials(tokenData.user(), userCredentials.password(), userCredentials.tokenData(), userCredentials.isSimulatedTradingSelected());
				}
				final Map<String, AuthToken> savedTokens = readUserTokensFromConfig();
				if (!BaseUtils.isNull(savedTokens) && AuthenticationHandler.logAuthSecrets()) {
					S.log(String.format("LoginActLogic.validateUserCredentials: has read last 2-nd Auth tokens '%s'", savedTokens));
				}
				callback.onUserCredentialsValidated(userCredentials);
			}
		}, false);
	}

	/**
	 * Token auth applies when the callback already carries tokens; then the user name is null and
	 * the password is empty. Otherwise both trimmed fields must be non-empty: the keyboard is
	 * hidden, the values and paper choice are set on the callback, and BaseClient checks the
	 * tokens. On empty input the first empty field gets focus and a toast, and the callback fails.
	 */
	public void validatePaidUserCredentials(final UserCredentialsValidationCallback callback, boolean onlyGetSaved) {
		boolean authWithToken = !BaseUtils.isNull(callback.tokensToValidate()); // if we have token we don't have user/pwd - it's token auth
		final String userName = authWithToken ? null : m_userNameField.getText().toString().trim();
		final String password = authWithToken ? "" : m_pwdField.getText().toString().trim();

		final boolean emptyUserName = BaseUtils.isNull(userName);
		final boolean emptyPassword = BaseUtils.isNull(password);
		if (authWithToken || !emptyUserName && !emptyPassword) {
			BaseUIUtil.hideVK(m_provider.getActivity(), m_pwdField.getWindowToken());
			callback.login(userName);
			callback.pwd(password);
			callback.simTradingSelected(paperSelected());
			BaseClient.instance().verifyUserTokensIfNeeded(callback);
		}
		else {
			S.err("Credentials are empty!");
			if (emptyUserName) {
				m_userNameField.requestFocus();
				Toast.makeText(m_provider.getActivity(), R.string.ENTER_USERNAME, Toast.LENGTH_SHORT).show();
			}
			else if (emptyPassword) {
				m_pwdField.requestFocus();
				Toast.makeText(m_provider.getActivity(), R.string.ENTER_PASSWORD, Toast.LENGTH_SHORT).show();
			}
			callback.fail();
		}
	}

	/**
	 * Maps dialog ids to dialogs and returns null for unknown ids. ALERT_DIALOG_ID builds the
	 * keyboard warning from args made by createDialogArgs. Id 87 shows the express-login message,
	 * id 100 the free-trial dialog whose sign-up action opens the sign-up page, and id 68 the SSL
	 * help message.
	 */
	public Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
			case TPartySoftKbAlertDialog.ALERT_DIALOG_ID:
				return TPartySoftKbAlertDialog.createDialog(m_provider.getFragmentActivity(), args);
			case 87:
				String title = CL.applyWhiteLabeledTags(CL.get(CL.EXPRESS_LOGIN_BODY_ACTIVE), "${mobileTws}");
				return BaseUIUtil.createMessageDialog(m_provider.getActivity(), title, null);

			case 100:
				Runnable onSignUp = new Runnable() {
					@Override
					public void run() {
						LinksUtils.openIbSignUpWebPage();
					}
				};
				return AlertsDialogFactory.createRegisterFreeTrialAccountDialog(m_provider.getActivity(), onSignUp, id);
			case 68:
				return BaseUIUtil.createMessageDialog(m_provider.getActivity(), R.string.USE_SSL_HELP, null);
		}			

		return null;
	}

	/**
	 * The factory may return null for this type, so the dismiss runnable is attached only when a
	 * tooltip exists.
	 */
	public Tooltip createProdPaperInvalidLoginTooltip(Runnable dismissRunnable) {
		Tooltip toolTip = TooltipFactory.instance().getTooltipByType(m_provider.getActivity(), TooltipType.LOGIN_PAPER_LIVE, Gravity.TOP | Gravity.END);
		if (toolTip != null) {
			toolTip.dismissRunnable(dismissRunnable);
		}
		return toolTip;
	}

	public void showProdPaperInvalidLoginTooltip(Tooltip toolTip) {
		// Anchors the tooltip to the vertical ellipsis icon.
		m_provider.showTooltip(toolTip, m_provider.findViewById(R.id.vertical_ellipsis_icon_id));

	}

	/* SAVE/REREAD TOKENS LOGIC */
	public static void saveUserTokensToConfig(final Map<String, AuthToken> savedTokens) {
		// Writes each entry as encoded user name, FLD_SEP, encoded token, GRP_SEP. For example,
		// two users give u1 FLD t1 GRP u2 FLD t2 GRP. A null map stores an empty string, which
		// replaces any earlier value.
		final StringBuilder tokensBuilder = new StringBuilder();
		if (!BaseUtils.isNull(savedTokens)) {
			for (final String user : savedTokens.keySet()) {
				try {
					// If encoding the name throws, the name and FLD_SEP are not written, but the
					// token and GRP_SEP still are, so readUserTokensFromConfig later skips that
					// group.
					final byte[] encodedUserName = StringUtils.obfuscate(user.getBytes());
					tokensBuilder.append(new String(AesHmacCrypt.encodeToBase64Only(encodedUserName), "UTF-8"));
					tokensBuilder.append(FixUtils.FLD_SEP);
				}
				catch (Exception e) {
					S.err(e);
				}

				final AuthToken authToken = savedTokens.get(user);
				// A null token leaves a group with a name but no token part, which the reader
				// skips.
				if (authToken != null) {
					tokensBuilder.append(authToken.encode());
				}
				tokensBuilder.append(FixUtils.GRP_SEP);
			}
		}
		Config.INSTANCE.userLastSecondFactorMap(tokensBuilder.toString());
	}

	/**
	 * Read-modify-write: the whole map is rewritten only when that user actually has a saved
	 * entry.
	 */
	public static void clearLastUsedTokenIfNeeded(String userName) {
		if (BaseUtils.isNull(userName)) return;

		final Map<String, AuthToken> savedTokens = readUserTokensFromConfig();
		if (!BaseUtils.isNull(savedTokens) && savedTokens.containsKey(userName)) {
			savedTokens.remove(userName);
			saveUserTokensToConfig(savedTokens);
		}
	}

	/**
	 * Reverses saveUserTokensToConfig: it splits the value into groups and then each group into
	 * name and token. A group is logged and skipped when either part is missing, the token fails
	 * to parse, or the token equals AuthToken.NONE. A name that fails to decode drops just that
	 * entry. Always returns a new mutable map, empty when nothing is stored.
	 */
	public static Map<String, AuthToken> readUserTokensFromConfig() {
		final Map<String, AuthToken> savedTokens = new HashMap<String, AuthToken>();

		final String savedValue = Config.INSTANCE.userLastSecondFactorMap();
		if (BaseUtils.isNull(savedValue)) return savedTokens;

		final String[] tokens = savedValue.split(FixUtils.GRP_SEP);
		for (final String token : tokens) {
			final String[] parts = token.split(FixUtils.FLD_SEP);
			final String encodedUserName = parts.length > 0 ? parts[0] : null;
			final String encodedToken = parts.length > 1 ? parts[1] : null;

			if (BaseUtils.isNotNull(encodedUserName) && BaseUtils.isNotNull(encodedToken)) {
				AuthToken authToken;
				try {
					authToken = AuthToken.parseToken(encodedToken, LoginProcessor.getOrCreateAuthTokenNamesMap());
				}
				catch (Exception e) {
					S.err("LoginActLogic.readUserTokensFromConfig", e);
					continue;
				}
				if (!BaseUtils.equals(AuthToken.NONE, authToken)) {
					String user = null;
					try {
						// The Base64 text is decoded and then passed through the same StringUtils
						// call used when saving.
						final byte[] decodedUserName = AesHmacCrypt.decodeFromBase64Only(encodedUserName).getBytes("UTF-8");
						user = new String(StringUtils.obfuscate(decodedUserName));
					}
					catch (Exception e) {
						S.err("LoginActLogic.readUserTokensFromConfig", e);
					}
					if (BaseUtils.isNotNull(user)) {
						savedTokens.put(user, authToken);
					}
				}
				else {
					S.err(String.format("LoginActLogic.readUserTokensFromConfig: ignoring empty token '%s(%s)'", authToken, token));
				}
			}
			else {
				S.err(String.format("LoginActLogic.readUserTokensFromConfig : failed to read from '%s'", token));
			}
		}

		return savedTokens;
	}

	public static void logConnectivity(Context context) {
		final NetworkInfo info = BaseUtils.getNetworkInfo(context);
		// Logs whether network info exists and its details, for diagnosing login connectivity.
		S.log(String.format("NetworkInfo %s", info != null ? "=" + info.toString() : " is NOT available"), true);
	}

	/**
	 * The base version never starts a demo e-mail login.
	 */
	public boolean startDemoLoginEmailIfReasonable() {
		return false;
	}

	/**
	 * Finds the enabled input method whose id matches the system default keyboard. The warning is
	 * shown only when that method's app lacks FLAG_SYSTEM, and nothing happens when no enabled
	 * method matches.
	 */
	public void showThirdPartySoftwareKeyboardWarning() {
		final Activity activity = m_provider.getFragmentActivity();
		// Warn about use of 3rd party keyboard software
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		final List<InputMethodInfo> methods = imm.getEnabledInputMethodList();
		final String curDefaultKeyboardId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		for (final InputMethodInfo ime : methods) {
			if (ime.getId().equals(curDefaultKeyboardId)) {
				final boolean isSystem = (ime.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
				if (!isSystem) {
					TPartySoftKbAlertDialog.showDialogOnce(activity, curDefaultKeyboardId);
				}
				break;
			}
		}
	}

	/**
	 * Warns about a non-system keyboard. The warning is suppressible per input method, because
	 * getSuppressId appends the method id.
	 */
	public static class TPartySoftKbAlertDialog extends SuppressibleDialog {

		protected static final int ALERT_DIALOG_ID = 199;

		/**
		 * Static flag set in onStart, so once the dialog has appeared, later showDialogOnce calls
		 * do nothing.
		 */
		public static boolean m_isShownOnce;

		public final String m_inputMethodId;

		public TPartySoftKbAlertDialog(final Activity activity, final String inputMethodId) {
			super(activity, ALERT_DIALOG_ID);
			m_inputMethodId = inputMethodId;
		}

		public static void showDialogOnce(final Activity activity, final String inputMethodId) {
			if (!m_isShownOnce) {
				// Uses the activity's managed dialog mechanism. The activity must route
				// ALERT_DIALOG_ID to createDialog with these args, as onCreateDialog above does.
				activity.showDialog(ALERT_DIALOG_ID, createDialogArgs(inputMethodId));
			}
		}

		public static Bundle createDialogArgs(String inputMethodId) {
			Bundle args = new Bundle();
			args.putString("TPartySoftKbAlertDialog.inputMethodId", inputMethodId);
			return args;
		}

		public static TPartySoftKbAlertDialog createDialog(final Activity activity, Bundle args) {
			final String inputMethodId = args.getString("TPartySoftKbAlertDialog.inputMethodId");
			final TPartySoftKbAlertDialog dialog = new TPartySoftKbAlertDialog(activity, inputMethodId);
			dialog.setTitle(R.string.THIRD_PARTY_SOFTWARE_KEYBOARD_WARNING_TITLE);
			dialog.setMessage(R.string.THIRD_PARTY_SOFTWARE_KEYBOARD_WARNING_MESSAGE);
			dialog.setPositiveButton(L.getString(R.string.OK), null);
			// The OK button only dismisses; the Settings button opens the system input method
			// settings.
			dialog.setNegativeButton(L.getString(R.string.SETTINGS), () -> dialog.openSystemInputMethodSettings());
			return dialog;
		}

		@Override
		public void onStart() {
			super.onStart();
			m_isShownOnce = true;
		}

		@Override
		public String getSuppressId() {
			return super.getSuppressId() + m_inputMethodId;
		}

		/**
		 * Does nothing when the dialog has no owner activity or when no app can handle the
		 * settings intent.
		 */
		public final void openSystemInputMethodSettings() {
			final Activity activity = getOwnerActivity();
			if (activity != null) {
				final Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
				if (intent.resolveActivity(activity.getPackageManager()) != null) {
					activity.startActivity(intent);
				}
			}
		}
	}

	/** a filter which restricts user name characters; e-mail-like names are allowed when demo e-mail or long names are supported */
	public static class UserNameFilter extends LoginFilter.UsernameFilterGeneric {

		@Override
		public boolean isAllowed(char c) {
			final boolean allowEmail = MiscUrlStorage.isDemoUserEmailEnabled() || MiscUrlStorage.isLongNamesSupported();
			if (!allowEmail && !UserCredentials.isAlphaNumericUserName(String.valueOf(c))) {
				return false;
			}

			if (allowEmail && !UserCredentials.isAllowedUsernameCharacter(c)) {
				return false;
			}

			return true;
		}
	}

	/** a filter which forces lowercase */
	public static class AllLowerCase implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				if (Character.isUpperCase(source.charAt(i))) {
					char[] dst = new char[end - start];
					TextUtils.getChars(source, start, end, dst, 0);
					String result = new String(dst).toLowerCase();

					// Spans are copied because returning a plain String would drop formatting such
					// as composing-text spans.
					if (source instanceof Spanned) {
						SpannableString sp = new SpannableString(result);
						//Convert span indices to result indices
						TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);

						return sp;
					}
					else {
						return result;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Decrypts the user and token strings, parses the token as hexadecimal into a big integer, and
	 * wraps its bytes in one LoadedTokenData with the short token hash. Password is empty because
	 * auth relies on the token.
	 */
	public static UserCredentials createUserCredentials(final String freeTrialWebUser, final String freeTrialWebToken,
			final XYZSessionTokenType tokenType, final boolean isDemoLogin) {
		final String userName = StringUtils.decryptWithMac(freeTrialWebUser);
		final String fullTokenString = StringUtils.decryptWithMac(freeTrialWebToken);
		final BigInteger fullToken = new BigInteger(fullTokenString, 16);
		final LoadedTokenData loadedTokenData = new LoadedTokenData(userName, new TokenByteData(fullToken.toByteArray(), TokenByteData.ENCRYPTION.PC_READY), tokenType,
				0, 16, AuthTokenUtilities.computeShortTokenHash(fullToken));
		final LoadedTokenDataList dataList = new LoadedTokenDataList(loadedTokenData);
		return new UserCredentials(userName, "", dataList, isDemoLogin);
	}

	public boolean autoApprovalRelogin() {
		return m_autoApprovalRelogin;
	}

	/**
	 * Storing the current time lets an attemptAutoLogin within 200 ms take the demo path.
	 */
	public static void demoAutoLoginRequestTime(final long demoAutoLoginRequestTime) {
		s_demoAutoLoginRequestTime = demoAutoLoginRequestTime;
	}

	public Bundle lastSavedInstanceState() {
		return m_lastSavedInstanceState;
	}

	/**
	 * Holds whatever the caller last stored; the getter returns null if nothing was ever set.
	 */
	public void lastSavedInstanceState(Bundle savedInstanceState) {
		m_lastSavedInstanceState = savedInstanceState;
	}

}
