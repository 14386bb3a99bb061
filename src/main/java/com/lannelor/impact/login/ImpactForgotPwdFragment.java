/*
 * Shows a bottom sheet offering up to two recovery actions, reset password and contact us, chosen
 * by its fragment arguments. Callers build it through the Companion factory, which packs a reset
 * URL and a contact-us flag into a Bundle. onCreateViewGuarded reads them back, hides each panel
 * that is not wanted, and wires the rest so that a tap dismisses the sheet before opening the URL
 * or the help page.
 */
package com.lannelor.impact.login;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import common.AppLog;

import com.lannelor.activity.ibkey.landing.IbKeyLandingFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.resources.ResourceUtils;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.ui.component.HelpLauncher;
import com.lannelor.shared.util.AppUtils;

/**
 * The forgot password screen within the login process.
 */
public final class ImpactForgotPwdFragment extends TwsBottomSheetDialogFragment {
  /**
   * Bundle keys written by Factory.createArguments and read in onCreateViewGuarded; both sides
   * must use these same constants.
   */
  private static final String RESET_PWD   = "ResetPwd";
  private static final String CONTACT_US  = "ContactUs";

  @NonNull
  @Override
  protected View onCreateViewGuarded (@NonNull LayoutInflater inflater,
                                      @Nullable ViewGroup container,
                                      @Nullable Bundle savedInstanceState)
  {
    final View content = inflater.inflate(R.layout.impact_forgotpwd_fragment, container, false);

    final Bundle args = getArguments();
    if (args != null) {
      final String urlResetPwd          = args.getString(RESET_PWD);
      // getBoolean yields false when the key is absent, so a Bundle without CONTACT_US hides the
      // contact panel.
      final boolean shouldRenderContactUs   = args.getBoolean(CONTACT_US);

      // One accent colour, resolved from the theme of the inflated view, is passed to both
      // buttons.
      final ColorStateList colorAccent      = ColorStateList.valueOf(AppUtils.getThemeColor(content, R.attr.colorAccent));

      // Without a reset URL the reset password panel is hidden
      if((TextUtils.isEmpty(urlResetPwd))) {
        // A null URL and an empty URL both count as missing; for example newInstance(null, true)
        // hides this panel and leaves only contact us.
        View resetPwdPanel = content.findViewById(R.id.resetPwdPanel);
        resetPwdPanel.setVisibility(View.GONE);
      }
      else {
        // initImpactButton sets up the panel with icon, caption and details and returns the view
        // that receives the click listener.
        View btnResetPwd = IbKeyLandingFragment.initImpactButton(content, R.id.resetPwdPanel,
                                                                      R.drawable.ic_impact_login_lock,
                                                                      colorAccent,
                                                                      R.string.IMPACT_LOGIN_FORGOTPWD_RESETPWD_CAPTION,
                                                                      R.string.IMPACT_LOGIN_FORGOTPWD_RESETPWD_DETAILS);
        btnResetPwd.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick(final View v) {
            // The sheet is dismissed before navigating; urlResetPwd is the value captured when the
            // view was created.
            dismiss();
            AppUtils.openUrl(urlResetPwd, ResourceUtils.getString(R.string.RESET_PASSWORD_TITLE));
          }

        });
      }


      if(shouldRenderContactUs) {
        View btnContact = IbKeyLandingFragment.initImpactButton(content, R.id.contactUsPanel,
                                                                     R.drawable.ic_impact_contactus,
                                                                     colorAccent,
                                                                     R.string.CONTACT_US,
                                                                     R.string.IMPACT_LOGIN_FORGOTPWD_CONTACTUS_DETAILS);
        btnContact.setOnClickListener(new View.OnClickListener() {
          @Override
          public final void onClick (final View v) {
            dismiss();
            // Uses the fragment's current context to open the help page once the sheet is closing.
            HelpLauncher.launch(getContext(), "ibkey://auto_help.html");
          }

        });
      } else {
        View contactUsPanel = content.findViewById(R.id.contactUsPanel);
        contactUsPanel.setVisibility(View.GONE);
      }
    }
    else {
      // Without arguments the error is only logged, and the inflated layout is returned with no
      // click listeners set.
      AppLog.logError("ImpactForgotPwdFragment is stated without args!");
    }

    return content;
  }

  /**
   * The constructor is private, so the single Companion instance is the only way to reach these
   * methods.
   */
  public static final class Factory {
    private Factory() {}

    @NonNull
    public final Bundle createArguments (@Nullable final String urlResetPwd,
                                         final boolean includeContactUs)
    {
      // The URL may be null; it is stored as given and later handled like an empty one.
      final Bundle res = new Bundle();
      res.putString(RESET_PWD, urlResetPwd);
      res.putBoolean(CONTACT_US, includeContactUs);
      return res;
    }

    @NonNull
    public final ImpactForgotPwdFragment newInstance (@Nullable final String urlResetPwd,
                                                      final boolean includeContactUs)
    {
      final ImpactForgotPwdFragment res = new ImpactForgotPwdFragment();
      // Passing values through setArguments lets them come back with the fragment when it is
      // recreated.
      res.setArguments(createArguments(urlResetPwd, includeContactUs));
      return res;
    }
  }

  @NonNull
  public static final Factory Companion = new Factory();
}
