package com.lannelor.impact.welcome;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.ib.ibkey.model.WelcomeModel;

/**
 * Host fragment of the Impact welcome screen; it creates the welcome controller.
 */
public class ImpactWelcomeHostFragment extends IbKeyHostFragment<ImpactWelcomeController, WelcomeModel> {
    @Override
    public ImpactWelcomeController createController(Bundle savedInstanceState, int guiParent) {
        return new ImpactWelcomeController(savedInstanceState, this, guiParent);
    }
}
