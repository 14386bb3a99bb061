/*
 * Manages the trade launchpad floating button on top-level screens. initImpactTradeLaunchpadFAB
 * finds the view by id, attaches the click handler and shows or hides it by the feature flag.
 * Scrolling shrinks or expands the button. A click either first asks an IAwayNavigationActivity to
 * navigate away, with opening as the callback, or opens the launchpad directly. Opening is skipped
 * once state is saved or the activity is finishing. When a launchpad fragment attaches, it is
 * given the main subscription's existing delegate with its key, or its own subscription is added
 * as a new delegate.
 */
package com.lannelor.activity.base;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.main.IAwayNavigationActivity;
import com.lannelor.activity.portfolio.BaseTradeLaunchpadFragment;
import com.lannelor.activity.portfolio.BaseTradeLaunchpadSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.interfaces.SharedFactory;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import control.AllowedFeatures;

import java.util.List;

import utils.S;

/**
 * This class handles ui on top level screens which have
 * Trade Launchpad FAB.
 */
public abstract class TradeLaunchpadActivity<T extends BaseSubscription> extends BaseActivity<T>
{
    /**
     * Null until initImpactTradeLaunchpadFAB finds the view. Any view type works for clicks and
     * visibility, but only an ExtendedFloatingActionButton shrinks and expands.
     */
    private View m_fab;

    /**
     * canScrollVertically(-1) returns false only when the target can scroll no further up, that
     * is, when it is at its top.
     */
    private static final int SCROLL_DIRECTION_UP = -1;

    /**
     * Shrinks/expands the fab on scroll of layout
     *
     * @param target View that been scrolled
     */
    public void shrinkExpandFab(View target)
    {
        if (m_fab instanceof ExtendedFloatingActionButton)
        {
            //expand only when the view is scrolled to the top
            final boolean grow = !target.canScrollVertically(SCROLL_DIRECTION_UP);
            ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) m_fab;
            // grow is computed now, while the extend or shrink is posted to the button's queue.
            // Each call checks isExtended() so only a real state change triggers an animation.
            fab.post(() ->
                     {
                         if (grow && !fab.isExtended())
                         {
                             fab.extend();
                         }
                         else if (!grow && fab.isExtended())
                         {
                             fab.shrink();
                         }
                     });
        }
    }

    public boolean enableImpactTradeLaunchpad()
    {
        return AllowedFeatures.impactBuild();
    }

    public void invalidateTradeLaunchpadFAB()
    {
        // Does nothing before init or when the id matched no view.
        if (m_fab != null)
        {
            if (enableImpactTradeLaunchpad())
            {
                m_fab.setVisibility(View.VISIBLE);
            }
            else
            {
                m_fab.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initImpactTradeLaunchpadFAB(int fabId)
    {
        m_fab = findViewById(fabId);
        if (m_fab != null)
        {
            m_fab.setOnClickListener(this::onFABClick);
            invalidateTradeLaunchpadFAB();
        }
    }

    private void onFABClick(View v)
    {
        if (this instanceof IAwayNavigationActivity)
        {
            IAwayNavigationActivity activity = (IAwayNavigationActivity) this;
            // openTradeLaunchpad is passed as the callback, so the launchpad opens only when
            // navigateAway runs it.
            activity.navigateAway(this::openTradeLaunchpad);
        }
        else
        {
            openTradeLaunchpad();
        }
    }

    public void openTradeLaunchpad()
    {
        // Checked so that no launchpad fragment is shown after the instance state is saved or
        // while finishing; in those cases the attempt is only logged.
        boolean tooLate = states().saveInstanceState() || isFinishing();      //too late
        if (!tooLate)
        {
            SharedFactory.getTradeLaunchpadHelper().showTradeLaunchpadFragment(this);
        }
        else
        {
            S.err("Couldn't open Trade Launchpad as Activity has already saved its state");
        }

    }

    /**
     * When a {@link BaseTradeLaunchpadFragment} attaches, binds it to the matching delegate
     * subscription of this activity, or adds the fragment's own subscription as a delegate.
     */
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);

        if (fragment instanceof BaseTradeLaunchpadFragment)
        {
            BaseSubscription mainSubscription = getSubscriptionInt();

            if (mainSubscription != null)
            {
                BaseTradeLaunchpadFragment lFragment = (BaseTradeLaunchpadFragment) fragment;
                //look for an existing delegate with the fragment's key
                BaseSubscription res = null;
                List<? extends BaseSubscription> delegateSubscriptions = mainSubscription.delegateSubscriptions();
                // The loop does not stop at the first match, so if several delegates share the
                // key, the last one is used.
                for (BaseSubscription s : delegateSubscriptions)
                {
                    if (s.subscriptionKey().equals(lFragment.subscriptionKey()))
                    {
                        res = s;
                    }
                }

                if (res == null)
                {
                    //no delegate yet: add the fragment's own subscription
                    BaseTradeLaunchpadSubscription s = lFragment.getSubscription();
                    if (s != null)
                    {
                        // A fragment without its own subscription is left unbound here.
                        mainSubscription.addDelegate(s);
                    }
                }
                else
                {
                    //this will just bind fragment to our delegate instead of creating new one
                    BaseTradeLaunchpadSubscription tFragment = (BaseTradeLaunchpadSubscription) res;
                    lFragment.setSubscription(tFragment);
                }
            }
        }
    }

    private BaseSubscription getSubscriptionInt()
    {
        // Falls back to locateSubscription when getSubscription() returns null, and may still
        // return null, in which case onAttachFragment does nothing.
        BaseSubscription subscription = getSubscription();
        if (subscription == null)
        {
            subscription = locateSubscription();
        }
        return subscription;
    }
}
