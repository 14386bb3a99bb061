package com.lannelor.activity.ibkey;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ib.ibkey.model.IbKeyBaseTransactionModel;

/**
 * Controller of a screen made of one fragment F: the fragment is created on a fresh start and
 * found again by its tag after a restore; either way initFragment connects it to the controller.
 */
public abstract class IbKeySingleFragmentController<F extends IbKeyBaseFragment, M extends IbKeyBaseTransactionModel>
        extends IbKeyFragmentController {
    private static final String FRAGMENT_TAG = "IbKeySingleFragmentController.fragment";

    public IbKeySingleFragmentController(@Nullable Bundle savedState, @NonNull IbKeyHostFragment hostFragment, int containerViewId) {
        this(savedState, hostFragment, containerViewId, null);
    }

    /**
     * @param arguments controller arguments; they become the fragment's arguments when
     *                  createFragment set none
     */
    public IbKeySingleFragmentController(@Nullable Bundle savedState, @NonNull IbKeyHostFragment hostFragment, int containerViewId,
                                         Bundle arguments) {
        super(savedState, hostFragment, containerViewId, arguments);

        Fragment fragment = (savedState != null) ? getFragmentManager().findFragmentByTag(FRAGMENT_TAG) : null;
        if (fragment == null) {
            fragment = createFragment();
            if (fragment.getArguments() == null)
                fragment.setArguments(arguments);
            getFragmentManager().beginTransaction().add(containerViewId, fragment, FRAGMENT_TAG).commit();
        }
        initFragment(fragment, savedState);
    }

    public abstract F createFragment();

    /**
     * @param savedState the controller's saved state, null on a fresh start
     */
    public void initFragment(Fragment fragment, Bundle savedState) {
        initFragment((F) fragment, savedState);
    }

    public void initFragment(F fragment, Bundle savedState) { }

    /**
     * The fragment is looked up each time, so it is the one currently in the fragment manager.
     */
    public F getFragment() {
        return (F) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    @Override
    public M getModel() { return (M) super.getModel(); }
}
