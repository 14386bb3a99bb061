/*
 * Hosts the session-ID enable-user controller. The static createBundle overloads only forward to
 * the controller's versions, and createController passes this fragment's own arguments, set by the
 * activity, to the new controller.
 */
package com.lannelor.activity.ibkey.enableuser.sessionid;

import android.net.Uri;
import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.ibkey.model.enableuser.sessionid.IbKeySIdEnableUserModel;

public class IbKeySIdEnableUserHostFragment extends IbKeyHostFragment<IbKeySIdEnableUserController, IbKeySIdEnableUserModel> {

    public static Bundle createBundle(String sessionID) {
        return IbKeySIdEnableUserController.createBundle(sessionID);
    }

    public static Bundle createBundle(Uri uri) {
        return IbKeySIdEnableUserController.createBundle(uri);
    }

    @Override
    public IbKeySIdEnableUserController createController(Bundle savedInstanceState, int controllerId) {
        return new IbKeySIdEnableUserController(savedInstanceState, this, controllerId, getArguments());
    }
}
