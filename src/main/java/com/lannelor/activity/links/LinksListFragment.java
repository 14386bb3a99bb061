/*
 * Shows a links list whose content and behaviour come from a LinksLogic made by the overridable
 * createLogic. In onCreateViewGuarded the logic is created, initialised with this fragment and its
 * arguments, and then bound to the inflated view; only after that can the title, saved state and
 * state snapshot be read from it. The fragment uses no subscription and does nothing on change
 * notifications.
 */
package com.lannelor.activity.links;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.handydsa.R;

import h8.ResourceStrings;

import k6.Subscription;

import t6.LinksLogic;
import t6.LinksState;
import t6.LinksStateProvider;

public class LinksListFragment extends BaseFragment implements RootContainerActivity.FragmentHost, LinksStateProvider
{
    /**
     * Null until onCreateViewGuarded runs; until then getTitle returns an empty string, while
     * state and onSaveInstanceGuarded need it to be set.
     */
    private LinksLogic m_logic;

    public LinksLogic createLogic()
    {
        return new LinksLogic();
    }

    @Override
    public Subscription createSubscription(Subscription.SubscriptionKey key, Object... args)
    {
        return Subscription.NONE;
    }

    @Override
    public String getTitle()
    {
        return m_logic != null ? ResourceStrings.get(m_logic.getTitleResId()) : "";
    }

    @Override
    public boolean hasBulletins()
    {
        return ((BaseActivity) getActivity()).hasBulletins();
    }

    @Override
    public void notifyChange()
    {
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View      view      = inflater.inflate(R.layout.scanners_list, container, false);

        // Each view creation builds a fresh logic, which is initialised before it is bound with
        // the saved state and the view.
        m_logic = createLogic();
        m_logic.init(this, getArguments());
        m_logic.bind(savedInstanceState, view);

        //-- title is set once the logic has been bound
        if ( accessor() != null )
        {
            accessor().setTitle(getTitle(), getTitleView());
        }

        return view;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState)
    {
        m_logic.onSaveInstanceState(outState);
    }

    @Override
    public LinksState.Snapshot state()
    {
        return m_logic.getState();
    }

    @Override
    public boolean supportsWideScreen()
    {
        return false;
    }
}
