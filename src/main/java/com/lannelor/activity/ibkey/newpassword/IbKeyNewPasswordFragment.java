package com.lannelor.activity.ibkey.newpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.ib.factory.EncryptedStringParam;
import com.ib.factory.ParcelableEncryptedString;

import control.Control;

import java.util.Arrays;

/**
 * Class-fragment for IB Key new password process task.
 *
 * This fragment displays one line text that represents a secret password for user.
 */
public class IbKeyNewPasswordFragment extends IbKeyBaseFragment {
    private static final String PASSWORD = "password";

    /**
     * Key of the security seed saved with the instance. After recreation the password is shown only if the seed still matches.
     */
    private static final String SECURITY_SEED = "IbKeyNewPasswordFragment.securitySeed";

    /**
     * Creates the fragment for the given encrypted password.
     */
    @SuppressWarnings("WeakerAccess")
    public static IbKeyNewPasswordFragment createFragment(ParcelableEncryptedString password) {
        IbKeyNewPasswordFragment fragment = new IbKeyNewPasswordFragment();

        Bundle arg = new Bundle();
        arg.putParcelable(PASSWORD, password);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_newpassword_fragment, container, false);

        TextView pwdTextView = view.findViewById(R.id.passwordTextView);

        // After recreation the password is shown only if the saved seed equals the current one;
        // otherwise the text view stays empty.
        if (savedInstanceState == null
                || Arrays.equals(savedInstanceState.getByteArray(SECURITY_SEED), Control.instance().securitySeed())) {
            // show the decrypted password
            EncryptedStringParam passString = getArguments().getParcelable(PASSWORD);
            // The password is decrypted only here, for display, and kept encrypted in the
            // arguments.
            pwdTextView.setText(passString.get());
        }

        View doneBtn = view.findViewById(R.id.doneButton);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                // Done behaves like back, leaving the password screen.
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    //-- Save instance

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        // Saved so that the next creation can compare it with the current seed before showing the
        // password.
        outState.putByteArray(SECURITY_SEED, Control.instance().securitySeed());
    }
}
