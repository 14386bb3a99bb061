/*
 * Top-level group row for one allocation, built from an AllocationDetailsHolder. Its accounts
 * become child rows at level 1, filtered with the allowed ids, and the row is labelled and
 * identified by the allocation type.
 */
package com.lannelor.shared.account;

import account.AllocationDetailsHolder;
import account.AllocationDetailsHolder.AllocationType;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import java.util.List;

public class ExpandableAllocationItem extends ExpandableAllocationBaseItem {
    public final AllocationDetailsHolder m_allocHolder;

    public ExpandableAllocationItem(AllocationDetailsHolder allocDetailsHolder, ExpandableAllocationDisplayMode displayMode, List allowedAllocationIds) {
        this(allocDetailsHolder, null, displayMode, allowedAllocationIds);
    }

    /**
     * The group sits at level 0 and its children at level 1; modelName is passed through to the
     * children and is null from the shorter constructor.
     */
    public ExpandableAllocationItem(AllocationDetailsHolder allocDetailsHolder, String modelName, ExpandableAllocationDisplayMode displayMode, List allowedAllocationIds) {
        super(true, 0, displayMode);
        m_allocHolder = allocDetailsHolder;
        addChildItems(allocDetailsHolder.accounts(), modelName, 1, allowedAllocationIds);
    }

    /**
     * Types other than model, group, profile and account show the localized unknown label.
     */
    @Override public String toString() {
        AllocationType type = m_allocHolder.type();
        if (type == AllocationType.MODEL) {
            return L.getString(R.string.MODEL);
        } else if (type == AllocationType.GROUP) {
            return L.getString(R.string.GROUP);
        } else if (type == AllocationType.PROFILE) {
            return L.getString(R.string.PROFILE);
        } else if (type == AllocationType.ACCOUNT) {
            return L.getString(R.string.ACCOUNT);
        } else {
            return L.getString(R.string.UNKNOWN);
        }
    }

    @Override public ExpandableAllocationItemType type() {
        return ExpandableAllocationItemType.EXPANDABLE;
    }

    /**
     * The id is the type's short code, so two groups of the same type share an id.
     */
    @Override public String id() {
        return String.valueOf(m_allocHolder.type().shortCode());
    }

    public AllocationDetailsHolder allocHolder() {
        return m_allocHolder;
    }
}
