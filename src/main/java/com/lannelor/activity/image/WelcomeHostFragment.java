/*
 * Hosts WelcomeController: createBundle delegates to the controller's flag calculation, and
 * createController passes this fragment's arguments through. Dialog creation and preparation are
 * delegated to DemoLoginLogic, so the demo-login flow's dialogs appear on this screen.
 */
package com.lannelor.activity.image;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.shared.activity.login.DemoLoginLogic;
import com.ib.ibkey.model.WelcomeModel;

public class WelcomeHostFragment extends IbKeyHostFragment<WelcomeController, WelcomeModel>
{
	public static Bundle createBundle() {return WelcomeController.createBundle();};

	@Override public WelcomeController  createController(Bundle restoreState, int buttonFlags)	{return new WelcomeController(restoreState, this, buttonFlags, getArguments());}

	@Override public Dialog onCreateDialog(int id, Bundle args, Activity a) {return DemoLoginLogic.onCreateDialog(requireContext(), id, args);}

	@Override public  boolean  onPrepareDialog(int id, Dialog d, Bundle args)  	{return DemoLoginLogic.onPrepareDialog(id,d,args);}
}
