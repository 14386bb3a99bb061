/*
 * Shows the IB Key challenge screen: it either collects a challenge string to generate a response
 * or offers a login button, and it shows the resulting passcode for a limited time. A creator
 * bundle carries the mode and two optional button flags; the view setup reads them, and each
 * button forwards to the listener set through setOnIbKeyChallengeFragmentListener. The host
 * delivers results back through setPasscode, clearPasscode, firstUser and challengeValidity. The
 * passcode text and its start time are kept in fields and in the saved state, so a recreated view
 * can show the passcode again for only the time that is left.
 */
package com.lannelor.activity.ibkey.challenge;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.IValidationResult;

import utils.S;

/**
 * Buttons call listener methods only while the fragment is resumed and a listener is set;
 * otherwise the click is dropped.
 */
public class IbKeyChallengeFragment extends IbKeyBaseFragment {

    // interfaces ------------------------------------------------------------------------------------------------------

    public interface OnIbKeyChallengeFragmentListener {
        void onPasscodeOrLoginClicked(String challenge);
        void onEnableUserClicked();
        void onChangePinClicked();
        void onNamePlateClicked();
        void onChangeDeviceClicked();
        void onEnterReadOnlyClicked();
    }

    // constants -------------------------------------------------------------------------------------------------------

    private final static String CHALLENGE_MODE = "challengeMode";
    private final static String CHANGE_DEVICE = "changeDevice";
    private final static String READ_ONLY = "readOnly";

    private final static String TIMESTAMP = "timeStamp";
    private final static String PASSCODE = "passcode";

    /**
     * How long a generated passcode stays visible, in milliseconds. Its negation is also the "no
     * passcode" timestamp: -60000 + 60000 - now is never positive, so nothing is shown.
     */
    private final static long VISIBILITY_TIME = 60000L;

    // data ------------------------------------------------------------------------------------------------------------

    private TextInputLayout m_challengeIL;
    private TextView m_passcodeTV;
    private Button m_passcodeBtn;
    private View m_responseStringHolder;
    private CountDownTimer m_timer;

    private View m_enableUserBtn;
    private View m_changePinBtn;
    private TextView m_addEnableUser;

    private CharSequence m_passcode;
    /**
     * SystemClock.elapsedRealtime() when the passcode was set, or -VISIBILITY_TIME when there is
     * none; before either happens it is 0.
     */
    private long m_timeStamp;
    /**
     * Kept so a view created after firstUser(...) was called still shows the right label.
     */
    private boolean m_firstUser;

    private OnIbKeyChallengeFragmentListener m_listener;

    // Bundle creators -------------------------------------------------------------------------------------------------

    public static Bundle createBundle(IbKeyChallengeMode ibKeyChallengeMode) {
        Bundle bundle = new Bundle();
        bundle.putInt(CHALLENGE_MODE, ibKeyChallengeMode.ordinal());
        return bundle;
    }

    public static Bundle createBundle(IbKeyChallengeMode ibKeyChallengeMode, boolean changeDevice, boolean readOnly) {
        Bundle bundle = new Bundle();
        bundle.putInt(CHALLENGE_MODE, ibKeyChallengeMode.ordinal());
        bundle.putBoolean(CHANGE_DEVICE, changeDevice);
        bundle.putBoolean(READ_ONLY, readOnly);
        return bundle;
    }

    // view management -------------------------------------------------------------------------------------------------

    @Override
    public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.ibkey_challenge_fragment, container, false);

        v.findViewById(R.id.namePlate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_listener != null && isResumed()) {
                    m_listener.onNamePlateClicked();
                }
            }
        });

        m_responseStringHolder = v.findViewById(R.id.response_string_holder);
        m_passcodeTV = m_responseStringHolder.findViewById(R.id.passcodeTextView);
        m_passcodeTV.setTextIsSelectable(true);
        // Must run after m_responseStringHolder is assigned, since the copy button is looked up
        // inside it.
        initPasscodeCopyButton();

        m_challengeIL = v.findViewById(R.id.challengeInputLayout);

        m_addEnableUser = v.findViewById(R.id.addEnableUser);
        // Applies a firstUser value that may have been set before this view existed.
        firstUser(m_firstUser);

        m_passcodeBtn = v.findViewById(R.id.generatePasscodeLoginButton);
        m_passcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseUIUtil.hideSoftKeyboard(view);
                doGenerate();
            }
        });

        m_enableUserBtn = v.findViewById(R.id.enableUserButton);
        m_enableUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_listener != null && isResumed()) {
                    m_listener.onEnableUserClicked();
                }
            }
        });

        m_changePinBtn = v.findViewById(R.id.changePinButton);
        m_changePinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_listener != null && isResumed()) {
                    m_listener.onChangePinClicked();
                }
            }
        });

        final View changeDeviceButton = v.findViewById(R.id.changeDeviceButton);
        // These two buttons are wired only when their argument flag is true and are hidden
        // otherwise.
        if (getArguments().getBoolean(CHANGE_DEVICE, false) == true) {
            changeDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_listener != null && isResumed()) {
                        m_listener.onChangeDeviceClicked();
                    }
                }
            });
        } else {
            changeDeviceButton.setVisibility(View.GONE);
        }

        final View readOnlyButton = v.findViewById(R.id.readOnlyButton);
        if (getArguments().getBoolean(READ_ONLY, false) == true) {
            readOnlyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (m_listener != null && isResumed()) {
                        m_listener.onEnterReadOnlyClicked();
                    }
                }
            });
        } else {
            readOnlyButton.setVisibility(View.GONE);
        }

        // Runs after every view field is found, because applyMode sets their visibility.
        applyMode(getChallengeMode());

        // A passcode is restored from saved state only when a state bundle exists and the
        // timestamp is not the cleared sentinel. After clearPasscode the sentinel makes the bundle
        // ignored, and with no bundle the timestamp is reset so nothing is shown.
        if (m_timeStamp != -VISIBILITY_TIME && savedInstanceState != null) {
            m_passcode = savedInstanceState.getCharSequence(PASSCODE);
            m_timeStamp = savedInstanceState.getLong(TIMESTAMP);
        } else {
            m_timeStamp = -VISIBILITY_TIME;
        }

        m_passcodeTV.setText(m_passcode);
        // The cast relies on setTextIsSelectable(true) at the start, which makes the view keep its
        // text as a Spannable.
        Selection.selectAll((Spannable) m_passcodeTV.getText());

        // Remaining time, e.g. set at 100000 ms and now 130000 ms: 100000 + 60000 - 130000 =
        // 30000, so the holder is shown and hidden after 30 s.
        final long passcodeLeftTime = m_timeStamp + VISIBILITY_TIME - SystemClock.elapsedRealtime();
        if (passcodeLeftTime > 0) {
            m_responseStringHolder.setVisibility(View.VISIBLE);
            startTimer(passcodeLeftTime);
        } else {
            m_responseStringHolder.setVisibility(View.GONE);
        }

        return v;
    }

    private void initPasscodeCopyButton() {
        final View passCodeCopyBtn = m_responseStringHolder.findViewById(R.id.passcodeCopyImageView);
        // The hit rect depends on the button's layout position, so the touch delegate is rebuilt
        // on every layout change and removed when the button has no size.
        passCodeCopyBtn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect hitRect = new Rect();
                v.getHitRect(hitRect);
                View touchDelegateView = (View) v.getParent();
                if (!hitRect.isEmpty()) {
                    // A negative inset grows the rectangle outward on every side by the
                    // ibKey_touch_extension size.
                    int dimension = v.getResources().getDimensionPixelSize(R.dimen.ibKey_touch_extension) * -1;
                    hitRect.inset(dimension, dimension);
                    touchDelegateView.setTouchDelegate(new TouchDelegate(hitRect, v));
                } else {
                    touchDelegateView.setTouchDelegate(null);
                }
            }
        });
        passCodeCopyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Remove spaces
                final String textToCopy = m_passcodeTV.getText().toString().replace(" ", "");
                final String label = v.getResources().getString(R.string.RESPONSE_STRING);
                BaseUIUtil.copyToClipboard(v.getContext(), BaseUtils.notNull(textToCopy), label);
                Toast.makeText(v.getContext(), R.string.IBKEY_CHALLENGE_RESPONSE_COPIED, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // Adds a listener from the base class that clears the challenge field's error state when
        // its text changes.
        addClearingTextChangedListener(m_challengeIL);
    }

    private IbKeyChallengeMode getChallengeMode() {
        // A bundle without the key gives ordinal 0, which is PIN.
        return IbKeyChallengeMode.values()[getArguments().getInt(CHALLENGE_MODE)];
    }

    /**
     * The interval equals the total time in startTimer, so onTick does no work and the timer only
     * serves to hide the holder once the time is up.
     */
    public class PasscodeCountDownTimer extends CountDownTimer {
        public PasscodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            setPasscodeHolderVisibility(View.GONE);
        }
    }

    /**
     * PIN-type modes hide the challenge input and user buttons and make the main button a login
     * button; PIN_AND_CHALLENGE shows them and lets the keyboard action generate a response.
     */
    private void applyMode(IbKeyChallengeMode ibKeyChallengeMode) {
        if (ibKeyChallengeMode == IbKeyChallengeMode.PIN || ibKeyChallengeMode == IbKeyChallengeMode.PIN_SEAMLESS || ibKeyChallengeMode == IbKeyChallengeMode.CONTACT_US_PIN) {
            m_responseStringHolder.setVisibility(View.GONE);
            m_challengeIL.setVisibility(View.GONE);
            m_addEnableUser.setVisibility(View.GONE);
            m_enableUserBtn.setVisibility(View.GONE);
            m_changePinBtn.setVisibility(View.GONE);
            m_passcodeBtn.setText(L.getString(R.string.LOG_IN));
        } else if (ibKeyChallengeMode == IbKeyChallengeMode.PIN_AND_CHALLENGE) {
            m_responseStringHolder.setVisibility(View.GONE);
            m_challengeIL.setVisibility(View.VISIBLE);
            m_addEnableUser.setVisibility(View.VISIBLE);
            m_enableUserBtn.setVisibility(View.VISIBLE);
            m_changePinBtn.setVisibility(View.VISIBLE);
            m_passcodeBtn.setText(L.getString(R.string.IBKEY_GENERATE_RESPONSE_));
            BaseUIUtil.setEditorAction(getContext(), m_challengeIL.getEditText(),
                    new Runnable() {
                        @Override
                        public void run() {
                            doGenerate();
                        }
                    });
        } else {
            S.err("Unexpected Challenge Mode is applied to Challenge Fragment: " + ibKeyChallengeMode.name() + ". It should be impossible.");
        }
    }

    /**
     * Reads the challenge field even in PIN modes, where it is hidden, and passes its text to the
     * listener. Nothing is sent when there is no listener, the fragment is not resumed, or the
     * layout has no EditText.
     */
    private void doGenerate() {
        if (m_listener == null) {
            S.warning("doGenerate triggered by user event (e.g. enter at keyboard) when Fragment's listener is null, so it's ignored.");
            return;
        }
        Editable text = null;
        EditText et = m_challengeIL.getEditText();
        if (et != null) {
            text = et.getText();
        }
        if (!isResumed() || text == null) {
            S.warning("doGenerate triggered by user event (e.g. enter at keyboard) when fragment is not resumed or user input text is null, so it's ignored.");
            return;
        }
        S.log("doGenerate triggered by user event (e.g. enter at keyboard).", true);
        m_listener.onPasscodeOrLoginClicked(text.toString());
    }

    // timer methods ---------------------------------------------------------------------------------------------------

    private void cancelTimer() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    /**
     * Any running timer is cancelled first, so an earlier countdown cannot hide a newer passcode
     * early.
     */
    private void startTimer(long passcodeLeftTime) {
        cancelTimer();
        m_timer = new PasscodeCountDownTimer(passcodeLeftTime, passcodeLeftTime);
        m_timer.start();
    }

    // lifecycle -------------------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putCharSequence(PASSCODE, m_passcode);
        outState.putLong(TIMESTAMP, m_timeStamp);
    }

    @Override
    public void onDestroyViewGuarded() {
        // The timer is cancelled before the views are released, and the null fields make the
        // passcode helpers skip UI work until a new view exists.
        cancelTimer();
        m_responseStringHolder = null;
        m_challengeIL = null;
        m_passcodeTV = null;
        m_addEnableUser = null;
        m_enableUserBtn = null;
        m_changePinBtn = null;
        m_passcodeBtn = null;
        super.onDestroyViewGuarded();
    }

    // passcode management ---------------------------------------------------------------------------------------------

    private void setPasscodeTV() {
        if (m_passcodeTV != null) {
            m_passcodeTV.setText(m_passcode);
            Selection.selectAll((Spannable) m_passcodeTV.getText());
        }
    }

    private void setPasscodeHolderVisibility(final int visibility) {
        if (m_responseStringHolder != null) {
            m_responseStringHolder.setVisibility(visibility);
        }
    }

    private void requestPasscodeHolderFocus() {
        if (m_responseStringHolder != null) {
            // clear first so that the focus request takes effect even if the holder is already focused
            m_responseStringHolder.clearFocus();
            m_responseStringHolder.requestFocus();
        }
    }

    /**
     * Resets to the sentinel timestamp so that a view recreated later neither restores nor shows
     * the old passcode.
     */
    public void clearPasscode() {
        cancelTimer();
        m_timeStamp = -VISIBILITY_TIME;
        m_passcode = null;
        setPasscodeTV();
        setPasscodeHolderVisibility(View.GONE);
    }

    /**
     * passcode must be non-null. A space is inserted after the fourth character only when it is
     * longer than four, e.g. "12345678" becomes "1234 5678" while "1234" stays as is. The
     * timestamp is taken first so that saved state matches the new 60 s window.
     */
    public void setPasscode(CharSequence passcode) {
        m_timeStamp = SystemClock.elapsedRealtime();
        final StringBuilder passcodeBuilder = new StringBuilder(passcode);

        //Espaco passcode
        if (passcodeBuilder.length() > 4) {
            passcodeBuilder.insert(4, " ");
        }

        m_passcode = passcodeBuilder.toString();
        setPasscodeTV();
        setPasscodeHolderVisibility(View.VISIBLE);
        requestPasscodeHolderFocus();
        startTimer(VISIBILITY_TIME);
    }

    /**
     * Can be called before or after the view exists; the flag is stored and the label is updated
     * only if the view is present.
     */
    public void firstUser(boolean firstUser) {
        S.debug("IbKeyChallengeFragment.onResumeGuarded firstUser=" + firstUser);

        m_firstUser = firstUser;

        if (m_addEnableUser != null) {
            m_addEnableUser.setText(firstUser ? R.string.IBKEY_ENABLE_USER : R.string.ADD_USER);
        }
    }

    /**
     * Shows or clears the challenge field's error according to the validation result.
     */
    public void challengeValidity(IValidationResult vr) {
        setEditTextErrorState(m_challengeIL, vr);
    }

    // misc ------------------------------------------------------------------------------------------------------------

    @Override
    public boolean needOverflowMenu() {
        return true;
    }

    // listener setter -------------------------------------------------------------------------------------------------

    public void setOnIbKeyChallengeFragmentListener(OnIbKeyChallengeFragmentListener listener) {
        m_listener = listener;
    }

}
