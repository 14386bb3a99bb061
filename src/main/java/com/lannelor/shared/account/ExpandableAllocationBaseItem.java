/*
 * Base node of the allocation tree: it holds the child nodes, whether the node is expanded, its
 * depth and the display mode, while subclasses supply its id and row type. addChildItems fills the
 * children with one account item per account, optionally keeping only names that contain a filter
 * string, and addFetchDataItem replaces them with a single placeholder. Two nodes are equal when
 * they are of the same class and their ids match ignoring case.
 */
package com.lannelor.shared.account;

import account.Account;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.S;

public abstract class ExpandableAllocationBaseItem
{
    // Order matters: the ordinal is used as the adapter's item view type
    public enum ExpandableAllocationItemType { EXPANDABLE, CHILD, FETCH_DATA }

    /**
     * The list object stays the same; the add methods clear and refill it.
     */
    public final List      m_items = new ArrayList();
    /**
     * New nodes start collapsed.
     */
    public boolean         m_expanded = false;
    public final boolean   m_expandable;
    public final int       m_level;
    public final ExpandableAllocationDisplayMode m_displayMode;

    public abstract String id();
    public abstract ExpandableAllocationItemType type();

    public ExpandableAllocationBaseItem(boolean expandable, int level, ExpandableAllocationDisplayMode displayMode)
    {
        m_expandable = expandable;
        m_level = level;
        m_displayMode = displayMode;
    }

    /**
     * Clears first, so a second call replaces the children instead of appending to them.
     */
    public void addChildItems(List accountList, String filter, int level, List allowedIds)
    {
        m_items.clear();

        String    filter_lower = !BaseUtils.isNull(filter)? filter.toLowerCase() : filter;
        for (Iterator iterator = accountList.iterator(); iterator.hasNext();) {
            Account account = (Account) iterator.next();

            // Case-insensitive substring match on the display name, so filter ab keeps an account
            // named Main AB. Each kept child gets the filter and applies it to its own
            // sub-accounts, and an account whose name does not match is dropped together with its
            // sub-accounts.
            if (!BaseUtils.isNull(filter) && !(account.displayName().toLowerCase().contains(filter_lower)))
                continue; //skip item if filter and not contain filter lowercase substr (= do not add this)

            m_items.add(new ExpandableAllocationChildItem(account, filter, level, m_displayMode, allowedIds));
        }
    }

    public void addFetchDataItem(Account parentAccount, int level)
    {
        m_items.clear();
        // The placeholder keeps the parent account.
        m_items.add(new ExpandableAllocationFetchDataItem(parentAccount, level, m_displayMode));
    }

    public ExpandableAllocationDisplayMode displayMode() {
        return m_displayMode;
    }

    public boolean expandable() { return m_expandable; }
    public void expanded(boolean expanded) { m_expanded = expanded; }
    public boolean expanded() { return m_expanded; }
    public List items() { return m_items; }
    public int level()          { return m_level; }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // getClass instead of instanceof, so an account item and a placeholder with the same id
        // are never equal.
        if (obj == null || getClass() != obj.getClass()) return false;

        ExpandableAllocationBaseItem item = (ExpandableAllocationBaseItem) obj;
        return S.equalsIgnoreCase(this.id(), item.id());
    }
}
