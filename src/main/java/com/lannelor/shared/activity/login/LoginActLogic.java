package com.lannelor.shared.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.auth.ADsaManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import login.UserCredentials;
import login.UserCredentialsForDemoEmail;

/**
 * Logic of the main login form: the login button, the paper FAQ button, the SSL switch, the
 * read-only login entry, the login-time key ads and the demo email popup.
 */
public class LoginActLogic extends BaseLoginActLogic {

	public final View m_paperFaqButton;
	public final View m_paperFaqDivider;
	public Dialog m_demoPopup;
	public Bundle m_demoPopupArgs;

	public LoginActLogic(ILoginActProvider provider, int paperFaqButtonId, int paperFaqDividerId) {
		super(provider, R.string.PAPER_LOGIN, 0);
		m_paperFaqButton = provider.findViewById(paperFaqButtonId);
		m_paperFaqDivider = provider.findViewById(paperFaqDividerId);
		m_paperFaqButton.setOnClickListener(v -> openPaperLoginFAQ());
		setupTradingMode();
		onTradingModeChanged();
	}

	/** The button starts the same login as the keyboard action on the password field. */
	@Override
	public void onLoginClick(View v) {
		m_provider.startLogin();
	}

	@Override
	public void onTradingModeChanged() {
		super.onTradingModeChanged();
		BaseUIUtil.visibleOrGone(showPaperFaqConfigItem(), m_paperFaqButton, m_paperFaqDivider);
	}

	public static boolean allowSignUp() {
		return allowSignUp(AllowedFeatures.cnBuild(), Control.whiteLabeled());
	}

	/** Neither CN nor white-labeled builds offer the sign-up. */
	public static boolean allowSignUp(boolean cnBuild, boolean whiteLabeled) {
		return !cnBuild && !whiteLabeled;
	}

	public static boolean allowContactUs() {
		return allowContactUs(AllowedFeatures.cnBuild(), Control.whiteLabeled());
	}

	public static boolean allowContactUs(boolean cnBuild, boolean whiteLabeled) {
		return !cnBuild && !whiteLabeled;
	}

	/** True for a name of the form x@y, as demo users log in with their e-mail. */
	public static boolean isDemoEmailValid(String name) {
		return UserCredentials.containsEmailSpecialCharacterOnceBetweenOtherCharacters(name);
	}

	/** An '@' never occurs in a user name (see isUsernameValid), so such text may be an e-mail. */
	public static boolean notUsernameMaybeEmail(String text) {
		return BaseUtils.isNotNull(text) && text.contains("@");
	}

	/** Arguments of the demo popup (104), prefilled with the e-mail of the stored demo user. */
	public static Bundle createBundleForDemoEmailPopup() {
		final Bundle bundle = new Bundle();
		final UserCredentialsForDemoEmail demoUser = SharedPersistentStorage.instance().demoUser();
		if (demoUser != null) {
			bundle.putString("com.lannelor.demo.user.email", demoUser.email());
		}
		return bundle;
	}

	/** Offers a free trial account (dialog 100) once, to a user who has never logged in here. */
	public void showRegisterFreeTrialAccountDialogIfNeeeded() {
		final Config config = Config.INSTANCE;
		if (!config.registerFreeTrialAccountDialogShown() && allowSignUp() && BaseUtils.isNull(config.username())) {
			config.registerFreeTrialAccountDialogShown(true);
			m_provider.showDialog(100, null);
		}
	}

	/**
	 * While read-only access is enabled and a stored token exists, the read-only entry is shown and
	 * logs in with the stored tokens.
	 */
	public void initEnabledReadOnlyControls() {
		final View readOnlyPanel = m_provider.findViewById(R.id.enable_read_only_login_sub_panel);
		final boolean readOnly = !m_provider.isFullAccessLogin()
				&& SharedFactory.getClient().readOnlyAccessController().readOnlyAccessEnabled()
				&& !BaseClient.instance().loadAllAvailableTokens().isEmpty();
		BaseUIUtil.visibleOrGone(readOnlyPanel, readOnly);
		readOnlyPanel.setOnClickListener(v -> {
			final LoadedTokenDataList tokens = BaseClient.instance().loadAllAvailableTokens();
			if (!tokens.isEmpty()) {
				m_provider.onPaidLoginClick(tokens);
			}
		});
	}

	/**
	 * The SSL switch is offered only where SSL may be off (the server allows it or the development
	 * build forces it); its help icon opens dialog 68.
	 */
	public void initUseSsl() {
		final String host = SharedFactory.getClient().lookupConnectionParams().hostPort();
		final Config config = Config.INSTANCE;
		BaseUIUtil.visibleOrGone(m_provider.findViewById(R.id.ssl_panel_id), Config.conmanNoSslEnabled(host) || config.forceShowSsl());
		final CompoundButton useSsl = (CompoundButton) m_provider.findViewById(R.id.useSslSwitch);
		useSsl.setOnCheckedChangeListener(null);
		useSsl.setChecked(config.useSsl(host));
		useSsl.setOnCheckedChangeListener((button, checked) -> config.useSsl(checked));
		m_provider.findViewById(R.id.ssl_status_icon).setOnClickListener(v -> m_provider.showDialog(68, null));
	}

	/**
	 * The key app ad shows on a fresh start without auto-login when ADsaManager allows it; the
	 * intent keeps the decision across recreation and closing it ends the ad cycle.
	 */
	public void showDsaAdds(boolean autoLoginInProgress, Bundle savedInstanceState, final Intent intent) {
		if (autoLoginInProgress) return;
		if (savedInstanceState == null) {
			intent.putExtra("show.dsa.ads", ADsaManager.canShowDsaAdsOnLogin());
		}
		final View addsContainer = m_provider.findViewById(R.id.adds_container);
		if (!intent.getBooleanExtra("show.dsa.ads", false)) {
			BaseUIUtil.visibleOrGone(addsContainer, false);
			return;
		}
		((TextView) m_provider.findViewById(R.id.adds_text_view)).setText(L.getWhiteLabeledString(R.string.TWO_FACTOR_ADVERTISEMENT, "${keyApp}"));
		m_provider.findViewById(R.id.close_button_id).setOnClickListener(v -> {
			addsContainer.setVisibility(View.GONE);
			intent.putExtra("show.dsa.ads", false);
			ADsaManager.markDsaAdsCycleDone();
		});
		addsContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		final Dialog demoPopup = DemoLoginLogic.onCreateDialog(m_provider.getActivity(), id, args);
		if (demoPopup != null) {
			m_demoPopup = demoPopup;
			m_demoPopupArgs = args;
			return demoPopup;
		}
		return super.onCreateDialog(id, args);
	}

	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (DemoLoginLogic.onPrepareDialog(id, dialog, args)) {
			m_demoPopupArgs = args;
		}
	}

	/** A new demo e-mail state is shown by resetting the open demo popup with its arguments. */
	public void onDemoEmailStateUpdated() {
		if (m_demoPopup != null && m_demoPopup.isShowing()) {
			DemoLoginLogic.onPrepareDialog(104, m_demoPopup, m_demoPopupArgs);
		}
	}
}
