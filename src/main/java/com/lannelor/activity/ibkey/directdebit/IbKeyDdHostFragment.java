/*
 * Hosts IbKeyDdController instances, creating each with its own arguments and index, and ties the
 * current controller's bind and unBind to the fragment's resume and pause. The config button can
 * arrive before or after a controller exists: it is kept in m_configBtn for controllers created
 * later and also pushed to the current controller at once. The static helpers only delegate
 * argument building to IbKeyDdController.
 */
package com.lannelor.activity.ibkey.directdebit;

import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.ibkey.model.directdebit.IbKeyDdModel;

public class IbKeyDdHostFragment extends IbKeyHostFragment<IbKeyDdController, IbKeyDdModel> {
    public static Bundle createBundle(int dcNum, boolean followAccountSelection,
                                      boolean shouldCancelAuthToken) {
        return IbKeyDdController.createBundle(dcNum, followAccountSelection, shouldCancelAuthToken);
    }

    public static Bundle[] createBundles(boolean followAccountSelection,
                                         boolean shouldCancelAuthToken, int... dcNums) {
        return IbKeyDdController.createBundles(followAccountSelection, shouldCancelAuthToken, dcNums);
    }

    /**
     * Kept so controllers created after setConfigBtn still receive the button.
     */
    private View m_configBtn;

    @Override
    public IbKeyDdController createController(Bundle arguments, int index) {
        // Each controller gets its own arguments and index plus the host fragment's own arguments.
        IbKeyDdController controller = new IbKeyDdController(arguments, this, index, getArguments());
        if (m_configBtn != null)
            controller.setConfigBtn(m_configBtn);
        return controller;
    }

    @Override
    public String loggerName() {
        return "IbKeyDdHostFragment";
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        IbKeyDdController controller = controller();
        if (controller != null) {
            // Binding happens after the superclass resume, and unbinding in onPauseGuarded before
            // the superclass pause, so the two calls mirror each other.
            controller.bind();
        } else {
            logger().err(".onResumeGuarded Controller is null");
        }
    }

    @Override
    public void onPauseGuarded() {
        IbKeyDdController controller = controller();
        if (controller != null) {
            controller.unBind();
        } else {
            logger().err(".onPauseGuarded Controller is null");
        }
        super.onPauseGuarded();
    }

    public void setConfigBtn(View configBtn) {
        m_configBtn = configBtn;
        IbKeyDdController controller = controller();
        // With no current controller the button is only stored, and createController applies it
        // later.
        if (controller != null)
            controller.setConfigBtn(configBtn);
    }
}
