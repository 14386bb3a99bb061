/*
 * Hosts the deposit-check flow by pairing the generic host fragment with IbKeyCheckController and
 * IbKeyCheckModel, and leaves bundle building and flow logic to the controller.
 */
package com.lannelor.activity.ibkey.depositcheck;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.ibkey.model.depositcheck.IbKeyCheckModel;

public class IbKeyCheckHostFragment extends IbKeyHostFragment<IbKeyCheckController, IbKeyCheckModel>
{
    public static Bundle createBundle(boolean isScanning)
    {
        return IbKeyCheckController.createBundle(isScanning);
    }

    @Override
    public IbKeyCheckController createController(@Nullable Bundle savedInstanceState, @IdRes int containerViewId)
    {
        // The controller gets this fragment's arguments, so the isScanning flag written by
        // createBundle reaches it.
        return new IbKeyCheckController(savedInstanceState, this, containerViewId, getArguments());
    }
}
