/*
 * Drives a second-factor authentication screen. The constructor binds views from an
 * IAuthActivityProvider, wires listeners, and sets visibility and input rules from the auth type.
 * It also restores any challenge saved earlier. initChallenge pulls a bingo image challenge or a
 * platinum text challenge from the provider's auth processor, stores it in m_bingoChallenge or
 * m_platinumChallenge and renders it. onSaveInstanceStateGuarded persists those two fields so the
 * constructor can redisplay them after recreation. The submit button, the IME Done action and the
 * Enter key all reach onSubmitClick, which hands the typed code back to the provider;
 * onCreateDialog builds dialogs by numeric id, including an adapter-backed picker of one-time-code
 * delivery methods.
 */
package com.lannelor.shared.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthTokenSelectProcessor;
import com.connection.auth2.BaseBingoProcessor;
import com.connection.auth2.BasePlatinumProcessor;
import com.connection.auth2.OneTimePassCodeProcessor;
import com.connection.util.BaseUtils;

import control.Control;
import control.LoginTelemetryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.ArrayUtils;
import utils.NamedLogger;
import utils.S;
import utils.StringUtils;

public class AuthLogic {

	public static final NamedLogger LOG = new NamedLogger("AuthLogic: ");
	/**
	 * Auth types that isSecondFactor accepts; contains() autoboxes the int argument to Integer,
	 * which matches the Integer elements from Arrays.asList.
	 */
	public static final List SECOND_FACTOR_TYPE = new ArrayList(Arrays.asList(1, 2, 3, 4, 7, 8));

	public final TextView m_addsTextView;
	public final View m_addsContainer;
	public final View m_closeButton;
	public final EditText m_submitText;
	public final EditText m_submitTextSecond;
	public final View m_challengeTxt; // "text challenge" - the text string containing things like A123 or the like
	public final View m_bingoInfoTxt; // "bingo message" - "you have to fill card blah blah blah"
	public final View m_textIndexNumbers; // "index numbers": "1, 2, 3, 4, 5"
	public final List m_idsToHide;
	public final boolean m_fromLoginActivity;

	/**
	 * Characters the first code field must hold before the second field is enabled;
	 * showPlatinumChallenge sets it to 4 for a DSA subtype processor and 5 otherwise.
	 */
	public int m_firstPartLength;
	public ImageView m_challengeInfoButton;
	/**
	 * Raw image bytes that showBingoChallenge decodes; a non-null value also tells initChallenge a
	 * challenge was already shown, so a different one clears both fields.
	 */
	public byte[] m_bingoChallenge;
	/**
	 * Text challenge for auth type 4; when it has exactly six non-space characters,
	 * isGoldCardChallenge treats it as a two-field gold card challenge.
	 */
	public String m_platinumChallenge;
	public int m_authType;
	public IAuthActivityProvider m_provider;
	public final View m_changeDevice;
	public final View m_roButton;
	public final View m_roInfo;
	/**
	 * Enables the second field once the first holds at least m_firstPartLength characters, and
	 * focuses it at the moment it becomes enabled; once enabled, this watcher never disables it
	 * again.
	 */
	public final TextWatcher m_submitTextWatcher = new TextWatcherAdapter() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the field itself instead of the s argument, so showPlatinumChallenge can call
			// this with null to evaluate text typed earlier. Example: with m_firstPartLength 5,
			// typing "1234" keeps the second field disabled; the fifth character enables and
			// focuses it.
			String cardCode = m_submitText.getText().toString();
			int length = cardCode.length();
			boolean wasEnabled = m_submitTextSecond.isEnabled();
			if (!wasEnabled) {
				m_submitTextSecond.setEnabled(BaseUtils.isNotNull(cardCode) && length >= m_firstPartLength);
				if (!m_submitTextSecond.hasFocus()) {
					if (wasEnabled != m_submitTextSecond.isEnabled()) {
						m_submitTextSecond.requestFocus();
					}
				}
			}
		}
	};

	/**
	 * Submits on IME Done; it returns true for every action, so other editor actions are consumed
	 * as well.
	 */
	public final TextView.OnEditorActionListener m_onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				onSubmitClick();
			}

			return true;
		}
	};

	/**
	 * Reacts only for the two code fields; Enter submits on key down, and key up or any other key
	 * returns false so default handling continues.
	 */
	public final View.OnKeyListener m_onKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			final int viewId = v.getId();
			if (viewId != m_provider.editAuthCodeViewId() && viewId != m_provider.editAuthCode2ViewId()) return false;

			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				onSubmitClick();
				return true;
			}
			return false;
		}
	};

	/**
	 * The layout must contain the read-only submit and change-device views, because both are used
	 * without null checks. Hide/show runs before the single-button width check because that check
	 * reads the visibility it sets.
	 */
	public AuthLogic(IAuthActivityProvider provider, Bundle savedInstanceState, int[] idsToHide, int[] idsToShow, int authType,
						  boolean challengeMode, boolean fromLoginActivity, final Runnable helpRunnable) {
		m_provider = provider;
		m_authType = authType;
		m_fromLoginActivity = fromLoginActivity;

		final View view = provider.contentView();

		m_submitText = (EditText)view.findViewById(provider.editAuthCodeViewId());
		m_submitText.setOnEditorActionListener(m_onEditorActionListener);
		m_submitText.setOnKeyListener(m_onKeyListener);

		m_submitTextSecond = (EditText)view.findViewById(provider.editAuthCode2ViewId());
		m_addsTextView = (TextView)view.findViewById(R.id.adds_text_view);
		m_addsContainer = view.findViewById(R.id.adds_container);
		m_closeButton = view.findViewById(R.id.close_button_id);
		m_challengeTxt = view.findViewById(R.id.challenge_txt);
		m_bingoInfoTxt = view.findViewById(R.id.text_bingo_message_txt);
		m_textIndexNumbers = view.findViewById(R.id.text_index_numbers);
		// Kept as a list so switchReduceBingoDescription can keep the index-numbers view hidden
		// when the caller asked for that.
		m_idsToHide = ArrayUtils.toIntegerList(idsToHide);

		if (m_addsContainer != null) {
			m_addsContainer.setVisibility(View.GONE);
		}

		TwsToolbar twsToolbar = provider.getTwsToolbar();
		m_challengeInfoButton = twsToolbar.findViewById(R.id.securityCodeHelp);

		if (challengeMode) {
			// show back button
			twsToolbar.setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
		}

		m_challengeInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpRunnable.run();
			}
		});

		hideAndShowWithIds(view, idsToHide, idsToShow);

		if (challengeMode) {
			TextView description = (TextView) view.findViewById(R.id.challenge_description);
			description.setText(Html.fromHtml(L.getString(R.string.CHALLENGE_DESCRIPTION)));
		}

		// if only one button should be on the screen, let it fill width of container
		View submit = view.findViewById(R.id.button_submit);
		View cancel = view.findViewById(R.id.button_cancel);
		// Example: submit VISIBLE and cancel GONE widens submit to MATCH_PARENT. When both are
		// visible or both are hidden, the widths are left as laid out.
		if (submit != null && cancel != null) {
			if (submit.getVisibility() == View.VISIBLE && cancel.getVisibility() != View.VISIBLE) {
				submit.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			} else if (submit.getVisibility() != View.VISIBLE && cancel.getVisibility() == View.VISIBLE) {
				cancel.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			}
		}


		// Restores the challenges only after the views are bound, since both show methods read
		// them; showPlatinumChallenge casts the provider's processor to BasePlatinumProcessor.
		if (savedInstanceState != null) {
			m_bingoChallenge = savedInstanceState.getByteArray("bingoChallenge");
			if (m_bingoChallenge != null)
				showBingoChallenge();

			m_platinumChallenge = savedInstanceState.getString("platinumChallenge");
			if (BaseUtils.isNotNull(m_platinumChallenge))
				showPlatinumChallenge();
		}

		m_roButton = view.findViewById(R.id.auth_read_only_submit);
		m_roButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onB2fRoClick();
			}
		});

		m_roInfo = view.findViewById(R.id.ro_info);
		final Activity activity = m_provider.activity();
		if (m_roInfo != null) {
			m_roInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Id 88 is the one onCreateDialog maps to the ENTER_READ_DESCRIPTION message
					// dialog.
					activity.showDialog(88);
				}
			});
		}

		m_changeDevice = view.findViewById(R.id.auth_change_device);
		m_changeDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideVk();
				m_provider.onChangeDevice();
			}
		});

		final TextView noDsaTextView = (TextView)view.findViewById(R.id.no_dsa_message);
		if (noDsaTextView != null) {
			noDsaTextView.setText(L.getString(R.string.NO_DSA_MESSAGE, "HandyKey"));
		}
		final TextView dsaTextView = (TextView) view.findViewById(R.id.sdsa);
		if (dsaTextView != null) {
			dsaTextView.setText(L.getString(R.string.WAITING_DSA, "HandyKey"));
		}

		// The one-time-code types 7 and 8 accept at most six numeric characters.
		if (isOneTimePassCode(m_authType)) {
			m_submitText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
			m_submitText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		// Only type 8 gets the request-new-code button. Dialog 143 is the delivery-method picker,
		// and it is opened during construction when the processor asks for it immediately.
		if (m_authType == 8)
		{
			final View requestNewOtpCodeButton = view.findViewById(R.id.button_req_new_security_code);
			requestNewOtpCodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_provider.activity() != null) {
						m_provider.activity().showDialog(143);
					}
				}
			});

			BaseAuthProcessor processor = m_provider.authProcessor();
			if (processor instanceof OneTimePassCodeProcessor) {
				final OneTimePassCodeProcessor codeProcessor = (OneTimePassCodeProcessor)processor;
				if (codeProcessor.showRequestSecurityCodeImmediately()) {
					activity.showDialog(143);
				}
			}
		}

		// Runs after the OTP block, so in challenge mode both fields end up numeric whatever the
		// auth type.
		if (challengeMode) {
			m_submitText.setInputType(InputType.TYPE_CLASS_NUMBER);
			m_submitTextSecond.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}

	/**
	 * Example: 4 gives true and 5 gives false, since 5 is not in SECOND_FACTOR_TYPE.
	 */
	public static boolean isSecondFactor(int authType) {
		return SECOND_FACTOR_TYPE.contains(authType);
	}

	/**
	 * Finishes the activity and returns true when there is no processor (auth already passed) or
	 * when the processor is a token-select one (change device); callers should stop setting up on
	 * true.
	 */
	public static boolean finishIfAlreadyAuthenticated(BaseAuthProcessor authProcessor, Activity activity) {
		String errorDescr = null;
		if (authProcessor == null) {
			errorDescr = "Abort due to already passed auth! ";
		} else if (authProcessor instanceof BaseAuthTokenSelectProcessor) {
			errorDescr = "Abort due \"CHANGE DEVICE\"! ";
		}

		if (BaseUtils.isNotNull(errorDescr)) {
			S.log(errorDescr + activity);
			activity.finish();
			return true;
		}
		return false;
	}

	/**
	 * Uses the first code field's window token, so that field must be attached for the keyboard to
	 * close.
	 */
	public final void hideVk() {
		final Context context = m_provider.contentView().getContext();

		//hiding virtual keyboard to focus on the text
		BaseUIUtil.hideVK(context, m_submitText.getWindowToken());
	}

	/**
	 * Hides first, then shows, so an id in both arrays ends up visible. The read-only panel is an
	 * exception: if it is in idsToHide it stays hidden; otherwise the client's allowB2FRO decides
	 * its visibility after both loops, overriding idsToShow.
	 */
	public static void hideAndShowWithIds(View view, int[] idsToHide, int[] idsToShow) {
		boolean removeReadOnly = false;
		for (int idToHide : idsToHide) {
			final View viewToHide = view.findViewById(idToHide);
			if (viewToHide != null)
				viewToHide.setVisibility(View.GONE);
			if (removeReadOnly || idToHide == R.id.auth_read_only_panel) {
				removeReadOnly = true;
			}
		}

		for (int idToShow : idsToShow) {
			final View viewToShow = view.findViewById(idToShow);
			if (viewToShow != null) {
				viewToShow.setVisibility(View.VISIBLE);
			}
		}

		if (!removeReadOnly) {
			final View roOff = view.findViewById(R.id.auth_read_only_panel);
			if (roOff != null) roOff.setVisibility(SharedFactory.getClient().allowB2FRO() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * toDescription shows the challenge text and hides the bingo info and index numbers; false
	 * does the reverse, but index numbers stay hidden when listed in m_idsToHide. The help button
	 * shows if either flag is true.
	 */
	public void switchReduceBingoDescription(boolean toDescription, boolean confirmAddedDescription) {
		m_challengeInfoButton.setVisibility(toDescription || confirmAddedDescription ? View.VISIBLE : View.GONE);

		if (m_challengeTxt != null) {
			m_challengeTxt.setVisibility(toDescription ? View.VISIBLE : View.GONE);
		}

		if (m_bingoInfoTxt != null) {
			m_bingoInfoTxt.setVisibility(toDescription ? View.GONE : View.VISIBLE);
		}

		if (m_textIndexNumbers != null) {
			int indexNumbersId = m_textIndexNumbers.getId();
			m_textIndexNumbers.setVisibility(toDescription || m_idsToHide.contains(indexNumbersId) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Does nothing without the ads text view; when it exists, the close button and container are
	 * assumed present too.
	 */
	public void showAdds(final Intent intent) {
		if (m_addsTextView == null) {
			return;
		}
		m_closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing hides the banner, clears the intent flag so it is not shown again from
				// that intent, and marks the ads cycle done.
				m_addsContainer.setVisibility(View.GONE);
				intent.putExtra("show.dsa.ads", false);
				ADsaManager.markDsaAdsCycleDone();
			}
		});

		m_addsContainer.setVisibility(View.VISIBLE);
		final String advertisementText = L.getWhiteLabeledString(R.string.TWO_FACTOR_ADVERTISEMENT, "${keyApp}");

		m_addsTextView.setText(advertisementText);
	}

	/**
	 * Acts only for type 4. With a DSA subtype processor whose SDSA check returns STANDALONE, it
	 * builds a JSON request, encodes it web-safe base64 and passes it to ADsaManager.startSdsa;
	 * any other check result does nothing.
	 */
	public void doOnePass() {
		LOG.log("doOnePass()");
		switch (m_authType) {
			case 4: {
				final BasePlatinumProcessor authProcessor = (BasePlatinumProcessor)m_provider.authProcessor();
				if (ADsaManager.isDsaSubType(authProcessor)) {
					final String verifier = authProcessor.verifier();
					final ADsaManager.DsaChallengeProcessor sdsaAvailable = ADsaManager.isSdsaAvailable(authProcessor.challenge(), verifier);

					LOG.log(" sdsaAvailable=" + sdsaAvailable, true);
					if (sdsaAvailable == ADsaManager.DsaChallengeProcessor.STANDALONE) {
						final int tokenSubtype = authProcessor.tokenSubtype();

						final List tokensList = authProcessor.tokensProtocolList();
						// Example: a token list of two entries makes this true and adds the
						// "chgdev" field; null or a single token leaves it out.
						final boolean hasManyTokenList = !S.isNull(tokensList) && tokensList.size() > 1;

						// Verifier, subtype and token list are logged only when logAuthSecrets
						// allows it.
						if (AuthenticationHandler.logAuthSecrets()) {
							StringBuilder logMsg = new StringBuilder(" verifier=").append(verifier).append(" tokenSubType=").append(tokenSubtype);
							if (hasManyTokenList)
								logMsg.append(";tokens list=").append(tokensList);
							LOG.log(logMsg.toString(), true);
						}

						S.log("IbKey is not activated", true);
						StringBuilder json = new StringBuilder();
						json.append("{");

						// Uses the stored m_platinumChallenge rather than the processor's
						// challenge, so initChallenge or state restore must already have set it.
						json.append("\"challenge\":\"" + m_platinumChallenge + "\"");
						json.append(",\"tokenSubtype\":" + tokenSubtype + ",\"verifier\":\"" + verifier + "\"");

						json.append(",\"callback\":\"httws://DSA/\"");
						if (hasManyTokenList) {
							json.append(",\"chgdev\": \"enabled\"");
						}
						json.append("}");

						final String base64data = ADsaManager.encodeWebSafeBase64(json.toString());
						if (AuthenticationHandler.logAuthSecrets()) {
							LOG.log(" json=" + json + "  base64str=" + base64data, true);
						}
						ADsaManager.startSdsa(m_provider.activity(), base64data);
					}
				}
			} break;
		}
	}

	/**
	 * Creates a dialog select OTP delivery method.
	 */
	public final Dialog createRequestOtpNewSecurityCodeDialog()
	{
		// Returns null, so no dialog is created, when the current processor is not a one-time-code
		// processor.
		final BaseAuthProcessor authProcessor = m_provider.authProcessor();
		if (!(authProcessor instanceof OneTimePassCodeProcessor))
		{
			S.err("AuthLogic:reqNewCode failed due wrong processor.");
			return null;
		}

		final OneTimePassCodeProcessor otpProcessor =(OneTimePassCodeProcessor)authProcessor;
		final AuthenticationMessageSWTK.SwtkConfig swtkConfig = otpProcessor.subType();
		final Activity activity = m_provider.activity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(true);
		final View titleView = LayoutInflater.from(activity).inflate(R.layout.app_compat_dialog_title, null);
		builder.setCustomTitle(titleView).setCancelable(true);

		TextView title = (TextView)titleView.findViewById(R.id.title);
		TextView subTitle = (TextView)titleView.findViewById(R.id.subtitle);

		// Only the subtitle's top margin changes, to component_med_gap; the other three margins
		// are kept.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)subTitle.getLayoutParams();
		lp.setMargins(lp.leftMargin,
				L.getDimensionPixels(R.dimen.component_med_gap),
				lp.rightMargin, lp.bottomMargin);

		title.setText(R.string.PICK_YOUR_DELIVERY_METHOD);
		subTitle.setText(swtkConfig.deliveryDescr());

		final OneTimePassCodeDeliveryAdapter adapter = new OneTimePassCodeDeliveryAdapter(activity, swtkConfig);
		// The click handler reads the provider's processor again at click time instead of reusing
		// otpProcessor from dialog creation.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (!(m_provider.authProcessor() instanceof OneTimePassCodeProcessor))
						{
							S.err("AuthLogic.createRequestOtpNewSecurityCodeDialog: incorrect processor");
							return;
						} else
						{
							// Methods 1, 2 and 4 request text, voice or email delivery and return.
							// An unknown method or a negative which is logged and falls through to
							// the toast asking the user to pick; a wrong processor returns without
							// a toast.
							if (which >= 0)
							{
								OneTimePassCodeProcessor processor = (OneTimePassCodeProcessor)m_provider.authProcessor();
								OneTimePassCodeDeliveryAdapter.DeliveryMethod deliveryMethodContext = (OneTimePassCodeDeliveryAdapter.DeliveryMethod)adapter.getItem(which);
								int deliveryMethod = deliveryMethodContext.m_deliveryMethod;
								if (deliveryMethod == 1)
								{
									processor.onTextDeliveryRequested();
									return;
								}
								else if (deliveryMethod == 2)
								{
									processor.onVoiceDeliveryRequested();
									return;
								}
								else if (deliveryMethod == 4)
								{
									processor.onEmailDeliveryRequested();
									return;
								}
								else
								{
									S.err("AuthLogic.createRequestOtpNewSecurityCodeDialog: unknown delivery method is selected by user.");
								}
							} else
							{
								S.err("AuthLogic.createRequestOtpNewSecurityCodeDialog: non delivery method selector button is clicked by user.");
							}
						}

						Toast.makeText(activity, R.string.PICK_YOUR_DELIVERY_METHOD, Toast.LENGTH_LONG).show();
					}
				});

		return builder.create();
	}

	/**
	 * A null processor yields MERGED_NOT_ACTIVATED. A non-null argument must be a
	 * BasePlatinumProcessor, or the cast throws ClassCastException.
	 */
	public static ADsaManager.DsaChallengeProcessor isSdsaAvailable(BaseAuthProcessor authProcessor) {
		final BasePlatinumProcessor platinumProcessor = (BasePlatinumProcessor)authProcessor;
		if (platinumProcessor != null) {
			final String verifier = platinumProcessor.verifier();
			return ADsaManager.isSdsaAvailable(platinumProcessor.challenge(), verifier);
		}
		return ADsaManager.DsaChallengeProcessor.MERGED_NOT_ACTIVATED;
	}

	/**
	 * Keys match those the constructor reads back; a null value is stored as null and skipped on
	 * restore.
	 */
	public void onSaveInstanceStateGuarded(Bundle outState) {
		outState.putByteArray("bingoChallenge", m_bingoChallenge);
		outState.putString("platinumChallenge", m_platinumChallenge);
	}

	/**
	 * Does nothing without a processor or for types other than 1 and 4. An identical challenge
	 * returns early; a new one replaces a previous one and clears both fields, while a first
	 * challenge leaves typed text alone.
	 */
	public void initChallenge() {
		final BaseAuthProcessor authProcessor = m_provider.authProcessor();

		if (authProcessor == null) {
			LOG.log(".initChallenge(): authProcessor is null");
			return;
		}

		switch (m_authType) {
			case 1: {
				if (!(authProcessor instanceof BaseBingoProcessor)) {
					LOG.err(".initChallenge(), AUTHENTICATION_BINGO, can not cast authProcessor  with type " + authProcessor.logName());
					break;
				}

				final byte[] challenge = ((BaseBingoProcessor)authProcessor).challenge();

				final byte[] bingoChallenge = m_bingoChallenge;
				// Arrays.equals compares contents, so a re-sent image with the same bytes is not
				// redrawn.
				if (bingoChallenge != null && Arrays.equals(bingoChallenge, challenge)) return;

				boolean needToReset = bingoChallenge != null;

				m_bingoChallenge = challenge;

				showBingoChallenge();

				if (needToReset) {
					m_submitText.setText("");
					m_submitTextSecond.setText("");
				}
				break;
			}
			case 4: {
				if (!(authProcessor instanceof BasePlatinumProcessor)) {
					LOG.err(".initChallenge(), AUTHENTICATION_PLATINUM, can not cast authProcessor  with type " + authProcessor.logName());
					break;
				}

				final String challenge = ((BasePlatinumProcessor)authProcessor).challenge();

				final String existedChallenge = m_platinumChallenge;
				// A null or empty stored challenge never counts as equal, so the first challenge
				// is always shown.
				if (!BaseUtils.isNull(existedChallenge) && BaseUtils.equals(existedChallenge, challenge)) return;

				boolean needToReset = BaseUtils.isNotNull(existedChallenge);

				m_platinumChallenge = challenge;

				showPlatinumChallenge();

				if (needToReset) {
					m_submitText.setText("");
					m_submitTextSecond.setText("");
				}
				break;
			}
		}
	}

	/**
	 * For a DSA subtype whose challenge verifies, nothing is rendered and only a log is written.
	 * Otherwise the text is shown as "Challenge: " plus the value forced left-to-right. A gold
	 * card challenge also reveals a second, initially disabled field.
	 */
	public final void showPlatinumChallenge() {
		final BasePlatinumProcessor platinumProcessor = (BasePlatinumProcessor)m_provider.authProcessor();
		final boolean DSA_subtype = ADsaManager.isDsaSubType(platinumProcessor);
		if (DSA_subtype) {
			final ADsaManager.DsaChallengeProcessor sdsaAvailable = isSdsaAvailable(platinumProcessor);

			if (sdsaAvailable.challengeVerified()) {
				LOG.log("AUTHENTICATION_SDSA m_platinumChallenge=" + m_platinumChallenge, true);

				return;
			}
		}

		final TextView challeneTextView = getTextView(m_provider.textChallengeViewId());
		final CharSequence challengeLTR = BaseUIUtil.forceLTRTextDirection(m_platinumChallenge);
		final CharSequence challengeAndSeparator =  StringUtils.concatAll(L.getString(R.string.CHALLENGE), ": ", challengeLTR);
		challeneTextView.setText(challengeAndSeparator);

		if (isGoldCardChallenge()) {
			S.log("Auth 'Gold Card': challenge received - displaying 'Security Code' second field.");
			m_submitTextSecond.setEms(5);
			m_submitText.setEms(5);
			m_submitTextSecond.setVisibility(View.VISIBLE);
			m_submitTextSecond.setEnabled(false);
			// Example: a non-DSA gold card needs five characters in the first field before the
			// second unlocks; a DSA one needs four.
			m_firstPartLength = DSA_subtype ? 4 : 5;

			// note that we must add all the TextChangedListeners AFTER setText(), above, because
			// otherwise setText() would trigger an unwanted (for us) loop in onTextChanged method
			m_submitText.addTextChangedListener(m_submitTextWatcher);
			// Called directly so text already in the first field, such as after state restore,
			// enables the second field at once.
			m_submitTextWatcher.onTextChanged(null, 0, 0, 0);
			m_submitTextSecond.setOnEditorActionListener(m_onEditorActionListener);
			m_submitTextSecond.setOnKeyListener(m_onKeyListener);
		}
	}

	public TextView getTextView(int viewId) {
		return (TextView)m_provider.contentView().findViewById(viewId);
	}

	/**
	 * Null counts as empty, and spaces are removed before counting: "123 456" gives 6 and true,
	 * while "A12345B" gives 7 and false.
	 */
	public final boolean isGoldCardChallenge() {
		return BaseUtils.notNull(m_platinumChallenge).replaceAll(" ", "").length() == 6;
	}

	public final void showBingoChallenge() {
		// m_bingoChallenge must be non-null because its length is read; the bytes are decoded as
		// an image and may be adjusted before display.
		final Bitmap bitmap = BaseUIUtil.adjustBitmapWithTextIfNeeded(BitmapFactory.decodeByteArray(m_bingoChallenge, 0, m_bingoChallenge.length));
		ImageView imageChallenge = (ImageView)m_provider.contentView().findViewById(m_provider.imageChallengeViewId());
		imageChallenge.setImageBitmap(bitmap);
	}

	/**
	 * Performs the proper actions when the user clicks the "Submit" button (or, equivalently, hits the ENTER button while editing
	 * the text field).
	 */
	public void onSubmitClick() {
		final String codeAsTrimmedString = m_submitText.getText().toString().trim();
		// Resumes the auth timeout monitor before handing the code to the provider.
		Control.instance().connection().authTimeoutMonitor().resume();
		hideVk();
		final String authCode;
		// Gold card codes join both fields without a separator: "12345" and "6789" give
		// "123456789".
		if (isGoldCardChallenge()) {
			String cardValue2 = m_submitTextSecond.getText().toString().trim();
			authCode = codeAsTrimmedString + cardValue2;
		}
		else {
			authCode = codeAsTrimmedString;
		}

		m_provider.onAuthCodeSubmit(authCode);
	}

	public void onB2fRoClick() {
		hideVk();
		Control.instance().connection().authTimeoutMonitor().resume();
		m_provider.onB2fRoClick();
	}

	/**
	 * Id 85 is the bingo info message, 88 the read-only description and 143 the delivery picker;
	 * any other id returns null.
	 */
	public Dialog onCreateDialog (int dialogId) {
		if (dialogId == 85) {
			return BaseUIUtil.createMessageDialog(m_provider.activity(), R.string.BINGO_LOGIN_INFO_MESSAGE, null);
		} else if (dialogId == 88) {
			return BaseUIUtil.createMessageDialog(m_provider.activity(), R.string.ENTER_READ_DESCRIPTION, null);
		} else if (dialogId == 143) {
			return createRequestOtpNewSecurityCodeDialog();
		}

		return null;
	}

	public static void finish(boolean clean) {
		finish(clean, null);
	}

	/**
	 * Stops the background disconnect checker, logs the application out with the clean flag,
	 * finishes the activity if one is given, and reports the cancel to login telemetry.
	 */
	public static void finish(boolean clean, Activity activity) {
		ADsaManager.stopBackgroundDisconnectChecker();
		BaseClient.instance().applicationLogOut(clean);
		if (activity != null)
			activity.finish();

		LoginTelemetryManager.getInstance().secondSecondFactorCanceled();
	}

	public void showSelectDevice(boolean isChangeDevice) {
		m_changeDevice.setVisibility(isChangeDevice ? View.VISIBLE : View.GONE);
	}

	/**
	 * forResponseCode takes precedence; otherwise forCode chooses between ENTER_CODE and
	 * CARD_VALUES.
	 */
	public void applyCardValuesHint(boolean forCode, boolean forResponseCode) {
	    int valuesHint;
	    if (forResponseCode) {
            valuesHint = R.string.ENTER_RESPONSE_CODE;
        } else {
            valuesHint = forCode ? R.string.ENTER_CODE : R.string.CARD_VALUES;
        }
		m_submitText.setHint(L.getString(valuesHint));
	}

	/**
	 * Checks is one time password code is a type of authentication request.
	 * @param authType authentication type.
	 * @return true if auth is password code implemented.
	 */
	public static boolean isOneTimePassCode(int authType) {
		// Example: 7 and 8 give true; the constructor then limits the code field to six digits.
		return authType == 7 || authType == 8;
	}

	public boolean fromLoginActivity() {
		return m_fromLoginActivity;
	}

	/**
	 * Lists the delivery methods the config supports, always in the order text, voice, email.
	 * Dialog click positions index this list, and the listener reads each item's m_deliveryMethod.
	 */
	public static class OneTimePassCodeDeliveryAdapter extends BaseAdapter
	{
		public static class DeliveryMethod
		{
			public final int m_deliveryMethod;
			public final String m_text;
			public final int m_drawableId;

			public DeliveryMethod(int value, String txt, int id)
			{
				m_deliveryMethod = value;
				m_text = txt;
				m_drawableId = id;
			}
		}

		public OneTimePassCodeDeliveryAdapter(Context context, AuthenticationMessageSWTK.SwtkConfig deliveryMethods)
		{
			// Same as Context.LAYOUT_INFLATER_SERVICE.
			m_inflater = (LayoutInflater)context.getSystemService("layout_inflater");
			// Sized by the supported-method count; the three checks below decide which entries are
			// actually added.
			m_deliveryMethods = new ArrayList<DeliveryMethod>(deliveryMethods.getSupportedDeliveryMethodCount());

			if (deliveryMethods.supportsTextDelivery())
			{
				m_deliveryMethods.add(new DeliveryMethod(1, L.getString(R.string.TEXT), R.drawable.baseline_textsms_black));
			}

			if (deliveryMethods.supportsVoiceDelivery())
			{
				m_deliveryMethods.add(new DeliveryMethod(2, L.getString(R.string.VOICE),R.drawable.baseline_phone_black));
			}

			if (deliveryMethods.supportsEmailDelivery())
			{
				m_deliveryMethods.add(new DeliveryMethod(4, L.getString(R.string.EMAIL),R.drawable.featurerequest));
			}

		}

		@Override
		public int getCount()
		{
			return m_deliveryMethods.size();
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public Object getItem(int i)
		{
			return m_deliveryMethods.get(i);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup)
		{
			View v = convertView;
			ViewHolder holder;
			// Inflates and tags a holder only for new rows; recycled rows reuse the holder stored
			// in their tag.
			if (convertView == null) {
				v = m_inflater.inflate(R.layout.image_and_text, null);
				holder = new ViewHolder((TextView) v.findViewById(R.id.text), (ImageView) v.findViewById(R.id.image));
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			DeliveryMethod data = (DeliveryMethod)getItem(position);

			holder.m_text.setText(data.m_text);
			holder.m_image.setImageResource(data.m_drawableId);
			return v;
		}

		public final LayoutInflater m_inflater;
		public final ArrayList<DeliveryMethod> m_deliveryMethods;
	}

	/**
	 * Caches a row's text and image views so getView can rebind recycled rows without lookups.
	 */
	public static class ViewHolder {
		public final TextView m_text;
		public final ImageView m_image;

		public ViewHolder(TextView text, ImageView bitmap) {
			m_image = bitmap;
			m_text = text;
		}
	}

	/**
	 * Supplies the host activity, current auth processor, toolbar, content view and view ids that
	 * AuthLogic reads, and receives the read-only login click.
	 */
	public interface IAuthActivityProvider extends ADsaManager.IOnADsaManagerCallback {
		Activity activity();
		BaseAuthProcessor authProcessor();
		TwsToolbar getTwsToolbar();
		View contentView();
		int editAuthCodeViewId();
		int editAuthCode2ViewId();
		int imageChallengeViewId();
		int textChallengeViewId();
		void onB2fRoClick();
	}
}
