/*
 * Host fragment of the change PIN screen; it creates the controller that adds the change PIN
 * fragment to the given container and drives it.
 */
package com.lannelor.activity.ibkey.changepin;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.ib.ibkey.model.IbKeyChangePinModel;

public class IbKeyChangePinHostFragment extends IbKeyHostFragment<IbKeyChangePinController, IbKeyChangePinModel> {
    @Override
    public IbKeyChangePinController createController(Bundle savedInstanceState, int containerViewId) {
        return new IbKeyChangePinController(savedInstanceState, this, containerViewId);
    }
}
