/*
 * Drives the login form logic through a fake screen provider. The provider creates the form's
 * views on demand by id, and its startLogin runs the credential validation, whose callback stores
 * the validated credentials in a field. Each test types a user name and password into the logic's
 * fields and clicks the login button. It then checks either that nothing was stored and the user
 * got a toast and focus back, or that the stored credentials hold the trimmed name.
 */
package com.lannelor.shared.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.R;
import com.lannelor.shared.auth.token.UserCredentialsValidationCallback;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.connection.auth2.LoadedTokenDataList;

import java.util.HashMap;
import java.util.Map;

import login.UserCredentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The login form: a click on the login button starts the login as the login screen does it
 * (validatePaidUserCredentials, then the paid login with the validated credentials).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActLogicTest {

	private FragmentActivity m_activity;
	private LoginActLogic m_logic;
	/**
	 * Null until the validation callback fires; it stays null when the form is refused.
	 */
	private UserCredentials m_loggedIn;

	@Before
	public void setUp() {
		// setup() takes the activity through its start so that views built against it and toasts
		// work.
		m_activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SharedFactory.getClient(); // the app's client, as at start
		// The two ids are handed in for the FAQ button and divider; the provider returns plain
		// views for them.
		m_logic = new LoginActLogic(new FakeProvider(), R.id.paperFaqButton, R.id.paperFaqDivider);
	}

	@Test
	public void emptyUserNameIsRefused() {
		fillAndClick("  ", "secret");
		assertNull(m_loggedIn);
		// Focus can reach the field only because the provider makes every view it creates
		// focusable in touch mode.
		assertTrue(m_logic.m_userNameField.hasFocus());
		assertEquals(m_activity.getString(R.string.ENTER_USERNAME), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void filledFormHandsCredentialsToLogin() {
		// Surrounding spaces are trimmed, so " jdoe " comes back as "jdoe", while the password is
		// kept as typed.
		fillAndClick(" jdoe ", "secret");
		assertEquals("jdoe", m_loggedIn.loginName());
		assertEquals("secret", m_loggedIn.password());
		// The simulated trading flag must follow the logic's own paper selection rather than a
		// fixed value.
		assertEquals(m_logic.paperSelected(), m_loggedIn.isSimulatedTradingSelected());
	}

	private void fillAndClick(String user, String password) {
		m_logic.m_userNameField.setText(user);
		m_logic.m_pwdField.setText(password);
		m_logic.m_loginButton.performClick();
	}

	/** The login screen's side: views by id, and startLogin as the activity does it. */
	private class FakeProvider implements ILoginActProvider {
		/**
		 * Caches each view by id, so the logic and the test get the same instance on every lookup.
		 */
		private final Map<Integer, View> m_views = new HashMap<>();

		@Override public Activity getActivity() { return m_activity; }
		@Override public FragmentActivity getFragmentActivity() { return m_activity; }

		@SuppressWarnings("unchecked")
		@Override public <T extends View> T findViewById(int id) {
			View view = m_views.get(id);
			if (view == null) {
				// Text fields for the two credentials, a Button for login, and a plain View for
				// every other id.
				view = id == R.id.edit_username || id == R.id.edit_password ? new EditText(m_activity)
						: id == R.id.loginButton ? new Button(m_activity) : new View(m_activity);
				view.setFocusableInTouchMode(true);
				m_views.put(id, view);
			}
			return (T) view;
		}

		@Override public void startLogin() {
			// The callback gets a null first argument; only the credentials it receives are
			// recorded.
			m_logic.validatePaidUserCredentials(new UserCredentialsValidationCallback(null, m_activity) {
				@Override public void onUserCredentialsValidated(UserCredentials credentials) {
					m_loggedIn = credentials;
				}
			});
		}

		/**
		 * The remaining provider hooks are not reached by these tests and do nothing.
		 */
		@Override public void onPaidLoginClick(LoadedTokenDataList savedTokenList) { }
		@Override public boolean isFullAccessLogin() { return true; }
		@Override public void applyBackgroundColorFilter(boolean isEmptyAndNotLocked) { }
		@Override public void showTooltip(Tooltip tooltip, View anchor) { }
		@Override public boolean showDialog(int id, Bundle args) { return false; }
		@Override public void showToast(int messageRes, int duration) { }
	}
}
