/*
 * Wraps the androidx BiometricPrompt so a screen can ask for a biometric or a device credential
 * and learn the outcome through an IFingerprintAuthCallback. Each constructor binds one prompt to
 * an activity or fragment, with a main-thread executor and an inner PromptCallback.
 * startAuthentication first checks that the chosen authenticator set can work on this device,
 * reports a failure straight away if not, and otherwise shows the prompt. Results are tagged with
 * callUid() as read when they arrive. The static helpers query BiometricManager and
 * KeyguardManager through the application context, so they need no screen.
 */
package com.lannelor.shared.auth.biometric;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ib.fingerprint.IFingerprintAuthCallback;
import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;

import control.AllowedFeatures;

import utils.S;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

/**
 * Asks the user to confirm with a biometric or, where allowed, the device PIN/pattern/password, through
 * the system prompt; the result goes to the callback with its call uid. Create it on the UI thread.
 */
public class IbBiometricManager {

	/**
	 * Each constant holds an androidx authenticator bit mask that is passed unchanged to
	 * setAllowedAuthenticators.
	 */
	public enum AUTHENITATORS_TO_USE {
		BIOMETRY_ONLY(BIOMETRIC_STRONG),
		/**
		 * The OR lets the prompt accept either a weak-or-better biometric or the device PIN,
		 * pattern or password.
		 */
		BIOMETRY_OR_DEVICE_CREDENTIAL(BIOMETRIC_WEAK | DEVICE_CREDENTIAL);

		private final int m_authenticators;

		AUTHENITATORS_TO_USE(int authenticators) {
			m_authenticators = authenticators;
		}

		public int authenticators() {
			return m_authenticators;
		}
	}

	private final IFingerprintAuthCallback m_callback;
	private final AUTHENITATORS_TO_USE m_authenticators;
	private final BiometricPrompt m_prompt;

	public IbBiometricManager(FragmentActivity activity, IFingerprintAuthCallback callback) {
		this(activity, callback, AUTHENITATORS_TO_USE.BIOMETRY_OR_DEVICE_CREDENTIAL);
	}

	public IbBiometricManager(FragmentActivity activity, IFingerprintAuthCallback callback, AUTHENITATORS_TO_USE authenticators) {
		m_callback = callback;
		m_authenticators = authenticators;
		// The prompt is built once, here, and startAuthentication reuses it for every request.
		m_prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new PromptCallback());
	}

	public IbBiometricManager(Fragment fragment, IFingerprintAuthCallback callback, AUTHENITATORS_TO_USE authenticators) {
		m_callback = callback;
		m_authenticators = authenticators;
		// requireContext() throws if the fragment is not attached, so this constructor must run
		// while it is.
		m_prompt = new BiometricPrompt(fragment, ContextCompat.getMainExecutor(fragment.requireContext()), new PromptCallback());
	}

	public void startAuthentication() {
		S.log("IbBiometricManager.startAuthentication " + m_authenticators);
		// BIOMETRY_ONLY needs strong biometrics. The default mode also passes on a secure lock
		// screen, so a device with a PIN but no enrolled fingerprint is accepted here and rejected
		// under BIOMETRY_ONLY.
		boolean available = m_authenticators == AUTHENITATORS_TO_USE.BIOMETRY_ONLY ? biometricIsAvailable() : isLockOrFingerprintAvailable();
		if (!available) {
			m_callback.authFailed(L.getString(R.string.AUTHENTICATION_NOT_AVAILABLE), m_callback.callUid(), true);
			return;
		}
		BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
				.setTitle(L.getString(R.string.AUTHENTICATE))
				.setAllowedAuthenticators(m_authenticators.authenticators());
		// androidx rejects a negative button when device credential is allowed and requires one
		// otherwise. BIOMETRY_ONLY's mask is BIOMETRIC_STRONG alone, so the AND gives 0 and a
		// Cancel button is added.
		if ((m_authenticators.authenticators() & DEVICE_CREDENTIAL) == 0) {
			info.setNegativeButtonText(L.getString(R.string.CANCEL));
		}
		m_prompt.authenticate(info.build());
	}

	private class PromptCallback extends BiometricPrompt.AuthenticationCallback {
		@Override
		public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
			long uid = m_callback.callUid();
			// Only a device-credential result goes to the PIN path; every other result type is
			// reported as a fingerprint success.
			if (result.getAuthenticationType() == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL) {
				m_callback.authSucceedWithPin(uid);
			} else {
				m_callback.authSucceedWithFingerprint(uid);
			}
		}

		/**
		 * Failed single attempts are not overridden, so the prompt stays open and nothing is
		 * reported until it succeeds or ends with an error such as a cancel.
		 */
		@Override
		public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
			// the prompt is closed: a cancel lets the user log in another way
			m_callback.authFailed(errorCode, errString.toString(), m_callback.callUid(), true);
		}
	}

	public static boolean biometricIsAvailable() {
		return BiometricManager.from(context()).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
	}

	/**
	 * True only when a PIN, pattern or password is set; a missing keyguard service counts as no
	 * lock.
	 */
	public static boolean isLockAvailable() {
		KeyguardManager km = (KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE);
		return km != null && km.isKeyguardSecure();
	}

	public static boolean isLockOrFingerprintAvailable() {
		return biometricIsAvailable() || isLockAvailable();
	}

	public static boolean isBiometricsAllowed() {
		return AllowedFeatures.allowAndroidxBiometricsLibrary();
	}

	/** What the device offers, for the log */
	public static String biometricsInfo() {
		// The log string holds the raw canAuthenticate status codes, not booleans.
		BiometricManager manager = BiometricManager.from(context());
		return "biometrics: strong=" + manager.canAuthenticate(BIOMETRIC_STRONG)
				+ ", weak=" + manager.canAuthenticate(BIOMETRIC_WEAK)
				+ ", lockAvailable=" + isLockAvailable();
	}

	private static Context context() {
		return SharedFactory.getTwsApp().instance();
	}
}
