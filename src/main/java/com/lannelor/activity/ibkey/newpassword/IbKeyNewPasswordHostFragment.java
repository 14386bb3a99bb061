/*
 * Carries the session ID in its argument bundle and passes it to the controller it creates.
 * createBundle's result must be set as the arguments before attachment, because createController
 * reads them with requireArguments.
 */
package com.lannelor.activity.ibkey.newpassword;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.ib.ibkey.model.IbKeyNewPasswordModel;

/**
 * Host class-fragment for Ib Key new password process task.
 */
public class IbKeyNewPasswordHostFragment extends IbKeyHostFragment<IbKeyNewPasswordController, IbKeyNewPasswordModel> {
    /**
     * Session id.
     */
    private static final String SESSION_ID = "com.lannelor.activity.ibkey.newpassword.sessionId";

    /**
     * @param sessionId of generate password request
     */
    public static Bundle createBundle(String sessionId) {
        Bundle bundle = new Bundle();
        bundle.putString(SESSION_ID, sessionId);
        return bundle;
    }

    @Override
    public IbKeyNewPasswordController createController(Bundle savedInstanceState, int frId) {
        // The ID is null when the activity was started without a VIEW action.
        return new IbKeyNewPasswordController(savedInstanceState,
                                              this, frId,
                                              requireArguments().getString(SESSION_ID));
    }
}
