/*
 * Dialog fragment that runs one fingerprint authentication and reports its outcome to callback():
 * the callback set on it, or the base fragment's. onCreateGuarded creates the handler, the compat
 * fingerprint manager and the internal callback; onCreateDialog builds the dialog with a Cancel
 * button; onResume schedules authenticate() after a short delay, and onPause cancels.
 * authenticate() checks permission, hardware and enrolled fingerprints before starting with a
 * fresh CancellationSignal. The flag m_canceledByUser, set by the Cancel button, tells the error
 * callback whether a FINGERPRINT_ERROR_CANCELED came from the user, which ends the attempt through
 * authFailed, or from the system, which is retried once.
 */
package com.lannelor.shared.auth.token;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.CancellationSignal;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.PermissionsManager;
import com.ib.fingerprint.IFingerprintAuthCallback;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import control.LoginTelemetryManager;

import javax.crypto.Cipher;

import utils.S;

/**
 * Error handling
 * <p>
 * Error Handler Code                               Error Msg Code
 * FINGERPRINT_ERROR_CANCELED                       5
 * FINGERPRINT_ERROR_LOCKOUT                        7
 */
public class FingerprintAuthDialogFragment extends TstBaseFragment {

    /**
     * Runtime permission requested by requestPermissionForFingerprint; a grant in
     * onRequestPermissionsResult leads back to authenticate().
     */
    private static final String FINGERPRINT_PERMISSION = "android.permission.USE_FINGERPRINT";

    /**
     * Replaced on each start in authenticate(); while it is still null, cancel() takes this as
     * authentication never having started.
     */
    private CancellationSignal m_cancellationSignal;
    private TextView m_text;

    /**
     * Canceled by user
     */
    private boolean m_canceledByUser = false;
    /**
     * Null until onCreateGuarded runs; authenticate() treats a null manager like a missing
     * permission and requests it.
     */
    private FingerprintManagerCompat m_fingerPrintManager;
    /**
     * Receives every fingerprint event for this fragment; passed to each authenticate call.
     */
    private FingerprintManagerCompat.AuthenticationCallback m_intCallback;

    /**
     * May be null, then the callback of the base fragment is used.
     */
    private IFingerprintAuthCallback m_callback;

    /**
     * Handler to manage fingerprint events.
     */
    private Handler m_handler;

    /**
     *  Delay in ms before authentication is retried after it was canceled by the system
     */
    public static final int FINGERPRINT_BUSY_RETRY_TIMEOUT = 500;

    /**
     * Delay in ms between onResume and the authenticate() call it schedules.
     */
    public static final int USE_FINGERPRINT_DELAY = 200;

    /** {@inheritDoc} */
    @Override
    public String logPrefix() {
        return "Fingerprint fragment";
    }

    /** {@inheritDoc} */
    @Override
    public IFingerprintAuthCallback callback() {
        return (m_callback ==null)? super.callback() : m_callback;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateGuarded( Bundle savedInstanceState) {
        S.log("FingerprintAuthDialogFragment.onCreateGuarded()");

        // The no-argument Handler binds to the looper of the thread running this method; every
        // delayed start and retry is posted to it.
        m_handler = new Handler();

        m_fingerPrintManager = FingerprintManagerCompat.from(getContext());

        m_intCallback = new FingerprintManagerCompat.AuthenticationCallback() {
            // Both counters belong to this callback instance and start at zero each time
            // onCreateGuarded runs. m_errorCounter counts failed matches while resumed;
            // m_retryCounter limits system-cancel retries to one.
            public int m_errorCounter;
            public int m_retryCounter;

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                boolean dialogIsResumed = isResumed();
                S.warning(String.format("FingerprintAuthDialogFragment.intCallback.onAuthenticationError: canceledByUser=%s; cancelSignalCanceled=%s; errMsgId=%s; errString=%s; resumed=%s",
                        m_canceledByUser, m_cancellationSignal.isCanceled(), errMsgId, errString, dialogIsResumed));

                if (dialogIsResumed) {
                    showHelpMsg(L.getString(R.string.CONFIRM_FINGERPRINT));
                }
                // Do not parse the error message text, it's not great because it changes with the user settings in the system
                if (FingerprintManager.FINGERPRINT_ERROR_CANCELED != errMsgId || m_canceledByUser) {
                    m_canceledByUser = false;

                    // A lockout ends the login unless a failed match came first: with
                    // m_errorCounter at 2 the login continues, with 0 it stops.
                    boolean continueLogin = (FingerprintManager.FINGERPRINT_ERROR_LOCKOUT != errMsgId || m_errorCounter > 0); // Allow login after lockout only if there were failed attempts before

                    String msg = errString != null ? errString.toString() : L.getString(R.string.FINGERPRINT_TRY_AGAIN);
                    authFailed(errMsgId, msg, continueLogin);

                    // The toast and dismiss happen only while resumed; authFailed above is
                    // reported in either case.
                    if (dialogIsResumed) {
                        if (!continueLogin) {
                            // Show the reason to the user
                            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                        dismiss();
                    }

                    log(String.format("onAuthenticationError msgId=%s , msg=%s, %s",
                            errMsgId, msg,
                            continueLogin ? "Continue login(e.g. with PST)." : "Stop login."), true);
                }

                // Canceled by the system: retry once after a short delay
                if (FingerprintManager.FINGERPRINT_ERROR_CANCELED == errMsgId && !m_canceledByUser) {
                    // After a user cancel the flag was reset just above, but the signal is already
                    // canceled, so this check prevents a retry. The same holds after cancel() from
                    // onPause.
                    if (m_cancellationSignal != null && !m_cancellationSignal.isCanceled()) {
                        // Only the first system cancel is retried; later ones are neither retried
                        // nor reported through authFailed.
                        if (m_retryCounter == 0) {
                            m_retryCounter++;
                            log("FINGERPRINT_ERROR_CANCELED, wait a bit and retry...");
                            m_handler.postDelayed(() -> {
                                log("start authenticate() again after delay");
                                // Checked again because the fragment may have paused during the
                                // 500 ms wait.
                                if (isResumed()) {
                                    authenticate();
                                }
                            }, FingerprintAuthDialogFragment.FINGERPRINT_BUSY_RETRY_TIMEOUT);
                        }
                    }
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationHelp() helpString=" + helpString);

                if (isResumed()) {
                    // A null help string clears the dialog text.
                    String msg = helpString != null ? helpString.toString() : "";
                    showHelpMsg(msg);
                    log("Help: " + helpString, true);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationSucceeded()");

                // A success that arrives while not resumed is ignored and the dialog stays.
                if (isResumed()) {
                    IFingerprintAuthCallback callback = callback();
                    if (callback != null) {
                        LoginTelemetryManager.getInstance().isBiometry(true);
                        callback.authSucceedWithFingerprint( callId() );
                    } else {
                        S.err("FingerprintAuthDialogFragment.onAuthenticationSucceeded ignored since callback is missing");
                    }

                    log("Succeed", true);
                    dismiss();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                log("FingerprintAuthDialogFragment.intCallback.onAuthenticationFailed()");

                // Failures while not resumed are not counted, so they do not affect the lockout
                // decision above.
                if (!isResumed()) {
                    return;
                }
                m_errorCounter++;
                Toast.makeText(getContext(), L.getString(R.string.FINGERPRINT_TRY_AGAIN), Toast.LENGTH_SHORT).show();
                log("onAuthenticationFailed", true);
            }

        };
    }

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = getActivity().getLayoutInflater().inflate(R.layout.fingerprint_auth, null);
        m_text = (TextView) content.findViewById(R.id.fingerprint_text);

        final Dialog ab = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.LOG_IN_)
                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before cancel() so the cancel error that follows is
                        // handled as the user's.
                        m_canceledByUser = true;
                        cancel();
                    }
                }).setView(content).create();

        // The back key and outside touches do not close the dialog; it closes through the Cancel
        // button or from the callbacks.
        setCancelable(false);
        return ab;
    }


    /** Starts authentication after a small delay. */
    @Override
    public void onResume() {
        super.onResume();

        // m_handler is null when onCreateGuarded has not run, and then no authentication is
        // scheduled.
        if (m_handler != null) {
            m_handler.postDelayed(() -> {
                if (isResumed()) {
                    authenticate();
                }
            }, USE_FINGERPRINT_DELAY); // a small delay before fingerprint use
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // If no authentication has started, for example when pausing within the 200 ms after
            // the first resume, cancel() reports a failure that stops the login.
            cancel();
        } catch (Exception e) {
            // cancel may fail on some devices with a hardware issue
            S.err("FingerPrintAuthDialog hardware issue in cancel");
        }
    }

    /**
     * Shows a help message in the dialog text.
     */
    private void showHelpMsg(String msg) {
        // m_text stays null until onCreateDialog has run.
        if (m_text != null) {
            m_text.setText(msg);
        }
    }

    private void authenticate() {
        log("FingerprintAuthDialogFragment.authenticate()");

        Context contextActivity = getContext();
        boolean fingerprintPermissionGranted = FingerprintAuthManager.isFingerprintPermissionGranted(contextActivity);
        if (!fingerprintPermissionGranted || m_fingerPrintManager == null) {
            requestPermissionForFingerprint();
            return;
        }

        boolean nativeHardwareDetected = FingerprintAuthManager.isNativeHardwareDetected(contextActivity, m_fingerPrintManager);
        boolean hasNativeEnrolledFingerprint = FingerprintAuthManager.hasNativeEnrolledFingerprint(contextActivity, m_fingerPrintManager);
        // Missing hardware or enrolled fingerprints ends the attempt through authFailed and closes
        // the dialog.
        if (!nativeHardwareDetected || !hasNativeEnrolledFingerprint) {
            S.err(
                    "unable to start authenticate()"
                    + " nativeHardwareDetected=" + nativeHardwareDetected
                    + "; hasNativeEnrolledFingerprint=" + hasNativeEnrolledFingerprint);
            authFailed("unable to start authenticate");
            dismiss();
            return;
        }

        try {
            // The cast selects the Cipher constructor overload; this crypto object carries no
            // cipher.
            FingerprintManagerCompat.CryptoObject reg = new FingerprintManagerCompat.CryptoObject((Cipher) null);
            // A new signal is created on each start so that a signal canceled earlier is not
            // reused.
            m_cancellationSignal = new CancellationSignal();
            m_fingerPrintManager.authenticate(reg, 0, m_cancellationSignal, m_intCallback, null);
            log("Started", true);
        } catch (Exception e) {
            // A start that throws is reported through authFailed, but the dialog stays open.
            log().err("Failed!", e );
            authFailed(L.getString(R.string.AUTH_FAILED));
        }
    }

    /**
     * Can be called :
     * - From the onPause()
     * - From the m_canceledByUser click on the (Cancel button).
     */
    private void cancel() {
        // Cancelling the signal makes the system deliver FINGERPRINT_ERROR_CANCELED to
        // m_intCallback, which then decides what happens.
        if (m_cancellationSignal != null) {
            m_cancellationSignal.cancel();
            return;
        }

        S.err("FingerprintAuthDialogFragment.cancel() is called, but m_cancellationSignal is null. Authentication was not started. Logging out.");
        authFailed(L.getString(R.string.FINGERPRINT_RECOGNITION_FAILED), false);
    }

    /**
     * Requests the permission for using the fingerprint.
     */
    private void requestPermissionForFingerprint() {
        // The explanatory toast appears only when the system asks for a rationale; the request is
        // made in both cases.
        if (shouldShowRequestPermissionRationale(FINGERPRINT_PERMISSION)) {
            Toast.makeText(getContext(), L.getString(R.string.FINGERPRINT_PERMISSION_NEEDED), Toast.LENGTH_LONG).show();
        }
        requestPermissions(new String[]{FINGERPRINT_PERMISSION}, PermissionsManager.PERMISSION_REQUEST_FINGERPRINT);
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first grant result is checked; any other request code counts as a denial and
        // ends in authFailed.
        boolean follow = requestCode == PermissionsManager.PERMISSION_REQUEST_FINGERPRINT && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (follow) {
            authenticate();
        } else {
            authFailed(L.getString(R.string.NO_PERMISSION));
        }
    }

    /**
     * Sets the callback. The m_callback field value may be null.
     */
    public void setFingerprintAuthCallback(IFingerprintAuthCallback callback) {
        m_callback = callback;
    }
}
