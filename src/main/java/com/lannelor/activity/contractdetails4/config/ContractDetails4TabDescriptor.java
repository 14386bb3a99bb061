/*
 * Each constant describes one tab of the contract details screen: the section descriptors it shows
 * for given contract data, the fragment class that hosts it, its scroll mode and which button
 * panels appear. A tab's market data flags and partition flags are collected by asking each of its
 * sections, so one tab request covers all the sections it shows. getTabs builds the tab order from
 * a stored code string with one character per non-fake tab, or from declaration order when that
 * fails. It then drops tabs with no allowed section and appends the fake tab. createFragment
 * builds the hosting fragment and passes the tab name and contract key in its arguments.
 */
package com.lannelor.activity.contractdetails4.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails4.ContractDetails4GfisTabFragment;
import com.lannelor.activity.contractdetails4.ContractDetails4TabFixedHeightFragment;
import com.lannelor.activity.contractdetails4.ContractDetails4TabFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.UserPersistentStorage;

import contract.ContractDetailsOpenLogic;
import contract.SecType;

import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mktdata.FlagsHolder;

import portfolio.PartitionAllocationFlagsHolder;

/**
 * Single tab on sub-main details layout. Responsible for showing correct fields on corresponding tab 
 * and make correct requests to FIX provider.
 */
public enum ContractDetails4TabDescriptor {

	/**
	 * Placeholder tab with an empty title that keeps the default empty section list. Because
	 * nonFakeTabs filters it out, it reaches getTabs(data) only through the explicit append at the
	 * end.
	 */
	fake(
		"Fake", 
		'Z') {

			@Override public boolean fakeTab() { return true; }

			@Override public String title(ContractDetailsData data) { return ""; }

		},
	quote(
		L.getString(R.string.TAB_QUOTE),
		'Q') {

			// The checks run in order, so a bond always gets bond sections. Otherwise combos,
			// options, FOPs, warrants and event-trading contracts share the option details
			// sections, and everything else gets the plain quote sections.
			@Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) {
				SecType secType = data.secType();
				return SecType.isBond(secType) 
					? ContractDetails4SectionDescriptor.getBondSections()
					: SecType.isCombo(secType) || SecType.isOptionOrFOPorWarrant(secType) || data.isEventTrading() ?
							ContractDetails4SectionDescriptor.getOptionDetailsSections()
							: ContractDetails4SectionDescriptor.getQuoteSections();
			}

			// Only this tab is hosted by the Gfis fragment subclass; the other overrides use the
			// fixed-height fragment.
			@Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsData forData) { 
				return new ContractDetails4GfisTabFragment();
			}

			@Override public String title(ContractDetailsData data) {
				// Bonds get an empty title. Null data skips the bond check and falls back to the
				// stored title.
				return data != null && SecType.isBond(data.secType()) ? "" : super.title(data); 
			}
		},
	options(
		L.getString(R.string.TAB_OPTIONS),
		'O') {

			@Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) {
				return ContractDetails4SectionDescriptor.getOptionsSections();
			}

			@Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsData forData) {
				return new ContractDetails4TabFixedHeightFragment();
			}

			// Only the options tab turns on complex scrolling.
			@Override public boolean complexScrollBehavior() { return true; }

			@Override public boolean showBottomButtonsPanel() { return false; }

			@Override public boolean showTradeButtonsPanel() { return false; }


		},
	futures(
		L.getString(R.string.TAB_FUTURES),
		'S') {

			@Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) {
				return ContractDetails4SectionDescriptor.getFuturesSections();
			}

			@Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsData forData) {
				return new ContractDetails4TabFixedHeightFragment();
			}

			@Override public boolean showBottomButtonsPanel() { return false; }

			@Override public boolean showTradeButtonsPanel() { return false; }

		},
	/**
	 * Book keeps the base ContractDetails4TabFragment because it does not override
	 * createFragmentInstance; analysis does the same.
	 */
	book(
		L.getString(R.string.TAB_BOOK),
		'B') {

			@Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) {
				return ContractDetails4SectionDescriptor.getBookSections();
			}

			@Override public boolean showBottomButtonsPanel() { return false; }

			@Override public boolean showTradeButtonsPanel() { return false; }

		},
	fundProfile(
		L.getString(R.string.TAB_FUND_PROFILE),
		'F') {

			@Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) {
				return ContractDetails4SectionDescriptor.getFundProfileSections();
			}

			@Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsData forData) {
				return new ContractDetails4TabFixedHeightFragment();
			}

		},
	etfProfile(
		L.getString(R.string.TAB_ETF_PROFILE),
		'E') {

			@Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) {
				return ContractDetails4SectionDescriptor.getEtfProfileSections();
			}

			@Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsData forData) {
				return new ContractDetails4TabFixedHeightFragment();
			}

		},
	holdings(
		L.getString(R.string.TAB_HOLDINGS),
		'H') {

			@Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) {
				return ContractDetails4SectionDescriptor.getHoldingsSections();
			}

			@Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsData forData) { 
				return new ContractDetails4TabFixedHeightFragment();
			}

		},
	fundMetrics(
		L.getString(R.string.TAB_FUND_METRICS),
		'M') {

			@Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) {
				return ContractDetails4SectionDescriptor.getFundMetricsSections();
			}

			@Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsData forData) {
				return new ContractDetails4TabFixedHeightFragment();
			}

		},
	company(
		L.getString(R.string.TAB_COMPANY),
		'C') {

			@Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) {
				return ContractDetails4SectionDescriptor.getCompanySections();
			}

			@Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsData forData) {
				return new ContractDetails4TabFixedHeightFragment();
			}

		},
	analysis(
		L.getString(R.string.TAB_ANALYSIS),
		'A') {

			@Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) {
				return ContractDetails4SectionDescriptor.getAnalysisSections();
			}

		},
	news(
		L.getString(R.string.TAB_NEWS),
		'N') {

			@Override public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) {
				return ContractDetails4SectionDescriptor.getNewsSections();
			}

			@Override public ContractDetails4TabFragment createFragmentInstance(ContractDetailsData forData) {
				return new ContractDetails4TabFixedHeightFragment();
			}

		};

	private final String m_tabTitle;
	private final char m_code;
	/**
	 * createBundleWithMandatoryData stores the constant's name() under this key, so renaming a
	 * constant changes the stored value.
	 */
	public static final String TAB_KEY = "tab_key";

	/**
	 * The result holds the mandatory flags from ownMktDataFlags plus every section's flags. The
	 * sections are looked up again on each call, so for quote the result depends on
	 * data.secType().
	 */
	public final FlagsHolder mktDataFlags(ContractDetailsData data) {
		return new FlagsHolder().addAll(ownMktDataFlags(data)).addAll(childFlags(data)); 
	}

	/**
	 * Overridable hook; the default ignores data and returns the mandatory flags only.
	 */
	public FlagsHolder ownMktDataFlags(ContractDetailsData data) {
		return ContractDetailsOpenLogic.mandatoryDataFlags();
	}

	public final PartitionAllocationFlagsHolder partitionFlags(ContractDetailsData data) {
		return new PartitionAllocationFlagsHolder(childPartitionFlags(data));
	}

	private FlagsHolder childFlags(ContractDetailsData data) {
		FlagsHolder children = new FlagsHolder();
		for (ContractDetails4SectionDescriptor section: getSections(data)) children.addAll(section.sectionMktDataFlags(data));
		return children;
	}

	private PartitionAllocationFlagsHolder childPartitionFlags(ContractDetailsData data) {
		PartitionAllocationFlagsHolder children = new PartitionAllocationFlagsHolder();
		for (ContractDetails4SectionDescriptor section: getSections(data)) {
			children.addFlags(section.sectionPartitionFlags(data));
		}
		return children;
	}

	/**
	 * The titles passed in are resolved with L.getString when the enum class is first initialized.
	 * A later language change therefore does not update them.
	 */
	ContractDetails4TabDescriptor(String tabTitle, char code) {
		m_tabTitle = tabTitle;
		m_code = code;
	}

	/**
	 * With this default a tab has no sections, so canShowTab returns false for it.
	 */
	public List<ContractDetails4SectionDescriptor> getSections(ContractDetailsData data) { return Collections.emptyList(); }

	/**
	 * getTabs() returns a new ArrayList, so it can be changed here. Walking from the end means
	 * removing index i does not shift the indexes still to visit. For example, with [quote,
	 * options, book] and options not showable, index 1 is removed and index 0 is still checked.
	 * Because getTabs() never yields fake and removal only removes, fake always ends up appended
	 * last.
	 */
	public static List<ContractDetails4TabDescriptor> getTabs(ContractDetailsData data) {
		List<ContractDetails4TabDescriptor> tabs = getTabs();
		for (int i = tabs.size()-1; i >= 0; i--) {
			if (!tabs.get(i).canShowTab(data)) tabs.remove(i);
		}
		if (!tabs.contains(ContractDetails4TabDescriptor.fake)) tabs.add(fake);
		return tabs;
	}

	public static List<ContractDetails4TabDescriptor> getTabs() {
		List<ContractDetails4TabDescriptor> res = new ArrayList<>();
		try {
			// When no user storage exists, NoUserPersistentStorageException is caught below and
			// the default order is used.
			String code = UserPersistentStorage.instanceGuarded().quoteDetailsTabs();
			// The stored string must have exactly one character per non-fake tab, currently
			// eleven. For example, "QOSBFEHMCAN" rebuilds declaration order. A string of any other
			// length, or null, goes straight to the default.
			if (code != null && code.length() == nonFakeTabs().count()) {
				Map<Character, ContractDetails4TabDescriptor> unknownCodesToTabs = nonFakeTabs().collect(Collectors.toMap(ContractDetails4TabDescriptor::code, tab -> tab));
				for (char c: code.toCharArray()) {
					ContractDetails4TabDescriptor tab = unknownCodesToTabs.get(c);
					// An unknown character aborts the whole parse through the caught exception.
					// The partly filled res is then ignored, because the fallback builds a new
					// list.
					if (tab == null) throw new IllegalStateException();
					res.add(tab);
				}
				return res;
			}
		} catch (UserPersistentStorage.NoUserPersistentStorageException | IllegalStateException e) {
			//User not logged yet or code does not correspond to actual tabs
		}
		// Default is declaration order without the fake tab.
		return nonFakeTabs().collect(Collectors.toList());
	}

	/**
	 * A tab is shown if at least one of its sections is allowed for the record. No sections means
	 * false. data is dereferenced, so it must be non-null.
	 */
	public final boolean canShowTab(ContractDetailsData data) {
		Record r = data.record();
		for (ContractDetails4SectionDescriptor section : getSections(data)) {
			if (section.sectionAllowed(r, this)) return true;
		}
		return false;
	}

	public ContractDetails4TabFragment createFragmentInstance(ContractDetailsData forData) {
		return new ContractDetails4TabFragment();
	}

	/**
	 * Final, so every tab's fragment gets the same mandatory keys whatever its
	 * createFragmentInstance override returns.
	 */
	public final Fragment createFragment(Bundle argForMainFrag, ContractDetailsData forData) {
		Fragment frag = createFragmentInstance(forData);
		frag.setArguments(createBundleWithMandatoryData(argForMainFrag, this, forData.record().conidExch()));
		return frag;
	}

	public char code() { return m_code; }

	public boolean complexScrollBehavior() { return false; }

	public boolean fakeTab() { return false; }

	public boolean showBottomButtonsPanel() { return true; }

	public boolean showTradeButtonsPanel() { return true; }

	private static Bundle createBundleWithMandatoryData(Bundle argForMainFrag, ContractDetails4TabDescriptor tabDescr, String conidExch) {
		// The Bundle copy constructor copies the caller's mappings, so adding the tab and contract
		// keys does not change argForMainFrag.
		Bundle res = new Bundle(argForMainFrag);
		res.putString(TAB_KEY, tabDescr.name());
		res.putString("com.lannelor.activity.conidExchange", conidExch);
		return res;
	}

	/**
	 * Only fake overrides fakeTab, so this stream yields all the other constants in declaration
	 * order.
	 */
	private static Stream<ContractDetails4TabDescriptor> nonFakeTabs() { return Arrays.stream(values()).filter(d -> !d.fakeTab()); }

	/**
	 * Overridden by quote and fake; every other tab returns the title fixed at construction.
	 */
	public String title(ContractDetailsData data) { return m_tabTitle; }

}
