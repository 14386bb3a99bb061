/*
 * Container for lens web app fragments that turns the account chooser on unless its arguments set
 * the chooser flag to false; an absent key counts as true.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

public abstract class LensWebAppContainerWithAccountSelector<ChildFragmentType extends RestWebAppFragment>
		extends ContainerForWebAppWithAccountSelector<ChildFragmentType>
{
	@Override
	public boolean accountChooserEnabled()
	{
		return requireArguments().getBoolean("com.lannelor.account.chooser_enabled", true);
	}

}
