/*
 * Shows the five change PIN fields, puts an input filter on each, and hands the raw texts to the
 * listener on submit. The controller then calls setValidity with one result per field. The order
 * of m_fields ties text(i) and each validity result to the right input.
 */
package com.lannelor.activity.ibkey.changepin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputLayout;
import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.IbKeyPinEnterController;
import com.ib.ibkey.IValidationResult;

import java.util.Arrays;

public class IbKeyChangePinFragment extends IbKeyBaseFragment {

    public interface OnIbKeyChangePinFragmentListener {
        void onSubmit(String userName, String password, String currentPin, String newPin, String repeatPin);
    }

    private OnIbKeyChangePinFragmentListener m_listener;
    /**
     * Index order is user name, password, current PIN, new PIN, repeated PIN; the submit click and
     * setValidity both rely on it.
     */
    private TextInputLayout[] m_fields;

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_change_pin_fragment, container, false);
        m_fields = new TextInputLayout[] { view.findViewById(R.id.username_holder), view.findViewById(R.id.password_holder),
                view.findViewById(R.id.current_pin_holder), view.findViewById(R.id.pin_holder), view.findViewById(R.id.repeat_pin_holder) };
        m_fields[0].getEditText().setFilters(createUsernameFilter());
        m_fields[1].getEditText().setFilters(createPasswordFilter());
        // Indexes 2 to 4 are the three PIN fields, which share the PIN filter.
        for (int i = 2; i < m_fields.length; i++) {
            m_fields[i].getEditText().setFilters(createPinFilter());
        }
        for (TextInputLayout field : m_fields) {
            addClearingTextChangedListener(field);
        }
        // Only the three PIN holders are given to the PIN entry controller; the user name and
        // password fields are not.
        createPinEnterController(view, Arrays.asList(
                new IbKeyPinEnterController.PinEnterInstruction(R.id.current_pin_holder, defaultEnterPinType(), true),
                new IbKeyPinEnterController.PinEnterInstruction(R.id.pin_holder, defaultEnterPinType(), true),
                new IbKeyPinEnterController.PinEnterInstruction(R.id.repeat_pin_holder, defaultEnterPinType(), true)));
        view.findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that comes before the controller has set the listener is ignored.
                if (m_listener != null) {
                    m_listener.onSubmit(text(0), text(1), text(2), text(3), text(4));
                }
            }
        });
        return view;
    }

    private String text(int field) {
        // Relies on every holder wrapping an EditText, as the filter setup in onCreateViewGuarded
        // does.
        return m_fields[field].getEditText().getText().toString();
    }

    @Override
    public int getTitleTextResId() {
        return R.string.IBKEY_PIN;
    }

    /**
     * The results in the order of the fields: user name, password, current, new and repeated PIN.
     */
    public void setValidity(IValidationResult... results) {
        // Walks only the results given, so fewer than five leave the later fields unchanged, while
        // more than five would run past m_fields.
        for (int i = 0; i < results.length; i++) {
            setEditTextErrorState(m_fields[i], results[i]);
        }
    }

    public void setOnIbKeyChangePinFragmentListener(OnIbKeyChangePinFragmentListener listener) {
        m_listener = listener;
    }
}
