package com.lannelor.activity.ibkey.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.ValidationResult;
import com.lannelor.shared.ui.IbKeyPinEnterController;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.IValidationResult;

import java.util.Collections;

/**
 * Base class for IbKeyFragment requesting PIN from the user.
 */
public abstract class IbKeyBasePinFragment<T extends IbKeyBasePinFragment.OnIbKeyBasePinFragmentListener> extends IbKeyBaseFragment {
    //Constant to request PIN for pre-authorizing a payment
    public static final int PIN_PRE_AUTH = 1;
    //Constant to request PIN for disable/enable a debit card
    public static final int PIN_DISABLE_CARD = 2;
    //Constant to request PIN for changing the password
    public static final int PIN_NEW_PASSWORD = 3;
    //Constant to request PIN for login customer verification
    public static final int PIN_CUSTOMER_VERIFICATION = 4;
    //Constant to request PIN for the "How much can I spend" operation
    public static final int PIN_HOW_MUCH_CAN_I_SPEND = 5;
    //Constant to request PIN for the push request operation
    public static final int PIN_REQUEST_PUSH = 6;
    //Constant to request PIN for the "get requests" operation
    public static final int PIN_GET_REQUESTS = 7;
    //Constant to request PIN for the "get request by reference id" operation
    public static final int PIN_GET_REQUEST_BY_ID = 8;
    //Constant to request PIN for the "deny authorization" operation, receive a push message.
    public static final int PIN_AUTH_DENY_REQUEST = 9;
    //Constant to request PIN for the getting check by id
    public static final int PIN_GET_CHECK_BY_ID = 10;
    //Constant to request PIN for the check deposit process
    public static final int PIN_CHECK_DEPOSIT = 11;

    //Constant to request PIN for processing the ibkey PUSH messages.
    public static final int PIN_CHALLENGE = 12;

    //Constant to request PIN for processing where no PIN request is needed!
    public static final int PIN_NO_REQUEST = -1;

    /**
     * Callback Interface for listening to click events.
     *
     */
    public interface OnIbKeyBasePinFragmentListener {
        /**
         * Method is called when the action button is clicked.
         * @param pin The pin entered by the customer
         */
        void onActionClicked(String pin);
    }

    //The input field for the PIN
    private TextInputLayout m_pinHolder;

    //The button for executing the action
    protected Button m_actionButton;

    //The listener that will be notified when a button is clicked
    private T m_listener;

    /**
     * The keyboard is shown on entry since the PIN field is the only input.
     */
    @Override
    public int getSoftInputMode() {
        return android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    /**
     * Final so every PIN fragment sets up the field, filter and both action triggers in the same
     * order; subclasses extend through onCreateViewGuardedInt.
     */
    @Override
    public final View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getFragmentResId(), container, false);

        //Prepare the PinEnterController with the single pin field
        createPinEnterController(v, Collections.singletonList(new IbKeyPinEnterController.PinEnterInstruction(R.id.pinHolder, defaultEnterPinType(), true)));

        //Get the PIN input field
        m_pinHolder = v.findViewById(R.id.pinHolder);
        // The filter is applied before listeners are attached, so only filtered text reaches
        // getPin().
        m_pinHolder.getEditText().setFilters(createPinFilter());

        //Initialize the action button
        m_actionButton = v.findViewById(getActionButtonId());

        //Setup or clear focused editor action listener
        BaseUIUtil.setEditorAction(getContext(), m_pinHolder.getEditText(), new Runnable() {
            @Override
            public void run() {
                // The keyboard action and the button both go through onActionPressed, so they
                // share its resumed and listener checks.
                onActionPressed();
            }
        });

        //Register a callback to be invoked when the action button is clicked
        m_actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionPressed();
            }
        });

        onCreateViewGuardedInt(v);

        return v;
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        //Add a listener that is triggered to clear pin errors
        if (m_pinHolder != null) {
            // Added here rather than in onCreateView so restoring the field text does not clear
            // the error shown for it; any later edit resets the error.
            m_pinHolder.getEditText().addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setEditTextErrorState(m_pinHolder, ValidationResult.SUCCEED);
                }
            });
        }
    }

    /**
     * Method that will be called when the action button is clicked
     */
    public void onActionPressed() {
        //Forward the event to the listener
        if (m_listener != null && isResumed()) {
            // Clicks while not resumed, or before a listener is set, are dropped.
            m_listener.onActionClicked(getPin());
        }
    }

    public void setOnIbKeyPinFragmentListener(T listener) {
        m_listener = listener;
    }

    /**
     * Method that will be called to initialize any inherited UI components once the base ones have been created.
     * @param view The container view that was inflated
     */
    public abstract void onCreateViewGuardedInt(View view);

    /**
     * Return the layout id of the layout to inflate for the action that is performed on this fragment.
     * @return The layout id to inflate
     */
    public abstract int getFragmentResId();

    /**
     * Return the resource id of the button that is used to execute the action on this fragment.
     * @return The button resource id
     */
    public abstract int getActionButtonId();

    /**
     * @return Returns the PIN from the input field
     */
    public String getPin() {
        // Returns null before the view is created.
        return m_pinHolder != null ? m_pinHolder.getEditText().getText().toString() : null;
    }

    /**
     * Sets the PIN validity state.
     * @param validResult The PIN validation result
     */
    public void setPinValidity(final IValidationResult validResult) {
        setEditTextErrorState(m_pinHolder, validResult);
    }
}
