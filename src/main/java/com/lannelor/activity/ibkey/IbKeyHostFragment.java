package com.lannelor.activity.ibkey;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

import utils.NamedLogger;

/**
 * Hosts one IB Key controller C and the fragments it shows in this fragment's container. The
 * controller follows the life cycle of this fragment and keeps its state in this fragment's
 * saved state.
 */
public abstract class IbKeyHostFragment<C extends IbKeyFragmentController, M extends IbKeyBaseTransactionModel>
        extends BaseFragment<BaseSubscription> {
    public static final NamedLogger LOG = IbKeyActivity.LOG;
    private static final String CONTROLLER_STATE = "IbKeyHostFragment.controller";

    private C m_controller;

    /**
     * @param savedInstanceState state the controller saved before, null on a fresh start
     * @param containerViewId    view the controller shows its fragments in
     */
    public abstract C createController(Bundle savedInstanceState, int containerViewId);

    public C controller() { return m_controller; }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_controller = createController((savedInstanceState != null) ? savedInstanceState.getBundle(CONTROLLER_STATE) : null,
                                        R.id.fragment_container);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout fragmentContainer = new FrameLayout(inflater.getContext());
        fragmentContainer.setId(R.id.fragment_container);
        return fragmentContainer;
    }

    @Override
    public void onStart() {
        super.onStart();
        m_controller.onStart();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_controller.onResume();
    }

    @Override
    public void onPauseGuarded() {
        m_controller.onPause();
        super.onPauseGuarded();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        Bundle controllerState = new Bundle();
        m_controller.onSaveInstanceState(controllerState);
        outState.putBundle(CONTROLLER_STATE, controllerState);
    }

    @Override
    public void onStop() {
        m_controller.onStop();
        super.onStop();
    }

    /**
     * The controller's model is destroyed only when this fragment goes for good, not when it is
     * recreated for a configuration change.
     */
    @Override
    public void onDestroyGuarded() {
        m_controller.onDestroy(isRemoving() || requireActivity().isFinishing());
        super.onDestroyGuarded();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_controller.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @return true if the press is used up here, false if the activity should go back
     */
    public boolean onBackPressed() {
        return !m_controller.onBackPressed().m_backNeeded;
    }

    /**
     * True when the activity was started for a result.
     */
    public boolean isStartedForResult() {
        return requireActivity().getCallingActivity() != null;
    }

    public void setResult(int resultCode, Intent data) {
        requireActivity().setResult(resultCode, data);
    }
}
