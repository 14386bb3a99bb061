/*
 * Links list fragment backed by an AboutLinksLogic, which it keeps in its own field so it can pass
 * bulletin updates to it and mark the logic's about state paused when instance state is saved and
 * unpaused again on resume.
 */
package com.lannelor.activity.links;

import android.os.Bundle;

import o7.Bulletins;

import t6.AboutLinksLogic;
import t6.LinksLogic;

public class AboutLinksFragment extends LinksListFragment
{
    private AboutLinksLogic m_logic;

    @Override
    public LinksLogic createLogic()
    {
        m_logic = new AboutLinksLogic();
        return m_logic;
    }

    @Override
    public boolean onBulletinsUpdated(Bulletins bulletins)
    {
        super.onBulletinsUpdated(bulletins);
        m_logic.setBulletins(bulletins);
        return true;
    }

    @Override
    public void onResumeGuarded()
    {
        ((AboutLinksLogic.AboutLinksState) m_logic.getAboutState()).setPaused(false);
        // The state is unpaused before the base resume runs.
        super.onResumeGuarded();
    }
    
    @Override
    public void onSaveInstanceGuarded(Bundle outState)
    {
        ((AboutLinksLogic.AboutLinksState) m_logic.getAboutState()).setPaused(true);
        super.onSaveInstanceGuarded(outState);
    }
}
