/*
 * Shows an intro screen about right-to-left language support and lets the user either try it or
 * switch to English. Tapping either choice hides the two choice buttons and shows an instruction
 * view with a single got-it button. That button's action depends on the choice: trying continues
 * the normal app launch through BaseStartupActivity, while English sets the language, shows a
 * restart warning and restarts the app. Back press first returns to the choice and otherwise shuts
 * the app down. The choice is saved in the instance state, so it survives recreation.
 */
package com.lannelor.activity.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.TwsUncaughtExceptionHandler;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

public class RtlFeatureIntroActivity extends BaseActivity {
    /**
     * Bundle keys written in onSaveInstanceStateGuarded and read back in onCreateGuarded.
     */
    private static final String BUNDLE_RTL_OPTION = "BUNDLE_RTL_OPTION";
    private static final String BUNDLE_RTL_OPTION_SELECTED = "BUNDLE_RTL_OPTION_SELECTED";
    private static final int RTL_OPTION_TRY_IT = 0;
    private static final int RTL_OPTION_USE_ENGLISH = 1;
    /**
     * One of the {@code RTL_OPTION_X} values.
     */
    private int m_rtlOption;
    /**
     * True once either choice button was tapped; updateUi uses it to pick which set of views is
     * shown, and back press clears it.
     */
    private boolean m_rtlOptionSelected;
    private View m_tryRtlLanguage;
    private View m_useEnglish;
    private TextView m_gotIt;
    private TextView m_introMessage;
    private View m_languageChangeInstruction;
    private ImageView m_rtlIntroImage;

    public static void startNewFeatureActivity(Context context) {
        Intent i = new Intent(context, RtlFeatureIntroActivity.class);
        context.startActivity(i);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFullscreen();
        setWindowBackground(R.drawable.login_welcome_screen);
        tintStatusBar(BaseUIUtil.getColorFromTheme(this, R.attr.colorPrimaryDark), false);
        setContentView(R.layout.rtl_feature_intro_activity);

        // Without a saved state both fields keep their defaults, false and 0; 0 equals
        // RTL_OPTION_TRY_IT, but it is ignored because nothing is selected yet.
        if (savedInstanceState != null) {
            m_rtlOptionSelected = savedInstanceState.getBoolean(BUNDLE_RTL_OPTION_SELECTED);
            m_rtlOption = savedInstanceState.getInt(BUNDLE_RTL_OPTION);
        }

        m_tryRtlLanguage = findViewById(R.id.try_rtl_language);
        m_tryRtlLanguage.setOnClickListener(view -> {
            m_rtlOption = RTL_OPTION_TRY_IT;
            m_rtlOptionSelected = true;
            updateUi();
        });
        m_useEnglish = findViewById(R.id.use_english);
        m_useEnglish.setOnClickListener(view -> {
            m_rtlOption = RTL_OPTION_USE_ENGLISH;
            m_rtlOptionSelected = true;
            updateUi();
        });
        m_gotIt = findViewById(R.id.got_it);
        m_introMessage = findViewById(R.id.intro_message);
        m_languageChangeInstruction = findViewById(R.id.change_language_instruction);
        m_rtlIntroImage = findViewById(R.id.rtl_intro_image);
        // Runs only after every view is looked up, because updateUi touches all of them.
        updateUi();
    }

    private void updateUi() {
        BaseUIUtil.visibleOrGone(m_tryRtlLanguage, !m_rtlOptionSelected);
        BaseUIUtil.visibleOrGone(m_useEnglish, !m_rtlOptionSelected);
        BaseUIUtil.visibleOrGone(m_gotIt, m_rtlOptionSelected);
        m_introMessage.setVisibility(m_rtlOptionSelected ? View.INVISIBLE : View.VISIBLE);
        m_languageChangeInstruction.setVisibility(m_rtlOptionSelected ? View.VISIBLE: View.INVISIBLE);
        // Only shown after a choice; before that, the new-design intro image is used.
        int settingsImage = Control.whiteLabeled() ?
                R.drawable.rtl_intro_settings_white_labeled :
                R.drawable.rtl_intro_settings;
        m_rtlIntroImage.setImageResource(!m_rtlOptionSelected ? R.drawable.rtl_intro_new_design : settingsImage);

        // The got-it listener is replaced on every update while a choice is selected, so it always
        // matches the current option; when nothing is selected the button is gone and keeps its
        // old listener.
        if (m_rtlOptionSelected) {
            m_gotIt.setText(m_rtlOption == RTL_OPTION_TRY_IT ? R.string.DONE : R.string.OK);
            View.OnClickListener onGotItClickListener = m_rtlOption == RTL_OPTION_TRY_IT ?
            view -> BaseStartupActivity.continueAppLaunch(RtlFeatureIntroActivity.this) :
            view -> {
                LanguageManager.setEnglishLanguage(RtlFeatureIntroActivity.this);
                Toast.makeText(RtlFeatureIntroActivity.this, R.string.APP_RESTART_WARNING, Toast.LENGTH_LONG).show();
                // The restart is delayed by 2000 ms on the UI thread, so the warning toast appears
                // before the app restarts.
                BaseTwsPlatform.invokeInUIThread(() -> TwsUncaughtExceptionHandler.restartApp(true),
                        2000L);
            };
            m_gotIt.setOnClickListener(onGotItClickListener);
        }

    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int getThemeId() {
        return R.style.Theme_IBKR_Login;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle savedInstanceState) {
        super.onSaveInstanceStateGuarded(savedInstanceState);
        savedInstanceState.putBoolean(BUNDLE_RTL_OPTION_SELECTED, m_rtlOptionSelected);
        savedInstanceState.putInt(BUNDLE_RTL_OPTION, m_rtlOption);
    }

    @Override
    public void onBackPressed() {
        // m_rtlOption is left as it is; the next tap on a choice button overwrites it.
        if (m_rtlOptionSelected) {
            m_rtlOptionSelected = false;
            updateUi();
        } else {
            service().destroyApp(true);
        }
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }
}
