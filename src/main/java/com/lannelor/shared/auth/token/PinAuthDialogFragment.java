/*
 * A view-less dialog fragment that asks for the device screen-lock credential and reports the
 * outcome. Success goes to the TST controller's fingerprint callback, and failure goes through
 * authFailed. The confirmation screen is started once, its result arrives in
 * onActivityResultGuarded, and the fragment dismisses itself after either outcome.
 */
package com.lannelor.shared.auth.token;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.ib.fingerprint.IFingerprintAuthCallback;

import utils.S;

public class PinAuthDialogFragment extends TstBaseFragment {
  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Skipped when restoring from saved state, so a recreated fragment does not launch a second
    // confirmation while the first result is still pending.
    if (savedInstanceState == null) {
      authenticate();
    }

    setCancelable(false);

    // Returns no view, since the system confirmation screen is the only UI.
    return null;
  }

  private void authenticate() {
    KeyguardManager kguardMgr = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
    // Without a secure lock there is nothing to confirm, so failure is reported at once and the
    // fragment closes.
    if (kguardMgr.isKeyguardSecure()) {
      Intent authIntent =
          kguardMgr.createConfirmDeviceCredentialIntent(
              L.getString(R.string.LOG_IN_PIN_PATTERN),
              // Following message available to white labeled customers as well, thus it does not
              // contain brand name.
              L.getWhiteLabeledString(R.string.PLEASE_UNLOCK, "${mobileTws}"));

      startActivityForResult(authIntent, ActivityRequestCodes.PIN_AUTH_REQUEST);

      log("Started");
    }
    else {
      authFailed(L.getString(R.string.USE_PIN_OR_PASSWORD));
      log("Failed: Keyguard is not secure");

      dismiss();
    }
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    // A mismatched request code or any non-OK result, such as the user cancelling, counts as
    // failure.
    if ((requestCode == ActivityRequestCodes.PIN_AUTH_REQUEST) && (resultCode == Activity.RESULT_OK)) {
      log("Succeed");
      authSucceedWithPin();
    }
    else {
      log("Failed");
      authFailed(L.getString(R.string.AUTH_FAILED));
    }

    dismiss();
  }

  private void authSucceedWithPin() {
    IFingerprintAuthCallback callback = tstController().fingerPrintCallback();
    if (callback != null) {
      callback.authSucceedWithPin(callId());
    }
    else {
      // Without a callback, success is only logged and nobody is told.
      S.err("PinAuthDialogFragment.authSucceedWithPin ignored since callback is missing");
    }
  }

  @Override
  public String logPrefix() {
    return "Pin fragment";
  }
}
