/*
 * Second-factor authentication screen. It picks which views to hide and show, which layout to use
 * and which title to display from the authentication type in the intent extras, then hands the
 * screen to AuthLogic, which runs the challenge, submit and dialogs. When started or re-launched
 * with a data URI, it passes that response to ADsaManager and finishes. Back presses, unless
 * disabled by an extra, clear the login subscription's current state and end authentication
 * through AuthLogic. Code submission and device changes go to Client's login subscription.
 */
package com.lannelor.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.ibkey.enableuser.IbKeySecondAuthHelpActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.LoginSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.auth.ADsaManager;
import com.lannelor.shared.auth.AuthLogic;
import com.lannelor.shared.bulletin.ISkipBulletinDisplay;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BasePlatinumProcessor;

import control.Control;

import utils.NamedLogger;
import utils.S;

public class AuthActivity
extends BaseActivity<LoginSubscription>
implements AuthLogic.IAuthActivityProvider, ITwoFactorActivity, ISkipBulletinDisplay {
    /**
     * The hash code in the logger name tells log lines from separate instances apart.
     */
    private final NamedLogger LOG = new NamedLogger("AuthActivity@" + hashCode());

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean fromLoginActivity() {
        return m_logic.fromLoginActivity();
    }

    @Override
    public boolean isHandleStartupMode() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_auth;
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        // Already-authenticated sessions finish here before any layout is built.
        if (finishIfAlreadyAuthenticated())
            return;

        final Intent i = getIntent();
        final Uri data = i.getData();

        // In the URI branch, no layout is inflated and m_logic stays null, which later null checks
        // rely on.
        if (data != null) {
            LOG.log(".onCreateGuarded invoked with URI - this is response from IB Key(sDSA)");
            ADsaManager.processSdsaResponse(data, this);
            finish();
        } else {
            final Bundle extras = i.getExtras();
            // Extras are dereferenced directly, so a launch without a data URI must carry extras.
            final boolean fromLogin = extras.getBoolean("com.lannelor.form.login.fromLogin");
            // Defaults to true: back cancels authentication unless the caller opts out.
            m_cancelAuthOnBack = extras.getBoolean("com.lannelor.form.login.cancelAuthOnBack", true);
            final int authType = extras.getInt("com.lannelor.form.login.authenticationType");
            boolean isDsaSubType = false;
            int[] showViews = NONE;
            final int[] hideViews;
            // Maps the authentication type to view lists, for example type 8 hides the mobile-auth
            // views but shows the request-new-code button again, which HIDE_IN_MOBILE_AUTH would
            // otherwise hide.
            switch (authType) {
                case 1:
                    hideViews = HIDE_IN_BINGO;
                    break;
                case 2:
                    hideViews = HIDE_IN_TEMPORARY;
                    break;
                case 3:
                case 7:
                    hideViews = HIDE_IN_MOBILE_AUTH;
                    break;
                case 8:
                    hideViews = HIDE_IN_MOBILE_AUTH;
                    showViews = SHOW_OTP_ALTERNATIVE_DELIVERY;
                    break;
                case 4:
                    // Casts the auth processor to BasePlatinumProcessor, so type 4 requires a
                    // platinum processor.
                    isDsaSubType = ADsaManager.isDsaSubType((BasePlatinumProcessor)authProcessor());
                    // Short-circuit: the challenge check runs only for the DSA subtype.
                    final boolean sdsaAvailable =
                        isDsaSubType &&
                        AuthLogic.isSdsaAvailable(authProcessor()).challengeVerified();

                    LOG.log(".onCreateGuarded isDsaSubType=" + isDsaSubType + "; sdsaAvailable=" + sdsaAvailable, true);

                    // Example: DSA subtype without a verified challenge gives HIDE_IN_PLATINUM
                    // plus SHOW_NO_SDSA; a non-DSA type 4 gives HIDE_IN_PLATINUM and nothing extra
                    // shown.
                    hideViews =
                        (isDsaSubType && sdsaAvailable) ?
                            HIDE_IN_SDSA :
                            HIDE_IN_PLATINUM;

                    if (isDsaSubType) {
                        if (sdsaAvailable) {
                            showViews = SHOW_IN_SDSA;
                        } else {
                            showViews = SHOW_NO_SDSA;
                        }
                    }
                    break;
                default:
                    hideViews = NONE;
                    break;
            }

            // The DSA subtype uses its own layout; every other type, including non-DSA type 4,
            // uses auth_login.
            m_contentView = inflate(isDsaSubType ? R.layout.auth_login_dsa : R.layout.auth_login);
            setContentView(m_contentView);

            getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onBackPressed();
                }
            });

            // A final copy is needed so the anonymous Runnable below can capture the flag.
            final boolean finalIsDsaSubType = isDsaSubType;
            m_logic =
                new AuthLogic(
                    this,
                    savedInstanceState,
                    hideViews,
                    showViews,
                    authType,
                    isDsaSubType,
                    fromLogin,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (finalIsDsaSubType) {
                                final Intent intent = new Intent(AuthActivity.this, IbKeySecondAuthHelpActivity.class);
                                startActivity(intent);
                            } else
                                showDialog(85);
                        }
                    }
                );
            if (extras.getBoolean("show.dsa.ads", false)) {
                m_logic.showAdds(i);
            }

            final boolean reduceBingoDescription = extras.getBoolean("reduce.bingo.description", false);
            m_logic.switchReduceBingoDescription(reduceBingoDescription, isDsaSubType);
            // A restored instance skips the doOnePass that onResumeGuarded runs for a fresh one.
            if (savedInstanceState != null) {
                m_initialState = false;
            }

            final boolean changeDevice = extras.getBoolean("com.lannelor.auth.second_factor.change_device", false);
            m_logic.showSelectDevice(changeDevice);

            // Types 2, 3 and 4, plus one-time-passcode types, get the card-values hint.
            final boolean showCardValuesHint =
                authType == 2 ||
                authType == 3 ||
                AuthLogic.isOneTimePassCode(authType) ||
                authType == 4;

            m_logic.applyCardValuesHint(showCardValuesHint, isDsaSubType);

            final int titleRes = getTitleRes(authType, isDsaSubType);

            getTwsToolbar().setTitleText(L.getString(titleRes));

            // For non-DSA types, the waiting note shows only for one-time-passcode types.
            if (!isDsaSubType)
                m_logic.getTextView(R.id.waiting_note).setVisibility(AuthLogic.isOneTimePassCode(authType) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * View-id lists fed to AuthLogic. Every hide list except HIDE_IN_SDSA hides the sdsa view.
     * HIDE_IN_SDSA instead hides the code input and submit button, and SHOW_IN_SDSA brings back
     * the cancel button.
     */
    private static final int[]
        HIDE_IN_BINGO = new int[]{
            R.id.sdsa,
            R.id.text_temp_sec_code,
            R.id.text_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
        },
        HIDE_IN_TEMPORARY = new int[]{
            R.id.sdsa,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_challenge,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
        },
        HIDE_IN_MOBILE_AUTH = new int[]{
            R.id.sdsa,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_temp_sec_code,
            R.id.text_challenge,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
        },
        HIDE_IN_PLATINUM = new int[]{
            R.id.sdsa,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_temp_sec_code,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_req_new_security_code
        },
        HIDE_IN_SDSA = new int[]{
            R.id.edit_auth_code,
            R.id.text_challenge,
            R.id.text_bingo_message,
            R.id.text_index_numbers,
            R.id.text_temp_sec_code,
            R.id.image_challenge,
            R.id.edit_auth_code_2,
            R.id.button_submit,
            R.id.button_req_new_security_code
        },
        SHOW_IN_SDSA = new int[]{
            R.id.button_cancel
        },
        SHOW_NO_SDSA = new int[]{
            R.id.no_dsa_message
        },
        SHOW_OTP_ALTERNATIVE_DELIVERY = new int[]{
            R.id.button_req_new_security_code
        },
        NONE = new int[0];

    /**
     * Trace: DSA subtype gives the two-factor title; otherwise type 3 gives the mobile-app-code
     * title; types 1, 2, 4 or a one-time passcode give the security-code title; anything else
     * gives CARD_VALUES.
     */
    private static int getTitleRes(final int authType, final boolean isDsaSubType) {
        final boolean showCardValuesHint =
            authType == 2 ||
            AuthLogic.isOneTimePassCode(authType) ||
            authType == 4 ||
            authType == 1;

        return
            isDsaSubType ?
                R.string.IBKEY_LANDING_TWO_FACTOR_TITLE :
                    (authType == 3) ?
                        R.string.ENTER_MOBILE_AUTH_APP_CODE :
                        showCardValuesHint ?
                            R.string.ENTER_SECURITY_CODE_v2 :
                            R.string.CARD_VALUES;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        if (finishIfAlreadyAuthenticated())
            return;

        // doOnePass runs only on the first resume of a fresh instance, and only when AuthLogic was
        // built.
        if (m_initialState && (m_logic != null)) {
            m_logic.doOnePass();
            m_initialState = false;
        }
    }

    @Override
    public Dialog onCreateDialog(final int id) {
        // AuthLogic may build the dialog; a null result falls through to the base implementation.
        if (m_logic != null) {
            final Dialog result = m_logic.onCreateDialog(id);
            if (result != null)
                return result;
        }

        return super.onCreateDialog(id);
    }

    private boolean finishIfAlreadyAuthenticated() {
        return AuthLogic.finishIfAlreadyAuthenticated(authProcessor(), this);
    }

    @Override
    public void onNewIntentGuarded(final Intent intent) {
        final Uri data = intent.getData();
        LOG.log(".onNewIntentGuarded intent=" + intent + "; data=" + data);

        // Same response handling as onCreateGuarded's URI branch: process the URI, then finish.
        if (data != null) {
            ADsaManager.processSdsaResponse(data, this);
            finish();
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(final Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // AuthLogic writes its own state into the same bundle after the base class.
        m_logic.onSaveInstanceStateGuarded(outState);
    }

    public void initChallenge() {
        if (m_logic != null) {
            m_logic.initChallenge();
        }
    }

    @Override
    public void onAuthenticationOk() {
        finish();
    }

    public void authenticationError(final boolean finishActivity) {
        if (finishActivity) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key goes through onBackPressed on key down, so it gets the cancellation logic
        // below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onSubmitClick(final View view) {
        m_logic.onSubmitClick();
    }

    public void onCancelClick(final View view) {
        S.debug("onCancelClick()");
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The isFinishing guard stops a second back press from cancelling authentication again.
        if (!isFinishing()) {
            // Cancellation is skipped when the extra disabled it or when no AuthLogic exists, as
            // in the URI path.
            if (m_cancelAuthOnBack && (m_logic != null)) {
                final StatefullSubscription.AbstractState curState =
                    Client.instance().loginSubscription().currentState();

                if (curState != null) {
                    curState.clearCurrentState();
                } else {
                    S.warning("Current login state is null in AuthActivity/onBackPressed().");
                }

                // The flag passed is true only when this screen was not opened from the login
                // activity.
                AuthLogic.finish(!fromLoginActivity());
            }
            super.onBackPressed();
        } else {
            S.warning(
                "onBackPressed called when AuthActivity already finishing. Ignore it.");
        }
    }

    @Override
    public BaseAuthProcessor authProcessor() {
        return Client.instance().loginSubscription().authProcessor();
    }

    @Override
    public void onAuthCodeSubmit(final String code) {
        Client.instance().loginSubscription().onAuthCodeSubmit(code);
    }

    @Override
    public void onB2fRoClick() {
        Client.instance().loginSubscription().onB2fRoClick();
    }

    @Override
    public void onChangeDevice() {
        // The screen closes before the device change is requested from Control.
        finish();
        Control.instance().changeDevice();
    }

    private View m_contentView;
    private AuthLogic m_logic;
    /**
     * Becomes false after the first doOnePass or when state was restored, so the pass never
     * repeats.
     */
    private boolean m_initialState = true;
    private boolean m_cancelAuthOnBack;

    @Override
    public int editAuthCodeViewId() {
        return R.id.edit_auth_code;
    }

    @Override
    public int editAuthCode2ViewId() {
        return R.id.edit_auth_code_2;
    }

    @Override
    public int textChallengeViewId() {
        return R.id.text_challenge;
    }

    @Override
    public int imageChallengeViewId() {
        return R.id.image_challenge;
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public boolean allowSmsToIbKeyAds() {
        return false;
    }
}
