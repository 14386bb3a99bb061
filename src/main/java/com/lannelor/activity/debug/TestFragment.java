/*
 * A test page for three sign-in flows: a fingerprint dialog and a PIN dialog driven by
 * FingerprintAuthManager, and a biometric-only BiometricPrompt. Results from the manager arrive
 * through the IFingerprintAuthCallback methods, and prompt results through the callback built in
 * setupBiometry; both show a toast. m_dialogOpened records which manager dialog is open. It is
 * saved with the instance state and used to reopen that dialog after recreation.
 */
package com.lannelor.activity.debug;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.auth.token.FingerprintAuthManager;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.ib.fingerprint.IFingerprintAuthCallback;

import java.util.concurrent.Executor;

import utils.S;

public class TestFragment extends BaseFragment implements IFingerprintAuthCallback {
	private static final String AUTH_TYPE = "auth_type";
	private FingerprintAuthManager m_manager;

	private Executor m_executor;
	private BiometricPrompt m_biometricPrompt;
	private BiometricPrompt.PromptInfo m_promptInfo;
	// 0 - none, 1 - fingerprint dialog, 2 - pin dialog
	private int m_dialogOpened;

	@Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.test, container, false);
		// A new manager is made each time the view is created, with this page as its callback, so
		// results come back to this instance.
		m_manager = new FingerprintAuthManager(getActivity().getSupportFragmentManager(), this);
		// Only a strong biometric is accepted, as the prompt below is biometric-only. The
		// enrolment intent below also allows the device credential.
		int auth = BiometricManager.Authenticators.BIOMETRIC_STRONG;
		BiometricManager m = BiometricManager.from(view.getContext());
		// Only four results are handled. The prompt is built only on success, so for any other
		// result m_biometricPrompt stays null and the biometric button does nothing.
		switch(m.canAuthenticate(auth)) {
			case BiometricManager.BIOMETRIC_SUCCESS:
				setupBiometry();
				S.warning("App can authenticate using biometrics.");
				break;
			case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
				S.warning("No biometric features available on this device.");
				break;
			case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
				S.warning("Biometric features are currently unavailable.");
				break;
			// With nothing enrolled, the system enrolment screen is opened so the user can add a
			// biometric or a screen lock.
			case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: {
				Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
				enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_STRONG |
						BiometricManager.Authenticators.DEVICE_CREDENTIAL);
				startActivityForResult(enrollIntent, ActivityRequestCodes.REQUEST_CODE);
				break;
			}
		}

		view.findViewById(R.id.auth).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is set as the dialog opens, so an instance save during the dialog
				// records which one to reopen.
				m_manager.startAuthentication();
				m_dialogOpened = 1;
			}
		});

		view.findViewById(R.id.auth2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_manager.authWithPin();
				m_dialogOpened = 2;
			}
		});
		view.findViewById(R.id.authBiometric).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// prompt is only set up when biometric authentication is available
				if (m_biometricPrompt != null) {
					m_biometricPrompt.authenticate(m_promptInfo);
				}
			}
		});
		// getInt returns 0 when the key is absent, which reopens nothing. Values 1 and 2 restart
		// the dialog the user had open before recreation.
		if (savedInstanceState != null) {
			int type = savedInstanceState.getInt(AUTH_TYPE);
			if (type == 1) {
				m_manager.startAuthentication();
			} else if (type == 2) {
				m_manager.authWithPin();
			}
			m_dialogOpened = type;
		}
		return view;
	}

	private void setupBiometry() {
		// The main executor runs the prompt callbacks on the UI thread, where the toasts are
		// shown.
		m_executor = ContextCompat.getMainExecutor(getContext());
		m_biometricPrompt = new BiometricPrompt(this, m_executor, new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
				super.onAuthenticationError(errorCode, errString);
				Toast.makeText(getContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
				super.onAuthenticationSucceeded(result);
				Toast.makeText(getContext(), "Authentication succeeded!", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onAuthenticationFailed() {
				super.onAuthenticationFailed();
				Toast.makeText(getContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
			}
		});

		// A biometric-only prompt needs a negative button text. Tapping "Cancel" ends the prompt
		// through onAuthenticationError, which shows the error toast.
		m_promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("Biometric login for my app")
				.setSubtitle("Log in using your biometric credential").setNegativeButtonText("Cancel").build();
	}

	/**
	 * Each manager result resets the state to 0, so no dialog is reopened after a later
	 * recreation.
	 */
	@Override public void authSucceedWithFingerprint(long callUid) {
		Toast.makeText(getActivity(), "Fingerprint auth succeed", Toast.LENGTH_LONG).show();
		m_dialogOpened = 0;
	}

	@Override public void authSucceedWithPin(long callUid) {
		Toast.makeText(getActivity(), "Pin auth succeed", Toast.LENGTH_LONG).show();
		m_dialogOpened = 0;
	}

	@Override public void authFailed(String msg, long callUid, boolean isPin) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		m_dialogOpened = 0;
	}

	@Override public void onCreateGuarded(Bundle savedInstanceState) {}

	/**
	 * Saves the open-dialog state that onCreateViewGuarded reads back.
	 */
	@Override public void onSaveInstanceGuarded(Bundle outState) {
		super.onSaveInstanceGuarded(outState);
		outState.putInt(AUTH_TYPE, m_dialogOpened);
	}

	/**
	 * This page needs no server data, so it returns the shared null subscription.
	 */
	@Override public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... deps) {
		return BaseSubscription.NULL_SUBSCRIPTION;
	}

	/**
	 * Reports call id 0 to the manager for every request.
	 */
	@Override public long callUid() {
		return 0;
	}

	@Override public String toString() {
		return "Authentication";
	}
}
