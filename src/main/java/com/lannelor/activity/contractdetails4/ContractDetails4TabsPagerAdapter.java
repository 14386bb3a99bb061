/*
 * Supplies ViewPager2 with one fragment per tab descriptor, taken from the container fragment's
 * subscription when the adapter is built. Each page fragment is created by its descriptor from a
 * fresh copy of the container's arguments plus the shared contract data. Page titles also come
 * from the descriptor. fakePageIndex reports the position of the fake tab, or -1 when there is
 * none.
 */
package com.lannelor.activity.contractdetails4;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import com.lannelor.util.IFakePageAdapter;
import com.connection.util.ILog;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import utils.NamedLogger;

public class ContractDetails4TabsPagerAdapter extends FragmentStateAdapter
        implements IFakePageAdapter {

    public final ILog m_logger = new NamedLogger("ContractDetails4TabsPagerAdapter@" + hashCode());
    /**
     * A copy of the subscription's tab list made at construction, so later changes to the
     * subscription do not alter the page count.
     */
    public final List m_tabs;
    public final ContractDetailsData m_cdData;
    public final Bundle m_containerArguments;

    public ContractDetails4TabsPagerAdapter(@NonNull ContractDetailsFragment4 fragment, @NonNull ContractDetailsData cdData) {
        super(fragment);
        m_containerArguments = new Bundle(fragment.getArguments());
        // getSubscription throws if the container has no subscription yet, so the adapter must be
        // built after the subscription exists.
        m_tabs = new ArrayList<>(getSubscription(fragment).tabs());
        m_cdData = cdData;
        m_logger.debug(".new");
    }

    @Override
    public Fragment createFragment(int position) {
        m_logger.debug(".createFragment for position: " + position);
        // The cast assumes each entry is a tab descriptor; an out-of-range position throws from
        // the list itself, and the null check only covers null entries.
        ContractDetails4TabDescriptor tab = (ContractDetails4TabDescriptor) m_tabs.get(position);
        if (tab == null) {
            throw new IllegalStateException("Can't find tab for index: " + position);
        }
        // Each page gets its own copy of the container arguments, so one tab's fragment cannot
        // change another's.
        Fragment fragment = tab.createFragment(new Bundle(m_containerArguments), m_cdData);
        m_logger.debug(".createFragment for position: " + position + ". Fragment created: " + fragment);
        return fragment;
    }

    @Override
    public int getItemCount() {
        int count = m_tabs.size();
        if (Control.logAll()) {
            m_logger.debug(".getItemCount. Count: " + count);
        }
        return count;
    }

    /**
     * Out-of-range positions are reported as IllegalStateException rather than the list's
     * IndexOutOfBoundsException.
     */
    public @NonNull ContractDetails4TabDescriptor getTab(int position) {
        try {
            return (ContractDetails4TabDescriptor) m_tabs.get(position);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalStateException("Can't find tab for index: " + position);
        }
    }

    @Nullable
    public CharSequence getPageTitle(int position) {
        ContractDetails4TabDescriptor tab = getTab(position);
        String title = tab.title(m_cdData);
        m_logger.debug(".getPageTitle for position: " + position + ". Title: " + title);
        return title;
    }

    public final ContractDetailsFragment4Subscription getSubscription(ContractDetailsFragment4 fragment) {
        ContractDetailsFragment4Subscription subscription = fragment.getSubscription();
        if (subscription == null) {
            throw new IllegalStateException(".getSubscription fragment subscription was not found");
        }
        return subscription;
    }

    @Override
    public int fakePageIndex() {
        // Compares by identity and returns the first match; tabs [A, fake, B] give 1.
        for (int indx = 0; indx < getItemCount(); indx++) {
            if (m_tabs.get(indx) == ContractDetails4TabDescriptor.fake) {
                return indx;
            }
        }
        return -1;
    }
}
