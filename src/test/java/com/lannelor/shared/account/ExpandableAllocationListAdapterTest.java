package com.lannelor.shared.account;

import static org.junit.Assert.assertTrue;

import account.Account;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account chooser's list with no saved expansion: when all its accounts fit on the screen, every group opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandableAllocationListAdapterTest {

	@Test
	public void expandsAllGroupsWhenTheyFit() {
		ExpandableAllocationBaseItem first = group("Group1", new Account("U1", null), new Account("U2", null));
		ExpandableAllocationBaseItem second = group("Group2", new Account("U3", null), new Account("U4", null));
		ExpandableAllocationListAdapter adapter = new ExpandableAllocationListAdapter(Arrays.asList(first, second), null, null, null, false);
		// four accounts, room for ten rows
		adapter.expandGroupWithSelectedItemOrAllIfCanFit(10);
		assertTrue(first.expanded() && second.expanded());
	}

	/** A group of accounts, as the chooser lists a group allocation */
	private static ExpandableAllocationBaseItem group(String id, Account... accounts) {
		ExpandableAllocationBaseItem group = new ExpandableAllocationBaseItem(true, 0, ExpandableAllocationDisplayMode.PRIMARY_CHOOSER) {
			@Override public String id() { return id; }
			@Override public ExpandableAllocationItemType type() { return ExpandableAllocationItemType.EXPANDABLE; }
		};
		List<Account> list = Arrays.asList(accounts);
		group.addChildItems(list, null, 1, null);
		return group;
	}
}
