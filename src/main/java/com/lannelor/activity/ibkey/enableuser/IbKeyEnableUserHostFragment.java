/*
 * Hooks the enable-user flow into the generic host fragment by creating its controller with this
 * host, the restore bundle and the container id.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.ib.ibkey.model.IbKeyEnableUserModel;

public class IbKeyEnableUserHostFragment
extends IbKeyHostFragment<IbKeyEnableUserController, IbKeyEnableUserModel>
{
    @Override
    public IbKeyEnableUserController createController(Bundle inout_bundle, int containerId)
    {
        return new IbKeyEnableUserController(inout_bundle, this, containerId);
    }
}
