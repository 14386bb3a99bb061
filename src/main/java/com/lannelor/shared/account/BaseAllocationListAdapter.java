/*
 * Adapts a nested tree of allocation items to a RecyclerView, which shows a flat list: top-level
 * groups hold account items, which may hold sub-accounts, sub-models or a fetch-data placeholder.
 * Row counts and view types come from walking the tree depth-first and entering only expanded
 * nodes, so findItemInt and getChildPosition must number rows the same way. An unfiltered copy of
 * the groups feeds the name filter, which rebuilds matching groups on a worker thread and swaps
 * them into the displayed list in publishResults; both that path and updateDataSet lock the source
 * list. Expanded state can be saved as a separator-joined id string and restored, and static
 * factories build the groups from the allocation data held by Control.
 */
package com.lannelor.shared.account;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import utils.ArrayUtils;
import utils.ICriteria;
import utils.S;
import utils.StringUtils;

/**
 * <p>Data is kept as a nested structure, while the view renders it as a linear list
 * ({@link RecyclerView} doesn't support nested items).</p>
 */
public abstract class BaseAllocationListAdapter extends RecyclerView.Adapter implements Filterable
{
    /**
     * Joins group ids in the string built by expandedGroupIds and split by restoreExpandedItems;
     * an id containing this character would be split in two on restore.
     */
    public static final String ENCODE_GROUPS_SEPARATOR = String.valueOf((char) 0x03);

    public static int MAX_ALLOCATIONS_TO_SHOW_SEARCH_VIEW = 10;

    public interface AccountClickListener {
        void onAccountClick(ExpandableAllocationChildItem item);
    }

    /**
     * Remembers the constraint of the last filtering run that had text, so updateDataSet can run
     * the same filter again on new data.
     */
    public abstract static class AllocationNameTrackableFilter extends Filter
    {
        public String m_filterConstraint;

        public boolean hasConstraint()
        {
            return BaseUtils.isNotNull(m_filterConstraint);
        }
    }

    /**
     * Keeps only ACCOUNT entries; each element must be an AllocationDetailsHolder or the cast
     * fails.
     */
    public static final ICriteria ACCOUNT_ALLOCATION_FILTER =
            o -> BaseUtils.equals(((AllocationDetailsHolder) o).type(), AllocationDetailsHolder.AllocationType.ACCOUNT);

    /**
     * Also keeps GROUP entries, but only while the current user is not a financial advisor;
     * Control is read on every call, so the check follows the current account types.
     */
    public static final ICriteria ACCOUNT_AND_NONE_FA_ALL_ALLOCATION_FILTER =
            o -> BaseUtils.equals(((AllocationDetailsHolder) o).type(), AllocationDetailsHolder.AllocationType.ACCOUNT) ||
                 (!control.Control.instance().userAccountTypes().isFinancialAdvisor() &&
                   BaseUtils.equals(((AllocationDetailsHolder) o).type(), AllocationDetailsHolder.AllocationType.GROUP));

    /**
     * Source for filtering and restoring; it is locked while read or replaced because
     * performFiltering runs on a worker thread.
     */
    public final List                   m_originalAllocationGroupList; // unfiltered groups list
    /**
     * The list actually shown, filtered or not; its contents are swapped in place because the
     * reference is final.
     */
    public final List                   m_allocationGroupList;
    public ExpandableAllocationChildItem   m_selectedItem;
    /**
     * An empty list stands for no restriction; it is handed to every group the filter rebuilds.
     */
    public final List                   m_allowedAllocIds;
    public final Runnable               m_refreshCallBack;
    public final boolean                m_respectPrivacyMode;
    public AccountClickListener         m_childClickListener;

    public final AllocationNameTrackableFilter m_filter = new AllocationNameTrackableFilter()
    {
        @Override public FilterResults performFiltering(CharSequence constraint)
        {
            // The constraint is trimmed, so surrounding spaces affect neither the match nor the
            // saved constraint.
            String                          charString = constraint.toString().trim();
            List<ExpandableAllocationBaseItem>    filteredList = new ArrayList<>();

            // Held across the whole rebuild so updateDataSet cannot clear the source in the middle
            // of the loop.
            synchronized (m_originalAllocationGroupList) {
            if (BaseUtils.isNotNull(charString)) {
                m_filterConstraint = charString;
                // Only ExpandableAllocationItem groups are rebuilt; any other group kind is left
                // out while a constraint is active.
                for (ExpandableAllocationBaseItem group : (List<ExpandableAllocationBaseItem>) m_originalAllocationGroupList)
                    if (group instanceof ExpandableAllocationItem) {
                        ExpandableAllocationItem item = (ExpandableAllocationItem) group;
                        // A new group is built with the constraint instead of trimming the
                        // original, so the unfiltered groups keep their full children and expanded
                        // state for a later restore.
                        ExpandableAllocationBaseItem expandableItem = new ExpandableAllocationItem(
                                item.allocHolder(), charString, group.displayMode(), m_allowedAllocIds);
                        // Groups left with no matching children are not shown.
                        if (!S.isNull(
                                expandableItem.items()))
                            filteredList.add(expandableItem);
                    }

            } else { // just restore original list
                m_filterConstraint = null;
                // The source group objects themselves are reused, so their expanded state comes
                // back with them.
                filteredList.addAll(m_originalAllocationGroupList);
            }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredList;
            filterResults.count = filteredList.size();
            return filterResults;
        }

        @Override public void publishResults(CharSequence constraint, FilterResults results)
        {
            if (results == null || results.values == null)
                return;

            // Runs on the UI thread; the displayed list is refilled in place and every row is
            // rebound.
            m_allocationGroupList.clear();
            m_allocationGroupList.addAll((List)results.values);
            notifyDataSetChanged();
        }
    };

    /**
     * Both lists are copies, so later changes to the caller's list do not reach the adapter.
     */
    public BaseAllocationListAdapter(List allocList, Account selectedAccount,
            Runnable callBack, List allowedAllocIds, boolean respectPrivacyMode)
    {
        m_originalAllocationGroupList = new ArrayList<>(allocList);
        m_allocationGroupList = new ArrayList<>(m_originalAllocationGroupList);

        // Must follow the assignment of the displayed list, which getChild searches; the result is
        // null when the account is null or sits in no group.
        m_selectedItem = getChild(selectedAccount);

        // value for 'null' means 'no restrictions'
        m_allowedAllocIds = new ArrayList<>(S.isNull(allowedAllocIds) ? Collections.emptyList(): allowedAllocIds);
        m_respectPrivacyMode = respectPrivacyMode;
        m_refreshCallBack = callBack;
    }

    public void setSelectedItem(ExpandableAllocationChildItem item)
    {
        m_selectedItem = item;

        // Only the listener is told; no rows are rebound here.
        notifyChildClickListener(item);
    }

    public void notifyChildClickListener(ExpandableAllocationChildItem item)
    {
        if (m_childClickListener != null)
            m_childClickListener.onAccountClick(item);
    }

    public void updateDataSet(List allocList)
    {
        // The displayed list is cleared outside the lock because only the source list is shared
        // with the filter thread.
        m_allocationGroupList.clear();
        synchronized (m_originalAllocationGroupList) {
            m_originalAllocationGroupList.clear();
            m_originalAllocationGroupList.addAll(allocList);
        }

        m_allocationGroupList.addAll(allocList);

        // With an active constraint the filter runs again in the background; until its result is
        // published, the unfiltered new data is what is shown.
        if(m_filter.hasConstraint())
            m_filter.filter(m_filter.m_filterConstraint);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // Counts visible rows: each item counts once, and children count only under an expanded
        // parent.
        return getItemsCount(getAllocationList(), false);
    }

    @Override
    public int getItemViewType(int position)
    {
        // The view type is the ordinal of the type of the node reached by walking the tree to this
        // row.
        ExpandableAllocationBaseItem groupItem = findItem(position);
        return groupItem.type().ordinal();
    }

    public int getItemsCount()
    {
        // Counts every non-expandable node at any depth, expanded or not, and never the expandable
        // nodes themselves; a group with two plain accounts and one account holding three
        // sub-accounts gives 5.
        return getItemsCount(m_allocationGroupList, true);
    }
    public ExpandableAllocationBaseItem getGroup(int groupPosition)
    {
        // Indexes the displayed top-level groups, not the flattened rows.
        return (ExpandableAllocationBaseItem) m_allocationGroupList.get(groupPosition);
    }

    public ExpandableAllocationChildItem getChild(Account account)
    {
        return getChild(m_allocationGroupList, account);
    }

    public int getGroupCount()
    {
        return m_allocationGroupList.size();
    }

    public boolean restoreExpandedItems(String encodedGroupsData)
    {
        // A null string is treated as empty before splitting.
        List groupsList = StringUtils.split(BaseUtils.notNull(encodedGroupsData), ENCODE_GROUPS_SEPARATOR);
        return restoreExpandedItems(m_allocationGroupList, groupsList);
    }

    public String expandedGroupIds()
    {
        StringBuilder groups = new StringBuilder();
        expandedGroupIdsInt(m_allocationGroupList, groups);
        return groups.toString();
    }

    /**
     * When every account fits within the limit, every top-level group is expanded; otherwise only
     * the group holding the selection is.
     */
    public void expandGroupWithSelectedItemOrAllIfCanFit(int maxItemsWithExpandedAll)
    {
        // Uses the count of all leaves rather than visible rows, so the choice does not depend on
        // what is currently expanded.
        int itemCount = getItemsCount();
        if (itemCount <= maxItemsWithExpandedAll) {
            for (ExpandableAllocationBaseItem groupItem : (List<ExpandableAllocationBaseItem>) m_allocationGroupList)
                groupItem.expanded(true);

        } else if (m_selectedItem != null) {
            // expand group with selected item
            ExpandableAllocationBaseItem selectedGroup = getGroupWithChild(m_selectedItem);
            // The lookup matches by id ignoring case, through the items' equals; when no group
            // holds the selection nothing is expanded and an error is logged.
            if (selectedGroup != null)
                selectedGroup.expanded(true);
            else S.err("ExpandableAllocationListAdapter.expandGroupWithSelectedItemOrAllIfCanFit: failed to find " + m_selectedItem);
        }
    }

    public int getSelectedChildPosition()
    {
        // Counting starts at -1 so the first row is 0; the result is -1 when nothing is selected
        // or the selection lies inside a collapsed node.
        return m_selectedItem != null ? getChildPosition(
                getAllocationList(), m_selectedItem, -1)[1] : -1;
    }

    public List getAllocationList()
    {
        // With a single group its header row is not shown: row counts, view types and positions
        // are all computed over that group's items.
        List allocList = m_allocationGroupList;

        // use items from a single group when only one.
        if (allocList.size() == 1)
            allocList = ((ExpandableAllocationBaseItem) m_allocationGroupList.get(0))
                    .items();

        return allocList;
    }

    public final ExpandableAllocationBaseItem getGroupWithChild(ExpandableAllocationBaseItem childItem)
    {
        // Looks two levels below each top-level group, at direct children and at children of
        // expandable children; deeper nodes are not searched, and the top-level group is returned.
        for (int i = 0; i < m_allocationGroupList.size(); i++) {
            ExpandableAllocationBaseItem group = (ExpandableAllocationBaseItem) m_allocationGroupList.get(i);

            for (ExpandableAllocationBaseItem item : (List<ExpandableAllocationBaseItem>) group.items())
                if (item.type()== ExpandableAllocationBaseItem.ExpandableAllocationItemType.CHILD) {
                    if (childItem.equals(item)) // expecting to use equals but not '=='
                        return group;

                } else if (item.type()== ExpandableAllocationBaseItem.ExpandableAllocationItemType.EXPANDABLE)
                    for (ExpandableAllocationBaseItem child: (List<ExpandableAllocationBaseItem>) item.items())
                        if (childItem.equals(child)) // expecting to use equals but not '=='
                            return group;
        }

        return null;
    }

    /**
     * Result of findItemInt: the node reached and how many rows were still left to skip; a
     * remainder of -1 means the row was reached exactly.
     */
    public static class ExpandableAllocationSearchItem
    {
        public ExpandableAllocationBaseItem m_searchItem;
        public int     m_position;

        public ExpandableAllocationSearchItem(ExpandableAllocationBaseItem searchItem, int position)
        {
            m_searchItem = searchItem;
            m_position = position;
        }
    }

    /**
     * With countExpanded false, a collapsed group counts 1 and an expanded group with three plain
     * children counts 4; with it true, expandable nodes are skipped and all their descendants are
     * counted.
     */
    public final int getItemsCount(List items, boolean countExpanded)
    {
        int result = 0;

        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            ExpandableAllocationBaseItem item = (ExpandableAllocationBaseItem) iterator.next();

            if (!countExpanded || !item.expandable())   // hide parent from counting for expanded groups
                result++;

            if (item.expandable() && (item.expanded() || countExpanded))
                result += getItemsCount(item.items(), countExpanded);
        }
        return result;
    }

    public ExpandableAllocationBaseItem findItem(int position)
    {
        // Rows are numbered over getAllocationList, as in getItemCount.
        return findItemInt(getAllocationList(), position).m_searchItem;
    }

    public final ExpandableAllocationChildItem getChild(List groupList, Account account)
    {
        // Depth-first; expandable nodes are searched into but never matched, and fetch-data
        // placeholders are skipped because they are not child items.
        for (Iterator iterator = groupList.iterator(); iterator.hasNext();) {
            ExpandableAllocationBaseItem groupItem = (ExpandableAllocationBaseItem) iterator.next();

            if (groupItem.expandable()) {
                ExpandableAllocationChildItem child = getChild(groupItem.items(), account);
                if (child != null)
                    return child;
            }
            else if (groupItem.type() != ExpandableAllocationBaseItem.ExpandableAllocationItemType.FETCH_DATA) {

                ExpandableAllocationChildItem child = (ExpandableAllocationChildItem) groupItem;
                // Accounts are compared with BaseUtils.equals, not by item id.
                if (BaseUtils.equals(child.account(), account))
                    return child;
            }
        }
        return null;
    }

    public static ExpandableAllocationSearchItem findItemInt(List items, int position)
    {
        // The position drops by one for each visited row, and the node at which it reaches -1 is
        // the answer. For A expanded with a1 and a2, then B, position 2 goes: A leaves 1, a1
        // leaves 0, a2 leaves -1, so a2 is returned. Past the last row, the last visited node
        // comes back with a remainder of 0 or more.
        ExpandableAllocationSearchItem found = new ExpandableAllocationSearchItem(null, position);

        for (int i = 0; i < items.size() && position > -1; i++) {
            ExpandableAllocationBaseItem item = (ExpandableAllocationBaseItem) items.get(i);
            position--;

            found = new ExpandableAllocationSearchItem(item, position);
            if (item.expandable() && item.expanded()) {
                ExpandableAllocationSearchItem child = findItemInt(item.items(), position);
                // An expanded node with no children yields no item, so the node itself stays the
                // candidate.
                if (child.m_searchItem != null)
                    found = child;

                // Carries on from the rows the subtree used up.
                position = found.m_position;
            }
        }

        return found;
    }

    public static List createExpandableAllocationGroupList(List backedAllocList, ExpandableAllocationDisplayMode displayMode)
    {
        // No filter, so every allocation becomes a group.
        return createExpandableAllocationGroupList(backedAllocList, displayMode, null);
    }

    public static List createAccountAllocationGroupList(List backedAllocList, ExpandableAllocationDisplayMode displayMode)
    {
        // The primary order-placement chooser lists accounts only; other modes also list groups
        // for users who are not financial advisors.
        ICriteria filter = displayMode == ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT ?
                                            ACCOUNT_ALLOCATION_FILTER : ACCOUNT_AND_NONE_FA_ALL_ALLOCATION_FILTER;

        return createExpandableAllocationGroupList(backedAllocList, displayMode, filter);
    }

    public static List createExpandableAllocationGroupList(List backedAllocList, ExpandableAllocationDisplayMode displayMode,
                                                           ICriteria filter)
    {
        AllocationDataHolder allocHolder = Control.instance().allocatDataHolder();
        // A secondary chooser ignores backedAllocList and lists the synthetic sub-allocations of
        // the selected account.
        List allocList = displayMode.isSecondaryChooser() ? allocHolder.createSubAllocSyntheticListForSelectedAccount() :
                                                            allocHolder.createAllocationList(backedAllocList);
        if (filter != null)
            allocList = ArrayUtils.filter(allocList, filter);

        List groupList = new ArrayList();

        // In the primary order-placement context the backing list also limits which
        // sub-allocations appear; other modes get an empty list, meaning no restriction.
        List allowedIds = displayMode == ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT ? backedAllocList : Collections.emptyList();
        for (Iterator iterator = allocList.iterator(); iterator.hasNext();) {
            AllocationDetailsHolder alloc = (AllocationDetailsHolder) iterator.next();
            // Each allocation becomes one top-level group, in list order.
            ExpandableAllocationBaseItem nextGroup = new ExpandableAllocationItem(alloc, displayMode, allowedIds);
            groupList.add(nextGroup);
        }
        return groupList;
    }
    // returns true if any group on this or a nested level was expanded
    public final boolean restoreExpandedItems(List groupList, List groupsIds)
    {
        boolean restored = false;

        for (Iterator iterator = groupList.iterator(); iterator.hasNext();) {
            ExpandableAllocationBaseItem groupItem = (ExpandableAllocationBaseItem) iterator.next();
            if (groupItem.expandable()) {
                if (groupsIds.contains(groupItem.id())) {
                    groupItem.expanded(true);
                    restored = true;
                }
                // The recursive call comes first in the condition, so nested levels are always
                // visited even after a match at this level; nodes whose ids are absent are left as
                // they are, so nothing is collapsed.
                if (!restoreExpandedItems(groupItem.items(), groupsIds) && !restored)
                    continue;
                restored = true;
            }
        }

        return restored;
    }

    public final void expandedGroupIdsInt(List groupList, StringBuilder groups)
    {
        // Pre-order, entering only expanded nodes, so an expanded node under a collapsed parent is
        // not saved; expanded A holding expanded b gives A, separator, b.
        for (Iterator iter = groupList.iterator(); iter.hasNext(); ) {
            ExpandableAllocationBaseItem groupItem = (ExpandableAllocationBaseItem) iter.next();
            if (groupItem.expandable() && groupItem.expanded()) {
                // The separator goes only between ids, never first or last.
                if (groups.length() > 0)
                    groups.append(ENCODE_GROUPS_SEPARATOR);
                groups.append(groupItem.id());

                expandedGroupIdsInt(groupItem.items(), groups);
            }
        }
    }

    // [0] - count of line items passed up to the searched element (or in the whole list if not found)
    // [1] - position of the searched item, or '-1' if it wasn't found
    public final int[] getChildPosition(List list, ExpandableAllocationChildItem childItem, int parent)
    {
        // parent is the index of the last row counted, and each node adds one. For A expanded with
        // a1 and a2, then B, starting at -1: a2 is found at row 2, and when B is searched the
        // subtree returns 2 with -1, so B gets row 3, matching findItemInt.
        for (int i = 0; i < list.size(); i++) {
            parent++;

            // Collapsed nodes count as one row and their children are skipped; only non-expandable
            // nodes can match, compared through equals by case-insensitive id.
            ExpandableAllocationBaseItem groupItem = (ExpandableAllocationBaseItem) list.get(i);
            if (groupItem.expandable()) {
                if (groupItem.expanded()) {
                    int[] searchResult = getChildPosition(groupItem.items(), childItem, parent);
                    // When found inside a subtree, both entries hold the found row.
                    if (searchResult[1] != -1) {
                        return new int[] { searchResult[0], searchResult[0] };
                    }
                    parent = searchResult[0];
                }
            } else if (BaseUtils.equals((ExpandableAllocationChildItem) groupItem, childItem)) {
                return new int[] { parent, parent };
            }
        }
        return new int[]{parent, -1};
    }

    /**
     * Only one listener is held; a new one replaces the old.
     */
    public void accountClickListener(AccountClickListener listener) { m_childClickListener = listener; }

    @Override public AllocationNameTrackableFilter getFilter() { return m_filter; }

    public Runnable refreshCallBack() {
        return m_refreshCallBack;
    }

    public boolean respectPrivacyMode() {
        return m_respectPrivacyMode;
    }

    public ExpandableAllocationChildItem selectedItem() {
        return m_selectedItem;
    }
}
