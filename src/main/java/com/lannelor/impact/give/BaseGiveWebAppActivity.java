/*
 * Base for the Give web app activities that turns off both the Impact trade launchpad and the nav
 * menu for every subclass.
 */
package com.lannelor.impact.give;

import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;

public abstract class BaseGiveWebAppActivity<Frag extends WebDrivenFragment> extends RestWebAppActivity<Frag>
{
    @Override public boolean enableImpactTradeLaunchpad()
    {
        return false;
    }

    @Override public boolean showNavMenu()
    {
        return false;
    }
}
