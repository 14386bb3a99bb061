/*
 * Drives enabling a user on an IBKey client: login with username and password, an optional
 * second-factor challenge or choice of factor, submitting a phone number for SMS, and a final
 * activation with a code and PIN. Each public entry point starts an action whose IBKey callback
 * stores its outcome in one of the AtomicReference fields and then requests listener notification.
 * The notify methods take the stored result with getAndSet(null), so a stored result reaches the
 * listener once. Without a listener it stays stored, and setEnableUserListener replays the login,
 * send-phone and activation results when a listener registers. Subclasses supply the bingo
 * second-factor result and the concrete activation action.
 */
package com.ib.ibkey.model;

import AlvoVik.BasicCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneData;
import AlvoVik.PhoneSetCallback;
import AlvoVik.PhoneType;
import AlvoVik.SFKeyCallback;
import AlvoVik.SecondFactorType;
import AlvoVik.StartKeyCallback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ib.auth.AuthToken;
import com.ib.factory.EncryptedStringParam;
import com.ib.factory.IbKeyModuleBridge;
import com.ib.ibkey.model.enableuser.IIbKeyBaseEnableUserCallback;
import com.ib.ibkey.model.enableuser.IIbKeyEnableUserCallback;
import com.ib.ibkey.model.enableuser.PhoneNumber;
import com.ib.utils.NamedRunnable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class IbKeyEnableUserModel extends IbKeyBaseEnableUserModel
{
	/**
	 * Registered type key; logPrefix returns it, so log lines from this model carry it.
	 */
	public static String TYPE = IbKeyBaseTransactionModel.registerType("EU");

	@Override
	public String logPrefix() { return TYPE; }

	/**
	 * Each notify method reads this into a local, so its null check and its call use the same
	 * listener reference.
	 */
	public IIbKeyEnableUserCallback				m_enableUserListener;
	/**
	 * Pending results, one slot per step: callbacks set them and notify methods take and clear
	 * them. A newer callback result overwrites an undelivered older one in the same slot.
	 */
	public final AtomicReference<LoginUserActionResult>			m_enableUserLoginResult = new AtomicReference<LoginUserActionResult>();
	public final AtomicReference<SecondFactorActionResult>		m_secondFactorResult = new AtomicReference<SecondFactorActionResult>();
	public final AtomicReference<MultipleSecondFactorsResult>	m_multipleSecondFactorsResult = new AtomicReference<MultipleSecondFactorsResult>();
	public final AtomicReference<SendPhoneResult>				m_enableUserSendPhoneResult = new AtomicReference<SendPhoneResult>();
	public final AtomicReference<ActionResult>					m_enableUserActivateResult = new AtomicReference<ActionResult>();
	/**
	 * Replaced by a fresh list on each successful login delivery rather than mutated;
	 * phoneNumbers() hands out this same list.
	 */
	public List<PhoneNumber> m_phoneData = new ArrayList<PhoneNumber>();
	/**
	 * When this holds a non-null code, ActivateAction uses the WithSMS finish calls and does not
	 * send the security code.
	 */
	public EncryptedStringParam m_smsActivationCode = new EncryptedStringParam();

	@Override
	public void setEnableUserListener(IIbKeyBaseEnableUserCallback l)
	{
		// Narrowing cast: a listener that is not an IIbKeyEnableUserCallback throws
		// ClassCastException here.
		setEnableUserListener((IIbKeyEnableUserCallback) l);
	}

	public String smsActivationCode() {
		return m_smsActivationCode.get();
	}

	public void smsActivationCode(String code) {
		m_smsActivationCode.set(code);
	}

	public IbKeyEnableUserModel(IbKeyMainModel mainModel, String transactionId)
	{
		super(mainModel, transactionId);
	}

	@Override
	public void loginUser(String userName, String password)
	{
		// The model's start() runs before the login action is started.
		start();
		new LoginUserAction(ibKey(), userName, password).start();
	}

	public void secondFactorChosen(AuthToken authToken)
	{
		new SecondFactorChosenAction(ibKey(), authToken).start();
	}

	public void submitSecondFactor(SecondFactorType secondFactorType, String keyBingoResponse)
	{
		new SendSecondFactorAction(ibKey(), secondFactorType, keyBingoResponse).start();
	}

	public void sendSms(PhoneNumber phoneNumber)
	{
		new SendSmsAction(ibKey(), phoneNumber).start();
	}

	@Override
	public void activate(String securityCode, String userPin)
	{
		// The subclass decides which ActivateAction runs.
		createActivateAction(ibKey(), securityCode, userPin).start();
	}

	public void setEnableUserListener(IIbKeyEnableUserCallback l)
	{
		// A deactivated model refuses new listeners and keeps its previous one.
		if (deactivated()) {
			LOG.err("Attempt to register to deactivated model!" + transactionId());
			return;
		}

		m_enableUserListener = l;

		// On registration, pending login, send-phone and activation results are delivered at once;
		// second-factor results are not replayed here. Each of these calls passes null to the
		// listener when nothing is pending for that step.
		if (m_enableUserListener != null)
		{
			notifyUserLoginResult();
			notifySendPhoneResult();
			notifyActivateResult();
		}
	}

	/**
	 * Delivers the pending login result, which can come from the initial login, a second-factor
	 * submission or a chosen factor. For a non-error result it converts each PhoneData into a
	 * PhoneNumber (number, country code, mapped type) and stores the list before calling onLogin,
	 * so phoneNumbers() is current while the listener runs. A null phone list gives an empty list;
	 * an error result leaves m_phoneData unchanged.
	 */
	public final void notifyUserLoginResult()
	{
		final IIbKeyBaseEnableUserCallback listener = m_enableUserListener;
		if (listener != null)
		{
			final LoginUserActionResult loginResult = m_enableUserLoginResult.getAndSet(null);
			if (loginResult != null && !loginResult.isError())
			{
				List<PhoneNumber> list = new ArrayList<PhoneNumber>();
				ArrayList<PhoneData> phoneNumbers = loginResult.phoneNumbers();
				if (phoneNumbers != null)
				{
					for (final PhoneData phoneData: phoneNumbers)
					{
						String num = phoneData.phoneNumber;
						String cc = phoneData.countryCode;
						PhoneNumber.PhoneType type = PhoneNumber.PhoneType.get(phoneData.phoneType);
						list.add(new PhoneNumber(num, cc, type));
					}
				}
				m_phoneData = list;
			}
			// Called even when loginResult is null, meaning nothing was pending.
			listener.onLogin(loginResult);
		} else
		{
			// Without a listener the result stays in place for the next registration; only a log
			// line records the skip.
			if (m_enableUserLoginResult.get() != null)
			{
				LOG.log("Login result notification skipped due to missing listener." + transactionId(), true);
			}
		}
	}

	/**
	 * Delivers the pending second-factor prompt: its type, challenge text, image and image URL. It
	 * is reached through the task queued by the start callback; setEnableUserListener does not
	 * replay it.
	 */
	public final void notifySecondFactorResult()
	{
		final IIbKeyEnableUserCallback listener = m_enableUserListener;
		if (listener != null)
		{
			final SecondFactorActionResult secondFactor= m_secondFactorResult.getAndSet(null);
			IbKeyModuleBridge.factoryImpl().debug("IbKeyEnableUserModel.notifySecondFactorResult() secondFactor="+secondFactor.secondFactorType());
			listener.loginSecondFactor(secondFactor.secondFactorType(),
				secondFactor.getContentText(), secondFactor.getContentImage(),
				secondFactor.contentImageUrl());
		} else
		{
			if (m_secondFactorResult.get() != null)
			{
				LOG.log("notifySecondFactorResult notification skipped due to missing listener." + transactionId(), true);
			}
		}
	}

	public final void notifyMultipleSecondFactorsResult()
	{
		final IIbKeyEnableUserCallback listener = m_enableUserListener;
		if (listener != null)
		{
			// Unlike the other notify methods, nothing reaches the listener when no result is
			// pending.
			final MultipleSecondFactorsResult multipleSecondFactors = m_multipleSecondFactorsResult.getAndSet(null);
			if (multipleSecondFactors != null)
			{
				final List<SecondFactorType> secondFactorTypes = multipleSecondFactors.secondFactorTypes();
				LOG.log("notifyMultipleSecondFactorsResult. " + "secondFactorTypes=" + secondFactorTypes + ", " + transactionId(), true);

				// Each factor type string is parsed into an AuthToken using the shared names map,
				// keeping the received order; the user's pick comes back through
				// secondFactorChosen.
				final Map<String, String> authTokenNamesMap = moduleFactory().getOrCreateAuthTokenNamesMap();
				final ArrayList<AuthToken> authTokens = new ArrayList<AuthToken>(secondFactorTypes.size());
				for (SecondFactorType secondFactorType: secondFactorTypes)
					authTokens.add(AuthToken.parseToken(secondFactorType.getType(), authTokenNamesMap));

				listener.selectAuth(authTokens);
			}
		} else
		{
			if (m_multipleSecondFactorsResult.get() != null)
				LOG.log("notifyMultipleSecondFactorsResult notification skipped due to missing listener." + transactionId(), true);
		}
	}

	public final void notifySendPhoneResult()
	{
		final IIbKeyEnableUserCallback listener = m_enableUserListener;
		if (listener != null)
		{
			// Passes null when no send-phone result is pending.
			listener.onSendPhone(m_enableUserSendPhoneResult.getAndSet(null));
		} else
		{
			if (m_enableUserSendPhoneResult.get() != null)
			{
				LOG.log("notifySendPhoneResult notification skipped due to missing listener." + transactionId(), true);
			}
		}
	}

	public final void notifyActivateResult()
	{
		final IIbKeyBaseEnableUserCallback listener = m_enableUserListener;
		if (listener != null)
		{
			// Null when nothing is pending, for example when a listener registers before
			// activation has finished.
			final ActionResult activateResult = m_enableUserActivateResult.getAndSet(null);
			listener.onActivateResult(activateResult);
		} else
		{
			if (m_enableUserActivateResult.get() != null)
			{
				LOG.log("notifyActivateResult notification skipped due to missing listener." + transactionId(), true);
			}
		}
	}

	/**
	 * Initial login step; the credentials are held in EncryptedStringParam until run reads them.
	 */
	public class LoginUserAction extends BaseLoginUserAction
	{
		public final EncryptedStringParam m_userName = new EncryptedStringParam();
		public final EncryptedStringParam m_password = new EncryptedStringParam();

		public LoginUserAction(IBKey ibKeyClient, String username, String password)
		{
			super("LoginUserAction", ibKeyClient);
			m_userName.set(username);
			m_password.set(password);
		}

		@Override
		public final NamedRunnable notifyTask() { return new NamedRunnable("LoginUserAction notify") { @Override public void run() { notifyUserLoginResult(); }}; }

		@Override
		public void run(IBKey key)
		{
			final boolean firstUser = firstUser();
			LOG.log("LoginUserAction started; firstUser=" + firstUser, true);

			final StartKeyCallback callback = createStartKeyCallback();
			final String userName = m_userName.get();
			final String password = m_password.get();
			final boolean extLogs = moreLogs();
			// firstUser picks the flow: activationStart for the first user on this key,
			// addAdditionalUser otherwise. Both use the same start callback.
			if (firstUser)
			{
				key.activationStart(extLogs, userName, password, callback);
			} else
			{
				key.addAdditionalUser(extLogs, userName, password, callback);
			}
		}
	}

	/**
	 * Shared base for the login and factor-chosen actions, so both handle the server's answer
	 * through one StartKeyCallback.
	 */
	public abstract class BaseLoginUserAction extends BaseIbKeyAction
	{
		public BaseLoginUserAction(String name, IBKey key)
		{
			super(name, key);
		}

		/**
		 * Each callback branch stores a result in its own slot and then requests notification. No
		 * second factor and failure go to the login slot. A single required factor goes to
		 * m_secondFactorResult with a named task. Several factors go to
		 * m_multipleSecondFactorsResult so the user can choose one.
		 */
		public StartKeyCallback createStartKeyCallback()
		{
			return new StartKeyCallback()
			{
				@Override
				public void onNoSecondFactor(ArrayList phoneNumbers)
				{
					LOG.log("activationStart.onNoSecondFactor()", true);
					m_enableUserLoginResult.set(new LoginUserActionResult(phoneNumbers));
					notifyListener();
				}

				@Override
				public void onMultipleSecondFactors(ArrayList secondFactorTypes)
				{
					LOG.log("activationStart.onMultipleSecondFactors() secondFactorTypes=" + secondFactorTypes, true);
					m_multipleSecondFactorsResult.set(new MultipleSecondFactorsResult(secondFactorTypes));

					// The task passed here runs notifyMultipleSecondFactorsResult; its name is the
					// action name plus _multiple.
					final NamedRunnable notifyMultipleSecondFactorsTask = new NamedRunnable(BaseLoginUserAction.this.getName() + "_multiple")
					{
						@Override
						public void run()
						{
							notifyMultipleSecondFactorsResult();
						}
					};
					notifyListener(notifyMultipleSecondFactorsTask);
				}

				@Override
				public void onSecondFactorBingo(boolean hasDynamicAuthenticator, String challenge, String bingoUrl)
				{
					LOG.log("activationStart.onSecondFactorBingo() hasDynamicAuthenticator=" + hasDynamicAuthenticator + "; challenge="
							+ challenge + "; bingoUrl=" + bingoUrl, true);

					// The subclass builds the bingo content from the challenge and URL.
					m_secondFactorResult.set(createBingoResult(SecondFactorType.BINGO, challenge, bingoUrl));
					notifySecondFactorResultInt("_bingo");
				}

				@Override
				public void onSecondFactorIBTK(boolean hasDynamicAuthenticator)
				{
					LOG.log("activationStart.onSecondFactorIBTK() hasDynamicAuthenticator=" + hasDynamicAuthenticator, true);
					m_secondFactorResult.set(new SecondFactorActionResult(SecondFactorType.IBTK));
					notifySecondFactorResultInt("_ibtk");
				}

				@Override
				public void onSecondFactorSWTK(boolean hasDynamicAuthenticator)
				{
					LOG.log("activationStart.onSecondFactorSWTK() hasDynamicAuthenticator=" + hasDynamicAuthenticator, true);
					m_secondFactorResult.set(new SecondFactorActionResult(SecondFactorType.SWTK));
					notifySecondFactorResultInt("_swtk");
				}

				@Override
				public void onSecondFactorSWCR(boolean hasDynamicAuthenticator, String challenge, SecondFactorType secondFactorType)
				{
					LOG.log("activationStart.onSecondFactorSWCR() hasDynamicAuthenticator=" + hasDynamicAuthenticator + "; challenge="
							+ challenge + "; secondFactorType=" + secondFactorType, true);
					// Here the factor type comes from the callback rather than being fixed, and
					// the challenge is kept as content text.
					m_secondFactorResult.set(new SecondFactorActionResult(secondFactorType, challenge));
					notifySecondFactorResultInt("_swcr");
				}

				@Override
				public void onSecondFactorSMS(boolean hasDynamicAuthenticator)
				{
					LOG.log("activationStart.onSecondFactorSMS() hasDynamicAuthenticator=" + hasDynamicAuthenticator, true);
					m_secondFactorResult.set(new SecondFactorActionResult(SecondFactorType.SMS));
					notifySecondFactorResultInt("_sms");
				}

				@Override
				public void fail(KeyCallbackError error)
				{
					LOG.err("activationStart fail: " + error);
					m_enableUserLoginResult.set(new LoginUserActionResult(error));
					notifyListener();
				}

				// Wraps notifySecondFactorResult in a task named after the action plus the status
				// suffix, e.g. SecondFactorChosenAction_sms.
				public final void notifySecondFactorResultInt(String status)
				{
					final NamedRunnable notifySecondFactorResultTask = new NamedRunnable(BaseLoginUserAction.this.getName() + status)
					{
						@Override
						public void run()
						{
							notifySecondFactorResult();
						}
					};
					notifyListener(notifySecondFactorResultTask);
				}
			};
		}
	} // End of BaseLoginUserAction

	/**
	 * Subclass hook that turns a bingo challenge and its URL into the second-factor result shown
	 * to the user.
	 */
	public abstract SecondFactorActionResult createBingoResult(final SecondFactorType secondFactorType, String challenge, String url);

	/**
	 * Holds the factor types offered for choice; the list is stored as given.
	 */
	public static class MultipleSecondFactorsResult extends ActionResult
	{
		public final List<SecondFactorType> m_secondFactorTypes;

		public MultipleSecondFactorsResult(final List<SecondFactorType> secondFactorTypes)
		{
			m_secondFactorTypes = secondFactorTypes;
		}

		public List<SecondFactorType> secondFactorTypes()
		{
			return m_secondFactorTypes;
		}
	}

	/**
	 * Describes one second-factor prompt; unused parts stay null. For example, SMS carries only
	 * its type, while SWCR also carries the challenge text.
	 */
	public static class SecondFactorActionResult extends ActionResult
	{
		public final String m_contentText;
		public final Bitmap m_contentImage;
		public final String m_contentImageUrl;
		public final SecondFactorType m_secondFactorType;

		public SecondFactorActionResult(final SecondFactorType secondFactorType)
		{
			this(secondFactorType, null, null, null);
		}

		public SecondFactorActionResult(final SecondFactorType secondFactorType, String challenge)
		{
			this(secondFactorType, challenge, null, null);
		}

		public SecondFactorActionResult(final SecondFactorType secondFactorType, String challenge, Bitmap image, String imageUrl)
		{
			m_secondFactorType = secondFactorType;
			m_contentText = challenge;
			m_contentImage = image;
			m_contentImageUrl = imageUrl;
		}

		public String contentImageUrl()
		{
			return m_contentImageUrl;
		}

		public Bitmap getContentImage()
		{
			return m_contentImage;
		}

		public String getContentText()
		{
			return m_contentText;
		}

		public SecondFactorType secondFactorType()
		{
			return m_secondFactorType;
		}
	}

	public static class LoginUserActionResult extends ActionResult
	{
		public final ArrayList<PhoneData> m_phoneNumbers;

		/**
		 * Error result: no phone numbers.
		 */
		public LoginUserActionResult(KeyCallbackError error)
		{
			super(error);
			m_phoneNumbers = null;
		}

		/**
		 * Success result; phoneNumbers may be null, which notifyUserLoginResult turns into an
		 * empty list.
		 */
		public LoginUserActionResult(ArrayList<PhoneData> phoneNumbers)
		{
			m_phoneNumbers = phoneNumbers;
		}

		public ArrayList<PhoneData> phoneNumbers()
		{
			return m_phoneNumbers;
		}
	}

	public static class SendPhoneResult extends ActionResult
	{
		public final boolean m_isValid;
		public final String m_phoneNumber;

		/**
		 * An error result reads as invalid, with no number.
		 */
		public SendPhoneResult(KeyCallbackError error)
		{
			super(error);
			m_isValid = false;
			m_phoneNumber = null;
		}

		/**
		 * isValid and the formatted number come straight from sendCellPhoneData.
		 */
		public SendPhoneResult(boolean isValid, String phoneNumber)
		{
			m_isValid = isValid;
			m_phoneNumber = phoneNumber;
		}

		public String getPhoneNumber()
		{
			return m_phoneNumber;
		}

		public boolean isValid()
		{
			return m_isValid;
		}
	}

	/**
	 * Sends the user's second-factor response; success yields phone numbers, just like a login
	 * without a second factor.
	 */
	public class SendSecondFactorAction extends BaseIbKeyAction
	{
		public final SecondFactorType m_secondFactorType;
		public final EncryptedStringParam m_response = new EncryptedStringParam();

		public SendSecondFactorAction(IBKey ibKeyClient, SecondFactorType secondFactorType, String response)
		{
			super("SendSecondFactorAction", ibKeyClient);
			m_secondFactorType = secondFactorType;
			m_response.set(response);
		}

		/**
		 * Both success and failure land in the login slot, so the listener learns the outcome
		 * through onLogin.
		 */
		@Override
		public final NamedRunnable notifyTask() { return new NamedRunnable("SendSecondFactorAction notify") { @Override public void run() { notifyUserLoginResult(); }}; }

		@Override
		public void run(IBKey key)
		{
			LOG.log("SendSecondFactorAction started", true);
			final SFKeyCallback callback = new SFKeyCallback()
			{

				@Override
				public void success(ArrayList phoneNumbers)
				{
					LOG.log("activator.secondFactor.success()", true);
					m_enableUserLoginResult.set(new LoginUserActionResult(phoneNumbers));
					notifyListener();
				}

				@Override
				public void fail(KeyCallbackError error)
				{
					LOG.err("activator.secondFactor.fail(): " + error);
					m_enableUserLoginResult.set(new LoginUserActionResult(error));
					notifyListener();
				}
			};

			// Without a type, the overload that omits it is used.
			if (m_secondFactorType != null)
			{
				key.secondFactor(moreLogs(), m_response.get(), m_secondFactorType, callback);
			} else
			{
				key.secondFactor(moreLogs(), m_response.get(), callback);
			}
		}
	} // End of SendSecondFactorAction

	/**
	 * Sends the factor the user picked from the multiple-factor list; the reply follows the same
	 * callback branches as the initial login.
	 */
	public class SecondFactorChosenAction extends BaseLoginUserAction
	{
		public final AuthToken m_authToken;

		public SecondFactorChosenAction(IBKey key, AuthToken authToken)
		{
			super("SecondFactorChosenAction", key);
			m_authToken = authToken;
		}

		@Override
		public final NamedRunnable notifyTask() { return new NamedRunnable("SecondFactorChosenAction notify") { @Override public void run() { notifyUserLoginResult(); }}; }

		@Override
		public void run(IBKey key)
		{
			LOG.log("SecondFactorChosenAction started", true);
			// The token's encoded string is mapped back to a SecondFactorType.
			final SecondFactorType secondFactorType = SecondFactorType.fromString(m_authToken.encode());
			moduleFactory().debug("SecondFactorChosenAction.run() secondFactorChosen() secondFactorType="+secondFactorType);
			key.secondFactorChosen(moreLogs(), secondFactorType, createStartKeyCallback());
		}
	}

	public List<PhoneNumber> phoneNumbers()
	{
		return m_phoneData;
	}

	/**
	 * Submits a phone number for SMS delivery; the outcome reaches the listener through
	 * onSendPhone.
	 */
	public class SendSmsAction extends BaseIbKeyAction
	{
		public final PhoneNumber m_number;

		public SendSmsAction(IBKey ibKeyClient, PhoneNumber phoneNumber)
		{
			super("SendSmsAction", ibKeyClient);
			m_number = phoneNumber;
		}

		@Override
		public final NamedRunnable notifyTask() { return new NamedRunnable("SendSmsAction notify") { @Override public void run() { notifySendPhoneResult(); }}; }

		@Override
		public void run(IBKey key)
		{
			LOG.log("SendSmsAction started", true);
			final String number = m_number.number();
			// The model's phone type is converted to the IBKey PhoneType, and the locale is sent
			// as the country code.
			final PhoneType phoneType = m_number.phoneType().ibKeyPhoneType();
			final String countryCode = m_number.locale();
			key.sendCellPhoneData(moreLogs(), number, phoneType, countryCode, new PhoneSetCallback()
			{
				@Override
				public void success(boolean cellDataResultIgnored, boolean isValidPhone, String formattedNumber)
				{
					// The first flag is only logged; the validity flag and the formatted number
					// form the result.
					LOG.log("***sendCellPhoneData() success***" + "  Cell Data Result: " + cellDataResultIgnored + "; isValidPhone=" + isValidPhone + "; formattedNumber=" + formattedNumber, true);
					m_enableUserSendPhoneResult.set(new SendPhoneResult(isValidPhone, formattedNumber));
					notifyListener();
				}
				@Override
				public void fail(KeyCallbackError error)
				{
					LOG.err("***sendCellPhoneData() fail***" + " error: " + error);
					m_enableUserSendPhoneResult.set(new SendPhoneResult(error));
					notifyListener();
				}
			});
		}
	} // End of SendSmsAction

	/**
	 * Final step: sends the activation code or the SMS code together with the PIN; subclasses
	 * implement onSuccess.
	 */
	public abstract class ActivateAction extends BaseIbKeyAction
	{
		public final EncryptedStringParam m_activationCode = new EncryptedStringParam();
		public final EncryptedStringParam m_pin = new EncryptedStringParam();

		public ActivateAction(IBKey ibKeyClient, String securityCode, String userPin)
		{
			super("ActivateAction", ibKeyClient);
			m_activationCode.set(securityCode);
			m_pin.set(userPin);
		}

		@Override
		public final NamedRunnable notifyTask() {return new NamedRunnable("ActivateAction notify") {@Override
			public void run() { notifyActivateResult(); }
		}; }

		@Override
		public void run(IBKey key)
		{
			final boolean firstUser = firstUser();
			LOG.log("ActivateAction started; firstUser=" + firstUser + "; smsActivationCode=" + m_smsActivationCode, true);
			final BasicCallback callback = new BasicCallback()
			{
				@Override
				public void success()
				{
					LOG.log("***activateFinish() success***", true);
					// On success, onSuccess runs first, then the result is stored and the listener
					// notified, and only then is the PIN reported to the server.
					onSuccess();
					finishWithResult(new ActionResult());
					reportToServerImmediately(m_pin.get(), LOG);
				}

				@Override
				public void fail(KeyCallbackError error)
				{
					LOG.err("***activateFinish() fail*** error: " + error);
					finishWithResult(new ActionResult(error));
				}

				public void finishWithResult(ActionResult result)
				{
					m_enableUserActivateResult.set(result);
					notifyListener();
				}
			};
			final String activationCode = m_activationCode.get();
			final String pin = m_pin.get();
			final String smsActivationCode = m_smsActivationCode.get();
			final boolean extLogs = moreLogs();
			// There are four paths: first user or additional user, each with or without an SMS
			// code. For example, a first user with smsActivationCode set calls
			// activateFinishWithSMS, and the security code given to activate() is not sent.
			if (firstUser)
			{
				if (smsActivationCode == null)
				{
					key.activateFinish(extLogs, activationCode, pin, callback);
				} else
				{
					key.activateFinishWithSMS(extLogs, smsActivationCode, pin, callback);
				}
			} else
			{
				if (smsActivationCode == null)
				{
					key.additionalUserFinish(extLogs, activationCode, pin, callback);
				} else
				{
					key.additionalUserFinishWithSMS(extLogs, smsActivationCode, pin, callback);
				}
			}
		}
	} // End of ActivateAction

	public abstract ActivateAction createActivateAction(IBKey ibKeyClient, String securityCode, String userPin);

	/**
	 * Downloads an image over HTTP and decodes it. Any failure is logged and yields null,
	 * including a non-200 status, an empty body or bytes that cannot be decoded.
	 */
	public Bitmap loadBitmap(String address) {
		Bitmap result = null;
		try
		{
			LOG.debug("loadBitmap() address=" + address);
			final URL url = new URL(address);
			final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			try
			{
				conn.setRequestProperty("Cache-Control", "no-cache");
				// 10 seconds becomes 10000 ms. The same value is used for the connect and read
				// timeouts.
				final int timeoutMillis = (int)TimeUnit.SECONDS.toMillis(10);
				conn.setConnectTimeout(timeoutMillis);
				conn.setReadTimeout(timeoutMillis);

				final int responseCode = conn.getResponseCode();
				LOG.err(" ResponseCode=" + responseCode);

				// Only 200 proceeds; 404 and every other code throw, which lands in the catch
				// below.
				switch (responseCode)
				{
					case HttpURLConnection.HTTP_OK:
						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						throw new IOException("HTTP_NOT_FOUND for: " + address);
					default:
						throw new IOException("HTTP response code: " + responseCode + " for " + address);
				}

				final InputStream is = conn.getInputStream();
				try
				{
					final boolean extLogs = IbKeyModuleBridge.factoryImpl().extLogEnabled();
					if (extLogs)
					{
						final Map<String, List<String>> headerFields = conn.getHeaderFields();
						for (final Map.Entry<String, List<String>> entry : headerFields.entrySet())
							LOG.log(" header[" + entry.getKey() + "]=" + entry.getValue());
					}

					final String contentType = conn.getContentType();
					final int contentLength = conn.getContentLength();
					LOG.debug(" ContentType=" + contentType + "; ContentLength=" + contentLength);

					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					final int bufferSize = 1024;
					final byte[] buffer = new byte[bufferSize];
					int len = 0;
					int totalBytesRead = 0;
					// Reads in 1 KB chunks until end of stream, so the body size does not depend
					// on Content-Length.
					while ((len = is.read(buffer, 0, buffer.length)) != -1)
					{
						if (len > 0)
						{
							totalBytesRead += len;
							out.write(buffer, 0, len);
						}
					}

					if (extLogs)
						LOG.log("Image totalBytesRead=" + totalBytesRead);

					// A body of zero bytes is treated as a failure.
					if (totalBytesRead <= 0)
					{
						throw new IOException("Empty content (len=" + contentLength + ") for " + address);
					}

					// BitmapFactory returns null for bytes it cannot decode; the getWidth call
					// then throws and the catch returns null.
					result = BitmapFactory.decodeByteArray(out.toByteArray(), 0, totalBytesRead);
					LOG.log("bingo image loaded=" + result + "; width=" + result.getWidth() + "; height=" + result.getHeight());
				} finally
				{
					// The stream is closed, and then the connection disconnected, even when
					// reading throws.
					is.close();
				}
			} finally
			{
				conn.disconnect();
			}

		} catch (Exception e)
		{
			LOG.err("load image error: " + e, e);
			result = null;
		}
		return result;
	}
}
