/*
 * Links swiper page changes to the option chain. After each change it makes the tracker's active
 * page match the swiper index, selects that page's expiry, and adjusts the current adapter's
 * headers. It then either subscribes the displayed rows, when strikes are already loaded, or has
 * the provider's subscription request strikes. The end of an animation is passed to the provider,
 * and onBeforeChange does nothing.
 */
package com.lannelor.shared.activity.combo;

import com.lannelor.shared.ui.ViewSwiper;

import utils.S;

public final class SwiperListener implements ViewSwiper.INotification
    {
    public final IOptionChainProvider m_provider;

    public SwiperListener(IOptionChainProvider provider)
        {
        m_provider = provider;
        }

    @Override
    public void onBeforeChange()
        {
        }

    @Override
    public void onAnimationEnd()
        {
        m_provider.swipeAnimationEnded();
        }

    @Override
    public void onAfterChange()
        {
        final ViewSwiper swiper = m_provider.swiper();

        final int index = swiper.getCurrentIndex();
        // Throws IllegalArgumentException if the swiper index lies outside the tracker's pages.
        final OptionChainPage page = m_provider.pageTracker().switchToPage(index);
        m_provider.selectPage(page.expiry());

        IOptionChainTableAdapter tableAdapter = m_provider.getCurrentAdapter();
        // Headers are adjusted after the tracker and the selected expiry point at the new page.
        tableAdapter.adjustHeaders();

        final boolean isSubscribed = page.isSubscribed();

        if (isSubscribed)
            {
            // Subscribing uses the page's own adapter; when none is bound, only a warning is
            // logged.
            tableAdapter = page.tableAdapter();
            if (tableAdapter != null)
                {
                tableAdapter.subscribeDisplayedRowsDelayed();
                }
            else
                {
                S.warning("NO UI - can not subscribeDisplayedRowsDelayed for " + page);
                }
            }
        else
            {
            // A page with no rows, or with only the placeholder row first, gets its strikes
            // requested.
            m_provider.getSubscription().requestStrikes(page);
            }
        }

    }
