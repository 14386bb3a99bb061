/*
 * Base for the dialog fragments of the TST prompt: they read their call id from the
 * "com.lannelor.uid" argument and report failures to the controller's current fingerprint
 * callback, which then finishes validation.
 */
package com.lannelor.shared.auth.token;

import com.lannelor.shared.activity.launcher.BaseDialogFragment;
import com.lannelor.shared.app.BaseClient;
import com.ib.fingerprint.IFingerprintAuthCallback;

import utils.NamedLogger;
import utils.S;

public abstract class TstBaseFragment extends BaseDialogFragment
{
  public static TstAccessController tstController()
  {
    return BaseClient.instance().tstAccessController();
  }

  @Override
  public abstract String logPrefix();

  public IFingerprintAuthCallback callback()
  {
    return tstController().fingerPrintCallback();
  }

  public void authFailed(String errMsg)
  {
    authFailed(errMsg, true);
  }

  public void authFailed(String errMsg, boolean promptAgain)
  {
    // With the controller's TstUserInputCallBack, Integer.MAX_VALUE, like any code other than 5,
    // records a telemetry failure.
    authFailed(Integer.MAX_VALUE, errMsg, promptAgain);
  }

  public void authFailed(int reasonCode, String errMsg, boolean promptAgain)
  {
    long callId = callId();
    IFingerprintAuthCallback callback = callback();
    if(callback != null)
    {
      callback.authFailed(reasonCode, errMsg, callId, promptAgain);
    }
    else
    {
      S.err("TstBaseFragment.authFailed ignored since callback is missing");
    }
  }

  @Override
  public void onResume()
  {
    log("onResume on " + this);
    super.onResume();
  }

  @Override
  public void dismiss()
  {
    log("dismiss on " + this);
    super.dismiss();
  }

  /**
   * Bundle.getLong yields 0 when the key is missing.
   */
  public long callId()
  {
    return getArguments().getLong("com.lannelor.uid");
  }

  public void log(String message)
  {
    log(message, true);
  }

  public void log(String message, boolean to_logcat)
  {
    log().log(message, to_logcat);
  }

  /**
   * Initialized during construction, so the abstract logPrefix() runs before subclass fields are
   * set and must not depend on them.
   */
  private NamedLogger m_logger = new NamedLogger("TST:  " + logPrefix() + ": ");

  public NamedLogger log()
  {
    return m_logger;
  }
}
