/*
 * Tree node for one account. The constructor decides whether the node can expand: sub-accounts
 * count when the display mode shows them, the account has them or a marker for them, and the
 * allowed-id list admits at least one of them; sub-models pass the same test. Children are built
 * from the allowed sub-accounts, or are a single fetch-data placeholder when only the marker is
 * present, and from the allowed sub-models, each one level deeper and with the same name filter.
 * The id is the account's account-or-allocation id, and the row type follows whether the node can
 * expand.
 */
package com.lannelor.shared.account;

import account.Account;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import control.Control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.S;

public class ExpandableAllocationChildItem extends ExpandableAllocationBaseItem
{
    public final Account m_account;

    public ExpandableAllocationChildItem(Account account, String filter, int level, ExpandableAllocationDisplayMode displayMode, List allowedIds)
    {
        // The super call must come first, so both tests are evaluated here and again below.
        super(displaySubAccounts(account, displayMode, allowedIds) || displaySubModels(account, displayMode, allowedIds), level, displayMode);
        m_account = account;
        if (displaySubAccounts(account, displayMode, allowedIds)) {
            // Loaded sub-accounts take precedence; a marker alone yields a placeholder row
            // instead.
            if (account.hasSubAccounts())
                addChildItems(getAllowedSubAllocations(account.subAccounts(), allowedIds), filter, level + 1, allowedIds);
            else if (account.hasSubAccountsMarker())
                addFetchDataItem(account, level + 1);
        }
        if (displaySubModels(account, displayMode, allowedIds))
            addChildItems(getAllowedSubAllocations(account.subModels(), allowedIds), filter, level + 1, allowedIds);
    }

    public static boolean displaySubModels(Account account, ExpandableAllocationDisplayMode displayMode, List allowedIds) {
        return displayMode.displaySubModels() && account.hasSubModels() && isSubAllocationsAllowed(account.subModels(), allowedIds);
    }

    public static boolean displaySubAccounts(Account account, ExpandableAllocationDisplayMode displayMode, List allowedIds) {
        return displayMode.displaySubAccounts() && account.hasSubAccountsOrSubAccountsMarker() && isSubAllocationsAllowed(account.subAccounts(), allowedIds);
    }

    public static boolean isSubAllocationsAllowed(List subAllocList, List allowedIds) {
        // There is no restriction when S.isNull holds for allowedIds; the adapter passes an empty
        // list for that case.
        if (S.isNull(allowedIds))
            return true;

        // Otherwise one listed sub-allocation is enough: allowed X with subs X and Y gives true.
        for (Iterator iterator = subAllocList.iterator(); iterator.hasNext();) {
            Account subAlloc = (Account) iterator.next();
            if (allowedIds.contains(subAlloc.accountOrAllocId()))
                return true;
        }

        return false;
    }

    public static List getAllowedSubAllocations(List subAllocList, List allowedIds) {
        // Without a restriction the given list itself is returned; otherwise a new list holds only
        // the listed entries, so allowed X over X and Y gives just X.
        if (S.isNull(allowedIds))
            return subAllocList;

        List allowedSubList = new ArrayList(1);

        for (Iterator iterator = subAllocList.iterator(); iterator.hasNext();) {
            Account subAlloc = (Account) iterator.next();
            if (allowedIds.contains(subAlloc.accountOrAllocId()))
                allowedSubList.add(subAlloc);
        }

        return allowedSubList;
    }

    @Override
    public String id() { return m_account.accountOrAllocId(); }

    @Override
    public ExpandableAllocationItemType type()
    {
        return expandable() ? ExpandableAllocationItemType.EXPANDABLE : ExpandableAllocationItemType.CHILD;
    }

    public Account account()
    {
        return m_account;
    }

    @Override
    public String toString()
    {
        // An all-named account shows the localized all-accounts label when allowFa is off; every
        // other case shows the display name.
        return (!Control.instance().allowedFeatures().allowFa() && m_account.isAllNamed()) ?
                L.getString(R.string.ALL_ACCOUNTS) : m_account.displayName();
    }
}
