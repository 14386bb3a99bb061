/*
 * Placeholder row for an account whose sub-accounts are being fetched, shown at a given indent
 * level with localized fetching text.
 */
package com.lannelor.shared.account;

import account.Account;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public class ExpandableAllocationFetchDataItem extends ExpandableAllocationBaseItem {
    public final Account m_accountToFetch;

    public ExpandableAllocationFetchDataItem(Account accountToFetch, int level, ExpandableAllocationDisplayMode displayMode) {
        super(false, level, displayMode);
        m_accountToFetch = accountToFetch;
    }

    @Override public ExpandableAllocationItemType type() {
        return ExpandableAllocationItemType.FETCH_DATA;
    }

    /**
     * The id is the localized display text, so every fetch row shares the same id.
     */
    @Override public String id() {
        return toString();
    }

    @Override public String toString() {
        return L.getString(R.string.DROP_DOWN_FETCHING_DATA);
    }

    public Account accountToFetch() {
        return m_accountToFetch;
    }
}
