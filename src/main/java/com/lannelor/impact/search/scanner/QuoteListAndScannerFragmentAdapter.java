package com.lannelor.impact.search.scanner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lannelor.activity.selectcontract.BaseQueryContractActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.search.MostActiveFragment;
import com.lannelor.shared.i18n.L;

import contract.SecType;

/**
 * Pages of the search screen's suggestion tabs: the recently searched list (or the most active
 * list while there are no recents) first, then one scanner filter page per ScannerType.
 */
public class QuoteListAndScannerFragmentAdapter extends FragmentStateAdapter {
    private final BaseQueryContractActivity m_activity;
    private final boolean m_forResult;
    private final SecType m_requiredDerivativeSecType;
    private final boolean m_hasRecents;

    public QuoteListAndScannerFragmentAdapter(BaseQueryContractActivity activity, boolean forResult, SecType requiredDerivativeSecType, boolean hasRecents) {
        super(activity);
        m_activity = activity;
        m_forResult = forResult;
        m_requiredDerivativeSecType = requiredDerivativeSecType;
        m_hasRecents = hasRecents;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return m_hasRecents
                    ? m_activity.quoteListContainerFragment(m_activity.getIntent().getExtras())
                    : MostActiveFragment.createFragment(m_activity.getIntent().getExtras(), m_forResult, m_requiredDerivativeSecType != null);
        }
        return ScannerFiltersFragment.createFragment(ScannerType.values()[position - 1], m_forResult, false);
    }

    @Override
    public int getItemCount() {
        return ScannerType.values().length + 1;
    }

    public String getTitle(int position) {
        if (position == 0) {
            return L.getString(m_hasRecents ? R.string.IMPACT_RECENTLY_SEARCHED : R.string.MOST_ACTIVE);
        }
        return L.getString(ScannerType.values()[position - 1].getM_titleStringId());
    }

    /**
     * @return the page of the given scanner type; the first page for null
     */
    public int getPosition(ScannerType scannerType) {
        return scannerType == null ? 0 : scannerType.ordinal() + 1;
    }
}
